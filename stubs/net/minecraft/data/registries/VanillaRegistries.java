// Stand-in for Minecraft's net.minecraft.data.registries.VanillaRegistries (the built-in worldgen registry contents, a working subset); not the game's code.
package net.minecraft.data.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.RegistryLayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.TheEndBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DebugLevelSource;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * The static registries plus the worldgen ones: dimension types, biomes, features, structures and
 * their sets, noise settings, biome parameter lists, world presets, and the level stems of the normal
 * preset. Ids are the game's; the values (heights, spacings, climates, shapes) are the stand-in's own.
 */
public final class VanillaRegistries {
    private static final ResourceKey<MultiNoiseBiomeSourceParameterList> OVERWORLD_PARAMETERS = key(
            Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST, "overworld");
    private static final ResourceKey<MultiNoiseBiomeSourceParameterList> NETHER_PARAMETERS = key(
            Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST, "nether");

    private VanillaRegistries() {
    }

    /** The composite of every registry; the layers themselves are not kept apart. */
    public static LayeredRegistryAccess<RegistryLayer> createLayered() {
        return new LayeredRegistryAccess<>(createLookup());
    }

    /** A new world's settings: a random seed, structures on, and the level stems of the registries. */
    public static WorldGenSettings worldGenSettings(RegistryAccess.Frozen registries) {
        Map<ResourceKey<LevelStem>, LevelStem> stems = new LinkedHashMap<>();
        registries.lookupOrThrow(Registries.LEVEL_STEM).entrySet().forEach(entry -> stems.put(entry.getKey(), entry.getValue()));
        return new WorldGenSettings(new WorldOptions(WorldOptions.randomSeed(), true, false), new WorldDimensions(stems));
    }

