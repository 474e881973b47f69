// Stand-in (stubs/): PlaceholderAPI's static entry, only setPlaceholders.
package me.clip.placeholderapi;

import java.util.regex.*;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import standin.StandIn;

public final class PlaceholderAPI {
	private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]*)%");

	private PlaceholderAPI() {}

	/** Replaces each %identifier_params% of a registered expansion whose onRequest answers non-null. */
	public static String setPlaceholders(OfflinePlayer player, String text) {
		if (text == null) return null;
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			PlaceholderExpansion e = StandIn.current().expansions().get(m.group(1).toLowerCase());
			String value = e == null ? null : e.onRequest(player, m.group(2));
			m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		return m.appendTail(out).toString();
	}
}
