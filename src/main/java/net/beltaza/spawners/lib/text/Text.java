/*
 * Converts configured text into the section-sign colour form the server shows, and fills %key%
 * placeholders. chat first turns each &#RRGGBB into §x followed by the six digits, each behind a
 * §, then turns single & codes into § with a lowercase letter. item, lore and toLegacy all go
 * through chat, and strip removes every § pair again.
 */
package net.beltaza.spawners.lib.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Farben und Platzhalter: {@code &}-Codes und {@code &#RRGGBB} werden zur
 * §-Form des Servers, {@code %key%} wird aus einer Map gefuellt.
 */
public final class Text {

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    private static final Pattern STRIP = Pattern.compile("§[0-9a-fk-orxA-FK-ORX]");

    private Text() {}

    /** Chat-Zeile: {@code &#FF8600&lSPAWNERS} wird zu {@code §x§F§F§8§6§0§0§lSPAWNERS}. */
    public static String chat(String text) {
        if (text == null) return "";
        Matcher hex = HEX.matcher(text);
        StringBuilder out = new StringBuilder();
        while (hex.find()) {
            StringBuilder code = new StringBuilder("§x");
            for (char c : hex.group(1).toCharArray()) code.append('§').append(c);
            hex.appendReplacement(out, Matcher.quoteReplacement(code.toString()));
        }
        hex.appendTail(out);
        // Example: &aHi &#00ff00! becomes §aHi §x§0§0§f§f§0§0!; hex digits keep their case, while
        // code letters are lowercased, so &L becomes §l.
        return CODE.matcher(out).replaceAll(m -> "§" + m.group(1).toLowerCase());
    }

    /** Item-Name, gefaerbt wie eine Chat-Zeile. */
    public static String item(String text) {
        return chat(text);
    }

    /** Lore: jede Zeile gefaerbt. */
    public static List<String> lore(List<String> lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.add(chat(line));
        return out;
    }

    /** Text mit {@code &}-Codes (oder schon in §-Form) in die §-Form. */
    public static String toLegacy(String text) {
        return chat(text);
    }

    /** Entfernt alle §-Farbcodes, auch die Hex-Folgen. */
    public static String strip(String text) {
        // Each § with one code character is removed, which also takes a hex sequence apart pair by
        // pair.
        return text == null ? "" : STRIP.matcher(text).replaceAll("");
    }

    /** Fuellt {@code %key%}; unbekannte Platzhalter bleiben fuer PlaceholderAPI stehen. */
    public static String apply(String text, Map<String, ?> placeholders) {
        // Null text comes back as null, not as the empty string that chat returns.
        if (text == null || placeholders.isEmpty() || text.indexOf('%') < 0) return text;
        for (Map.Entry<String, ?> e : placeholders.entrySet()) {
            // Example: {amount: 3} turns %amount%x %name% into 3x %name%; a null value is written
            // as the text null.
            text = text.replace("%" + e.getKey() + "%", String.valueOf(e.getValue()));
        }
        return text;
    }

    public static List<String> apply(List<String> lines, Map<String, ?> placeholders) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.add(apply(line, placeholders));
        return out;
    }
}
