package net.beltaza.spawners;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import net.beltaza.spawners.lib.economy.EconomyHook;
import net.beltaza.spawners.lib.gui.Menu;
import net.beltaza.spawners.lib.gui.MenuConfig;
import net.beltaza.spawners.lib.platform.Experience;
import net.beltaza.spawners.lib.text.Text;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** The standalone loot view, showing a single page of the stored drops at a time. */
public final class LootMenu extends Menu implements SpawnersPlugin.SpawnerView {

    private final SpawnersPlugin module;
    private final MenuConfig config;
    /** Which entity this loot belongs to, for the title placeholders. */
    private final SpawnerType type;
    /** Re-resolved on every click and every redraw request, so a change that happened while this
     *  menu was open can not be acted upon through a stale copy. */
    private VirtualSpawner spawner;
    /** The slots usable for drops: those marked with the filler symbol in the layout. */
    private final List<Integer> lootSlots;
    /** The page the 'next' / 'previous' actions moved to, 0-based. */
    private int page;

    /** What is actually sitting behind one slot of the current page. */
    private record Pile(String dropId, int amount) {}

    /** What each slot of the current page holds. Rebuilt on every {@link #draw()} and read back by
     *  {@link #onClick}, so a click never recomputes which stack the player was pointing at. */
    private final Map<Integer, Pile> drawn = new HashMap<>();

    public LootMenu(Player viewer, SpawnersPlugin module, VirtualSpawner spawner, SpawnerType type) {
        super(viewer);
        this.module = module;
        this.spawner = spawner;
        this.type = type;
        this.config = module.lootMenuConfig();
        // The filler symbol marks the slots that the drops are laid out into.
        this.lootSlots = config.layout().slotsOf(config.fillerSymbol());
    }

