/*
 * Checks how Messages renders keys in English, applies a language file, and refuses a language
 * file path that leaves the configuration directory.
 */
package pl.mc.hazam.multiworldmanager.modules.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessagesTest {
    @TempDir Path directory;

    @AfterEach
    void englishOnly() {
        // Messages holds its language statically, so each test ends by loading with no file to
        // return to English.
        Messages.load(directory, null);
    }

    /** World info finds its rows by the rendering of a key with an empty argument as a prefix. */
    @Test
    void argumentsFollowTheKey() {
        assertEquals("test.key", Messages.english("test.key"));
        // With arguments, the key is followed by a colon and the arguments joined by comma and
        // space, with null shown as null.
        assertEquals("test.key: 1.5, null", Messages.english("test.key", 1.5, null));
        assertTrue(Messages.english("test.key", "lobby").startsWith(Messages.english("test.key", "")));
    }

    @Test
    void languageFileIsUsedOnlyFromInsideTheConfigurationDirectory() throws Exception {
        Files.writeString(directory.resolve("lang.yml"), "test.key: \"<{0}>\"\n");
        Messages.load(directory, "lang.yml");
        assertEquals("<lobby>", Messages.text("test.key", "lobby"));
        // localize finds an English rendering after a prefix and replaces it with the translated
        // text, keeping the prefix.
        assertEquals("groups.worlds.5: <lobby>", Messages.localize("groups.worlds.5: " + Messages.english("test.key", "lobby")));

        Messages.load(Files.createDirectories(directory.resolve("inner")), "../lang.yml");
        assertEquals("test.key: lobby", Messages.text("test.key", "lobby"));
    }
}
