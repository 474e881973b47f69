/*
 * Checks that a managed spawner cancels natural and jockey spawns while a spawner set by setblock
 * does not, and that production gives drops and XP times the stack up to the scaled caps, skipping
 * spawners away from players or in unloaded chunks.
 */
package net.beltaza.spawners;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

/** Job 6: drops and XP times the stack up to the caps, only near a player in a loaded chunk; vanilla spawns and jockeys cancelled. */
class ProductionTest extends StandInTest {

    @Override
    void prepare(File dir) throws Exception {
        new File(dir, "lang/EN").mkdirs();
        new File(dir, "types").mkdirs();
        Files.writeString(new File(dir, "lang/EN/settings.yml").toPath(), "production:\n  activation-radius: 16\n");
        Files.writeString(new File(dir, "types/pig.yml").toPath(), "drops:\n  porkchop: {material: PORKCHOP, amount: {min: 2, max: 2}}\n"
                + "spawn-delays: {min: 2, max: 2}\nxp: {min: 3, max: 3}\nstorage: {max-items: 3, max-xp: 4}\n");
    }

    VirtualSpawner at(int x) {
        return plugin().manager().at(new Location(server.world("world"), x, 64, 1));
    }

    @Test
    void producesTimesStackUpToCapsNearPlayersInLoadedChunks() {
        // Sneak use adds the 2 spare pigs, so x 1 has a stack of 3; chunk -1 holds the spawner at
        // x -10.
        String out = run("join Alex", "/spawners give Alex pig 5", "place Alex 1 64 1", "place Alex 40 64 1", "place Alex -10 64 1",
                "sneak Alex on", "use Alex 1 64 1", "chunk unload world -1 0", "setblock world 30 64 30 spawner zombie",
                "spawn world 1 64 1", "jockey world 4 65 1", "spawn world 30 64 30", "jockey world 30 64 30");
        assertTrue(out.contains("spawner at world 1 64 1: spawn cancelled") && out.contains("jockey mount at world 4 65 1: spawn cancelled")
                && out.contains("spawned ZOMBIE") && out.contains("jockey mount at world 30 64 30 spawned"), out);
        server.waitSeconds(4.5);
        // One round gives 2 x 3 = 6 porkchops and 3 x 3 = 9 XP; later rounds stop at the caps
        // times the stack, 3 x 3 = 9 items and 4 x 3 = 12 XP.
        assertEquals(Map.of("porkchop", 6), at(1).storage());
        assertEquals(9, at(1).xp());
        server.waitSeconds(3);
        assertEquals(Map.of("porkchop", 9), at(1).storage());
        assertEquals(12, at(1).xp());
        for (int x : new int[]{40, -10}) assertTrue(at(x).storage().isEmpty() && at(x).xp() == 0);
    }
}
