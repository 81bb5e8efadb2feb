/*
 * Checks two per-world survival rules for players: hunger and peaceful-mode healing. When no
 * manager API is present, both checks allow the action.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.worldrules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.player.Player;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldSurvivalRule;

/** Resolves per-world survival rules for players. */
public final class PlayerWorldRules {
    private PlayerWorldRules() {}

    public static boolean hungerAllowed(Player player) {
        // Players that are not ServerPlayer instances are not covered by world rules, so hunger is
        // always allowed for them.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return true;
        }
        WorldManagerApi api = WorldManagers.current().orElse(null);
        return api == null || WorldSurvivalRule.hungerAllowed(api.snapshot().catalog(),
                serverPlayer.level().dimension().identifier().toString());
    }

    public static boolean peacefulHealingAllowed(ServerPlayer player) {
        // The catalog is consulted only at peaceful difficulty. At any other difficulty, healing
        // is left to vanilla.
        if (player.level().getDifficulty() != Difficulty.PEACEFUL) {
            return true;
        }
        WorldManagerApi api = WorldManagers.current().orElse(null);
        return api == null || WorldSurvivalRule.peacefulHealingAllowed(api.snapshot().catalog(),
                player.level().dimension().identifier().toString());
    }
}
