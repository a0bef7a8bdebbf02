// Stand-in for the Paper/Bukkit API: an online player of the stand-in server.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    private final World world;
    private final PlayerInventory inventory = new StandInInventory.OfPlayer(this);
    /** The view of the player's own 5-slot crafting grid, open whenever nothing else is. */
    private final InventoryView craftingView;
    private volatile InventoryView openView;
    private volatile boolean op;
    private volatile GameMode gameMode = GameMode.SURVIVAL;

    public StandInPlayer(StandInServer server, String name, World world) {
        this.server = server;
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.world = world;
        this.craftingView = new InventoryView(new StandInInventory(this, 5, Component.text("Crafting")), inventory, this, Component.text("Crafting"));
        this.openView = craftingView;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        // Always this fixed point in the player's world; Bukkit gives the player's real position.
        return new Location(world, 0.5, 64, 0.5);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(StandInServer.plain(message));
    }

    /** Ops have every permission; others have the nodes plugin.yml grants by default. */
    @Override
    public boolean hasPermission(String permission) {
        // Bukkit grants ops only nodes whose default is true or op, and honours permission
        // attachments; here op passes every check.
        return op || server.grantedByDefault(permission);
    }

    @Override
    public void setOp(boolean value) {
        this.op = value;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        Component title = inventory instanceof StandInInventory own ? own.title() : Component.empty();
        // No InventoryOpenEvent is fired here, nor an InventoryCloseEvent in closeInventory,
        // unlike Bukkit.
        this.openView = new InventoryView(inventory, this.inventory, this, title);
        return openView;
    }

    @Override
    public void closeInventory() {
        this.openView = craftingView;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }

    /** True while an inventory other than the player's own is open. */
    public boolean hasInventoryOpen() {
        return openView != craftingView;
    }
}
