// Stand-in (stubs/): Bukkit's YamlConfigurationOptions, only the path separator.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
	private char pathSeparator = '.';

	YamlConfigurationOptions() {}

	public char pathSeparator() { return pathSeparator; }

	public YamlConfigurationOptions pathSeparator(char value) {
		pathSeparator = value;
		return this;
	}
}
