// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader; not Fabric's code.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.Person;

/**
 * The mods on the class path, one for every {@code fabric.mod.json} resource.
 *
 * <p>The first {@link #getInstance()} reads the mods through the calling thread's context class
 * loader (a launcher sets it to the loader its mod classes come from) and loads entrypoint classes
 * through the same loader. Dependencies are not checked.</p>
 */
public final class FabricLoader {
    /** System property naming the config directory; unset, it is {@code config} in the working directory. */
    public static final String CONFIG_DIR_PROPERTY = "fabric.configDir";

    private static FabricLoader instance;

    private final ClassLoader classLoader;
    private final Map<String, Mod> mods = new LinkedHashMap<>();

    private FabricLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
        try {
            for (URL url : Collections.list(classLoader.getResources("fabric.mod.json"))) {
                Mod mod = Mod.read(url);
                if (mods.putIfAbsent(mod.id(), mod) != null) {
                    throw new IllegalStateException("Mod " + mod.id() + " is on the class path twice: " + url);
                }
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot list fabric.mod.json resources", failure);
        }
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            instance = new FabricLoader(loader != null ? loader : FabricLoader.class.getClassLoader());
        }
        return instance;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** Read on every call, so a test may point the property elsewhere between servers. */
    public Path getConfigDir() {
        return Path.of(System.getProperty(CONFIG_DIR_PROPERTY, "config")).toAbsolutePath();
    }

    /** The entrypoints declared under {@code key}, in class-path order of the mods, then declaration order. */
    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> result = new ArrayList<>();
        for (Mod mod : mods.values()) {
            for (String className : mod.entrypoints().getOrDefault(key, List.of())) {
                result.add(new Entrypoint<>(mod, className, type, classLoader));
            }
        }
        return result;
    }

    /** A mod read from its {@code fabric.mod.json}; it is its own container and metadata. */
    private record Mod(String id, String name, String version, List<String> authors,
            Map<String, List<String>> entrypoints) implements ModContainer, ModMetadata {

        static Mod read(URL url) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                String id = json.get("id").getAsString();
                List<String> authors = new ArrayList<>();
                if (json.has("authors")) {
                    // An author is a plain name or an object with a name.
                    json.getAsJsonArray("authors").forEach(author -> authors.add(text(author, "name")));
                }
                Map<String, List<String>> entrypoints = new LinkedHashMap<>();
                if (json.has("entrypoints")) {
                    // An entry is a class name or an object whose value is one.
                    json.getAsJsonObject("entrypoints").entrySet().forEach(entry -> {
                        List<String> classes = new ArrayList<>();
                        entry.getValue().getAsJsonArray().forEach(value -> classes.add(text(value, "value")));
                        entrypoints.put(entry.getKey(), List.copyOf(classes));
                    });
                }
                return new Mod(id, json.has("name") ? json.get("name").getAsString() : id,
                        json.get("version").getAsString(), List.copyOf(authors), entrypoints);
            } catch (IOException | RuntimeException failure) {
                throw new IllegalStateException("Cannot read " + url, failure);
            }
        }

        private static String text(JsonElement element, String field) {
            return element.isJsonObject() ? element.getAsJsonObject().get(field).getAsString() : element.getAsString();
        }

        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Version getVersion() {
            return () -> version;
        }

        @Override
        public Collection<Person> getAuthors() {
            return authors.stream().<Person>map(author -> () -> author).toList();
        }
    }

    private static final class Entrypoint<T> implements EntrypointContainer<T> {
        private final Mod provider;
        private final String className;
        private final Class<T> type;
        private final ClassLoader classLoader;
        private T instance;

        Entrypoint(Mod provider, String className, Class<T> type, ClassLoader classLoader) {
            this.provider = provider;
            this.className = className;
            this.type = type;
            this.classLoader = classLoader;
        }

        @Override
        public synchronized T getEntrypoint() {
            if (instance == null) {
                try {
                    instance = type.cast(Class.forName(className, true, classLoader)
                            .getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException | ClassCastException failure) {
                    throw new IllegalStateException("Cannot create entrypoint " + className
                            + " of mod " + provider.id(), failure);
                }
            }
            return instance;
        }

        @Override
        public ModContainer getProvider() {
            return provider;
        }
    }
}
