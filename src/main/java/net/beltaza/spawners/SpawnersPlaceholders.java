/*
 * Answers placeholders under the skspawners identifier: total, max_stack, per_chunk and types come
 * straight from the manager and type registry, while count, stacked and items come from a
 * per-owner tally map. That map is built in one pass over every spawner and reused until it is
 * older than placeholders.refresh-seconds, then replaced whole through a volatile field so readers
 * always see a complete map.
 */
package net.beltaza.spawners;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI expansion.
 *
 * Per-player placeholders are resolved by scanning the manager's spawners. The
 * scan is cached briefly so frequent requests don't recount every spawner each time.
 */
final class SpawnersPlaceholders extends PlaceholderExpansion {

	private final SpawnersPlugin plugin;

	/** Cache: owner -> [spawner count, stack total, item total], rebuilt once it has expired. */
	private volatile Map<UUID, Tally> cache = Map.of();
	private volatile long cachedAt;

	private record Tally(int spawners, long stackSize, long stored) {
	}

	private static final Tally EMPTY = new Tally(0, 0, 0);

	private SpawnersPlaceholders(SpawnersPlugin plugin) {
		this.plugin = plugin;
	}

	/** @return true if the expansion registered. */
	static boolean register(SpawnersPlugin plugin) {
		return new SpawnersPlaceholders(plugin).register();
	}

	@Override
	public String getIdentifier() {
		return "skspawners";
	}

	@Override
	public String getAuthor() {
		return "Example Team";
	}

	@Override
	public String getVersion() {
		return plugin.getDescription().getVersion();
	}

	@Override
	public boolean persist() {
		return true;
	}

	@Override
	public String onRequest(OfflinePlayer player, String identifier) {
		// Global placeholders are checked first, so they resolve even without a player.
		switch (identifier.toLowerCase(Locale.ROOT)) {
			case "total":
				return String.valueOf(plugin.manager().all().size());
			case "max_stack":
				return String.valueOf(plugin.manager().globalMaxStack());
			case "per_chunk":
				return String.valueOf(plugin.manager().spawnerLimitPerChunk());
			case "types":
				return String.valueOf(plugin.types().all().size());
		}

		// Per-player values need a player; without one the result is an empty string rather than
		// 0.
		if (player == null) return "";
		Tally tally = tally(player.getUniqueId());

		switch (identifier.toLowerCase(Locale.ROOT)) {
			case "count":
				return String.valueOf(tally.spawners());
			case "stacked":
				return String.valueOf(tally.stackSize());
			case "items":
				return String.valueOf(tally.stored());
			// Returning null leaves unrecognised identifiers unhandled by PlaceholderAPI.
			default:
				return null;
		}
	}

	private Tally tally(UUID owner) {
		return snapshotTallies().getOrDefault(owner, EMPTY);
	}

	/** Rebuild the per-owner tallies if the cache has expired. */
	private Map<UUID, Tally> snapshotTallies() {
		long now = System.currentTimeMillis();
		// With the default of 2 seconds the cache lives 2000 ms, and 0 or a negative setting
		// rebuilds on every request.
		long maxAgeMillis = Math.max(0L, plugin.config().yaml().getLong("placeholders.refresh-seconds", 2L)) * 1000L;
		Map<UUID, Tally> existing = cache;
		// An empty cache is always rebuilt, so while no spawner has an owner every request
		// rescans.
		if (now - cachedAt < maxAgeMillis && !existing.isEmpty()) return existing;

		Map<UUID, Tally> fresh = new HashMap<>();
		for (VirtualSpawner spawner : plugin.manager().all()) {
			UUID owner = spawner.owner();
			// Spawners without an owner are counted for no one.
			if (owner == null) continue;
			// Tallies are immutable, so each spawner replaces its owner's entry: stacks of 3 and 5
			// give count 2 and stacked 8.
			Tally current = fresh.getOrDefault(owner, EMPTY);
			fresh.put(owner, new Tally(
					current.spawners() + 1,
					current.stackSize() + spawner.stack(),
					current.stored() + spawner.totalItems()));
		}
		cache = fresh;
		cachedAt = now;
		return fresh;
	}
}
