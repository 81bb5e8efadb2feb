/*
 * Turns command paths into permission action names and rebuilds the Brigadier command tree so that
 * visibility, execution and suggestions are checked through FabricPermissionService. secure walks
 * the tree depth-first and gives each node a space-joined path from "hworld". action maps that
 * path to an action, and pathAllowed adds extra rules for template confirmation, pending deletions
 * and worldgen edits. help lists only the actions the source may use. actor gives the identifier
 * under which pending deletions are looked up.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldReferenceResolver;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.platform.fabric.permissions.FabricPermissionService;

public final class CommandPermissions {
	/**
	 * Action names used by the permission checks. help covers most of them, and action derives
	 * names such as "world.create" or "group.edit" from command paths.
	 */
	public static final List<String> ACTIONS = List.of(
			"help", "list", "info", "tp", "tp_force",
			"group.list", "group.info", "group.worlds", "group.create", "group.edit", "group.assign", "group.delete",
			"inventory.group.list", "inventory.group.info", "inventory.group.create", "inventory.group.edit", "inventory.group.assign", "inventory.group.delete",
			"world.create", "world.import", "world.edit", "world.edit_worldgen", "world.delete", "world.load", "world.unload", "world.link",
			"config.reload", "config.capacity", "config.capacity.command", "template.editor");

	private CommandPermissions() {
	}

	public static boolean allowed(CommandSourceStack source, String action) {
		return FabricPermissionService.allowed(source, action);
	}

	/**
	 * True for the four fixed worldgen names and for any parameter starting "gen.", such as
	 * "gen.sea_level". Changing one of these needs world.edit_worldgen in addition to world.edit.
	 */
	public static boolean worldgen(String parameter) {
		return Set.of("type", "generator", "preset", "seed").contains(parameter) || parameter.startsWith("gen.");
	}

	public static String actor(CommandSourceStack source) {
		// An entity is identified by its UUID. Other sources get a string of their name, dimension
		// (or "<no-world>") and position, so two such sources share an identifier only when all
		// three match.
		if (source.getEntity() != null) return source.getEntity().getUUID().toString();
		var level = source.getLevel();
		String dimension = level == null ? "<no-world>" : level.dimension().identifier().toString();
		return "source:" + source.getTextName() + ":" + dimension + ":" + source.getPosition();
	}

	static LiteralArgumentBuilder<CommandSourceStack> secure(LiteralArgumentBuilder<CommandSourceStack> root,
			WorldManagerApi api) {
		// The path starts at "hworld" whatever the root is named, because action and pathAllowed
		// parse that prefix. The cast holds because a literal node's createBuilder returns a
		// literal builder.
		return (LiteralArgumentBuilder<CommandSourceStack>) (LiteralArgumentBuilder<?>) secure(root.build(), "hworld", api);
	}

	// Rebuilds the command tree, wrapping requirements, execution and suggestions with permission checks.
	private static ArgumentBuilder<CommandSourceStack, ?> secure(CommandNode<CommandSourceStack> node, String path,
			WorldManagerApi api) {
		ArgumentBuilder<CommandSourceStack, ?> builder = node.createBuilder();
		var children = new ArrayList<CommandNode<CommandSourceStack>>();
		// Children are secured first so that the parent's requirement below can ask whether any
		// secured child is usable.
		for (var child : node.getChildren()) {
			var secured = secure(child, path + " " + child.getName(), api).build();
			children.add(secured);
			builder.then(secured);
		}
		String action = action(path);
		// A node is visible when its own requirement holds and either it runs a command the source
		// may use or some secured child is visible. A branch with nothing reachable beneath it is
		// therefore hidden.
		builder.requires(source -> node.getRequirement().test(source) && ((node.getCommand() != null && pathAllowed(source, path, action, api))
				|| children.stream().anyMatch(child -> child.canUse(source))));
		if (node.getCommand() != null) builder.executes(context -> {
			// Permission is checked again when the command runs, not only through the tree
			// requirement.
			if (!pathAllowed(context.getSource(), path, action, api)) return denied(context.getSource());
			try {
				String raw;
				try {
					// Nodes without a "fields" argument make getArgument throw, and that is
					// treated as no options.
					raw = context.getArgument("fields", String.class);
				} catch (IllegalArgumentException missing) {
					raw = "";
				}
				// A trailing space is appended here, unlike the suggestion path, which passes the
				// unfinished input as typed.
				var values = NamedOptions.completedValues(raw + " ");
				// A world edit that sets a template or a worldgen parameter also needs
				// world.edit_worldgen.
				if (action.equals("world.edit") && (values.containsKey("template") || worldgen(values.getOrDefault("parameter", ""))) && !allowed(context.getSource(), "world.edit_worldgen"))
					return denied(context.getSource());
				// force:true on a teleport also needs tp_force.
				if (action.equals("tp") && Boolean.parseBoolean(values.get("force")) && !allowed(context.getSource(), "tp_force"))
					return denied(context.getSource());
				// Importing a world that the catalog resolves to a known dimension type, one not
				// ending in ":unresolved_dimension_type", also needs world.edit_worldgen.
				if (action.equals("world.import") && api.snapshot().catalog() != null) {
					var resolved = new WorldReferenceResolver().resolve(api.snapshot().catalog(), values.get("world"));
					if (resolved.world() != null && !resolved.world().dimensionType().endsWith(":unresolved_dimension_type")
							&& !allowed(context.getSource(), "world.edit_worldgen")) return denied(context.getSource());
				}
				return node.getCommand().run(context);
			} catch (IllegalArgumentException invalid) {
				return WorldManagerCommands.error(context.getSource(), invalid.getMessage());
			}
		});
		// Only argument nodes with custom suggestions are rewrapped, and the wrapper filters what
		// the original provider returns.
		if (builder instanceof RequiredArgumentBuilder<?, ?> argument && node instanceof ArgumentCommandNode<?, ?> original && original.getCustomSuggestions() != null)
			((RequiredArgumentBuilder<CommandSourceStack, ?>) argument).suggests((context, suggestions) -> {
			// Without a context there is no source to check, so the original suggestions pass
			// through unfiltered.
			if (context == null) return ((ArgumentCommandNode<CommandSourceStack, ?>) original).getCustomSuggestions().getSuggestions(null, suggestions);
			if (!pathAllowed(context.getSource(), path, action, api)) return Suggestions.empty();
			var values = NamedOptions.completedValues(suggestions.getRemaining());
			// Once a worldgen option has been typed without world.edit_worldgen, no suggestions
			// are offered. The filters below hide template:, worldgen parameter: and force:
			// entries the source could not use.
			if (action.equals("world.edit") && (values.containsKey("template") || worldgen(values.getOrDefault("parameter", ""))) && !allowed(context.getSource(), "world.edit_worldgen")) return Suggestions.empty();
			// 10 is the length of the "parameter:" prefix.
			return ((ArgumentCommandNode<CommandSourceStack, ?>) original).getCustomSuggestions().getSuggestions(context, suggestions).thenApply(result ->
					new Suggestions(result.getRange(), result.getList().stream()
							.filter(item -> !action.equals("world.edit") || !item.getText().startsWith("template:") || allowed(context.getSource(), "world.edit_worldgen"))
							.filter(item -> !action.equals("world.edit") || !item.getText().startsWith("parameter:") || !worldgen(item.getText().substring(10)) || allowed(context.getSource(), "world.edit_worldgen"))
							.filter(item -> !action.equals("tp") || !item.getText().startsWith("force:") || allowed(context.getSource(), "tp_force")).toList()));
		});
		return builder;
	}

	private static boolean pathAllowed(CommandSourceStack source, String path, String action, WorldManagerApi api) {
		// Confirming or cancelling a template needs both world.edit and world.edit_worldgen.
		if (path.startsWith("hworld confirm template") || path.startsWith("hworld cancel template"))
			return allowed(source, "world.edit") && allowed(source, "world.edit_worldgen");
		if (action.equals("confirm.delete")) {
			// At least one delete permission is required before the lookup. The pending deletion
			// for this actor may then name the exact permission it needs, and with none recorded
			// either delete permission suffices.
			if (!allowed(source, "world.delete") && !allowed(source, "group.delete")) return false;
			String permission = api.pendingDeletionPermission(actor(source));
			return permission == null
					? allowed(source, "world.delete") || allowed(source, "group.delete")
					: allowed(source, permission);
		}
		// Other paths need their action permission. They also need world.edit_worldgen when the
		// path starts with either of two message-defined prefixes.
		return allowed(source, action) && (!path.startsWith(Messages.english("commands.command_permissions.f955d8e74d")) && !path.startsWith(Messages.english("commands.command_permissions.f2d3d86e34")) || allowed(source,
				"world.edit_worldgen"));
	}

	/**
	 * Maps a path by its second word, and by later words for nested commands. "hworld create
	 * world" gives "world.create", "hworld group rename" gives "group.edit", "hworld inventory
	 * group confirm" gives "inventory.group.delete", and "hworld list" falls through to "list".
	 * Paths too short to name a target, like "hworld" or "hworld create", give "help".
	 */
	static String action(String path) {
		var words = path.split(" ");
		if (words.length < 2) return "help";
		return switch (words[1]) {
		case "create", "import", "edit", "delete" -> words.length < 3 ? "help" : words[2] + "." + words[1];
		case "group" -> {
			if (words.length < 3) yield "help";
			yield switch (words[2]) {
			case "rename", "set-primary" -> "group.edit";
			case "unassign" -> "group.assign";
			case "reload" -> "config.reload";
			case "validate" -> "info";
			default -> "group." + words[2];
			};
		}
		case "inventory" -> words.length < 4 ? "help" : "inventory.group." + (words[3].equals("confirm") ? "delete" : words[3]);
		case "confirm" -> words.length > 2 && words[2].equals("template") ? "world.edit" : "confirm.delete";
		case "cancel" -> "world.edit";
		case "generator" -> words.length > 2 && Set.of("set", "accept").contains(words[2]) ? "world.edit" : "info";
		case "template" -> words.length > 2 && words[2].equals("reload") ? "config.reload" : "info";
		case "limit" -> "config.capacity";
		case "link", "unlink" -> "world.link";
		case "load", "unload" -> "world." + words[1];
		case "validate" -> "info";
		default -> words[1];
		};
	}

	/**
	 * Sends a header, then one line for each action the source may use, in the insertion order
	 * below. tp_force is listed only alongside tp, and a closing line is added when info is
	 * allowed. Lines are stored as English text and localized for players by ChatMessages.text.
	 */
	static int help(CommandSourceStack source) {
		source.sendSuccess(() -> ChatMessages.message(source, "commands.command_permissions.e31ecb5e65").withStyle(ChatFormatting.GOLD), false);
		var lines = new LinkedHashMap<String, String>();
		lines.put("help", Messages.english("commands.command_permissions.7f869ab612"));
		lines.put("list", Messages.english("commands.command_permissions.545896415f"));
		lines.put("info", Messages.english("commands.command_permissions.604f720aa6"));
		lines.put("tp", Messages.english("commands.command_permissions.58a0233067"));
		lines.put("tp_force", Messages.english("commands.command_permissions.8ad5e72a40"));
		// Five group actions share one line template, with the subcommand name filled in.
		for (String sub : List.of("list", "info", "worlds", "create", "assign")) lines.put("group." + sub, Messages.english("commands.command_permissions.e018d8f8da", sub));
		lines.put("group.edit", Messages.english("commands.command_permissions.ec99a143d0"));
		lines.put("group.delete", Messages.english("commands.command_permissions.60e2ea37fa"));
		for (String sub : List.of("list", "info", "create", "edit", "assign", "delete"))
			lines.put("inventory.group." + sub, Messages.english("inventory.help." + sub));
		lines.put("world.create", Messages.english("commands.command_permissions.0ca4bac629"));
		lines.put("world.import", Messages.english("commands.command_permissions.a15a0bcb76"));
		lines.put("world.edit", Messages.english("commands.command_permissions.6a6d700b43"));
		lines.put("world.delete", Messages.english("commands.command_permissions.31e50c51ca"));
		lines.put("world.link", Messages.english("portal.help"));
		lines.put("world.load", Messages.english("commands.command_permissions.343fe3b1da"));
		lines.put("world.unload", Messages.english("commands.command_permissions.62cba4a3ce"));
		lines.put("config.reload", Messages.english("commands.command_permissions.20eab8617b"));
		lines.put("config.capacity", Messages.english("capacity.help"));
		lines.forEach((permission, text) -> {
			if (allowed(source, permission) && (!permission.equals("tp_force") || allowed(source, "tp")))
				source.sendSuccess(() -> ChatMessages.text(source, text).withStyle(ChatFormatting.AQUA), false);
		});
		if (allowed(source, "info")) source.sendSuccess(() -> ChatMessages.message(source, "commands.command_permissions.6f36858373").withStyle(ChatFormatting.AQUA), false);
		return 1;
	}

	private static int denied(CommandSourceStack source) {
		return WorldManagerCommands.error(source, Messages.english("commands.command_permissions.f1058ad804"));
	}
}
