/*
 * Starts one server for the whole class in a temporary directory whose save already holds a
 * testmod_arena folder, so the test provider's entrypoint registers its world during startup.
 * Tests then call the API returned by WorldManagers.current() and pass each returned stage to
 * host.await, which ticks the server until it completes. All tests share that server, its catalog
 * and the hook list, and the test order is not fixed. Several tests use world id 1, which none of
 * them creates, so they depend on it existing from startup.
 */
package pl.mc.hazam.multiworldmanager.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.multiworldmanager.TestServer;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.creation.GeneratorRuntimeInitializers;
import pl.mc.hazam.multiworldmanager.api.creation.WorldCreationRequest;
import pl.mc.hazam.multiworldmanager.api.generator.TemplateManagementApi;
import pl.mc.hazam.multiworldmanager.api.grouping.GroupingApi;
import pl.mc.hazam.multiworldmanager.api.grouping.WorldGroupView;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationCode;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;
import pl.mc.hazam.multiworldmanager.api.provider.ExternalWorldRegistration;
import pl.mc.hazam.multiworldmanager.api.provider.WorldProviderApi;
import pl.mc.hazam.multiworldmanager.api.provider.WorldProviderDescriptor;
import pl.mc.hazam.multiworldmanager.api.provider.WorldProviderInitializer;
import pl.mc.hazam.multiworldmanager.api.worldrules.WorldFlagChange;
import pl.mc.hazam.multiworldmanager.api.worldrules.WorldFlagDefinition;
import pl.mc.hazam.multiworldmanager.api.worldrules.WorldRulesApi;

/** The API as another mod uses it: from its provider entrypoint and through WorldManagers.current(). */
class WorldManagerApiTest {
    /**
     * The template with id sky is saved through a lease, and the file is compared with this exact
     * string, so the save must write the text unchanged.
     */
    static final String FLAT = """
            {"schema_version": 1, "id": "sky", "name": "Flat", "world": {"type": "minecraft:overworld",
             "generator": "minecraft:flat"}, "flat": {"biome": "minecraft:plains",
             "layers": [{"block": "minecraft:stone", "height": 3}]}}""";
    /**
     * Filled by the flat-generator hook registered in start. A copy-on-write list lets a test
     * iterate it while the hook may still add entries.
     */
    static final List<GeneratorRuntimeInitializers.Context> hooked = new CopyOnWriteArrayList<>();

    /**
     * A static field, so JUnit makes one directory for the whole class, and the server's save
     * lives in it.
     */
    @TempDir
    static Path root;
    static TestServer host;
    static WorldManagerApi api;

    /** The test mod's hworld:providers entrypoint: it registers its world when the save has its folder. */
    public static final class TestProvider implements WorldProviderInitializer {
        static final WorldProviderDescriptor PROVIDER = new WorldProviderDescriptor("testmod:portals", "Test portals");
        /**
         * Stays null unless the arena folder existed when initialize ran; tests that await it rely
         * on start creating that folder first.
         */
        static CompletableFuture<WorldOperationResult> registration;

        @Override
        public void initialize(WorldManagerApi api) {
            // The save directory here is root/world, because TestServer.start builds the server on
            // that path.
            if (!Files.isDirectory(api.snapshot().activeSaveDirectory().resolve("testmod_arena"))) return;
            api.providers().register(PROVIDER);
            registration = api.providers().registerWorld(PROVIDER.id(),
                    new ExternalWorldRegistration("testmod:arena", "Arena", "testmod_arena", null));
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Registered before the server starts, so the hook is in place for every flat world built
        // afterwards.
        GeneratorRuntimeInitializers.register("minecraft:flat", hooked::add);
        // Must come before TestServer.start, because the provider checks for this folder at
        // initialization.
        Files.createDirectories(root.resolve("world/testmod_arena"));
        host = TestServer.start(root);
        // Fails the class setup if no manager is published once the server has started.
        api = WorldManagers.current().orElseThrow();
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /** A flat world: the anchor of a teleport there is always dry land. */
    static int create(String name, long seed) {
        // Asks for an overworld-type world with the flat generator and the given seed. If creation
        // fails, the assertion shows the result's message.
        WorldOperationResult created = host.await(api.createWorld(new WorldCreationRequest(name, null, "primary_world",
                "minecraft:overworld", "minecraft:flat", null, seed, null, Map.of(), Map.of(), true, null), "tester"));
        assertTrue(created.successful(), created::message);
        return created.worldId();
    }

    @Test
    void managerCreatesLoadsTeleportsEditsAndUnloadsAWorld() {
        int id = create("plain", 3L);
        // A managed world gets its dimension key in the hazam namespace from its name, so plain
        // gives hazam:plain.
        assertEquals("hazam:plain", api.snapshot().catalog().find(id).orElseThrow().dimensionKey());
        assertTrue(host.await(api.load(id)).successful());
        ResourceKey<net.minecraft.world.level.Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.parse("hazam:plain"));
        ServerPlayer player = host.join("Alex");
        assertTrue(host.await(api.teleport(player.getUUID(), id)).successful());
        assertSame(host.server.getLevel(key), player.level());
        // Unloading is refused with BUSY while the player stands in the world.
        assertEquals(WorldOperationCode.BUSY, host.await(api.unload(id)).code());

        // Moving the player to world 1 empties the world, which lets the later unload succeed.
        assertTrue(host.await(api.teleport(player.getUUID(), 1)).successful());
        assertTrue(host.await(api.editWorld(id, "pvp", "false", "tester")).successful());
        // The flag is given as the string "false" but is read back from the catalog as a Boolean.
        assertEquals(false, api.snapshot().catalog().find(id).orElseThrow().flags().get("pvp"));
        assertTrue(host.await(api.unload(id)).successful());
        assertNull(host.server.getLevel(key));
    }

