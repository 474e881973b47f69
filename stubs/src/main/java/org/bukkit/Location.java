// Stand-in (stubs/): Bukkit's Location, reduced to what SKSpawners and the server call.
package org.bukkit;

import java.util.Objects;
import org.bukkit.util.Vector;

public class Location implements Cloneable {
	private World world;
	private double x, y, z;
	private float yaw, pitch;

	public Location(World world, double x, double y, double z) { this(world, x, y, z, 0, 0); }

	public Location(World world, double x, double y, double z, float yaw, float pitch) {
		this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
	}

	public World getWorld() { return world; }
	public double getX() { return x; }
	public double getY() { return y; }
	public double getZ() { return z; }
	public int getBlockX() { return (int) Math.floor(x); }
	public int getBlockY() { return (int) Math.floor(y); }
	public int getBlockZ() { return (int) Math.floor(z); }

	public Location add(double x, double y, double z) {
		this.x += x; this.y += y; this.z += z;
		return this;
	}

	/**
	 * Worlds must be the very same object here, where Bukkit compares them with equals, and a null
	 * location gets this stub's different-worlds message.
	 */
	public double distanceSquared(Location o) {
		if (o == null || o.world == null || world == null || o.world != world)
			throw new IllegalArgumentException("Cannot measure distance between different worlds");
		return (x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z);
	}

	public Vector getDirection() {
		double ry = Math.toRadians(yaw), rp = Math.toRadians(pitch), xz = Math.cos(rp);
		return new Vector(-xz * Math.sin(ry), -Math.sin(rp), xz * Math.cos(ry));
	}

	@Override public Location clone() {
		try { return (Location) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
	}

	/**
	 * As in distanceSquared, worlds match only by reference here, where Bukkit compares them with
	 * equals.
	 */
	@Override public boolean equals(Object o) {
		return o instanceof Location l && l.world == world && Double.compare(l.x, x) == 0 && Double.compare(l.y, y) == 0
				&& Double.compare(l.z, z) == 0 && Float.compare(l.yaw, yaw) == 0 && Float.compare(l.pitch, pitch) == 0;
	}

	@Override public int hashCode() { return Objects.hash(world, x, y, z, yaw, pitch); }

	@Override public String toString() { return "Location{" + world + "," + x + "," + y + "," + z + "," + yaw + "," + pitch + "}"; }
}
