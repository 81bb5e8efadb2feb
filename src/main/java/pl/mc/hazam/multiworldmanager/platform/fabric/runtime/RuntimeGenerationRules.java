/*
 * Checks object-generation settings against the running server. validate confirms each biome id
 * exists in the biome registry, then passes the mob list to validateMobs. heights checks the
 * settings' Y range against a dimension type. Failures surface as IllegalArgumentException, or as
 * whatever getOrThrow raises for an unknown biome.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.dimension.DimensionType;

import pl.mc.hazam.multiworldmanager.api.generator.ObjectGenerationSettings;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class RuntimeGenerationRules {
    private RuntimeGenerationRules() {}

    public static void validateMobs(
        MinecraftServer server,
        List<String> mobs
    ) {
        // Each mob id must be registered and summonable, and must create a Mob when spawned as if
        // by a spawner. The first failing id throws, and later ids are not checked.
        for (String id : mobs) {
            var key = Identifier.parse(id);
            if (!BuiltInRegistries.ENTITY_TYPE.containsKey(key)) {
                throw new IllegalArgumentException(
                    Messages.english("messages.runtime_generation_rules.bf2a2eb3b8", id)
                );
            }
            var type = BuiltInRegistries.ENTITY_TYPE.getValue(key);
            if (type == null || !type.canSummon()) {
                throw new IllegalArgumentException(
                    Messages.english("messages.runtime_generation_rules.bebc3fae51", id)
                );
            }
            // While the overworld is not loaded, the Mob check is skipped and the id passes on the
            // two earlier checks alone.
            if (
                server.overworld() == null ||
                type.create(
                    server.overworld(),
                    new EntitySpawnRequest(
                        EntitySpawnReason.SPAWNER,
                        true
                    )
                ) instanceof Mob
            ) {
                continue;
            }
            throw new IllegalArgumentException(
                Messages.english("messages.runtime_generation_rules.ec4932168d", id)
            );
        }
    }

    public static void validate(MinecraftServer server, ObjectGenerationSettings settings) {
        var biomes = server.registryAccess().lookupOrThrow(Registries.BIOME);
        settings.biomes().forEach(id -> {
            var key = ResourceKey.create(Registries.BIOME, Identifier.parse(id));
            biomes.getOrThrow(key);
        });
        validateMobs(server, settings.mobs());
    }

    public static void heights(DimensionType type, ObjectGenerationSettings settings) {
        // Runs only when minY is set. The allowed range is type.minY() through type.minY() +
        // height - 1; for example, minY -64 with height 384 allows up to 319, so maxY 320 fails.
        if (settings.minY() != null && (settings.minY() < type.minY() || settings.maxY() >= type.minY() + type.height())) {
            throw new IllegalArgumentException(
                Messages.english(
                    "messages.runtime_generation_rules.769ba53a10",
                    type.minY(),
                    type.minY() + type.height() - 1
                )
            );
        }
    }
}
