/*
 * Keeps a per-thread chain of generation scopes. enter stores a new context in a ThreadLocal and
 * remembers the one it replaced, and close restores that one. select consults the innermost
 * context to swap a spawned entity type for a random entry from the configured mob list. Scopes
 * must be closed in reverse order of entry on the same thread, as try-with-resources does.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import pl.mc.hazam.multiworldmanager.api.generator.ObjectGenerationSettings;

/** Thread-local generation spawner scope; absence means native spawning. */
public final class GenerationSpawnerContext implements AutoCloseable {
    private static final ThreadLocal<GenerationSpawnerContext> CURRENT = new ThreadLocal<>();

    /**
     * Field initializers run before the constructor body stores this instance, so this captures
     * the outer scope for close to restore.
     */
    private final GenerationSpawnerContext previous = CURRENT.get();
    public final ResourceKey<Level> dimension;
    public final ObjectGenerationSettings settings;
    public final BlockPos origin;
    public final RandomSource random;

    private GenerationSpawnerContext(ResourceKey<Level> dimension, ObjectGenerationSettings settings,
            BlockPos origin, RandomSource random) {
        this.dimension = dimension;
        this.settings = settings;
        this.origin = origin;
        this.random = random;
        CURRENT.set(this);
    }

    public static GenerationSpawnerContext enter(ResourceKey<Level> dimension, ObjectGenerationSettings settings,
            BlockPos origin) {
        // Without a supplied random source, a fixed seed is used.
        return enter(dimension, settings, origin, RandomSource.create(0));
    }

    public static GenerationSpawnerContext enter(ResourceKey<Level> dimension, ObjectGenerationSettings settings,
            BlockPos origin, RandomSource random) {
        return new GenerationSpawnerContext(dimension, settings, origin, random);
    }

    public static GenerationSpawnerContext current() {
        return CURRENT.get();
    }

    /**
     * Keeps the original type when no scope is active, when a non-null level belongs to another
     * dimension, or when the mob list is empty; a null level skips the dimension check. With mobs
     * [a, b, c], nextInt(3) picks the index of the id that is parsed and looked up.
     */
    public static EntityType<?> select(EntityType<?> original, Level level, RandomSource random) {
        GenerationSpawnerContext context = CURRENT.get();
        if (context == null || level != null && !context.dimension.equals(level.dimension())
                || context.settings.mobs().isEmpty()) {
            return original;
        }
        List<String> ids = context.settings.mobs();
        return BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(ids.get(random.nextInt(ids.size()))));
    }

    @Override
    public void close() {
        // For the outermost scope the thread's slot is removed rather than set to null.
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(previous);
        }
    }
}
