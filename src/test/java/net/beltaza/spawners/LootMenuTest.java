/*
 * Drives the storage menu of a placed iron golem spawner through console clicks, checking what
 * reaches the inventory, the ground, the spawner, other viewers and the bank, then tests
 * LootMenu's stack arithmetic directly.
 */
package net.beltaza.spawners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

/** Job 8: the storage menu; rules: paging of loot held as stacks, LootMenu.stacksOf/stackAmount, the drop-all cap. */
class LootMenuTest extends StandInTest {

    @Override
    void prepare(File pluginFolder) throws Exception {
        File settings = new File(pluginFolder, "lang/EN/settings.yml");
        settings.getParentFile().mkdirs();
        // drop-all-max-stacks 10 is what stops the second drop-all in stacksPageAndDropAllIsCapped
        // at 640 items.
        Files.writeString(settings.toPath(), "loot:\n  as-stacks: true\n  drop-all-max-stacks: 10\n");
    }

    VirtualSpawner placed(String type, Map<String, Integer> loot) {
        run("join Alex", "/spawners give Alex " + type + " 1", "place Alex 3 64 3");
        VirtualSpawner s = plugin().manager().at(new Location(server.world("world"), 3, 64, 3));
        // Replaces the new spawner's storage with the given loot and 7 XP; the TreeMap hands the
        // entries over in name order.
        s.restore(new TreeMap<>(loot), 7, Long.MAX_VALUE);
        return s;
    }

    @Test
    void storageMenuTakesDropsSellsAndRedrawsOtherViewers() {
        VirtualSpawner s = placed("iron_golem", Map.of("iron_ingot", 300, "poppy", 10));
        run("join Bea", "use Bea 3 64 3", "click Bea 12");
        String out = run("use Alex 3 64 3", "click Alex 12", "click Alex 5 shift", "click Alex 0", "click Alex 0 right",
                "click Alex 0 drop", "click Alex 0 ctrl-drop", "click Alex 51", "show Alex");
        server.tick(1);
        // Alex holds the 10 poppies and 65 ingots he took, and stacks of 1 and 64 lie on the
        // ground, so 300 - 65 - 65 leaves the 170 asserted next.
        assertTrue(out.contains("menu \"Iron Golem Storage\" open") && out.contains("0: POPPY x 10\n  1: IRON_INGOT x 64\n  2: IRON_INGOT x 1\n")
                && out.contains("XP 7,"), out);
        assertEquals(Map.of("iron_ingot", 170), s.storage());
        assertEquals(List.of(1, 64), server.world("world").droppedItems().stream().map(i -> i.getItemStack().getAmount()).toList());
        String bea = run("show Bea");
        // Bea's open view is redrawn: 170 splits into stacks of 64, 64 and 42, so slot 2 shows 42,
        // and the poppies are gone.
        assertTrue(bea.contains("2: IRON_INGOT x 42 [Stored: 170") && !bea.contains("POPPY"), bea);
        out = run("click Alex 49", "click Alex 45");
        assertTrue(out.contains("Sold 170 items for $1,700.00") && out.contains("menu \"Iron Golem Spawner\" open"), out);
        assertEquals(1700, server.economy().getBalance(player("Alex")));
        assertTrue(s.storage().isEmpty());
    }

    @Test
    void stacksPageAndDropAllIsCapped() {
        VirtualSpawner s = placed("iron_golem", Map.of("iron_ingot", 2900, "poppy", 10));
        String page = run("use Alex 3 64 3", "click Alex 12", "click Alex 53", "click Alex 46", "show Alex");
        // 2900 ingots make 45 full stacks (2880) plus 20, so page one ends with a full stack in
        // slot 44, and the 20 and the poppies go to page two.
        assertTrue(page.contains("44: IRON_INGOT x 64 [Stored: 2900") && page.contains("53: ARROW x 1 \"Next page\" [Page 1/2]") && !page.contains("46: ARROW"), page);
        page = run("click Alex 53", "show Alex");
        assertTrue(page.contains("0: IRON_INGOT x 20 [") && page.contains("1: POPPY x 10 [") && !page.contains("  2: ")
                && page.contains("46: ARROW x 1 \"Previous page\" [Page 2/2]") && !page.contains("53: ARROW"), page);
        String out = run("click Alex 50", "click Alex 50", "click Alex 48", "click Alex 48");
        server.tick(1);
        // The first drop-all removes the 30 items on page two; the second stops at the cap of 10
        // stacks, 640 items, leaving 2240 for the take.
        assertTrue(out.contains("Dropped 30 items, 2880 still stored.") && out.contains("Dropped 640 items, 2240 still stored.") && out.contains("Took 2240 items.")
                && out.contains("[to Alex] SPAWNERS » The storage is empty."), out);
        // Two stacks come from the first drop-all and ten from the second.
        assertEquals(12, server.world("world").droppedItems().size());
        assertTrue(s.storage().isEmpty());
        // stacksOf rounds up but gives one slot for no items, and it does not overflow at
        // Integer.MAX_VALUE; 130 splits into 64, 64 and 2, so index 1 gives 64 and index 2 gives
        // 2.
        assertEquals(1, LootMenu.stacksOf(0, 64));
        assertEquals(33_554_432, LootMenu.stacksOf(Integer.MAX_VALUE, 64));
        assertEquals(64, LootMenu.stackAmount(130, 64, 1));
        assertEquals(2, LootMenu.stackAmount(130, 64, 2));
        assertEquals(0, LootMenu.stackAmount(0, 64, 0));
    }
}
