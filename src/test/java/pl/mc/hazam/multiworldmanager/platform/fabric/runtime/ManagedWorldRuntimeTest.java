/*
 * Boots one server from a hand-written world groups file and three templates, then checks what the
 * manager adds to the running game: which levels exist at boot, loading on demand and idle unload,
 * per-world difficulty, weather, regeneration and spawning, quarantine of a world whose generator
 * throws, and template-driven worldgen. start writes every file before boot, records the level
 * keys right after the server starts, registers a failing generator codec, and creates the three
 * template worlds. Tests load those worlds when they need them and inspect the resulting levels.
 * All tests share the server and every player they join.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundChangeDifficultyPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

import pl.mc.hazam.multiworldmanager.TestServer;
import pl.mc.hazam.multiworldmanager.platform.fabric.generator.PlotsChunkGenerator;

/**
 * Managed worlds on the started server: startup levels, on-demand loading, idle unload and
 * quarantine, per-world worldgen, the vanilla command hooks and the auto-heal and spawning rules,
 * each through the mixin that joins it.
 */
class ManagedWorldRuntimeTest {
    /** Overworld pinned with a configured flat generator; nether on demand; end never. */
    static final String WORLDS = """
            schema_version: 2
            server: {primary_save: world}
            storage_policy: {default_action: keep_existing_layout}
            worlds:
              1: {dimension_key: minecraft:overworld, directory: ., dimension_type: minecraft:overworld,
                  management: managed, owner_namespace: minecraft, load_policy: {mode: pinned},
                  flags: {allow-weather: false, difficulty: peaceful, auto-heal: false},
                  worldgen: {source: minecraft, generator: minecraft:flat, properties: {configured_worldgen: {
                    generator: minecraft:flat, dimension_type: minecraft:overworld, options: {seed: 42},
                    fallback_used: false, fallback_reason: '',
                    encoded_stem: {type: minecraft:overworld, generator: {type: minecraft:flat, settings: {
                      biome: minecraft:plains, layers: [{block: minecraft:grass_block, height: 1}]}}}}}}}
              2: {dimension_key: minecraft:the_nether, directory: DIM-1, dimension_type: minecraft:the_nether,
                  management: managed, owner_namespace: minecraft, access: {public: true},
                  load_policy: {mode: on_demand, idle_timeout_seconds: 1},
                  worldgen: {source: minecraft, generator: minecraft:noise, settings_key: minecraft:nether}}
              3: {dimension_key: minecraft:the_end, directory: DIM1, dimension_type: minecraft:the_end,
                  management: managed, owner_namespace: minecraft, load_policy: {mode: never},
                  worldgen: {source: minecraft, generator: minecraft:noise, settings_key: minecraft:end}}
            groups:
              primary_world: {display_name: Primary, primary: 1, worlds: [1, 2, 3]}
              non: {display_name: Quarantine, primary: null, worlds: []}
            id_allocator: {next_id: 4, retired_ids: []}
            """;
    /**
     * Plot size 8 with one cobblestone path line over a single grass layer; in the overworld type
     * that layer sits at Y -64, the height the grid test reads.
     */
    static final String PLOTS = """
            {"schema_version": 1, "id": "plots", "name": "Plots", "seed": 42,
             "world": {"type": "minecraft:overworld", "generator": "multiworld_hazam_manager:plots"},
             "flat": {"biome": "minecraft:plains", "layers": [{"block": "minecraft:grass_block", "height": 1}]},
             "plots": {"plot_size": 8, "curb_block": "minecraft:smooth_stone_slab",
              "path_lines": [{"id": "line_1", "block": "minecraft:cobblestone"}]}}""";
    /** Strongholds moved to five rings near the origin, their spawners set to cows. */
    static final String RINGS = """
            {"schema_version": 1, "id": "rings", "name": "Rings", "seed": 7,
             "world": {"type": "minecraft:overworld", "generator": "minecraft:noise"}, "noise": {},
             "structure_rules": {"overworld": {"minecraft:stronghold": {"enabled": true,
              "mobs": ["minecraft:cow"], "frequency": {"distance": 4, "spread": 3, "count": 5}}}}}""";
    /** Dungeons only at Y -20..-10, their spawners set to cows. */
    static final String CAVES = """
            {"schema_version": 1, "id": "caves", "name": "Caves", "seed": 7,
             "world": {"type": "minecraft:overworld", "generator": "minecraft:noise"}, "noise": {},
             "feature_rules": {"overworld": {"dungeons": {"enabled": true, "min_y": -20, "max_y": -10,
              "mobs": ["minecraft:cow"]}}}}""";
    /**
     * Selects the test:failing generator registered in start and passes its settings inline, so
     * the codec builds a FailingGenerator over one stone layer; public:true lets the op player try
     * to enter the world.
     */
    static final String FAILING = "hworld create world name:broken group:primary_world type:minecraft:overworld"
            + " public:true generator:test:failing parameters:{\"settings\":{\"biome\":\"minecraft:plains\","
            + "\"layers\":[{\"block\":\"minecraft:stone\",\"height\":1}]}}";

