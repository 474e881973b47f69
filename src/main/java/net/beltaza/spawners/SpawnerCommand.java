/*
 * Handles the spawners command by routing the first argument to give or reload and printing usage
 * for anything else; onCommand returns true on every path, so Bukkit never adds its own usage
 * message. Give checks for an online player and a known type, reads an optional amount, then hands
 * over the items and tells both sides. Tab completion offers subcommands, visible player names and
 * type ids, filtered by prefix.
 */
package net.beltaza.spawners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.beltaza.spawners.lib.platform.Players;
import net.beltaza.spawners.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** {@code /spawners give <player> <type> [amount]} and {@code /spawners reload}. */
public final class SpawnerCommand implements CommandExecutor, TabCompleter {

    private final SpawnersPlugin module;

    public SpawnerCommand(SpawnersPlugin module) {
        this.module = module;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Without this guard, reading args[0] below would throw on a bare command.
        if (args.length == 0) { usage(sender); return true; }
        // Lowercasing makes the subcommand case-insensitive, so "RELOAD" works too.
        switch (args[0].toLowerCase()) {
            case "give" -> give(sender, args);
            case "reload" -> sender.sendMessage(Text.chat("&#FF8600&lSPAWNERS &8» &7Reloaded settings, messages, menus and &f"
                    + module.reload() + " &7spawner types. &8(A language change needs a restart.)"));
            default -> usage(sender);
        }
        return true;
    }

    private void give(CommandSender sender, String[] args) {
        // Player and type are required; a missing amount falls back to 1 in parse.
        if (args.length < 3) {
            sender.sendMessage(Text.chat("&#FF8600&lSPAWNERS &8» &7/spawners give <player> <type> [amount]"));
            return;
        }
        // Only an exact, full name of an online player is accepted.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(Text.chat("&#FF8600&lSPAWNERS &8» &#FF2121Player '" + args[1] + "' is not online."));
            return;
        }
        SpawnerType type = module.types().get(args[2]);
        if (type == null) {
            sender.sendMessage(Text.chat("&#FF8600&lSPAWNERS &8» &#FF2121Unknown type '" + args[2] + "'. Known: "
                    + String.join(", ", module.types().ids())));
            return;
        }
        // For example "0" or "-5" gives 1, and "abc" also gives 1.
        int amount = parse(args, 3, 1);
        module.giveSpawnerItems(target, type, amount);
        module.message(target, "spawner.received", Map.of(
                "entity", type.displayName(),
                "amount", String.valueOf(amount)));
        sender.sendMessage(Text.chat("&#FF8600&lSPAWNERS &8» &7Gave &f" + amount + "x " + type.displayName()
                + " &7to &f" + target.getName()));
    }

    private static int parse(String[] args, int i, int fallback) {
        if (args.length <= i) return fallback;
        // Math.max lifts any parsed value below 1 up to 1, and text that is not a number returns
        // the fallback.
        try { return Math.max(1, Integer.parseInt(args[i])); } catch (NumberFormatException ignored) { return fallback; }
    }

    private void usage(CommandSender sender) {
        sender.sendMessage(Text.chat("&#FF8600&lSPAWNERS &8» &7/spawners give <player> <type> [amount] [stackSize]"));
        sender.sendMessage(Text.chat("&#FF8600&lSPAWNERS &8» &7/spawners reload"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) return filter(List.of("give", "reload"), args[0]);
        if (args.length == 2 && args[0].equalsIgnoreCase("give")) return filter(Players.visibleNames(sender), args[1]);
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) return filter(new ArrayList<>(module.types().ids()), args[2]);
        return Collections.emptyList();
    }

    private static List<String> filter(List<String> options, String prefix) {
        // Both sides are lowercased but the options are returned with their own casing, so "Re"
        // matches "reload".
        String p = prefix.toLowerCase();
        List<String> out = new ArrayList<>();
        for (String o : options) if (o.toLowerCase().startsWith(p)) out.add(o);
        return out;
    }
}
