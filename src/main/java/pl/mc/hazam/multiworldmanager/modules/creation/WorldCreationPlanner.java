/*
 * Checks a proposed new world without side effects and works out the generator, preset and seed it
 * would use. Issues go into a list instead of stopping at the first one, so a caller sees several
 * problems at once. The two shorter overloads fill in an empty preset list and an empty
 * preset-to-generator map, then delegate to the full method. The result is a WorldCreationPreview
 * carrying the resolved values and the issue list; an empty list means nothing was found.
 */
package pl.mc.hazam.multiworldmanager.modules.creation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.creation.WorldCreationPreview;
import pl.mc.hazam.multiworldmanager.api.grouping.WorldGroupView;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class WorldCreationPlanner {
    /**
     * A group key no new world may target; the creation service rejects the same key.
     */
    private static final Set<String> RESERVED_GROUPS = Set.of("non");
    /**
     * Allows dots, so "." and ".." must be rejected separately, and has no length bound, so the
     * 64-character limit is checked on its own.
     */
    private static final Pattern TECHNICAL_NAME = Pattern.compile("[a-z0-9_.-]+");

    public WorldCreationPreview preview(
            String technicalName,
            String alias,
            String group,
            String dimensionType,
            String requestedGenerator,
            String requestedPreset,
            String requestedSeed,
            WorldCatalog catalog,
            List<WorldGroupView> groups,
            List<String> availableTypes,
            List<String> availableGenerators
    ) {
        // With no preset list, any explicitly named non-default preset fails the availability
        // check: "flat" becomes "minecraft:flat", which an empty list never contains.
        return preview(
                technicalName,
                alias,
                group,
                dimensionType,
                requestedGenerator,
                requestedPreset,
                requestedSeed,
                catalog,
                groups,
                availableTypes,
                availableGenerators,
                List.of()
        );
    }

    public WorldCreationPreview preview(
            String technicalName,
            String alias,
            String group,
            String dimensionType,
            String requestedGenerator,
            String requestedPreset,
            String requestedSeed,
            WorldCatalog catalog,
            List<WorldGroupView> groups,
            List<String> availableTypes,
            List<String> availableGenerators,
            List<String> availablePresets
    ) {
        // With an empty map no preset has a known generator, so presetGenerator is always null on
        // this path.
        return preview(
                technicalName,
                alias,
                group,
                dimensionType,
                requestedGenerator,
                requestedPreset,
                requestedSeed,
                catalog,
                groups,
                availableTypes,
                availableGenerators,
                availablePresets,
                Map.of()
        );
    }

    public WorldCreationPreview preview(
            String technicalName,
            String alias,
            String group,
            String dimensionType,
            String requestedGenerator,
            String requestedPreset,
            String requestedSeed,
            WorldCatalog catalog,
            List<WorldGroupView> groups,
            List<String> availableTypes,
            List<String> availableGenerators,
            List<String> availablePresets,
            Map<String, String> worldPresetGenerators
    ) {
        // Lowercased with Locale.ROOT so "MyWorld" becomes "myworld" on every platform; null
        // becomes an empty string and is caught by the blank check below.
        String technical = technicalName == null
                ? ""
                : technicalName.trim().toLowerCase(Locale.ROOT);

        // Without an alias the display name is the trimmed technical name with its case kept, so "
        // MyWorld " gives "MyWorld" here but "myworld" above.
        String name = alias == null
                ? (technicalName == null ? "" : technicalName.trim())
                : alias.trim();

        String targetGroup = group == null ? "" : group.trim();
        String type = dimensionType == null ? "" : dimensionType.trim();

        List<String> issues = new ArrayList<>();

        // Only the first failing technical-name rule is reported; length is checked last, so an
        // over-long name with bad characters reports only the characters.
        if (technical.isBlank()) {
            issues.add(Messages.english("messages.world_creation_planner.d8b62c3276"));
        } else if (!TECHNICAL_NAME.matcher(technical).matches() || technical.equals(".") || technical.equals("..")) {
            issues.add(Messages.english("messages.world_creation_planner.889245da30"));
        } else if (technical.length() > 64) {
            issues.add(Messages.english("messages.world_creation_planner.c1fbf4ab39"));
        }

        if (name.isBlank()) {
            issues.add(Messages.english("messages.world_creation_planner.941f01832f"));
        } else if (name.length() > 64) {
            issues.add(Messages.english("messages.world_creation_planner.119fd2c5dc"));
        } else if (catalog != null && catalog.entries().stream()
                .anyMatch(world -> world.displayName().equalsIgnoreCase(name))) {
            issues.add(Messages.english("messages.world_creation_planner.73b9778e55"));
        }

        // Runs even when the technical name is already invalid, matching either the dimension key
        // in the fixed "hazam" namespace or the technical name ignoring case.
        if (catalog != null && catalog.entries().stream()
                .anyMatch(world -> world.dimensionKey().equals("hazam:" + technical)
                        || world.technicalName().equalsIgnoreCase(technical))) {
            issues.add(Messages.english("messages.world_creation_planner.d48c2b47a1"));
        }

        if (RESERVED_GROUPS.contains(targetGroup)) {
            issues.add(Messages.english("messages.world_creation_planner.a7c5bd8d28"));
        } else if (groups.stream().noneMatch(entry -> entry.key().equals(targetGroup))) {
            issues.add(Messages.english("messages.world_creation_planner.3acc60c27a", targetGroup));
        }

        // Exact, case-sensitive match against the offered dimension type ids.
        if (availableTypes.stream().noneMatch(type::equals)) {
            issues.add(Messages.english("messages.world_creation_planner.471191bb10", type));
        }

        // Vanilla dimension types map to their built-in noise settings; other types have none.
        String settings = switch (type) {
            case "minecraft:overworld" -> "minecraft:overworld";
            case "minecraft:the_nether" -> "minecraft:nether";
            case "minecraft:the_end" -> "minecraft:end";
            // A non-vanilla type has no built-in settings, so it needs an explicit generator or
            // one implied by the preset.
            default -> null;
        };

        // "default" and null both mean no chosen preset; a bare name gets the "minecraft"
        // namespace, so "flat" becomes "minecraft:flat".
        String selectedPreset = requestedPreset == null || requestedPreset.equals("default")
                ? null
                : requestedPreset.contains(":")
                ? requestedPreset
                : "minecraft:" + requestedPreset;

        String presetGenerator = worldPresetGenerators.get(selectedPreset == null ? "" : selectedPreset);

        // An explicit generator wins, then the preset's generator, then noise when the type has
        // vanilla settings; for "minecraft:the_nether" with nothing requested this yields
        // "minecraft:noise".
        String generator = requestedGenerator == null
                ? presetGenerator != null
                ? presetGenerator
                : settings == null ? null : "minecraft:noise"
                : requestedGenerator;

        // With the noise generator and no preset, the preset falls back to the type's settings
        // ("minecraft:the_nether" gives "minecraft:nether"), so preset can be set while
        // selectedPreset stays null.
        String preset = null;
        if (requestedPreset == null && "minecraft:noise".equals(generator)) {
            preset = settings;
        } else if (requestedPreset != null) {
            preset = requestedPreset.equals("default")
                    ? "minecraft:noise".equals(generator) ? settings : null
                    : requestedPreset.contains(":") ? requestedPreset : "minecraft:" + requestedPreset;
        }

        if (generator != null && !availableGenerators.contains(generator)) {
            issues.add(Messages.english("messages.world_creation_planner.e4e404af30", generator));
        }

        // A custom type that is offered but ended up with no generator cannot be built.
        if (settings == null && availableTypes.contains(type) && generator == null) {
            issues.add(Messages.english("messages.world_creation_planner.b66a3f5f38"));
        }

        // Flags an explicit generator that differs from the one the chosen preset requires.
        if (presetGenerator != null && !presetGenerator.equals(generator)) {
            issues.add(Messages.english("messages.world_creation_planner.338370b14d", presetGenerator));
        }

        // A preset the map does not know, paired with a non-noise generator, gets a hint listing
        // every preset tied to that generator as sorted "preset:<id>" entries, or a separate
        // message when none exist.
        if (selectedPreset != null
                && presetGenerator == null
                && generator != null
                && !"minecraft:noise".equals(generator)) {
            List<String> compatible = worldPresetGenerators.entrySet().stream()
                    .filter(entry -> generator.equals(entry.getValue()))
                    .map(entry -> "preset:" + entry.getKey())
                    .sorted()
                    .toList();
            issues.add(Messages.english(
                    "messages.world_creation_planner.c5529c5b72",
                    selectedPreset,
                    generator,
                    compatible.isEmpty()
                            ? Messages.english("messages.world_creation_planner.68f9475dd2")
                            : Messages.english("messages.world_creation_planner.3e827a4649", String.join(", ", compatible))
            ));
        }

        // Only presets the caller actually named are checked; settings derived from the dimension
        // type skip this.
        if (preset != null && selectedPreset != null && !availablePresets.contains(preset)) {
            issues.add(Messages.english("messages.world_creation_planner.3f7b0bdb39", preset));
        }

        // Without a seed, the preview shows a localized default text.
        String seed = Messages.english("messages.world_creation_planner.6235dc8d59");

        if (requestedSeed != null) {
            try {
                // Accepts any signed 64-bit decimal such as "-42"; "12abc" adds an issue and the
                // seed keeps the default text.
                Long.parseLong(requestedSeed);
                seed = requestedSeed;
            } catch (NumberFormatException invalid) {
                issues.add(Messages.english("messages.world_creation_planner.cdd00918e3"));
            }
        }

        // Returned even when issues exist; acting on them is left to the caller.
        return new WorldCreationPreview(
                name,
                targetGroup,
                type,
                generator,
                preset,
                seed,
                Messages.english("messages.world_creation_planner.df3064a6b5"),
                issues
        );
    }
}
