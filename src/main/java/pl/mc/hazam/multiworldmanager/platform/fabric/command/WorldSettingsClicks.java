/*
 * Builds custom click events that carry a world id, a boolean parameter, the value the viewer saw
 * and a page number, and handles the matching packets by checking permissions, validating the
 * payload and flipping that value. A static set of world ids allows only one edit per world at a
 * time: handle adds the id, and the completion callback removes it on the server thread. apply
 * reads the current value from the catalog or the world rules. It rejects the edit as stale when
 * that value differs from what the click expected, so an outdated view cannot flip a value the
 * wrong way.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationCode;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;
import pl.mc.hazam.multiworldmanager.api.worldrules.WorldFlagValue;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldFlagValues;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldSpawningRule;
import pl.mc.hazam.multiworldmanager.platform.fabric.worldrules.VanillaSpawnMobs;

/** Handles boolean toggle clicks from the world settings view, one pending edit per world. */
final class WorldSettingsClicks {
    private static final Identifier ID =
            Identifier.parse("multiworld_hazam_manager:edit_boolean_flag");
    /**
     * World ids with an edit in flight; handle adds an id and the completion callback removes it,
     * and clear drops them all at once.
     */
    private static final Set<Integer> PENDING = new HashSet<>();

    private WorldSettingsClicks() {
    }

    /** Clears the set of worlds with a pending edit. */
    static void clear() {
        PENDING.clear();
    }

    /**
     * The keys written here must match those read in handle; expected is the value the view
     * showed, and a successful edit writes its negation.
     */
    static ClickEvent toggle(int worldId, String parameter, boolean expected, int page) {
        CompoundTag data = new CompoundTag();
        data.putInt("world_id", worldId); data.putString("parameter", parameter);
        data.putBoolean("expected", expected); data.putInt("page", page);
        return new ClickEvent.Custom(ID, Optional.of(data));
    }

    static boolean handle(ServerPlayer player, ServerboundCustomClickActionPacket packet,
            WorldManagerApi api) {
        // False tells the caller the packet is not this handler's; every other path returns true,
        // even when the payload is silently dropped.
        if (!ID.equals(packet.id())) return false;
        if (api == null || !(packet.payload().orElse(null) instanceof CompoundTag data)) return true;
        CommandSourceStack source = player.createCommandSourceStack();
        // Both permissions are needed because a successful toggle redraws the info view.
        if (!CommandPermissions.allowed(source, "info")
                || !CommandPermissions.allowed(source, "world.edit")) {
            WorldManagerCommands.error(source, Messages.english("commands.world_info.edit_denied"));
            return true;
        }
        int worldId = data.getIntOr("world_id", 0);
        int page = data.getIntOr("page", 1);
        String parameter = data.getStringOr("parameter", "");
        // Missing keys fall back to 0, 1 or an empty string, and these bounds reject those
        // defaults; a missing expected is tested separately because getBooleanOr would silently
        // supply false.
        if (worldId <= 0 || page < 1 || page > 100000
                || parameter.isBlank() || parameter.length() > 256 || data.getBoolean("expected").isEmpty()) return true;
        // add returns false when the world already has an edit running, for example after a double
        // click on the same toggle.
        if (!PENDING.add(worldId)) {
            WorldManagerCommands.error(source, Messages.english("commands.world_info.edit_busy"));
            return true;
        }
        MinecraftServer server = source.getServer();
        CompletableFuture<WorldOperationResult> operation;
        // A synchronous exception is turned into a failed future, so the single completion path
        // below still removes the world from PENDING.
        try {
            operation = apply(api, worldId, parameter, data.getBooleanOr("expected", false),
                    CommandPermissions.actor(source));
        } catch (RuntimeException failure) {
            operation = CompletableFuture.failedFuture(failure);
        }
        // The callback is moved onto the server thread before it touches PENDING or sends chat.
        operation.whenComplete((result, problem) -> server.execute(() -> {
            PENDING.remove(worldId);
            // Nothing is reported if the player has left, or has been replaced by a new entity
            // with the same UUID, since clicking.
            if (server.getPlayerList().getPlayer(player.getUUID()) != player) return;
            WorldManagerCommands.operation(source, problem == null
                    ? CompletableFuture.completedFuture(result) : CompletableFuture.failedFuture(problem));
            // After a successful edit the flags page the click came from is redrawn, and only if
            // info is still permitted.
            if (problem == null && result.successful()
                    && CommandPermissions.allowed(source, "info")) {
                WorldManagerCommands.flags(source, api, Integer.toString(worldId), page);
            }
        }));
        return true;
    }

    /**
     * The first parameter family that matches decides how the current value is read; current stays
     * null for any parameter that matches none, which yields an unavailable rejection.
     */
    static CompletableFuture<WorldOperationResult> apply(
            WorldManagerApi api, int worldId, String parameter, boolean expected, String actor) {
        WorldCatalog catalog = api.snapshot().catalog();
        WorldCatalogEntry world = catalog == null ? null : catalog.find(worldId).orElse(null);
        if (world == null) return rejected(worldId, "commands.world_info.edit_unavailable");
        Boolean current = null;
        if ("skipping-nametag-mobs".equals(parameter)) {
            // A missing or non-Boolean stored value counts as true; only an explicit false reads
            // as false.
            current = !Boolean.FALSE.equals(world.flags().get(parameter));
        } else if (VanillaSpawnMobs.parameter(parameter)) {
            String id = parameter.substring(6);
            current = WorldSpawningRule.enabled(world.flags(), VanillaSpawnMobs.types().get(id), id);
        } else if (WorldSpawningRule.parameter(parameter) && !WorldSpawningRule.mobParameter(parameter)) {
            current = WorldSpawningRule.enabled(world.flags(), parameter.substring("spawn.".length()));
        } else if (WorldFlagValues.builtin(parameter) && !WorldFlagValues.internal(parameter)
                || parameter.startsWith("flag.")) {
            // A name like "flag.x" becomes "x", while a builtin name is mapped through
            // WorldFlagValues.id.
            String id = parameter.startsWith("flag.") ? parameter.substring(5) : WorldFlagValues.id(parameter);
            try {
                WorldFlagValue flag = api.worldRules().value(worldId, id);
                // An unavailable flag or a non-Boolean resolved value leaves current null.
                if (flag != null && flag.available() && flag.resolvedValue() instanceof Boolean value) {
                    current = value;
                }
            } catch (UnsupportedOperationException | IllegalArgumentException ignored) {
                // The flag is treated as unavailable below.
            }
        }
        if (current == null) return rejected(worldId, "commands.world_info.edit_unavailable");
        // If the value changed after the view was drawn, for example expected true but now false,
        // the edit is refused as a conflict instead of being applied.
        if (current != expected) return rejected(worldId, "commands.world_info.edit_stale");
        // Here !expected equals !current, so the stored value is inverted.
        return api.editWorld(worldId, parameter, Boolean.toString(!expected), actor);
    }

    /**
     * Only a key ending in edit_stale maps to CONFLICT; every other key maps to UNAVAILABLE.
     */
    private static CompletableFuture<WorldOperationResult> rejected(int worldId, String key) {
        return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                key.endsWith("edit_stale") ? WorldOperationCode.CONFLICT : WorldOperationCode.UNAVAILABLE,
                worldId, Messages.english(key)));
    }
}
