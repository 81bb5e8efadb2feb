/*
 * Declares the typed field catalog for generator templates and validates parsed template maps
 * against it. On class load, definitions() assembles named definitions, each an ordered list of
 * TemplateFieldDescriptor whose rules map drives the checks. It cross-checks four of them against
 * key sets on the API types, and buildDocument() turns the result into a document of definitions,
 * catalog objects, UI groups and relations. validateFields walks a node against one definition and
 * throws IllegalArgumentException with a dotted path at the first violated rule. It recurses
 * through definition_ref into nested objects, arrays and structure or feature rule groups.
 * validateJsonFields feeds Gson objects into the same path.
 */
package pl.mc.hazam.multiworldmanager.modules.generator.schema;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import pl.mc.hazam.multiworldmanager.api.generator.FeatureGenerationRule;
import pl.mc.hazam.multiworldmanager.api.generator.ObjectGenerationSettings;
import pl.mc.hazam.multiworldmanager.api.generator.StructureFrequency;
import pl.mc.hazam.multiworldmanager.api.generator.StructureGenerationRule;
import pl.mc.hazam.multiworldmanager.api.generator.TemplateFieldDescriptor;
import pl.mc.hazam.multiworldmanager.modules.generator.model.NoiseTemplateOptions;
import pl.mc.hazam.multiworldmanager.modules.generator.model.NoiseTemplateSettings;
import pl.mc.hazam.multiworldmanager.modules.generator.model.PlotLayoutSettings;
import pl.mc.hazam.multiworldmanager.modules.generator.model.VanillaFeatureRules;
import pl.mc.hazam.multiworldmanager.modules.generator.model.VanillaStructureRules;
import pl.mc.hazam.multiworldmanager.modules.generator.validation.GeneratorTemplateValidator;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Typed basic-edition specification for all generator template fields. */
public final class GeneratorTemplateSchema {
  /**
   * Published as catalog_version in the document built by buildDocument. The
   * template_schema_version there is a separate literal 1, which equals the only schema_version
   * the root definition accepts.
   */
  public static final int CATALOG_VERSION = 1;
  /**
   * Shared omitted-value text for optional fields. Static initializers run top to bottom, so this
   * must stay above DEFINITIONS: definitions() reads it, and moving it below would store null into
   * those descriptors.
   */
  private static final String NATIVE = Messages.english("messages.generator_template_schema.31af77a29d");
  /**
   * Built once at class load. If verifyFields finds a mismatch, the IllegalStateException surfaces
   * as an initialization error and the class cannot be used. The map is an unmodifiable view over
   * insertion order, so lookups and the document follow the order in which definitions() adds
   * entries.
   */
  private static final Map<String, List<TemplateFieldDescriptor>> DEFINITIONS = definitions();
  /**
   * Depends on DEFINITIONS already being set, because buildDocument iterates it; keep this
   * declaration after that one.
   */
  private static final Map<String, Object> DOCUMENT = buildDocument();

  private GeneratorTemplateSchema() {}

  @SuppressWarnings("unchecked")
  public static Map<String, Object> document() {
    return (Map<String, Object>) Messages.presentation(DOCUMENT);
  }

  /**
   * Returns the stored descriptor list itself rather than a copy; those lists come from List.of or
   * List.copyOf, so callers cannot modify them. An unknown name, including null, finds no entry
   * and is reported as IllegalArgumentException.
   */
  public static List<TemplateFieldDescriptor> fields(final String definition) {
    final var result = DEFINITIONS.get(definition);
    if (result == null) {
      throw new IllegalArgumentException(Messages.english("messages.generator_template_schema.8bef470dcf",
        definition));
    }
    return result;
  }

  /**
   * Builds a fresh unmodifiable key set on each call; validateFields uses it to reject keys the
   * definition does not list.
   */
  public static Set<String> fieldNames(final String definition) {
    return fields(definition).stream().map(TemplateFieldDescriptor::key).collect(Collectors.toUnmodifiableSet());
  }

