// Stand-in for Minecraft's net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerStateData (what a trial spawner tracks); not the game's code.
package net.minecraft.world.level.block.entity.trialspawner;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class TrialSpawnerStateData {
    private final Set<UUID> detectedPlayers = new HashSet<>();
    private final Set<UUID> currentMobs = new HashSet<>();

    /** Forgets the players, the mobs and the count of the current trial. */
    public void reset() {
        detectedPlayers.clear();
        currentMobs.clear();
    }
}
