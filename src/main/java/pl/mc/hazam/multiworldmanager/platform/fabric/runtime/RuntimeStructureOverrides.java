/*
 * Checks structure generation rules against the server registries, and rebuilds the structure sets
 * a dimension's structure state uses when that state is set up. validate checks each rule's ids,
 * biomes, mobs and frequency, running the same placement copy that initialize later performs.
 * initialize removes relocated structures from their native sets and re-adds non-relocated
 * structures whose sets the state lacks. It gives each relocated structure its own set with a
 * copied placement, then passes the list and the per-structure biome overrides to the state.
 * copyPlacement rebuilds a placement by round-tripping it through JSON without changing the given
 * one.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import pl.mc.hazam.multiworldmanager.api.generator.StructureFrequency;
import pl.mc.hazam.multiworldmanager.api.generator.StructureGenerationRule;
import pl.mc.hazam.multiworldmanager.modules.generator.model.VanillaStructureRules;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.platform.fabric.generator.PlotsChunkGenerator;

/** Fabric copy-on-write placement and StructureState interception. */
public final class RuntimeStructureOverrides {
	private RuntimeStructureOverrides() {
	}

	/** Validates live structures, target biomes, mobs and final placement. */
	public static Map<String, StructureGenerationRule> validate(
			MinecraftServer server,
			Map<String, StructureGenerationRule> rules) {
		Registry<Structure> structures = server.registryAccess().lookupOrThrow(Registries.STRUCTURE);
		Registry<StructureSet> sets = server.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
		Registry<Biome> biomes = server.registryAccess().lookupOrThrow(Registries.BIOME);
		// A failure inside forEach propagates, so one bad rule rejects the whole map. getOrThrow
		// fails on unknown structure or biome ids.
		rules.forEach((id, rule) -> {
			VanillaStructureRules
				.validate(Map.of(id, true));
			Identifier identifier = Identifier.parse(id);
			structures.getOrThrow(ResourceKey.create(Registries.STRUCTURE, identifier));
			rule.biomes().forEach(biome -> biomes.getOrThrow(
				ResourceKey.create(Registries.BIOME, Identifier.parse(biome))));
			RuntimeGenerationRules.validateMobs(server, rule.mobs());
			// Without an explicit placement, the first registered structure set listing this
			// structure is used. If no set lists it, orElseThrow fails.
			Holder.Reference<StructureSet> set = rule.placement() == null
				? sets.listElements().filter(candidate -> candidate.value().structures().stream()
					.anyMatch(selection -> selection.structure().unwrapKey().orElseThrow().identifier().toString().equals(id)))
					.findFirst().orElseThrow()
				: sets.getOrThrow(ResourceKey.create(
					Registries.STRUCTURE_SET, Identifier.parse(rule.placement())));
			// The copied placement is discarded. The call only proves that the frequency fields
			// suit the placement type and decode.
			copyPlacement(server.registryAccess(), set.value().placement(), rule.frequency());
		});
		// Map.copyOf returns an unmodifiable snapshot and rejects null keys or values.
		return Map.copyOf(rules);
	}

