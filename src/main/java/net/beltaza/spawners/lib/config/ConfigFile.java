package net.beltaza.spawners.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * One YAML file of a plugin, by default under lang/<language>/. It is created from the bundled
 * resource, and new default keys are added later without touching existing values.
 */
public class ConfigFile {

    /** Standardsprache. */
    public static final String DEFAULT_LANGUAGE = "EN";

    /** Umschalter-Datei direkt im Plugin-Ordner. */
    private static final String TOGGLE = "config.yml";

    /** Gewaehlte Sprache je Plugin-Name. */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();

    /**
     * Keyed by plugin/language, so the missing-translation warning is logged once per pair.
     */
    private static final Set<String> gewarnt = ConcurrentHashMap.newKeySet();

    /**
     * Keyed by plugin/path, so the warning about an ignored old file is logged once per pair.
     */
    private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();

    private final Plugin plugin;
    private final String path;
    private final String realPath;
    private final File file;
    /** Datei nachweislich kaputt (YAML-Fehler beim Laden): weder mit Defaults ueber-
     *  schreiben NOCH nachergaenzen - sonst zerstoert ein Tippfehler die komplette
     *  Konfiguration beim naechsten Save. */
    private boolean kaputt;
    private YamlConfiguration config;

    /** Eigene Datei dieses Plugins: liegt unter lang/SPRACHE/. */
    public ConfigFile(Plugin plugin, String path) {
        this(plugin, path, true);
    }

    private ConfigFile(Plugin plugin, String path, boolean localized) {
        this.plugin = plugin;
        this.path = path;
        // Fremdpfade (shared()) gehoeren nie in den Sprachordner.
        this.realPath = localized ? "lang/" + language(plugin) + "/" + path : path;
        // Example: path menus.yml with language DE becomes lang/DE/menus.yml. The language is
        // fixed when the object is built.
        this.file = new File(plugin.getDataFolder(), realPath);
    }

    /**
     * Fuer Dateien, die FREMDE Plugins geschrieben haben: relativer Pfad, kein
     * Sprachordner.
     */
    public static ConfigFile shared(Plugin plugin, String path) {
        return new ConfigFile(plugin, path, false);
    }

    /** Die gewaehlte Sprache dieses Plugins (config.yml: language). */
    public static String language(Plugin plugin) {
        // Read once per plugin name and cached in a static map that this class never clears. Later
        // edits to config.yml are not seen here.
        return LANGUAGES.computeIfAbsent(plugin.getName(), name -> liesSprache(plugin));
    }

    private static String liesSprache(Plugin plugin) {
        // Der Umschalter neben dem Plugin. Gibt es ihn schon, wird eine alte
        // settings.yml nicht mehr gelesen.
        File config = new File(plugin.getDataFolder(), TOGGLE);
        // settings.yml is only consulted while config.yml does not exist yet. Once config.yml is
        // written, it alone decides.
        if (!config.exists()) {
            plugin.getDataFolder().mkdirs();

            String alt = alteSprache(plugin);
            if (plugin.getResource(TOGGLE) != null) {
                // Mitgelieferte config.yml rausschreiben
                plugin.saveResource(TOGGLE, false);
                if (alt != null) setzeSprache(plugin, config, alt);
            } else {
                // Keine mitgelieferte config.yml: Standardinhalt von Hand schreiben
                schreibeStandardToggle(plugin, config);
                // Nur wer nachweisbar anders eingestellt war, bleibt anders.
                if (alt != null) setzeSprache(plugin, config, alt);
            }
        }
        String lang = YamlConfiguration.loadConfiguration(config).getString("language", DEFAULT_LANGUAGE);
        // A blank or missing value gives EN. Otherwise the value is trimmed and upper-cased, e.g.
        // " de " becomes "DE", which names the lang/DE/ folder.
        return lang == null || lang.isBlank() ? DEFAULT_LANGUAGE : lang.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * settings.yml ist der fruehere Ort der Spracheinstellung. Liefert die dort
     * gesetzte Sprache, oder null, wenn es keine gibt oder sie der Default ist.
     */
    private static String alteSprache(Plugin plugin) {
        File alt = new File(plugin.getDataFolder(), "settings.yml");
        if (!alt.isFile()) return null;
        String lang = YamlConfiguration.loadConfiguration(alt).getString("language");
        if (lang == null || lang.isBlank()) return null;
        lang = lang.trim().toUpperCase(Locale.ROOT);
        // Nichts zu uebertragen, wenn es der Default ist - dann waere config.yml
        // nach dem Ersetzen byte-gleich zum Original.
        return lang.equals(DEFAULT_LANGUAGE) ? null : lang;
    }

    private static void setzeSprache(Plugin plugin, File config, String language) {
        try {
            String body = Files.readString(config.toPath(), StandardCharsets.UTF_8);
            // A plain text replace of the exact text "language: EN", so the comments in the file
            // survive. If the file does not contain that text, nothing changes and the language
            // stays EN.
            body = body.replace("language: " + DEFAULT_LANGUAGE, "language: " + language);
            Files.writeString(config.toPath(), body, StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + language
                    + ") over into config.yml.");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not carry the old language setting over: " + e
                    + " - set language: " + language + " in config.yml yourself.");
        }
    }

