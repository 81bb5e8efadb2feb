/*
 * Provides the codec for plot layout settings as they appear in a serialized chunk generator.
 * Decoding reads the keys into an intermediate record, fills defaults for optional values,
 * re-encodes that record as JSON and passes it to the template parser, which builds and checks the
 * settings. Parser rejections become codec errors rather than exceptions. Encoding works the other
 * way: Gson turns the settings' document into a JSON tree, which is parsed back into the
 * intermediate record, and a failure there throws.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.generator;

import com.google.gson.Gson;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import pl.mc.hazam.multiworldmanager.modules.generator.io.GeneratorTemplateCodec;
import pl.mc.hazam.multiworldmanager.modules.generator.model.PlotLayoutSettings;

final class PlotLayoutCodec {
    private PlotLayoutCodec() {}

    /**
     * Lighting for one path line; absent keys fall back to disabled, type "block",
     * "minecraft:glowstone" and spacing 8.
     */
    private record Light(boolean enabled, String type, String block, int spacing) {}
    private static final Codec<Light> LIGHT = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("enabled", false).forGetter(Light::enabled),
            Codec.STRING.optionalFieldOf("type", "block").forGetter(Light::type),
            Codec.STRING.optionalFieldOf("block", "minecraft:glowstone").forGetter(Light::block),
            Codec.INT.optionalFieldOf("spacing", 8).forGetter(Light::spacing)
    ).apply(i, Light::new));
    /**
     * One path line: an optional id, a required block and optional lighting; a line without
     * "block" fails the whole layout.
     */
    private record Line(Optional<String> id, String block, Optional<Light> lighting) {}
    private static final Codec<Line> LINE = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(Line::id),
            Codec.STRING.fieldOf("block").forGetter(Line::block),
            LIGHT.optionalFieldOf("lighting").forGetter(Line::lighting)
    ).apply(i, Line::new));
    /**
     * Only plot_size and curb_block are required and the origins default to 0. Every other key
     * stays Optional, so when it is absent, re-encoding omits it instead of writing a default.
     */
    private record Raw(int plotSize, int originX, int originZ, String curbBlock,
                       Optional<List<Line>> pathLines, Optional<Integer> pathWidth, Optional<String> pathBlock,
                       Optional<String> lightBlock, Optional<Integer> lightSpacing,
                       Optional<Boolean> lightingEnabled, Optional<Boolean> legacyIntersectionLights) {}
    /**
     * For example, {"plot_size": 32, "curb_block": "minecraft:stone_slab"} decodes with origin 0,0
     * and no path or light keys, leaving those to the template parser.
     */
    private static final Codec<Raw> RAW = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("plot_size").forGetter(Raw::plotSize),
            Codec.INT.optionalFieldOf("origin_x", 0).forGetter(Raw::originX),
            Codec.INT.optionalFieldOf("origin_z", 0).forGetter(Raw::originZ),
            Codec.STRING.fieldOf("curb_block").forGetter(Raw::curbBlock),
            LINE.listOf().optionalFieldOf("path_lines").forGetter(Raw::pathLines),
            Codec.INT.optionalFieldOf("path_width").forGetter(Raw::pathWidth),
            Codec.STRING.optionalFieldOf("path_block").forGetter(Raw::pathBlock),
            Codec.STRING.optionalFieldOf("light_block").forGetter(Raw::lightBlock),
            Codec.INT.optionalFieldOf("light_spacing").forGetter(Raw::lightSpacing),
            Codec.BOOL.optionalFieldOf("lighting_enabled").forGetter(Raw::lightingEnabled),
            Codec.BOOL.optionalFieldOf("legacy_intersection_lights").forGetter(Raw::legacyIntersectionLights)
    ).apply(i, Raw::new));
    // Converts through JSON so the settings are validated by the template parser.
    static final Codec<PlotLayoutSettings> CODEC = RAW.comapFlatMap(raw -> {
        try {
            // Re-encoding turns the defaults filled in above into explicit JSON keys before the
            // parser sees them.
            PlotLayoutSettings value = GeneratorTemplateCodec.plots(
                    RAW.encodeStart(JsonOps.INSTANCE, raw).getOrThrow());
            // A null result gets the same error path as the parser's own exceptions.
            if (value == null)
                throw new IllegalArgumentException("plots: expected an object");
            return DataResult.success(value);
        } catch (IllegalArgumentException invalid) {
            // Only IllegalArgumentException is turned into an error result, and it keeps the
            // parser's message.
            return DataResult.error(invalid::getMessage);
        }
    }, settings -> RAW.parse(JsonOps.INSTANCE, new Gson().toJsonTree(settings.document())).getOrThrow());
}
