/*
 * Validates hand-edited copies of the default world groups file and checks which issue codes and
 * messages the validator reports.
 */
package pl.mc.hazam.multiworldmanager.configuration.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.mc.hazam.multiworldmanager.api.discovery.DiscoveredDimension;
import pl.mc.hazam.multiworldmanager.api.validation.ValidationIssue;
import pl.mc.hazam.multiworldmanager.api.validation.ValidationResult;
import pl.mc.hazam.multiworldmanager.configuration.ConfigurationService;
import pl.mc.hazam.multiworldmanager.modules.discovery.DimensionDiscoveryService;

class ConfigurationValidatorTest {
    @TempDir Path root;

    /** Writes the defaults, applies the hand edit to the world groups file and validates what is read back. */
    private ValidationResult validateEdited(String from, String to) throws Exception {
        // No dimension folders are created; the edits below rely on the exact text the defaults
        // write for that discovery.
        Path save = Files.createDirectories(root.resolve("world"));
        List<DiscoveredDimension> discovered = new DimensionDiscoveryService().discover(save);
        ConfigurationService files = new ConfigurationService(root.resolve("config"));
        files.bindSaveRoot(save);
        files.loadOrCreate(discovered, "world");
        Path groups = files.directory().resolve(ConfigurationService.GROUPS_FILE);
        // String.replace changes every occurrence and changes nothing if the text is absent, so
        // from must match the generated YAML exactly for the edit to take effect.
        Files.writeString(groups, Files.readString(groups).replace(from, to));
        return new ConfigurationValidator().validate(files.readExisting(), discovered, save);
    }

    @Test
    void reusedNextIdIsAnError() throws Exception {
        // Setting next_id back to 1, an id the defaults already assign, is reported as exactly one
        // NEXT_ID issue.
        ValidationResult result = validateEdited("next_id: 4", "next_id: 1");

        assertFalse(result.valid());
        assertEquals(List.of("NEXT_ID"), result.issues().stream().map(ValidationIssue::code).toList());
    }

    @Test
    void wrongValueTypeIsAStructureError() throws Exception {
        // A bare number keeps the YAML parseable but has the wrong type; the message gives the
        // dotted path of the value, here world 1's display_name.
        ValidationResult result = validateEdited("display_name: minecraft:overworld", "display_name: 42");

        assertEquals(List.of("YAML_STRUCTURE"), result.issues().stream().map(ValidationIssue::code).toList());
        assertEquals("groups.worlds.1.display_name: expected text", result.issues().getFirst().message());
    }
}
