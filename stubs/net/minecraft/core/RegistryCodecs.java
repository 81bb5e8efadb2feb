// Stand-in for Minecraft's net.minecraft.core.RegistryCodecs (codecs of holder lists); not the game's code.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.List;

import net.minecraft.resources.RegistryFixedCodec;
import net.minecraft.resources.ResourceKey;

public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    /** A list of ids of one registry; a single id is read as a list of one. Written as a list. */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey) {
        Codec<List<Holder<E>>> ids = RegistryFixedCodec.create(registryKey).listOf();
        Codec<Holder<E>> single = RegistryFixedCodec.create(registryKey);
        return new Codec<>() {
            @Override
            public <T> DataResult<HolderSet<E>> parse(DynamicOps<T> ops, T input) {
                return ops.getStringValue(input).result().isPresent()
                        ? single.parse(ops, input).map(holder -> HolderSet.direct(List.of(holder)))
                        : ids.parse(ops, input).map(HolderSet::direct);
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, HolderSet<E> input) {
                return ids.encodeStart(ops, input.stream().toList());
            }
        };
    }
}
