/*
 * Drives break scenarios through run commands against a world whose blocks come from
 * world/standin-blocks.txt and whose spawner records come from data/spawners.yml, then checks
 * inventories, drops, blocks, balances and experience. prepare puts spawner blocks at x 3, 5 and
 * 7: a pig stack of 66, a pig stack of 5 and a ghast record. The settings turn vanilla spawner
 * breaking on and set a required tool, a diamond pickaxe named Spawner Pick.
 */
package net.beltaza.spawners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Stream;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 10 and 11: breaking managed spawners off their stack, converting vanilla spawners. */
class BreakTest extends StandInTest {

    @Override
    void prepare(File p) throws Exception {
        write(new File(folder, "world/standin-blocks.txt"), "3 64 3 SPAWNER PIG\n5 64 3 SPAWNER PIG\n7 64 3 SPAWNER\n");
        write(new File(p, "data/spawners.yml"), "world;3;64;3: {type: pig, stack: 66, xp: 7, storage: {porkchop: 10}}\n"
                + "world;5;64;3: {type: pig, stack: 5, xp: 3, storage: {porkchop: 4}}\nworld;7;64;3: {type: ghast}\n");
        write(new File(p, "lang/EN/settings.yml"),
                "breaking: {vanilla-spawners: true, required-tool: {material: DIAMOND_PICKAXE, name: '&bSpawner Pick'}}\n");
    }

    void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    World world() {
        return server.world("world");
    }

    VirtualSpawner at(int x) {
        return plugin().manager().at(new Location(world(), x, 64, 3));
    }

    int count(String type, Stream<ItemStack> items) {
        // Sums the stack amounts of non-null items whose spawner type reads as the given type, so
        // one stack of 64 counts as 64.
        return items.filter(i -> i != null && type.equals(plugin().readType(i))).mapToInt(ItemStack::getAmount).sum();
    }

    int dropped(String type) {
        return count(type, world().droppedItems().stream().map(Item::getItemStack));
    }

    int dropped(Material m) {
        return world().droppedItems().stream().map(Item::getItemStack).filter(i -> i.getType() == m).mapToInt(ItemStack::getAmount).sum();
    }

    @Test
    void survivalBreakTakesOffTheStackThenTheLastRemovesIt() {
        // Sneaking takes 64 off the stack of 66, leaving 2; a normal break then takes 1, leaving
        // 1, so the player holds 65 pig spawners.
        String out = run("join Alex", "sneak Alex on", "break Alex 3 64 3", "sneak Alex off", "break Alex 3 64 3");
        assertTrue(out.contains("Took 64x Pig off, 2 left.") && out.contains("Took 1x Pig off, 1 left."), out);
        assertEquals(65, count("pig", Arrays.stream(player("Alex").getInventory().getContents())));
        assertEquals(Material.SPAWNER, world().typeAt(3, 64, 3));

        // Breaking the last one removes the record and the block, drops the spawner item and its
        // ten stored porkchops, and pays the seven stored experience.
        out = run("break Alex 3 64 3", "wait 0.1");
        assertTrue(out.contains("Broke the Pig spawner (x1)."), out);
        assertNull(at(3));
        assertEquals(Material.AIR, world().typeAt(3, 64, 3));
        assertEquals(1, dropped("pig"));
        assertEquals(10, dropped(Material.PORKCHOP));
        assertEquals(7, player("Alex").getTotalExperience());
    }

    @Test
    void creativeBreakSellsOnBreakAndUnknownTypeStays() throws Exception {
        // This replaces the prepared settings text with only the selling option before the reload.
        write(file("lang/EN/settings.yml"), "selling: {on-break: true}\n");
        String out = run("join Alex", "/spawners reload", "mode Alex creative", "break Alex 5 64 3", "break Alex 7 64 3", "wait 0.1");
        assertNull(at(5));
        assertTrue(world().droppedItems().isEmpty());
        // The stack of five leaves nothing on the ground; the sale brings the balance to 8.0, and
        // its three stored experience are still paid.
        assertEquals(8.0, server.economy().getBalance(player("Alex")));
        assertEquals(3, player("Alex").getTotalExperience());
        assertTrue(out.contains("Alex breaking SPAWNER at world 7 64 3: cancelled") && out.contains("Unknown spawner type 'ghast'."), out);
        // The ghast record has no known type, so the break is cancelled and the block stays.
        assertEquals(Material.SPAWNER, world().typeAt(7, 64, 3));
    }

    @Test
    void vanillaSpawnerDropsItsItemOnlyWithTheToolAndAType() {
        String out = run("setblock world 1 64 1 SPAWNER zombie", "setblock world 2 64 1 SPAWNER spider", "join Alex",
                "item Alex DIAMOND_PICKAXE", "break Alex 1 64 1", "setblock world 1 64 1 SPAWNER zombie",
                "item Alex DIAMOND_PICKAXE 1 Spawner Pick", "hold Alex 1", "break Alex 1 64 1", "break Alex 2 64 1", "wait 0.1");
        // Only the second zombie break, made while holding the named pickaxe, drops an item; the
        // first break with an unnamed pickaxe drops nothing.
        assertEquals(1, dropped("zombie"));
        // split with limit -1 keeps trailing empty parts, so a message at the very end of the
        // output still counts: one occurrence gives two parts, hence 1.
        assertEquals(1, out.split("You mined a Zombie spawner.", -1).length - 1, out);
        assertTrue(out.contains("Spawners of spider are not supported."), out);
    }
}
