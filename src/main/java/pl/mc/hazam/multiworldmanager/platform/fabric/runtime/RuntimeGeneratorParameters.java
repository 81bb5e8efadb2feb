/*
 * Checks user-supplied generator parameters against the descriptors registered for a preset and
 * writes them into the generator JSON object in place. apply decodes each value and records the
 * current primitive values, which decide which conditional descriptors apply. It writes plain
 * values directly. For the "minecraft:noise" preset it holds back values under "settings." until
 * the settings reference has been expanded into an inline object, after biome filtering and
 * structural checks. explainCodec separately turns a codec error string into a message that names
 * the missing parameters.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

import pl.mc.hazam.multiworldmanager.api.creation.GeneratorParameterDescriptor;
import pl.mc.hazam.multiworldmanager.modules.generator.parameters.GeneratorParameterRegistry;
import pl.mc.hazam.multiworldmanager.modules.generator.parameters.GeneratorParameterValues;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Applies public generation parameters to bounded runtime dimension JSON. */
final class RuntimeGeneratorParameters {
	/**
	 * Holds static helpers only and is never instantiated.
	 */
	private RuntimeGeneratorParameters() {
	}

	/** Applies generator parameter. */
	static void apply(
			MinecraftServer server,
			String preset,
			JsonObject generator,
			Map<String, String> parameters,
			GeneratorParameterRegistry registry) {
		// Uses the server's registry access so that the overload below can work with any lookup
		// provider.
		apply(server.registryAccess(), preset, generator, parameters, registry);
	}

