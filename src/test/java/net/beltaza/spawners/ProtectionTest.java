/*
 * Explosions and block changes around a placed spawner must leave it standing while other blocks,
 * an unmanaged spawner included, go.
 */
package net.beltaza.spawners;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 12: explosions and entities leave managed spawners standing. */
class ProtectionTest extends StandInTest {

    @Test
    void explosionsAndEndermenLeaveManagedSpawnersAlone() {
        String out = run("join Alex", "/spawners give Alex pig 1", "place Alex 3 64 3", "setblock world 3 65 3 SPAWNER zombie",
                "setblock world 3 64 4 STONE", "explode world 3 64 3", "setblock world 3 64 4 STONE", "explode world 3 64 3 block",
                "change world 3 64 3 AIR", "setblock world 3 64 4 STONE", "change world 3 64 4 AIR");
        // The first blast takes the stone and the unmanaged spawner above; the stone is set again,
        // so the bed blast removes only it.
        assertTrue(out.contains("creeper explosion at world 3 64 3 removed 2 blocks; stayed: SPAWNER at 3 64 3\n")
                && out.contains("bed explosion at world 3 64 3 removed 1 blocks; stayed: SPAWNER at 3 64 3\n")
                && out.contains("changing SPAWNER at world 3 64 3 to AIR: cancelled")
                && out.contains("changing STONE at world 3 64 4 to AIR: changed"), out);
    }
}
