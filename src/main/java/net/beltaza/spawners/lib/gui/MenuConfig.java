/*
 * Parses a menu file into a grid of symbols and answers where each symbol or action sits. load
 * reads the layout rows and their sibling title, filler and items, and registers an empty item for
 * any symbol without one. render fills an inventory slot by slot from the symbol under each slot,
 * and paging clears the previous and next buttons at the ends. Actions are found through the
 * symbol of the item that carries them.
 */
package net.beltaza.spawners.lib.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.Inventory;

/**
 * Ein Menue aus seiner Datei: Titel, Layout (Zeilen aus neun Symbolen), die Items je Symbol
 * mit optionaler Aktion und das Fuellsymbol des Loot-Rasters.
 */
public final class MenuConfig {

    /** Die Zeilen des Layouts; jedes Zeichen ist ein Slot. */
    public record Layout(List<String> rows) {

        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            for (int slot = 0; slot < rows.size() * 9; slot++) {
                if (symbolAt(slot) == symbol) slots.add(slot);
            }
            return slots;
        }

        /** Ein Leerzeichen, wo die Zeile zu kurz ist. */
        char symbolAt(int slot) {
            String row = rows.get(slot / 9);
            // Example: rows ["ab"] give 'b' for slot 1 and ' ' for slot 5; characters past the
            // ninth in a row are never read.
            return slot % 9 < row.length() ? row.charAt(slot % 9) : ' ';
        }
    }

    private final String title;
    private final Layout layout;
    private final char filler;
    private final Map<Character, ItemSpec> items;
    private final Map<Character, String> actions;

    private MenuConfig(String title, Layout layout, char filler,
                       Map<Character, ItemSpec> items, Map<Character, String> actions) {
        this.title = title;
        this.layout = layout;
        this.filler = filler;
        this.items = items;
        this.actions = actions;
    }

    /** Liest das Menue; der Abschnitt, der das Layout haelt, liefert Titel, Items und Fuellsymbol. */
    public static MenuConfig load(ConfigurationSection yaml, String layoutPath, Logger logger) {
        int dot = layoutPath.lastIndexOf('.');
        // Example: the layout path menu.layout reads title and items from the menu section; a path
        // without a dot, or a missing section, uses the whole file.
        ConfigurationSection menu = dot < 0 ? yaml : yaml.getConfigurationSection(layoutPath.substring(0, dot));
        if (menu == null) menu = yaml;
        List<String> rows = new ArrayList<>(yaml.getStringList(layoutPath));
        // A chest inventory has one to six rows.
        if (rows.isEmpty()) {
            logger.warning(layoutPath + " is empty - the menu has one empty row.");
            rows.add("");
        }
        while (rows.size() > 6) rows.remove(6);
        String fill = menu.getString("filler", "");
        // Only the first character of filler counts; with no filler set, the symbol is the zero
        // character.
        char filler = fill.isEmpty() ? '\0' : fill.charAt(0);

        Map<Character, ItemSpec> items = new HashMap<>();
        Map<Character, String> actions = new HashMap<>();
        ConfigurationSection section = menu.getConfigurationSection("items");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection item = section.getConfigurationSection(key);
                if (key.isEmpty() || item == null) continue;
                // Only a key's first character is its symbol, so keys a and apple share one symbol
                // and the one read later wins.
                items.put(key.charAt(0), ItemSpec.from(item, key, logger));
                String action = item.getString("action");
                // Blank actions are ignored, and others are stored trimmed, so ' next ' matches
                // slotsOfAction("next").
                if (action != null && !action.isBlank()) actions.put(key.charAt(0), action.trim());
            }
        }
        Layout layout = new Layout(rows);
        for (int slot = 0; slot < rows.size() * 9; slot++) {
            char symbol = layout.symbolAt(slot);
            if (symbol != ' ' && symbol != filler && !items.containsKey(symbol)) {
                logger.warning(layoutPath + ": symbol '" + symbol + "' has no item - its slots stay empty.");
                // Mapping the symbol to null keeps the warning to one per symbol and makes render
                // clear its slots.
                items.put(symbol, null);
            }
        }
        return new MenuConfig(menu.getString("title", ""), layout, filler, items, actions);
    }

    public String title() {
        return title;
    }

    public int rows() {
        return layout.rows().size();
    }

    public Layout layout() {
        return layout;
    }

    public char fillerSymbol() {
        return filler;
    }

    /** Die Aktion des Items in diesem Slot, oder null. */
    public String actionAt(int slot) {
        if (slot < 0 || slot >= rows() * 9) return null;
        return actions.get(layout.symbolAt(slot));
    }

    public List<Integer> slotsOfAction(String action) {
        List<Integer> slots = new ArrayList<>();
        for (Map.Entry<Character, String> e : actions.entrySet()) {
            if (e.getValue().equals(action)) slots.addAll(layout.slotsOf(e.getKey()));
        }
        return slots;
    }

    /** Das Item der Aktion, oder null. */
    public ItemSpec item(String action) {
        for (Map.Entry<Character, String> e : actions.entrySet()) {
            // When several symbols share the action, the one HashMap iteration meets first is
            // used, and its item may be null.
            if (e.getValue().equals(action)) return items.get(e.getKey());
        }
        return null;
    }

    /** Legt jedes Symbol-Item in seine Slots. */
    public void render(Inventory inventory, Map<String, ?> placeholders) {
        // Space slots are skipped, so they keep whatever the inventory already held.
        render(inventory, placeholders, ' ');
    }

    /** Wie render, laesst aber die Slots von {@code skip} dem Aufrufer. */
    public void render(Inventory inventory, Map<String, ?> placeholders, char skip) {
        for (int slot = 0; slot < Math.min(rows() * 9, inventory.getSize()); slot++) {
            char symbol = layout.symbolAt(slot);
            if (symbol == skip) continue;
            ItemSpec spec = items.get(symbol);
            // Unknown symbols, and the filler unless it has an item, map to no spec, so their
            // slots are emptied.
            inventory.setItem(slot, spec == null ? null : spec.build(placeholders));
        }
    }

    /** Zurueck nur nach der ersten Seite, weiter nur vor der letzten. */
    public void paging(Inventory inventory, int page, int pages) {
        // Pages count from zero. With three pages, page 0 loses previous and page 2 loses next,
        // and a single page loses both. This must run after render, which would otherwise put the
        // buttons back.
        if (page <= 0) slotsOfAction("previous").forEach(slot -> inventory.setItem(slot, null));
        if (page >= pages - 1) slotsOfAction("next").forEach(slot -> inventory.setItem(slot, null));
    }
}
