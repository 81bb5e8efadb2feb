// Stand-in for Minecraft's net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings (a flat world's layers and biome); not the game's code.
package net.minecraft.world.level.levelgen.flat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BuiltinStructureSets;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** Layers listed bottom first; "structure_overrides" limits the structure sets, absent means every set. */
public class FlatLevelGeneratorSettings {
    public static final Codec<FlatLevelGeneratorSettings> CODEC = RecordCodecBuilder.<FlatLevelGeneratorSettings>create(i -> i.group(
            RegistryCodecs.homogeneousList(Registries.STRUCTURE_SET).optionalFieldOf("structure_overrides")
                    .forGetter(FlatLevelGeneratorSettings::structureOverrides),
            FlatLayerInfo.CODEC.listOf().fieldOf("layers").forGetter(FlatLevelGeneratorSettings::getLayersInfo),
            Codec.BOOL.optionalFieldOf("lakes", false).forGetter(settings -> settings.addLakes),
            Codec.BOOL.optionalFieldOf("features", false).forGetter(settings -> settings.decoration),
            Biome.CODEC.fieldOf("biome").forGetter(FlatLevelGeneratorSettings::getBiome)
    ).apply(i, FlatLevelGeneratorSettings::new)).flatXmap(FlatLevelGeneratorSettings::validateHeight, FlatLevelGeneratorSettings::validateHeight);

    private final Optional<HolderSet<StructureSet>> structureOverrides;
    private final List<FlatLayerInfo> layersInfo;
    private final boolean addLakes;
    private final boolean decoration;
    private final Holder<Biome> biome;
    private final List<BlockState> layers;

    public FlatLevelGeneratorSettings(Optional<HolderSet<StructureSet>> structureOverrides, List<FlatLayerInfo> layersInfo,
            boolean addLakes, boolean decoration, Holder<Biome> biome) {
        this.structureOverrides = structureOverrides;
        this.layersInfo = List.copyOf(layersInfo);
        this.addLakes = addLakes;
        this.decoration = decoration;
        this.biome = biome;
        List<BlockState> states = new ArrayList<>();
        for (FlatLayerInfo layer : layersInfo)
            for (int i = 0; i < layer.getHeight(); i++) states.add(layer.getBlockState());
        this.layers = Collections.unmodifiableList(states);
    }

    private static DataResult<FlatLevelGeneratorSettings> validateHeight(FlatLevelGeneratorSettings settings) {
        int total = settings.layersInfo.stream().mapToInt(FlatLayerInfo::getHeight).sum();
        return total > 4096 ? DataResult.error(() -> "Sum of layer heights is > 4096") : DataResult.success(settings);
    }

    /** Bedrock, two dirt and grass in plains, with villages. */
    public static FlatLevelGeneratorSettings getDefault(HolderGetter<Biome> biomes, HolderGetter<StructureSet> structureSets,
            HolderGetter<PlacedFeature> placedFeatures) {
        // This stub ignores placedFeatures; Minecraft takes its lava lake features from it.
        return new FlatLevelGeneratorSettings(Optional.of(HolderSet.direct(structureSets.getOrThrow(BuiltinStructureSets.VILLAGES))),
                List.of(new FlatLayerInfo(1, Blocks.BEDROCK), new FlatLayerInfo(2, Blocks.DIRT), new FlatLayerInfo(1, Blocks.GRASS_BLOCK)),
                false, false, biomes.getOrThrow(Biomes.PLAINS));
    }

    public Optional<HolderSet<StructureSet>> structureOverrides() {
        return structureOverrides;
    }

    public List<FlatLayerInfo> getLayersInfo() {
        return layersInfo;
    }

    /** One state per block of height, bottom first. */
    public List<BlockState> getLayers() {
        return layers;
    }

    public Holder<Biome> getBiome() {
        return biome;
    }

    /** Whether the biome's features are placed. */
    public boolean decoration() {
        return decoration;
    }
}
