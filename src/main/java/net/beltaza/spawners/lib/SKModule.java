package net.beltaza.spawners.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Das gemeinsame Geruest der Module.
 */
public abstract class SKModule extends JavaPlugin {

    /** Schaltet dieses Plugin ab. */
    protected final void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /** Ob der Befehl diesem Plugin gehoert. */
    protected final boolean owns(PluginCommand command) {
        // A null command, or one registered by a different plugin instance, is not owned.
        return command != null && this.equals(command.getPlugin());
    }
}
