/*
 * Connects the world manager runtime to the Fabric server lifecycle. initialize builds one
 * WorldManagerBootstrap from the mod's metadata and config directory, then registers callbacks.
 * SERVER_STARTING binds the adapters, starts the runtime and runs provider entrypoints, and
 * SERVER_STARTED announces worlds that need admin attention. Level loads, player joins and server
 * ticks feed dimension discovery, notices and player counts, while SERVER_STOPPING and
 * SERVER_STOPPED unbind and close everything. The adapter, teleporter and runtime are created once
 * here and shared by every callback.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.Person;

import org.slf4j.LoggerFactory;

import pl.mc.hazam.multiworldmanager.api.ManagerSnapshot;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.provider.WorldProviderInitializer;
import pl.mc.hazam.multiworldmanager.bootstrap.ModBuildInfo;
import pl.mc.hazam.multiworldmanager.bootstrap.WorldManagerBootstrap;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.platform.fabric.command.WorldManagerCommands;
import pl.mc.hazam.multiworldmanager.platform.fabric.command.WorldNavigationClicks;
import pl.mc.hazam.multiworldmanager.platform.fabric.generator.GeneratorTypes;
import pl.mc.hazam.multiworldmanager.platform.fabric.permissions.FabricPermissionService;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.ManagedPrepareSpawnTask;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.MinecraftPlayerDataLifecycle;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.MinecraftPlayerTeleportAdapter;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.MinecraftWorldRuntimeAdapter;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.NativeMainSaveHooks;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.PlayerTransferHooks;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.PortalLinkHooks;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.PortalLinkObservations;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.RuntimeAdminNotifications;

public final class FabricModPlatform {
    private final String modId;

    public FabricModPlatform(String modId) {
        this.modId = modId;
    }

    public void initialize() {
        GeneratorTypes.register();
        // Throws IllegalStateException if modId names no loaded mod; otherwise the build info
        // takes that mod's name, display version and author names.
        ModMetadata metadata = FabricLoader.getInstance().getModContainer(modId)
                .orElseThrow(() -> new IllegalStateException(Messages.english(
                        "messages.fabric_mod_platform.9560070bd8", modId)))
                .getMetadata();
        ModBuildInfo buildInfo = new ModBuildInfo(
                metadata.getName(),
                metadata.getVersion().getFriendlyString(),
                metadata.getAuthors().stream().map(Person::getName).toList());
        MinecraftWorldRuntimeAdapter adapter = new MinecraftWorldRuntimeAdapter();
        // These two are initialized once at mod load; binding to a concrete server happens only in
        // SERVER_STARTING.
        ManagedPrepareSpawnTask.initialize();
        MinecraftPlayerDataLifecycle.initialize();
        MinecraftPlayerTeleportAdapter teleporter = new MinecraftPlayerTeleportAdapter(adapter);
        // Configuration is read from the multiworld-hazam-manager folder inside Fabric's config
        // directory.
        WorldManagerBootstrap runtime = new WorldManagerBootstrap(
                FabricLoader.getInstance().getConfigDir().resolve("multiworld-hazam-manager"),
                adapter, teleporter, buildInfo);
        WorldNavigationClicks.bind(runtime);
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // The instance is not kept here; the stop callbacks look it up again with
            // MinecraftPlayerDataLifecycle.bound(server) and handle a null result.
            new MinecraftPlayerDataLifecycle(server, runtime, teleporter);
            WorldManagers.attach(runtime);
            adapter.bind(server, runtime::snapshot);
            FabricPermissionService.bind(server, runtime);
            ManagedPrepareSpawnTask.bind(server, runtime);
            // join blocks server startup until the runtime has started; orTimeout makes join throw
            // after 30 seconds instead of waiting forever, and any failure escapes this callback.
            runtime.start(server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT),
                            adapter.startupDimensions())
                    .orTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                    .join();
            runtime.playerDataInstalled();
            // Each "hworld:providers" entrypoint receives the runtime; an exception from one
            // provider is logged with its mod id, and the loop goes on to the next.
            for (EntrypointContainer<WorldProviderInitializer> entrypoint : FabricLoader.getInstance()
                    .getEntrypointContainers("hworld:providers", WorldProviderInitializer.class)) {
                try {
                    entrypoint.getEntrypoint().initialize(runtime);
                } catch (Exception failure) {
                    LoggerFactory.getLogger("HazamMultiworldMenager").error(
                            Messages.english("messages.fabric_mod_platform.a96214beab"),
                            entrypoint.getProvider().getMetadata().getId(), failure);
                }
            }
            // Worldgen is refreshed only after every provider has had its chance to register,
            // again limited to 30 seconds.
            runtime.refreshWorldgen()
                    .orTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                    .join();
        });
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            FabricPermissionService.started();
            adapter.started();
            // The catalog can be null; only entries with a dimension_type_notice property or that
            // need approval are announced.
            WorldCatalog catalog = runtime.snapshot().catalog();
            if (catalog != null) {
                for (WorldCatalogEntry world : catalog.entries()) {
                    if (world.worldgen().properties().containsKey("dimension_type_notice")
                            || world.worldgen().requiresApproval()) {
                        RuntimeAdminNotifications.announce(server, world);
                    }
                }
            }
            // startupSummary runs whether runtimeStarted completes normally or with an error.
            runtime.runtimeStarted()
                    .whenComplete((ignored, failure) -> adapter.startupSummary());
        });
        ServerLevelEvents.LOAD.register((server, level) -> {
            ManagerSnapshot current = runtime.snapshot();
            // Levels already in the catalog, or any level while there is no catalog, are ignored;
            // other loaded levels are reported to the runtime as discovered dimensions.
            if (current.catalog() == null
                    || current.catalog().findDimension(level.dimension().identifier().toString()).isPresent()) return;
            runtime.observeRuntimeDimension(adapter.describeDimension(level.dimension()))
                    .whenComplete((done, error) -> {
                        // A failed discovery is only logged, and the existing configuration stays
                        // in place.
                        if (error != null) {
                            LoggerFactory.getLogger("HazamMultiworldMenager").error(
                                    "RUNTIME DISCOVERY failed dimension={}; existing configuration retained",
                                    level.dimension().identifier(), error);
                        }
                    });
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            WorldCatalog catalog = runtime.snapshot().catalog();
            if (catalog == null) return;
            // A joining player is checked against every catalog entry, one onJoin call per world.
            for (WorldCatalogEntry world : catalog.entries()) {
                RuntimeAdminNotifications.onJoin(handler.getPlayer(), world);
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs every tick: player counts come from runtime::runtimePlayers, followed by the
            // permission and portal-link ticks.
            adapter.playerCounts(runtime::runtimePlayers);
            FabricPermissionService.tick();
            PortalLinkHooks.tick(server);
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Hooks and per-server bindings are released first; the teleporter, adapter and
            // runtime are then closed, with PlayerTransferHooks.stopped called last.
            PortalLinkHooks.stopping(server);
            ManagedPrepareSpawnTask.unbind(server);
            MinecraftPlayerDataLifecycle profiles = MinecraftPlayerDataLifecycle.bound(server);
            if (profiles != null) profiles.stop();
            WorldNavigationClicks.unbind();
            FabricPermissionService.unbind();
            teleporter.close();
            adapter.stopping();
            runtime.close();
            PlayerTransferHooks.stopped();
        });
        // Fabric calls these SERVER_STOPPED listeners in the order they are registered, so the
        // runtime is detached from WorldManagers only after the other cleanup has run.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> adapter.stopped());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            PortalLinkHooks.stopped(server);
            PortalLinkObservations.stopped(server);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            MinecraftPlayerDataLifecycle profiles = MinecraftPlayerDataLifecycle.bound(server);
            if (profiles != null) profiles.stopped();
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> NativeMainSaveHooks.stopped(server));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> WorldManagers.detach(runtime));
        // Commands get the same runtime instance as the lifecycle callbacks.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                WorldManagerCommands.register(dispatcher, runtime));
    }

}
