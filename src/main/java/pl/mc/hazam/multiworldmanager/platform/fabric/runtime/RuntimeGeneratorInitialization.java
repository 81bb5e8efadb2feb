/*
 * Seeds a world's chunk generator after its level stem exists, but only for worlds with an active
 * runtime definition. initialize finds the generator's type id by encoding the generator to JSON,
 * then offers it to the registered GeneratorRuntimeInitializers handlers. If no handler takes it,
 * initialize calls a reflective initProvider(long) on the biome source and on the generator. If
 * either accepts the seed, a RandomState is built and one noise biome is sampled. Any exception is
 * rethrown as an IllegalStateException naming the type id and the world.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import com.mojang.serialization.JsonOps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

import pl.mc.hazam.multiworldmanager.api.creation.GeneratorRuntimeInitializers;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class RuntimeGeneratorInitialization {
    private RuntimeGeneratorInitialization() {}

    public static void initialize(MinecraftServer server, ResourceKey<Level> world, LevelStem stem) {
        var active = RuntimeWorldDefinitions.active(server, world);
        if (active == null) {
            return;
        }
        // The seed is taken from the active definition's own options.
        long seed = active.settings().options().seed();
        var generator = stem.generator();
        // The encoded JSON's "type" field is the generator's codec id, used both to pick a handler
        // and in error messages.
        String id = ChunkGenerator.CODEC
            .encodeStart(RegistryOps.create(JsonOps.INSTANCE, server.registryAccess()), generator)
            .getOrThrow()
            .getAsJsonObject()
            .get("type")
            .getAsString();
        try {
            // A true result means a registered handler took over, so the reflective path is
            // skipped.
            if (GeneratorRuntimeInitializers.initialize(
                id,
                new GeneratorRuntimeInitializers.Context(server, world, stem, seed)
            )) {
                return;
            }
            boolean initialized = initializeSeededProvider(generator.getBiomeSource(), seed);
            // Uses |= rather than || so the generator is still initialized when the biome source
            // already accepted the seed.
            initialized |= initializeSeededProvider(generator, seed);
            if (initialized) {
                // Generators that are not noise-based build the RandomState from
                // NoiseGeneratorSettings.dummy().
                NoiseGeneratorSettings settings = generator instanceof NoiseBasedChunkGenerator noise
                    ? noise.generatorSettings().value()
                    : NoiseGeneratorSettings.dummy();
                RandomState random = RandomState.create(
                    settings,
                    server.registryAccess().lookupOrThrow(Registries.NOISE),
                    seed
                );
                // The sampled biome is discarded; only the call's side effects, or an exception it
                // throws, matter.
                generator.getBiomeSource().getNoiseBiome(0, 0, 0, random.sampler());
            }
        } catch (Exception failure) {
            throw new IllegalStateException(
                Messages.english(
                    "messages.runtime_generator_initialization.145d5a21c5",
                    id,
                    world.identifier(),
                    failure.getMessage()
                ),
                failure
            );
        }
    }

    // Invokes a public instance initProvider(long) when the provider declares one.
    static boolean initializeSeededProvider(Object provider, long seed) throws Exception {
        Method method;
        try {
            // getMethod finds only public methods, inherited ones included; a provider without one
            // yields false.
            method = provider.getClass().getMethod("initProvider", long.class);
        } catch (NoSuchMethodException absent) {
            return false;
        }
        // A static method, or one that returns a value, is not treated as an initializer.
        if (
            method.getReturnType() != void.class
            || Modifier.isStatic(method.getModifiers())
        ) {
            return false;
        }
        try {
            method.invoke(provider, seed);
        } catch (InvocationTargetException failure) {
            // Unwraps the reflection wrapper so the provider's own exception or error propagates;
            // any other cause, including none, rethrows the wrapper itself.
            if (failure.getCause() instanceof Exception cause) {
                throw cause;
            }
            if (failure.getCause() instanceof Error error) {
                throw error;
            }
            throw failure;
        }
        return true;
    }
}
