/*
 * Pays out experience: gib passes the amount unchanged to the player's giveExp.
 */
package net.beltaza.spawners.lib.platform;

import org.bukkit.entity.Player;

/** Erfahrung auszahlen. */
public final class Experience {

    private Experience() {}

    /** Gibt dem Spieler so viele Erfahrungspunkte. */
    public static void gib(Player player, int amount) {
        player.giveExp(amount);
    }
}
