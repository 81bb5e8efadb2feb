/*
 * Decodes a JSON generator template string into a validated GeneratorTemplate. parseObject reads
 * the text with a strict Gson JsonReader through the recursive read method, which caps input size
 * and nesting depth, rejects duplicate keys and keeps numbers as BigDecimal so that later integer
 * and seed conversions can require exact values. decode then walks the tree: it checks
 * schema_version, has GeneratorTemplateSchema check the allowed fields of each object, and
 * branches on world.generator into a noise path or a flat path, both ending in
 * GeneratorTemplateValidator.validate. Small typed accessors (object, string, integer, number,
 * bool) throw IllegalArgumentException with a localized message naming the JSON path when a value
 * is missing or has the wrong type.
 */
package pl.mc.hazam.multiworldmanager.modules.generator.io;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import pl.mc.hazam.multiworldmanager.api.access.WorldSpawnLocation;
import pl.mc.hazam.multiworldmanager.api.creation.WorldBorderSettings;
import pl.mc.hazam.multiworldmanager.api.generator.FeatureGenerationRule;
import pl.mc.hazam.multiworldmanager.modules.generator.model.GeneratorTemplate;
import pl.mc.hazam.multiworldmanager.modules.generator.model.NoiseTemplateOptions;
import pl.mc.hazam.multiworldmanager.modules.generator.model.NoiseTemplateSettings;
import pl.mc.hazam.multiworldmanager.modules.generator.model.PlotLayoutSettings;
import pl.mc.hazam.multiworldmanager.modules.generator.model.PlotLighting;
import pl.mc.hazam.multiworldmanager.modules.generator.model.PlotPathLine;
import pl.mc.hazam.multiworldmanager.modules.generator.model.VanillaFeatureRules;
import pl.mc.hazam.multiworldmanager.modules.generator.model.VanillaStructureRules;
import pl.mc.hazam.multiworldmanager.modules.generator.schema.GeneratorTemplateSchema;
import pl.mc.hazam.multiworldmanager.modules.generator.validation.GeneratorTemplateValidator;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/**
 * Static-only helper with no state, so it can be called from any thread without setup.
 */
public final class GeneratorTemplateCodec {
  private GeneratorTemplateCodec() {}

