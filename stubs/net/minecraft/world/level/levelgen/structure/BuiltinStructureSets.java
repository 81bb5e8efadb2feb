// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.BuiltinStructureSets (keys of the vanilla structure sets); not the game's code.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BuiltinStructureSets {
    public static final ResourceKey<StructureSet> VILLAGES = register("villages");
    public static final ResourceKey<StructureSet> STRONGHOLDS = register("strongholds");

    private BuiltinStructureSets() {
    }

    private static ResourceKey<StructureSet> register(String path) {
        return ResourceKey.create(Registries.STRUCTURE_SET, Identifier.withDefaultNamespace(path));
    }
}
