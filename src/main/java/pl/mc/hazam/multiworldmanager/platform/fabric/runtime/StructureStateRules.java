/*
 * Contract with hazam$-prefixed methods: callers hand an object a list of structure-set holders
 * and a per-structure biome-set map, then ask it for the biome set of a single structure.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public interface StructureStateRules {
    void hazam$configureStructures(
            List<Holder<StructureSet>> structureSets,
            Map<Structure, HolderSet<Biome>> biomesByStructure
    );

    HolderSet<Biome> hazam$structureBiomes(Structure structure);
}
