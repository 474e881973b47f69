/*
 * Starts in a bare folder to check the default files and the start log, then stops with a menu
 * open and an item queued, checking that the menu closes, the item drops and the spawner is saved.
 */
package net.beltaza.spawners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 1: enabling writes the files and loads; stopping drops the queue, closes menus, saves. */
class StartStopTest extends StandInTest {

    @Test
    void startWritesFilesAndStopSaves() throws Exception {
        for (String path : new String[]{"config.yml", "lang/EN/settings.yml", "lang/EN/messages.yml",
                "lang/EN/menu-main.yml", "lang/EN/menu-loot.yml", "types/pig.yml", "types/iron_golem.yml"}) {
            assertTrue(file(path).isFile(), path);
        }
        assertTrue(server.output().contains("[SKSpawners] INFO: Spawners: 7 types, 0 placed."), server.output().toString());

        run("join Alex", "/spawners give Alex pig 2", "place Alex 3 64 3", "use Alex 3 64 3");
        // The inventory is full of stone, so the given spawner items wait in the drop queue.
        run("item Alex STONE 2304", "/spawners give Alex cow 1");
        // 2304 stones are 36 stacks of 64; stop empties the queue onto the ground, giving the
        // single dropped item asserted below.
        server.stop();

        assertNull(player("Alex").menu());
        assertEquals(1, server.world("world").droppedItems().size());
        String data = Files.readString(file("data/spawners.yml").toPath());
        assertTrue(data.contains("world;3;64;3:") && data.contains("type: pig"), data);
    }
}
