/*
 * Decides who may run world commands and enter worlds, trying operator status first and then the
 * fabric permissions API when the luckperms mod is loaded. bind makes the single current instance
 * and installs the entry check; started subscribes to LuckPerms recalculation events and offers
 * the permission names. Every 100th tick, online players' allowed command sets are refreshed, and
 * cached offline answers older than five minutes are dropped. Offline players are answered only
 * from results cached by prepare. The command tree is resent to a player only when their allowed
 * set changes.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.permissions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.loader.api.FabricLoader;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

import org.slf4j.LoggerFactory;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.modules.worldrules.FullWorldEntryService;
import pl.mc.hazam.multiworldmanager.platform.fabric.command.CommandPermissions;

public final class FabricPermissionService {

    /**
     * Static entry points copy this into a local once, so an unbind in between cannot turn it null
     * halfway through a call.
     */
    private static volatile FabricPermissionService current;
    private final MinecraftServer server;
    private final WorldManagerApi manager;
    /**
     * Per player, permission name to the last answer from prepare; concurrent maps because
     * prepare's callback runs on whatever thread completes the check.
     */
    private final Map<UUID, Map<String, Boolean>> offline = new ConcurrentHashMap<>();
    /**
     * The System.nanoTime of each player's latest prepare, used both to judge whether a
     * recalculation event is newer and to expire the cache.
     */
    private final Map<UUID, Long> preparedAt = new ConcurrentHashMap<>();
    /**
     * The allowed command actions last sent to each online player.
     */
    private final Map<UUID, Set<String>> commandPermissions = new HashMap<>();
    /**
     * Names already passed to a check by registerPermissions, so each one is offered once.
     */
    private final Set<String> offeredPermissions = new HashSet<>();
    private WorldCatalog offeredCatalog;
    private AutoCloseable subscription;
    private int ticks;

    private FabricPermissionService(MinecraftServer server, WorldManagerApi manager) {
        this.server = server;
        this.manager = manager;
    }

    public static FabricPermissionService bind(MinecraftServer server, WorldManagerApi manager) {
        FabricPermissionService service = new FabricPermissionService(server, manager);
        current = service;
        if (!service.available()) {
            LoggerFactory.getLogger("HazamMultiworldMenager").warn(
                Messages.english("messages.fabric_permission_service.a8cd39b9c8")
            );
        }
        // The checker is installed even without luckperms; in that case only operators pass.
        manager.setEntryPermissionChecker(
            context -> service.entry(context.playerId(), context.permission())
        );
        return service;
    }

    public static void started() {
        FabricPermissionService service = current;
        // Subscribes at most once, and only when luckperms is present.
        if (service == null || !service.available() || service.subscription != null) return;
        try {
            subscription(service);
        } catch (Throwable error) {
            LoggerFactory.getLogger("HazamMultiworldMenager")
                .warn(Messages.english("messages.fabric_permission_service.b1121ce3c5"), error);
        }
        // Permission names are still offered if subscribing failed.
        service.registerPermissions();
    }

    private static void subscription(FabricPermissionService service) {
        LuckPerms api = LuckPermsProvider.get();
        EventSubscription<UserDataRecalculateEvent> handle = api.getEventBus().subscribe(
            UserDataRecalculateEvent.class,
            event -> {
                UUID id = event.getUser().getUniqueId();
                // The time is taken on the event's thread before the hop to the server thread, so
                // the comparison uses the moment of the change. For example, prepare at 100 and an
                // event at 150 means 100 is not greater than 150, so the cached answers are
                // dropped.
                long changedAt = System.nanoTime();
                service.server.execute(() -> {
                    Long prepared = service.preparedAt.get(id);
                    // A prepare that ran after the change already reflects it, so its cache is
                    // kept; with no prepare there is nothing to drop.
                    if (prepared == null || prepared > changedAt) service.refresh(id);
                    else {
                        service.offline.remove(id);
                        service.refresh(id);
                    }
                });
            }
        );
        service.subscription = handle::close;
    }

    public static void unbind() {
        FabricPermissionService service = current;
        current = null;
        if (service != null && service.subscription != null) try {
            service.subscription.close();
        } catch (Exception ignored) {
        }
    }

    public static boolean allowed(CommandSourceStack source, String action) {
        if (source == null || source.getServer() == null) return false;
        if (FullWorldEntryService.trustedConsoleCommand()) return true;
        ServerPlayer player = source.getPlayer();
        // Sources that are not players, such as the console or command blocks, fall back to the
        // vanilla gamemaster permission level.
        if (player == null) return Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(source);
        if (source.getServer().getPlayerList().isOp(new NameAndId(player.getGameProfile()))) return true;
        FabricPermissionService service = current;
        if (service == null || !service.available()) return false;
        try {
            // The node defaults to false when the provider has no value; any error also denies.
            return Permissions.check(source, "hworld.command." + action, false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean available() {
        return FabricLoader.getInstance().isModLoaded("luckperms");
    }

    private boolean operator(UUID id) {
        // Only the UUID is known here, so the name is left empty.
        return server.getPlayerList().isOp(new NameAndId(id, ""));
    }

    private boolean entry(UUID id, String permission) {
        if (operator(id)) return true;
        if (!available()) return false;
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        // Online players are checked live; offline players get the cached answer, or false if none
        // was prepared.
        if (player != null) try {
            return Permissions.check(player, permission, false);
        } catch (Throwable ignored) {
            return false;
        }
        return offline.getOrDefault(id, Map.of()).getOrDefault(permission, false);
    }

    public static CompletableFuture<Boolean> prepare(UUID player, String permission) {
        FabricPermissionService service = current;
        if (service == null) return CompletableFuture.completedFuture(false);
        // Answers for operators or without luckperms are returned directly and are not cached.
        if (service.operator(player)) return CompletableFuture.completedFuture(true);
        if (!service.available()) return CompletableFuture.completedFuture(false);
        try {
            // A check that takes longer than 10 seconds or fails resolves to false, and that false
            // is cached like a real answer.
            return Permissions.check(player, permission, false)
                .orTimeout(10, TimeUnit.SECONDS)
                .exceptionally(error -> false)
                .thenApply(allowed -> {
                    service.preparedAt.put(player, System.nanoTime());
                    service.offline.computeIfAbsent(player, ignored -> new ConcurrentHashMap<>())
                        .put(permission, allowed);
                    return allowed;
                });
        } catch (Throwable ignored) {
            return CompletableFuture.completedFuture(false);
        }
    }

    public static boolean bound() {
        return current != null;
    }

    public static void tick() {
        FabricPermissionService service = current;
        // Runs only on every 100th call (for example calls 100, 200 and so on).
        if (service == null || ++service.ticks % 100 != 0) return;
        service.registerPermissions();
        for (ServerPlayer player : service.server.getPlayerList().getPlayers()) {
            service.refresh(player.getUUID());
        }
        service.commandPermissions.keySet().removeIf(
            id -> service.server.getPlayerList().getPlayer(id) == null
        );
        service.preparedAt.entrySet().removeIf(item -> {
            // Entries at least five minutes old are removed together with that player's offline
            // answers.
            if (System.nanoTime() - item.getValue() < TimeUnit.MINUTES.toNanos(5)) return false;
            service.offline.remove(item.getKey());
            return true;
        });
    }

    private void refresh(UUID id) {
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player == null) return;
        CommandSourceStack source = player.createCommandSourceStack();
        Set<String> permitted = new HashSet<>();
        for (String action : CommandPermissions.ACTIONS) {
            if (allowed(source, action)) permitted.add(action);
        }
        Set<String> old = commandPermissions.put(id, Set.copyOf(permitted));
        // On a player's first refresh, old is null, so the commands are always sent once.
        if (!permitted.equals(old)) server.getCommands().sendCommands(player);
    }

    private void registerPermissions() {
        WorldCatalog catalog = manager.snapshot().catalog();
        // The work repeats only when the catalog object changes; an identity comparison is enough.
        if (!available() || catalog == null || catalog == offeredCatalog) return;
        Set<String> names = new HashSet<>(manager.registeredPermissions());
        for (String action : CommandPermissions.ACTIONS) names.add("hworld.command." + action);
        CommandSourceStack console = server.createCommandSourceStack();
        for (String permission : names) {
            if (!offeredPermissions.add(permission)) continue;
            try {
                // The result is ignored. A name whose check throws is removed again, so it is
                // retried when the next catalog arrives.
                Permissions.check(console, permission, false);
            } catch (Throwable ignored) {
                offeredPermissions.remove(permission);
            }
        }
        offeredCatalog = catalog;
    }
}
