package pl.mc.hazam.multiworldmanager.platform.fabric.playerdata;

import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.Identifier;

/**
 * Access to vanilla advancement progress for profile snapshot and restore.
 */
public interface AdvancementsProfileAccess {
    /**
     * Capture is keyed by identifier while replacement takes holders, so captured ids must be
     * resolved before restoring.
     */
    Map<Identifier, AdvancementProgress> hworld$captureProgress();

    void hworld$replaceProgress(Map<AdvancementHolder, AdvancementProgress> progress);
}
