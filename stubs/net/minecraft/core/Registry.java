// Stand-in for Minecraft's net.minecraft.core.Registry (a keyed registry); not the game's code.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T> {
    @Override
    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);

    T getValue(Identifier id);

    T getValue(ResourceKey<T> key);

    boolean containsKey(Identifier id);

    Set<Identifier> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    /** Encodes an entry as its id and decodes an id back to the registered entry. */
    default Codec<T> byNameCodec() {
        return Codec.STRING.flatXmap(
                text -> {
                    Identifier id = Identifier.tryParse(text);
                    T value = id == null ? null : getValue(id);
                    return value == null ? DataResult.error(() -> "Unknown registry key in " + key().identifier() + ": " + text)
                            : DataResult.success(value);
                },
                value -> {
                    Identifier id = getKey(value);
                    return id == null ? DataResult.error(() -> "Unknown registry element in " + key().identifier() + ": " + value)
                            : DataResult.success(id.toString());
                });
    }

    /** Encodes a holder of this registry as its entry's id and decodes an id back to the entry's holder. */
    default Codec<Holder<T>> holderByNameCodec() {
        return Codec.STRING.flatXmap(
                text -> {
                    Identifier id = Identifier.tryParse(text);
                    Optional<Holder.Reference<T>> holder = id == null ? Optional.empty() : get(ResourceKey.create(key(), id));
                    return holder.isEmpty() ? DataResult.error(() -> "Unknown registry key in " + key().identifier() + ": " + text)
                            : DataResult.success(holder.get());
                },
                holder -> holder.unwrapKey().map(key -> DataResult.success(key.identifier().toString()))
                        .orElseGet(() -> DataResult.error(() -> "Unregistered holder in " + key().identifier() + ": " + holder)));
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return ((MappedRegistry<T>) registry).register(ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, String path, T value) {
        return register(registry, Identifier.withDefaultNamespace(path), value);
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    /**
     * Only a MappedRegistry can take entries here, since any other Registry fails the cast; the
     * game casts to its writable registry type instead and passes built-in registration info,
     * which this stub has no slot for.
     */
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }
}