    @Test
    void providerEntrypointRegistersItsWorldInItsOwnNamespaceOnly() {
        WorldProviderApi providers = api.providers();
        // The entrypoint registered exactly one provider.
        assertEquals(List.of(TestProvider.PROVIDER), providers.providers());
        assertTrue(host.await(TestProvider.registration).successful());
        WorldCatalogEntry world = providers.worlds("testmod:portals").getFirst();
        assertEquals("testmod:arena", world.dimensionKey());
        assertEquals("external", world.management());
        // Reusing the claimed folder under other:arena, a key outside the provider's testmod
        // namespace, is refused with CONFLICT.
        assertEquals(WorldOperationCode.CONFLICT, host.await(providers.registerWorld("testmod:portals",
                new ExternalWorldRegistration("other:arena", "Other", "testmod_arena", null))).code());
    }

    @Test
    void thirdPartyFlagIsSetAndReportedButTheHworldNamespaceIsReserved() throws Exception {
        WorldRulesApi rules = api.worldRules();
        rules.register(new WorldFlagDefinition("testmod:fly", "testmod", "Flying allowed", false));
        List<WorldFlagChange> changes = new CopyOnWriteArrayList<>();
        // The listener is closed once the block ends, so only the change made inside it is
        // recorded.
        try (AutoCloseable listening = rules.onChange(changes::add)) {
            assertTrue(host.await(rules.set(1, "testmod:fly", true, "tester")).successful());
        }
        assertEquals(true, rules.value(1, "testmod:fly").effectiveValue());
        // Exactly one change reached the listener, and its new effective value is true.
        assertEquals(List.of(true), changes.stream().map(change -> change.after().effectiveValue()).toList());
        assertThrows(IllegalArgumentException.class,
                () -> rules.register(new WorldFlagDefinition("hworld:fly", "hworld", "Flying allowed", false)));
    }

    @Test
    void groupingTakesTheProvidersWorldIntoANewGroup() {
        GroupingApi grouping = api.grouping();
        // Reuses the provider's registration stage; if it has already completed, await returns at
        // once.
        int id = host.await(TestProvider.registration).worldId();
        assertTrue(grouping.create("arenas", "Arenas", "tester").successful());
        assertTrue(grouping.assign(id, "arenas", null, "tester").successful());
        // The new group holds only the provider's world.
        assertEquals(List.of(id), grouping.groups().stream().filter(group -> group.key().equals("arenas"))
                .map(WorldGroupView::worldIds).findFirst().orElseThrow());
    }

    @Test
    void templateLeaseIsExclusiveAndSavesTheDocument() throws Exception {
        TemplateManagementApi templates = api.generatorTemplateManagement();
        TemplateManagementApi.Lease lease = host.await(templates.acquire("sky", UUID.randomUUID(), "Tester", true));
        // While the first lease is held, a second acquire completes exceptionally, and join wraps
        // that failure in CompletionException.
        assertThrows(CompletionException.class,
                () -> host.await(templates.acquire("sky", UUID.randomUUID(), "Other", true)));
        // The lock list names the template and the holder's display name.
        assertEquals(List.of(new TemplateManagementApi.Lock("sky", "Tester")), host.await(templates.locks()));
        host.await(templates.save(lease, "", FLAT, () -> true));
        assertEquals(FLAT, Files.readString(host.config("templates/sky.json")));
        host.await(templates.release(lease));
        // Releasing the lease leaves no locks.
        assertEquals(List.of(), host.await(templates.locks()));
    }

    @Test
    void thirdPartyGeneratorHookRunsWhenItsWorldIsBuilt() {
        int id = create("hooked", 7L);
        assertTrue(host.await(api.load(id)).successful());
        // Looks for a hook call made with seed 7 for the hazam:hooked world. If none matches, the
        // failure message lists every recorded context.
        assertTrue(hooked.stream().anyMatch(context -> context.seed() == 7L
                && context.world().identifier().toString().equals("hazam:hooked")), hooked::toString);
    }
}
