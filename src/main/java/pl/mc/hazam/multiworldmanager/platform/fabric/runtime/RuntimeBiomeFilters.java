/*
 * Narrows a generator's JSON biome source to the biome ids listed under "hworld_filter", before
 * that JSON is decoded. With a "preset", apply looks up that multi-noise parameter list in the
 * registries, keeps the entries whose biome is wanted, and replaces the whole biome_source with
 * the encoded result. Without one, it filters the inline "biomes" array in place and removes the
 * filter key. Both paths then call check, which fails if any wanted id matched nothing.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

final class RuntimeBiomeFilters {
    private RuntimeBiomeFilters() {
    }
    /**
     * Returns untouched when biome_source is absent or not an object, or has no hworld_filter. An
     * empty filter list throws, as does a source that has neither a preset nor a "biomes" array.
     * Inline entries are deep-copied into the new array, and entries whose biome is unwanted are
     * dropped.
     */
    static void apply(HolderLookup.Provider registries,JsonObject generator){if(!generator.has("biome_source")||!generator.get("biome_source").isJsonObject())return;JsonObject source=generator.getAsJsonObject("biome_source");if(!source.has("hworld_filter"))return;var wanted=new HashSet<String>();for(JsonElement id:source.getAsJsonArray("hworld_filter"))wanted.add(id.getAsString());if(wanted.isEmpty())throw new IllegalArgumentException(Messages.english("messages.runtime_biome_filters.5d5840956f"));var ops=registries.createSerializationContext(JsonOps.INSTANCE);if(source.has("preset")){var key=ResourceKey.create(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST,Identifier.parse(source.get("preset").getAsString()));var parameters=registries.lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST).getOrThrow(key).value().parameters();var selected=parameters.values().stream().filter(item->item.getSecond().unwrapKey().map(id->wanted.contains(id.identifier().toString())).orElse(false)).toList();var found=new HashSet<String>();selected.forEach(item->found.add(item.getSecond().unwrapKey().orElseThrow().identifier().toString()));check(wanted,found);generator.add("biome_source",BiomeSource.CODEC.encodeStart(ops,MultiNoiseBiomeSource.createFromList(new Climate.ParameterList<>(selected))).getOrThrow());}else{if(!source.has("biomes")||!source.get("biomes").isJsonArray())throw new IllegalArgumentException(Messages.english("messages.runtime_biome_filters.f626bf8c40"));var selected=new JsonArray();var found=new HashSet<String>();for(JsonElement entry:source.getAsJsonArray("biomes")){String id=entry.getAsJsonObject().get("biome").getAsString();if(wanted.contains(id)){selected.add(entry.deepCopy());found.add(id);}}check(wanted,found);source.remove("hworld_filter");source.add("biomes",selected);} }
    /**
     * Missing ids are sorted by the TreeSet so the error lists them in a stable order; for
     * example, wanted {b, a, c} with found {c} reports [a, b].
     */
    private static void check(Set<String> wanted,Set<String> found){var missing=new TreeSet<>(wanted);missing.removeAll(found);if(!missing.isEmpty())throw new IllegalArgumentException(Messages.english("messages.runtime_biome_filters.77f3ac8b2f",missing));}
}
