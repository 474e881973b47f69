// Stand-in (stubs/): Bukkit's Material, only the materials SKSpawners and its tests use (stack sizes as in Minecraft).
package org.bukkit;

import java.util.Locale;

public enum Material {
	/**
	 * Only these materials exist, so matchMaterial gives null for any other Minecraft material
	 * name that Bukkit would resolve.
	 */
	AIR(true), SPAWNER(true), STONE(true), DIRT(true), GRASS_BLOCK(true), BARRIER(true), CHEST(true), HOPPER(true),
	DROPPER(true), TNT(true), WHITE_WOOL(true), POPPY(true), RED_BED(1, true), OAK_SIGN(16, true),
	PLAYER_HEAD(true), ZOMBIE_HEAD(true), SKELETON_SKULL(true), CREEPER_HEAD(true),
	BLACK_STAINED_GLASS_PANE(true), GRAY_STAINED_GLASS_PANE(true), LIGHT_GRAY_STAINED_GLASS_PANE(true),
	ORANGE_STAINED_GLASS_PANE(true), LIME_STAINED_GLASS_PANE(true), RED_STAINED_GLASS_PANE(true),
	EXPERIENCE_BOTTLE, GOLD_INGOT, EMERALD, SUNFLOWER(true), ARROW, SPECTRAL_ARROW, BOOK, PAPER, CLOCK,
	PORKCHOP, COOKED_PORKCHOP, BEEF, COOKED_BEEF, LEATHER, ROTTEN_FLESH, IRON_INGOT, GOLD_NUGGET, CARROT, POTATO,
	BONE, BONE_MEAL, GUNPOWDER, BLAZE_ROD, BLAZE_POWDER, STRING, SPIDER_EYE, ENDER_PEARL(16), EGG(16), SNOWBALL(16),
	FEATHER, CHICKEN, WOODEN_PICKAXE(1), STONE_PICKAXE(1), IRON_PICKAXE(1), GOLDEN_PICKAXE(1), DIAMOND_PICKAXE(1),
	NETHERITE_PICKAXE(1), DIAMOND_SWORD(1), BOW(1), PIG_SPAWN_EGG, COW_SPAWN_EGG, ZOMBIE_SPAWN_EGG,
	SKELETON_SPAWN_EGG, CREEPER_SPAWN_EGG, BLAZE_SPAWN_EGG, IRON_GOLEM_SPAWN_EGG, SPIDER_SPAWN_EGG;

	private final int maxStack;
	private final boolean block;

	Material() { this(64, false); }
	Material(int maxStack) { this(maxStack, false); }
	Material(boolean block) { this(64, block); }
	Material(int maxStack, boolean block) { this.maxStack = maxStack; this.block = block; }

	public int getMaxStackSize() { return maxStack; }
	public boolean isAir() { return this == AIR; }
	public boolean isBlock() { return block; }

	/** Case-insensitive, with or without "minecraft:", spaces as underscores; null when unknown. */
	public static Material matchMaterial(String name) {
		if (name == null) return null;
		String n = name.trim();
		if (n.regionMatches(true, 0, "minecraft:", 0, 10)) n = n.substring(10);
		n = n.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
		try { return valueOf(n); } catch (IllegalArgumentException e) { return null; }
	}
}
