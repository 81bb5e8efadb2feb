// Stand-in for Minecraft's net.minecraft.world.level.block.entity.trialspawner.TrialSpawner (a trial spawner's logic); not the game's code.
package net.minecraft.world.level.block.entity.trialspawner;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.ValueInput;

public final class TrialSpawner {
    private TrialSpawner.FullConfig config = new FullConfig(null, 36_000, 14);
    private final TrialSpawnerStateData data = new TrialSpawnerStateData();

    public void load(ValueInput input) {
        config = new FullConfig(config.entity(),
                input.getIntOr("target_cooldown_length", config.targetCooldownLength()),
                input.getIntOr("required_player_range", config.requiredPlayerRange()));
    }

    public FullConfig getConfig() {
        return config;
    }

    public TrialSpawnerStateData getStateData() {
        return data;
    }

    /** The mob to spawn (null until chosen), the cooldown in ticks and the activation range. */
    public record FullConfig(EntityType<?> entity, int targetCooldownLength, int requiredPlayerRange) {
        public FullConfig overrideEntity(EntityType<?> type) {
            return new FullConfig(type, targetCooldownLength, requiredPlayerRange);
        }
    }
}
