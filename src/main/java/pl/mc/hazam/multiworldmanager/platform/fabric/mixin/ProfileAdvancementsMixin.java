/*
 * Lets profile code read a player's advancement progress and swap in a different set. Capture
 * keeps only entries with progress, keyed by advancement id. Replace resets all tracked state,
 * installs the new progress, re-registers criterion listeners and resends the advancement tree to
 * the client.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.AdvancementsProfileAccess;

@Mixin(PlayerAdvancements.class)
abstract class ProfileAdvancementsMixin implements AdvancementsProfileAccess {
    @Shadow @Final
    private Map<AdvancementHolder, AdvancementProgress> progress;
    @Shadow @Final
    private Set<AdvancementHolder> visible;
    @Shadow @Final
    private Set<AdvancementHolder> progressChanged;
    @Shadow @Final
    private Set<AdvancementNode> rootsToUpdate;
    @Shadow
    private boolean isFirstPacket;
    @Shadow
    private ServerPlayer player;

    @Shadow
    public abstract void clearTriggers();
    @Shadow
    public abstract void setSelectedTab(AdvancementHolder advancement);
    @Shadow
    public abstract void flushDirty(ServerPlayer receiver, boolean reset);
    @Shadow
    private void registerListeners(ServerAdvancementManager manager) {
        throw new AssertionError();
    }
    @Shadow
    private void markForVisibilityUpdate(AdvancementHolder advancement) {
        throw new AssertionError();
    }

    @Override
    public Map<Identifier, AdvancementProgress> hworld$captureProgress() {
        // Order follows the progress map's iteration, and the values are the live progress objects
        // rather than copies.
        var result = new LinkedHashMap<Identifier, AdvancementProgress>();
        progress.forEach((advancement, value) -> { if (value.hasProgress()) result.put(advancement.id(), value); });
        return result;
    }

    @Override
    public void hworld$replaceProgress(Map<AdvancementHolder, AdvancementProgress> replacement) {
        // Triggers are cleared before the maps, so old criterion listeners stop feeding progress
        // that is about to be discarded.
        clearTriggers();
        progress.clear();
        visible.clear();
        progressChanged.clear();
        rootsToUpdate.clear();
        isFirstPacket = true;
        setSelectedTab(null);
        replacement.forEach((advancement, value) -> {
            progress.put(advancement, value);
            progressChanged.add(advancement);
            // Each entry is marked changed and queued for visibility, so the flush below sends it.
            markForVisibilityUpdate(advancement);
        });
        registerListeners(player.level().getServer().getAdvancements());
        // This packet has reset set and no entries, so it empties the client's advancement view
        // before the new state is flushed.
        player.connection.send(new ClientboundUpdateAdvancementsPacket(
                true, List.of(), Set.of(), Map.of(), false));
        flushDirty(player, false);
    }
}
