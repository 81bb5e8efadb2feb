/*
 * Pairs a vanilla noise preset and a structures flag with NoiseTemplateOptions, and rejects
 * unknown presets.
 */
package pl.mc.hazam.multiworldmanager.modules.generator.model;

import java.util.Set;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Vanilla noise preset, structure toggle and noise options of a generator template. */
public record NoiseTemplateSettings(String preset, boolean structures, NoiseTemplateOptions options) {
    public static final Set<String> PRESETS = Set.of("minecraft:normal", "minecraft:large_biomes", "minecraft:amplified");
    /** Uses empty noise options. */
    public NoiseTemplateSettings(String preset, boolean structures) { this(preset, structures, NoiseTemplateOptions.EMPTY); }
    /**
     * Only the three PRESETS ids pass. Options must be non-null; callers without options use the
     * two-argument constructor, which supplies NoiseTemplateOptions.EMPTY.
     */
    public NoiseTemplateSettings { if (preset == null || !PRESETS.contains(preset)) throw new IllegalArgumentException(Messages.english("messages.noise_template_settings.527d305a15")); if (options == null) throw new IllegalArgumentException(Messages.english("messages.noise_template_settings.e0547ec970")); }
}