    /**
     * Standardinhalt der config.yml, wenn das Plugin keine mitliefert.
     */
    private static void schreibeStandardToggle(Plugin plugin, File config) {
        String body =
              "# =====================================================================\n"
            + "#  Language / Sprache\n"
            + "# =====================================================================\n"
            + "#  EN  everything this plugin writes, and every comment in its config\n"
            + "#      files, is English.  ->  lang/EN/\n"
            + "#  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen\n"
            + "#      Konfigurationsdateien ist deutsch.  ->  lang/DE/\n"
            + "#\n"
            + "#  Change this BEFORE you configure anything. Switching later creates\n"
            + "#  the other folder from scratch - your settings do not move across.\n"
            + "#\n"
            + "#  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt\n"
            + "#  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.\n"
            + "# =====================================================================\n"
            + "language: " + DEFAULT_LANGUAGE + "\n"
            + "\n"
            + "# =====================================================================\n"
            + "#  Menus / Menues\n"
            + "# =====================================================================\n"
            + "menus:\n"
            + "  #  Hand every menu name, lore line and title to PlaceholderAPI once\n"
            + "  #  our own %placeholders% are filled in. That is what makes another\n"
            + "  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,\n"
            + "  #  %luckperms_prefix% - work in any menu file of this plugin.\n"
            + "  #  Needs PlaceholderAPI installed; without it this does nothing.\n"
            + "  #  Costs nothing on lines that hold no percent sign.\n"
            + "  #\n"
            + "  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an\n"
            + "  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt\n"
            + "  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei\n"
            + "  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.\n"
            + "  placeholderapi: true\n";
        try {
            // If this write fails, config.yml is missing, and reading it afterwards falls back to
            // EN.
            Files.writeString(config.toPath(), body, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("config.yml liess sich nicht anlegen: " + e
                    + " - ich bleibe auf " + DEFAULT_LANGUAGE + ".");
        }
    }

    /**
     * Abschnitte, deren Inhalt dem Nutzer gehoert: sind sie belegt, traegt das
     * Ergaenzen darin nichts nach.
     */
    private String[] eigeneSchluessel = new String[0];

    public ConfigFile load(boolean ergaenzen, String... eigeneSchluessel) {
        // The owned keys stay set on this instance and also apply to later load(boolean) calls.
        this.eigeneSchluessel = eigeneSchluessel == null ? new String[0] : eigeneSchluessel;
        return load(ergaenzen);
    }

    private static boolean gehoertDemKaeufer(String key, Set<String> eigene) {
        for (String schluessel : eigene) {
            // Matches the key itself or anything below it: shop covers shop.items but not
            // shopping.
            if (key.equals(schluessel) || key.startsWith(schluessel + ".")) return true;
        }
        return false;
    }

    /**
     * Keyed by plugin/realPath and records files that already had their supplements offered for
     * saving.
     */
    private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

    /** Belegt ist ein Pfad, wenn er existiert und - als Abschnitt - nicht leer ist. */
    private boolean istBelegt(String path) {
        if (!config.contains(path)) return false;
        ConfigurationSection section = config.getConfigurationSection(path);
        // A plain value counts as occupied. An empty section does not, so defaults can still fill
        // it.
        return section == null || !section.getKeys(false).isEmpty();
    }

    private Set<String> vorhandeneEigeneSchluessel() {
        Set<String> vorhanden = new HashSet<>();
        for (String schluessel : eigeneSchluessel) {
            if (istBelegt(schluessel)) vorhanden.add(schluessel);
        }
        return vorhanden;
    }

    public ConfigFile load(boolean ergaenzen) {
        // Eine alte Datei direkt im Plugin-Ordner zuerst nach lang/EN/ umziehen,
        // bevor unten eine fehlende Datei neu angelegt wird.
        holeAlteDatei();
        // Only a missing file is created. An existing file is never replaced from the resource
        // here.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            String quelle = quelle();
            if (quelle != null) schreibe(quelle);
        }
        config = new YamlConfiguration();
        // Each load judges the file anew: once it is fixed, keys are added and saves allowed again.
        kaputt = false;
        try {
            // With no file and no resource, config stays empty instead of failing.
            if (file.isFile()) config.load(file);
        } catch (InvalidConfigurationException e) {
            kaputt = true;
            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + e.getMessage());
            plugin.getLogger().severe("Your file is left untouched - the defaults are NOT written over it. Fix the error and reload.");
            // Defaults fuer DIESEN Lauf (damit das Plugin nicht null liest), aber: weder
            // speichern noch unten nachergaenzen - sonst schreibt das Save die kaputte
            // Datei komplett frisch und der Admin verliert jeden Eintrag.
            String quelle = quelle();
            // Errors while loading the bundled defaults are ignored, so config may be empty for
            // this run.
            if (quelle != null) {
                try (InputStream in = plugin.getResource(quelle)) {
                    if (in != null) config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                } catch (IOException | InvalidConfigurationException ignored) {
                }
            }
        } catch (IOException e) {
            kaputt = true;
            plugin.getLogger().severe("Could not read " + realPath + ": " + e);
        }
        // Keys are only added to a file that loaded cleanly. A broken file gets no additions and
        // is not saved.
        if (ergaenzen && !kaputt) ergaenze();
        return this;
    }

    /** Ressource, aus der die Datei angelegt und ergaenzt wird, oder null. */
    private String quelle() {
        // Lookup order: the chosen language, then English, then the bare path, otherwise null.
        if (plugin.getResource(realPath) != null) return realPath;
        // Keine Uebersetzung in der gewaehlten Sprache: auf die englische
        // zurueckfallen und einmal je Plugin und Sprache warnen.
        String dflt = "lang/EN/" + path;
        if (!realPath.equals(dflt) && plugin.getResource(dflt) != null) {
            // Warns once per plugin and language, across all of its files.
            if (gewarnt.add(plugin.getName() + "/" + language(plugin))) {
                plugin.getLogger().warning("No " + language(plugin) + " translation shipped with this"
                        + " plugin - using English. Set language: " + DEFAULT_LANGUAGE
                        + " in config.yml to silence this.");
            }
            return dflt;
        }
        // Sonst die Datei ohne Sprachordner, falls mitgeliefert.
        return plugin.getResource(path) != null ? path : null;
    }

    private void schreibe(String quelle) {
        // saveResource without replace. This is only reached when the file does not exist.
        if (quelle.equals(realPath)) {
            plugin.saveResource(realPath, false);
            return;
        }
        // saveResource schreibt unter dem Pfad der Ressource - hier weicht das Ziel
        // ab, also von Hand kopieren
        try (InputStream in = plugin.getResource(quelle)) {
            if (in != null) Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + e);
        }
    }

    /**
     * Neue Pfade aus der Quelle nachtragen, danach aus der englischen Vorlage,
     * falls die nicht schon die Quelle war.
     */
    private void ergaenze() {
        boolean neu = ergaenzeAus(quelle());
        String dfltPfad = "lang/EN/" + path;
        // quelle() is evaluated again here, so when the source already was the English file, that
        // file is not read twice.
        if (!dfltPfad.equals(quelle())) neu |= ergaenzeAus(dfltPfad);
        // Melden und speichern nur beim ersten Laden dieser Datei.
        boolean einziger = SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);
        if (neu && einziger) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    /** @return ob irgendetwas ergaenzt wurde */
    private boolean ergaenzeAus(String quelle) {
        if (quelle == null) return false;
        InputStream in = plugin.getResource(quelle);
        if (in == null) return false;
        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                new InputStreamReader(in, StandardCharsets.UTF_8));
        // Belegte eigene Abschnitte nicht mit Defaults auffuellen
        Set<String> vorhanden = vorhandeneEigeneSchluessel();
        boolean veraendert = false;
        for (String key : defaults.getKeys(true)) {
            // Only leaf values are copied, and their parent sections are created with them.
            // Existing values are never overwritten, and each added key takes the default's
            // comments.
            if (defaults.isConfigurationSection(key)) continue;
            if (!config.contains(key) && !gehoertDemKaeufer(key, vorhanden)) {
                config.set(key, defaults.get(key));
                config.setComments(key, defaults.getComments(key));
                veraendert = true;
            }
        }
        return veraendert;
    }

    private void holeAlteDatei() {
        if (realPath.equals(path)) return; // Fremdpfade haben nie in diesem Ordner gelebt
        File alt = new File(plugin.getDataFolder(), path);
        if (!alt.isFile()) return;
        // The old file always moves to lang/EN/, whatever language is chosen.
        File ziel = new File(plugin.getDataFolder(), "lang/EN/" + path);
        if (ziel.exists()) {
            // unser Ordner UND das Alte: wir lesen nur EINE - und die ist die neue
            if (SCHON_GEMELDET.add(plugin.getName() + "/" + path)) {
                plugin.getLogger().warning(path + " in the plugin folder is NOT read any more."
                        + " Edit " + realPath + " instead - your changes there are ignored.");
            }
            return;
        }
        try {
            ziel.getParentFile().mkdirs();
            // ATOMIC_MOVE throws an IOException when the file system cannot move atomically. That
            // ends in the catch below, and the old file stays where it was.
            Files.move(alt.toPath(), ziel.toPath(), StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + path + " to lang/EN/" + path
                    + " - that is where anything with text in it lives now.");
            if (!DEFAULT_LANGUAGE.equals(language(plugin))) {
                // Die alte Datei liegt jetzt unter lang/EN/, gelesen wird aber die
                // Datei der gewaehlten Sprache.
                plugin.getLogger().warning("You run language: " + language(plugin) + ", so " + realPath
                        + " was created fresh from the plugin. Anything you had changed is kept in"
                        + " lang/EN/" + path + " - copy it across if you need it.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not move " + path + ": " + e
                    + " - starting from the packaged defaults.");
        }
    }

    public YamlConfiguration yaml() {
        if (config == null) throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        return config;
    }

    public void save() {
        // kaputt holds until a later load() reads the file cleanly.
        if (kaputt) {
            // Nicht ueberschreiben: die Datei gehoert dem Admin bis sie gueltig ist.
            plugin.getLogger().warning("Not writing " + realPath + " - it has a YAML error and your version would be lost.");
            return;
        }
        try {
            file.getParentFile().mkdirs();
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + e);
        }
    }

    public File file() {
        return file;
    }

    public String path() { return path; }

    public String realPath() { return realPath; }
}
