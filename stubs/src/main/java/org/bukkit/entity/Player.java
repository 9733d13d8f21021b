// Stand-in for the host's player (not the real Bukkit API): what reaches the player is printed
// as one line naming them, colour codes stripped; menus open and close with their events.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class Player implements HumanEntity, OfflinePlayer {

    private final String name;
    private final UUID uuid;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final Consumer<String> out;
    private final Inventory inventory = new Inventory(null, 36, "Inventory");
    private final Inventory crafting = new Inventory(null, 5, "Crafting");
    private final World world;
    private Inventory open;
    private boolean online = true;

    /** Each node is granted, or negated when it starts with '-'. */
    public Player(String name, Iterable<String> nodes, Consumer<String> out) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        for (String node : nodes) {
            boolean value = !node.startsWith("-");
            permissions.put((value ? node : node.substring(1)).toLowerCase(Locale.ROOT), value);
        }
        this.out = out;
        this.world = new World(name, out);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean value) {
        this.online = value;
    }

    @Override
    public boolean hasPermission(String node) {
        // An unset node is false here, where Bukkit falls back to the permission's registered
        // default, which can grant it, for example to operators.
        return permissions.getOrDefault(node.toLowerCase(Locale.ROOT), false);
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> out = new LinkedHashSet<>();
        permissions.forEach((node, value) -> out.add(new PermissionAttachmentInfo(node, value)));
        return out;
    }

    @Override
    public void sendMessage(String message) {
        out.accept("[" + name + "] " + ItemMeta.strip(message));
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        out.accept("[" + name + " title] " + ItemMeta.strip(title) + " | " + ItemMeta.strip(subtitle));
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        out.accept("[" + name + " sound] " + sound);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public Location getLocation() {
        return new Location(world);
    }

    public World getWorld() {
        return world;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public InventoryView getOpenInventory() {
        return new InventoryView(open == null ? crafting : open);
    }

    /** What is open is closed first, with its close event. */
    public InventoryView openInventory(Inventory menu) {
        // No InventoryOpenEvent is fired here, so no listener can cancel the opening, unlike
        // Bukkit.
        closeInventory();
        this.open = menu;
        return getOpenInventory();
    }

    public void closeInventory() {
        if (open == null) return;
        Inventory closing = open;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(this, new InventoryView(closing)));
        if (open == closing) open = null;
    }

    public boolean performCommand(String command) {
        return Bukkit.dispatchCommand(this, command);
    }

    /** Chat components, printed as plain text. */
    public class Spigot {

        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.CHAT, components);
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String kind = position == ChatMessageType.ACTION_BAR ? " actionbar" : "";
            out.accept("[" + name + kind + "] " + ItemMeta.strip(BaseComponent.toPlainText(components)));
        }
    }
}
