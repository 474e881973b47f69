/*
 * Starts the plugin with language DE, an old settings.yml at the data folder root, a German
 * messages file with one custom line and a German main menu file with a YAML error, then checks
 * which texts show and what happens to each file.
 */
package net.beltaza.spawners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 16: language folder with English fallback, old files moved, new keys added, broken files left alone until fixed. */
class LanguageTest extends StandInTest {

    /**
     * BROKEN contains an unclosed flow sequence, so it cannot parse as YAML.
     */
    static final String OLD = "breaking:\n  take-per-break: 2\n", BROKEN = "menu:\n  title: [broken\n";

    void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    @Override
    void prepare(File p) throws Exception {
        write(new File(p, "config.yml"), "language: DE\n");
        write(new File(p, "settings.yml"), OLD);
        write(new File(p, "lang/DE/messages.yml"), "spawner:\n  received: \"Hallo %amount%\"\n");
        write(new File(p, "lang/DE/menu-main.yml"), BROKEN);
    }

    @Test
    void germanReadsLangDeFallsBackToEnglishAndKeepsTheAdminsFiles() throws Exception {
        String out = run("join Alex", "/spawners give Alex pig 1", "place Alex 3 64 3", "use Alex 3 64 3");
        assertTrue(out.contains("SPAWNERS » Hallo 1\n") && out.contains("Placed a Pig spawner.")
                && out.contains("menu \"Pig Spawner\" open"), out);
        String log = String.join("\n", server.output());
        assertTrue(log.contains("WARNING: No DE translation shipped with this plugin - using English.")
                && log.contains("lang/DE/menu-main.yml has a YAML error"), log);

        assertTrue(file("lang/DE/settings.yml").isFile() && file("lang/DE/menu-loot.yml").isFile());
        assertFalse(file("settings.yml").exists());
        // The old root settings move unchanged to the English folder, while lang/DE gets its own
        // settings file.
        assertEquals(OLD, Files.readString(file("lang/EN/settings.yml").toPath()));
        String messages = Files.readString(file("lang/DE/messages.yml").toPath());
        // The admin's received line stays, and missing keys such as placed are added.
        assertTrue(messages.contains("received: Hallo %amount%") && messages.contains("placed: "), messages);
        // The broken menu file is left byte for byte as it was written.
        assertEquals(BROKEN, Files.readString(file("lang/DE/menu-main.yml").toPath()));

        // A file that was broken at one reload and fixed before the next gets its defaults again.
        write(file("lang/DE/messages.yml"), "spawner:\n  received: [broken\n");
        run("/spawners reload");
        write(file("lang/DE/messages.yml"), "spawner:\n  received: \"Servus %amount%\"\n");
        // After the fix, the second reload reads Servus and the message shows it.
        out = run("/spawners reload", "/spawners give Alex pig 1", "place Alex 4 64 4");
        assertTrue(out.contains("SPAWNERS » Servus 1\n") && out.contains("Placed a Pig spawner."), out);
    }
}
