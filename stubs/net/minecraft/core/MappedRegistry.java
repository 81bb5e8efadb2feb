// Stand-in for Minecraft's net.minecraft.core.MappedRegistry (a registry kept in insertion order); not the game's code.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds an entry; an id may be registered only once. */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (byLocation.containsKey(entryKey.identifier()))
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.identifier());
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byLocation.put(entryKey.identifier(), holder);
        // A value registered under a second id only replaces its reverse entry, so getKey gives
        // the later id; the game's registry refuses a duplicate value and refuses any register
        // call once frozen, and this stub has no frozen state.
        byValue.put(value, holder);
        return holder;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    @Override
    public synchronized T getValue(Identifier id) {
        Holder.Reference<T> holder = byLocation.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public T getValue(ResourceKey<T> entryKey) {
        return getValue(entryKey.identifier());
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return Optional.ofNullable(byLocation.get(entryKey.identifier()));
    }

    @Override
    public synchronized boolean containsKey(Identifier id) {
        return byLocation.containsKey(id);
    }

    @Override
    public synchronized Set<Identifier> keySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byLocation.keySet()));
    }

    @Override
    public synchronized Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> entries = new LinkedHashSet<>();
        byLocation.values().forEach(holder -> entries.add(new AbstractMap.SimpleImmutableEntry<>(holder.key(), holder.value())));
        return entries;
    }

    @Override
    public synchronized Stream<Holder.Reference<T>> listElements() {
        return byLocation.values().stream().toList().stream();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