	/** Installs per-dimension StructureState replacements. */
	public static void initialize(
			ServerLevel level,
			ChunkGenerator generator,
			ChunkGeneratorStructureState state) {
		// Plots generators keep their structure state untouched.
		if (generator instanceof PlotsChunkGenerator) {
			return;
		}
		RuntimeWorldDefinitions.Definition definition = RuntimeWorldDefinitions.active(
			level.getServer(), level.dimension());
		if (definition == null || definition.structurePlacements().isEmpty()) {
			return;
		}
		Registry<Structure> structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
		Registry<StructureSet> registrySets = level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
		Registry<Biome> registryBiomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
		// Keyed by Structure instance identity. A structure without an entry falls back to its own
		// biome set further down.
		IdentityHashMap<Structure, HolderSet<Biome>> customBiomes =
			new IdentityHashMap<>();
		LinkedHashMap<Structure, StructureGenerationRule> custom = new LinkedHashMap<>();
		// Sorting by id keeps the order of custom sets stable between runs. Structures switched
		// off in structureRules are skipped.
		definition.structurePlacements().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
			String id = entry.getKey();
			StructureGenerationRule rule = entry.getValue();
			if (Boolean.FALSE.equals(definition.structureRules().get(id))) {
				return;
			}
			Structure element = structures.getOrThrow(ResourceKey.create(
				Registries.STRUCTURE, Identifier.parse(id))).value();
			custom.put(element, rule);
			// allBiomes means every biome the generator's source can produce. An empty biome list
			// adds no entry.
			if (rule.allBiomes()) {
				customBiomes.put(element, HolderSet.direct(
					generator.getBiomeSource().possibleBiomes().stream().toList()));
			}
			else if (!rule.biomes().isEmpty()) {
				customBiomes.put(element, HolderSet.direct(rule.biomes().stream()
					.map(biome -> registryBiomes.getOrThrow(ResourceKey.create(
						Registries.BIOME, Identifier.parse(biome)))).toList()));
			}
		});
		ArrayList<Holder<StructureSet>> result = new ArrayList<>();
		HashSet<Holder<StructureSet>> includedNativeSets = new HashSet<>();
		// Maps each structure to the first registered set containing it, so a custom structure's
		// native set can be found even when the state does not list that set.
		LinkedHashMap<Structure, Holder<StructureSet>> available = new LinkedHashMap<>();
		registrySets.listElements().forEach(set -> set.value().structures().forEach(entry ->
			available.putIfAbsent(entry.structure().value(), set)));
		// Relocating structures are removed from every set the state already uses. An untouched
		// set keeps the same holder, a partly emptied set becomes a direct copy with the original
		// placement, and a fully emptied set is dropped.
		for (Holder<StructureSet> set : state.possibleStructureSets()) {
			includedNativeSets.add(set);
			List<StructureSet.StructureSelectionEntry> remaining = set.value().structures().stream()
				.filter(entry -> !custom.containsKey(entry.structure().value())
					|| !custom.get(entry.structure().value()).relocates())
				.toList();
			if (remaining.size() == set.value().structures().size()) {
				result.add(set);
			}
			else if (!remaining.isEmpty()) {
				result.add(Holder.direct(new StructureSet(remaining, set.value().placement())));
			}
		}
		custom.forEach((structure, rule) -> {
			Holder<StructureSet> nativeSet = available.get(structure);
			if (nativeSet == null) {
				throw new IllegalArgumentException(Messages.english("messages.runtime_structure_overrides.f598356afe"));
			}
			// A non-relocating structure stays in its native set. That set is added, filtered the
			// same way, only if the loop above did not already include it.
			if (!rule.relocates()) {
				if (includedNativeSets.add(nativeSet)) {
					List<StructureSet.StructureSelectionEntry> entries = nativeSet.value().structures().stream()
						.filter(entry -> !custom.containsKey(entry.structure().value())
							|| !custom.get(entry.structure().value()).relocates())
						.toList();
					if (!entries.isEmpty()) {
						result.add(entries.size() == nativeSet.value().structures().size() ? nativeSet
							: Holder.direct(new StructureSet(entries, nativeSet.value().placement())));
					}
				}
				return;
			}
			// Relocation uses the named set's placement, or the native one, adjusted by the rule's
			// frequency.
			StructurePlacement placement = copyPlacement(level.registryAccess(),
				rule.placement() == null
					? nativeSet.value().placement()
					: registrySets.getOrThrow(
						ResourceKey.create(
							Registries.STRUCTURE_SET, Identifier.parse(rule.placement()))).value().placement(),
				rule.frequency());
			HolderSet<Biome> allowed = customBiomes.getOrDefault(structure, structure.biomes());
			// If none of the allowed biomes can come from this generator, the structure gets no
			// set at all.
			if (allowed.stream().noneMatch(generator.getBiomeSource().possibleBiomes()::contains)) {
				return;
			}
			// A direct set needs a Holder rather than the bare Structure, so the registry holder
			// is found by identity.
			Holder.Reference<Structure> holder = structures.listElements()
				.filter(candidate -> candidate.value() == structure).findFirst().orElseThrow();
			result.add(Holder.direct(new StructureSet(holder, placement)));
		});
		((StructureStateRules) state).hazam$configureStructures(result, customBiomes);
	}

	/** Applies frequency fields to a copy of an existing placement. */
	public static StructurePlacement copyPlacement(
			HolderLookup.Provider lookup,
			StructurePlacement original,
			StructureFrequency frequency) {
		// A null frequency returns the same instance.
		if (frequency == null) {
			return original;
		}
		// Random spread placements reject distance, spread and count. Every other placement type
		// rejects spacing and separation.
		boolean random = original instanceof RandomSpreadStructurePlacement;
		if ((random && (frequency.distance() != null || frequency.spread() != null || frequency.count() != null))
			|| (!random && (frequency.spacing() != null || frequency.separation() != null))) {
			throw new IllegalArgumentException(Messages.english("messages.runtime_structure_overrides.997c947cb7"));
		}
		var ops = lookup.createSerializationContext(JsonOps.INSTANCE);
		JsonObject encoded = StructurePlacement.CODEC.encodeStart(ops, original)
			.getOrThrow().getAsJsonObject();
		// Each frequency field overwrites the encoded field of the same name, except probability,
		// which is written as frequency. Values must be Numbers or the cast throws. Parsing back
		// yields a new placement, so spacing 32 on a random spread replaces its encoded spacing.
		frequency.document().forEach((key, value) ->
			encoded.addProperty(key.equals("probability") ? "frequency" : key, (Number) value));
		return StructurePlacement.CODEC.parse(ops, encoded)
			.getOrThrow(error -> new IllegalArgumentException(Messages.english("messages.runtime_structure_overrides.93df80be5d", error)));
	}

}
