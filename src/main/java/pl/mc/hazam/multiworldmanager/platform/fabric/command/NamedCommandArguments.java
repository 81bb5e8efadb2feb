/*
 * Builds one greedy "fields" argument that holds "key:value" pairs and parses it into NamedOptions
 * limited to the allowed and required keys. Suggestions depend on the text typed so far. While a
 * key is being typed, unused key names are offered with required keys first. Once "key:" is
 * present, values for that key are offered. The final suggestion list is re-sorted so that
 * required keys come before optional ones.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Brigadier builders for allow-listed named command fields. */
final class NamedCommandArguments {
    private NamedCommandArguments() {
    }

    static RequiredArgumentBuilder<CommandSourceStack, String> fields(
        Set<String> allowed,
        Function<String, List<String>> values) {
        // In this overload the allowed set does not depend on typed values, and every key shares
        // one description message formatted with the key's name.
        return fields(ignored -> allowed, (name, context) -> values.apply(name),
            (name, context) -> Messages.english("commands.named_command_arguments.a231884c95", name));
    }

    static RequiredArgumentBuilder<CommandSourceStack, String> fields(
        Function<Map<String, String>, Set<String>> allowed,
        BiFunction<String, Map<String, String>, List<String>> values,
        BiFunction<String, Map<String, String>, String> descriptions) {
        // No key is marked as required.
        return fields(allowed, values, descriptions, (name, context) -> false);
    }

    static RequiredArgumentBuilder<CommandSourceStack, String> fields(
        Function<Map<String, String>, Set<String>> allowed,
        BiFunction<String, Map<String, String>, List<String>> values,
        BiFunction<String, Map<String, String>, String> descriptions,
        BiPredicate<String, Map<String, String>> required) {
        // A greedy string consumes the rest of the input, so this argument has to be the last one
        // in its command.
        return Commands.argument("fields", StringArgumentType.greedyString())
            .suggests((context, builder) -> suggest(builder, allowed, values, descriptions, required));
    }

    static NamedOptions parse(CommandContext<CommandSourceStack> context, Set<String> allowed, Set<String> required) {
        return NamedOptions.parse(StringArgumentType.getString(context, "fields"), allowed, required);
    }

    static CompletableFuture<Suggestions> suggest(
        SuggestionsBuilder original,
        Function<Map<String, String>, Set<String>> available,
        BiFunction<String, Map<String, String>, List<String>> values,
        BiFunction<String, Map<String, String>, String> descriptions) {
        return suggest(original, available, values, descriptions, (name, context) -> false);
    }

    private static CompletableFuture<Suggestions> suggest(
        SuggestionsBuilder original,
        Function<Map<String, String>, Set<String>> available,
        BiFunction<String, Map<String, String>, List<String>> values,
        BiFunction<String, Map<String, String>, String> descriptions,
        BiPredicate<String, Map<String, String>> required) {
        // completion locates the token under the cursor, and context maps the keys already fully
        // entered to their values, so the available keys and their values can depend on them.
        NamedOptions.Completion completion = NamedOptions.completion(original.getRemaining());
        Map<String, String> context = NamedOptions.completedValues(original.getRemaining());
        Set<String> allowed = available.apply(context);
        // Offsetting the builder to the token's start makes each suggestion replace only the
        // current token.
        SuggestionsBuilder builder = original.createOffset(original.getStart() + completion.start());
        String key = completion.key();
        if (key == null) {
            // In key mode, the suggestions are keys not yet used that start with the lower-cased
            // fragment, ordered required first and then alphabetically. Each one inserts "key:",
            // and its tooltip is the required marker for required keys followed by the
            // description.
            String prefix = completion.fragment().toLowerCase(Locale.ROOT);
            allowed.stream()
                .filter(name -> !completion.usedKeys().contains(name))
                .filter(name -> name.startsWith(prefix))
                .sorted(Comparator.<String, Integer>comparing(name -> required.test(name, context) ? 0 : 1)
                    .thenComparing(name -> name))
                .forEach(name -> builder.suggest(name + ":", new LiteralMessage(
                    (required.test(name, context)
                        ? Messages.text("commands.named_command_arguments.8c81aa35e1") : "")
                        + Messages.localize(descriptions.apply(name, context)))));
        } else if (allowed.contains(key) && !completion.usedKeys().contains(key)) {
            // Values are offered only for an allowed, unused key. The partial map adds the value
            // typed so far, values are matched case-insensitively, and the list is capped at 100.
            String prefix = completion.valuePrefix().toLowerCase(Locale.ROOT);
            Map<String, String> partial = new HashMap<>(context);
            partial.put(key, completion.valuePrefix());
            values.apply(key, Map.copyOf(partial)).stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix))
                .limit(100)
                .forEach(value -> builder.suggest(
                    key + ":" + NamedOptions.quote(value),
                    new LiteralMessage(Messages.localize(descriptions.apply(key, context)))));
        }
        // The builder's output is re-sorted so required keys lead. For example, with a required
        // "name" and an optional "page", an empty fragment yields "name:" before "page:".
        return builder.buildFuture().thenApply(suggestions -> new Suggestions(
            suggestions.getRange(),
            suggestions.getList().stream()
                .sorted(Comparator.<Suggestion, Integer>comparing(suggestion ->
                        required.test(suggestion.getText().split(":", 2)[0], context) ? 0 : 1)
                    .thenComparing(Suggestion::getText))
                .toList()));
    }
}
