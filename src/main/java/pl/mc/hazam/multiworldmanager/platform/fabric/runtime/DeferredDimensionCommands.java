/*
 * Runs a teleport that was suspended because it targets a managed dimension once that world is
 * ready for each target player. defer looks up the catalog world for the thrown Deferred's key and
 * resolves target players from the continuation with targets. It checks entry for every player and
 * then prepares one entry per player. When all preparations settle, work is queued on the server
 * thread. There each player is either handed to the bootstrap's full-world move or reaction, or
 * gets a singleRecipient copy of the continuation executed with a source bound to the target
 * level.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ContextChain;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.tree.ArgumentCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.commands.execution.ExecutionContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.mc.hazam.multiworldmanager.api.ManagerStatus;
import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.api.access.ForcedTeleportTarget;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;
import pl.mc.hazam.multiworldmanager.bootstrap.WorldManagerBootstrap;
import pl.mc.hazam.multiworldmanager.configuration.FullWorldPolicyConfiguration;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.modules.worldrules.FullWorldEntry;
import pl.mc.hazam.multiworldmanager.platform.fabric.command.ChatMessages;

/** Resumes suspended dimension commands once world entry has been prepared for each target player. */
public final class DeferredDimensionCommands {
    private static final Logger LOG = LoggerFactory.getLogger("HazamMultiworldMenager");

    private DeferredDimensionCommands() {
    }

    /** Thrown to suspend a command that targets a managed dimension. */
    public static final class Deferred extends RuntimeException {
        /**
         * Parsed context at the point of suspension; its child holds the continuation that is
         * replayed later.
         */
        public final com.mojang.brigadier.context.CommandContext<CommandSourceStack> context;
        /**
         * Dimension the command targets; its identifier is what gets looked up in the world
         * catalog.
         */
        public final ResourceKey<Level> key;

        public Deferred(com.mojang.brigadier.context.CommandContext<CommandSourceStack> context, ResourceKey<Level> key) {
            // Passing false, false disables suppression and stack trace capture, so throwing this
            // as a control-flow signal costs no stack walk; message and cause stay null.
            super(null, null, false, false);
            this.context = context;
            this.key = key;
        }
    }