  /**
   * Fail-fast: the first broken rule throws, so a node with several problems reports only one.
   * Unknown keys are checked before any field, then fields run in definition order. Each present
   * field goes through the checks in the order written below, so a value that is both out of range
   * and in conflict reports the range error. Paths grow by appending ".key": path "template" with
   * field "seed" reports at "template.seed".
   */
  public static void validateFields(final String definition, final Map<?, ?> node, final String path) {
    final var fields = fields(definition);
    final var allowed = fieldNames(definition);
    // Keys are compared as objects, so a non-string key never matches and is rejected here too.
    // The allowed names are sorted so the message does not depend on set iteration order.
    for (final var key : node.keySet()) {
      if (!allowed.contains(key)) {
        fail(path + "." + key, Messages.english("messages.generator_template_schema.fe9ddb72dd", String.join(
          ", ",
          allowed.stream().sorted().toList())));
      }
    }
    for (final var field : fields) {
      final var at = path + "." + field.key();
      // A missing field is an error only when the descriptor is required or its required_when
      // condition holds against this same node. Otherwise every other rule for it is skipped, so
      // an absent optional field never triggers its own requires, conflicts or comparisons.
      if (!node.containsKey(field.key())) {
        if (field.required() || matches(field.rules().get("required_when"), node)) {
          fail(at, Messages.english("messages.generator_template_schema.de948ad201", field.label()));
        }
        continue;
      }
      final var value = node.get(field.key());
      final var rules = field.rules();
      // Explicit null is accepted only when nullable is TRUE, and then all further checks are
      // skipped. A null on any other field fails no later than the type switch, where every case
      // is false for null.
      if (value == null && Boolean.TRUE.equals(rules.get("nullable"))) {
        continue;
      }
      // A present field whose availability condition is false is rejected even if its value is
      // valid. For example, a plots object in a root whose world.generator is the noise generator
      // id fails here.
      if (rules.containsKey("available_when") && !matches(rules.get("available_when"), node)) {
        fail(at, Messages.english("messages.generator_template_schema.1b1c5e68b8", field.description()));
      }
      // Type names come from the descriptors, not from input, so an unknown one throws
      // IllegalStateException instead of a validation error. "seed" also accepts the string
      // "random" and "biome_selection" the string "all"; both strings then go through the string
      // checks below.
      final var valid = switch (field.type()) {
      case "boolean" -> value instanceof Boolean;
      case "text", "registry_id" -> value instanceof String;
      case "integer", "number" -> value instanceof Number;
      case "seed" -> value instanceof Number || "random".equals(value);
      case "registry_list" -> value instanceof List;
      case "biome_selection" -> "all".equals(value) || value instanceof List;
      case "object", "structure_rules", "feature_rules" -> value instanceof Map;
      case "array" -> value instanceof List;
      default -> throw new IllegalStateException(Messages.english(
        "messages.generator_template_schema.2af4c5751e",
        field.type()));
      };
      if (!valid) {
        fail(at, Messages.english("messages.generator_template_schema.d314ad2104", field.type(), field.label()));
      }
      // Numbers are compared as BigDecimal built from toString, which keeps values read by
      // validateJsonFields exact. A Double NaN or infinity has no decimal form and fails here.
      // fail always throws, so the return only satisfies definite assignment of decimal.
      if (value instanceof Number number) {
        final BigDecimal decimal;
        try {
          decimal = new BigDecimal(number.toString());
        } catch (final NumberFormatException invalid) {
          fail(at, Messages.english("messages.generator_template_schema.9c21c62d75"));
          return;
        }
        // longValueExact throws when the value has a nonzero fractional part or lies outside the
        // long range, so 2.5 fails while 2.0 passes as an integer.
        if (field.type().equals("integer") || field.type().equals("seed")) {
          try {
            decimal.longValueExact();
          } catch (final ArithmeticException invalid) {
            fail(at, Messages.english("messages.generator_template_schema.6813f2083e"));
          }
        }
        // && binds tighter than ||, so this reads as (has minimum and below it) or (has maximum
        // and above it); both bounds are inclusive. Bounds also go through toString into
        // BigDecimal, so the Long.MIN_VALUE and Long.MAX_VALUE seed bounds compare without
        // rounding. The message shows a fallback text for a side that has no bound.
        if (rules.containsKey("minimum") && decimal.compareTo(new BigDecimal(rules.get("minimum").toString())) < 0 || rules
          .containsKey(
            "maximum") && decimal.compareTo(new BigDecimal(rules.get("maximum").toString())) > 0) {
          fail(at, Messages.english(
            "messages.generator_template_schema.7fb2a3cb09",
            rules.getOrDefault("minimum", Messages.english("messages.generator_template_schema.024f836913")),
            rules.getOrDefault("maximum", Messages.english("messages.generator_template_schema.6713f12638"))));
        }
        // remainder keeps the sign of the value, and compareTo ignores scale. With multiple_of 2
        // and no remainder rule, 4.0 passes (remainder 0.0 equals 0) and 3 fails (remainder 1).
        // With remainder 1, -3 gives -1 and fails.
        if (rules.containsKey("multiple_of") && decimal
          .remainder(new BigDecimal(rules.get("multiple_of").toString()))
          .compareTo(new BigDecimal(rules.getOrDefault("remainder", 0).toString()))
          !=
          0) {
          fail(at, Messages.english(
            "messages.generator_template_schema.fd90fcf8b2",
            field.description()));
        }
      }
      // String.matches requires the whole text to match, so under the template id pattern
      // "My-World" fails on its capital letters while "my-world" passes. Lengths count UTF-16
      // chars.
      if (value instanceof final String text) {
        if (rules.containsKey("pattern") && !text.matches(rules.get("pattern").toString())) {
          fail(at, Messages.english("messages.generator_template_schema.f3dc3f962d", field.description()));
        }
        length(at, text.length(), rules, "min_length", "max_length");
        // Again && binds before ||. The error fires when nonblank is set and the text is empty or
        // whitespace only, or when no_control is set and any char is an ISO control character such
        // as a tab or newline.
        if (Boolean.TRUE
          .equals(rules.get("nonblank")) && text.isBlank() || Boolean.TRUE.equals(rules.get("no_control")) && text
          .chars()
          .anyMatch(Character::isISOControl)) {
          fail(at, Messages.english("messages.generator_template_schema.4f950d58a7"));
        }
      }
      // Membership uses equals, so the value must match a listed entry in both type and content.
      // This check runs for every field type, not only text.
      if (rules.get("choices") instanceof final List<?> choices && !choices.contains(value)) {
        fail(at, Messages.english("messages.generator_template_schema.bd46a967e4", choices));
      }
      // unique relies on element equals through a HashSet, so repeated ids are caught. Each
      // element of registry and biome lists must be a String accepted by
      // ObjectGenerationSettings.vanilla, and a failure points at the index, e.g. "...biomes[2]".
      if (value instanceof final List<?> list) {
        length(at, list.size(), rules, "min_items", "max_items");
        if (Boolean.TRUE.equals(rules.get("unique")) && new HashSet<>(list).size() != list.size()) {
          fail(at, Messages.english("messages.generator_template_schema.a70aeb355b"));
        }
        if (field.type().equals("registry_list") || field.type().equals("biome_selection")) {
          for (var i = 0; i < list.size(); i++) {
            if (!(list.get(i) instanceof final String id) || !ObjectGenerationSettings.vanilla(id)) {
              fail(at + "[" + i + "]", Messages.english("messages.generator_template_schema.45d2979055"));
            }
          }
        }
      }
      // Dependencies and conflicts look only at key presence in the same node, so a sibling
      // present as null still satisfies requires and still triggers conflicts. The message names
      // the node path and the other key.
      if (rules.get("requires") instanceof final List<?> dependencies) {
        for (final var key : dependencies) {
          if (!node.containsKey(key)) {
            fail(at, Messages.english("messages.generator_template_schema.94e916d11f", path, key));
          }
        }
      }
      // The legacy plot path fields and the two structure frequency variants use this to keep
      // mutually exclusive keys apart.
      if (rules.get("conflicts") instanceof final List<?> conflicts) {
        for (final var key : conflicts) {
          if (node.containsKey(key)) {
            fail(at, Messages.english("messages.generator_template_schema.250644982b", path, key));
          }
        }
      }
      // Each comparison names a sibling key and runs only when that sibling is a number, so an
      // absent or non-numeric sibling passes here; min_y and max_y rely on requires for presence.
      // Example: min_y 10 with max_y 5 compares to 1 and fails less_or_equal, and spacing 8 with
      // separation 8 compares to 0 and fails greater_than.
      if (value instanceof final Number numericValue) {
        for (final var comparison : List.of("less_or_equal", "greater_than")) {
          if (!rules.containsKey(comparison)) {
            continue;
          }
          final var sibling = node.get(rules.get(comparison));
          if (sibling instanceof final Number other) {
            final var compare = new BigDecimal(
              numericValue.toString()
            ).compareTo(
              new BigDecimal(
                other.toString()
              )
            );
            if (comparison.equals("less_or_equal") ? compare > 0 : compare <= 0) {
              fail(at, Messages.english(
                "messages.generator_template_schema.2825279fa5",
                comparison.equals("less_or_equal") ? "<= " : "> ", path, rules.get(comparison)
                                         ));
            }
          }
        }
      }
      // When this string equals the configured trigger value, the listed siblings must be absent.
      // A structure rule with height "surface" therefore cannot also carry min_y or max_y.
      if (value instanceof final String textValue && textValue.equals(rules.get("excludes_when_value")) && rules
          .get("excluded_fields") instanceof final List<?> excluded) {
        for (final var key : excluded) {
          if (node.containsKey(key)) {
            fail(
              at,
              Messages.english("messages.generator_template_schema.90bbbfc91e", textValue, path, key)
            );
          }
        }
      }
      // definition_ref is interpreted by field type. An object recurses into its map, an array
      // requires every item to be a map and recurses per index, and structure or feature rule
      // groups recurse into each detail map.
      if (rules.get("definition_ref") instanceof final String ref) {
        if (value instanceof final Map<?, ?> mapValue && field.type().equals("object")) {
          validateFields(ref, mapValue, at);
        } else if (value instanceof final List<?> itemList && field.type().equals("array")) {
          for (var i = 0; i < itemList.size(); i++) {
            if (itemList.get(i) instanceof final Map<?, ?> item) {
              validateFields(ref, item, at + "[" + i + "]");
            } else {
              fail(at + "[" + i + "]", Messages.english("messages.generator_template_schema.722afe623a"));
            }
          }
        } else if (value instanceof final Map<?, ?> groups && (field.type().equals(
          "structure_rules"
        ) || field.type().equals("feature_rules"))) {
          groups.forEach((group, entries) ->

          {
            // The "defaults" group and any group value that is not a map are skipped.
            if (group.equals("defaults") || !(entries instanceof final Map<?, ?> byId)) {
              return;
            }
            // Details that are not maps, such as the boolean entries that entry_types allows, are
            // skipped. Map details are validated against the referenced definition at a path
            // ending in ".<group>.<id>".
            byId.forEach((id, detail) -> {
              if (detail instanceof final Map<?, ?> map) {
                validateFields(ref, map, at + "." + group + "." + id);
              }
            });
          });
        }
      }
    }
  }