  /**
   * Builds a template from raw JSON text, or throws IllegalArgumentException on the first
   * structural or type problem it meets.
   */
  public static GeneratorTemplate decode(String json) {
    JsonObject root = object(parseObject(json), "szablon");
    fields(root, "szablon", "root");
    // Only version 1 is accepted; a missing, fractional or out-of-range value fails earlier inside
    // integer with its own message.
    if (integer(root, "schema_version", "schema_version") != 1) {
      throw new IllegalArgumentException(Messages.english("messages.generator_template_codec.37949693bd"));
    }
    JsonObject world = object(root.get("world"), "world");
    fields(world, "world", "world");
    String generator = string(world, "generator", "world.generator");
    // The rule sections are converted back into plain Java maps and lists by Gson and parsed by
    // the rule classes; when a section is absent, empty maps stand in, so callers never receive
    // null rule collections.
    VanillaStructureRules.Parsed structureRules = root.has("structure_rules")
        ? VanillaStructureRules.parseDocument(new com.google.gson.Gson().fromJson(root.get("structure_rules"), Object.class))
        : new VanillaStructureRules.Parsed(java.util.Map.of(), java.util.Map.of());
    java.util.Map<String, FeatureGenerationRule> featureRules = root.has("feature_rules")
        ? VanillaFeatureRules.fromDocument(new com.google.gson.Gson().fromJson(root.get("feature_rules"), Object.class))
        : java.util.Map.of();
    // Only the exact string "minecraft:noise" selects this branch; every other generator value is
    // decoded as a flat world.
    if (generator.equals("minecraft:noise")) {
      // A noise template must not also carry flat layers or a plot layout, because the noise
      // constructor call below has no slot for them.
      if (root.has("flat") || root.has("plots")) {
        throw new IllegalArgumentException(Messages.english("messages.generator_template_codec.38e11b10ac"));
      }
      JsonObject noise = object(root.get("noise"), "noise");
      fields(noise, "noise", "noise");
      // Defaults when absent: preset "minecraft:normal", structures true, biome_source "preset";
      // the remaining options stay null to mean unset.
      NoiseTemplateSettings settings = new NoiseTemplateSettings(
          noise.has("preset") ? string(noise, "preset", "noise.preset") : "minecraft:normal",
          noise.has("structures") ? bool(noise, "structures", "noise.structures") : true,
          new NoiseTemplateOptions(
              noise.has("biome_source") ? string(noise, "biome_source", "noise.biome_source") : "preset",
              optionalString(noise, "biome"),
              biomes(noise),
              optionalInteger(noise, "biome_scale"),
              optionalInteger(noise, "sea_level"),
              optionalString(noise, "default_block"),
              optionalString(noise, "default_fluid"),
              optionalBool(noise, "aquifers"),
              optionalBool(noise, "ore_veins"),
              optionalBool(noise, "initial_mobs")));
      // The flat biome and plot layout are null and the layer list is empty, since this branch
      // builds no flat data.
      return GeneratorTemplateValidator.validate(new GeneratorTemplate(
          1, string(root, "id", "id"), string(root, "name", "name"), string(world, "type", "world.type"),
          string(world, "generator", "world.generator"), null, List.of(), border(root.get("world_border")),
          spawn(root.get("default_spawn_location")), null, settings, seed(root.get("seed")),
          structureRules.flags(), structureRules.placements(), featureRules));
    }
    // The reverse check: a non-noise template may not contain a noise section.
    if (root.has("noise"))
      throw new IllegalArgumentException(Messages.english("messages.generator_template_codec.b003c6b131"));
    JsonObject flat = object(root.get("flat"), "flat");
    fields(flat, "flat", "flat");
    // The layers key is required and must be an array; an empty array passes this method
    // unchanged.
    if (!flat.has("layers") || !flat.get("layers").isJsonArray())
      throw new IllegalArgumentException(Messages.english("messages.generator_template_codec.e084f8c468"));
    List<GeneratorTemplate.Layer> layers = new ArrayList<>();
    for (JsonElement item : flat.getAsJsonArray("layers")) {
      // The index is taken before the add, so the first entry is reported as flat.layers[0].
      String path = "flat.layers[" + layers.size() + "]";
      JsonObject layer = object(item, path);
      fields(layer, path, "layer");
      layers.add(new GeneratorTemplate.Layer(string(layer, "block", path + ".block"),
          integer(layer, "height", path + ".height")));
    }
    return GeneratorTemplateValidator.validate(new GeneratorTemplate(
        1, string(root, "id", "id"), string(root, "name", "name"), string(world, "type", "world.type"),
        string(world, "generator", "world.generator"), string(flat, "biome", "flat.biome"), layers,
        border(root.get("world_border")), spawn(root.get("default_spawn_location")), plots(root.get("plots")),
        null, seed(root.get("seed")), structureRules.flags(), structureRules.placements(), featureRules));
  }

  /**
   * These three optional readers prefix error paths with "noise." because decode only uses them on
   * the noise object; they return null when the key is absent.
   */
  private static String optionalString(JsonObject object, String key) {
    return object.has(key) ? string(object, key, "noise." + key) : null;
  }

  private static Integer optionalInteger(JsonObject object, String key) {
    return object.has(key) ? integer(object, key, "noise." + key) : null;
  }

  private static Boolean optionalBool(JsonObject object, String key) {
    return object.has(key) ? bool(object, key, "noise." + key) : null;
  }

