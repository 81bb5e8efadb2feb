// Stand-in for Minecraft's net.minecraft.world.level.dimension.LevelStem (a dimension's type and generator); not the game's code.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryFixedCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * The type field here accepts only a registry id, while the game's codec for it also takes an
 * inline dimension type.
 */
public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator) {
    /** {"type": dimension type id, "generator": chunk generator}. */
    public static final Codec<LevelStem> CODEC = RecordCodecBuilder.create(i -> i.group(
            RegistryFixedCodec.create(Registries.DIMENSION_TYPE).fieldOf("type").forGetter(LevelStem::type),
            ChunkGenerator.CODEC.fieldOf("generator").forGetter(LevelStem::generator)
    ).apply(i, LevelStem::new));
    public static final ResourceKey<LevelStem> OVERWORLD = ResourceKey.create(Registries.LEVEL_STEM, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<LevelStem> NETHER = ResourceKey.create(Registries.LEVEL_STEM, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<LevelStem> END = ResourceKey.create(Registries.LEVEL_STEM, Identifier.withDefaultNamespace("the_end"));
}
