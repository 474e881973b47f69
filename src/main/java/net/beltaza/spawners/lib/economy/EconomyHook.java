/*
 * Looks up Vault's Economy service through the server's services manager and pays players from it.
 * hook() must run first: until it finds a provider, available() is false and credit reports
 * neither success nor refusal. Results come back as a Booking rather than an exception, and format
 * renders amounts for messages.
 */
package net.beltaza.spawners.lib.economy;

import java.util.Locale;

import net.beltaza.spawners.lib.SKLookup;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Vaults Economy ueber den Services-Manager. */
public final class EconomyHook {

    /** Ausgang einer Gutschrift: erledigt, abgelehnt (mit Grund) oder keins von beiden. */
    public record Booking(boolean done, boolean refused, String reason) {}

    private final Plugin plugin;
    /**
     * Null until hook finds a provider; if a later hook call sees no Vault, the value from the
     * earlier call is kept.
     */
    private Economy economy;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Sucht die Economy und meldet, ob eine da ist. */
    public void hook() {
        // Without Vault the Economy class itself is missing, so it is not touched then.
        if (SKLookup.find("Vault") != null) {
            RegisteredServiceProvider<Economy> provider =
                    plugin.getServer().getServicesManager().getRegistration(Economy.class);
            economy = provider == null ? null : provider.getProvider();
        }
        if (economy != null) {
            plugin.getLogger().info("Economy hooked: " + economy.getName() + ".");
        } else {
            plugin.getLogger().warning("No Vault economy found - selling is off.");
        }
    }

    public boolean available() {
        return economy != null;
    }

    /** Schreibt dem Spieler den Betrag gut. */
    public Booking credit(OfflinePlayer player, double amount) {
        // With no economy, done and refused are both false, so callers can tell this case apart
        // from a refusal.
        if (economy == null) return new Booking(false, false, "");
        try {
            EconomyResponse response = economy.depositPlayer(player, amount);
            if (response.transactionSuccess()) return new Booking(true, false, "");
            // The provider declined; its errorMessage, or an empty string when it gave none,
            // becomes the reason.
            return new Booking(false, true, response.errorMessage == null ? "" : response.errorMessage);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("The economy failed to pay " + player.getName() + ": " + e);
            // A thrown provider error is logged and reported like a missing economy, not like a
            // refusal.
            return new Booking(false, false, "");
        }
    }

    /** Preis mit zwei Nachkommastellen und Tausendertrennung: 1,234.50. */
    public static String format(double amount) {
        return String.format(Locale.US, "%,.2f", amount);
    }
}
