/*
 * Moves players between managed worlds and runs the follow-up actions for full-world entries. Each
 * teleport entry point either hands the request to the bound profile lifecycle, when profiles are
 * required, or builds a Session and passes it to begin. begin reserves the player, arms a timeout
 * and queues start on the server. start resolves a destination, holds a chunk ticket while chunks
 * load, and then either stages a Movement for the profile bridge or commits through the session's
 * terminal operation. The ticket counts, the live session sets and the pending post-command
 * futures are shared state, and close tears all of them down.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.ContextChain;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.execution.ExecutionContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.api.access.ForcedTeleportTarget;
import pl.mc.hazam.multiworldmanager.api.access.SafeLocation;
import pl.mc.hazam.multiworldmanager.api.access.WorldSpawnLocation;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationCode;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldUseToken;
import pl.mc.hazam.multiworldmanager.configuration.FullWorldPolicyConfiguration;
import pl.mc.hazam.multiworldmanager.modules.access.PlayerTeleportAdapter;
import pl.mc.hazam.multiworldmanager.modules.access.SafePositionSearch;
import pl.mc.hazam.multiworldmanager.modules.access.TerminalOperation;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;
import pl.mc.hazam.multiworldmanager.modules.worldrules.FullWorldEntry;
import pl.mc.hazam.multiworldmanager.modules.worldrules.FullWorldEntryService;
import pl.mc.hazam.multiworldmanager.platform.fabric.command.ChatMessages;
import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.MinecraftProfileTransferBridge;

/**
 * Commits safe player movement on the server thread.
 *
 * <p>Chunks around the destination are held by a ticket while the destination is resolved, only one
 * teleport per player runs at a time and timeouts complete with failed results. Destination
 * collision boxes must contain no fluid, fire, lava, magma, cactus, campfire, powder snow,
 * sweet-berry bush, wither rose or pointed dripstone, and the floor below must be a full solid block.
 */
public final class MinecraftPlayerTeleportAdapter implements PlayerTeleportAdapter, AutoCloseable {
 private static final Logger LOG = LoggerFactory.getLogger("HazamMultiworldMenager");
 /**
  * One ticket type is shared by every session, and this same instance is passed to both the add
  * and the remove calls so that removals match the tickets that were added.
  */
 private static final TicketType TELEPORT_TICKET =
   Registry.register(
    BuiltInRegistries.TICKET_TYPE,
    Identifier.fromNamespaceAndPath("multiworld_hazam_manager", "admin_teleport"),
    new TicketType(0L, 2));

