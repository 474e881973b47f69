/*
 * Opens the menu of a pig spawner with 100 porkchops and 40 XP, checking the shown numbers,
 * selling, XP collection and the storage button. The other tests show that invalid rates, a
 * throwing SKSell service, and economies that refuse, throw or are missing never cost the loot.
 */
package net.beltaza.spawners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.function.ToDoubleBiFunction;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;

/** Job 7: the spawner menu; rules: SKSell rates falling back to 1.0, refused, failing and missing economies. */
class SpawnerMenuTest extends StandInTest {

    VirtualSpawner pigWithLoot() {
        run("join Alex", "/spawners give Alex pig 1", "place Alex 3 64 3");
        VirtualSpawner s = plugin().manager().at(new Location(server.world("world"), 3, 64, 3));
        // At rate 1.0 the 100 porkchops are worth $200.00, so $2 each.
        s.restore(Map.of("porkchop", 100), 40, Long.MAX_VALUE);
        return s;
    }

    @Test
    void menuShowsTheSpawnerAndSellsCollectsAndOpensStorage() {
        pigWithLoot();
        String shown = run("rate porkchop 1.5", "use Alex 3 64 3", "show Alex");
        // At rate 1.5 the worth is 100 x 2 x 1.5 = $300.00, and 100 of the 1000 item cap is 10%.
        assertTrue(shown.contains("menu \"Pig Spawner\" open") && shown.contains("[Stack: 1 / 200000 | Speed: every 5s | Value: $25,000.00]")
                && shown.contains("[100 / 1000 items (10%) |") && shown.contains("[Worth: $300.00 |") && shown.contains("[Stored: 40 XP]"), shown);
        String out = run("click Alex 14", "show Alex", "click Alex 16");
        // Slot 14 sells and empties storage, slot 16 gives Alex the 40 XP and slot 12 opens
        // storage.
        assertTrue(out.contains("Sold 100 items for $300.00") && out.contains("[0 / 1000 items (0%) |")
                && out.contains("balance 300.00") && out.contains("Collected 40 XP"), out);
        assertEquals(40, player("Alex").getTotalExperience());
        assertTrue(run("click Alex 12").contains("menu \"Pig Storage\" open"));
    }

    @Test
    void brokenOrInvalidSellRatesCountAsOne() {
        pigWithLoot();
        // NaN, negative and infinite rates all price at 1.0, giving $200.00.
        for (String rate : new String[]{"NaN", "-2", "Infinity"}) {
            assertTrue(run("rate porkchop " + rate, "use Alex 3 64 3", "show Alex").contains("[Worth: $200.00 |"), rate);
        }
        ToDoubleBiFunction<Object, Object> broken = (p, m) -> { throw new IllegalStateException("broken"); };
        // Registered at the highest priority under SKSell, so this throwing multiplier overrides
        // the console rate; worth and sale then fall back to 1.0 and the failure is logged.
        server.getServicesManager().register(ToDoubleBiFunction.class, broken, server.getPluginManager().getPlugin("SKSell"), ServicePriority.Highest);
        String out = run("rate porkchop 1.5", "use Alex 3 64 3", "show Alex", "click Alex 14");
        assertTrue(out.contains("[Worth: $200.00 |") && out.contains("Sold 100 items for $200.00"), out);
        assertTrue(server.output().toString().contains("SKSell could not tell the sell multiplier"));
    }

    @Test
    void refusedFailingOrMissingEconomyKeepsTheLoot() {
        // An array lets the test change what the anonymous Economy sees: a text makes
        // depositPlayer refuse with it, null makes it throw.
        String[] reason = {"Bank closed"};
        Economy bank = new Economy() {
            public String getName() { return "Bank"; }
            public double getBalance(OfflinePlayer p) { return 0; }
            public EconomyResponse depositPlayer(OfflinePlayer p, double amount) {
                if (reason[0] == null) throw new IllegalStateException("down");
                return new EconomyResponse(0, 0, EconomyResponse.ResponseType.FAILURE, reason[0]);
            }
        };
        var vault = server.getPluginManager().getPlugin("Vault");
        server.getServicesManager().register(Economy.class, bank, vault, ServicePriority.Highest);
        // hook() picks up the economy now registered; it runs again after unregistering to find
        // none.
        plugin().economy().hook();
        VirtualSpawner s = pigWithLoot();
        String refused = run("use Alex 3 64 3", "click Alex 14");
        reason[0] = null;
        String failed = run("click Alex 14");
        reason[0] = "gone";
        server.getServicesManager().unregisterAll(vault);
        plugin().economy().hook();
        String missing = run("click Alex 14");
        assertTrue(refused.contains("The sale failed: Bank closed"), refused);
        // A throwing deposit is reported just like a missing economy.
        assertTrue(failed.contains("Selling is not available: no economy") && missing.contains("Selling is not available: no economy"), failed + missing);
        assertEquals(Map.of("porkchop", 100), s.storage());
        assertEquals(0, server.economy().getBalance(player("Alex")));
    }
}
