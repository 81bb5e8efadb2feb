/*
 * Defines the `/limit` command, which shows and edits the policy applied when a world is full,
 * either globally or for one world. The info, set, reset and configure subcommands each take named
 * field arguments. `available` trims the fields offered as values are entered, and `values`
 * supplies suggestions from the current world catalog. `run` parses and checks the arguments, then
 * passes the edit to the bootstrap manager as an asynchronous operation. `info` prints each
 * cause's effective rule. After a successful redirect edit, `portalToWarnings` lists the source
 * worlds whose `portal-to` flag does not reach the target.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldReferenceResolver;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldResolution;
import pl.mc.hazam.multiworldmanager.bootstrap.WorldManagerBootstrap;
import pl.mc.hazam.multiworldmanager.configuration.FullWorldPolicyConfiguration;
import pl.mc.hazam.multiworldmanager.configuration.FullWorldPolicyEdits;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldPortalToRule;

/** The `/limit` command tree; `config.capacity.command` gates custom-command fields. */
final class FullWorldPolicyCommands {
  /**
   * Fields accepted by info and reset: an optional world to scope the policy and an event to pick
   * the cause.
   */
  private static final Set<String> SELECT = Set.of("world", "event");
  private FullWorldPolicyCommands() {}

  /**
   * A bare `/limit info` goes straight to the global view of all causes. Every other branch routes
   * its parsed fields through `run` with the operation name.
   */
  static LiteralArgumentBuilder<CommandSourceStack> node(WorldManagerApi api) {
    return Commands.literal("limit")
        .then(Commands.literal("info").executes(context -> info(context, api, null, "all"))
            .then(fields(api, SELECT).executes(context -> run(context, api, "info"))))
        .then(Commands.literal("set").then(fields(api, FullWorldPolicyEdits.SET_FIELDS)
            .executes(context -> run(context, api, "set"))))
        .then(Commands.literal("reset").then(fields(api, SELECT)
            .executes(context -> run(context, api, "reset"))))
        .then(Commands.literal("configure").then(fields(api, Set.of("max-redirects"))
            .executes(context -> run(context, api, "configure"))));
  }

  /** Visible field graph: redirect and disconnect branches are mutually exclusive. */
  static Set<String> available(Set<String> operationFields, Map<String, String> values) {
    // The set is copied so that removals never touch the caller's set, and insertion order is kept
    // for display. For example, action=redirect-world with location=coordinates keeps target,
    // location and x/y/z, keeps the command fields, and drops message-key and message.
    var fields = new LinkedHashSet<>(operationFields);
    var action = values.get("action");
    if (!"redirect-world".equals(action)) {
      fields.removeAll(Set.of("target", "location", "x", "y", "z"));
    }
    // Custom-command fields stay hidden until an action is chosen, and again when that action is
    // disconnect.
    if (action == null || "disconnect".equals(action)) {
      fields.removeIf(FullWorldPolicyConfiguration::isCommandField);
    }
    if (!"disconnect".equals(action)) {
      fields.removeAll(Set.of("message-key", "message"));
    }
    var location = values.get("location");
    if (!"coordinates".equals(location)) {
      fields.removeAll(Set.of("x", "y", "z"));
    }
    return fields;
  }

