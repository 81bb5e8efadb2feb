/*
 * Decides whether natural spawning is allowed in a level by finding the level's dimension in the
 * current world catalog and checking that entry's flags through WorldSpawningRule. Both checks
 * allow spawning when there is no manager API, no catalog or no matching entry. category turns a
 * MobCategory into the flag name that both these checks and VanillaSpawnMobs use.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.worldrules;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldSpawningRule;

public final class NaturalSpawnRules {
    private NaturalSpawnRules() {
    }

    public static String category(MobCategory category) {
        // The switch covers every enum constant and gives each one flag name, so CREATURE becomes
        // "animal".
        return switch (category) {
            case MONSTER -> "monster";
            case CREATURE -> "animal";
            case WATER_CREATURE -> "water_animal";
            case WATER_AMBIENT -> "water_ambient";
            case UNDERGROUND_WATER_CREATURE -> "water_underground_creature";
            case AMBIENT -> "ambient";
            case AXOLOTLS -> "axolotl";
            case MISC -> "misc";
        };
    }

    public static boolean allowed(ServerLevel level, MobCategory category) {
        WorldCatalogEntry world = world(level);
        String name = category(category);
        // Along with the category name, this passes the vanilla mob ids listed for that category
        // by VanillaSpawnMobs.
        return world == null
                || WorldSpawningRule.categoryEnabled(world.flags(), name, VanillaSpawnMobs.category(name));
    }

    public static boolean allowed(ServerLevel level, EntityType<?> type) {
        WorldCatalogEntry world = world(level);
        if (world == null) {
            return true;
        }
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
        String category = category(type.getCategory());
        // Vanilla mobs are also checked against their own id. Any other type is checked only by
        // its category.
        return VanillaSpawnMobs.types().containsKey(id)
                ? WorldSpawningRule.enabled(world.flags(), category, id)
                : WorldSpawningRule.enabled(world.flags(), category);
    }

    private static WorldCatalogEntry world(ServerLevel level) {
        WorldManagerApi api = WorldManagers.current().orElse(null);
        WorldCatalog catalog = api == null ? null : api.snapshot().catalog();
        // Entries are looked up by the dimension identifier string, for example
        // "minecraft:overworld".
        return catalog == null ? null : catalog.findDimension(level.dimension().identifier().toString()).orElse(null);
    }
}
