/*
 * Turns a world preset name plus a dimension type into a Selection: the resolved id, the chunk
 * generator type and the generator encoded as JSON. There are two sources. resolveWorld reads real
 * world presets from the registry. providers derives variants from presets whose generator holds
 * preset references into exactly one registry, cloning that generator once per entry of the
 * registry. Variants are built lazily, cached per server in a weak map, rebuilt when the server's
 * registry access object changes, and dropped by clear. resolve tries the real preset first and
 * then the variants; defaultForGenerator and generators scan all presets and treat
 * IllegalArgumentException as absence.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

final class RuntimeWorldPresets {
    /**
     * Weak keys let a discarded server be collected; every access goes through the synchronized
     * methods providers and clear.
     */
    private static final Map<MinecraftServer, ProviderCatalog> CACHE = new WeakHashMap<>();

    private RuntimeWorldPresets() {
    }

    /**
     * generatorId is the JSON type field of generator. Record equality compares the JSON content,
     * which is what distinct in resolve and defaultForGenerator relies on.
     */
    record Selection(String id, String generatorId, JsonObject generator) {
    }

    /**
     * path is the chain of object keys from the generator root down to a preset string, and id is
     * the string found there.
     */
    private record Reference(List<String> path, String id) {
    }

    /**
     * dimensionType is the id of the dimension type of the level stem the variant was cloned from.
     */
    private record Variant(String dimensionType, Selection selection) {
    }

    /**
     * registries is kept so providers can detect a stale catalog by identity.
     */
    private record ProviderCatalog(RegistryAccess registries, Map<String, List<Variant>> variants) {
    }

    /**
     * A real preset always wins. Null, blank or "default" returns empty without consulting
     * variants, and bare names get the minecraft: prefix. Variants are chosen by exact dimension
     * type, then overworld ones, then all of them. For example, with variants from an overworld
     * and a nether stem and dimensionType the_end, only the overworld variant remains. More than
     * one distinct Selection throws IllegalArgumentException.
     */
    static Optional<Selection> resolve(MinecraftServer server, String preset, String dimensionType) {
        Optional<Selection> world = resolveWorld(server, preset, dimensionType);
        if (world.isPresent() || preset == null || preset.isBlank() || preset.equals("default")) return world;
        String id = preset.contains(":") ? preset : "minecraft:" + preset;
        List<Variant> variants = providers(server).variants().getOrDefault(id, List.of());
        List<Variant> matching = variants.stream()
                .filter(item -> dimensionType != null && item.dimensionType().equals(dimensionType))
                .toList();
        if (matching.isEmpty()) {
            matching = variants.stream()
                    .filter(item -> item.dimensionType().equals("minecraft:overworld"))
                    .toList();
        }
        if (matching.isEmpty()) {
            matching = variants;
        }
        // Identical generators from several stems collapse here, so they do not count as
        // ambiguous.
        List<Selection> selections = matching.stream().map(Variant::selection).distinct().toList();
        if (selections.size() > 1) throw new IllegalArgumentException(Messages.english("messages.runtime_world_presets.26e2daf276", id));
        return selections.stream().findFirst();
    }

    /**
     * Tries every world preset for the given type and keeps those whose generator type equals
     * generator. It returns the first of them only when all kept ones share the same generator
     * JSON; otherwise it returns empty. Presets that throw count as absent.
     */
    static Optional<Selection> defaultForGenerator(MinecraftServer server, String generator, String type) {
        List<Selection> selections = server.registryAccess().lookupOrThrow(Registries.WORLD_PRESET).listElementIds()
                .map(key -> {
                    try {
                        return resolveWorld(server, key.identifier().toString(), type).orElse(null);
                    } catch (IllegalArgumentException incompatible) {
                        return null;
                    }
                })
                .filter(item -> item != null && item.generatorId().equals(generator))
                .toList();
        if (selections.isEmpty() || selections.stream().map(Selection::generator).distinct().count() != 1) {
            return Optional.empty();
        }
        return Optional.of(selections.getFirst());
    }

    /**
     * A null dimension type uses the overworld stem. A standard type maps to its vanilla stem key,
     * and when that stem is missing or has another type, stems with a matching type id are
     * searched instead. With no candidates, a non-standard type falls back to the overworld stem,
     * and one candidate is used directly. Any other case throws, listing the preset's types; for
     * example, the_nether on an overworld-only preset ends here because standard is non-null.
     */
    private static Optional<Selection> resolveWorld(MinecraftServer server, String preset, String dimensionType) {
        if (preset == null || preset.isBlank() || preset.equals("default")) return Optional.empty();
        String id = preset.contains(":") ? preset : "minecraft:" + preset;
        Optional<Holder.Reference<WorldPreset>> holder = server.registryAccess()
                .lookupOrThrow(Registries.WORLD_PRESET).get(ResourceKey.create(Registries.WORLD_PRESET, Identifier.parse(id)));
        if (holder.isEmpty()) return Optional.empty();
        Map<ResourceKey<LevelStem>, LevelStem> dimensions = holder.get().value().createWorldDimensions().dimensions();
        LevelStem stem;
        if (dimensionType == null) {
            stem = dimensions.get(LevelStem.OVERWORLD);
        } else {
            ResourceKey<LevelStem> standard = switch (dimensionType) {
                case "minecraft:overworld" -> LevelStem.OVERWORLD;
                case "minecraft:the_nether" -> LevelStem.NETHER;
                case "minecraft:the_end" -> LevelStem.END;
                default -> null;
            };
            stem = standard == null ? null : dimensions.get(standard);
            if (stem == null || !matches(stem, dimensionType)) {
                List<LevelStem> candidates = dimensions.values().stream()
                        .filter(item -> matches(item, dimensionType))
                        .toList();
                if (candidates.isEmpty() && standard == null) {
                    stem = dimensions.get(LevelStem.OVERWORLD);
                } else if (candidates.size() == 1) {
                    stem = candidates.getFirst();
                } else {
                    String types = dimensions.values().stream()
                            .map(item -> item.type().unwrapKey().map(key -> key.identifier().toString())
                                    .orElse(Messages.english("messages.runtime_world_presets.4aa8dde98d")))
                            .distinct()
                            .sorted()
                            .toList().toString();
                    throw new IllegalArgumentException(Messages.english("messages.runtime_world_presets.4c3758bd2d", id, dimensionType, types));
                }
            }
        }
        // stem can still be null here when the overworld fallback is used on a preset with no
        // overworld stem.
        if (stem == null) throw new IllegalArgumentException(Messages.english("messages.runtime_world_presets.ff69202b65", id));
        // Encodes the whole stem with registry-aware ops and keeps only its generator object,
        // deep-copied away from the encoded tree.
        JsonObject encoded = LevelStem.CODEC.encodeStart(
                        RegistryOps.create(JsonOps.INSTANCE, server.registryAccess()), stem).getOrThrow()
                .getAsJsonObject().getAsJsonObject("generator").deepCopy();
        return Optional.of(new Selection(id, encoded.get("type").getAsString(), encoded));
    }

    /**
     * Candidate ids are the union of variant ids and world preset ids, iterated in sorted order.
     * Ids that resolve empty or throw are left out, and the result is an immutable copy.
     */
    static Map<String, String> generators(MinecraftServer server, String type) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        TreeSet<String> ids = new TreeSet<>(providers(server).variants().keySet());
        server.registryAccess().lookupOrThrow(Registries.WORLD_PRESET).listElementIds()
                .forEach(key -> ids.add(key.identifier().toString()));
        ids.forEach(id -> {
            try {
                resolve(server, id, type).ifPresent(item -> result.put(id, item.generatorId()));
            } catch (IllegalArgumentException ignored) {
            }
        });
        return Map.copyOf(result);
    }

    /**
     * Reuses the cached catalog only while the server still returns the same registry access
     * instance. Otherwise it rebuilds from every stem of every world preset. Each generator is
     * encoded, its preset references are collected, and it is parsed back through a tracing
     * lookup. Among the registries the parse consulted, the one holding all referenced ids becomes
     * the source of variants. Stems without references, with a failing parse, or with zero or
     * several such registries are skipped.
     */
    private static synchronized ProviderCatalog providers(MinecraftServer server) {
        RegistryAccess.Frozen registries = server.registryAccess();
        ProviderCatalog cached = CACHE.get(server);
        if (cached != null && cached.registries() == registries) return cached;
        LinkedHashMap<String, List<Variant>> variants = new LinkedHashMap<>();
        registries.lookupOrThrow(Registries.WORLD_PRESET).listElements().forEach(holder -> holder.value().createWorldDimensions().dimensions().values()
                .forEach(stem -> {
                    DataResult<JsonElement> encoded = ChunkGenerator.CODEC.encodeStart(
                            RegistryOps.create(JsonOps.INSTANCE, registries), stem.generator());
                    if (encoded.result().isEmpty() || !encoded.result().get().isJsonObject()) return;
                    JsonObject template = encoded.result().get().getAsJsonObject();
                    List<Reference> references = new ArrayList<>();
                    collectReferences(template, List.of(), references);
                    if (references.isEmpty()) return;
                    Set<ResourceKey<? extends Registry<?>>> used = new LinkedHashSet<>();
                    // Delegates to the real registries but records every registry key the
                    // generator codec asks for, which narrows where the preset ids can live.
                    RegistryOps.RegistryInfoLookup tracing = new RegistryOps.RegistryInfoLookup() {
                        @Override
                        public <T> Optional<RegistryOps.RegistryInfo<T>> lookup(
                                ResourceKey<? extends Registry<? extends T>> key
                        ) {
                            used.add(key);
                            return registries.lookup(key).map(RegistryOps.RegistryInfo::fromRegistryLookup);
                        }
                    };
                    try {
                        if (ChunkGenerator.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, tracing), template)
                                .result().isEmpty()) return;
                    } catch (RuntimeException invalidProvider) {
                        return;
                    }
                    List<ResourceKey<? extends Registry<?>>> matches = used.stream()
                            .filter(key -> {
                                Set<String> ids = registries.lookupOrThrow(key).listElementIds()
                                        .map(item -> item.identifier().toString())
                                        .collect(Collectors.toSet());
                                return references.stream().allMatch(ref -> ids.contains(ref.id()));
                            })
                            .toList();
                    // Zero or several registries containing every referenced id make the reference
                    // ambiguous, so the stem contributes nothing.
                    if (matches.size() != 1) return;
                    String type = stem.type().unwrapKey().orElseThrow().identifier().toString();
                    registries.lookupOrThrow(matches.getFirst()).listElementIds().forEach(key -> {
                        String id = key.identifier().toString();
                        JsonObject generator = template.deepCopy();
                        for (Reference reference : references) {
                            JsonObject target = generator;
                            // Walks all but the last path segment as nested objects, then
                            // overwrites the last key with the new id. This is possible because
                            // collectReferences only ever descends through objects.
                            for (String part : reference.path().subList(0, reference.path().size() - 1)) {
                                target = target.getAsJsonObject(part);
                            }
                            target.addProperty(reference.path().getLast(), id);
                        }
                        Selection selection = new Selection(id, generator.get("type").getAsString(), generator);
                        // One id can gather variants from several presets and stems, even with
                        // repeated dimension types; resolve narrows them later.
                        variants.computeIfAbsent(id, ignored -> new ArrayList<>()).add(new Variant(type, selection));
                    });
                }));
        // Lists and map are made immutable before caching, so one catalog can be handed to any
        // caller.
        LinkedHashMap<String, List<Variant>> frozen = new LinkedHashMap<>();
        variants.forEach((id, items) -> frozen.put(id, List.copyOf(items)));
        cached = new ProviderCatalog(registries, Map.copyOf(frozen));
        CACHE.put(server, cached);
        return cached;
    }

    /**
     * Depth-first over JSON objects; arrays and primitives end the descent. A key named preset, or
     * ending in :preset, with a string value that parses as an identifier is recorded and not
     * descended into. A non-string value under such a key is still searched.
     */
    private static void collectReferences(JsonElement value, List<String> path, List<Reference> result) {
        if (!value.isJsonObject()) return;
        value.getAsJsonObject().entrySet().forEach(entry -> {
            ArrayList<String> next = new ArrayList<>(path);
            next.add(entry.getKey());
            if ((entry.getKey().equals("preset") || entry.getKey().endsWith(":preset"))
                    && entry.getValue().isJsonPrimitive()
                    && entry.getValue().getAsJsonPrimitive().isString()) {
                String id = entry.getValue().getAsString();
                if (Identifier.tryParse(id) != null) {
                    result.add(new Reference(List.copyOf(next), id));
                }
            } else {
                collectReferences(entry.getValue(), next, result);
            }
        });
    }

    /**
     * Forces the next providers call for this server to rebuild the catalog.
     */
    static synchronized void clear(MinecraftServer server) {
        CACHE.remove(server);
    }

    /**
     * Stems whose dimension type holder has no key never match.
     */
    private static boolean matches(LevelStem stem, String type) {
        return stem.type().unwrapKey().map(key -> key.identifier().toString().equals(type)).orElse(false);
    }
}
