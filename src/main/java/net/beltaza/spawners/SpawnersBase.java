package net.beltaza.spawners;

import net.beltaza.spawners.lib.SKModule;
import net.beltaza.spawners.lib.config.ConfigFile;
import net.beltaza.spawners.lib.economy.EconomyHook;

/**
 * Base layer for a spawner plugin: it loads settings.yml and hooks the economy
 * before handing over to start(). It has no opinion on what a spawner IS.
 */
public abstract class SpawnersBase extends SKModule {

	private ConfigFile config;
	private EconomyHook economy;

	/** Called once config and economy are ready. */
	protected abstract void start() throws Exception;

	/** Override to stop anything started in start(). Optional. */
	protected void stop() {
	}

	@Override
	public final void onEnable() {
		// Config and economy are set up before start(), so start() can rely on both.
		config = new ConfigFile(this, "settings.yml").load(true);
		economy = new EconomyHook(this);
		economy.hook();
		// A failure in start() is logged and the plugin disables itself instead of running half
		// started.
		try {
			start();
		} catch (Exception e) {
			getLogger().severe("Startup failed - check plugins/" + getName() + "/settings.yml");
			e.printStackTrace();
			disableSelf();
		}
	}

	@Override
	public final void onDisable() {
		// Runs even if start() threw, so stop() must cope with a partial start.
		stop();
	}

	protected ConfigFile config() {
		return config;
	}

	protected EconomyHook economy() {
		return economy;
	}
}