    public static void defer(Deferred suspended) {
        CommandSourceStack source = suspended.context.getSource();
        // With no installed manager, world stays null and the command is rejected the same way as
        // an unknown dimension.
        WorldManagerApi manager = WorldManagers.current().orElse(null);
        WorldCatalogEntry world = manager == null ? null : PlayerTransferHooks.find(manager,
                suspended.key.identifier().toString());
        if (world == null) {
            source.sendFailure(ChatMessages.message(source, "messages.deferred_dimension_commands.a1b19e74ed"));
            return;
        }
        // The child context is what follows the suspension point and may be null; targets returns
        // an empty list for a null context, so a missing continuation also ends in the rejection
        // below.
        com.mojang.brigadier.context.CommandContext<CommandSourceStack> continuation = suspended.context.getChild();
        List<ServerPlayer> players;
        try {
            players = targets(continuation, source);
        } catch (Exception failure) {
            source.sendFailure(ChatMessages.message(source, "messages.deferred_dimension_commands.eedc3583df",
                    failure.getMessage()));
            return;
        }
        // Non-teleport commands and selectors that match no players both end here.
        if (players.isEmpty() || continuation == null) {
            source.sendFailure(ChatMessages.message(source, "messages.deferred_dimension_commands.931ace14d1"));
            return;
        }
        // All players are gated before anything is prepared, so one rejected player cancels the
        // whole command. A failed gate is let through only when the bootstrap reports the world at
        // capacity, which the full-world path handles later.
        for (ServerPlayer player : players) {
            WorldOperationResult gate = manager.checkEntry(player.getUUID(), world.id(), "COMMAND_OR_COMMANDBLOCK");
            boolean full = manager instanceof WorldManagerBootstrap bootstrap && bootstrap.capacityFull(
                player.getUUID(), world.id(), "COMMAND_OR_COMMANDBLOCK");
            if (!gate.successful() && !full) {
                source.sendFailure(ChatMessages.message(source, "messages.deferred_dimension_commands.1be2473ad9",
                        gate.message()));
                PlayerTransferHooks.notifyFailure(player, gate.message());
                return;
            }
        }
        // Records each player's level and position now so the resume step can detect a player who
        // moved, changed level or left while preparation ran.
        List<Origin> origins = players.stream().map(player -> new Origin(player, player.level(),
                player.position())).toList();
        // Futures are kept in the same order as origins, and the resume loop pairs the two by
        // index.
        ArrayList<CompletableFuture<FullWorldEntry>> prepared = new ArrayList<>();
        for (ServerPlayer player : players) {
            // With the bootstrap, preparation applies the full-world policy for a teleport cause.
            // Otherwise the plain entry is wrapped in a FullWorldEntry so both branches yield the
            // same type.
            prepared.add(manager instanceof WorldManagerBootstrap bootstrap
                ? bootstrap.prepareFullEntry(player.getUUID(), world.id(),
                FullWorldPolicyConfiguration.Cause.TELEPORT, "COMMAND_OR_COMMANDBLOCK")
                : manager.prepareEntry(player.getUUID(), world.id(), "COMMAND_OR_COMMANDBLOCK")
                .thenApply(entry -> new FullWorldEntry(entry, null, false, List.of(world.id()))));
        }
        LOG.info(Messages.english("messages.deferred_dimension_commands.236426b05b"),
            world.dimensionKey(), players.size());
        // allOf settles only after every future has settled, even when some fail; individual
        // failures surface later through join in the per-player loop.
        CompletableFuture.allOf(prepared.toArray(CompletableFuture[]::new)).whenComplete((ignored, failure) -> {
            // After a stop, close every entry that was prepared successfully instead of resuming.
            if (manager.snapshot().status() == ManagerStatus.STOPPED) {
                prepared.forEach(result -> {
                    // Futures that failed hold no entry, so there is nothing to close for them.
                    if (result.isDone() && !result.isCompletedExceptionally()) {
                        result.join().close();
                    }
                });
                return;
            }
            // Resumption runs on the server thread because it reads live player state and executes
            // commands.
            MinecraftServerTasks.enqueue(source.getServer(), () -> {
                for (int index = 0; index < origins.size(); index++) {
                    Origin origin = origins.get(index);
                    CompletableFuture<FullWorldEntry> pending = prepared.get(index);
                    FullWorldEntry entry = null;
                    boolean handedOff = false;
                    try {
                        // join rethrows a preparation failure as a CompletionException, which the
                        // catch below reports for this player only.
                        entry = pending.join();
                        // Resuming is refused when the manager was replaced, the player
                        // disconnected, or the player's level or exact position differs from the
                        // recorded origin; a player who stepped 0.1 blocks during preparation
                        // fails here.
                        if (WorldManagers.current().orElse(null) != manager || origin.player.hasDisconnected()
                                || origin.player.level() != origin.level
                                || !origin.player.position().equals(origin.position)) {
                            throw new IllegalStateException(Messages.english("messages.deferred_dimension_commands.808bd5f81d"));
                        }
                        // Redirected entries, and failed entries that carry a reaction, go to the
                        // bootstrap instead of the command. A successful one is moved with a
                        // ForcedTeleportTarget built from the recorded origin coordinates, and a
                        // failed one has its reaction finished.
                        if (manager instanceof WorldManagerBootstrap bootstrap && (entry.redirected()
                                || !entry.result().successful() && entry.reaction() != null)) {
                            CompletableFuture<WorldOperationResult> moved = entry.result().successful()
                                ? bootstrap.moveFullEntry(origin.player.getUUID(), entry,
                                new ForcedTeleportTarget(origin.position.x, origin.position.y, origin.position.z))
                                : bootstrap.finishFullReaction(origin.player.getUUID(), entry);
                            // From here the entry belongs to the bootstrap call, so the finally
                            // block must not close it.
                            handedOff = true;
                            moved.whenComplete((status, error) -> {
                                if (error != null) {
                                    PlayerTransferHooks.notifyFailure(origin.player, error.getMessage());
                                } else if (!status.successful()) {
                                    PlayerTransferHooks.notifyFailure(origin.player, status.message());
                                }
                            });
                            continue;
                        }
                        if (!entry.result().successful()) {
                            throw new IllegalStateException(entry.result().message());
                        }
                        // A null level means the dimension is not loaded at resume time, which
                        // fails only this player.
                        ServerLevel level = source.getServer().getLevel(suspended.key);
                        if (level == null) {
                            throw new IllegalStateException(Messages.english("messages.deferred_dimension_commands.d34a0e48a4"));
                        }
                        // Finished by the command's result callback; its success flag decides
                        // whether the entry is completed or only closed.
                        CompletableFuture<Boolean> completed = new CompletableFuture<>();
                        // Copy for the lambda, since entry is assigned twice and cannot be
                        // captured.
                        FullWorldEntry held = entry;
                        // Both this callback and the one given to the queued execution complete
                        // the same future, and only the first completion takes effect.
                        CommandSourceStack resumed = source.withLevel(level)
                            .withCallback((success, value) -> completed.complete(success));
                        // Rebuilds the continuation so its targets argument selects only this
                        // player.
                        com.mojang.brigadier.context.CommandContext<CommandSourceStack> branch =
                            singleRecipient(continuation, resumed, origin.player);
                        // A context that cannot be flattened into an executable chain becomes a
                        // per-player failure.
                        ContextChain<CommandSourceStack> chain = ContextChain.tryFlatten(branch)
                            .orElseThrow(() -> new IllegalStateException(Messages.english("messages.deferred_dimension_commands.9ed24ba7f0")));
                        // Without a result within 15 seconds the future fails with a timeout, and
                        // the entry is closed without being completed. It is completed only when
                        // the command succeeded and the player now stands in the target level.
                        completed.orTimeout(15, TimeUnit.SECONDS).whenComplete((done, error) -> {
                            try {
                                if (error == null && Boolean.TRUE.equals(done) && origin.player.level() == level
                                        && manager instanceof WorldManagerBootstrap bootstrap) {
                                    bootstrap.completeFullEntry(origin.player.getUUID(), held);
                                }
                            } finally {
                                held.close();
                            }
                        });
                        // Set before execution, so the timeout callback rather than the finally
                        // block closes the entry.
                        handedOff = true;
                        Commands.executeCommandInContext(resumed, execution ->
                            ExecutionContext.queueInitialCommandExecution(execution, branch.getInput(), chain, resumed,
                                (success, value) -> completed.complete(success)));
                        // Multi-target commands run once per player, each with its own entry.
                        LOG.info(Messages.english("messages.deferred_dimension_commands.b79167cfef"),
                            world.dimensionKey(), 1);
                    } catch (Exception error) {
                        // Failures are reported to both the source and the player, and the loop
                        // continues with the next player.
                        source.sendFailure(ChatMessages.message(source,
                            "messages.deferred_dimension_commands.e5880bad4d", error.getMessage()));
                        PlayerTransferHooks.notifyFailure(origin.player, error.getMessage());
                        if (entry != null) {
                            entry.close();
                        }
                    } finally {
                        if (!handedOff && entry != null) {
                            entry.close();
                        }
                    }
                }
            });
        });
    }

