/*
 * Parses a command's free-text arguments of the form `key:value key:"quoted value"` into an
 * immutable map, and supports tab completion of the same text. `parse` splits the input with
 * `tokens`, unquotes each value with `decode`, and checks keys against the allowed and required
 * sets, throwing `IllegalArgumentException` with a localized message on the first problem.
 * `completion` and `completedValues` scan input that may still be half-typed: they separate the
 * fragment under the cursor from the finished tokens before it and tolerate unclosed quotes.
 * `quote` produces text that `decode` turns back into the original value.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

final class NamedOptions {

    /**
     * Keys are lower-cased by `parse`; the copy is unmodifiable, and its iteration order is not
     * guaranteed to follow the input.
     */
    private final Map<String, String> values;

    private NamedOptions(Map<String, String> values) {
        this.values = Map.copyOf(values);
    }

    static NamedOptions parse(String input, Set<String> allowed, Set<String> required) {
        // With a predicate that is always false, only keys in `allowed` pass.
        return parse(input, allowed, required, key -> false);
    }

    static NamedOptions parse(
            String input,
            Set<String> allowed,
            Set<String> required,
            Predicate<String> additional
    ) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String token : tokens(input, false)) {
            int colon = token.indexOf(':');
            // Rejects tokens without a colon (`world`) and tokens with an empty key (`:x`).
            if (colon < 1) {
                throw new IllegalArgumentException(
                        Messages.english("commands.named_options.b6b66c4f70", token));
            }
            // Keys are case-insensitive, so `FROM:a from:b` is reported as a duplicate; values
            // keep their case.
            String key = token.substring(0, colon).toLowerCase(Locale.ROOT);
            if (!allowed.contains(key) && !additional.test(key)) {
                throw new IllegalArgumentException(Messages.english(
                        "commands.named_options.9e29320b7d",
                        key,
                        String.join(", ", allowed)));
            }
            if (result.containsKey(key)) {
                throw new IllegalArgumentException(
                        Messages.english("commands.named_options.23f82154a1", key));
            }
            // Only the first colon splits the token, so `scale:1:8` gives key `scale` and value
            // `1:8`.
            String value = decode(token.substring(colon + 1));
            // Catches both `from:` and `from:""`, since decoding happens first.
            if (value.isBlank()) {
                throw new IllegalArgumentException(
                        Messages.english("commands.named_options.3130ddbf97", key));
            }
            result.put(key, value);
        }

        // Sorted so the error lists missing keys in a stable order whatever the set's iteration
        // order.
        List<String> missing = required.stream()
                .filter(key -> !result.containsKey(key))
                .sorted()
                .toList();
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException(Messages.english(
                    "commands.named_options.e318b54360",
                    String.join(", ", missing)));
        }
        return new NamedOptions(result);
    }

    String required(String key) {
        return values.get(key);
    }

    String optional(String key) {
        return values.get(key);
    }

    boolean has(String key) {
        return values.containsKey(key);
    }

    Map<String, String> values() {
        return values;
    }

    /**
     * Gives the decoded key/value pairs typed before the fragment under the cursor, so suggestions
     * can depend on earlier fields; e.g. `from:lobby to:x` yields only `from=lobby`.
     */
    static Map<String, String> completedValues(String input) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        // Everything from the completion start onward is still being typed and is left out.
        String committed = input.substring(0, completion(input).start());
        for (String token : tokens(committed, true)) {
            int colon = token.indexOf(':');
            if (colon < 1) continue;
            try {
                values.put(token.substring(0, colon).toLowerCase(Locale.ROOT),
                        decode(token.substring(colon + 1)));
            } catch (IllegalArgumentException ignored) {
                // Malformed fragments are reported when Enter executes the command.
            }
        }
        // A later duplicate key overwrites the earlier one here instead of raising an error.
        return Map.copyOf(values);
    }

    /**
     * Finds where the last token begins by tracking unquoted whitespace; a space inside an open
     * quote does not move `start`. For `from:a to:"my w`, the quote is still open at the last
     * space, so the fragment is `to:"my w` and `from` is the used key.
     */
    static Completion completion(String input) {
        int start = 0;
        char quote = 0;
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            // Preserve the quoted parser's escape rule: only an open quote makes
            // backslash special; an unquoted backslash remains a normal value character.
            if (quote != 0 && ch == '\\' && i + 1 < input.length()) {
                // Skips the escaped character, so `\"` inside quotes does not close the quote.
                i++;
            } else if (ch == quote) {
                quote = 0;
            } else if (quote == 0 && (ch == '"' || ch == '\'')) {
                quote = ch;
            } else if (quote == 0 && Character.isWhitespace(ch)) {
                start = i + 1;
            }
        }
        Set<String> used = new LinkedHashSet<>();
        // Unclosed quotes are tolerated here because only text before the fragment is split.
        for (String token : tokens(input.substring(0, start), true)) {
            int colon = token.indexOf(':');
            if (colon > 0) {
                used.add(token.substring(0, colon).toLowerCase(Locale.ROOT));
            }
        }
        return new Completion(start, input.substring(start), used);
    }

    record Completion(int start, String fragment, Set<String> usedKeys) {
        Completion {
            usedKeys = Set.copyOf(usedKeys);
        }

        String key() {
            int colon = fragment.indexOf(':');
            // Returns null while the user is still typing the key, before any colon.
            return colon < 0 ? null : fragment.substring(0, colon).toLowerCase(Locale.ROOT);
        }

        String valuePrefix() {
            int colon = fragment.indexOf(':');
            if (colon < 0) return "";
            String value = fragment.substring(colon + 1);
            // Strips only the opening quote, without unescaping, so `to:"my w` gives the prefix
            // `my w`.
            return value.startsWith("\"") || value.startsWith("'") ? value.substring(1) : value;
        }
    }

    static String quote(String value) {
        // Bare values are returned unchanged; a value containing a space or either quote is
        // wrapped in double quotes. E.g. `it's` becomes `"it's"`, and `a"b` becomes `"a\"b"`.
        if (value.indexOf(' ') < 0 && value.indexOf('"') < 0 && value.indexOf('\'') < 0) {
            return value;
        }
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String decode(String raw) {
        if (raw.isEmpty()) return "";
        char first = raw.charAt(0);
        // Unquoted values are taken literally, backslashes included.
        if (first != '"' && first != '\'') return raw;
        // The closing quote must match the opening one, so a lone `"` or `"abc'` is rejected.
        if (raw.length() < 2 || raw.charAt(raw.length() - 1) != first) {
            throw new IllegalArgumentException(
                    Messages.english("commands.named_options.eca20e4067"));
        }

        StringBuilder value = new StringBuilder();
        for (int i = 1; i < raw.length() - 1; i++) {
            char ch = raw.charAt(i);
            // A backslash escapes only the matching quote or another backslash, and never the
            // closing quote itself; `"a\nb"` keeps the backslash and the `n`.
            if (ch == '\\' && i + 1 < raw.length() - 1
                    && (raw.charAt(i + 1) == first || raw.charAt(i + 1) == '\\')) {
                value.append(raw.charAt(++i));
            } else {
                value.append(ch);
            }
        }
        return value.toString();
    }

    /**
     * Splits on whitespace outside quotes; quote characters and escapes stay in the tokens for
     * `decode` to handle.
     */
    private static List<String> tokens(String input, boolean allowUnclosedQuote) {
        List<String> result = new ArrayList<>();
        int start = -1;
        char quote = 0;

        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (start < 0) {
                // Leading and repeated whitespace between tokens produces no empty tokens.
                if (Character.isWhitespace(ch)) continue;
                start = i;
            }

            if (quote != 0 && ch == '\\' && i + 1 < input.length()) {
                i++;
            } else if (ch == quote) {
                quote = 0;
            } else if (quote == 0 && (ch == '"' || ch == '\'')) {
                quote = ch;
            } else if (quote == 0 && Character.isWhitespace(ch)) {
                result.add(input.substring(start, i));
                start = -1;
            }
        }
        // Strict parsing rejects an open quote at the end of input; the completion paths pass true
        // to accept it.
        if (quote != 0 && !allowUnclosedQuote) {
            throw new IllegalArgumentException(
                    Messages.english("commands.named_options.2324c1e094"));
        }
        // Adds the final token, which has no whitespace after it.
        if (start >= 0) {
            result.add(input.substring(start));
        }
        return result;
    }
}
