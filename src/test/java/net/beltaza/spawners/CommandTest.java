/*
 * Exercises the spawners command through run and a ticking server, with settings that limit drops
 * to two stacks per tick. Each test joins players, issues commands, and reads chat output,
 * inventories and the world's dropped items.
 */
package net.beltaza.spawners;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;

/** Jobs 2 (give), 3 (reload), 4 (tab completion) and 17 (paced drops), with drops.per-tick 2. */
class CommandTest extends StandInTest {

    @Override
    void prepare(File dir) throws Exception {
        new File(dir, "lang/EN").mkdirs();
        Files.writeString(new File(dir, "lang/EN/settings.yml").toPath(), "drops:\n  per-tick: 2\n");
    }

    @Test
    void giveFillsStacksOf64DropsTheRestAndRefusesBadInput() {
        // 2240 stone is 35 stacks of 64, which leaves exactly one free main inventory slot, slot
        // 35.
        run("join Alex", "item Alex STONE 2240");
        String out = run("/spawners give Alex pig 130");
        assertTrue(out.contains("[to Alex] SPAWNERS » You received 130x Pig spawner.\n[console] SPAWNERS » Gave 130x Pig to Alex"), out);
        assertEquals(64, player("Alex").getInventory().getItem(35).getAmount());
        // Of the 130 pigs, 64 fit in the free slot; the other 66 are queued as stacks of 64 and 2,
        // and one tick at two per tick drops both.
        server.tick(1);
        List<Item> ground = server.world("world").droppedItems();
        assertEquals(List.of(64, 2), ground.stream().map(i -> i.getItemStack().getAmount()).toList());
        assertEquals("pig", plugin().readType(ground.get(1).getItemStack()));
        assertEquals(player("Alex").getLocation(), ground.get(1).getLocation());
        out = run("/spawners give Alex", "/spawners give Bob pig", "/spawners give Alex ghast");
        assertTrue(out.contains("» /spawners give <player> <type> [amount]\n") && out.contains("Player 'Bob' is not online.")
                && out.contains("Unknown type 'ghast'. Known: blaze, cow, creeper, iron_golem, pig, skeleton, zombie"), out);
    }

    @Test
    void reloadAppliesChangedFilesClosesMenusAndCountsTypes() throws Exception {
        run("join Alex", "/spawners give Alex pig 2", "place Alex 1 64 1", "use Alex 1 64 1");
        assertNotNull(player("Alex").menu());
        Files.writeString(file("lang/EN/settings.yml").toPath(), "stacking:\n  limit-per-chunk: 1\n");
        Files.writeString(file("types/pig.yml").toPath(), Files.readString(file("types/pig.yml").toPath()).replace("\"Pig\"", "Hog"));
        assertTrue(file("types/blaze.yml").delete());
        // With blaze deleted the types drop from seven to six, and x 1 and x 2 share a chunk, so
        // the new limit of 1 refuses the second placement.
        String out = run("/spawners reload", "place Alex 2 64 1", "/spawners give Alex pig 1");
        assertNull(player("Alex").menu());
        assertTrue(out.contains(" and 6 spawner types.") && out.contains("This chunk already has 1 spawners.")
                && out.contains("Gave 1x Hog to Alex"), out);
    }

    @Test
    void tabCompletesSubCommandsPlayersAndTypes() {
        // R completes to reload and b to Bob, so prefixes match regardless of case.
        String out = run("join Alex", "join Bob", "tab /spawners ", "tab /spawners R", "tab /spawners give ",
                "tab /spawners give b", "tab /spawners give Alex i");
        assertTrue(out.endsWith("completions: give, reload\ncompletions: reload\ncompletions: Alex, Bob\n"
                + "completions: Bob\ncompletions: iron_golem\n"), out);
    }

    @Test
    void droppedStacksArePacedPerTick() {
        // 2304 stone is 36 stacks, so the main inventory is full and all 320 cows, five stacks of
        // 64, go to the ground.
        run("join Alex", "item Alex STONE 2304", "/spawners give Alex cow 320");
        List<Item> ground = server.world("world").droppedItems();
        assertTrue(ground.isEmpty());
        // ground is fetched once and then rechecked, so droppedItems is used as a live list; two
        // drops per tick give sizes of 2, 4, 5 and then 5 again.
        for (int n : new int[]{2, 4, 5, 5}) {
            server.tick(1);
            assertEquals(n, ground.size());
        }
    }
}