    @TempDir
    static Path root;
    static TestServer host;
    /**
     * Copied right after boot, before start creates worlds and before any test loads one, so it
     * shows only what startup built.
     */
    static Set<ResourceKey<Level>> booted;

    /** Another mod's generator whose terrain step throws. */
    static final class FailingGenerator extends FlatLevelSource {
        /**
         * Reuses the flat settings codec under the settings field, matching the parameters JSON in
         * FAILING.
         */
        static final MapCodec<FailingGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                FlatLevelGeneratorSettings.CODEC.fieldOf("settings").forGetter(FlatLevelSource::settings))
                .apply(i, FailingGenerator::new));

        FailingGenerator(FlatLevelGeneratorSettings settings) {
            super(settings);
        }

        @Override
        protected MapCodec<FailingGenerator> codec() {
            return CODEC;
        }

        @Override
        public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random,
                StructureManager structures, ChunkAccess chunk) {
            // Throws straight from the call instead of returning a failed future; the teleport
            // reply in the quarantine test must end with this exception and message.
            throw new IllegalStateException("broken terrain");
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // createDirectories returns the templates folder, so getParent gives the config folder
        // that the groups file and templates go under.
        Path config = Files.createDirectories(root.resolve("config/multiworld-hazam-manager/templates")).getParent();
        Files.writeString(config.resolve("world-groups.yml"), WORLDS);
        Files.writeString(config.resolve("templates/plots.json"), PLOTS);
        Files.writeString(config.resolve("templates/rings.json"), RINGS);
        Files.writeString(config.resolve("templates/caves.json"), CAVES);
        // The nether has been built before, so its folder exists.
        Files.createDirectories(root.resolve("world/DIM-1"));
        host = TestServer.start(root);
        booted = Set.copyOf(host.server.levelKeys());
        // Registered after boot but before FAILING runs, so the generator id in that command
        // resolves.
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, Identifier.parse("test:failing"), FailingGenerator.CODEC);
        // The template worlds are created once here; tests bring them in through loaded.
        host.settled(host.console("hworld create world name:plots group:primary_world template:plots"));
        host.settled(host.console("hworld create world name:rings group:primary_world template:rings"));
        host.settled(host.console("hworld create world name:caves group:primary_world template:caves"));
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    static ServerLevel level(String dimension) {
        // Returns null while the dimension has no loaded level.
        return host.server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimension)));
    }

    static ServerLevel loaded(String name) {
        // Loads the world by its bare name, then reads the level under the hazam namespace.
        host.settled(host.console("hworld load world:" + name));
        return level("hazam:" + name);
    }

    static ServerPlayer op(String name) {
        ServerPlayer player = host.join(name);
        host.server.getPlayerList().op(player.nameAndId());
        return player;
    }

    @Test
    void startupBuildsOnlyPolicyLoadedWorldsWithTheirConfiguredGenerator() {
        // Only the pinned overworld exists at boot; the on-demand nether and the never-loaded end
        // are absent.
        assertEquals(Set.of(Level.OVERWORLD), booted);
        assertTrue(host.server.overworld().getChunkSource().getGenerator() instanceof FlatLevelSource);
        // The seed and the flat generator come from the overworld's configured_worldgen entry.
        assertEquals(42L, host.server.overworld().getSeed());
    }

    @Test
    void executeInAnUnloadedWorldLoadsItResumesAndTheIdleWorldUnloads() {
        var dispatcher = host.server.getCommands().getDispatcher();
        List<String> offered = dispatcher.getCompletionSuggestions(dispatcher.parse("execute in ",
                host.server.createCommandSourceStack())).join().getList().stream().map(Suggestion::getText).toList();
        // Completion for execute in offers the loadable nether but not the end, whose load policy
        // is never.
        assertTrue(offered.contains("minecraft:the_nether") && !offered.contains("minecraft:the_end"), offered::toString);
        ServerPlayer alex = host.join("Alex");
        // The nether is not loaded, yet the command loads it and the teleport completes.
        host.console("execute in minecraft:the_nether run tp Alex 0 80 0");
        host.tickUntil(() -> alex.level().dimension() == Level.NETHER);
        host.console("execute in minecraft:overworld run tp Alex 0 80 0");
        // Once the player leaves, the nether sits idle, and with idle_timeout_seconds 1 it
        // unloads, so getLevel returns null.
        host.tickUntil(() -> host.server.getLevel(Level.NETHER) == null);
    }

    @Test
    void difficultyAndWeatherCommandsReachPerWorldRules() {
        Connection connection = host.connect("Dana");
        host.tickUntil(() -> host.server.getPlayerList().getPlayer(UUID.nameUUIDFromBytes("Dana".getBytes())) != null);
        host.console("difficulty hard");
        // The overworld's difficulty flag is peaceful, so the last difficulty packet the client
        // sees is still peaceful after /difficulty hard.
        assertEquals(new ClientboundChangeDifficultyPacket(Difficulty.PEACEFUL, false), connection.getSentPackets()
                .stream().filter(ClientboundChangeDifficultyPacket.class::isInstance).toList().getLast());
        ServerLevel overworld = host.server.overworld();
        host.console("weather rain");
        // The overworld keeps weather data of its own, separate from the server's, and /weather
        // rain reaches that per-level data.
        assertNotSame(host.server.getWeatherData(), overworld.getWeatherData());
        assertTrue(overworld.getWeatherData().isRaining());
    }

    @Test
    void peacefulRegenerationFollowsTheAutoHealFlag() {
        ServerPlayer erin = host.join("Erin");
        erin.setHealth(10.0F);
        host.tick(40);
        // Peaceful difficulty with auto-heal false: health stays at 10 over 40 ticks.
        assertEquals(10.0F, erin.getHealth());
        host.settled(host.console("hworld edit world world:minecraft:overworld parameter:auto-heal new:true"));
        // Turning the flag on lets peaceful regeneration raise the player's health.
        host.tickUntil(() -> erin.getHealth() > 10.0F);
    }

    @Test
    void aFailingGeneratorQuarantinesItsWorldAndStopsItsTicks() {
        host.settled(host.console(FAILING));
        ServerLevel broken = loaded("broken");
        Zombie zombie = EntityTypes.ZOMBIE.create(broken, new EntitySpawnRequest(EntitySpawnReason.NATURAL, false));
        broken.addFreshEntity(zombie);
        host.tick(1);
        // One tick advances the zombie, showing the level runs before any terrain is generated.
        assertTrue(zombie.tickCount > 0);
        ServerPlayer bob = op("Bob");
        // The teleport needs terrain from the throwing generator, which quarantines the world.
        host.settled(host.command(bob, "hworld tp world:broken"));
        int ticks = zombie.tickCount;
        host.tick(5);
        // The zombie's tick count stays fixed over 5 ticks, so the quarantined level no longer
        // ticks, and the op player remains in the overworld.
        assertEquals(ticks, zombie.tickCount);
        assertEquals(Level.OVERWORLD, bob.level().dimension());
        // Entering again is refused with a reply ending in the generator's exception class and
        // message.
        assertTrue(host.settled(host.command(bob, "hworld tp world:broken")).getLast()
                .endsWith("IllegalStateException: broken terrain"));
    }

    @Test
    void aTemplateWorldGetsItsSeedAndThePlotGrid() {
        ServerLevel plots = loaded("plots");
        // The seed comes from the plots template, not from the server's world.
        assertEquals(42L, plots.getSeed());
        assertTrue(plots.getChunkSource().getGenerator() instanceof PlotsChunkGenerator);
        // Period 11: plot 0..7, curb slab above 8 and 10, the road on 9.
        assertEquals(Blocks.GRASS_BLOCK, plots.getBlockState(new BlockPos(3, -64, 3)).getBlock());
        assertEquals(Blocks.SMOOTH_STONE_SLAB, plots.getBlockState(new BlockPos(8, -63, 3)).getBlock());
        assertEquals(Blocks.COBBLESTONE, plots.getBlockState(new BlockPos(9, -64, 3)).getBlock());
    }

    @Test
    void structureRulesMoveStrongholdsAndSetTheirSpawners() {
        ServerLevel rings = loaded("rings");
        ChunkGeneratorStructureState state = rings.getChunkSource().getGeneratorState();
        // Strongholds use the concentric rings placement in vanilla, so the first such placement
        // among the structure sets is theirs; the template's count of 5 gives five ring positions.
        ConcentricRingsStructurePlacement placement = state.possibleStructureSets().stream()
                .map(set -> set.value().placement()).filter(ConcentricRingsStructurePlacement.class::isInstance)
                .map(ConcentricRingsStructurePlacement.class::cast).findFirst().orElseThrow();
        assertEquals(5, state.getRingPositionsFor(placement).size());
        ChunkPos chunk = state.getRingPositionsFor(placement).getFirst();
        // Scans the full height at the middle of the first ring chunk for spawner block entities;
        // getFirst fails the test if none is found.
        List<SpawnerBlockEntity> spawners = IntStream.range(rings.getMinY(), rings.getMaxY())
                .mapToObj(y -> rings.getBlockEntity(new BlockPos(chunk.getMiddleBlockX(), y, chunk.getMiddleBlockZ())))
                .filter(SpawnerBlockEntity.class::isInstance).map(SpawnerBlockEntity.class::cast).toList();
        assertEquals(EntityTypes.COW, spawners.getFirst().getSpawner().getSpawnType());
    }

    @Test
    void featureRulesPlaceDungeonsInTheirYRangeWithTheirMobs() {
        ServerLevel caves = loaded("caves");
        Set<Block> floor = Set.of(Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE);
        // Reads the block entities of the 4x4 chunks from 0,0 to 3,3 (x = i % 4, z = i / 4) and
        // keeps spawners standing on cobblestone or mossy cobblestone, the dungeon floor blocks.
        List<SpawnerBlockEntity> dungeons = IntStream.range(0, 16).mapToObj(i -> caves.getChunk(i % 4, i / 4))
                .flatMap(chunk -> chunk.getBlockEntities().values().stream()).filter(SpawnerBlockEntity.class::isInstance)
                .map(SpawnerBlockEntity.class::cast)
                .filter(spawner -> floor.contains(caves.getBlockState(spawner.getBlockPos().below()).getBlock())).toList();
        // Comparing against exactly {cow} also fails when no dungeon was found, because an empty
        // set is not equal to it.
        assertEquals(Set.of(EntityTypes.COW), dungeons.stream().map(spawner -> spawner.getSpawner().getSpawnType())
                .collect(Collectors.toSet()));
        // Every dungeon spawner sits within the template's range, from -20 to -10 inclusive.
        assertTrue(dungeons.stream().allMatch(spawner -> spawner.getBlockPos().getY() >= -20
                && spawner.getBlockPos().getY() <= -10));
    }

    @Test
    void spawningFlagsKeepDisabledMobsFromSpawning() {
        // Zombie spawning is turned off in plots before a player arrives there.
        host.settled(host.console("hworld edit world world:plots parameter:spawn.minecraft:zombie new:false"));
        ServerLevel plots = loaded("plots");
        // A player in the world lets natural spawning run around them over the next 200 ticks.
        host.settled(host.command(op("Finn"), "hworld tp world:plots"));
        host.tick(200);
        assertFalse(StreamSupport.stream(plots.getAllEntities().spliterator(), false).anyMatch(Zombie.class::isInstance));
        // Setting the flag back to default lets zombies spawn again, and the wait ends when the
        // first one appears.
        host.settled(host.console("hworld edit world world:plots parameter:spawn.minecraft:zombie new:default"));
        host.tickUntil(() -> StreamSupport.stream(plots.getAllEntities().spliterator(), false)
                .anyMatch(Zombie.class::isInstance));
    }
}
