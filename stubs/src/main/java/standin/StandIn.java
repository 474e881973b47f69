// Stand-in (stubs/): the stand-in server: loads one plug-in (jar or class loader) beside Vault/PlaceholderAPI/SKSell stand-ins, ticks, and runs console lines.
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.*;
import java.util.logging.Level;
import java.util.stream.Collectors;
import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.milkbowl.vault.economy.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandIn extends Server {
	private static final String[] USAGE = {
		"help", "stop", "wait <seconds>", "/<command> [args]", "join <player>", "quit <player>", "op <player>",
		"perm <player> [-]<node>", "mode <player> survival|creative", "sneak <player> on|off",
		"item <player> <material> [amount] [name...]", "hold <player> <0-8>", "tp <player> <world> <x> <y> <z>",
		"as <player> /<command> [args]", "tab [player] /<command> <args...>", "place <player> <x> <y> <z>",
		"break <player> <x> <y> <z>", "use <player> <x> <y> <z>", "click <player> <raw slot> [left|right|shift|drop|ctrl-drop]",
		"show <player>", "setblock <world> <x> <y> <z> <material> [entity]", "ground [clear] [world]",
		"explode <world> <x> <y> <z> [block]", "spawn <world> <x> <y> <z>", "jockey <world> <x> <y> <z>",
		"change <world> <x> <y> <z> <material>", "chunk load|unload <world> <cx> <cz>", "world load|unload <name>",
		"papi <player> <text>", "rate <material> <factor>"};

	private static final class Problem extends RuntimeException {
		Problem(String message) { super(message); }
	}

	/** Vault, PlaceholderAPI and SKSell: present by name, not loaded from a plugin.yml. */
	private static final class Builtin extends JavaPlugin {
		private final Consumer<Plugin> enable;
		Builtin(Consumer<Plugin> enable) { this.enable = enable; }
		@Override public void onEnable() { enable.accept(this); }
	}

	private final File folder;
	private final Map<String, World> allWorlds = new LinkedHashMap<>();
	private final Map<String, PlaceholderExpansion> expansions = new LinkedHashMap<>();
	private final Map<UUID, Double> balances = new HashMap<>();
	private final Map<Material, Double> rates = new EnumMap<>(Material.class);
	private final Economy economy = new Economy() {
		@Override public String getName() { return "StandInEconomy"; }
		@Override public double getBalance(OfflinePlayer p) { return balances.getOrDefault(p.getUniqueId(), 0.0); }
		@Override public EconomyResponse depositPlayer(OfflinePlayer p, double amount) {
			if (!(amount >= 0)) return new EconomyResponse(0, getBalance(p), EconomyResponse.ResponseType.FAILURE, "Cannot deposit negative funds");
			return new EconomyResponse(amount, balances.merge(p.getUniqueId(), amount, Double::sum), EconomyResponse.ResponseType.SUCCESS, null);
		}
	};
	private final CommandSender console = new CommandSender() {
		@Override public void sendMessage(String message) { if (message != null) print("[console] " + plain(message)); }
		@Override public boolean hasPermission(String name) { return true; }
		@Override public String getName() { return "CONSOLE"; }
	};
	private JavaPlugin plugin;
	private volatile boolean stopped;

	private StandIn(File folder) { this.folder = folder; }

	public static StandIn current() { return (StandIn) Bukkit.getServer(); }

	/** Creates "world", enables the Vault/PlaceholderAPI/SKSell stand-ins, then loads and enables the plug-in whose plugin.yml that loader holds. */
	public static StandIn start(File serverFolder, ClassLoader pluginLoader) {
		StandIn s = new StandIn(serverFolder);
		Bukkit.setServer(s);
		s.createWorld("world");
		s.builtin("Vault", p -> s.getServicesManager().register(Economy.class, s.economy, p, ServicePriority.Normal));
		s.builtin("PlaceholderAPI", p -> {});
		ToDoubleBiFunction<Player, Material> rate = (player, m) -> s.rates.getOrDefault(m, 1.0);
		s.builtin("SKSell", p -> s.getServicesManager().register(ToDoubleBiFunction.class, rate, p, ServicePriority.Normal));
		try {
			s.plugin = s.load(pluginLoader);
		} catch (Exception e) {
			throw new IllegalStateException("Could not load the plug-in: " + e, e);
		}
		s.getPluginManager().enablePlugin(s.plugin);
		return s;
	}

	private void builtin(String name, Consumer<Plugin> enable) {
		Builtin b = new Builtin(enable);
		b.init(this, new PluginDescriptionFile(name, "stand-in", Builtin.class.getName()), new File(folder, "plugins/" + name), null);
		getPluginManager().addPlugin(b);
		getPluginManager().enablePlugin(b);
	}

	private JavaPlugin load(ClassLoader loader) throws Exception {
		URL yml = loader.getResource("plugin.yml");
		if (yml == null) throw new IllegalArgumentException("no plugin.yml");
		URLConnection c = yml.openConnection();
		c.setUseCaches(false);
		PluginDescriptionFile d;
		try (Reader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) { d = new PluginDescriptionFile(r); }
		JavaPlugin p = Class.forName(d.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
		// A real server creates the plug-in inside its own plugin class loader, which JavaPlugin's
		// constructor insists on; here any loader works, and init supplies the server, description
		// and data folder after construction.
		p.init(this, d, new File(folder, "plugins/" + d.getName()), loader);
		d.getCommands().forEach((name, m) -> {
			PluginCommand command = new PluginCommand(name, p);
			command.setDescription(Objects.toString(m.get("description"), ""));
			command.setUsage(Objects.toString(m.get("usage"), "/" + name));
			command.setPermission(Objects.toString(m.get("permission"), null));
			commands().put(name.toLowerCase(Locale.ROOT), command);
		});
		permissionDefaults().putAll(d.permissionDefaults());
		getPluginManager().addPlugin(p);
		return p;
	}

	// ---- test-facing API ----

	public JavaPlugin plugin() { return plugin; }
	public File folder() { return folder; }
	public CommandSender console() { return console; }
	public Economy economy() { return economy; }
	/** SKSell stand-in multipliers (default 1.0). */
	public Map<Material, Double> rates() { return rates; }
	/** Registered PlaceholderAPI expansions by lower-case identifier. */
	public Map<String, PlaceholderExpansion> expansions() { return expansions; }
	public boolean isStopped() { return stopped; }
	public Player player(String name) { return players().get(name.toLowerCase(Locale.ROOT)); }
	public World world(String name) { return allWorlds.get(name); }

	/** Loads (or creates) a world; its blocks are kept in <server folder>/<name>/standin-blocks.txt between runs. */
	public World createWorld(String name) {
		// Unlike a real server's createWorld, this fires no WorldLoadEvent; the "world load" verb
		// fires it itself after the call.
		World w = allWorlds.get(name);
		if (w == null) {
			allWorlds.put(name, w = new World(name));
			try {
				w.load(blocksFile(name));
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "Could not read the blocks of " + name, e);
			}
		}
		worlds().put(name, w);
		return w;
	}

	private File blocksFile(String world) { return new File(folder, world + "/standin-blocks.txt"); }

	public void tick(int n) { for (int i = 0; i < n; i++) getScheduler().tick(); }

	/** Ticks at real pace (50 ms a tick) for that long. */
	public void waitSeconds(double seconds) {
		long next = System.nanoTime();
		for (long i = Math.round(seconds * 20); i > 0; i--) {
			next += 50_000_000L;
			long sleep = next - System.nanoTime();
			try {
				if (sleep > 0) Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			tick(1);
		}
	}

	/** Disables the plug-ins, last enabled first, and saves the worlds' blocks. */
	public void stop() {
		if (stopped) return;
		stopped = true;
		print("Stopping the server");
		Plugin[] all = getPluginManager().getPlugins();
		for (int i = all.length - 1; i >= 0; i--) getPluginManager().disablePlugin(all[i]);
		for (World w : allWorlds.values()) {
			try {
				w.save(blocksFile(w.getName()));
			} catch (IOException e) {
				getLogger().log(Level.SEVERE, "Could not save the blocks of " + w.getName(), e);
			}
		}
		print("Server stopped.");
	}

	public Player join(String name) {
		Player p = player(name);
		if (p != null && p.isOnline()) throw new Problem(p.getName() + " is already online");
		Location spawn = new Location(allWorlds.get("world"), 0.5, 64, 0.5);
		if (p == null) players().put(name.toLowerCase(Locale.ROOT), p = new Player(this, name, spawn));
		// Unlike a real server, which puts a returning player back at their saved position, every
		// join here moves the player to 0.5 64 0.5 in "world".
		p.teleport(spawn);
		p.setOnline(true);
		print(p.getName() + " joined world at 0.5 64 0.5 (" + p.getUniqueId() + ")");
		return p;
	}

	/** Runs one console line on this thread; returns what it printed after its "> line" echo. */
	public List<String> run(String line) {
		String l = line.replace("\r", ""), t = l.trim(), verb = t.split("\\s+")[0];
		if (t.isEmpty()) return List.of();
		print("> " + l);
		int from = output().size();
		try {
			if (t.startsWith("/")) command(console, t.substring(1));
			else if (!t.startsWith("#")) exec(t, l, t.split("\\s+"));
		} catch (Problem e) {
			print(e.getMessage());
		} catch (IndexOutOfBoundsException | IllegalArgumentException e) {
			print("usage: " + Arrays.stream(USAGE).filter(u -> u.equals(verb) || u.startsWith(verb + " ")).findFirst().orElse("help"));
		} catch (RuntimeException e) {
			getLogger().log(Level.SEVERE, "Console line '" + t + "' failed", e);
		}
		List<String> out = output();
		return new ArrayList<>(out.subList(Math.min(from, out.size()), out.size()));
	}

	private void exec(String t, String raw, String[] a) {
		switch (a[0]) {
			case "help" -> { for (String u : USAGE) print(u); }
			case "stop" -> stop();
			case "wait" -> waitSeconds(Double.parseDouble(a[1]));
			case "join" -> join(a[1]);
			// Unlike a real server, joining and leaving here fire no PlayerJoinEvent or
			// PlayerQuitEvent.
			case "quit" -> { Player p = online(a[1]); p.closeInventory(); p.setOnline(false); print(p.getName() + " left"); }
			case "op" -> { Player p = online(a[1]); p.setOp(true); print(p.getName() + " is op"); }
			case "perm" -> {
				Player p = online(a[1]);
				boolean deny = a[2].startsWith("-");
				String node = a[2].substring(deny ? 1 : 0);
				if (node.isEmpty()) throw new IllegalArgumentException();
				p.setPermission(node, !deny);
				print(p.getName() + (deny ? " is denied " : " is granted ") + node);
			}
			case "mode" -> {
				Player p = online(a[1]);
				p.setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
				print(p.getName() + " is in " + p.getGameMode() + " mode");
			}
			case "sneak" -> {
				Player p = online(a[1]);
				if (!a[2].matches("on|off")) throw new IllegalArgumentException();
				p.setSneaking(a[2].equals("on"));
				print(p.getName() + (p.isSneaking() ? " is sneaking" : " is not sneaking"));
			}
			case "item" -> item(online(a[1]), a);
			case "hold" -> {
				PlayerInventory inv = online(a[1]).getInventory();
				inv.setHeldItemSlot(Integer.parseInt(a[2]));
				print(a[1] + " holds slot " + a[2] + ": " + describe(inv.getItem(inv.getHeldItemSlot())));
			}
			case "tp" -> {
				Player p = online(a[1]);
				p.teleport(new Location(loaded(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5])));
				print(p.getName() + " is at " + where(p.getLocation()));
			}
			case "as" -> {
				String[] parts = t.split("\\s+", 3);
				if (!parts[2].startsWith("/")) throw new IllegalArgumentException();
				command(online(parts[1]), parts[2].substring(1));
			}
			case "tab" -> tab(raw.stripLeading().substring(3).stripLeading());
			case "place" -> place(online(a[1]), a);
			case "break" -> breakBlock(online(a[1]), a);
			case "use" -> {
				Player p = online(a[1]);
				Block b = block(p.getWorld(), a, 2);
				PlayerInventory inv = p.getInventory();
				// Only the event is fired. Unlike on a real server, an uncancelled right click
				// makes the block itself do nothing; only listeners can react.
				boolean cancelled = fire(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, inv.getItem(inv.getHeldItemSlot()), b, EquipmentSlot.HAND));
				print(p.getName() + " used " + b.getType() + " at " + where(b) + ": " + outcome(cancelled) + "; " + menu(p));
			}
			case "click" -> click(online(a[1]), a);
			case "show" -> show(online(a[1]));
			case "setblock" -> {
				Block b = block(loaded(a[1]), a, 2);
				Material m = material(a[5]);
				EntityType type = a.length > 6 ? EntityType.valueOf(a[6].toUpperCase(Locale.ROOT)) : null;
				b.setType(m);
				if (m == Material.SPAWNER) b.getWorld().setSpawnedAt(b.getX(), b.getY(), b.getZ(), type);
				print(where(b) + " is now " + m + (m == Material.SPAWNER && type != null ? " (" + type + ")" : ""));
			}
			case "ground" -> ground(a);
			case "explode" -> explode(a);
			case "spawn" -> {
				Block b = block(loaded(a[1]), a, 2);
				if (b.getState() instanceof CreatureSpawner s)
					print("spawner at " + where(b) + (fire(new SpawnerSpawnEvent(s)) ? ": spawn cancelled" : " spawned " + s.getSpawnedType()));
			}
			case "jockey" -> {
				Block b = block(loaded(a[1]), a, 2);
				boolean cancelled = fire(new CreatureSpawnEvent(b.getLocation().add(0.5, 0, 0.5), CreatureSpawnEvent.SpawnReason.MOUNT));
				print("jockey mount at " + where(b) + (cancelled ? ": spawn cancelled" : " spawned"));
			}
			case "change" -> {
				Block b = block(loaded(a[1]), a, 2);
				Material m = material(a[5]), before = b.getType();
				boolean cancelled = fire(new EntityChangeBlockEvent(b, m));
				if (!cancelled) b.setType(m);
				print("enderman changing " + before + " at " + where(b) + " to " + m + ": " + (cancelled ? "cancelled" : "changed"));
			}
			case "chunk" -> {
				boolean load = a[1].equals("load");
				if (!load && !a[1].equals("unload")) throw new IllegalArgumentException();
				World w = loaded(a[2]);
				int cx = Integer.parseInt(a[3]), cz = Integer.parseInt(a[4]);
				w.setChunkLoaded(cx, cz, load);
				// A real server fires ChunkUnloadEvent when a chunk unloads; here only loading
				// fires an event.
				if (load) fire(new ChunkLoadEvent(w.getChunkAt(cx, cz)));
				print("chunk " + cx + " " + cz + " of " + w.getName() + " " + a[1] + "ed");
			}
			case "world" -> {
				if (a[1].equals("unload")) {
					boolean cancelled = fire(new WorldUnloadEvent(loaded(a[2])));
					// A real server also refuses to unload a world while players are in it; here
					// only a cancelled WorldUnloadEvent stops the unload.
					if (!cancelled) worlds().remove(a[2]);
					print("world " + a[2] + (cancelled ? ": unload cancelled" : " unloaded"));
				} else if (a[1].equals("load")) {
					if (getWorld(a[2]) != null) throw new Problem("World " + a[2] + " is already loaded");
					fire(new WorldLoadEvent(createWorld(a[2])));
					print("world " + a[2] + " loaded");
				} else throw new IllegalArgumentException();
			}
			case "papi" -> {
				Player p = player(a[1]);
				if (p == null) throw new Problem(a[1] + " never joined");
				print(PlaceholderAPI.setPlaceholders(p, t.split("\\s+", 3)[2]));
			}
			case "rate" -> {
				Material m = material(a[1]);
				rates.put(m, Double.parseDouble(a[2]));
				print("SKSell rate for " + m + ": " + rates.get(m));
			}
			default -> print("Unknown verb '" + a[0] + "' - try help");
		}
	}

	private void command(CommandSender sender, String line) {
		String[] parts = line.split(" ");
		PluginCommand c = parts.length == 0 ? null : getPluginCommand(parts[0]);
		if (c == null) sender.sendMessage("Unknown command. Type \"/help\" for help.");
		else c.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
	}

	private void tab(String rest) {
		CommandSender who = console;
		if (!rest.startsWith("/")) {
			String[] pr = rest.split("\\s+", 2);
			who = online(pr[0]);
			rest = pr[1];
		}
		String[] parts = rest.substring(1).split(" ", -1);
		if (!rest.startsWith("/") || parts.length < 2) throw new IllegalArgumentException();
		PluginCommand c = getPluginCommand(parts[0]);
		if (c == null) throw new Problem("Unknown command /" + parts[0]);
		List<String> out = c.testPermissionSilent(who) ? c.tabComplete(who, parts[0], Arrays.copyOfRange(parts, 1, parts.length)) : List.of();
		print("completions: " + (out.isEmpty() ? "(none)" : String.join(", ", out)));
	}

	private void item(Player p, String[] a) {
		Material m = material(a[2]);
		if (m.isAir()) throw new Problem("AIR is no item");
		boolean counted = a.length > 3 && a[3].matches("-?\\d+");
		ItemStack item = new ItemStack(m, counted ? Integer.parseInt(a[3]) : 1);
		int from = counted ? 4 : 3;
		if (a.length > from) {
			ItemMeta meta = item.getItemMeta();
			meta.setDisplayName(String.join(" ", Arrays.copyOfRange(a, from, a.length)).replaceAll("&([0-9a-fk-orxA-FK-ORX])", "§$1"));
			item.setItemMeta(meta);
		}
		Map<Integer, ItemStack> left = p.getInventory().addItem(item);
		print(p.getName() + " got " + describe(item) + (left.isEmpty() ? "" : "; " + left.get(0).getAmount() + " did not fit"));
	}

	private void place(Player p, String[] a) {
		Block b = block(p.getWorld(), a, 2);
		PlayerInventory inv = p.getInventory();
		ItemStack held = inv.getItem(inv.getHeldItemSlot());
		if (held == null || !held.getType().isBlock()) throw new Problem(p.getName() + " holds nothing that can be placed");
		Material type = held.getType();
		BlockState before = b.getState();
		b.setType(type);
		b.getWorld().setSpawnedAt(b.getX(), b.getY(), b.getZ(), null);
		if (fire(new BlockPlaceEvent(b, held.clone(), p))) {
			before.update(true, false);
			print(p.getName() + " placing " + type + " at " + where(b) + ": cancelled");
			return;
		}
		if (p.getGameMode() != GameMode.CREATIVE) held.setAmount(held.getAmount() - 1);
		print(p.getName() + " placed " + type + " at " + where(b));
	}

	private void breakBlock(Player p, String[] a) {
		Block b = block(p.getWorld(), a, 2);
		Material type = b.getType();
		BlockBreakEvent e = new BlockBreakEvent(b, p);
		if (fire(e)) {
			print(p.getName() + " breaking " + type + " at " + where(b) + ": cancelled");
			return;
		}
		b.setType(Material.AIR);
		// Unlike a real server, drops here ignore the tool and loot tables. Outside creative, any
		// broken block except a spawner or air drops exactly one item of its own type. For
		// example, stone drops stone even with no pickaxe held.
		boolean drop = p.getGameMode() != GameMode.CREATIVE && e.isDropItems() && type != Material.SPAWNER && !type.isAir();
		if (drop) b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 0.5, 0.5), new ItemStack(type));
		print(p.getName() + " broke " + type + " at " + where(b) + (drop ? ", dropped " + type + " x 1" : ""));
	}

	private void click(Player p, String[] a) {
		int raw = Integer.parseInt(a[2]);
		String kind = a.length > 3 ? a[3] : "left";
		ClickType type = switch (kind) {
			case "left" -> ClickType.LEFT;
			case "right" -> ClickType.RIGHT;
			case "shift" -> ClickType.SHIFT_LEFT;
			case "drop" -> ClickType.DROP;
			case "ctrl-drop" -> ClickType.CONTROL_DROP;
			default -> throw new IllegalArgumentException();
		};
		InventoryView view = p.getOpenInventory();
		Inventory clicked = view.getInventory(raw);
		if (clicked == null) throw new Problem("No raw slot " + raw + " in " + p.getName() + "'s view (0-" + (view.getTopInventory().getSize() + 35) + ")");
		// Only the event is fired. Unlike on a real server, an uncancelled click moves no items
		// here.
		InventoryClickEvent e = new InventoryClickEvent(view, raw, type);
		boolean cancelled = fire(e);
		print(p.getName() + " " + kind + "-clicked " + (clicked == view.getTopInventory() ? "menu" : "inventory") + " slot " + e.getSlot()
				+ ": " + outcome(cancelled) + "; " + menu(p));
	}

	private void show(Player p) {
		InventoryView menu = p.menu();
		if (menu == null) print(p.getName() + " has no menu open");
		else {
			print(p.getName() + " has menu \"" + plain(menu.getTitle()) + "\" open (" + menu.getTopInventory().getSize() + " slots):");
			slots(menu.getTopInventory());
		}
		print(p.getName() + "'s inventory:");
		slots(p.getInventory());
		print("held slot " + p.getInventory().getHeldItemSlot() + ", XP " + p.getTotalExperience()
				+ ", balance " + String.format(Locale.ROOT, "%.2f", economy.getBalance(p)));
	}

	private void slots(Inventory inv) {
		boolean empty = true;
		for (int i = 0; i < inv.getSize(); i++) {
			if (inv.getItem(i) == null) continue;
			print("  " + i + ": " + describe(inv.getItem(i)));
			empty = false;
		}
		if (empty) print("  (empty)");
	}

	private void ground(String[] a) {
		boolean clear = a.length > 1 && a[1].equals("clear");
		int at = clear ? 2 : 1;
		World w = loaded(a.length > at ? a[at] : "world");
		List<Item> items = w.droppedItems();
		if (clear) {
			print("removed " + items.size() + " items from " + w.getName());
			items.clear();
			return;
		}
		print(items.size() + " items on the ground in " + w.getName() + (items.isEmpty() ? "" : ":"));
		for (Item i : items) print("  " + describe(i.getItemStack()) + ", at " + where(i.getLocation()).substring(w.getName().length() + 1));
	}

	private void explode(String[] a) {
		Block centre = block(loaded(a[1]), a, 2);
		boolean bed = a.length > 5;
		if (bed && !a[5].equals("block")) throw new IllegalArgumentException();
		List<Block> list = new ArrayList<>();
		// A fixed sphere replaces a real explosion's power and blast resistance. Every non-air
		// block whose offset from the centre has a squared length of at most 4 is listed. For
		// example, (2,0,0) and (1,1,1) are in, and (2,1,0) at 5 is out.
		for (int dx = -2; dx <= 2; dx++)
			for (int dy = -2; dy <= 2; dy++)
				for (int dz = -2; dz <= 2; dz++) {
					Block b = centre.getWorld().getBlockAt(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
					if (dx * dx + dy * dy + dz * dz <= 4 && !b.getType().isAir()) list.add(b);
				}
		List<Block> stayed = new ArrayList<>(list);
		String what = (bed ? "bed" : "creeper") + " explosion at " + where(centre);
		if (fire(bed ? new BlockExplodeEvent(centre, list) : new EntityExplodeEvent(centre.getLocation().add(0.5, 0.5, 0.5), list))) {
			print(what + ": cancelled");
			return;
		}
		for (Block b : list) b.setType(Material.AIR);
		stayed.removeAll(list);
		print(what + " removed " + list.size() + " blocks" + (stayed.isEmpty() ? "" : "; stayed: "
				+ stayed.stream().map(b -> b.getType() + " at " + b.getX() + " " + b.getY() + " " + b.getZ()).collect(Collectors.joining(", "))));
	}

	// ---- helpers ----

	private boolean fire(Event e) {
		getPluginManager().callEvent(e);
		return e instanceof Cancellable c && c.isCancelled();
	}

	private Player online(String name) {
		Player p = getPlayerExact(name);
		if (p == null) throw new Problem(name + " is not online");
		return p;
	}

	private World loaded(String name) {
		World w = getWorld(name);
		if (w == null) throw new Problem("No loaded world " + name);
		return w;
	}

	private static Block block(World w, String[] a, int i) {
		return w.getBlockAt(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
	}

	private static Material material(String name) {
		Material m = Material.matchMaterial(name);
		if (m == null) throw new Problem("Unknown material " + name);
		return m;
	}

	private static String outcome(boolean cancelled) { return cancelled ? "cancelled" : "not cancelled"; }

	private static String menu(Player p) { return p.menu() == null ? "no menu open" : "menu \"" + plain(p.menu().getTitle()) + "\" open"; }

	private static String where(Block b) { return b.getWorld().getName() + " " + b.getX() + " " + b.getY() + " " + b.getZ(); }

	private static String where(Location l) { return l.getWorld().getName() + " " + num(l.getX()) + " " + num(l.getY()) + " " + num(l.getZ()); }

	private static String num(double d) { return String.format(Locale.ROOT, "%.2f", d).replaceAll("\\.?0+$", ""); }

	/** MATERIAL x amount "name" [lore | lore], colour codes removed. */
	public static String describe(ItemStack s) {
		if (s == null) return "empty";
		ItemMeta m = s.getItemMeta();
		return s.getType() + " x " + s.getAmount() + (m != null && m.hasDisplayName() ? " \"" + plain(m.getDisplayName()) + "\"" : "")
				+ (m != null && m.hasLore() ? " [" + m.getLore().stream().map(Server::plain).collect(Collectors.joining(" | ")) + "]" : "");
	}
}