    /**
     * In the game, createLookup is public and returns a HolderLookup.Provider built by a registry
     * set builder from bootstrap functions. Here it is private, fills mapped registries directly,
     * and returns a frozen registry access. Each lookup below therefore has to come after the line
     * that registers the entry it reads.
     */
    private static RegistryAccess.Frozen createLookup() {
        List<Registry<?>> registries = new ArrayList<>(BuiltInRegistries.REGISTRY.listElements().map(Holder::value).toList());

        MappedRegistry<DimensionType> types = new MappedRegistry<>(Registries.DIMENSION_TYPE);
        types.register(BuiltinDimensionTypes.OVERWORLD, new DimensionType(true, false, 1.0, -64, 384));
        types.register(BuiltinDimensionTypes.OVERWORLD_CAVES, new DimensionType(true, true, 1.0, -64, 384));
        types.register(BuiltinDimensionTypes.NETHER, new DimensionType(false, true, 8.0, 0, 256));
        types.register(BuiltinDimensionTypes.END, new DimensionType(false, false, 1.0, 0, 256));

        MappedRegistry<ConfiguredFeature<?, ?>> configured = new MappedRegistry<>(Registries.CONFIGURED_FEATURE);
        configured.register(key(Registries.CONFIGURED_FEATURE, "monster_room"), feature(Feature.MONSTER_ROOM));
        configured.register(key(Registries.CONFIGURED_FEATURE, "desert_well"), feature(Feature.DESERT_WELL));
        configured.register(key(Registries.CONFIGURED_FEATURE, "amethyst_geode"), feature(Feature.GEODE));
        configured.register(key(Registries.CONFIGURED_FEATURE, "fossil_coal"), feature(Feature.FOSSIL_COAL));
        configured.register(key(Registries.CONFIGURED_FEATURE, "fossil_diamonds"), feature(Feature.FOSSIL_DIAMONDS));

        MappedRegistry<PlacedFeature> placed = new MappedRegistry<>(Registries.PLACED_FEATURE);
        Holder<PlacedFeature> monsterRoom = placed.register(key(Registries.PLACED_FEATURE, "monster_room"),
                new PlacedFeature(configured.getOrThrow(key(Registries.CONFIGURED_FEATURE, "monster_room")), 8, 0, 319, false));
        Holder<PlacedFeature> monsterRoomDeep = placed.register(key(Registries.PLACED_FEATURE, "monster_room_deep"),
                new PlacedFeature(configured.getOrThrow(key(Registries.CONFIGURED_FEATURE, "monster_room")), 4, -58, -1, false));
        Holder<PlacedFeature> desertWell = placed.register(key(Registries.PLACED_FEATURE, "desert_well"),
                new PlacedFeature(configured.getOrThrow(key(Registries.CONFIGURED_FEATURE, "desert_well")), 1000, -64, 319, true));
        Holder<PlacedFeature> geode = placed.register(key(Registries.PLACED_FEATURE, "amethyst_geode"),
                new PlacedFeature(configured.getOrThrow(key(Registries.CONFIGURED_FEATURE, "amethyst_geode")), 24, -58, 30, false));
        Holder<PlacedFeature> fossilUpper = placed.register(key(Registries.PLACED_FEATURE, "fossil_upper"),
                new PlacedFeature(configured.getOrThrow(key(Registries.CONFIGURED_FEATURE, "fossil_coal")), 64, 0, 40, false));
        Holder<PlacedFeature> fossilLower = placed.register(key(Registries.PLACED_FEATURE, "fossil_lower"),
                new PlacedFeature(configured.getOrThrow(key(Registries.CONFIGURED_FEATURE, "fossil_diamonds")), 64, -64, -8, false));

        List<HolderSet<PlacedFeature>> underground = List.of(HolderSet.direct(geode), HolderSet.direct(monsterRoom, monsterRoomDeep));
        List<HolderSet<PlacedFeature>> fossils = List.of(HolderSet.direct(fossilUpper, fossilLower), HolderSet.direct(geode),
                HolderSet.direct(monsterRoom, monsterRoomDeep));
        List<HolderSet<PlacedFeature>> desert = List.of(HolderSet.direct(fossilUpper, fossilLower), HolderSet.direct(geode),
                HolderSet.direct(monsterRoom, monsterRoomDeep), HolderSet.direct(desertWell));
        MobSpawnSettings land = new MobSpawnSettings(Map.of(
                MobCategory.MONSTER, List.of(new MobSpawnSettings.SpawnerData(EntityTypes.ZOMBIE, 2, 4)),
                MobCategory.CREATURE, List.of(new MobSpawnSettings.SpawnerData(EntityTypes.COW, 2, 4))));
        MobSpawnSettings monsters = new MobSpawnSettings(Map.of(
                MobCategory.MONSTER, List.of(new MobSpawnSettings.SpawnerData(EntityTypes.ZOMBIE, 1, 2))));
        MobSpawnSettings none = new MobSpawnSettings(Map.of());
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biomes.register(Biomes.THE_VOID, new Biome(new BiomeGenerationSettings(List.of()), none));
        for (ResourceKey<Biome> biome : List.of(Biomes.PLAINS, Biomes.MEADOW, Biomes.FOREST, Biomes.BIRCH_FOREST, Biomes.DARK_FOREST,
                Biomes.TAIGA, Biomes.SNOWY_PLAINS, Biomes.SAVANNA, Biomes.JUNGLE, Biomes.BADLANDS, Biomes.RIVER, Biomes.BEACH))
            biomes.register(biome, new Biome(new BiomeGenerationSettings(underground), land));
        biomes.register(Biomes.DESERT, new Biome(new BiomeGenerationSettings(desert), land));
        biomes.register(Biomes.SWAMP, new Biome(new BiomeGenerationSettings(fossils), land));
        biomes.register(Biomes.MUSHROOM_FIELDS, new Biome(new BiomeGenerationSettings(underground), none));
        biomes.register(Biomes.DEEP_DARK, new Biome(new BiomeGenerationSettings(underground), none));
        for (ResourceKey<Biome> biome : List.of(Biomes.OCEAN, Biomes.DEEP_OCEAN, Biomes.WARM_OCEAN))
            biomes.register(biome, new Biome(new BiomeGenerationSettings(underground), monsters));
        biomes.register(Biomes.NETHER_WASTES, new Biome(new BiomeGenerationSettings(List.of()), monsters));
        for (ResourceKey<Biome> biome : List.of(Biomes.SOUL_SAND_VALLEY, Biomes.CRIMSON_FOREST, Biomes.WARPED_FOREST,
                Biomes.BASALT_DELTAS, Biomes.THE_END, Biomes.END_HIGHLANDS, Biomes.END_MIDLANDS, Biomes.SMALL_END_ISLANDS,
                Biomes.END_BARRENS))
            biomes.register(biome, new Biome(new BiomeGenerationSettings(List.of()), none));

        HolderSet<Biome> landBiomes = biomes(biomes, Biomes.PLAINS, Biomes.MEADOW, Biomes.FOREST, Biomes.BIRCH_FOREST, Biomes.DARK_FOREST,
                Biomes.TAIGA, Biomes.SNOWY_PLAINS, Biomes.DESERT, Biomes.SAVANNA, Biomes.JUNGLE, Biomes.BADLANDS, Biomes.SWAMP,
                Biomes.MUSHROOM_FIELDS, Biomes.RIVER, Biomes.BEACH);
        HolderSet<Biome> oceans = biomes(biomes, Biomes.OCEAN, Biomes.DEEP_OCEAN, Biomes.WARM_OCEAN);
        HolderSet<Biome> overworld = biomes(biomes, Biomes.PLAINS, Biomes.MEADOW, Biomes.FOREST, Biomes.BIRCH_FOREST, Biomes.DARK_FOREST,
                Biomes.TAIGA, Biomes.SNOWY_PLAINS, Biomes.DESERT, Biomes.SAVANNA, Biomes.JUNGLE, Biomes.BADLANDS, Biomes.SWAMP,
                Biomes.MUSHROOM_FIELDS, Biomes.RIVER, Biomes.BEACH, Biomes.OCEAN, Biomes.DEEP_OCEAN, Biomes.WARM_OCEAN);
        HolderSet<Biome> nether = biomes(biomes, Biomes.NETHER_WASTES, Biomes.SOUL_SAND_VALLEY, Biomes.CRIMSON_FOREST,
                Biomes.WARPED_FOREST, Biomes.BASALT_DELTAS);

        MappedRegistry<Structure> structures = new MappedRegistry<>(Registries.STRUCTURE);
        structure(structures, "ancient_city", biomes(biomes, Biomes.DEEP_DARK), Blocks.DEEPSLATE, 40, null);
        structure(structures, "buried_treasure", biomes(biomes, Biomes.BEACH), Blocks.SAND, 3, null);
        structure(structures, "desert_pyramid", biomes(biomes, Biomes.DESERT), Blocks.SANDSTONE, 0, null);
        structure(structures, "igloo", biomes(biomes, Biomes.SNOWY_PLAINS), Blocks.SNOW_BLOCK, 0, null);
        structure(structures, "jungle_pyramid", biomes(biomes, Biomes.JUNGLE), Blocks.MOSSY_COBBLESTONE, 0, null);
        structure(structures, "mansion", biomes(biomes, Biomes.DARK_FOREST), Blocks.OAK_PLANKS, 0, Blocks.SPAWNER);
        structure(structures, "mineshaft", landBiomes, Blocks.OAK_PLANKS, 30, Blocks.SPAWNER);
        structure(structures, "mineshaft_mesa", biomes(biomes, Biomes.BADLANDS), Blocks.OAK_PLANKS, 30, Blocks.SPAWNER);
        structure(structures, "monument", biomes(biomes, Biomes.DEEP_OCEAN), Blocks.PRISMARINE, 10, null);
        structure(structures, "ocean_ruin_cold", biomes(biomes, Biomes.OCEAN, Biomes.DEEP_OCEAN), Blocks.STONE_BRICKS, 8, null);
        structure(structures, "ocean_ruin_warm", biomes(biomes, Biomes.WARM_OCEAN), Blocks.SANDSTONE, 8, null);
        structure(structures, "pillager_outpost", biomes(biomes, Biomes.PLAINS, Biomes.MEADOW, Biomes.DESERT, Biomes.SAVANNA,
                Biomes.TAIGA, Biomes.SNOWY_PLAINS), Blocks.OAK_LOG, 0, null);
        structure(structures, "ruined_portal", biomes(biomes, Biomes.PLAINS, Biomes.MEADOW, Biomes.FOREST, Biomes.BIRCH_FOREST,
                Biomes.DARK_FOREST, Biomes.TAIGA, Biomes.SNOWY_PLAINS, Biomes.SAVANNA), Blocks.OBSIDIAN, 0, null);
        structure(structures, "ruined_portal_desert", biomes(biomes, Biomes.DESERT), Blocks.OBSIDIAN, 0, null);
        structure(structures, "ruined_portal_jungle", biomes(biomes, Biomes.JUNGLE), Blocks.OBSIDIAN, 0, null);
        structure(structures, "ruined_portal_mountain", biomes(biomes, Biomes.BADLANDS, Biomes.MEADOW), Blocks.OBSIDIAN, 0, null);
        structure(structures, "ruined_portal_ocean", oceans, Blocks.OBSIDIAN, 6, null);
        structure(structures, "ruined_portal_swamp", biomes(biomes, Biomes.SWAMP), Blocks.OBSIDIAN, 0, null);
        structure(structures, "shipwreck", oceans, Blocks.OAK_PLANKS, 6, null);
        structure(structures, "shipwreck_beached", biomes(biomes, Biomes.BEACH), Blocks.OAK_PLANKS, 0, null);
        structure(structures, "stronghold", overworld, Blocks.STONE_BRICKS, 40, Blocks.SPAWNER);
        structure(structures, "swamp_hut", biomes(biomes, Biomes.SWAMP), Blocks.OAK_PLANKS, 0, null);
        structure(structures, "trail_ruins", biomes(biomes, Biomes.TAIGA, Biomes.JUNGLE, Biomes.BIRCH_FOREST), Blocks.TERRACOTTA, 6, null);
        structure(structures, "trial_chambers", overworld, Blocks.TUFF_BRICKS, 30, Blocks.TRIAL_SPAWNER);
        structure(structures, "village_desert", biomes(biomes, Biomes.DESERT), Blocks.SANDSTONE, 0, null);
        structure(structures, "village_plains", biomes(biomes, Biomes.PLAINS, Biomes.MEADOW), Blocks.OAK_PLANKS, 0, null);
        structure(structures, "village_savanna", biomes(biomes, Biomes.SAVANNA), Blocks.OAK_PLANKS, 0, null);
        structure(structures, "village_snowy", biomes(biomes, Biomes.SNOWY_PLAINS), Blocks.SNOW_BLOCK, 0, null);
        structure(structures, "village_taiga", biomes(biomes, Biomes.TAIGA), Blocks.OAK_LOG, 0, null);
        structure(structures, "bastion_remnant", biomes(biomes, Biomes.NETHER_WASTES, Biomes.SOUL_SAND_VALLEY,
                Biomes.CRIMSON_FOREST, Biomes.WARPED_FOREST), Blocks.BLACKSTONE, 0, null);
        structure(structures, "fortress", nether, Blocks.NETHER_BRICKS, 0, Blocks.SPAWNER);
        structure(structures, "nether_fossil", biomes(biomes, Biomes.SOUL_SAND_VALLEY), Blocks.BONE_BLOCK, 0, null);
        structure(structures, "ruined_portal_nether", nether, Blocks.OBSIDIAN, 0, null);
        structure(structures, "end_city", biomes(biomes, Biomes.END_HIGHLANDS, Biomes.END_MIDLANDS), Blocks.PURPUR_BLOCK, 0, null);

        // Every set gets members of equal weight 1 and a placement with no exclusion zone. In the
        // game, the pillager outpost placement also carries an exclusion zone that keeps outposts
        // away from villages, so here outposts may generate beside villages.
        MappedRegistry<StructureSet> sets = new MappedRegistry<>(Registries.STRUCTURE_SET);
        set(sets, structures, "villages", spread("villages", 1.0F, 32, 8),
                "village_plains", "village_desert", "village_savanna", "village_snowy", "village_taiga");
        set(sets, structures, "desert_pyramids", spread("desert_pyramids", 1.0F, 32, 8), "desert_pyramid");
        set(sets, structures, "igloos", spread("igloos", 1.0F, 32, 8), "igloo");
        set(sets, structures, "jungle_temples", spread("jungle_temples", 1.0F, 32, 8), "jungle_pyramid");
        set(sets, structures, "swamp_huts", spread("swamp_huts", 1.0F, 32, 8), "swamp_hut");
        set(sets, structures, "pillager_outposts", spread("pillager_outposts", 0.2F, 32, 8), "pillager_outpost");
        set(sets, structures, "ocean_monuments", spread("ocean_monuments", 1.0F, 32, 5), "monument");
        set(sets, structures, "woodland_mansions", spread("woodland_mansions", 1.0F, 80, 20), "mansion");
        set(sets, structures, "buried_treasures", spread("buried_treasures", 0.01F, 1, 0), "buried_treasure");
        set(sets, structures, "mineshafts", spread("mineshafts", 0.004F, 1, 0), "mineshaft", "mineshaft_mesa");
        set(sets, structures, "ruined_portals", spread("ruined_portals", 1.0F, 40, 15), "ruined_portal", "ruined_portal_desert",
                "ruined_portal_jungle", "ruined_portal_mountain", "ruined_portal_ocean", "ruined_portal_swamp", "ruined_portal_nether");
        set(sets, structures, "shipwrecks", spread("shipwrecks", 1.0F, 24, 4), "shipwreck", "shipwreck_beached");
        set(sets, structures, "ocean_ruins", spread("ocean_ruins", 1.0F, 20, 8), "ocean_ruin_cold", "ocean_ruin_warm");
        set(sets, structures, "nether_complexes", spread("nether_complexes", 1.0F, 27, 4), "fortress", "bastion_remnant");
        set(sets, structures, "nether_fossils", spread("nether_fossils", 1.0F, 2, 1), "nether_fossil");
        set(sets, structures, "end_cities", spread("end_cities", 1.0F, 20, 11), "end_city");
        set(sets, structures, "ancient_cities", spread("ancient_cities", 1.0F, 24, 8), "ancient_city");
        set(sets, structures, "trail_ruins", spread("trail_ruins", 1.0F, 34, 8), "trail_ruins");
        set(sets, structures, "trial_chambers", spread("trial_chambers", 1.0F, 34, 12), "trial_chambers");
        set(sets, structures, "strongholds", new ConcentricRingsStructurePlacement(1.0F, 0, 32, 3, 128), "stronghold");

        MappedRegistry<NoiseGeneratorSettings> noise = new MappedRegistry<>(Registries.NOISE_SETTINGS);
        noise.register(NoiseGeneratorSettings.OVERWORLD, noise(-64, 384, Blocks.STONE, Blocks.WATER, 63, false, true, true));
        noise.register(NoiseGeneratorSettings.LARGE_BIOMES, noise(-64, 384, Blocks.STONE, Blocks.WATER, 63, false, true, true));
        noise.register(NoiseGeneratorSettings.AMPLIFIED, noise(-64, 384, Blocks.STONE, Blocks.WATER, 63, false, true, true));
        noise.register(NoiseGeneratorSettings.NETHER, noise(0, 128, Blocks.NETHERRACK, Blocks.LAVA, 32, false, false, false));
        noise.register(NoiseGeneratorSettings.END, noise(0, 128, Blocks.END_STONE, Blocks.AIR, 0, true, false, false));
        noise.register(NoiseGeneratorSettings.CAVES, noise(-64, 192, Blocks.STONE, Blocks.WATER, 32, false, false, true));
        noise.register(NoiseGeneratorSettings.FLOATING_ISLANDS, noise(0, 256, Blocks.STONE, Blocks.WATER, -64, false, false, false));

        MappedRegistry<MultiNoiseBiomeSourceParameterList> parameters = new MappedRegistry<>(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST);
        parameters.register(OVERWORLD_PARAMETERS, new MultiNoiseBiomeSourceParameterList(MultiNoiseBiomeSourceParameterList.Preset.OVERWORLD, biomes));
        parameters.register(NETHER_PARAMETERS, new MultiNoiseBiomeSourceParameterList(MultiNoiseBiomeSourceParameterList.Preset.NETHER, biomes));

        LevelStem netherStem = new LevelStem(types.getOrThrow(BuiltinDimensionTypes.NETHER), new NoiseBasedChunkGenerator(
                MultiNoiseBiomeSource.createFromPreset(parameters.getOrThrow(NETHER_PARAMETERS)), noise.getOrThrow(NoiseGeneratorSettings.NETHER)));
        LevelStem endStem = new LevelStem(types.getOrThrow(BuiltinDimensionTypes.END), new NoiseBasedChunkGenerator(
                TheEndBiomeSource.create(biomes), noise.getOrThrow(NoiseGeneratorSettings.END)));
        Holder<DimensionType> overworldType = types.getOrThrow(BuiltinDimensionTypes.OVERWORLD);
        Holder<MultiNoiseBiomeSourceParameterList> overworldParameters = parameters.getOrThrow(OVERWORLD_PARAMETERS);
        MappedRegistry<WorldPreset> presets = new MappedRegistry<>(Registries.WORLD_PRESET);
        preset(presets, WorldPresets.NORMAL, new LevelStem(overworldType, new NoiseBasedChunkGenerator(
                MultiNoiseBiomeSource.createFromPreset(overworldParameters), noise.getOrThrow(NoiseGeneratorSettings.OVERWORLD))), netherStem, endStem);
        preset(presets, WorldPresets.FLAT, new LevelStem(overworldType, new FlatLevelSource(
                FlatLevelGeneratorSettings.getDefault(biomes, sets, placed))), netherStem, endStem);
        preset(presets, WorldPresets.LARGE_BIOMES, new LevelStem(overworldType, new NoiseBasedChunkGenerator(
                MultiNoiseBiomeSource.createFromPreset(overworldParameters), noise.getOrThrow(NoiseGeneratorSettings.LARGE_BIOMES))), netherStem, endStem);
        preset(presets, WorldPresets.AMPLIFIED, new LevelStem(overworldType, new NoiseBasedChunkGenerator(
                MultiNoiseBiomeSource.createFromPreset(overworldParameters), noise.getOrThrow(NoiseGeneratorSettings.AMPLIFIED))), netherStem, endStem);
        preset(presets, WorldPresets.SINGLE_BIOME_SURFACE, new LevelStem(overworldType, new NoiseBasedChunkGenerator(
                new FixedBiomeSource(biomes.getOrThrow(Biomes.PLAINS)), noise.getOrThrow(NoiseGeneratorSettings.OVERWORLD))), netherStem, endStem);
        preset(presets, WorldPresets.DEBUG, new LevelStem(overworldType, new DebugLevelSource(biomes.getOrThrow(Biomes.PLAINS))),
                netherStem, endStem);

        // The game's built-in worldgen registries hold no level stems, because stems come from the
        // world's own dimension data. Here a level stem registry is added and filled from the
        // dimensions of the normal preset, in the order overworld, nether, end.
        MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.LEVEL_STEM);
        presets.getOrThrow(WorldPresets.NORMAL).value().createWorldDimensions().dimensions().forEach(stems::register);

