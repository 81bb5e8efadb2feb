/*
 * Checks a generator template field by field and returns the same instance unchanged when it
 * passes, throwing IllegalArgumentException with a localized English message at the first rule
 * that fails. Templates with noise settings take a short path that only forbids the flat-world
 * fields. All other templates are checked as flat or plot worlds, including their biome,
 * structures and layer stack.
 */
package pl.mc.hazam.multiworldmanager.modules.generator.validation;

import java.util.Set;

import pl.mc.hazam.multiworldmanager.modules.generator.model.GeneratorTemplate;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class GeneratorTemplateValidator
{
	public static final Set<String> TYPES = Set.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");
	public static final int MAX_LAYERS = 512;
	public static final int MAX_LAYER_HEIGHT = 4096;

	private GeneratorTemplateValidator()
	{
	}

	public static GeneratorTemplate validate(GeneratorTemplate template)
	{
		if (template.schemaVersion() != 1)
			throw new IllegalArgumentException(Messages.english("messages.generator_template_validator.37949693bd"));
		// IDs are 1 to 64 characters of lowercase letters, digits, underscore, dot or hyphen, and
		// must start with a letter or digit.
		if (!template.id().matches("[a-z0-9][a-z0-9_.-]{0,63}"))
			throw new IllegalArgumentException(Messages.english("messages.generator_template_validator.ef16dc0208"));
		if (template.name().isBlank() || template.name().length() > 128 ||
				template.name().chars().anyMatch(Character::isISOControl))
			throw new IllegalArgumentException(Messages.english("messages.generator_template_validator.44c5e5df35"));
		if (!TYPES.contains(template.dimensionType()))
			throw new IllegalArgumentException(Messages.english("messages.generator_template_validator.cfc4861a06"));
		// The border and the spawn are compared only when both are set.
		if (template.worldBorder() != null && template.defaultSpawnLocation() != null &&
				!template.worldBorder().contains(template.defaultSpawnLocation()))
			throw new IllegalArgumentException(Messages.english("messages.generator_template_validator.b951e9a368"));
		if (template.noise() != null)
		{
			if (!template.generator().equals("minecraft:noise") || template.plots() != null ||
					template.biome() != null || !template.layers().isEmpty())
				throw new IllegalArgumentException(Messages.english("messages.generator_template_validator.4b5c05fd6f"));
			// Noise templates return here and skip every check below.
			return template;
		}
		// Without plots the generator must be minecraft:flat; with plots it must be the plots
		// generator.
		if ((template.plots() == null && !template.generator().equals("minecraft:flat")) ||
				(template.plots() != null && !template.generator().equals("multiworld_hazam_manager:plots")))
			throw new IllegalArgumentException(Messages.english(
					"messages.generator_template_validator.8562638d28", "multiworld_hazam_manager:plots"));
		vanilla(template.biome(), "flat.biome");
		if (template.plots() != null && (template.structureRules().containsValue(true) ||
				!template.structurePlacements().isEmpty()))
			throw new IllegalArgumentException(Messages.english("plots.structures.disabled"));
		if (template.layers().isEmpty() || template.layers().size() > MAX_LAYERS)
			throw new IllegalArgumentException(Messages.english("messages.generator_template_validator.b358f72141"));
		// Heights are summed in a long; layers of 64, 1 and 4032 each pass on their own but add up
		// to 4097, so the template is rejected.
		long sum = 0;
		for (int index = 0; index < template.layers().size(); index++)
		{
			GeneratorTemplate.Layer layer = template.layers().get(index);
			// The field path names the layer in the error, such as flat.layers[3].block.
			vanilla(layer.block(), "flat.layers[" + index + "].block");
			if (layer.height() < 1 || layer.height() > MAX_LAYER_HEIGHT)
				throw new IllegalArgumentException(Messages.english(
						"messages.generator_template_validator.8995802d33", index));
			sum += layer.height();
		}
		if (sum > MAX_LAYER_HEIGHT)
			throw new IllegalArgumentException(Messages.english("messages.generator_template_validator.5218a81df9"));
		return template;
	}

	/**
	 * Accepts only non-null IDs in the minecraft namespace with a non-empty path of lowercase
	 * letters, digits, underscore, dot, slash or hyphen; the field path goes into the message.
	 */
	private static void vanilla(String id, String field)
	{
		if (id == null || !id.matches("minecraft:[a-z0-9_./-]+"))
			throw new IllegalArgumentException(Messages.english("messages.generator_template_validator.f042bfb55b", field));
	}
}
