// Stand-in for Minecraft's net.minecraft.resources.RegistryFileCodec (a registry entry as its id or inline); not the game's code.
// owner: mc-server
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

/** A string is read as the id of a registered entry; anything else as an inline value of no registry. */
public final class RegistryFileCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;
    private final Codec<E> elementCodec;

    private RegistryFileCodec(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        this.registryKey = registryKey;
        this.elementCodec = elementCodec;
    }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        return new RegistryFileCodec<>(registryKey, elementCodec);
    }

    @Override
    public <T> DataResult<Holder<E>> parse(DynamicOps<T> ops, T input) {
        return ops.getStringValue(input).result()
                .map(text -> RegistryFixedCodec.lookup(registryKey, ops, text))
                .orElseGet(() -> elementCodec.parse(ops, input).map(Holder::direct));
    }

    @Override
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Holder<E> input) {
        return input.unwrapKey().isPresent()
                ? DataResult.success(ops.createString(input.unwrapKey().get().identifier().toString()))
                : elementCodec.encodeStart(ops, input.value());
    }
}