    @Override
    protected String title() {
        return Text.apply(config.title(), Map.of(
                "entity", type.displayName(),
                "displayname", type.displayName(),
                "displayname_caps", type.displayNameCaps(),
                "color", type.colour()));
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    @Override
    protected void draw() {
        Map<String, Integer> storage = spawner.storage();
        int pages = pageCount(storage);
        // Storage can shrink between draws, so the page is pulled back onto the last page that
        // still exists. pages is at least 1, so this never goes below 0.
        page = Math.min(page, pages - 1);
        ToDoubleFunction<Material> rates = module.sellRates(viewer);
        Map<String, Object> placeholders = new HashMap<>();
        placeholders.put("entity", type.displayName());
        placeholders.put("displayname", type.displayName());
        placeholders.put("displayname_caps", type.displayNameCaps());
        placeholders.put("color", type.colour());
        placeholders.put("stack", String.valueOf(spawner.stack()));
        placeholders.put("speed", String.valueOf(type.delayMin()));
        placeholders.put("storage_amount", String.valueOf(spawner.totalItems()));
        placeholders.put("storage_price", EconomyHook.format(spawner.sellValue(type, rates)));
        placeholders.put("xp_amount", String.valueOf(spawner.xp()));
        // 1-based for display.
        placeholders.put("page", String.valueOf(page + 1));
        placeholders.put("max_page", String.valueOf(pages));
        config.render(getInventory(), placeholders, config.fillerSymbol());
        config.paging(getInventory(), page, pages);
        drawLoot(storage, rates);
    }

    /** How many pages it takes to show everything in storage. Never less than 1. */
    private int pageCount(Map<String, Integer> storage) {
        int slots = Math.max(1, lootSlots.size());
        long piles = 0L;
        for (Map.Entry<String, Integer> e : storage.entrySet()) piles += slotsFor(e.getKey(), e.getValue());
        // Ceiling division with a floor of one page, e.g. 45 piles in 21 slots gives (45 + 20) /
        // 21 = 3 pages. The divisor is at least 1, so a layout without filler slots does not
        // divide by zero. The pile count is summed as a long and capped at Integer.MAX_VALUE.
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, (piles + slots - 1L) / slots));
    }

    /** How many grid slots one kind of drop needs: its full stacks when loot is held as stacks,
     *  otherwise a single pile however big it is. */
    private long slotsFor(String dropId, int amount) {
        SpawnerType.Drop drop = type.drop(dropId);
        if (!module.lootAsStacks() || drop == null) return 1L;
        return stacksOf(amount, drop.material().getMaxStackSize());
    }

    /** How many stacks {@code amount} items need, given how big a stack of this material is. */
    static long stacksOf(int amount, int maxStack) {
        int stack = Math.max(1, maxStack);
        // The long cast keeps amount + stack - 1 from overflowing near Integer.MAX_VALUE. An
        // amount of 0 still takes one slot. For example, 130 items with a stack of 64 give (130 +
        // 63) / 64 = 3 stacks.
        return Math.max(1L, (amount + (long) stack - 1) / stack);
    }

    /** How many items the {@code index}-th stack of {@code amount} holds: full stacks, then
     *  whatever is left over at the end. */
    static int stackAmount(int amount, int maxStack, long index) {
        long stacks = stacksOf(amount, maxStack);
        // A single stack holds the whole amount, including 0.
        if (stacks <= 1L) return amount;
        int stack = Math.max(1, maxStack);
        if (index < stacks - 1L) return stack;
        // The last stack takes the remainder, e.g. 130 items with a stack of 64 give 64, 64, then
        // 130 - 64 * 2 = 2.
        return (int) (amount - stack * (stacks - 1L));
    }

    /** Lays the current page out: which pile ends up in which slot. Shared by the draw and by
     *  {@link #pageLoot()}, so Drop All can never book a different page than the one on screen. */
    private Map<Integer, Pile> pileUp(Map<String, Integer> storage) {
        Map<Integer, Pile> piles = new LinkedHashMap<>();
        long skip = (long) page * Math.max(1, lootSlots.size());
        int si = 0;
        for (Map.Entry<String, Integer> e : storage.entrySet()) {
            if (si >= lootSlots.size()) break;
            String dropId = e.getKey();
            int amount = e.getValue();
            long need = slotsFor(dropId, amount);
            // Drops that lie wholly on earlier pages are skipped by their whole slot count. A drop
            // split across the page boundary starts at stack number skip.
            if (skip >= need) { skip -= need; continue; }
            SpawnerType.Drop drop = type.drop(dropId);
            for (long i = skip; i < need && si < lootSlots.size(); i++, si++) {
                // A drop the type no longer knows still uses up its one slot but leaves it empty,
                // so the layout stays in step with pageCount.
                if (drop == null) continue;
                // With a single slot, the pile holds the whole stored amount, even beyond one
                // stack.
                int slotAmount = (need == 1L) ? amount : stackAmount(amount, drop.material().getMaxStackSize(), i);
                piles.put(lootSlots.get(si), new Pile(dropId, slotAmount));
            }
            // Only the first drop on a page can be partly skipped; every later drop starts at its
            // first stack.
            skip = 0L;
        }
        return piles;
    }

    private void drawLoot(Map<String, Integer> storage, ToDoubleFunction<Material> rates) {
        drawn.clear();
        drawn.putAll(pileUp(storage));
        for (int slot : lootSlots) {
            Pile pile = drawn.get(slot);
            // A slot with nothing behind it is cleared, so items left over from the previous page
            // disappear.
            if (pile == null) { getInventory().setItem(slot, null); continue; }
            SpawnerType.Drop drop = type.drop(pile.dropId());
            // A pile can be larger than one stack; the shown item is capped at the material's
            // maximum stack size.
            ItemStack display = drop.toItem(Math.min(pile.amount(),
                    drop.material().getMaxStackSize()));
            // The viewer's sell multiplier for this material.
            module.decorateLoot(display, drop, storage.get(pile.dropId()),
                    rates.applyAsDouble(drop.material()));
            getInventory().setItem(slot, display);
        }
    }

    /** Drop All only deals with the page on screen, so it needs to know what that page holds. */
    private Map<String, Integer> pageLoot() {
        Map<String, Integer> storage = spawner.storage();
        // Clamped the same way as draw(), so an emptied last page falls back to the page the
        // player now sees.
        page = Math.min(page, pageCount(storage) - 1);
        Map<String, Integer> onPage = new LinkedHashMap<>();
        for (Pile pile : pileUp(storage).values()) {
            // With loot held as stacks, one drop can fill several slots; these are summed back
            // into one amount per drop, in storage order.
            onPage.merge(pile.dropId(), pile.amount(), Integer::sum);
        }
        return onPage;
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Clicks in the player's own inventory are not handled here.
        if (!clickedTopInventory(event)) return;
        VirtualSpawner live = module.resolve(spawner);
        // The spawner no longer exists, so the menu closes instead of acting on the old copy.
        if (live == null) { viewer.closeInventory(); return; }
        this.spawner = live;

        int slot = event.getSlot();
        // Looks the slot up in the layout of the last draw, the one the player was looking at.
        Pile pile = drawn.get(slot);
        if (pile != null) {
            String dropId = pile.dropId();
            ClickType click = event.getClick();
            if (click == ClickType.DROP || click == ClickType.CONTROL_DROP) {
                // Drop key drops a single amount, control+drop a stack amount.
                module.dropLoot(viewer, spawner, type, dropId,
                        click == ClickType.CONTROL_DROP
                                ? module.dropStackAmount() : module.dropSingleAmount());
                changed();
                return;
            }

            // Shift-click takes everything behind the slot: one stack when loot is held as stacks,
            // otherwise no limit at this point.
            int max = module.lootAsStacks() ? pile.amount() : Integer.MAX_VALUE;
            int amount;
            if (event.isShiftClick()) amount = max;
            else amount = event.isRightClick() ? module.takeStackAmount() : module.takeSingleAmount();
            module.giveLoot(viewer, spawner, type, dropId, amount);
            changed();
            return;
        }

        String action = config.actionAt(slot);
        if (action == null) return;
        switch (action) {
            case "go_back" -> new SpawnerMenu(viewer, module, spawner, type).open();
            case "next" -> {
                // Only moves on if the current storage still has a further page.
                if (page + 1 < pageCount(spawner.storage())) { page++; refresh(); }
            }
            case "previous" -> {
                if (page > 0) { page--; refresh(); }
            }
            case "take_all" -> { module.giveAllLoot(viewer, spawner, type); changed(); }
            // Back to the first page only when the sale went through.
            case "sell_all" -> { if (module.sellStorage(viewer, spawner, type)) { page = 0; changed(); } }
            // Only the loot on the current page is dropped.
            case "drop_all" -> { module.dropStored(viewer, spawner, type, pageLoot(), true); changed(); }
            case "xp_collect" -> {
                int amount = spawner.takeXp();
                // Nothing to collect: the player gets a message, and nothing is redrawn.
                if (amount <= 0) { module.message(viewer, "spawner.no-xp"); return; }
                Experience.gib(viewer, amount);
                module.message(viewer, "spawner.xp-collected", Map.of("amount", String.valueOf(amount)));
                changed();
            }
            default -> {
            }
        }
    }

    /** Redraws this menu and every other menu showing this spawner, after an action changed its
     *  storage or stored XP. */
    private void changed() {
        refresh();
        module.refreshViewers(spawner, viewer);
    }

    /** Redraws when the spawner at {@code location} is the one shown here, and closes if it is
     *  gone. Any other location is ignored. */
    @Override
    public void redrawIfShowing(Location location) {
        // Spawners at other locations are ignored before anything is resolved.
        if (!spawner.location().equals(location)) return;
        VirtualSpawner live = module.resolve(spawner);
        if (live == null) { viewer.closeInventory(); return; }
        this.spawner = live;
        refresh();
    }

}
