/*
 * Registers the plots chunk generator codec in the built-in chunk generator registry under a fixed
 * identifier, and does nothing if that identifier is already registered.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.generator;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class GeneratorTypes {
    private GeneratorTypes() {}

    public static synchronized void register() {
        Identifier id = Identifier.parse("multiworld_hazam_manager:plots");
        if (!BuiltInRegistries.CHUNK_GENERATOR.containsKey(id))
            Registry.register(BuiltInRegistries.CHUNK_GENERATOR, id, PlotsChunkGenerator.CODEC);
    }
}
