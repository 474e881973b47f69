/*
 * Places and stacks spawners as Alex under a stack cap of 4 and a chunk limit of 2, checking
 * messages, owner, block, spawned type and how many items the hand keeps.
 */
package net.beltaza.spawners;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

/** Jobs 5 (placing) and 9 (stacking), with stacking.max-stack 4 and limit-per-chunk 2. */
class SpawnerBlockTest extends StandInTest {

    @Override
    void prepare(File dir) throws Exception {
        new File(dir, "lang/EN").mkdirs();
        Files.writeString(new File(dir, "lang/EN/settings.yml").toPath(), "stacking:\n  max-stack: 4\n  limit-per-chunk: 2\n");
    }

    VirtualSpawner at(int x) {
        return plugin().manager().at(new Location(server.world("world"), x, 64, 1));
    }

    /**
     * Read after each use to see how many spawner items it consumed.
     */
    int held() {
        var inv = player("Alex").getInventory();
        return inv.getItem(inv.getHeldItemSlot()).getAmount();
    }

    @Test
    void placingMakesAnOwnedSpawnerUnlessRefused() {
        World w = server.world("world");
        String out = run("join Alex", "/spawners give Alex pig 4", "/spawners give Alex cow 1", "place Alex 1 64 1");
        assertTrue(out.contains("Placed a Pig spawner."), out);
        assertEquals(player("Alex").getUniqueId(), at(1).owner());
        assertEquals(EntityType.PIG, w.spawnedAt(1, 64, 1));
        assertTrue(file("types/cow.yml").delete());
        // x 2 and 3 share chunk 0 with x 1, so x 3 is the third and refused; x 40 (chunk 2) fails
        // the permission, and x 60 (chunk 3) fails because cow.yml was deleted before the reload.
        out = run("place Alex 2 64 1", "place Alex 3 64 1", "perm Alex -skspawners.place", "place Alex 40 64 1",
                "perm Alex skspawners.place", "/spawners reload", "hold Alex 1", "place Alex 60 64 1");
        assertTrue(out.contains("This chunk already has 2 spawners.") && out.contains("You are not allowed to do that.")
                && out.contains("Unknown spawner type 'cow'."), out);
        for (int x : new int[]{3, 40, 60}) assertEquals(Material.AIR, w.typeAt(x, 64, 1));
    }

    @Test
    void sneakRightClickStacksUpToMaxStack() {
        run("join Alex", "/spawners give Alex pig 6", "place Alex 1 64 1", "sneak Alex on");
        // Of the 5 left in hand only 3 fit under the cap of 4, so 2 stay held.
        assertTrue(run("use Alex 1 64 1").contains("Added 3, the stack is now 4."));
        assertEquals(2, held());
        assertTrue(run("use Alex 1 64 1").contains("This stack is full (max 4)."));
        assertTrue(run("/spawners give Alex cow 1", "hold Alex 1", "use Alex 1 64 1").contains("That spawner is of another type."));
        assertEquals(1, held());
        assertEquals(4, at(1).stack());
        // In creative, placing uses nothing and using adds the 2 held onto the new spawner, stack
        // 3, while the hand keeps 2.
        run("hold Alex 0", "mode Alex creative", "place Alex 2 64 1", "use Alex 2 64 1");
        assertEquals(3, at(2).stack());
        assertEquals(2, held());
    }
}
