// Stand-in (stubs/): Vault's Economy, reduced to what SKSpawners calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
	String getName();
	double getBalance(OfflinePlayer player);
	EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
