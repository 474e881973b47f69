/*
 * Describes one spawner type read from its own YAML file and rolls the random outcomes spawners of
 * that type use. load parses the file, skips drop entries whose material cannot be resolved,
 * returns null when none remain, and clamps and defaults the other settings before calling the
 * private constructor. The nested Drop record rolls its own chance and amount and builds the
 * matching item, while rollDelay and rollXp pick inclusive random values from the type's ranges.
 */
package net.beltaza.spawners;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

import net.beltaza.spawners.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A spawner type, loaded from its own file in the types folder.
 *
 * Immutable once built.
 */
public final class SpawnerType {

	/** One drop a type produces. */
	public record Drop(String id, Material material, String displayName,
			int min, int max, double chance, double sellPrice) {

		/** Roll whether this drop happens this cycle, then how much of it. */
		int roll() {
			// chance is a percentage: with chance 25 the roll passes only when nextDouble()*100 is
			// below 25, about one cycle in four, and 100 or more always passes without drawing.
			if (chance < 100D && ThreadLocalRandom.current().nextDouble() * 100D >= chance) return 0;
			// The range is inclusive, so min 1 and max 3 yields 1, 2 or 3; when min is not below
			// max, as with min 3 and max 1, min is returned.
			return min >= max ? min : ThreadLocalRandom.current().nextInt(min, max + 1);
		}

		/** Build the item for dispersing — always a fresh stack, never a shared one. */
		ItemStack toItem(int amount) {
			// The amount is capped at the material's maximum stack size, so 100 of a 64-stack item
			// gives a stack of 64.
			ItemStack stack = new ItemStack(material, Math.min(amount, material.getMaxStackSize()));
			// A null, empty or "none" name keeps the item's default name, and "none" is what load
			// stores when the key is absent.
			if (displayName != null && !displayName.isEmpty() && !displayName.equalsIgnoreCase("none")) {
				ItemMeta meta = stack.getItemMeta();
				if (meta != null) {
					meta.setDisplayName(Text.item(displayName));
					stack.setItemMeta(meta);
				}
			}
			return stack;
		}
	}

	private final String id;
	private final String displayName;
	private final String colour;
	private final String headTexture;
	private final Material icon;
	private final List<Drop> drops;
	private final int delayMin, delayMax;
	private final int xpMin, xpMax;
	private final int maxStack;
	private final int storageMaxItems, storageMaxXp;
	private final double price;

	private SpawnerType(String id, String displayName, String colour, String headTexture,
			Material icon, List<Drop> drops, int delayMin, int delayMax, int xpMin, int xpMax,
			int maxStack, int storageMaxItems, int storageMaxXp, double price) {
		this.id = id;
		this.displayName = displayName;
		this.colour = colour;
		this.headTexture = headTexture;
		this.icon = icon;
		this.drops = drops;
		this.delayMin = delayMin;
		this.delayMax = delayMax;
		this.xpMin = xpMin;
		this.xpMax = xpMax;
		this.maxStack = maxStack;
		this.storageMaxItems = storageMaxItems;
		this.storageMaxXp = storageMaxXp;
		this.price = price;
	}

