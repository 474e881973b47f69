/*
 * Checks that the spawner data file is written 100 ticks after a change and on stop, read on
 * start, and copied aside when it cannot be parsed. It also checks that entries of an unloaded
 * world stay in the file and come back when the world loads, and that a spawner whose block
 * changed without an event leaves the data on chunk load. prepare() lays out an unloaded nether
 * world with a pig spawner block and its data entry.
 */
package net.beltaza.spawners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/** Job 13: saving, loading, broken data file, parked worlds, vanished blocks. */
class PersistenceTest extends StandInTest {

    @Override
    void prepare(File p) throws Exception {
        new File(folder, "nether").mkdirs();
        new File(p, "data").mkdirs();
        Files.writeString(new File(folder, "nether/standin-blocks.txt").toPath(), "1 64 1 SPAWNER PIG\n");
        Files.writeString(new File(p, "data/spawners.yml").toPath(), "nether;1;64;1: {type: pig, stack: 3, xp: 4, storage: {porkchop: 5}}\n");
    }

    VirtualSpawner at(String world, int x) {
        return plugin().manager().at(new Location(server.world(world), x, 64, x));
    }

    /**
     * Polls every 20 ms for about 2 seconds until the file contains part, because the save can
     * land after the call that causes it; an empty part returns the first read at once.
     */
    String awaitData(String part) throws Exception {
        String data = Files.readString(file("data/spawners.yml").toPath());
        for (int i = 0; i < 100 && !data.contains(part); i++, Thread.sleep(20)) data = Files.readString(file("data/spawners.yml").toPath());
        return data;
    }

    @Test
    void savesSoonAndOnStopLoadsOnStartAndKeepsABrokenFileAside() throws Exception {
        run("join Alex", "/spawners give Alex pig 2", "place Alex 3 64 3");
        server.tick(99);
        // Nothing is saved at tick 99; tick 100 is the first that writes the new spawner.
        assertFalse(awaitData("world;3;64;3").contains("world;3;64;3"));
        server.tick(1);
        assertTrue(awaitData("world;3;64;3").contains("stack: 1"));
        run("sneak Alex on", "use Alex 3 64 3");
        server.stop();
        // stop() writes the stack of 2 built by the sneak use.
        assertTrue(awaitData("").contains("stack: 2"));

        server = StandIn.start(folder, getClass().getClassLoader());
        assertEquals(2, at("world", 3).stack());
        server.stop();
        // The next start must load nothing and keep exactly one byte-identical copy named
        // spawners.yml.broken-....
        Files.writeString(file("data/spawners.yml").toPath(), "world;3;64;3: [broken\n");
        server = StandIn.start(folder, getClass().getClassLoader());
        assertTrue(plugin().manager().all().isEmpty());
        File[] copies = file("data").listFiles((d, n) -> n.startsWith("spawners.yml.broken-"));
        assertEquals(1, copies.length);
        assertEquals("world;3;64;3: [broken\n", Files.readString(copies[0].toPath()));
    }

    @Test
    void spawnersOfUnloadedWorldsAreParkedAndComeBack() throws Exception {
        run("join Alex", "/spawners give Alex pig 1", "place Alex 3 64 3");
        server.tick(100);
        String data = awaitData("world;3;64;3");
        // The parked nether entry is written back unchanged, although nether is not loaded.
        assertTrue(data.contains("nether;1;64;1:\n  type: pig\n  stack: 3\n  xp: 4\n  storage:\n    porkchop: 5\n"), data);

        // Stacking the given pig onto the parked spawner raises its stack from 3 to 4 and keeps
        // its 5 porkchops.
        run("world load nether", "tp Alex nether 0 64 0", "/spawners give Alex pig 1", "sneak Alex on", "use Alex 1 64 1");
        assertEquals(5, at("nether", 1).storage().get("porkchop"));
        assertEquals(4, at("nether", 1).stack());
        run("world unload nether");
        assertNull(at("nether", 1));
        server.stop();
        data = awaitData("");
        assertTrue(data.contains("nether;1;64;1:\n  type: pig\n  stack: 4\n"), data);
    }

    @Test
    void spawnerReplacedWithoutAnEventIsDroppedWhenItsChunkLoads() {
        // setblock fires no event, so the spawner stays in the data until its chunk loads again.
        run("join Alex", "/spawners give Alex pig 1", "place Alex 3 64 3", "setblock world 3 64 3 STONE", "chunk unload world 0 0");
        assertEquals(1, at("world", 3).stack());
        String out = run("chunk load world 0 0");
        assertTrue(out.contains("Spawner at world;3;64;3 removed from the data: the block there is STONE"), out);
        assertNull(at("world", 3));
    }
}
