// Stand-in for the Paper server: loads the plug-ins, ticks a main thread 20 times a second and runs
// console lines (server commands plus the test lines listed at console(String)), printing plain text.
package standin;

import com.torreria.xzcore.XzCore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {
    private static final String STAND_IN_VERSION = "1.0";
    private static final long TICK_NANOS = 50_000_000L;

    private final Path folder;
    private final PrintStream out;
    private final Logger logger = new Logger("Server", null) {
    };
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final StandInPluginManager pluginManager = new StandInPluginManager(logger, scheduler);
    private final ConsoleCommandSender console = new Console();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    /** Commands by lower-case name and alias. */
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private volatile Thread mainThread;
    private volatile boolean running;

    /** A server keeping its plug-ins' data under folder/plugins and printing to out. */
    public StandInServer(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        SimpleFormatter formatter = new SimpleFormatter();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String text = "[" + record.getLevel().getName() + "] [" + record.getLoggerName() + "] " + formatter.formatMessage(record);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text += System.lineSeparator() + trace.toString().stripTrailing();
                }
                print(text);
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
    }

    /** Started by stubs/server: runs the folder given (default run), reading console lines from standard input. */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        server.start();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while (server.running && (line = in.readLine()) != null) {
                server.run(line);
            }
        } finally {
            server.stop();
        }
        System.exit(0);
    }

    /** Starts the main thread and enables XzCore, Vault, PlaceholderAPI, then the plug-in of plugin.yml. */
    public void start() throws IOException {
        Files.createDirectories(folder.resolve("plugins"));
        Bukkit.setServer(this);
        running = true;
        mainThread = new Thread(this::tickLoop, "Server thread");
        mainThread.setDaemon(true);
        mainThread.start();
        call(this::loadPlugins);
    }

    /** Runs one console line on the main thread and returns when it is done; wait and stop run here. */
    public void run(String line) {
        String text = line.strip();
        String[] words = text.split("\\s+");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "" -> {
            }
            case "wait" -> {
                try {
                    Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            }
            case "stop" -> stop();
            default -> call(() -> console(line.stripLeading()));
        }
    }

    /** Disables the plug-ins in reverse order (XzHarvest first, XzCore last), then ends the threads. */
    public synchronized void stop() {
        if (!running) return;
        logger.info("Stopping the server");
        call(() -> {
            List<Plugin> loaded = new ArrayList<>(List.of(pluginManager.getPlugins()));
            Collections.reverse(loaded);
            loaded.forEach(pluginManager::disablePlugin);
        });
        running = false;
        try {
            mainThread.join();
            scheduler.shutdown();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        out.flush();
    }

    /** Prints one line of output. */
    public void print(String text) {
        out.println(text);
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private void tickLoop() {
        long next = System.nanoTime();
        while (running) {
            for (Runnable job; (job = jobs.poll()) != null; ) {
                job.run();
            }
            scheduler.heartbeat();
            next += TICK_NANOS;
            long pause = next - System.nanoTime();
            if (pause > 0) {
                LockSupport.parkNanos(pause);
            } else {
                next = System.nanoTime();
            }
        }
    }

    /** Runs the action on the main thread at its next tick and waits for it. */
    private void call(Runnable action) {
        if (Thread.currentThread() == mainThread) {
            action.run();
            return;
        }
        if (!running) {
            throw new IllegalStateException("The server is not running");
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        jobs.add(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable throwable) {
                done.completeExceptionally(throwable);
            }
        });
        done.join();
    }

    private void loadPlugins() {
        enable(new XzCore(), "XzCore");
        JavaPlugin vault = new JavaPlugin() {
        };
        enable(vault, "Vault");
        pluginManager.register(Economy.class, new MemoryEconomy(), vault, ServicePriority.Normal);
        enable(new JavaPlugin() {
        }, "PlaceholderAPI");
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                logger.severe("No plugin.yml on the class path; nothing else to load");
                return;
            }
            load(new PluginDescriptionFile(in));
        } catch (IOException | ReflectiveOperationException | RuntimeException exception) {
            logger.log(Level.SEVERE, "Could not load the plug-in of plugin.yml", exception);
        }
    }

    private void load(PluginDescriptionFile description) throws ReflectiveOperationException {
        for (String dependency : description.getDepend()) {
            if (!pluginManager.isPluginEnabled(dependency)) {
                logger.severe("Could not load '" + description.getName() + "': unknown dependency " + dependency);
                return;
            }
        }
        JavaPlugin plugin = Class.forName(description.getMain()).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        description.getCommands().forEach((name, properties) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            command.setAliases(PluginDescriptionFile.strings(properties.get("aliases")));
            command.setUsage(Objects.toString(properties.get("usage"), ""));
            command.setPermission((String) properties.get("permission"));
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
            command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        });
        description.getPermissions().forEach(permission -> permissions.put(permission.getName().toLowerCase(Locale.ROOT), permission));
        enable(plugin, description);
    }

    private void enable(JavaPlugin plugin, String name) {
        enable(plugin, new PluginDescriptionFile(name, STAND_IN_VERSION, plugin.getClass().getName()));
    }

    private void enable(JavaPlugin plugin, PluginDescriptionFile description) {
        Path dataFolder = folder.resolve("plugins").resolve(description.getName());
        dataFolder.toFile().mkdirs();
        plugin.init(this, description, dataFolder.toFile());
        pluginManager.add(plugin);
        pluginManager.enablePlugin(plugin);
    }

    /** Whether a non-op has the node: declared default true or not-op, or a child of such a node. */
    boolean grantedByDefault(String node) {
        Map<String, Boolean> granted = new HashMap<>();
        permissions.values().stream()
                .filter(permission -> permission.getDefault().getValue(false))
                .forEach(permission -> grant(permission.getName(), true, granted));
        return granted.getOrDefault(node.toLowerCase(Locale.ROOT), false);
    }

    private void grant(String node, boolean value, Map<String, Boolean> granted) {
        if (granted.putIfAbsent(node.toLowerCase(Locale.ROOT), value) != null || !value) return;
        Permission permission = permissions.get(node.toLowerCase(Locale.ROOT));
        if (permission != null) {
            permission.getChildren().forEach((child, childValue) -> grant(child, childValue, granted));
        }
    }

    /**
     * Console lines: join NAME, op NAME, gamemode NAME MODE, as NAME COMMAND..., tab COMMANDLINE,
     * place NAME WORLD X Y Z MATERIAL, break NAME WORLD X Y Z MATERIAL [AGE], inv NAME, view NAME,
     * click NAME SLOT, balance NAME, papi NAME TEXT; anything else is a command run by the console.
     */
    private void console(String line) {
        String[] words = line.strip().split("\\s+");
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(words[1]);
                case "op" -> {
                    player(words[1]).setOp(true);
                    logger.info("Made " + words[1] + " a server operator");
                }
                case "gamemode" -> player(words[1]).setGameMode(GameMode.valueOf(words[2].toUpperCase(Locale.ROOT)));
                case "as" -> dispatch(player(words[1]), line.strip().split("\\s+", 3)[2]);
                case "tab" -> tab(line.substring(3).stripLeading());
                case "place", "break" -> blockEvent(words);
                case "inv" -> inventory(player(words[1]));
                case "view" -> view(player(words[1]));
                case "click" -> click(player(words[1]), Integer.parseInt(words[2]));
                case "balance" -> {
                    Economy economy = pluginManager.load(Economy.class);
                    print("[balance " + words[1] + "] " + (economy == null ? "no economy"
                            : economy.format(economy.getBalance(player(words[1])))));
                }
                case "papi" -> print("[papi " + words[1] + "] "
                        + PlaceholderAPI.setPlaceholders(player(words[1]), line.strip().split("\\s+", 3)[2]));
                default -> dispatch(console, line.strip());
            }
        } catch (RuntimeException exception) {
            print("[Error] " + exception);
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }

    private World world(String name) {
        return worlds.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandInWorld(name));
    }

    private void join(String name) {
        if (players.containsKey(name.toLowerCase(Locale.ROOT))) {
            print(name + " is already online");
            return;
        }
        players.put(name.toLowerCase(Locale.ROOT), new StandInPlayer(this, name, world("world")));
        logger.info(name + " joined the game");
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        // Only bare names and aliases are looked up here, so a namespaced label such as
        // plugin:command gives Unknown command, whereas Paper also resolves a command under its
        // plug-in prefix.
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command");
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException exception) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in "
                    + command.getPlugin().getDescription().getFullName(), exception);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command", NamedTextColor.RED));
        }
    }

    /** Prints the console's completions for the last argument of the command line. */
    private void tab(String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            print("Unknown command");
            return;
        }
        List<String> completions = command.tabComplete(console, parts[0].toLowerCase(Locale.ROOT),
                Arrays.copyOfRange(parts, 1, parts.length));
        print("[tab] " + (completions.isEmpty() ? "(none)" : String.join(", ", completions)));
    }

    private void blockEvent(String[] words) {
        StandInPlayer player = player(words[1]);
        Material material = Material.matchMaterial(words[6]);
        if (material == null) {
            throw new IllegalArgumentException("Unknown material " + words[6]);
        }
        // Only these six crops get Ageable data, with their vanilla maximum ages; any other
        // material, including ageable blocks such as sweet berry bushes, gets plain data without
        // an age, unlike the game.
        int maximumAge = switch (material) {
            case WHEAT, CARROTS, POTATOES -> 7;
            case BEETROOTS, NETHER_WART -> 3;
            case COCOA -> 2;
            default -> -1;
        };
        BlockData data = maximumAge < 0 ? new Data(material)
                : new AgeData(material, maximumAge, words.length > 7 ? Integer.parseInt(words[7]) : maximumAge);
        Block block = new StandInBlock(world(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]),
                Integer.parseInt(words[5]), data);
        String action = words[0].toLowerCase(Locale.ROOT);
        Event event = action.equals("place") ? new BlockPlaceEvent(block, player) : new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (((Cancellable) event).isCancelled()) {
            print("[" + action + "] cancelled");
        }
    }

    private void inventory(StandInPlayer player) {
        String prefix = "[inv " + player.getName() + "] ";
        ItemStack[] contents = player.getInventory().getContents();
        boolean empty = true;
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] == null) continue;
            empty = false;
            StringBuilder line = new StringBuilder(prefix + slot + ": " + describe(contents[slot]));
            ItemMeta meta = contents[slot].getItemMeta();
            for (String key : List.of("crop", "rarity")) {
                String value = meta.getPersistentDataContainer().get(new NamespacedKey("xzharvest", key), PersistentDataType.STRING);
                if (value != null) line.append(' ').append(key).append('=').append(value);
            }
            print(line.toString());
        }
        if (empty) print(prefix + "empty");
    }

    private void view(StandInPlayer player) {
        String prefix = "[view " + player.getName() + "] ";
        if (!player.hasInventoryOpen()) {
            print(prefix + "nothing open");
            return;
        }
        InventoryView view = player.getOpenInventory();
        print(prefix + "title: " + plain(view.title()));
        Inventory top = view.getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null) continue;
            StringBuilder line = new StringBuilder(prefix + slot + ": " + describe(item));
            List<Component> lore = item.getItemMeta().lore();
            if (lore != null) lore.forEach(text -> line.append(" | ").append(plain(text)));
            print(line.toString());
        }
    }

    /** Fires the click; when nobody cancels it, an item in the top inventory moves to the player's. */
    private void click(StandInPlayer player, int rawSlot) {
        String prefix = "[click " + player.getName() + "] ";
        InventoryView view = player.getOpenInventory();
        if (!player.hasInventoryOpen() || view.getInventory(rawSlot) == null) {
            print(prefix + "no such slot open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot);
        pluginManager.callEvent(event);
        ItemStack item = view.getItem(rawSlot);
        // An uncancelled click moves the item straight into the player's inventory, leaving any
        // part that did not fit in the slot, rather than putting it on the cursor as the game
        // does; the click type is never chosen.
        if (!event.isCancelled() && item != null && rawSlot < view.getTopInventory().getSize()) {
            view.setItem(rawSlot, player.getInventory().addItem(item).get(0));
            print(prefix + "took " + describe(item));
        }
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        String text = item.getAmount() + "x " + item.getType();
        return meta != null && meta.displayName() != null ? text + " \"" + plain(meta.displayName()) + "\"" : text;
    }

    @Override
    public String getVersion() {
        // A fixed string, unlike Paper, whose version string names its actual build.
        return "StandIn (MC: 1.21.4)";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Printed once as [Broadcast] rather than once per player. */
    @Override
    public int broadcast(Component message) {
        // Returns the count of every online player without checking permissions, whereas Paper
        // delivers only to holders of the user broadcast permission and counts those recipients.
        print("[Broadcast] " + plain(message));
        return players.size();
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(owner, size, title);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public void sendMessage(Component message) {
            print(plain(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public Server getServer() {
            return StandInServer.this;
        }

        @Override
        public boolean hasPermission(String name) {
            // Every node is granted, whereas Paper's console, being an operator, is still denied
            // nodes whose default is false.
            return true;
        }

        /** The console stays an operator. */
        @Override
        public void setOp(boolean value) {
        }
    }

    private final class StandInWorld implements World {
        private final String name;

        private StandInWorld(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        /** Prints [Drop] WORLD X Y Z AMOUNTx MATERIAL "name". */
        @Override
        public Item dropItemNaturally(Location location, ItemStack item) {
            // Only prints: no item entity is spawned, the location is used exactly as given rather
            // than randomly offset as in Paper, and the returned Item has no behaviour.
            print("[Drop] " + name + " " + location.getX() + " " + location.getY() + " " + location.getZ() + " " + describe(item));
            return new Item() {
            };
        }
    }

    private record StandInBlock(World world, int x, int y, int z, BlockData data) implements Block {
        @Override
        public Material getType() {
            return data.getMaterial();
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public Location getLocation() {
            return new Location(world, x, y, z);
        }

        @Override
        public BlockData getBlockData() {
            return data;
        }
    }

    private static class Data implements BlockData {
        private final Material material;

        private Data(Material material) {
            this.material = material;
        }

        @Override
        public Material getMaterial() {
            return material;
        }
    }

    private static final class AgeData extends Data implements Ageable {
        private final int maximumAge;
        private int age;

        private AgeData(Material material, int maximumAge, int age) {
            super(material);
            this.maximumAge = maximumAge;
            setAge(age);
        }

        @Override
        public int getAge() {
            return age;
        }

        @Override
        public void setAge(int age) {
            if (age < 0 || age > maximumAge) {
                throw new IllegalArgumentException("Age " + age + " is outside 0-" + maximumAge);
            }
            this.age = age;
        }

        @Override
        public int getMaximumAge() {
            return maximumAge;
        }
    }
}