  /**
   * An absent biomes key gives an empty list, but a present one must be a non-empty array holding
   * only strings, so "biomes": [] is an error rather than a no-op.
   */
  private static List<String> biomes(JsonObject object) {
    if (!object.has("biomes"))
      return List.of();
    if (!object.get("biomes").isJsonArray())
      throw new IllegalArgumentException(Messages.english("messages.generator_template_codec.caaa934d66"));
    ArrayList<String> values = new ArrayList<>();
    for (JsonElement item : object.getAsJsonArray("biomes")) {
      if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString())
        throw new IllegalArgumentException(Messages.english("messages.generator_template_codec.369e17835e"));
      values.add(item.getAsString());
    }
    if (values.isEmpty())
      throw new IllegalArgumentException(Messages.english("messages.generator_template_codec.f9efa556e2"));
    return values;
  }

  /**
   * Missing, null or the string "random" all yield null, meaning no fixed seed.
   */
  private static Long seed(JsonElement element) {
    if (element == null || element.isJsonNull()) return null;
    if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
        && element.getAsString().equals("random")) return null;
    try {
      // Non-numbers throw ArithmeticException on purpose so they share one catch and one message
      // with out-of-range values; 12.0 becomes 12, while 12.5 or 1e19 fail longValueExact.
      if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) throw new ArithmeticException();
      return element.getAsBigDecimal().longValueExact();
    } catch (ArithmeticException exception) {
      throw new IllegalArgumentException(Messages.english("messages.generator_template_codec.210c35ac3a"));
    }
  }

  /**
   * Public so that a plots section can be decoded on its own; a missing or null section yields
   * null, meaning no plot layout.
   */
  public static PlotLayoutSettings plots(JsonElement element) {
    if (element == null || element.isJsonNull()) return null;
    JsonObject plots = object(element, "plots");
    fields(plots, "plots", "plots");
    int plotSize = integer(plots, "plot_size", "plots.plot_size");
    int originX = plots.has("origin_x") ? integer(plots, "origin_x", "plots.origin_x") : 0;
    int originZ = plots.has("origin_z") ? integer(plots, "origin_z", "plots.origin_z") : 0;
    String curb = string(plots, "curb_block", "plots.curb_block");
    // Without path_lines the old fields are required: path_width and path_block are read with no
    // default.
    if (!plots.has("path_lines")) {
      // Older layout format: convert the single path block and width into path lines.
      PlotLayoutSettings legacy = new PlotLayoutSettings(plotSize,
          integer(plots, "path_width", "plots.path_width"), originX, originZ,
          string(plots, "path_block", "plots.path_block"), curb,
          plots.has("light_block") ? string(plots, "light_block", "plots.light_block")
              : "minecraft:glowstone",
          plots.has("light_spacing") ? integer(plots, "light_spacing", "plots.light_spacing") : 8);
      // In the old format lighting is on when lighting_enabled says so, or else whenever a
      // light_block was given; the last argument is fixed to true, the position the new format
      // fills from legacy_intersection_lights.
      return new PlotLayoutSettings(plotSize, originX, originZ, curb, legacy.pathLines(),
          plots.has("lighting_enabled")
              ? bool(plots, "lighting_enabled", "plots.lighting_enabled") : plots.has("light_block"),
          true);
    }
    // Unlike other errors this message is plain English text, not a localized key.
    if (!plots.get("path_lines").isJsonArray())
      throw new IllegalArgumentException("plots.path_lines must be an array");
    ArrayList<PlotPathLine> lines = new ArrayList<>();
    for (JsonElement item : plots.getAsJsonArray("path_lines")) {
      // As with layers, the index is the count before the add, so paths start at [0].
      String path = "plots.path_lines[" + lines.size() + "]";
      JsonObject line = object(item, path);
      // Lighting stays disabled unless a lighting object exists; inside it, enabled defaults to
      // false, type to "block", block to glowstone and spacing to 8.
      PlotLighting lighting = PlotLighting.disabled();
      if (line.has("lighting")) {
        JsonObject object = object(line.get("lighting"), path + ".lighting");
        lighting = new PlotLighting(
            object.has("enabled") && bool(object, "enabled", path + ".lighting.enabled"),
            object.has("type") ? string(object, "type", path + ".lighting.type") : "block",
            object.has("block") ? string(object, "block", path + ".lighting.block")
                : "minecraft:glowstone",
            object.has("spacing") ? integer(object, "spacing", path + ".lighting.spacing") : 8);
      }
      // A missing id becomes "line_" plus a one-based number, so the first unnamed entry at
      // path_lines[0] gets id line_1.
      lines.add(new PlotPathLine(line.has("id") ? string(line, "id", path + ".id")
          : "line_" + (lines.size() + 1), string(line, "block", path + ".block"), lighting));
    }
    // Here lighting_enabled defaults to true, unlike the old format, and
    // legacy_intersection_lights defaults to false.
    return new PlotLayoutSettings(plotSize, originX, originZ, curb, lines,
        !plots.has("lighting_enabled") || bool(plots, "lighting_enabled", "plots.lighting_enabled"),
        plots.has("legacy_intersection_lights") && bool(plots, "legacy_intersection_lights", "plots.legacy_intersection_lights"));
  }

  /**
   * All three border numbers are required; errors name the world_border section plus the key.
   */
  private static WorldBorderSettings border(JsonElement element) {
    if (element == null || element.isJsonNull()) return null;
    JsonObject border = object(element, "world_border");
    fields(border, "world_border", "world_border");
    return new WorldBorderSettings(number(border, "center_x", "world_border"),
        number(border, "center_z", "world_border"), number(border, "size", "world_border"));
  }

  /**
   * x, y and z are required; yaw and pitch default to 0 and are narrowed from double to float.
   */
  private static WorldSpawnLocation spawn(JsonElement element) {
    if (element == null || element.isJsonNull()) return null;
    JsonObject spawn = object(element, "default_spawn_location");
    fields(spawn, "default_spawn_location", "spawn");
    return new WorldSpawnLocation(number(spawn, "x", "default_spawn_location"),
        number(spawn, "y", "default_spawn_location"), number(spawn, "z", "default_spawn_location"),
        spawn.has("yaw") ? (float) number(spawn, "yaw", "default_spawn_location") : 0.0f,
        spawn.has("pitch") ? (float) number(spawn, "pitch", "default_spawn_location") : 0.0f);
  }

  /**
   * The finiteness check matters because the BigDecimal from read can exceed double range, for
   * example 1e400 converts to Infinity and is rejected.
   */
  private static double number(JsonObject object, String key, String path) {
    JsonElement value = object.get(key);
    if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber() || !Double.isFinite(value.getAsDouble()))
      throw new IllegalArgumentException(Messages.english("messages.generator_template_codec.d02d67df64", path, key));
    return value.getAsDouble();
  }

  /**
   * Only real JSON booleans pass; the string "true" or the number 1 is an error.
   */
  private static boolean bool(JsonObject object, String key, String path) {
    JsonElement value = object.get(key);
    if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean())
      throw new IllegalArgumentException(Messages.english("messages.generator_template_codec.66436dfca3", path));
    return value.getAsBoolean();
  }

  /**
   * Default limit is 64 * 1024 = 65536 characters.
   */
  public static JsonObject parseObject(String json) { return parseObject(json, 64 * 1024); }

  /**
   * The caller's limit must lie between 1 and 131072 characters; the length check runs before any
   * parsing, so oversized input costs no reader work.
   */
  public static JsonObject parseObject(String json, int maximumCharacters) {
    if (maximumCharacters < 1 || maximumCharacters > 128 * 1024)
      throw new IllegalArgumentException("Invalid JSON envelope limit");
    if (json.length() > maximumCharacters)
      throw new IllegalArgumentException(Messages.english("messages.generator_template_codec.f5516baf4d"));
    try (JsonReader reader = new JsonReader(new StringReader(json))) {
      // Strict mode makes the reader refuse lenient syntax such as comments, single quotes or
      // unquoted names.
      reader.setStrictness(Strictness.STRICT);
      JsonElement value = read(reader, "JSON", 0);
      // Anything after the first complete value, such as a second object, is rejected.
      if (reader.peek() != JsonToken.END_DOCUMENT) throw new IllegalArgumentException(Messages.english("messages.generator_template_codec.44ed56e260"));
      // The top-level value must be an object; an array or scalar fails here.
      return object(value, "JSON");
    } catch (java.io.IOException exception) {
      throw new IllegalArgumentException(Messages.english("messages.generator_template_codec.2976fa79b5", exception.getMessage()), exception);
    }
  }

  // Reads the tree manually to cap nesting depth and reject duplicate keys.
  private static JsonElement read(JsonReader reader, String path, int depth) throws java.io.IOException {
    // The root is depth 0, so containers may nest until values sit at depth 32; a value at depth
    // 33 fails, with the path to it in the message.
    if (depth > 32) throw new IllegalArgumentException(Messages.english("messages.generator_template_codec.1569e5eb99", path));
    return switch (reader.peek()) {
      case BEGIN_OBJECT -> {
        JsonObject object = new JsonObject();
        reader.beginObject();
        while (reader.hasNext()) {
          String key = reader.nextName();
          // Gson's JsonObject would silently keep the last duplicate, so the check has to happen
          // before add.
          if (object.has(key))
            throw new IllegalArgumentException(Messages.english("messages.generator_template_codec.a6821be2fc", path, key));
          object.add(key, read(reader, path + "." + key, depth + 1));
        }
        reader.endObject();
        yield object;
      }
      case BEGIN_ARRAY -> {
        JsonArray array = new JsonArray();
        reader.beginArray();
        while (reader.hasNext()) array.add(read(reader, path + "[" + array.size() + "]", depth + 1));
        reader.endArray();
        yield array;
      }
      case STRING -> new JsonPrimitive(reader.nextString());
      // The raw token text goes into BigDecimal so large or precise numbers such as
      // 9007199254740993 are not rounded through double before exact conversion.
      case NUMBER -> new JsonPrimitive(new BigDecimal(reader.nextString()));
      case BOOLEAN -> new JsonPrimitive(reader.nextBoolean());
      case NULL -> { reader.nextNull(); yield JsonNull.INSTANCE; }
      // Any other token, such as the end of the document where a value was expected, is reported
      // with the current path.
      default -> throw new IllegalArgumentException(Messages.english("messages.generator_template_codec.b325b89438", path));
    };
  }

  /**
   * Rejects both a missing element and a non-object, so required sections need no separate
   * presence check.
   */
  private static JsonObject object(JsonElement element, String name) {
    if (element == null || !element.isJsonObject()) throw new IllegalArgumentException(Messages.english("messages.generator_template_codec.865161d0d9", name));
    return element.getAsJsonObject();
  }

  /**
   * The kind selects which field set the schema allows; name is used only for error messages.
   */
  private static void fields(JsonObject object, String name, String kind) {
    GeneratorTemplateSchema.validateJsonFields(kind, object, name);
  }

  /**
   * Only JSON strings pass; numbers and booleans are not converted.
   */
  private static String string(JsonObject object, String key, String path) {
    JsonElement value = object.get(key);
    if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
      throw new IllegalArgumentException(Messages.english("messages.generator_template_codec.e6d37b9659", path));
    return value.getAsString();
  }

  /**
   * Requires an exact int: 3.0 gives 3, while 3.5 or 2147483648 fail intValueExact and share the
   * message used for missing or non-numeric values.
   */
  private static int integer(JsonObject object, String key, String path) {
    JsonElement value = object.get(key);
    try {
      if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) throw new ArithmeticException();
      return value.getAsBigDecimal().intValueExact();
    } catch (ArithmeticException exception) {
      throw new IllegalArgumentException(Messages.english("messages.generator_template_codec.fd5ffeee7b", path));
    }
  }
}