	/** Load one type's file. Returns null (and logs) if it has nothing usable in it. */
	public static SpawnerType load(File file, int globalMaxStack, Logger logger) {
		YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
		// The id is the file name without ".yml" and lowercased, so Iron_Golem.yml becomes
		// iron_golem, matching the lowercase lookup in the registry.
		String id = file.getName().replace(".yml", "").toLowerCase();

		List<Drop> drops = new ArrayList<>();
		ConfigurationSection dropSection = yml.getConfigurationSection("drops");
		if (dropSection != null) {
			for (String dropId : dropSection.getKeys(false)) {
				ConfigurationSection drop = dropSection.getConfigurationSection(dropId);
				if (drop == null) continue;

				// Names are uppercased before matching, and an unknown or air material skips only
				// this drop with a warning.
				Material material = Material.matchMaterial(
						drop.getString("material", "").toUpperCase(Locale.ROOT));
				if (material == null || material.isAir()) {
					logger.warning("Spawner type '" + id + "': drop '" + dropId
							+ "' has an unknown material and was skipped.");
					continue;
				}
				// Amounts below zero are raised to 0, and absent keys give one item at a 100
				// percent chance with no sell price.
				drops.add(new Drop(
						dropId,
						material,
						drop.getString("display-name", "none"),
						Math.max(0, drop.getInt("amount.min", 1)),
						Math.max(0, drop.getInt("amount.max", 1)),
						drop.getDouble("chance", 100D),
						drop.getDouble("sell-price", 0D)));
			}
		}

		if (drops.isEmpty()) {
			// A type with no drops would be a spawner that produces nothing — always a mistake.
			logger.warning("Spawner type '" + id + "' has no usable drops - it would produce nothing. Skipped.");
			return null;
		}

		// "default" means "use the global max stack passed in".
		int maxStack = "default".equalsIgnoreCase(yml.getString("max-stack", "default"))
				? globalMaxStack
				: Math.max(1, yml.getInt("max-stack", globalMaxStack));

		// A missing or "none" name falls back to the title-cased id, so iron_golem shows as Iron
		// Golem.
		String displayName = yml.getString("display-name", "none");
		if (displayName == null || displayName.equalsIgnoreCase("none")) {
			displayName = prettify(id);
		}

		// colour falls back to visual.color and then &f, head-texture to head.head-texture, and
		// icon is null when no material matches; delays are at least 1 with defaults 5 and 15,
		// storage items at least 1, and XP values at least 0.
		return new SpawnerType(
				id,
				displayName,
				yml.getString("colour", yml.getString("visual.color", "&f")),
				yml.getString("head-texture", yml.getString("head.head-texture", "")),
				Material.matchMaterial(yml.getString("icon", "").toUpperCase(Locale.ROOT)),
				Collections.unmodifiableList(drops),
				Math.max(1, yml.getInt("spawn-delays.min", 5)),
				Math.max(1, yml.getInt("spawn-delays.max", 15)),
				Math.max(0, yml.getInt("xp.min", 0)),
				Math.max(0, yml.getInt("xp.max", 0)),
				maxStack,
				Math.max(1, yml.getInt("storage.max-items", 1000)),
				Math.max(0, yml.getInt("storage.max-xp", 1000)),
				yml.getDouble("spawner-price", 0D));
	}

	private static String prettify(String id) {
		StringBuilder out = new StringBuilder();
		for (String word : id.split("_")) {
			// Doubled or edge underscores leave empty pieces that are skipped, so magma__cube
			// still gives Magma Cube.
			if (word.isEmpty()) continue;
			// Only the first letter is uppercased; trim then removes the space left after the last
			// word.
			out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(' ');
		}
		return out.toString().trim();
	}

	/** A random delay before the next drop. */
	public int rollDelay() {
		// Inclusive like drop amounts: min 5 and max 15 gives any value from 5 to 15, and min not
		// below max returns min.
		return delayMin >= delayMax ? delayMin : ThreadLocalRandom.current().nextInt(delayMin, delayMax + 1);
	}

	/** A random amount of XP this type grants, or 0 if it grants none. */
	public int rollXp() {
		// An xp.max of 0 turns XP off even when xp.min is above 0.
		if (xpMax <= 0) return 0;
		return xpMin >= xpMax ? xpMin : ThreadLocalRandom.current().nextInt(xpMin, xpMax + 1);
	}

	public String id() { return id; }
	public String displayName() { return displayName; }
	/** displayName uppercased. */
	public String displayNameCaps() { return displayName.toUpperCase(); }
	public String colour() { return colour; }
	public Material icon() { return icon; }
	public String headTexture() { return headTexture; }
	public List<Drop> drops() { return drops; }
	public Drop drop(String dropId) {
		// Linear, case-sensitive search by the drop's key in the file, returning null when no drop
		// has that id.
		for (Drop d : drops) if (d.id().equals(dropId)) return d;
		return null;
	}
	public int maxStack() { return maxStack; }
	public int storageMaxItems() { return storageMaxItems; }
	public int storageMaxXp() { return storageMaxXp; }
	public double price() { return price; }
	public int delayMin() { return delayMin; }
}