        // The noise parameter registry is added with no entries, whereas the game fills it with
        // its noise parameter definitions.
        registries.addAll(List.of(types, configured, placed, biomes, structures, sets, noise,
                new MappedRegistry<NormalNoise.NoiseParameters>(Registries.NOISE), parameters, presets, stems));
        return new RegistryAccess.ImmutableRegistryAccess(registries);
    }

    private static <T> ResourceKey<T> key(ResourceKey<? extends Registry<T>> registry, String path) {
        return ResourceKey.create(registry, Identifier.withDefaultNamespace(path));
    }

    private static ConfiguredFeature<?, ?> feature(Feature<NoneFeatureConfiguration> feature) {
        // Every configured feature here carries the empty no-op configuration. In the game, the
        // geode and fossil features each take their own configuration type instead.
        return new ConfiguredFeature<>(feature, NoneFeatureConfiguration.INSTANCE);
    }

    @SafeVarargs
    private static HolderSet<Biome> biomes(MappedRegistry<Biome> registry, ResourceKey<Biome>... keys) {
        List<Holder<Biome>> holders = new ArrayList<>();
        for (ResourceKey<Biome> key : keys) holders.add(registry.getOrThrow(key));
        return HolderSet.direct(holders);
    }

    private static void structure(MappedRegistry<Structure> registry, String path, HolderSet<Biome> biomes, Block material,
            int depth, Block spawner) {
        registry.register(key(Registries.STRUCTURE, path), new Structure(biomes, material, depth, spawner));
    }

    private static StructurePlacement spread(String set, float frequency, int spacing, int separation) {
        // The salt is derived from the set name's hash code, and the mask clears the sign bit so
        // the result is never negative. The game instead gives each structure set its own fixed
        // salt, so placement positions here do not match the game's for the same seed.
        return new RandomSpreadStructurePlacement(frequency, set.hashCode() & 0x7FFFFFF, spacing, separation);
    }

    private static void set(MappedRegistry<StructureSet> registry, MappedRegistry<Structure> structures, String path,
            StructurePlacement placement, String... members) {
        List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>();
        for (String member : members)
            entries.add(new StructureSet.StructureSelectionEntry(structures.getOrThrow(key(Registries.STRUCTURE, member)), 1));
        registry.register(key(Registries.STRUCTURE_SET, path), new StructureSet(entries, placement));
    }

    private static NoiseGeneratorSettings noise(int minY, int height, Block block, Block fluid, int seaLevel, boolean disableMobs,
            boolean aquifers, boolean oreVeins) {
        BlockState fluidState = fluid.defaultBlockState();
        return new NoiseGeneratorSettings(new NoiseSettings(minY, height, 1, 2), block.defaultBlockState(), fluidState, seaLevel,
                disableMobs, aquifers, oreVeins, false);
    }

    private static void preset(MappedRegistry<WorldPreset> registry, ResourceKey<WorldPreset> key, LevelStem overworld,
            LevelStem nether, LevelStem end) {
        Map<ResourceKey<LevelStem>, LevelStem> dimensions = new LinkedHashMap<>();
        dimensions.put(LevelStem.OVERWORLD, overworld);
        dimensions.put(LevelStem.NETHER, nether);
        dimensions.put(LevelStem.END, end);
        registry.register(key, new WorldPreset(dimensions));
    }
}