  /** Suggested values for a field, given the fields already entered. */
  static List<String> values(WorldCatalog catalog, String field, Map<String, String> values) {
    return switch (field) {
      // Worlds are listed by technical name, case-insensitively sorted and de-duplicated. The
      // world already named as the target is left out, so source and target cannot be suggested as
      // the same world.
      case "world" -> {
        if (catalog == null) yield List.of();
        // Inside this branch the field is always "world", so the key looked up is always "target".
        var other = values.get("world".equals(field) ? "target" : "world");
        var excluded = new WorldReferenceResolver().resolve(catalog, other).world();
        yield catalog.entries().stream()
            .filter(world -> excluded == null || world.id() != excluded.id())
            .map(WorldCatalogEntry::technicalName).distinct()
            .sorted(String.CASE_INSENSITIVE_ORDER).toList();
      }
      // Mirror of the world case: the world already chosen as source is left out of the target
      // list.
      case "target" -> {
        if (catalog == null) yield List.of();
        var excluded = new WorldReferenceResolver().resolve(catalog, values.get("world")).world();
        yield catalog.entries().stream()
            .filter(world -> excluded == null || world.id() != excluded.id())
            .map(WorldCatalogEntry::technicalName).distinct()
            .sorted(String.CASE_INSENSITIVE_ORDER).toList();
      }
      // Events and actions narrow each other, so each list depends on the value already given for
      // the other field.
      case "event" -> FullWorldPolicyEdits.events(values.get("action"));
      case "action" -> FullWorldPolicyEdits.actions(values.get("event"));
      case "location" -> FullWorldPolicyEdits.LOCATIONS;
      case "max-redirects" -> List.of("8", "16", "32");
      case "message-key" -> Messages.catalog("worldrules.").keySet().stream().sorted().toList();
      default -> List.of();
    };
  }

  private static RequiredArgumentBuilder<CommandSourceStack, String> fields(
      WorldManagerApi api, Set<String> allowed) {
    // Field names are described with the English message for each field. All custom-command fields
    // share one description key.
    var builder = NamedCommandArguments.fields(
        values -> available(allowed, values),
        (field, values) -> values(api.snapshot().catalog(), field, values),
        (field, values) -> Messages.english(
            FullWorldPolicyConfiguration.isCommandField(field)
                ? "capacity.field.basic-custom-command" : "capacity.field." + field));
    // Without the command permission, custom-command suggestions are hidden.
    var provider = builder.getSuggestionsProvider();
    // Filters the base provider's result without changing its range. With no context, every
    // suggestion passes through.
    builder.suggests((context, suggestions) -> provider.getSuggestions(context, suggestions)
        .thenApply(base -> new Suggestions(base.getRange(), base.getList().stream()
            .filter(suggestion -> context == null
                || CommandPermissions.allowed(context.getSource(), "config.capacity.command")
                || !suggestion.getText().startsWith("custom-command-")).toList())));
    return builder;
  }

  private static int run(
      CommandContext<CommandSourceStack> context, WorldManagerApi api, String operation) {
    try {
      // Required fields per operation: set needs event and action, configure needs max-redirects,
      // reset needs event, and info needs nothing.
      Set<String> allowed = operation.equals("set") ? FullWorldPolicyEdits.SET_FIELDS
          : operation.equals("configure") ? Set.of("max-redirects") : SELECT;
      Set<String> required = operation.equals("set") ? Set.of("event", "action")
          : operation.equals("configure") ? allowed
              : operation.equals("reset") ? Set.of("event") : Set.of();
      var arguments = NamedCommandArguments.parse(context, allowed, required);
      var manager = manager(api);
      // A world that does not resolve aborts the command through the IllegalArgumentException
      // handler below. With no world given, the edit applies to the global policy.
      WorldCatalogEntry source = arguments.has("world") ? resolve(api, arguments.required("world")) : null;
      String event = arguments.has("event") ? arguments.required("event") : "all";
      // The returned key is not used here. The call is made before branching, so info and the
      // edits both see the same handling of an unknown event.
      FullWorldPolicyEdits.eventKey(event);
      if (operation.equals("info")) {
        return info(context, api, source, event);
      }
      // Only set can carry custom-command fields. Without the permission, no edit is attempted at
      // all.
      if (operation.equals("set") && arguments.values().keySet().stream().anyMatch(FullWorldPolicyConfiguration::isCommandField)
          && !CommandPermissions.allowed(context.getSource(), "config.capacity.command")) {
        return WorldManagerCommands.error(context.getSource(), Messages.english("capacity.command_denied"));
      }
      var values = new LinkedHashMap<>(arguments.values());
      WorldCatalogEntry destination = arguments.has("target") ? resolve(api, arguments.required("target")) : null;
      // The stored target is rewritten to an `id:` reference, so it names the resolved world by
      // its catalog id rather than by the text the user typed.
      if (destination != null) values.put("target", "id:" + destination.id());
      var future = manager.editFullWorldPolicy(source == null ? null : source.id(), event, values,
          operation.equals("reset"), CommandPermissions.actor(context.getSource()));
      // The warning only applies to a redirect edit that names a target, and it is sent only once
      // the edit result reports success.
      if (operation.equals("set") && "redirect-world".equals(arguments.values().get("action")) && destination != null) {
        var commandSource = context.getSource();
        future = future.thenApply(result -> {
          // The future may complete off the server thread, so the catalog read and the chat
          // message are scheduled onto the server. The catalog snapshot is taken there, after the
          // edit.
          if (result.successful()) commandSource.getServer().execute(() -> {
            var catalog = api.snapshot().catalog();
            var affected = portalToWarnings(catalog, source, event, destination);
            if (!affected.isEmpty()) commandSource.sendSuccess(() -> ChatMessages.message(
                commandSource, "capacity.portal_to_warning",
                String.join(", ", affected), destination.technicalName())
                .withStyle(ChatFormatting.YELLOW), false);
          });
          return result;
        });
      }
      // The future, which may be wrapped for the warning, is passed to the shared operation
      // reporter.
      return WorldManagerCommands.operation(context.getSource(), future);
    } catch (IllegalArgumentException exception) {
      return WorldManagerCommands.error(context.getSource(), exception.getMessage());
    }
  }

