// Stand-in (stubs/): Bukkit's BlockState, a snapshot of a block's type.
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {
	private final Block block;
	private final Material type;

	public BlockState(Block block) { this.block = block; this.type = block.getType(); }

	public Block getBlock() { return block; }

	/** Writes the snapshot back; false when the block changed type meanwhile, unless forced. */
	public boolean update(boolean force, boolean applyPhysics) {
		// applyPhysics is ignored; no physics run here.
		if (block.getType() != type) {
			if (!force) return false;
			block.setType(type);
		}
		apply();
		return true;
	}

	protected void apply() {}
}
