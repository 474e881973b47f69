// Stand-in (stubs/): Bukkit's PersistentDataType, only STRING.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
	PersistentDataType<String, String> STRING = () -> String.class;

	/**
	 * Bukkit's type also converts values via toPrimitive and fromPrimitive; this one only names
	 * the class.
	 */
	Class<C> getComplexType();
}