	/** Applies generator parameter. */
	static void apply(
			HolderLookup.Provider lookup,
			String preset,
			JsonObject generator,
			Map<String, String> parameters,
			GeneratorParameterRegistry registry) {
		// Descriptors set both the accepted keys and the JSON path each value goes to. An unknown
		// user key fails the whole call before generator is changed at all.
		List<GeneratorParameterDescriptor> descriptors = registry.parameters(preset);
		LinkedHashMap<String, JsonElement> typed = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			GeneratorParameterDescriptor descriptor = descriptors.stream()
				.filter(candidate -> candidate.key().equals(entry.getKey()))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException(Messages.english("messages.runtime_generator_parameters.7fb1c71214", preset, entry.getKey(),
					String.join(", ", descriptors.stream().map(candidate -> "gen." + candidate.key()).toList()), preset)));
			// Each value is decoded to JSON once, so later passes compare and write typed elements
			// instead of raw strings.
			typed.put(entry.getKey(), GeneratorParameterValues.decode(descriptor, entry.getValue()));
		}
		// Holds each descriptor's effective primitive value as a string, taken from the user
		// value, else what generator already holds, else the default. available() reads it to
		// decide whether a conditional descriptor applies. Non-primitive values are left out.
		HashMap<String, String> visibility = new HashMap<>();
		for (GeneratorParameterDescriptor descriptor : descriptors) {
			JsonElement value = typed.containsKey(descriptor.key())
				? typed.get(descriptor.key())
				: GeneratorParameterValues.at(generator, descriptor.jsonPath());
			if (value == null && descriptor.defaultValue() != null) {
				value = GeneratorParameterValues.decode(descriptor, descriptor.defaultValue());
			}
			if (value != null && value.isJsonPrimitive()) {
				visibility.put(descriptor.key(), value.getAsString());
			}
		}
		// Choosing a different biome source type replaces the whole object with an empty one, so
		// fields of the previous type are not carried over. The new value is written in the loop
		// below. Keeping the same type keeps the existing fields.
		if (preset.equals("minecraft:noise") && typed.containsKey("biome_source")) {
			JsonElement existing = GeneratorParameterValues.at(generator, "biome_source.type");
			if (existing == null || !existing.equals(typed.get("biome_source"))) {
				generator.add("biome_source", new JsonObject());
			}
		}
		LinkedHashMap<GeneratorParameterDescriptor, JsonElement> noiseOverrides = new LinkedHashMap<>();
		for (GeneratorParameterDescriptor descriptor : descriptors) {
			JsonElement value = typed.get(descriptor.key());
			// A value given for a descriptor that its condition hides is an error naming the
			// controlling key's value and the enabling values. An unset hidden descriptor is just
			// skipped.
			if (!descriptor.available(visibility)) {
				if (value != null) {
					throw new IllegalArgumentException(Messages.english("messages.runtime_generator_parameters.f1b8afa70a", descriptor.key(),
						visibility.get(descriptor.whenKey()), String.join(", ", descriptor.whenValues())));
				}
				continue;
			}
			// Defaults fill only empty paths, so a value already in generator wins over the
			// default.
			if (value == null && descriptor.defaultValue() != null && GeneratorParameterValues.at(generator, descriptor.jsonPath()) == null) {
				value = GeneratorParameterValues.decode(descriptor, descriptor.defaultValue());
			}
			if (value == null) {
				continue;
			}
			// Settings paths can't be written yet because settings may still be a string
			// reference. They wait until expandNoiseSettings has inlined it.
			if (preset.equals("minecraft:noise") && descriptor.jsonPath().startsWith("settings.")) {
				noiseOverrides.put(descriptor, value);
				continue;
			}
			GeneratorParameterValues.put(generator, descriptor.jsonPath(), value);
		}
		// Biome filtering and validation see the generator after the plain writes. Expansion must
		// come before the deferred writes, because converting sea_level reads settings.noise from
		// the inlined object.
		if (preset.equals("minecraft:noise")) {
			RuntimeBiomeFilters.apply(lookup, generator);
			validateNoise(generator);
			if (!noiseOverrides.isEmpty()) {
				expandNoiseSettings(lookup, generator);
				noiseOverrides.forEach((descriptor, value) -> GeneratorParameterValues.put(
					generator, descriptor.jsonPath(), noiseValue(generator, descriptor, value)));
			}
		}
		// Runs last so that values from every earlier step, including defaults and noise
		// overrides, count as present.
		for (GeneratorParameterDescriptor descriptor : descriptors) {
			if (descriptor.available(visibility) && descriptor.required()
				&& GeneratorParameterValues.at(generator, descriptor.jsonPath()) == null) {
				throw new IllegalArgumentException(Messages.english("messages.runtime_generator_parameters.31ba88ddca", descriptor.key(), descriptor.description()));
			}
		}
	}

	/**
	 * An inline settings object is left as is. A string id is resolved in the noise settings
	 * registry and replaced by its full encoded form, so nested paths can then be overwritten. A
	 * missing entry, any other value type or an unknown id throws.
	 */
	private static void expandNoiseSettings(HolderLookup.Provider lookup, JsonObject generator) {
		JsonElement settings = generator.get("settings");
		if (settings == null) {
			throw new IllegalArgumentException(Messages.english("messages.runtime_generator_parameters.6ff0c64d63"));
		}
		if (settings.isJsonObject()) {
			return;
		}
		if (!settings.isJsonPrimitive() || !settings.getAsJsonPrimitive().isString()) {
			throw new IllegalArgumentException(Messages.english("messages.runtime_generator_parameters.271c310f36"));
		}
		ResourceKey<NoiseGeneratorSettings> key = ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.parse(settings.getAsString()));
		Holder.Reference<NoiseGeneratorSettings> holder = lookup.lookupOrThrow(Registries.NOISE_SETTINGS).get(key)
			.orElseThrow(() -> new IllegalArgumentException(Messages.english("messages.runtime_generator_parameters.a8a4613c04", settings.getAsString())));
		generator.add("settings", NoiseGeneratorSettings.DIRECT_CODEC.encodeStart(
			lookup.createSerializationContext(JsonOps.INSTANCE), holder.value()).getOrThrow());
	}

	/**
	 * Converts a held-back noise value to the form stored in settings, checking it against the
	 * block registry or the world height. Keys without a case pass through unchanged.
	 */
	private static JsonElement noiseValue(
			JsonObject generator,
			GeneratorParameterDescriptor descriptor,
			JsonElement value) {
		return switch (descriptor.key()) {
			case "default_block", "default_fluid" -> {
				String id = value.getAsString();
				// Fluids are limited to water, lava and air. A default block's default state must
				// hold no fluid, have no block entity and have a full-cube collision shape.
				if (descriptor.key().equals("default_fluid")
					&& !Set.of("minecraft:water", "minecraft:lava", "minecraft:air").contains(id)) {
					throw new IllegalArgumentException(Messages.english("messages.runtime_generator_parameters.07ca0a6f3d"));
				}
				Identifier block = Identifier.parse(id);
				if (!BuiltInRegistries.BLOCK.containsKey(block)) {
					throw new IllegalArgumentException(Messages.english("messages.runtime_generator_parameters.936d53281c", descriptor.key(), id));
				}
				BlockState state = BuiltInRegistries.BLOCK.getValue(block).defaultBlockState();
				if (descriptor.key().equals("default_block") && (!state.getFluidState().isEmpty()
					|| state.hasBlockEntity()
					|| !Block.isShapeFullBlock(state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)))) {
					throw new IllegalArgumentException(Messages.english("messages.runtime_generator_parameters.90c3e84cb3"));
				}
				// Stored as a block state object holding only Name, with no Properties field.
				JsonObject result = new JsonObject();
				result.addProperty("Name", id);
				yield result;
			}
			// The stored flag is the inverse of the user's value, so true is written as false.
			case "initial_mobs" -> new JsonPrimitive(!value.getAsBoolean());
			case "sea_level" -> {
				JsonObject noise = generator.getAsJsonObject("settings").getAsJsonObject("noise");
				int min = noise.get("min_y").getAsInt();
				int height = noise.get("height").getAsInt();
				int sea = value.getAsInt();
				// Sea level must lie in [min_y, min_y + height). With min_y -64 and height 384
				// that allows -64 to 319. The sum is taken as a long, so a large height can't
				// overflow int.
				if (sea < min || sea >= (long) min + height) {
					throw new IllegalArgumentException(Messages.english("messages.runtime_generator_parameters.043b77d035", min, (long) min + height - 1L));
				}
				yield value;
			}
			default -> value;
		};
	}

	/**
	 * Collects every missing piece and then throws once with all the messages joined by newlines.
	 * A missing or typeless biome_source adds two messages. Unknown source types get no extra
	 * check, and a checkerboard biomes value that is present but not an array passes.
	 */
	private static void validateNoise(JsonObject generator) {
		ArrayList<String> missing = new ArrayList<>();
		if (!generator.has("settings")) {
			missing.add(Messages.english("messages.runtime_generator_parameters.b06d41b889"));
		}
		JsonElement biomes = generator.get("biome_source");
		if (biomes == null || !biomes.isJsonObject() || !biomes.getAsJsonObject().has("type")) {
			missing.add(Messages.english("messages.runtime_generator_parameters.8f8ffa0d15"));
			missing.add(Messages.english("messages.runtime_generator_parameters.ec4f96fd53"));
		} else {
			JsonObject source = biomes.getAsJsonObject();
			switch (source.get("type").getAsString()) {
				case "minecraft:fixed" -> { if (!source.has("biome")) missing.add(Messages.english("messages.runtime_generator_parameters.c66824fe1d")); }
				case "minecraft:multi_noise" -> { if (!source.has("preset") && !source.has("biomes")) missing.add(Messages.english("messages.runtime_generator_parameters.ebd47206a5")); }
				case "minecraft:checkerboard" -> { if (!source.has("biomes") || source.get("biomes").isJsonArray() && source.getAsJsonArray("biomes").isEmpty()) missing.add(Messages.english("messages.runtime_generator_parameters.4aa94c8120")); }
				default -> {
				}
			}
		}
		if (!missing.isEmpty()) {
			throw new IllegalArgumentException(Messages.english("messages.runtime_generator_parameters.4a23852b65", String.join("\n", missing)));
		}
	}

	/** Converts a registry parse failure into a readable error. */
	static String explainCodec(String preset, String error, GeneratorParameterRegistry registry) {
		// The pattern comes from the message table. Group 1 of each match is taken as a missing
		// field path, and duplicates are dropped in first-seen order.
		Matcher required = Pattern
			.compile(Messages.english("messages.runtime_generator_parameters.b6a3c6ec14"))
			.matcher(error);
		LinkedHashSet<String> missing = new LinkedHashSet<>();
		while (required.find()) {
			missing.add(required.group(1));
		}
		if (!missing.isEmpty()) {
			List<String> details = missing.stream().map(path -> {
				// A path matches a descriptor whose jsonPath equals it or ends with "." plus it,
				// so "biome" would match a descriptor at "biome_source.biome". A path with no
				// match gets a generic line.
				Optional<GeneratorParameterDescriptor> descriptor = registry.parameters(preset).stream()
					.filter(candidate -> candidate.jsonPath().equals(path) || candidate.jsonPath().endsWith("." + path))
					.findFirst();
				return descriptor.map(candidate -> Messages.english("messages.runtime_generator_parameters.31ba88ddca", candidate.key(), candidate.description()))
					.orElse(Messages.english("messages.runtime_generator_parameters.78fc179525", path));
			}).toList();
			return Messages.english("messages.runtime_generator_parameters.c5acbfee75", preset, String.join("\n", details));
		}
		// With no recognizable missing fields, everything from the first "MapLike[" onward is
		// replaced by a fixed message, and the result is capped at 320 characters plus an
		// ellipsis.
		String summary = error.replaceAll("MapLike\\[.*", Messages.english("messages.runtime_generator_parameters.80830de414"));
		if (summary.length() > 320) {
			summary = summary.substring(0, 320) + "…";
		}
		return Messages.english("messages.runtime_generator_parameters.3605c7cfbe", preset, summary, preset);
	}
}