  /**
   * Gson's BIG_DECIMAL number policy keeps each JSON number as an exact BigDecimal instead of a
   * double, so an integer such as 9007199254740993 keeps its last digit for the long checks. A new
   * Gson instance is built on every call.
   */
  public static void validateJsonFields(final String definition, final JsonObject node, final String path) {
    validateFields(definition, new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.BIG_DECIMAL).create().fromJson(node, Map.class), path);
  }

  /**
   * Condition maps carry "field" (a dotted path resolved from the current node), "values" and an
   * optional "when_omitted". The walk yields null as soon as a step is not a map, and a null
   * result is replaced by when_omitted. Example: when world.generator resolves to nothing,
   * conditional() supplies "preset", which is in no generator list, so noise, flat and plots are
   * then neither required nor allowed. A condition that is not a map, including a missing rule,
   * never matches.
   */
  private static boolean matches(final Object condition, final Map<?, ?> node) {
    if (condition instanceof final Map<?, ?> map) {
      final var field =
        map.get("field").toString();
      Object value = node;
      for (final var key : field.split("\\.")) {
        value = value instanceof final Map<?, ?> object ? object.get(key) : null;
      }
      if (value == null) {
        value = map.get("when_omitted");
      }
      return value != null && map.get("values") instanceof final List<?> values && values.contains(value);
    }
    return false;
  }

  /**
   * Reads the bounds under the given rule names and applies them inclusively via intValue. The
   * message shows 0 for a missing lower bound and a fallback text for a missing upper one.
   * Example: layers with min_items 1 rejects an empty list.
   */
  private static void length(
    final String at,
    final int size,
    final Map<String, Object> rules,
    final String min,
    final String max
  ) {
    if (rules.get(min) instanceof final Number lower && size < lower.intValue() || rules.get(
      max) instanceof final Number upper && size > upper.intValue()) {
      fail(at, Messages.english("messages.generator_template_schema.3981e37de6", rules.getOrDefault(
        min,
        0
      ), rules.getOrDefault(max, Messages.english("messages.generator_template_schema.e0e15beca5"))));
    }
  }

  /**
   * Always throws, prefixing the message with the path and ": ", so no caller continues past a
   * failure.
   */
  private static void fail(final String at, final String message) {
    throw new IllegalArgumentException(at + ": " + message);
  }

  /**
   * Definitions are inserted in a fixed order that becomes the order of the document. References
   * in definition_ref are plain names resolved at validation time through fields(), so a reference
   * to a name not added here surfaces only as IllegalArgumentException when such a value is
   * validated.
   */
  private static Map<String, List<TemplateFieldDescriptor>> definitions() {
    final var result = new LinkedHashMap<String, List<TemplateFieldDescriptor>>();
    // Root: noise is required, and allowed only, when world.generator is the noise id. flat covers
    // the flat and plots ids, and plots only the plots id, so a plots template needs both flat and
    // plots. seed may be null, "random", or a whole number in long range.
    result.put(
      "root",
      List.of(
        f(
          "schema_version",
          Messages.english("messages.generator_template_schema.4b82582d6b"),
          Messages.english("messages.generator_template_schema.1eeeab42f1"),
          "integer",
          true,
          "Wymagane.",
          "minimum",
          1,
          "maximum",
          1,
          "default",
          1
        ),
        f("id", Messages.english("messages.generator_template_schema.e60325d367"), Messages.english(
          "messages.generator_template_schema.c6d1ef7226"), "text", true, "Wymagane.", "pattern", "[a-z0-9][a-z0-9_.-]{0,63}", "min_length", 1, "max_length", 64),
        f(
          "name", Messages.english("messages.generator_template_schema.120c4c38b7"), Messages.english(
          "messages.generator_template_schema.0179169cb0"), "text", true, "Wymagane.", "max_length", 128, "nonblank", true, "no_control", true),
        object(
          "world",
          Messages.english("messages.generator_template_schema.914937e3d7"),
          Messages.english("messages.generator_template_schema.e3d7d474c8"),
          "world",
          true,
          false
        ),
        f(
          "seed",
          Messages.english("labels.seed"),
          Messages.english("messages.generator_template_schema.729e8d5207"),
          "seed",
          false,
          Messages.english("messages.generator_template_schema.38930b9020"),
          "nullable",
          true,
          "default",
          "random",
          "minimum",
          Long.MIN_VALUE,
          "maximum",
          Long.MAX_VALUE,
          "editor_control",
          "integer_text"
        ),
        conditional(
          object(
            "noise",
            Messages.english("messages.generator_template_schema.64731ce84f"),
            Messages.english("messages.generator_template_schema.3517a5ad57"),
            "noise",
            false,
            false
          ),
          "world.generator",
          List.of("minecraft:noise"),
          true
        ),
        conditional(
          object(
            "flat",
            Messages.english("labels.layers"),
            Messages.english("messages.generator_template_schema.4676ddda53"),
            "flat",
            false,
            false
          ),
          "world.generator",
          List.of("minecraft:flat", "multiworld_hazam_manager:plots"),
          true
        ),
        conditional(
          object(
            "plots",
            Messages.english("messages.generator_template_schema.da8f6de650"),
            Messages.english("messages.generator_template_schema.afed1bdf22"),
            "plots",
            false,
            true
          ),
          "world.generator",
          List.of("multiworld_hazam_manager:plots"),
          true
        ),
        f(
          "structure_rules",
          Messages.english("labels.structures"),
          Messages.english("messages.generator_template_schema.bde7eaedf7"),
          "structure_rules",
          false,
          NATIVE,
          "definition_ref",
          "structure_rule",
          "entry_types",
          List.of("boolean", "object")
        ),
        f(
          "feature_rules",
          Messages.english("labels.features"),
          Messages.english("messages.generator_template_schema.6da438cf67"),
          "feature_rules",
          false,
          NATIVE,
          "definition_ref",
          "feature_rule",
          "entry_types",
          List.of("boolean", "object")
        ),
        object(
          "world_border",
          Messages.english("labels.border"),
          Messages.english("messages.generator_template_schema.cc531e7ca0"),
          "world_border",
          false,
          true
        ),
        object(
          "default_spawn_location",
          Messages.english("messages.generator_template_schema.d534e6b8ad"),
          Messages.english("messages.generator_template_schema.ca011fae66"),
          "spawn",
          false,
          true
        )
      )
    );
    // Both ids must be one of the listed choices. World types come from
    // GeneratorTemplateValidator.TYPES, sorted so the document lists them in a stable order.
    result.put(
      "world",
      List.of(
        f(
          "type",
          Messages.english("messages.generator_template_schema.16a08a78e5"),
          Messages.english("messages.generator_template_schema.74af449bbd"),
          "registry_id",
          true,
          "Wymagane.",
          "registry",
          "minecraft:dimension_type",
          "filter",
          "vanilla",
          "choices",
          GeneratorTemplateValidator.TYPES.stream().sorted().toList()
        ),
        f("generator", Messages.english("messages.generator_template_schema.1ade60abe9"), Messages.english(
          "messages.generator_template_schema.0ffe827b41"), "registry_id", true, "Wymagane.", "registry", "minecraft:chunk_generator", "choices", List.of(
          "minecraft:noise",
          "minecraft:flat",
          "multiworld_hazam_manager:plots"
        ))
      )
    );
    // A flat section needs one biome and between 1 and GeneratorTemplateValidator.MAX_LAYERS
    // layers, each checked against the "layer" definition.
    result.put(
      "flat",
      List.of(
        registry(
          "biome",
          Messages.english("labels.biome"),
          Messages.english("messages.generator_template_schema.cdccef39f9"),
          "minecraft:worldgen/biome",
          true
        ),
        f(
          "layers",
          Messages.english("labels.layers"),
          Messages.english("messages.generator_template_schema.d4104922c5"),
          "array",
          true,
          "Wymagane.",
          "definition_ref",
          "layer",
          "min_items",
          1,
          "max_items",
          GeneratorTemplateValidator.MAX_LAYERS
        )
      )
    );
    // Here each layer's height is limited to 1..MAX_LAYER_HEIGHT on its own; the same maximum
    // appears in the document's sum_limit relation over all layers.
    result.put(
      "layer",
      List.of(
        registry(
          "block",
          Messages.english("labels.block"),
          Messages.english("messages.generator_template_schema.63477a8a0e"),
          "minecraft:block",
          true
        ),
        integer(
          "height",
          Messages.english("messages.generator_template_schema.f9ea537187"),
          Messages.english("messages.generator_template_schema.252799e09c"),
          true,
          1,
          GeneratorTemplateValidator.MAX_LAYER_HEIGHT,
          "Wymagane."
        )
      )
    );
    // Conditions here resolve inside the noise node. biome is required for a "fixed" biome_source,
    // biomes for "checkerboard" or "filtered", and biome_scale is allowed only for "checkerboard"
    // but never required. An omitted biome_source counts as "preset" through when_omitted, the
    // same value as its default.
    result.put(
      "noise",
      List.of(
        f(
          "preset",
          Messages.english("messages.generator_template_schema.141cf3d267"),
          Messages.english("messages.generator_template_schema.4e0e8ff2e6"),
          "registry_id",
          false,
          "minecraft:normal",
          "default",
          "minecraft:normal",
          "registry",
          "minecraft:worldgen/world_preset",
          "alternate_registry",
          "minecraft:worldgen/noise_settings",
          "choices",
          NoiseTemplateSettings.PRESETS.stream().sorted().toList()
        ),
        f(
          "structures",
          Messages.english("messages.generator_template_schema.4a94e38bcd"),
          Messages.english("messages.generator_template_schema.04dea7c3c3"),
          "boolean",
          false,
          "true",
          "default",
          true
        ),
        f(
          "biome_source",
          Messages.english("messages.generator_template_schema.3a8d246f90"),
          Messages.english("messages.generator_template_schema.6579d7295e"),
          "text",
          false,
          "preset",
          "choices",
          NoiseTemplateOptions.BIOME_SOURCES.stream().sorted().toList(),
          "default",
          "preset"
        ),
        conditional(
          registry(
            "biome",
            Messages.english("messages.generator_template_schema.df40fe9f8c"),
            Messages.english("messages.generator_template_schema.9a7b8ac26e"),
            "minecraft:worldgen/biome",
            false
          ),
          "biome_source",
          List.of("fixed"),
          true
        ),
        conditional(
          biomes(
            "biomes",
            Messages.english("messages.generator_template_schema.92eb152ec7"),
            Messages.english("messages.generator_template_schema.8644d6764a"),
            false
          ),
          "biome_source",
          List.of("checkerboard", "filtered"),
          true
        ),
        conditional(
          integer(
            "biome_scale",
            Messages.english("messages.generator_template_schema.aae0dbbf6e"),
            Messages.english("messages.generator_template_schema.de062a0fb0"),
            false,
            0,
            NoiseTemplateOptions.MAX_BIOME_SCALE,
            NATIVE
          ),
          "biome_source",
          List.of("checkerboard"),
          false
        ),
        f(
          "sea_level",
          Messages.english("messages.generator_template_schema.9242cac406"),
          Messages.english("messages.generator_template_schema.7b74cbe9c5"),
          "integer",
          false,
          NATIVE,
          "runtime_validation",
          "noise_settings_codec"
        ),
        registry(
          "default_block",
          Messages.english("messages.generator_template_schema.c9a8b70355"),
          Messages.english("messages.generator_template_schema.ea5a350cf1"),
          "minecraft:block",
          false
        ),
        f(
          "default_fluid",
          Messages.english("messages.generator_template_schema.6d5cc00a7b"),
          Messages.english("messages.generator_template_schema.b1da8db59d"),
          "registry_id",
          false,
          NATIVE,
          "registry",
          "minecraft:block",
          "choices",
          List.of("minecraft:water", "minecraft:lava", "minecraft:air")
        ),
        f(
          "aquifers",
          Messages.english("labels.aquifers"),
          Messages.english("messages.generator_template_schema.1d7d6c764b"),
          "boolean",
          false,
          NATIVE
        ),
        f(
          "ore_veins",
          Messages.english("messages.generator_template_schema.eaeb8564bb"),
          Messages.english("messages.generator_template_schema.1d96beb659"),
          "boolean",
          false,
          NATIVE
        ),
        f(
          "initial_mobs",
          Messages.english("messages.generator_template_schema.6431893fc7"),
          Messages.english("messages.generator_template_schema.332ee75f9a"),
          "boolean",
          false,
          NATIVE
        )
      )
    );
    // The plots section uses either path_lines or the hidden legacy fields. path_lines conflicts
    // with path_width, path_block, light_block and light_spacing. path_width and path_block
    // require each other, and light_block and light_spacing require each other plus path_width.
    // Origins are limited to ±29999984.
    result.put(
      "plots",
      List.of(
        f(
          "plot_size",
          Messages.english("messages.generator_template_schema.4993c8352f"),
          Messages.english("messages.generator_template_schema.29bb6a7132"),
          "integer",
          true,
          "64",
          "minimum",
          1,
          "maximum",
          PlotLayoutSettings.MAX_PLOT_SIZE,
          "default",
          64
        ),
        f(
          "path_lines",
          Messages.english("plots.labels.lines"),
          Messages.english("plots.description.lines"),
          "array",
          false,
          NATIVE,
          "definition_ref",
          "plot_line",
          "min_items",
          1,
          "max_items",
          PlotLayoutSettings.MAX_PATH_WIDTH,
          "conflicts",
          List.of("path_width", "path_block", "light_block", "light_spacing")
        ),
        f(
          "lighting_enabled",
          Messages.english("plots.labels.lighting"),
          Messages.english("plots.description.lighting"),
          "boolean",
          false,
          "true",
          "default",
          true
        ),
        f(
          "path_width",
          Messages.english("messages.generator_template_schema.125bca98ce"),
          Messages.english("plots.description.legacy"),
          "integer",
          false,
          NATIVE,
          "minimum",
          1,
          "maximum",
          PlotLayoutSettings.MAX_PATH_WIDTH,
          "requires",
          List.of("path_block"),
          "editor_hidden",
          true
        ),
        integer(
          "origin_x",
          Messages.english("messages.generator_template_schema.8929c6d9a7"),
          Messages.english("messages.generator_template_schema.bfd6dd299d"),
          false,
          -29999984,
          29999984,
          "0"
        ),
        integer(
          "origin_z",
          Messages.english("messages.generator_template_schema.0359a954f3"),
          Messages.english("messages.generator_template_schema.bfd6dd299d"),
          false,
          -29999984,
          29999984,
          "0"
        ),
        f(
          "path_block",
          Messages.english("messages.generator_template_schema.7ab3c311ea"),
          Messages.english("plots.description.legacy"),
          "registry_id",
          false,
          NATIVE,
          "registry",
          "minecraft:block",
          "requires",
          List.of("path_width"),
          "editor_hidden",
          true
        ),
        f(
          "curb_block",
          Messages.english("messages.generator_template_schema.bc702691d0"),
          Messages.english("messages.generator_template_schema.1081e444d4"),
          "registry_id",
          true,
          "minecraft:smooth_stone_slab",
          "registry",
          "minecraft:block",
          "default",
          "minecraft:smooth_stone_slab"
        ),
        f(
          "light_block",
          Messages.english("messages.generator_template_schema.0cd562ce31"),
          Messages.english("plots.description.legacy"),
          "registry_id",
          false,
          NATIVE,
          "registry",
          "minecraft:block",
          "requires",
          List.of("path_width", "light_spacing"),
          "editor_hidden",
          true
        ),
        f(
          "light_spacing",
          Messages.english("messages.generator_template_schema.eefdc16145"),
          Messages.english("plots.description.legacy"),
          "integer",
          false,
          NATIVE,
          "minimum",
          1,
          "maximum",
          PlotLayoutSettings.MAX_LIGHT_SPACING,
          "requires",
          List.of("path_width", "light_block"),
          "editor_hidden",
          true
        ),
        f(
          "legacy_intersection_lights",
          Messages.english("plots.description.legacy"),
          Messages.english("plots.description.legacy"),
          "boolean",
          false,
          "false",
          "default",
          false,
          "editor_hidden",
          true
        )
      )
    );
    // Line ids use a pattern without dots, unlike the template id. Each line needs a block and may
    // carry a nullable lighting object.
    result.put(
      "plot_line",
      List.of(
        f(
          "id",
          Messages.english("plots.labels.line_id"),
          Messages.english("plots.description.line_id"),
          "text",
          false,
          NATIVE,
          "pattern",
          "[a-z0-9][a-z0-9_-]{0,63}",
          "editor_hidden",
          true
        ),
        f(
          "block",
          Messages.english("messages.generator_template_schema.7ab3c311ea"),
          Messages.english("messages.generator_template_schema.e3291f23c0"),
          "registry_id",
          true,
          "minecraft:cobblestone",
          "registry",
          "minecraft:block",
          "default",
          "minecraft:cobblestone"
        ),
        object(
          "lighting",
          Messages.english("plots.labels.lighting"),
          Messages.english("plots.description.lighting"),
          "plot_lighting",
          false,
          true
        )
      )
    );
    // type accepts only "block"; spacing defaults to 8 within 1..MAX_LIGHT_SPACING.
    result.put(
      "plot_lighting",
      List.of(
        f(
          "enabled",
          Messages.english("plots.labels.enabled"),
          Messages.english("plots.description.lighting"),
          "boolean",
          false,
          "false",
          "default",
          false
        ),
        f(
          "type",
          Messages.english("plots.labels.light_type"),
          Messages.english("plots.description.light_type"),
          "text",
          false,
          "block",
          "default",
          "block",
          "choices",
          List.of("block")
        ),
        f(
          "block",
          Messages.english("plots.labels.light_block"),
          Messages.english("plots.description.light_block"),
          "registry_id",
          false,
          "minecraft:glowstone",
          "registry",
          "minecraft:block",
          "default",
          "minecraft:glowstone"
        ),
        f(
          "spacing",
          Messages.english("messages.generator_template_schema.eefdc16145"),
          Messages.english("plots.description.spacing"),
          "integer",
          false,
          "8",
          "minimum",
          1,
          "maximum",
          PlotLayoutSettings.MAX_LIGHT_SPACING,
          "default",
          8
        )
      )
    );
    // Shared by four definitions. biomes uses the biome_selection variant, so "all" or a list
    // without duplicates is accepted. min_y and max_y must appear together, and min_y must not
    // exceed max_y.
    final List<TemplateFieldDescriptor> common = List.of(
      biomes(
        "biomes",
        Messages.english("messages.generator_template_schema.57a455794d"),
        Messages.english("messages.generator_template_schema.eea9303e7d"),
        true
      ),
      f(
        "min_y",
        Messages.english("messages.generator_template_schema.85ab7a4b2e"),
        Messages.english("messages.generator_template_schema.0858e0ac28"),
        "integer",
        false,
        NATIVE,
        "minimum",
        ObjectGenerationSettings.MIN_Y,
        "maximum",
        ObjectGenerationSettings.MAX_Y,
        "requires",
        List.of("max_y"),
        "less_or_equal",
        "max_y",
        "runtime_validation",
        "dimension_height"
      ),
      f(
        "max_y",
        Messages.english("messages.generator_template_schema.57ff9dc271"),
        Messages.english("messages.generator_template_schema.e872a83dda"),
        "integer",
        false,
        NATIVE,
        "minimum",
        ObjectGenerationSettings.MIN_Y,
        "maximum",
        ObjectGenerationSettings.MAX_Y,
        "requires",
        List.of("min_y"),
        "runtime_validation",
        "dimension_height"
      ),
      f(
        "mobs",
        Messages.english("messages.generator_template_schema.00b5838e2d"),
        Messages.english("messages.generator_template_schema.77d00972bd"),
        "registry_list",
        false,
        Messages.english("messages.generator_template_schema.3c5e8a31bf"),
        "registry",
        "minecraft:entity_type",
        "filter",
        "vanilla_mobs",
        "min_items",
        1,
        "max_items",
        ObjectGenerationSettings.MAX_IDS,
        "unique",
        true,
        "visibility",
        "supports_spawners",
        "warning",
        Messages.english("messages.generator_template_schema.11090581e6")
      )
    );
    // object_settings is exactly the shared list.
    result.put("object_settings", common);
    // A mutable copy, so extra fields can be appended without touching the shared immutable list.
    final List<TemplateFieldDescriptor> structure = new ArrayList<>(common);
    structure.add(
      f(
        "placement",
        Messages.english("messages.generator_template_schema.f8716eb0d5"),
        Messages.english("messages.generator_template_schema.2aa0c9d128"),
        "registry_id",
        false,
        NATIVE,
        "registry",
        "minecraft:worldgen/structure_set",
        "filter",
        "vanilla",
        "pattern",
        "minecraft:[a-z0-9_./-]+"
      )
    );
    structure.add(
      f(
        "height",
        Messages.english("messages.generator_template_schema.20d5d272d4"),
        Messages.english("messages.generator_template_schema.f348ed6638"),
        "text",
        false,
        "native",
        "choices",
        List.of("native", "surface"),
        "default",
        "native",
        "excludes_when_value",
        "surface",
        "excluded_fields",
        List.of("min_y", "max_y")
      )
    );
    structure.add(
      object(
        "frequency",
        Messages.english("messages.generator_template_schema.4c4e8557c0"),
        Messages.english("messages.generator_template_schema.7146f0371b"),
        "frequency",
        false,
        false
      )
    );
    // The snapshot is taken before enabled is prepended, so structure_settings has no enabled
    // field while structure_rule below starts with it. Swapping these steps would add enabled to
    // structure_settings, whose key set verifyFields checks.
    result.put("structure_settings", List.copyOf(structure));
    // One descriptor instance is reused at the head of both rule definitions, and it is required
    // there.
    final var enabled = f(
      "enabled",
      Messages.english("messages.generator_template_schema.b72df4f8c3"),
      Messages.english("messages.generator_template_schema.afed09198e"),
      "boolean",
      true,
      Messages.english("messages.generator_template_schema.4c0dba051d")
    );
    structure.addFirst(enabled);
    result.put("structure_rule", List.copyOf(structure));
    // Feature rules get the common fields, enabled at the front and two integer limits, but none
    // of placement, height or frequency.
    final List<TemplateFieldDescriptor> feature = new ArrayList<>(common);
    feature.addFirst(enabled);
    feature.add(
      integer(
        "attempts_per_chunk",
        Messages.english("messages.generator_template_schema.c494407ea2"),
        Messages.english("messages.generator_template_schema.7c3349c8c8"),
        false,
        0,
        FeatureGenerationRule.MAX_ATTEMPTS,
        NATIVE
      )
    );
    feature.add(
      integer(
        "rarity",
        Messages.english("messages.generator_template_schema.6bc2a0db1c"),
        Messages.english("messages.generator_template_schema.056087be98"),
        false,
        1,
        FeatureGenerationRule.MAX_RARITY,
        NATIVE
      )
    );
    result.put("feature_rule", List.copyOf(feature));
    // The two placement variants exclude each other: spacing and separation conflict with
    // distance, spread and count, and the reverse. spacing must also exceed separation, so 10 and
    // 4 pass while 4 and 4 fail. probability is a number from 0 to 1 inclusive.
    result.put(
      "frequency",
      List.of(
        frequency(
          "spacing",
          Messages.english("messages.generator_template_schema.da41d54a2d"),
          1,
          StructureFrequency.MAX_SPACING,
          "random_spread",
          List.of("distance", "spread", "count")
        ),
        frequency(
          "separation",
          Messages.english("messages.generator_template_schema.b8a5b4f1f1"),
          0,
          StructureFrequency.MAX_SEPARATION,
          "random_spread",
          List.of("distance", "spread", "count")
        ),
        frequency(
          "distance",
          Messages.english("messages.generator_template_schema.bb6f836385"),
          0,
          StructureFrequency.MAX_DISTANCE,
          "concentric_rings",
          List.of("spacing", "separation")
        ),
        frequency(
          "spread",
          Messages.english("messages.generator_template_schema.b5dc5e8958"),
          1,
          StructureFrequency.MAX_SPREAD,
          "concentric_rings",
          List.of("spacing", "separation")
        ),
        frequency(
          "count",
          Messages.english("messages.generator_template_schema.fef0c76ae0"),
          1,
          StructureFrequency.MAX_COUNT,
          "concentric_rings",
          List.of("spacing", "separation")
        ),
        f(
          "probability",
          Messages.english("messages.generator_template_schema.720f3ff299"),
          Messages.english("messages.generator_template_schema.f8620092c7"),
          "number",
          false,
          NATIVE,
          "minimum",
          0,
          "maximum",
          1
        )
      )
    );
    // center_x, center_z and size are required; size is at least 1 and has no upper bound here.
    result.put(
      "world_border",
      List.of(
        number("center_x", Messages.english("messages.generator_template_schema.1ed012b6c3"), true),
        number("center_z", Messages.english("messages.generator_template_schema.5233bbdbda"), true),
        f(
          "size",
          Messages.english("messages.generator_template_schema.6d3846de9e"),
          Messages.english("messages.generator_template_schema.fe3cd7ccb3"),
          "number",
          true,
          "Wymagane.",
          "minimum",
          1,
          "runtime_validation",
          "world_border"
        )
      )
    );
    // x, y and z are required. yaw defaults to 0 with no bounds; pitch defaults to 0 within
    // -90..90.
    result.put(
      "spawn",
      List.of(
        number("x", "X", true),
        number("y", "Y", true),
        number("z", "Z", true),
        number("yaw", Messages.english("messages.generator_template_schema.01f2743fbf"), false),
        f(
          "pitch",
          Messages.english("labels.slope"),
          Messages.english("messages.generator_template_schema.6e6d95ba8e"),
          "number",
          false,
          "0",
          "default",
          0,
          "minimum",
          -90,
          "maximum",
          90
        )
      )
    );
    // The key sets of these four definitions must equal the FIELDS sets declared on the API types,
    // order ignored; any difference throws during class load.
    verifyFields(result, "object_settings", ObjectGenerationSettings.FIELDS);
    verifyFields(result, "structure_settings", StructureGenerationRule.FIELDS);
    verifyFields(result, "feature_rule", FeatureGenerationRule.FIELDS);
    verifyFields(result, "frequency", StructureFrequency.FIELDS);
    // The outer map is read-only, and the lists inside were already built immutable.
    return Collections.unmodifiableMap(result);
  }

  /**
   * entries alternate rule name and value and are stored in order. A later duplicate name
   * overwrites the earlier value, an odd count fails with an index error, and a non-string name
   * fails with ClassCastException. Example: "minimum", 1, "maximum", 1 yields {minimum=1,
   * maximum=1}. omitted is stored as whenOmitted.
   */
  private static TemplateFieldDescriptor f(
    final String key,
    final String label,
    final String description,
    final String type,
    final boolean required,
    final String omitted,
    final Object... entries
  ) {
    final var rules = new LinkedHashMap<String, Object>();
    for (var i = 0; i < entries.length; i += 2) {
      rules.put((String) entries[i], entries[i + 1]);
    }
    return new TemplateFieldDescriptor(key, label, description, type, required, omitted, rules);
  }

  /**
   * Object fields always carry definition_ref and an explicit nullable flag; validateFields acts
   * on nullable only when it is TRUE. The omitted text depends on required.
   */
  private static TemplateFieldDescriptor object(
    final String key,
    final String label,
    final String description,
    final String ref,
    final boolean required,
    final boolean nullable
  ) {
    return f(
      key,
      label,
      description,
      "object",
      required,
      required ? "Wymagane." : NATIVE,
      "definition_ref",
      ref,
      "nullable",
      nullable
    );
  }

  /**
   * Registry ids get the vanilla filter and a pattern that accepts only the namespace written in
   * it. required picks the omitted text.
   */
  private static TemplateFieldDescriptor registry(
    final String key,
    final String label,
    final String description,
    final String registry,
    final boolean required
  ) {
    return f(
      key,
      label,
      description,
      "registry_id",
      required,
      required ? "Wymagane." : NATIVE,
      "registry",
      registry,
      "filter",
      "vanilla",
      "pattern",
      "minecraft:[a-z0-9_./-]+"
    );
  }

  /**
   * all=true yields biome_selection with unique items; all=false yields a registry_list where
   * duplicates are allowed. Both take 1..256 ids and are optional.
   */
  private static TemplateFieldDescriptor biomes(
    final String key,
    final String label,
    final String description,
    final boolean all
  ) {
    return f(
      key,
      label,
      description,
      all ? "biome_selection" : "registry_list",
      false,
      NATIVE,
      "registry",
      "minecraft:worldgen/biome",
      "filter",
      "vanilla",
      "min_items",
      1,
      "max_items",
      256,
      "unique",
      all
    );
  }

  /**
   * Only the "0" omitted text adds a default of 0, so the origin fields get a default and the
   * other integers built here do not.
   */
  private static TemplateFieldDescriptor integer(
    final String key,
    final String label,
    final String description,
    final boolean required,
    final int min,
    final int max,
    final String omitted
  ) {
    if (omitted.equals("0")) {
      return f(
        key,
        label,
        description,
        "integer",
        required,
        omitted,
        "minimum",
        min,
        "maximum",
        max,
        "default",
        0
      );
    }
    return f(key, label, description, "integer", required, omitted, "minimum", min, "maximum", max);
  }

  /**
   * Optional numbers default to 0; required ones get the required text and no default. Neither
   * variant has bounds.
   */
  private static TemplateFieldDescriptor number(final String key, final String label, final boolean required) {
    if (!required) {
      return f(
        key,
        label,
        Messages.english("messages.generator_template_schema.d90e8369ca"),
        "number",
        false,
        "0",
        "default",
        0
      );
    }
    return f(
      key,
      label,
      Messages.english("messages.generator_template_schema.d90e8369ca"),
      "number",
      required,
      required ? "Wymagane." : "0"
    );
  }

  /**
   * Copies the rules so the source descriptor is unchanged. It then adds one condition as
   * available_when and, if required, also as required_when. when_omitted "preset" makes an absent
   * controlling field count as "preset". The descriptor's own required flag is kept as is.
   */
  private static TemplateFieldDescriptor conditional(
    final TemplateFieldDescriptor field,
    final String key,
    final List<String> values,
    final boolean required
  ) {
    final var rules = new LinkedHashMap<String, Object>(field.rules());
    final var condition = Map.<String, Object>of(
      "field",
      key,
      "values",
      values,
      "when_omitted",
      "preset"
    );
    rules.put("available_when", condition);
    if (required) {
      rules.put("required_when", condition);
    }
    return new TemplateFieldDescriptor(
      field.key(),
      field.label(),
      field.description(),
      field.type(),
      field.required(),
      field.whenOmitted(),
      rules
    );
  }

  /**
   * spacing and separation describe their unit with the literal "chunki", the others with a
   * message text. Each field records its conflicts and its placement_type variant.
   */
  private static TemplateFieldDescriptor frequency(
    final String key,
    final String label,
    final int min,
    final int max,
    final String variant,
    final List<String> conflicts
  ) {
    final var field =
      f(
        key,
        label,
        Messages.english(
          "messages.generator_template_schema.d1b10ee503",
          variant,
          !key.equals("spacing") && !key.equals("separation") ? Messages.english(
            "messages.generator_template_schema.e6c0dd1091")
          : "chunki"
        ),
        "integer",
        false,
        NATIVE,
        "minimum",
        min,
        "maximum",
        max,
        "conflicts",
        conflicts,
        "placement_type",
        variant
      );
    // Only spacing gets the extra greater_than rule against separation, added on a copied rules
    // map.
    if (!key.equals("spacing")) {
      return field;
    }
    final var rules = new LinkedHashMap<String, Object>(field.rules());
    rules.put("greater_than", "separation");
    return new TemplateFieldDescriptor(field.key(), field.label(), field.description(), field.type(), field.required(), field.whenOmitted(), rules);
  }

  /**
   * Compares sets, so order and duplicates do not matter; the message names only the definition.
   */
  private static void verifyFields(
    final Map<String, List<TemplateFieldDescriptor>> definitions,
    final String name,
    final Set<String> expected
  ) {
    final var actual = definitions.get(
      name
    ).stream().map(TemplateFieldDescriptor::key).collect(Collectors.toSet());
    if (!actual.equals(expected)) {
      throw new IllegalStateException(Messages.english(
        "messages.generator_template_schema.d319b6b855",
        name
      ));
    }
  }

  /**
   * Builds the exported document from each definition's descriptor documents, a catalog of
   * structure and feature objects, UI groups, relation summaries and validation texts, then
   * freezes it.
   */
  private static Map<String, Object> buildDocument() {
    final var definitions = new LinkedHashMap<String, Object>();
    DEFINITIONS.forEach((name, fields) -> definitions.put(name, fields.stream().map(
      TemplateFieldDescriptor::
        document
    ).toList()));
    final var objects = new ArrayList<Map<String, Object>>();
    // One object is added per structure id in each category, in CATEGORIES order. Each path
    // matches the group and id levels that validateFields walks for structure_rules.
    VanillaStructureRules.CATEGORIES.forEach((group, ids) -> ids.forEach(id -> objects.add(Map.of("id", id, "group", group, "path", "structure_rules." + group + "." + id, "definition_ref", "structure_rule", "supports_spawners", VanillaStructureRules.supportsSpawners(id)))));
    // Feature ids are sorted for a stable order, and all of them are placed under the "overworld"
    // group.
    VanillaFeatureRules.PLACED_IDS.keySet().stream().sorted().forEach(id -> objects.add(Map.of("id", id, "group", "overworld", "path", "feature_rules.overworld." + id, "definition_ref", "feature_rule", "supports_spawners", VanillaFeatureRules.supportsSpawners(id))));
    // The relations restate rules also held in the descriptors; for example, generator_sections
    // matches the conditional rules in root. Changing one side without the other makes the
    // document disagree with validateFields.
    return TemplateFieldDescriptor.freeze(
      Map.of(
        "catalog_version", CATALOG_VERSION,
        "template_schema_version", 1,
        "edition", "basic",
        "definitions", definitions,
        "objects", objects,
        "groups", List.of(
          Map.of("id", "world", "label", Messages.english("messages.generator_template_schema.914937e3d7"), "fields", List.of("world", "seed")),
          Map.of("id", "terrain", "label", Messages.english("labels.terrain"), "fields", List.of("noise", "flat", "plots")),
          Map.of("id", "structures", "label", Messages.english("labels.structures"), "fields", List.of("structure_rules")),
          Map.of("id", "features", "label", Messages.english("labels.features"), "fields", List.of("feature_rules")),
          Map.of("id", "spawn", "label", Messages.english("messages.generator_template_schema.d2390d6907"), "fields", List.of("world_border", "default_spawn_location"))
        ),
        "relations", List.of(
          Map.of("kind", "generator_sections", "field", "world.generator", "mapping", Map.of(
            "minecraft:noise", List.of("noise"),
            "minecraft:flat", List.of("flat"),
            "multiworld_hazam_manager:plots", List.of("flat", "plots")
          )),
          Map.of("kind", "less_or_equal", "definition", "object_settings", "left", "min_y", "right", "max_y"),
          Map.of("kind", "greater_than", "definition", "frequency", "left", "spacing", "right", "separation"),
          Map.of("kind", "excludes_when", "definition", "structure_rule", "field", "height", "value", "surface", "fields", List.of("min_y", "max_y")),
          Map.of("kind", "sum_limit", "definition", "flat", "field", "layers", "item_field", "height", "maximum", GeneratorTemplateValidator.MAX_LAYER_HEIGHT)
        ),
        "validation", Map.of(
          "generic", Messages.english("messages.generator_template_schema.3bb81e7cc1"),
          "domain", Messages.english("messages.generator_template_schema.3f0317ce7d"),
          "runtime", Messages.english("messages.generator_template_schema.bbc28c3fa6")
        )
      )
    );
  }
}
