/*
 * Checks the %skspawners_...% values for an owner and for a player who owns nothing, and that menu
 * title and lore pass through PlaceholderAPI only while menus.placeholderapi is true.
 */
package net.beltaza.spawners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

/** Jobs 14 and 15: the %skspawners_...% placeholders, and menu text through PlaceholderAPI when menus.placeholderapi is true. */
class PlaceholdersTest extends StandInTest {

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    @Override
    void prepare(File dir) throws Exception {
        write(new File(dir, "config.yml"), "menus:\n  placeholderapi: true\n");
        write(new File(dir, "lang/EN/settings.yml"), "stacking:\n  max-stack: 500\n  limit-per-chunk: 9\n");
        write(new File(dir, "lang/EN/menu-main.yml"), "menu:\n  title: 'Spawners: %skspawners_total%'\n  layout: ['I']\n"
                + "  items:\n    I:\n      material: SPAWNER\n      lore: ['Mine: %skspawners_count%, stack %stack%']\n");
    }

    @Test
    void placeholdersCountServerAndOwnerValues() {
        run("join Alex", "join Bea", "/spawners give Alex pig 4", "place Alex 3 64 3", "place Alex 5 64 5", "sneak Alex on", "use Alex 3 64 3");
        // Of the four given, two are placed and two stacked onto the first, so Alex has stacks 3
        // and 1: count 2, stacked 4. These 42 porkchops make items 42.
        plugin().manager().at(new Location(server.world("world"), 5, 64, 5)).restore(Map.of("porkchop", 42), 0, Long.MAX_VALUE);
        String out = run("papi Alex %skspawners_total% %skspawners_max_stack% %skspawners_per_chunk% %skspawners_types% "
                + "%skspawners_count% %skspawners_stacked% %skspawners_items%", "papi Bea %skspawners_count% %skspawners_stacked% %skspawners_items% %skspawners_x%");
        // Bea gets zeros, and the unknown %skspawners_x% is left as written.
        assertEquals("2 500 9 7 2 4 42\n0 0 0 %skspawners_x%\n", out);
    }

    @Test
    void menuTextGoesThroughPlaceholderApiOnlyWhenEnabled() throws Exception {
        run("join Alex", "/spawners give Alex pig 1", "place Alex 3 64 3");
        String out = run("use Alex 3 64 3", "show Alex");
        assertTrue(out.contains("menu \"Spawners: 1\" open") && out.contains("[Mine: 1, stack 1]"), out);
        // There is no reload between the writes, yet the next menu shows the placeholders raw;
        // %stack% is filled either way, so it is not PlaceholderAPI's.
        write(file("config.yml"), "menus:\n  placeholderapi: false\n");
        out = run("use Alex 3 64 3", "show Alex");
        assertTrue(out.contains("menu \"Spawners: %skspawners_total%\" open") && out.contains("[Mine: %skspawners_count%, stack 1]"), out);
    }
}