  /** Lists the source worlds whose `portal-to` rule does not reach the redirect target. */
  static List<String> portalToWarnings(
      WorldCatalog catalog, WorldCatalogEntry source, String event, WorldCatalogEntry target) {
    // Login events are skipped, and so are a missing catalog or target. With no source world,
    // every catalog entry is checked.
    if (catalog == null || target == null || "login".equals(event)) return List.of();
    List<WorldCatalogEntry> sources = source == null ? catalog.entries()
        : catalog.find(source.id()).stream().toList();
    return sources.stream()
        .filter(world -> world.id() != target.id())
        .filter(world -> !WorldPortalToRule.listsDestination(
            world.flags().get("portal-to"), catalog, target.dimensionKey()))
        .map(WorldCatalogEntry::technicalName).sorted(String.CASE_INSENSITIVE_ORDER).toList();
  }

  private static int info(
      CommandContext<CommandSourceStack> context, WorldManagerApi api,
      WorldCatalogEntry source, String event) {
    try {
      // Output order is: heading, max-redirects value, then one block per cause.
      var policy = manager(api).fullWorldPolicy();
      var visibleSource = context.getSource();
      visibleSource.sendSuccess(() -> ChatMessages.message(visibleSource,
          source == null ? "capacity.heading_global" : "capacity.heading_world",
              source == null ? "" : source.technicalName())
              .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
      visibleSource.sendSuccess(() -> ChatMessages.message(visibleSource,
          "capacity.max", policy.maxRedirects()).withStyle(ChatFormatting.AQUA), false);
      for (var cause : FullWorldPolicyConfiguration.Cause.values()) {
        // With an event given, only the cause whose key matches that event's key is printed. "all"
        // prints every cause.
        if (!event.equals("all") && !cause.key.equals(FullWorldPolicyEdits.eventKey(event))) {
          continue;
        }
        // For a world, `policy.rule` gives the rule in effect there. Globally, the default rule
        // for the cause is shown.
        var rule = source == null ? policy.defaults().get(cause.key) : policy.rule(source, cause);
        // Per-world overrides are looked up under the `id:` key first, then under the technical
        // name. The label says "world" only when those overrides contain this cause or `if-full`.
        var sourceRules = source == null ? Map.<String, FullWorldPolicyConfiguration.Rule>of()
            : policy.worlds().getOrDefault("id:" + source.id(), policy.worlds().getOrDefault(
                source.technicalName(), Map.of()));
        String where = source != null && (sourceRules.containsKey(cause.key)
            || sourceRules.containsKey("if-full"))
            ? Messages.english("capacity.source_world") : Messages.english("capacity.source_global");
        var action = switch (rule.action()) {
          // CANCEL is shown as dont-enter for the enter cause and as cancel-tp for every other
          // cause.
          case CANCEL -> cause == FullWorldPolicyConfiguration.Cause.ENTER ? "dont-enter" : "cancel-tp";
          case SAFE_LOCATION -> "tp-safe-location";
          case TEMP_BYPASS -> "temp-bypass";
          case REDIRECT -> "redirect-world";
          case DISCONNECT -> "disconnect";
        };
        visibleSource.sendSuccess(() -> ChatMessages.message(visibleSource, "capacity.rule",
            cause.key, action, ChatMessages.render(visibleSource, where)).withStyle(ChatFormatting.GREEN), false);
        if (rule.action() == FullWorldPolicyConfiguration.Action.REDIRECT) {
          String target = rule.world();
          // An `id:N` target is shown by its technical name when the catalog finds it. A
          // non-numeric or unknown id leaves the raw string unchanged.
          if (target.startsWith("id:") && api.snapshot().catalog() != null) {
            try {
              target = api.snapshot().catalog().find(Integer.parseInt(target.substring(3)))
                  .map(WorldCatalogEntry::technicalName).orElse(target);
            } catch (NumberFormatException ignored) {
            }
          }
          // Copied into an effectively final local so the message lambda can capture it.
          String displayTarget = target;
          visibleSource.sendSuccess(() -> ChatMessages.message(visibleSource, "capacity.target",
              displayTarget).withStyle(ChatFormatting.AQUA), false);
          String location = switch (rule.location()) {
            case DEFAULT_SPAWN -> "default_spawn_location";
            case COORDINATES -> "coordinates";
            case NON_CHANGE_LOCATION -> "non-change-location";
          };
          visibleSource.sendSuccess(() -> ChatMessages.message(visibleSource, "capacity.location",
              location).withStyle(ChatFormatting.AQUA), false);
          if (rule.coordinates() != null) {
            visibleSource.sendSuccess(() -> ChatMessages.message(visibleSource, "capacity.xyz",
                rule.coordinates().x(), rule.coordinates().y(), rule.coordinates().z())
                .withStyle(ChatFormatting.AQUA), false);
          }
        }
        // Commands and their numbers are parallel lists read at the same index, so commandNumbers
        // must be at least as long as commands.
        for (int index = 0; index < rule.commands().size(); index++) {
          int number = rule.commandNumbers().get(index);
          String command = rule.commands().get(index);
          visibleSource.sendSuccess(() -> ChatMessages.message(visibleSource, "capacity.post_command",
              number, command).withStyle(ChatFormatting.LIGHT_PURPLE), false);
        }
        if (rule.action() == FullWorldPolicyConfiguration.Action.DISCONNECT) {
          // A blank literal message means the message key is shown. Otherwise the literal text is
          // printed.
          if (rule.message().isBlank())
            visibleSource.sendSuccess(() -> ChatMessages.message(visibleSource, "capacity.message",
                rule.messageKey()).withStyle(ChatFormatting.AQUA), false);
          else visibleSource.sendSuccess(() -> ChatMessages.message(visibleSource, "capacity.literal_message",
              rule.message()).withStyle(ChatFormatting.AQUA), false);
        }
      }
      // Success count of 1, returned once every block has been sent.
      return 1;
    } catch (IllegalArgumentException exception) {
      return WorldManagerCommands.error(context.getSource(), exception.getMessage());
    }
  }

  private static WorldManagerBootstrap manager(WorldManagerApi api) {
    // Edits and policy reads need the bootstrap implementation. Any other API implementation makes
    // the command fail with the unavailable message.
    if (api instanceof WorldManagerBootstrap manager) return manager;
    throw new IllegalArgumentException(Messages.english("capacity.unavailable"));
  }

  private static WorldCatalogEntry resolve(WorldManagerApi api, String query) {
    if (api.snapshot().catalog() != null) {
      var resolution = new WorldReferenceResolver().resolve(api.snapshot().catalog(), query);
      // Only a FOUND resolution is accepted. Any other status, or a missing catalog, gives the
      // world-missing error.
      if (resolution.status() == WorldResolution.Status.FOUND) return resolution.world();
    }
    throw new IllegalArgumentException(Messages.english("capacity.world_missing"));
  }
}
