package pl.mc.hazam.multiworldmanager.modules.localization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Renders message keys. No text ships with the mod: the canonical English form of a key is the
 * key itself, followed by ": " and its arguments joined with ", ". An administrator may supply a
 * language file in the configuration directory, a flat YAML (or JSON) map of key to template in
 * which {0}, {1} and so on stand for the arguments.
 */
public final class Messages {
    private static final Logger LOG = LoggerFactory.getLogger("HazamMultiworldMenager");
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)}");
    /** Recent canonical renderings with arguments, so localize can find their key and arguments again. */
    private static final int RECENT_LIMIT = 1024;
    private static final Map<String, Rendered> RECENT = new LinkedHashMap<>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Rendered> eldest) {
            return size() > RECENT_LIMIT;
        }
    };
    /** Replaced as a whole, so readers see either the old or the new catalogue. */
    private static volatile Map<String, String> templates = Map.of();

    private record Rendered(String key, String[] arguments) {}

    private Messages() {}

    /** The canonical rendering; it never depends on a loaded language file. */
    public static String english(String key, Object... args) {
        if (args == null || args.length == 0) return key;
        String[] values = new String[args.length];
        for (int index = 0; index < args.length; index++) values[index] = String.valueOf(args[index]);
        String rendered = key + ": " + String.join(", ", values);
        // Only remembered while a language file is loaded, since only then can localize use it.
        if (!templates.isEmpty()) {
            synchronized (RECENT) {
                RECENT.put(rendered, new Rendered(key, values));
            }
        }
        return rendered;
    }

    /** The administrator's template for the key when one is loaded, otherwise the English form. */
    public static String text(String key, Object... args) {
        String template = templates.get(key);
        if (template == null) return english(key, args);
        Object[] values = args == null ? new Object[0] : args;
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder text = new StringBuilder();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            matcher.appendReplacement(text, Matcher.quoteReplacement(
                    index < values.length ? String.valueOf(values[index]) : matcher.group()));
        }
        return matcher.appendTail(text).toString();
    }

    /**
     * Turns canonical text into the loaded language. Each line is matched whole, or from a ": "
     * onwards, so "groups.worlds.5: key: 7" keeps its path prefix; unmatched text is unchanged.
     */
    public static String localize(String canonical) {
        if (canonical == null || templates.isEmpty()) return canonical;
        List<String> lines = new ArrayList<>();
        for (String line : canonical.split("\n", -1)) lines.add(localizeLine(line));
        return String.join("\n", lines);
    }

    /** Console and command blocks get the canonical text unchanged. */
    public static String console(String canonical) {
        return canonical;
    }

    /**
     * Replaces the active catalogue. A null or blank name means English only. The file must lie
     * inside the configuration directory; a missing, escaping or unreadable file is logged and
     * leaves English only. Never throws.
     */
    public static void load(Path configurationDirectory, String languageFile) {
        if (languageFile == null || languageFile.isBlank()) {
            templates = Map.of();
            return;
        }
        try {
            Path root = configurationDirectory.toAbsolutePath().normalize();
            Path file = root.resolve(languageFile).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                    || !file.toRealPath().startsWith(root.toRealPath())) {
                templates = Map.of();
                LOG.warn("LANGUAGE file={} not found inside {}; using English keys", languageFile, root);
                return;
            }
            Object document;
            try (InputStream input = Files.newInputStream(file)) {
                document = new Yaml(new SafeConstructor(new LoaderOptions())).load(input);
            }
            if (!(document instanceof Map<?, ?> entries)) {
                throw new IllegalArgumentException("expected a map of message keys to templates");
            }
            Map<String, String> loaded = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : entries.entrySet()) {
                if (!(entry.getKey() instanceof String key) || !(entry.getValue() instanceof String template)) {
                    throw new IllegalArgumentException("every key and template must be a string: " + entry.getKey());
                }
                loaded.put(key, template);
            }
            templates = Collections.unmodifiableMap(loaded);
            LOG.info("LANGUAGE file={} templates={}", languageFile, loaded.size());
        } catch (IOException | RuntimeException failure) {
            templates = Map.of();
            LOG.warn("LANGUAGE file={} unreadable; using English keys; reason={}", languageFile, failure.getMessage());
        }
    }

    /** Loaded templates whose key starts with the prefix, in file order. */
    public static Map<String, String> catalog(String prefix) {
        Map<String, String> result = new LinkedHashMap<>();
        templates.forEach((key, template) -> {
            if (key.startsWith(prefix)) result.put(key, template);
        });
        return Collections.unmodifiableMap(result);
    }

    /** A new deep copy of maps and lists with every string value localized; keys stay as they are. */
    public static Object presentation(Object document) {
        if (document instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            map.forEach((key, value) -> copy.put(key, presentation(value)));
            return copy;
        }
        if (document instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            list.forEach(value -> copy.add(presentation(value)));
            return copy;
        }
        return document instanceof String text ? localize(text) : document;
    }

    private static String localizeLine(String line) {
        int start = 0;
        while (true) {
            String localized = localizeWhole(line.substring(start));
            if (localized != null) return line.substring(0, start) + localized;
            int next = line.indexOf(": ", start);
            if (next < 0) return line;
            start = next + 2;
        }
    }

    private static String localizeWhole(String text) {
        if (templates.containsKey(text)) return text(text);
        Rendered rendered;
        synchronized (RECENT) {
            rendered = RECENT.get(text);
        }
        return rendered != null && templates.containsKey(rendered.key())
                ? text(rendered.key(), (Object[]) rendered.arguments()) : null;
    }
}
