// Stand-in for Minecraft's net.minecraft.world.entity.boss.wither.WitherBoss (the wither); not the game's code.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class WitherBoss extends Mob {
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }

    /** The wither despawns only for peaceful difficulty, never for distance. */
    @Override
    public void checkDespawn() {
        if (level().getDifficulty() == Difficulty.PEACEFUL && !getType().isAllowedInPeaceful()) {
            discard();
        }
    }
}
