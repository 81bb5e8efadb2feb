/*
 * Validates world-creation options in two modes. With template, only name, alias, group and
 * template are allowed, and name and group are required. Without it, the full field set plus gen.*
 * keys is allowed, and name, group and type are required. available narrows the offered fields the
 * same way, based on what has already been entered.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

final class CreateCommandOptions {
	static final Set<String> FIELDS = Set.of("name", "alias", "group", "type", "generator", "preset", "seed",
			"parameters", "public", "default_spawn_location", "template");
	static final Set<String> REQUIRED = Set.of("name", "group", "type");
	private static final Set<String> TEMPLATE_FIELDS = Set.of("name", "alias", "group", "template");

	private CreateCommandOptions() {
	}

	/**
	 * Once template is present, only template fields remain. Any non-template key, such as type,
	 * removes template from the offer, while keys like name or group leave every field open.
	 */
	static Set<String> available(Map<String, String> context) {
		if (context.containsKey("template")) return TEMPLATE_FIELDS;
		var available = new LinkedHashSet<>(FIELDS);
		if (context.keySet().stream().anyMatch(key -> !TEMPLATE_FIELDS.contains(key))) available.remove("template");
		return Set.copyOf(available);
	}

	static NamedOptions parse(String input) {
		// Extra keys of the form gen.<name> are accepted when the name starts with a lowercase
		// letter followed by lowercase letters, digits or underscores, e.g. gen.sea_level but not
		// gen.1x.
		var fields = NamedOptions.parse(input, FIELDS, Set.of(), key -> key.matches("gen\\.[a-z][a-z0-9_]*"));
		if (fields.has("template")) {
			// Conflicting keys are sorted and suffixed with a colon so that the error lists them
			// as typed, e.g. "seed:, type:".
			var conflicts = fields.values().keySet().stream()
					.filter(key -> !TEMPLATE_FIELDS.contains(key))
					.sorted()
					.map(key -> key + ":")
					.toList();
			if (!conflicts.isEmpty())
				throw new IllegalArgumentException(
						Messages.english("commands.create_command_options.d909e10c8f", String.join(", ", conflicts)));
		}
		var required = fields.has("template") ? Set.of("name", "group") : REQUIRED;
		var missing = required.stream()
				.filter(key -> !fields.has(key))
				.sorted()
				.toList();
		// Failures are IllegalArgumentException, which the secured command executor turns into a
		// chat error.
		if (!missing.isEmpty())
			throw new IllegalArgumentException(
					Messages.english("commands.create_command_options.e318b54360", String.join(", ", missing)));
		return fields;
	}
}