 private final MinecraftWorldRuntimeAdapter runtime;
 private final SafePositionSearch search = new SafePositionSearch();
 /**
  * Counts the sessions holding each level, chunk and radius key. release removes the engine ticket
  * only when a count reaches zero, while close removes every remaining key. It is a plain HashMap,
  * touched from server tasks and from close.
  */
 private final Map<TicketKey, Integer> tickets = new HashMap<>();
 private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
 /**
  * Allows at most one session per player. begin claims the slot with putIfAbsent, and cleanup uses
  * remove(key, value), so a finishing session never frees a slot that a newer session holds.
  */
 private final Map<UUID, Session> playerSessions = new ConcurrentHashMap<>();
 /**
  * Post-command futures still waiting for their command callback or their 15 second deadline.
  * close fails them all with a cancellation.
  */
 private final Set<CompletableFuture<Boolean>> postCommands = ConcurrentHashMap.newKeySet();
 /**
  * One scheduler thread runs both the session timeouts and the post-command deadlines. close shuts
  * it down.
  */
 private final ScheduledExecutorService timer =
   Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform()
    .name("hazam-admin-teleport-timeout")
    .factory());
 /**
  * Volatile because it is read from timer callbacks and future completion handlers as well as from
  * server tasks.
  */
 private volatile boolean closed;

 /**
  * Creates an adapter backed by the running Minecraft server.
  *
  * @param runtime world runtime supplying the server and its levels
  */
 public MinecraftPlayerTeleportAdapter(MinecraftWorldRuntimeAdapter runtime) {this.runtime = runtime;}

 /**
  * True while any teleport session or post-entry command is still pending. It reads only the two
  * concurrent sets.
  */
 boolean hasInventoryWork() {return !sessions.isEmpty() || !postCommands.isEmpty();}

 @Override
 public CompletionStage<WorldOperationResult> profileTeleport(UUID player, int world, ForcedTeleportTarget target, boolean force, String trigger) {
  // A null return means that profile handling does not apply to this request, either because no
  // lifecycle is bound or because it is not required.
  var profiles = MinecraftPlayerDataLifecycle.bound(runtime.server());
  return profiles != null && profiles.required() ? profiles.teleport(player, world, target, force, trigger) : null;
 }

 /**
  * Prepares a profile-owned movement that is committed later by the profile transfer.
  *
  * @param player unique player identifier
  * @param world destination world identifier
  * @param position persisted destination coordinates
  * @param force true for command-forced movement
  * @param trigger typed entry trigger
  * @param yaw saved horizontal rotation
  * @param pitch saved vertical rotation
  * @return staged movement whose restore operation rolls back the entity transform
  */
 CompletableFuture<MinecraftProfileTransferBridge.Movement> prepareProfileMovement(
  UUID player, int world, ForcedTeleportTarget position, boolean force, String trigger, Float yaw, Float pitch
 ) {
  return this.prepareProfileMovement(player, world, position, force, trigger, yaw, pitch, false);
 }

 /**
  * Prepares profile-respawn movement to the given position; the player may be dead.
  */
 CompletableFuture<MinecraftProfileTransferBridge.Movement> prepareProfileRespawn(
  UUID player, int world, ForcedTeleportTarget position
 ) {
  return this.prepareProfileMovement(player, world, position, false, "PLAYER_RESPAWN", null, null, true);
 }

 private CompletableFuture<MinecraftProfileTransferBridge.Movement> prepareProfileMovement(
  UUID player, int world, ForcedTeleportTarget position, boolean force, String trigger, Float yaw, Float pitch, boolean respawn
 ) {
  // The 30 second session has no fallback. When a position is given, it becomes the requested
  // target, so start takes the exact-target branch with a chunk radius of 0 and no safety search.
  var session = new Session(player, world, null, Duration.ofSeconds(30), null, position, force);
  session.admissionTrigger = trigger;
  session.movement = new CompletableFuture<>();
  session.profileYaw = yaw;
  session.profilePitch = pitch;
  session.respawn = respawn;
  this.begin(session);
  // If the session result completes before start delivers a Movement, through a timeout, a failure
  // or close, the movement future is failed with the error or the status message so that its
  // caller never waits forever. Once the Movement is delivered, this handler does nothing.
  session.result.whenComplete((status, error) -> {
   if (!session.movement.isDone()) {
    session.movement.completeExceptionally(
     error != null ? error : new IllegalStateException(status == null ? "Profile movement failed" : status.message())
    );
   }
  });
  return session.movement;
 }

 @Override
 public void redirected(UUID id, int destination) {
  // Runs as a server task. It quietly does nothing when there is no manager or catalog, when the
  // destination is unknown, or when the player is offline.
  MinecraftServerTasks.enqueue(this.runtime.server(), () -> {
   var player = this.runtime.server().getPlayerList().getPlayer(id);
   var manager = WorldManagers.current().orElse(null);
   if (manager == null || manager.snapshot().catalog() == null) return;
   var world = manager.snapshot().catalog().find(destination).orElse(null);
   if (player == null || player.hasDisconnected() || world == null) return;
   player.sendSystemMessage(ChatMessages.playerMessage(
    "worldrules.redirected",
    world.technicalName()
   ).withStyle(ChatFormatting.YELLOW));
  });
 }

 @Override
 public CompletableFuture<WorldOperationResult> teleport(
  UUID playerId, int worldId, SafeLocation fallback, Duration timeout) {
  return this.prepare(playerId, worldId, fallback, timeout, null, null, false);
 }

 @Override
 public CompletableFuture<WorldOperationResult> teleportAt(UUID player, int id, ForcedTeleportTarget target, SafeLocation fallback, Duration timeout) {
  return this.prepare(player, id, fallback, timeout, null, Objects.requireNonNull(target), false);
 }

 @Override
 public CompletableFuture<ForcedTeleportTarget> currentPosition(UUID id) {
  var result = new CompletableFuture<ForcedTeleportTarget>();
  // Reports only feet coordinates, without rotation. An offline player fails the future instead of
  // completing it.
  Runnable read = () -> {
   var player = this.runtime.server().getPlayerList().getPlayer(id);
   if (player == null || player.hasDisconnected()) result.completeExceptionally(new IllegalStateException(Messages.english("worldrules.player_unavailable")));
   else result.complete(new ForcedTeleportTarget(player.getX(), player.getY(), player.getZ()));
  };
  // When the caller is already on the server thread, the read runs at once instead of waiting for
  // the task queue.
  if (this.runtime.server().isSameThread()) read.run();
  else MinecraftServerTasks.enqueue(this.runtime.server(), read);
  return result;
 }

 @Override
 public CompletableFuture<WorldOperationResult> fullReaction(UUID id, FullWorldEntry entry) {
  var result = new CompletableFuture<WorldOperationResult>();
  MinecraftServerTasks.enqueue(this.runtime.server(), () -> {
   try {
    var player = this.runtime.server().getPlayerList().getPlayer(id);
    var rule = entry.reaction();
    // An offline player, or an entry with no reaction rule, completes with the entry's own result
    // unchanged.
    if (player == null || player.hasDisconnected() || rule == null) {
     result.complete(entry.result());
     return;
    }
    switch (rule.action()) {
     case DISCONNECT -> {
      LOG.info("WORLD CAPACITY disconnect player={} route={} message_key={}",
       id, entry.route(), rule.messageKey());
      player.connection.disconnect(disconnectMessage(rule));
      result.complete(WorldOperationResult.success(
       entry.result().worldId(), Messages.english("worldrules.full_action_completed")));
     }
     // Only DISCONNECT acts here. Every other action returns the entry's result as it is.
     default -> result.complete(entry.result());
    }
   } catch (Throwable failure) {
    result.completeExceptionally(failure);
   }
  });
  return result;
 }

 /**
  * Prefers an administrator-authored disconnect reason over the localized translation key.
  *
  * @param rule matched full-world rule
  * @return disconnect component shown to the entering player
  */
 static Component disconnectMessage(FullWorldPolicyConfiguration.Rule rule) {
  // A message that holds only whitespace counts as blank and falls back to the translation key.
  return rule.message().isBlank()
   ? ChatMessages.playerMessage(rule.messageKey())
   : Component.literal(rule.message());
 }

 @Override
 public void postFullEntryCommands(UUID id, FullWorldEntry entry) {runPostCommand(id, entry, 0);}

 /**
  * Runs the completion commands strictly one at a time, since the next index is scheduled only
  * from the previous command's completion handler. A command that reports failure still lets the
  * chain continue, but an exception ends the chain. For example, if the second of three commands
  * times out after 15 seconds, the third is never run.
  */
 private void runPostCommand(UUID id, FullWorldEntry entry, int index) {
  var commands = entry.completionRule().commands();
  if (index >= commands.size() || this.closed) return;
  // commandNumbers is read by the same index as commands. It supplies the number shown in logs and
  // in the failure message.
  int number = entry.completionRule().commandNumbers().get(index);
  MinecraftServerTasks.enqueue(this.runtime.server(), () -> {
   var player = this.runtime.server().getPlayerList().getPlayer(id);
   if (this.closed || player == null || player.hasDisconnected()) return;
   var scope = FullWorldEntryService.beginPostCommand(id);
   var result = new CompletableFuture<Boolean>();
   this.postCommands.add(result);
   var deadline = new AtomicReference<ScheduledFuture<?>>();
   // Registered before anything can complete the result, so that the deadline is cancelled, the
   // future is untracked and the scope is closed for every outcome, including an immediate
   // completion.
   result.whenComplete((success, error) -> {
    var scheduled = deadline.get();
    if (scheduled != null) scheduled.cancel(false);
    this.postCommands.remove(result);
    scope.close();
    // After close, nothing more is logged, no message is sent and the chain stops.
    if (this.closed) return;
    if (error != null || !Boolean.TRUE.equals(success)) {
     LOG.warn("WORLD CAPACITY post command failed player={} route={} command_number={} reason={}",
      id, entry.route(), number, error == null ? "Command reported failure" : error.toString());
     // The failure notice goes through a server task because this handler may run on the timer
     // thread.
     MinecraftServerTasks.enqueue(this.runtime.server(), () -> {
      if (!player.hasDisconnected()) {
       player.sendSystemMessage(ChatMessages.playerMessage(
        "capacity.post_command_failed", number).withStyle(ChatFormatting.RED));
      }
     });
    } else {
     LOG.info("WORLD CAPACITY post command completed player={} route={} command_number={}",
      id, entry.route(), number);
    }
    if (error == null) runPostCommand(id, entry, index + 1);
   });
   try {
    // Checked again because close can run between the enqueue and the moment this task runs.
    if (this.closed) {
     result.completeExceptionally(new CancellationException("Adapter stopped"));
     return;
    }
    // If the command callback arrives after the deadline has already failed the future, its
    // complete call has no effect.
    deadline.set(this.timer.schedule(() -> result.completeExceptionally(
     new TimeoutException("Command callback timed out")), 15, TimeUnit.SECONDS));
    // Every occurrence of each placeholder is replaced. The name is escaped when required so that
    // it parses as a single string argument.
    var command = commands.get(index)
     .replace("{uuid}", id.toString())
     .replace("{player}", StringArgumentType.escapeIfRequired(player.getGameProfile().name()));
    LOG.info("WORLD CAPACITY post command started player={} route={} command_number={} dimension={}",
     id, entry.route(), number, player.level().dimension().identifier());
    // Built from the server's command source, but bound to the player's entity, level and
    // position. Its callback completes the result with the command's success flag.
    CommandSourceStack source = this.runtime.server().createCommandSourceStack()
     .withEntity(player)
     .withLevel(player.level())
     .withPosition(player.position())
     .withCallback((success, value) -> result.complete(success));
    FullWorldEntryService.trustedConsoleCommand(() -> {
     // Any optional command prefix is trimmed before parsing.
     var input = Commands.trimOptionalPrefix(command);
     var parsed = this.runtime.server().getCommands().getDispatcher().parse(input, source);
     try {
      // Parse errors throw CommandSyntaxException and become a plain failure. An empty flattened
      // chain also counts as a failure.
      Commands.validateParseResults(parsed);
      var chain = ContextChain.tryFlatten(parsed.getContext().build(input));
      if (chain.isEmpty()) {
       result.complete(false);
       return;
      }
      // Both this callback and the source callback complete the same future, and whichever fires
      // first decides the outcome.
      Commands.executeCommandInContext(source, execution -> ExecutionContext.queueInitialCommandExecution(
       execution, input, chain.get(), source, (success, value) -> result.complete(success)));
     } catch (CommandSyntaxException invalid) {
      result.complete(false);
     }
    });
   } catch (Throwable failure) {
    result.completeExceptionally(failure);
   }
  });
 }

 /**
  * Commits a command-driven movement exactly at {@code target} without searching for safety.
  *
  * @param playerId player identifier
  * @param worldId destination world identifier
  * @param target exact feet coordinates
  * @param fallback retained fallback coordinates
  * @param timeout maximum preparation duration
  * @return bounded terminal operation result
  */
 @Override
 public CompletableFuture<WorldOperationResult> teleportForced(
  UUID playerId, int worldId, ForcedTeleportTarget target, SafeLocation fallback, Duration timeout) {
  return this.prepare(playerId, worldId, fallback, timeout, null, Objects.requireNonNull(target), true);
 }

 @Override
 public CompletableFuture<WorldOperationResult> teleportForced(UUID playerId, int worldId, SafeLocation fallback, Duration timeout) {
  return this.prepare(playerId, worldId, fallback, timeout, null, null, true);
 }

 /**
  * Rejects the teleport with the given failure instead of issuing one.
  *
  * @param playerId player identifier
  * @param worldId destination world identifier
  * @param fallback retained fallback coordinates
  * @param timeout retained timeout budget
  * @param failure typed source failure
  * @return failed result, completed once the player has been notified
  */
 @Override
 public CompletableFuture<WorldOperationResult> fallback(
  UUID playerId, int worldId, SafeLocation fallback, Duration timeout, String failure) {
  // The fallback location and the timeout are not used here. The result is always a FAILED
  // rejection that carries the failure text.
  return this.rejectTeleport(
   playerId,
   WorldOperationResult.rejected(
    WorldOperationCode.FAILED,
    worldId,
    failure));
 }

 /**
  * Sends a terminal entry rejection to the exact online player.
  *
  * @param playerId rejected player
  * @param result rejection result to complete
  * @return completed input result
  */
 @Override
 public CompletableFuture<WorldOperationResult> rejectTeleport(UUID playerId, WorldOperationResult result) {
  // Completes with the given result even when the player is offline and no message is sent.
  var completed = new CompletableFuture<WorldOperationResult>();
  MinecraftServerTasks.enqueue(this.runtime.server(), () -> {
   var player = this.runtime.server().getPlayerList().getPlayer(playerId);
   if (player != null && !player.hasDisconnected()) {
    player.sendSystemMessage(ChatMessages.playerMessage(
     "messages.minecraft_player_teleport_adapter.6c7b4d2867",
     result.message()).withStyle(ChatFormatting.RED));
   }
   completed.complete(result);
  });
  return completed;
 }

 private CompletableFuture<WorldOperationResult> prepare(
  UUID playerId, int id, SafeLocation safe, Duration timeout, String failure,
  ForcedTeleportTarget forced, boolean force
 ) {
  // Every caller passes a null failure text. This overload tags the request with the
  // TELEPORT_COMMIT trigger.
  return this.prepare(playerId, id, safe, timeout, failure, forced, force, "TELEPORT_COMMIT");
 }

 /**
  * Starts a `/hworld tp` request.
  *
  * @param playerId player identifier
  * @param id destination world identifier
  * @param safe retained fallback coordinates
  * @param timeout preparation timeout
  * @param force true when loaded unsafe destinations remain acceptable
  * @param target exact coordinates, or null to use world default logic
  * @return bounded command result
  */
 @Override
 public CompletableFuture<WorldOperationResult> commandTeleport(UUID playerId, int id, SafeLocation safe, Duration timeout, boolean force, ForcedTeleportTarget target) {
  return this.prepare(playerId, id, safe, timeout, null, target, force, "HWORLD_TP");
 }

 /**
  * Teleports a player to a world selected as a capacity redirect.
  *
  * @param playerId player identifier
  * @param id selected redirect world
  * @param safe retained fallback coordinates
  * @param timeout preparation timeout
  * @param target selected redirect spawn, or null for world defaults
  * @return bounded teleport result
  */
 @Override
 public CompletableFuture<WorldOperationResult> reactionTeleport(
  UUID playerId, int id, SafeLocation safe, Duration timeout, ForcedTeleportTarget target) {
  return this.prepare(playerId, id, safe, timeout, null, target, false, "CAPACITY_REDIRECT");
 }

 private CompletableFuture<WorldOperationResult> prepare(
  UUID playerId, int id, SafeLocation safe, Duration timeout, String failure,
  ForcedTeleportTarget forced, boolean force, String admissionTrigger
 ) {
  var profiles = MinecraftPlayerDataLifecycle.bound(this.runtime.server());
  // When profiles are required, the request is delegated unless a profile move is already running,
  // in which case it goes through a local session instead.
  if (profiles != null && profiles.required() && !MinecraftPlayerDataLifecycle.isMoving()) {
   return profiles.teleport(playerId, id, forced, force, admissionTrigger);
  }
  var session = new Session(playerId, id, safe, timeout, failure, forced, force);
  session.admissionTrigger = admissionTrigger;
  return this.begin(session);
 }

 private CompletableFuture<WorldOperationResult> begin(Session session) {
  var playerId = session.playerId;
  var id = session.id;
  var timeout = session.timeout;
  // Rejections are checked in order. A closed or unsupported runtime gives FAILED, and a player
  // who already has a session gives BUSY. In the BUSY case only the new session's result is
  // completed, and the running session is untouched.
  if (this.closed || !this.runtime.supported()) {
   session.result.complete(WorldOperationResult.rejected(
    WorldOperationCode.FAILED,
    id,
    Messages.english("messages.minecraft_player_teleport_adapter.7016fff2ba")));
   return session.result;
  }
  if (this.playerSessions.putIfAbsent(playerId, session) != null) {
   session.result.complete(WorldOperationResult.rejected(
    WorldOperationCode.BUSY,
    id,
    Messages.english("messages.minecraft_player_teleport_adapter.81fc84439b")));
   return session.result;
  }
  this.sessions.add(session);
  // Cleanup is hooked before any asynchronous work starts, so a session leaves both sets however
  // it ends.
  session.result.whenComplete((result, problem) -> {
   this.sessions.remove(session);
   this.playerSessions.remove(playerId, session);
  });
  // An absolute nanoTime deadline used by check. For example, a 30 second timeout gives now plus
  // 30,000,000,000 ns.
  session.deadline = System.nanoTime() + timeout.toNanos();
  session.timer = this.timer.schedule(() -> {
   // The terminal is cancelled on the timer thread first, so any server step that is already
   // queued fails its check. The failed result itself is produced on the server.
   session.terminal.cancel();
   MinecraftServerTasks.enqueue(this.runtime.server(), () -> this.fail(
    session,
    Messages.english("messages.minecraft_player_teleport_adapter.7b881eb16c")));
  }, timeout.toMillis(), TimeUnit.MILLISECONDS);
  MinecraftServerTasks.enqueue(this.runtime.server(), () -> this.start(session));
  return session.result;
 }

 private void start(Session session) {
  try {
   this.check(session);
   var player = this.player(session);
   session.originLevel = player.level();
   var id = session.id;
   var world = this.runtime.allowedWorld(id);
   var level = this.runtime.level(id);
   if (level == null) throw new IllegalStateException(Messages.english("messages.minecraft_player_teleport_adapter.e8e2872b6d"));
   // A world's configured spawn applies only when no explicit target was requested.
   var configuredSpawn = session.requestedForced == null ? world.defaultSpawnLocation() : null;
   // The configured spawn must satisfy minY ≤ y < maxY − 1. For a level spanning −64 to 320, this
   // accepts y from −64 up to, but not including, 319.
   if (configuredSpawn != null
    && (configuredSpawn.y() < level.getMinY() || configuredSpawn.y() >= level.getMaxY() - 1)) {
    throw new IllegalStateException(Messages.english("messages.minecraft_player_teleport_adapter.ff948f1a34"));
   }
   // When forcing, the configured spawn is used as an exact target.
   if (configuredSpawn != null && session.force) {
    session.forced = new ForcedTeleportTarget(
     configuredSpawn.x(), configuredSpawn.y(), configuredSpawn.z());
   }
   int x;
   int z;
   int radius;
   // Exact-target branch: no safety search, so the radius is 0. Without any target, the level's
   // respawn point is used, or (0, 64, 0) when that point belongs to another dimension. Y is
   // clamped to between minY and maxY − 2, and X and Z are centred on the block. For example, a
   // respawn point at (100, 70, −20) becomes (100.5, 70, −19.5).
   if (session.force || session.requestedForced != null) {
    if (session.forced == null) {
     var spawn = level.getRespawnData();
     var ownSpawn = spawn.dimension().equals(level.dimension());
     var spawnX = ownSpawn ? spawn.pos().getX() : 0;
     var spawnZ = ownSpawn ? spawn.pos().getZ() : 0;
     var spawnY = ownSpawn ? spawn.pos().getY() : 64.0;
     session.forced = new ForcedTeleportTarget(
      spawnX + 0.5,
      Math.max(level.getMinY(), Math.min(spawnY, level.getMaxY() - 2.0)),
      spawnZ + 0.5);
    }
    requireForcedBounds(level, player, session.forced);
    x = (int) Math.floor(session.forced.x());
    z = (int) Math.floor(session.forced.z());
    radius = 0;
   } else {
    // Search branch: anchored on the respawn point, or on (0, 0) when the respawn point is in
    // another dimension, with a search radius of 8.
    var spawn = level.getRespawnData();
    x = spawn.dimension().equals(level.dimension()) ? spawn.pos().getX() : 0;
    z = spawn.dimension().equals(level.dimension()) ? spawn.pos().getZ() : 0;
    radius = 8;
   }
   // Without force, a configured spawn replaces the search anchor.
   if (configuredSpawn != null && !session.force) {
    x = (int) Math.floor(configuredSpawn.x());
    z = (int) Math.floor(configuredSpawn.z());
   }
   // The arithmetic shift floors toward negative infinity, so x = −1 falls in chunk −1. The ticket
   // radius is max(1, (radius + 15) / 16), which gives 1 both for radius 8 (23 / 16) and for
   // radius 0 (15 / 16 = 0).
   var center = new ChunkPos(x >> 4, z >> 4);
   var ticket = new TicketKey(level, center, Math.max(1, (radius + 15) / 16));
   session.ticket = ticket;
   // The count is raised before the ticket is added, so that release always has a count to lower.
   this.retain(ticket);
   final var anchorX = x;
   final var anchorZ = z;
   var chunks = level.getChunkSource().addTicketAndLoadWithRadius(
    TELEPORT_TICKET, center, ticket.radius());
   // Chunk completion may arrive off the server thread, so the rest of the work is queued back
   // onto the server.
   chunks.whenComplete((loaded, problem) -> MinecraftServerTasks.enqueue(this.runtime.server(), () -> {
    try {
     this.check(session);
     if (problem != null) throw new IllegalStateException(Messages.english("messages.minecraft_player_teleport_adapter.1ea82e9ba9"), problem);
     if (loaded instanceof ChunkResult<?> chunk && !chunk.isSuccess()) {
      throw new IllegalStateException(Messages.english("messages.minecraft_player_teleport_adapter.d5001021a4", chunk.getError()));
     }
     var target = this.player(session);
     // Fails if the world has been mapped to a different level, or if the player has changed level
     // while the chunks were loading.
     var latestWorld = this.runtime.allowedWorld(id);
     if (this.runtime.level(id) != level) throw new IllegalStateException(Messages.english("messages.minecraft_player_teleport_adapter.375a3da2f0"));
     if (target.level() != session.originLevel) throw new IllegalStateException(Messages.english("messages.minecraft_player_teleport_adapter.07f3e8f5ab"));
     // The configured spawn changed during loading. The ticket is released, the working target is
     // reset to the original request (dropping any target copied from the old spawn), and start
     // runs again from scratch.
     if (session.requestedForced == null && !Objects.equals(configuredSpawn, latestWorld.defaultSpawnLocation())) {
      this.release(session);
      session.forced = session.requestedForced;
      this.start(session);
      return;
     }
     // The predicate re-runs check, so a timeout or close aborts a long search part way through.
     SafePositionSearch.Safety safety = (px, py, pz) -> {
      this.check(session);
      return isSafe(level, target, px, py, pz);
     };
     // The configured spawn is used exactly when forcing or when it is safe. Otherwise the working
     // target is used, and failing that a search within 8 blocks of the anchor over the
     // MOTION_BLOCKING_NO_LEAVES heightmap. An unsafe configured spawn without force therefore
     // falls through to the search around it.
     var exactConfiguredSpawn = configuredSpawn != null
      && (session.force || isSafe(level, target, configuredSpawn.x(), configuredSpawn.y(), configuredSpawn.z()));
     var arrival = exactConfiguredSpawn ? Optional.of(new SafePositionSearch.Position(
      configuredSpawn.x(), configuredSpawn.y(), configuredSpawn.z(), configuredSpawn.yaw(), configuredSpawn.pitch()))
      : session.forced != null ? Optional.of(new SafePositionSearch.Position(
       session.forced.x(), session.forced.y(), session.forced.z(), target.getYRot(), target.getXRot()))
      : this.search.destination(anchorX, anchorZ, 8, (px, pz) -> level.getHeight(
       Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz), safety);
     var position = arrival
      .orElseThrow(() -> new IllegalStateException(Messages.english("messages.minecraft_player_teleport_adapter.ed3cf68dcc")));
     // Without force, an explicit target must pass the safety test. The search result already has.
     if (session.forced != null && !session.force && !isSafe(
      level, target, position.x(), position.y(), position.z())) {
      throw new IllegalStateException(Messages.english("worldrules.redirect_unsafe"));
     }
     // Rotation comes from the configured spawn, and then the saved profile rotation overrides it
     // when one is present.
     if (configuredSpawn != null) {
      position = new SafePositionSearch.Position(
       position.x(), position.y(), position.z(), configuredSpawn.yaw(), configuredSpawn.pitch());
     }
     if (session.profileYaw != null) {
      position = new SafePositionSearch.Position(
       position.x(), position.y(), position.z(), session.profileYaw, session.profilePitch);
     }
     var destination = position;
     // Bounds are checked again just before the commit.
     if (session.forced != null) requireForcedBounds(level, target, session.forced);
     this.check(session);
     // Profile path: the timeout is cancelled, and the session together with its chunk ticket
     // lives on until the Movement is closed or the adapter closes. The origin level, position,
     // rotation and velocity are captured for restore.
     if (session.movement != null) {
      session.timer.cancel(false);
      var source = target.level();
      var origin = target.position();
      var oldYaw = target.getYRot();
      var oldPitch = target.getXRot();
      var velocity = target.getDeltaMovement();
      var manager = WorldManagers.current().orElseThrow();
      var from = PlayerTransferHooks.find(manager, source.dimension().identifier().toString());
      if (from == null) throw new IllegalStateException("Profile source is absent from the world catalog");
      var before = new TransferPosition(from.id(), source.dimension().identifier()
       .toString(), origin.x, origin.y, origin.z, oldYaw, oldPitch);
      var after = new TransferPosition(id, level.dimension().identifier()
       .toString(), destination.x(), destination.y(), destination.z(), destination.yaw(), destination.pitch());
      session.movement.complete(new MinecraftProfileTransferBridge.Movement() {
       boolean released;
       @Override public TransferPosition source() {return before;}
       @Override public TransferPosition target() {return after;}
       @Override public boolean move(ServerPlayer actor) {
        // Refuses to act if the reservation was released, the player object changed, or the world
        // was remapped after staging.
        if (released || actor != target || MinecraftPlayerTeleportAdapter.this.runtime.level(id) != level) {
         throw new IllegalStateException("Profile movement reservation changed");
        }
        // Admission is checked again at move time, not only at staging.
        var allowed = manager.checkEntry(session.playerId, id, session.admissionTrigger);
        if (!allowed.successful()) throw new IllegalStateException(allowed.message());
        // The teleport runs inside the moving scope, so a teleport request made during it does not
        // go back through the profile lifecycle in prepare.
        var moved = MinecraftPlayerDataLifecycle.moving(() -> PlayerTransferHooks.managed(
         session.playerId, () -> actor.teleportTo(level, after.x(), after.y(), after.z(),
        Set.of(), after.yaw(), after.pitch(), true)));
        if (moved) {
         actor.setDeltaMovement(Vec3.ZERO);
         actor.resetFallDistance();
        }
        return moved;
       }
       @Override public boolean restore(ServerPlayer actor) {
        var moved = MinecraftPlayerDataLifecycle.moving(() -> PlayerTransferHooks.managed(
         session.playerId, () -> actor.teleportTo(source, before.x(), before.y(), before.z(),
        Set.of(), before.yaw(), before.pitch(), true)));
        // Velocity is restored even when the return teleport reports a failure.
        actor.setDeltaMovement(velocity);
        return moved;
       }
       // Safe to call twice. The first call releases the ticket and completes the session result
       // with success.
       @Override public void close() {
        if (released) return;
        released = true;
        MinecraftPlayerTeleportAdapter.this.release(session);
        session.result.complete(WorldOperationResult.success(id, "Profile movement reservation released"));
       }
      });
      return;
     }
     // The commit runs through the terminal operation with an error mapper, and release is passed
     // as its final step.
     session.terminal.finish(() -> {
      session.timer.cancel(false);
      this.check(session);
      var manager = WorldManagers.current().orElseThrow();
      // Admission is checked again at commit time.
      var access = manager.checkEntry(
       session.playerId, id, session.admissionTrigger);
      if (!access.successful()) throw new IllegalStateException(access.message());
      var startPosition = target.position();
      var yaw = target.getYRot();
      var pitch = target.getXRot();
      // The player is dismounted before the teleport.
      target.stopRiding();
      try {
       var moved = PlayerTransferHooks.managed(
        session.playerId,
        () -> target.teleportTo(level,
       destination.x(), destination.y(), destination.z(),
       Set.of(), destination.yaw(), destination.pitch(), true));
       // A false return, or a player who did not end up in the destination level, counts as a
       // failure.
       if (!moved || target.level() != level) {
        throw new IllegalStateException(Messages.english("messages.minecraft_player_teleport_adapter.ac99c5644a"));
       }
      } catch (Throwable transferFailure) {
       // The player is rolled back only if they actually left the origin level or their start
       // position. The failure is then rethrown, so the error mapper builds the failed result.
       if (target.level() != session.originLevel
        || !target.position().equals(startPosition)) {
        PlayerTransferHooks.managed(
         session.playerId,
         () -> target.teleportTo(session.originLevel,
       startPosition.x, startPosition.y, startPosition.z,
       Set.of(), yaw, pitch, true));
       }
       throw transferFailure;
      }
      // Velocity and fall distance are cleared so the player does not carry momentum or fall
      // damage into the destination.
      target.setDeltaMovement(Vec3.ZERO);
      target.resetFallDistance();
      var message = session.force
       ? Messages.english("messages.minecraft_player_teleport_adapter.3ccf6203bc", world.displayName())
       : Messages.english("messages.minecraft_player_teleport_adapter.a2d86fcc27", world.displayName(), id);
      if (session.force) {
       LOG.warn(Messages.english("messages.minecraft_player_teleport_adapter.4b2b8ca747"),
        session.playerId, session.id, destination.x(), destination.y(), destination.z());
      } else {
       LOG.info(Messages.english("messages.minecraft_player_teleport_adapter.29da8580ea"),
        session.playerId, session.id, "TELEPORTED", Messages.english("messages.minecraft_player_teleport_adapter.dbe41e1d2e"));
      }
      return CompletableFuture.completedFuture(
       WorldOperationResult.success(session.id, message));
     }, error -> this.failureResult(session, reason(error)), () -> this.release(session));
    } catch (Throwable lambdaFailure) {
     this.fail(session, reason(lambdaFailure));
    }
   }));
  } catch (Throwable startFailure) {
   this.fail(session, reason(startFailure));
  }
 }

 /**
  * The failure is routed through the terminal operation so that a session ends with one outcome.
  * The mapper covers failureResult itself throwing.
  */
 private void fail(Session session, String failure) {
  session.terminal.finish(
   () -> this.failureResult(session, failure),
   exception -> CompletableFuture.completedFuture(WorldOperationResult.rejected(
    WorldOperationCode.FAILED,
    session.id,
    reason(exception))),
   () -> this.release(session));
 }

 private CompletableFuture<WorldOperationResult> failureResult(Session session, String failure) {
  // Cancels the terminal and the timeout, so no later step or timer can produce a second outcome.
  session.terminal.cancel();
  if (session.timer != null) session.timer.cancel(false);
  LOG.warn(Messages.english("messages.minecraft_player_teleport_adapter.7f239d19e9"),
   session.playerId, session.id, failure);
  return CompletableFuture.completedFuture(WorldOperationResult.rejected(
   WorldOperationCode.FAILED,
   session.id,
   Messages.english("messages.minecraft_player_teleport_adapter.f207cdce75", failure)));
 }

 private void check(Session session) {
  // The session aborts when the adapter is closed, the runtime is unsupported, the terminal has
  // been cancelled, or the deadline has passed.
  if (this.closed
   || !this.runtime.supported()
   || session.terminal.cancelled()
   || System.nanoTime() > session.deadline) {
   throw new IllegalStateException(Messages.english("messages.minecraft_player_teleport_adapter.73ecc76648"));
  }
 }

 private ServerPlayer player(Session session) {
  var player = this.runtime.server().getPlayerList().getPlayer(session.playerId);
  if (player == null
   || player.hasDisconnected()
   || (!session.respawn && !player.isAlive())) {
   throw new IllegalStateException(Messages.english("messages.minecraft_player_teleport_adapter.7d81740644"));
  }
  return player;
 }

 /**
  * Treats unavailable chunks, impossible heights and hazardous terrain as unsafe.
  *
  * @param level destination level
  * @param player player whose collisions are tested
  * @param x candidate x coordinate
  * @param y candidate feet coordinate
  * @param z candidate z coordinate
  * @return {@code true} only when the complete body volume is safe
  */
 public static boolean isSafe(ServerLevel level, ServerPlayer player, double x, double y, double z) {
  // Y must be at least minY + 1, and y + 1.8 must stay below maxY. For minY −64 and maxY 320, this
  // accepts y from −63 up to, but not including, 318.2.
  if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
   || y < level.getMinY() + 1 || y + 1.8 >= level.getMaxY()) {
   return false;
  }
  var feet = BlockPos.containing(x, y, z);
  // Only chunks that are already loaded count. The check never loads a chunk.
  if (!level.hasChunk(feet.getX() >> 4, feet.getZ() >> 4)) return false;
  // A fixed 0.6 by 1.8 box centred on x and z. requireForcedBounds uses the player's own
  // bounding-box height instead.
  var body = new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
  if (!level.getWorldBorder().isWithinBounds(body) || !level.noCollision(player, body)) return false;
  for (var pos : ListPositions.touching(body)) {
   var state = level.getBlockState(pos);
   if (!state.getFluidState().isEmpty() || hazardous(state)) return false;
  }
  // The block below the feet must hold no fluid, must not be hazardous and must have a full-cube
  // collision shape.
  var floor = level.getBlockState(feet.below());
  return floor.getFluidState().isEmpty()
   && !hazardous(floor)
   && floor.isCollisionShapeFullBlock(level, feet.below());
 }

 /**
  * Requires the player's body at a forced position to stay inside the dimension height and world border.
  *
  * @param level destination dimension
  * @param player player with target dimensions
  * @param target forced feet coordinate
  * @throws IllegalStateException when the body leaves the dimension or world border
  */
 private static void requireForcedBounds(ServerLevel level, ServerPlayer player, ForcedTeleportTarget target) {
  // The box height comes from the player's current bounding box.
  var body = new AABB(target.x() - 0.3, target.y(), target.z() - 0.3,
     target.x() + 0.3, target.y() + player.getBbHeight(), target.z() + 0.3);
  if (!target.withinHeight(level.getMinY(), level.getMaxY(), player.getBbHeight())
   || !level.getWorldBorder().isWithinBounds(body)) {
   throw new IllegalStateException(Messages.english("messages.minecraft_player_teleport_adapter.ee68439af9"));
  }
 }

 private static boolean hazardous(BlockState state) {
  return state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.LAVA)
   || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CACTUS)
   || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
   || state.is(Blocks.POWDER_SNOW) || state.is(Blocks.SWEET_BERRY_BUSH)
   || state.is(Blocks.WITHER_ROSE) || state.is(Blocks.POINTED_DRIPSTONE);
 }

 /**
  * Adds one to the key's count, starting it at 1 when the key is absent.
  */
 private void retain(TicketKey key) {this.tickets.merge(key, 1, Integer::sum);}

 private void release(Session session) {
  var key = session.ticket;
  if (key == null) return;
  // Clearing the field first makes a second release for the same session do nothing. A key missing
  // from the map counts as 1, so its ticket is removed. A count of 2 drops to 1, and the ticket
  // stays.
  session.ticket = null;
  var count = this.tickets.getOrDefault(key, 1) - 1;
  if (count <= 0) {
   this.tickets.remove(key);
   key.level().getChunkSource().removeTicketWithRadius(TELEPORT_TICKET, key.pos(), key.radius());
  } else {
   this.tickets.put(key, count);
  }
 }

 private static String reason(Throwable exception) {
  while (exception.getCause() != null) exception = exception.getCause();
  return exception.getMessage() == null ? exception.toString() : exception.getMessage();
 }

 /** Releases tickets and completes unfinished operations with bounded failures. */
 @Override
 public void close() {
  // The flag is set first so that checks and callbacks stop. Then post commands are failed, the
  // timer is stopped and sessions are ended with FAILED, and finally every remaining ticket is
  // removed directly, whatever its count.
  this.closed = true;
  this.postCommands.forEach(result -> result.completeExceptionally(new CancellationException("Adapter stopped")));
  this.timer.shutdownNow();
  for (var session : this.sessions) {
   session.terminal.stop(WorldOperationResult.rejected(
    WorldOperationCode.FAILED,
    session.id,
    Messages.english("messages.minecraft_player_teleport_adapter.c8db158cda")), () -> this.release(session));
  }
  this.sessions.clear();
  for (var key : this.tickets.keySet()) {
   key.level().getChunkSource().removeTicketWithRadius(TELEPORT_TICKET, key.pos(), key.radius());
  }
  this.tickets.clear();
 }

 /**
  * Equality covers the level, the chunk position and the radius, so sessions share a count only
  * when all three match.
  */
 private record TicketKey(ServerLevel level, ChunkPos pos, int radius) {}

 /**
  * Mutable fields are filled in by start and by the profile staging as the session moves forward.
  */
 private static final class Session {
  final UUID playerId;
  final int id;
  final SafeLocation safe;
  final Duration timeout;
  final String failure;
  /**
   * The originally requested target. forced is the working copy, which may be replaced by a
   * configured or respawn-derived target, and is reset from this value on restart.
   */
  final ForcedTeleportTarget requestedForced;
  ForcedTeleportTarget forced;
  final boolean force;
  String admissionTrigger;
  final TerminalOperation<WorldOperationResult> terminal = new TerminalOperation<>();
  final CompletableFuture<WorldOperationResult> result = terminal.result();
  /**
   * A nanoTime value compared in check.
   */
  long deadline;
  ScheduledFuture<?> timer;
  TicketKey ticket;
  ServerLevel originLevel;
  CompletableFuture<MinecraftProfileTransferBridge.Movement> movement;
  Float profileYaw;
  Float profilePitch;
  boolean respawn;

  Session(UUID playerId, int id, SafeLocation safe, Duration timeout, String failure,
          ForcedTeleportTarget forced, boolean force) {
   this.playerId = playerId;
   this.id = id;
   this.safe = safe;
   this.timeout = timeout;
   this.failure = failure;
   this.requestedForced = forced;
   this.forced = forced;
   this.force = force;
  }
 }

 /** Enumerates every block overlap for the collision box at a candidate position. */
 private static final class ListPositions {
  static Iterable<BlockPos> touching(AABB body) {
   // Subtracting 1.0E-6 keeps a box edge that lies exactly on a block boundary from including the
   // next block. For example, y = 64 with a top of 65.8 covers blocks 64 and 65, and a maximum x
   // of 11.0 becomes 10.999999, which stays in block 10.
   return BlockPos.betweenClosed(
    BlockPos.containing(body.minX, body.minY, body.minZ),
    BlockPos.containing(body.maxX - 1.0E-6, body.maxY - 1.0E-6, body.maxZ - 1.0E-6));
  }
 }
}
