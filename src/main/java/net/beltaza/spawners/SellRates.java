package net.beltaza.spawners;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.ToDoubleBiFunction;
import java.util.function.ToDoubleFunction;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Wires the spawner loot into SKSell without SKSell ever being on the classpath.
 *
 * <p>The two plugins meet through the services manager: a {@code (Player, Material) -> double}
 * provider registered by the plugin named {@code "SKSell"} is used as the sell multiplier. No
 * SKSell class is ever named, so without it every material sells at 1.0x.
 *
 * <p>The rates returned by {@link #fuer} cache their answers per material.
 */
final class SellRates {

    /** The name of the plugin whose registration is used. */
    private static final String ANBIETER = "SKSell";

    /** Plain configured prices. Also what every viewer gets when SKSell is anything but enabled. */
    static final ToDoubleFunction<Material> NEUTRAL = key -> 1.0D;

    /**
     * Static, so the broken-provider warning is logged at most once for all viewers, not once per
     * menu.
     */
    private static volatile boolean gewarnt;

    private SellRates() {
    }

    /**
     * The rates to use for {@code viewer} - read from SKSell when it is installed and enabled,
     * 1.0x for everything otherwise.
     */
    static ToDoubleFunction<Material> fuer(Plugin besitzer, Player viewer) {
        if (viewer == null) return NEUTRAL;
        ToDoubleBiFunction<Player, Material> rate = suche(besitzer);
        if (rate == null) return NEUTRAL;

        // Each call builds a fresh cache, so a provider change takes effect with the next call.
        Map<Material, Double> cache = new EnumMap<>(Material.class);
        // EnumMap rejects null keys, so null is answered with 1.0 before reaching the cache.
        return key -> key == null ? 1.0D
                : cache.computeIfAbsent(key, k -> frage(besitzer, rate, viewer, k));
    }

    private static double frage(Plugin besitzer, ToDoubleBiFunction<Player, Material> rate,
                                Player viewer, Material key) {
        try {
            double faktor = rate.applyAsDouble(viewer, key);
            // NaN, infinite and negative multipliers are treated as 1.0.
            return Double.isFinite(faktor) && faktor >= 0.0D ? faktor : 1.0D;
        } catch (RuntimeException e) {
            // A broken provider must not break every spawner menu on the server: fall back to the
            // configured prices and warn once.
            if (!gewarnt) {
                gewarnt = true;
                besitzer.getLogger().warning("SKSell could not tell the sell multiplier - spawner loot sells at its plain sell-price until this is fixed. Cause: " + e);
            }
            // computeIfAbsent also stores this fallback, so a failing material is not asked again
            // through the same rates.
            return 1.0D;
        }
    }

    /** The first {@link ToDoubleBiFunction} registration of an enabled SKSell, or null. */
    private static ToDoubleBiFunction<Player, Material> suche(Plugin besitzer) {
        // Services are registered under the raw interface class, so the lookup and the cast below
        // are unchecked.
        Collection<RegisteredServiceProvider<ToDoubleBiFunction>> all =
                besitzer.getServer().getServicesManager().getRegistrations(ToDoubleBiFunction.class);
        for (RegisteredServiceProvider<ToDoubleBiFunction> registration : all) {
            Plugin owner = registration.getPlugin();
            // Registrations from any other plugin, or from a disabled SKSell, are passed over.
            if (owner != null && ANBIETER.equals(owner.getName()) && owner.isEnabled()) {
                //noinspection unchecked
                return (ToDoubleBiFunction<Player, Material>) registration.getProvider();
            }
        }
        return null;
    }

}