    private static com.mojang.brigadier.context.CommandContext<CommandSourceStack> singleRecipient(
            com.mojang.brigadier.context.CommandContext<CommandSourceStack> context, CommandSourceStack source,
            ServerPlayer player) throws Exception {
        HashMap<String, ParsedArgument<CommandSourceStack, ?>> arguments = new HashMap<>();
        for (ParsedCommandNode<CommandSourceStack> node : context.getNodes()) {
            if (node.getNode() instanceof ArgumentCommandNode<?, ?>) {
                String key = node.getNode().getName();
                Object value = key.equals("targets")
                        ? EntityArgument.entities().parse(new StringReader(player.getUUID().toString()))
                        : context.getArgument(key, Object.class);
                // Ranges come from the node, so the rebuilt arguments still line up with the
                // original input string.
                arguments.put(key, new ParsedArgument<>(node.getRange().getStart(), node.getRange().getEnd(), value));
            }
        }
        return new com.mojang.brigadier.context.CommandContext<>(source, context.getInput(), arguments, context.getCommand(),
                context.getRootNode(), context.getNodes(), context.getRange(),
                context.getChild() == null ? null : singleRecipient(context.getChild(), source, player),
                context.getRedirectModifier(), context.isForked());
    }

    /**
     * Walks the context and all its children, noting whether any node is named tp or teleport and
     * keeping the last context that has a command. Players are then resolved from that context's
     * targets selector, with non-player entities dropped.
     */
    private static List<ServerPlayer> targets(com.mojang.brigadier.context.CommandContext<CommandSourceStack> context,
            CommandSourceStack source) throws Exception {
        // Only /tp and /teleport continuations are resolved to target players.
        boolean teleport = false;
        com.mojang.brigadier.context.CommandContext<CommandSourceStack> terminal = null;
        for (com.mojang.brigadier.context.CommandContext<CommandSourceStack> cursor = context; cursor != null;
                cursor = cursor.getChild()) {
            for (ParsedCommandNode<CommandSourceStack> node : cursor.getNodes()) {
                if (node.getNode().getName().equals("tp") || node.getNode().getName().equals("teleport")) {
                    teleport = true;
                }
            }
            if (cursor.getCommand() != null) {
                terminal = cursor;
            }
        }
        if (teleport && terminal != null) {
            try {
                // The selector is evaluated against the original command source, so relative
                // selectors resolve from the sender.
                return terminal.getArgument("targets", EntitySelector.class).findEntities(source).stream()
                    .filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList();
            } catch (IllegalArgumentException missingTargets) {
                // Forms without a targets argument move the executing player.
                return source.getEntity() instanceof ServerPlayer player ? List.of(player) : List.of();
            }
        }
        // Any other command yields no players, which defer rejects.
        return List.of();
    }

    /**
     * Where a player stood when the command was deferred; on resume, level is compared by identity
     * and position by equality.
     */
    private record Origin(ServerPlayer player, ServerLevel level, Vec3 position) {
    }
}
