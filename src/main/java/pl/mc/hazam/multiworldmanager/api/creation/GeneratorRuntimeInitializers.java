/*
 * Keeps a process-wide registry from generator id strings to initializer callbacks. register fills
 * it and initialize looks an id up and runs its callback with the server, world key, level stem
 * and seed. Registration is first-come, so a second register for the same id throws and each id
 * keeps at most one initializer. The concurrent map lets registration and lookup run from
 * different threads.
 */
package pl.mc.hazam.multiworldmanager.api.creation;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class GeneratorRuntimeInitializers {
    private static final Map<String, Initializer> INITIALIZERS = new ConcurrentHashMap<>();

    private GeneratorRuntimeInitializers() {
    }

    @FunctionalInterface
    public interface Initializer {
        void initialize(Context context) throws Exception;
    }

    public record Context(MinecraftServer server, ResourceKey<Level> world, LevelStem stem, long seed) {
    }

    public static void register(String generatorId, Initializer initializer) {
        // The parse is done only to validate the id, and its result is discarded, so a malformed
        // id fails before anything is stored.
        Identifier.parse(generatorId);
        // putIfAbsent checks and inserts in one atomic step. A null initializer is rejected before
        // insertion.
        if (INITIALIZERS.putIfAbsent(generatorId, Objects.requireNonNull(initializer)) != null)
            throw new IllegalArgumentException(Messages.english("messages.generator_runtime_initializers.f9305d1f55", generatorId));
    }

    /**
     * Returns false when no initializer is registered for the id, and any exception the
     * initializer throws propagates to the caller.
     */
    public static boolean initialize(String generatorId, Context context) throws Exception {
        Initializer initializer = INITIALIZERS.get(generatorId);
        if (initializer == null) return false;
        initializer.initialize(context);
        return true;
    }
}
