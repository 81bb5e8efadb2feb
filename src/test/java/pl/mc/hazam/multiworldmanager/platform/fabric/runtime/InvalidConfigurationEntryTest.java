package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.multiworldmanager.TestServer;
import pl.mc.hazam.multiworldmanager.api.ManagerStatus;
import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.api.access.WorldEntryPreparation;

/** A world groups file edited by hand into an error still leaves the pinned overworld open. */
class InvalidConfigurationEntryTest {
    /** next_id reuses an existing id, which validation reports as an error. */
    static final String WORLDS = """
            schema_version: 2
            server: {primary_save: world}
            storage_policy: {default_action: keep_existing_layout}
            worlds:
              1: {dimension_key: minecraft:overworld, directory: ., dimension_type: minecraft:overworld,
                  management: managed, owner_namespace: minecraft, load_policy: {mode: pinned},
                  worldgen: {source: minecraft, generator: minecraft:noise, settings_key: minecraft:overworld}}
              2: {dimension_key: minecraft:the_nether, directory: DIM-1, dimension_type: minecraft:the_nether,
                  management: managed, owner_namespace: minecraft, load_policy: {mode: startup},
                  worldgen: {source: minecraft, generator: minecraft:noise, settings_key: minecraft:nether}}
              3: {dimension_key: minecraft:the_end, directory: DIM1, dimension_type: minecraft:the_end,
                  management: managed, owner_namespace: minecraft, load_policy: {mode: startup},
                  worldgen: {source: minecraft, generator: minecraft:noise, settings_key: minecraft:end}}
            groups:
              primary_world: {display_name: Primary, primary: 1, worlds: [1, 2, 3]}
              non: {display_name: Quarantine, primary: null, worlds: []}
            id_allocator: {next_id: 1, retired_ids: []}
            """;

    @TempDir
    static Path root;
    static TestServer host;

    @BeforeAll
    static void start() throws Exception {
        Files.writeString(Files.createDirectories(root.resolve("config/multiworld-hazam-manager"))
                .resolve("world-groups.yml"), WORLDS);
        host = TestServer.start(root);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @Test
    void thePinnedOverworldStaysOpenWhileTheConfigurationIsInvalid() {
        ServerPlayer player = host.join("Ivan");
        WorldManagerApi manager = WorldManagers.current().orElseThrow();
        assertEquals(ManagerStatus.INVALID_CONFIGURATION, manager.snapshot().status());
        try (WorldEntryPreparation entry = host.await(manager.prepareEntry(player.getUUID(), 1, "PLAYER_RECOVERY"))) {
            assertTrue(entry.result().successful(), entry.result()::message);
        }
    }
}
