// Stand-in (stubs/): Bukkit's EntityType, only the mobs SKSpawners and its tests use.
package org.bukkit.entity;

public enum EntityType { PIG, COW, ZOMBIE, SKELETON, CREEPER, BLAZE, IRON_GOLEM, SPIDER, CHICKEN, ENDERMAN, SHEEP }
