// Stand-in for Minecraft's net.minecraft.resources.RegistryFixedCodec (a registry entry written as its id); not the game's code.
// owner: mc-server
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

/** Reads an id into the registered holder, through the registries of a {@link RegistryOps}. */
public final class RegistryFixedCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;

    private RegistryFixedCodec(ResourceKey<? extends Registry<E>> registryKey) {
        this.registryKey = registryKey;
    }

    public static <E> RegistryFixedCodec<E> create(ResourceKey<? extends Registry<E>> registryKey) {
        return new RegistryFixedCodec<>(registryKey);
    }

    @Override
    public <T> DataResult<Holder<E>> parse(DynamicOps<T> ops, T input) {
        return ops.getStringValue(input).flatMap(text -> lookup(registryKey, ops, text));
    }

    @Override
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Holder<E> input) {
        // This stub writes the key of any holder that has one, with any ops, and fails only for
        // unkeyed holders; the game's codec also needs RegistryOps that own this registry and a
        // holder valid in them, and otherwise fails with "Can't access registry" or "not valid in
        // current registry set".
        return input.unwrapKey().<DataResult<T>>map(key -> DataResult.success(ops.createString(key.identifier().toString())))
                .orElseGet(() -> DataResult.error(() -> "Elements from registry " + registryKey.identifier() + " can't be serialized to a value"));
    }

    static <E, T> DataResult<Holder<E>> lookup(ResourceKey<? extends Registry<E>> registryKey, DynamicOps<T> ops, String text) {
        Identifier id = Identifier.tryParse(text);
        if (id == null) return DataResult.error(() -> "Not a valid resource location: " + text);
        if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "Can't access registry " + registryKey.identifier());
        return registryOps.<E>getter(registryKey)
                .<DataResult<Holder<E>>>map(getter -> getter.get(ResourceKey.create(registryKey, id))
                        .<DataResult<Holder<E>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Failed to get element " + id)))
                .orElseGet(() -> DataResult.error(() -> "Can't access registry " + registryKey.identifier()));
    }
}
