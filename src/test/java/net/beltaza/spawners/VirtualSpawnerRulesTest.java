/*
 * Checks VirtualSpawner's room sharing and take and stack limits, and SpawnerManager.Coords.parse,
 * without a server.
 */
package net.beltaza.spawners;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Rules: VirtualSpawner.fitInto, take / takeFromStack / addStack limits, SpawnerManager.Coords.parse. */
class VirtualSpawnerRulesTest {

    /**
     * Passes the room, the sum of the amounts and the amounts; fitInto writes each share into out.
     */
    static long[] fit(long room, Long... roh) {
        long[] out = new long[roh.length];
        VirtualSpawner.fitInto(room, List.of(roh).stream().mapToLong(Long::longValue).sum(), List.of(roh), out);
        return out;
    }

    @Test
    void fitIntoSharesRoomByLargestRemainder() {
        // 10 over 7 and 5 gives exact shares 5.83 and 4.17, floored to 5 and 4; the spare unit
        // goes to the larger remainder. 11 over three equals floors to 3 each and the two spare go
        // to the first two.
        assertArrayEquals(new long[]{6, 4}, fit(10, 7L, 5L));
        assertArrayEquals(new long[]{4, 6}, fit(10, 5L, 7L));
        assertArrayEquals(new long[]{4, 4, 3}, fit(11, 1L, 1L, 1L));
        long max = Integer.MAX_VALUE;
        // The two amounts sum past the int range, so longs are used; both shares end in .5 and the
        // spare unit goes to the first.
        assertArrayEquals(new long[]{max / 2 + 1, max / 2}, fit(max, max, max));
    }

    @Test
    void takeAndStackStayWithinLimits() {
        VirtualSpawner s = new VirtualSpawner(null, 0, 0, 0, "pig", 5, null);
        s.restore(Map.of("porkchop", 5), 0, 0);
        // Unknown items, zero and negative amounts take nothing; an oversized take gives what is
        // left and the emptied item leaves storage.
        assertEquals(0, s.take("beef", 1) + s.take("porkchop", 0) + s.take("porkchop", -1));
        assertEquals(3, s.take("porkchop", 3));
        assertEquals(2, s.take("porkchop", 10));
        assertEquals(Map.of(), s.storage());
        // With a stack of 5, taking 5 or more, zero or a negative takes nothing and the last one
        // stays; addStack stops at Integer.MAX_VALUE.
        assertEquals(0, s.takeFromStack(5) + s.takeFromStack(0) + s.takeFromStack(-2));
        assertEquals(4, s.takeFromStack(4));
        assertEquals(0, s.takeFromStack(1));
        s.addStack(Integer.MAX_VALUE);
        assertEquals(Integer.MAX_VALUE, s.stack());
    }

    @Test
    void coordsParseKeepsSemicolonsInWorldNames() {
        // The last three fields are the coordinates and everything before them is the world name;
        // too few fields, an empty one or a non-number give null.
        assertEquals(new SpawnerManager.Coords("a;b", 1, 64, -3), SpawnerManager.Coords.parse("a;b;1;64;-3"));
        for (String bad : new String[]{"1;64;3", "w;1;64;", "w;x;64;3"}) assertNull(SpawnerManager.Coords.parse(bad), bad);
    }
}
