/*
 * Works on the online player list: each runs an action per player over a snapshot, and
 * visibleNames filters names by which players the sender can see.
 */
package net.beltaza.spawners.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Die Spieler, die online sind. */
public final class Players {

    private Players() {}

    /** Fuehrt die Aktion fuer jeden Spieler aus, der online ist. */
    public static void each(Plugin plugin, Consumer<Player> action) {
        // A copy, so an action that closes a menu or kicks a player does not disturb the loop.
        for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            action.accept(player);
        }
    }

    /** Namen der Spieler, die der Absender sieht; die Konsole sieht alle. */
    public static List<String> visibleNames(CommandSender sender) {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // A sender that is not a player, such as the console, gets every name; a player gets
            // only those that canSee allows.
            if (!(sender instanceof Player self) || self.canSee(player)) names.add(player.getName());
        }
        return names;
    }
}
