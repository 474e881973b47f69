/*
 * Turns one configured item entry into ItemStacks on demand. from reads material, name and lore
 * once and replaces an unknown or air material with a barrier. Each build call then creates a
 * fresh stack, and decorate fills placeholders before colouring, so placeholder values may carry &
 * colour codes too. The three-argument build prefers a textured player head, then a type icon,
 * then the configured material.
 */
package net.beltaza.spawners.lib.gui;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.beltaza.spawners.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

/** Ein Item aus der Konfiguration: Material, Name und Lore mit Platzhaltern. */
public final class ItemSpec {

    private final Material material;
    private final String name;
    /**
     * Empty, not null, when the entry has no lore; name is null when the entry has no name, and
     * decorate then leaves the default name.
     */
    private final List<String> lore;

    private ItemSpec(Material material, String name, List<String> lore) {
        this.material = material;
        this.name = name;
        this.lore = lore;
    }

    /** Liest material, name und lore; ein unbekanntes Material wird gemeldet und zur Barriere. */
    public static ItemSpec from(ConfigurationSection section, String name, Logger logger) {
        String raw = section.getString("material", "");
        Material material = Material.matchMaterial(raw);
        // Air is refused as well, because an air stack has no meta to hold a name or lore.
        if (material == null || material.isAir()) {
            logger.warning("Item '" + name + "': unknown material '" + raw + "' - shown as a barrier.");
            material = Material.BARRIER;
        }
        return new ItemSpec(material, section.getString("name"), section.getStringList("lore"));
    }

    /** Baut das Item mit gefuellten Platzhaltern und Farben. */
    public ItemStack build(Map<String, ?> placeholders) {
        return decorate(new ItemStack(material), placeholders);
    }

    /**
     * Ein Kopf mit der Textur, wenn der Typ eine hat, sonst das Icon des Typs, sonst das
     * konfigurierte Item - jeweils mit Name und Lore dieses Eintrags.
     */
    public ItemStack build(Map<String, ?> placeholders, String headTexture, Material icon) {
        if (headTexture != null && !headTexture.isEmpty()) {
            // Name and lore are set first, so the skull meta read next already carries them.
            ItemStack head = decorate(new ItemStack(Material.PLAYER_HEAD), placeholders);
            if (head.getItemMeta() instanceof SkullMeta skull) {
                PlayerProfile profile = Bukkit.createPlayerProfile(
                        UUID.nameUUIDFromBytes(headTexture.getBytes(StandardCharsets.UTF_8)), null);
                try {
                    // A bare texture id is the last part of the skin's address.
                    profile.getTextures().setSkin(new URL(headTexture.startsWith("http") ? headTexture
                            : "https://textures.minecraft.net/texture/" + headTexture));
                } catch (MalformedURLException ignored) {
                    // An unreadable texture leaves a plain head.
                }
                skull.setOwnerProfile(profile);
                // The meta is a copy, so the profile only reaches the item once it is written back
                // here.
                head.setItemMeta(skull);
            }
            return head;
        }
        // Example: with no texture and icon ZOMBIE_HEAD, this gives a decorated zombie head; with
        // icon null or AIR, it falls back to this entry's own material.
        return icon != null && !icon.isAir() ? decorate(new ItemStack(icon), placeholders) : build(placeholders);
    }

    private ItemStack decorate(ItemStack item, Map<String, ?> placeholders) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        if (name != null) meta.setDisplayName(Text.item(Text.apply(name, placeholders)));
        if (!lore.isEmpty()) meta.setLore(Text.lore(Text.apply(lore, placeholders)));
        item.setItemMeta(meta);
        return item;
    }
}
