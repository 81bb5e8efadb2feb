package pl.mc.hazam.multiworldmanager.modules.catalog;

import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Vanilla worldgen fallback for the three standard dimension types. */
public final class VanillaWorldgenFallback {

    private static final Set<String> TYPES = Set.of(
            "minecraft:overworld",
            "minecraft:the_nether",
            "minecraft:the_end"
    );

    private VanillaWorldgenFallback() {
    }

    /**
     * Selects a vanilla dimension type from the saved, configured or registered
     * type, in that order. Without any of them, the saved types of other worlds
     * are used only when they all agree on one vanilla type.
     */
    public static String type(
            String savedType,
            String configuredType,
            String registeredType,
            List<String> savedTypes
    ) {
        // A saved type always decides, even when it is not vanilla: the result is then null, and
        // configured or registered types are never consulted.
        if (savedType != null) return TYPES.contains(savedType) ? savedType : null;
        // A configured type ending in ":unresolved_dimension_type" counts as absent, so the lookup
        // goes on to the registered type.
        if (configuredType != null && !configuredType.endsWith(":unresolved_dimension_type")) {
            return TYPES.contains(configuredType) ? configuredType : null;
        }
        if (registeredType != null) return TYPES.contains(registeredType) ? registeredType : null;
        // Two saved types of "minecraft:the_end" give "minecraft:the_end". An empty list or two
        // different types give null.
        var distinct = savedTypes.stream().distinct().toList();
        return distinct.size() == 1 && TYPES.contains(distinct.getFirst())
                ? distinct.getFirst()
                : null;
    }

    /**
     * Throws for anything outside the three vanilla types. The end gets its own biome source; the
     * overworld and nether use multi_noise with the preset that matches their noise settings.
     */
    public static Map<String, Object> stem(String type) {
        if (!TYPES.contains(type)) {
            throw new IllegalArgumentException(Messages.english("messages.vanilla_worldgen_fallback.2f38586d56", type));
        }
        String preset = switch (type) {
            case "minecraft:the_nether" -> "minecraft:nether";
            case "minecraft:the_end" -> "minecraft:end";
            default -> "minecraft:overworld";
        };
        Map<String, Object> biomes;
        if (type.equals("minecraft:the_end")) {
            biomes = Map.of("type", "minecraft:the_end");
        } else {
            biomes = Map.of("type", "minecraft:multi_noise", "preset", preset);
        }
        return Map.of(
                "type", type,
                "generator", Map.of("type", "minecraft:noise", "settings", preset, "biome_source", biomes)
        );
    }
}
