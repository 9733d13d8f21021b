/*
 * Runs a chest menu where players put items to sell. open builds the menu with a marker holder,
 * and paint lays out the confirm button and the configured decoration. The click and drag handlers
 * keep players off those slots and schedule a one-tick repaint that shows a live total. Pressing
 * the button, or closing the menu with items in it, calls handleSell, which hands the inventory to
 * the sell manager, returns rejected items, clears the goods and pays out. Two concurrent sets of
 * player ids track recorded opens and pending repaints, and a close or a quit removes the player
 * from both.
 */
package xyz.beltevio.donutsell.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import xyz.beltevio.donutsell.ColorUtil;
import xyz.beltevio.donutsell.DonutSell;
import xyz.beltevio.donutsell.managers.EconomyManager;
import xyz.beltevio.donutsell.managers.MenuItemsManager;
import xyz.beltevio.donutsell.managers.SellManager;

/** Manages the sell GUI, item placement, confirm button, and inventory events.
 *  Layout is configured in the "guis/sell.yml" file. */
public final class SellGUI implements Listener {

    /**
     * The confirm button carries a byte flag under this key in its persistent data, and
     * isConfirmButton recognises it by that flag rather than by material or name.
     */
    private static final String BUTTON_KEY_NAME = "sell_button";
    /**
     * This is both the upper bound and the default for the row count, matching the six-row limit
     * of a chest view.
     */
    private static final int LAST_ROW = 6;

    private final DonutSell plugin;
    /**
     * Players whose open has been recorded. A close sells or gives feedback only if it removes the
     * player from here, so a close with no recorded open does nothing.
     */
    private final Set<UUID> openSellGUIs = ConcurrentHashMap.newKeySet();
    /**
     * Players with a repaint already scheduled. When add returns false, several clicks in one tick
     * collapse into a single repaint.
     */
    private final Set<UUID> queuedRefreshes = ConcurrentHashMap.newKeySet();

    public SellGUI(DonutSell plugin) { this.plugin = plugin; }

    private FileConfiguration cfg() { return plugin.getSellGuiConfig(); }

    private MenuItemsManager items() { return plugin.menuItems(); }

    // ── Opening ──────────────────────────────────────────────────────────────

    public void open(Player player) {
        // Rows are clamped to 2..6, so rows: 10 gives a 54-slot menu and rows: 1 gives an 18-slot
        // menu.
        int rows = clampRows(cfg().getInt("rows", LAST_ROW));
        Inventory inv = Bukkit.createInventory(new SellHolder(),
                rows * 9, ColorUtil.colorize(cfg().getString("title", "&8Sell")));

        // Painted before the view is shown, so the first frame already has the button and a zero
        // total. The open is recorded once the view is shown: showing it closes a sell menu it
        // replaces, and that close forgets the player's session.
        paint(player, inv, rows, 0.0);
        player.openInventory(inv);
        openSellGUIs.add(player.getUniqueId());
        playConfiguredSound(player, "open-sound");
    }

    // ── Sell Button ──────────────────────────────────────────────────────────

    public void sellFromMenu(Player player) {
        if (player == null) return;
        Inventory top = player.getOpenInventory().getTopInventory();
        // This entry point sells without a click, but only when the player's top view is a sell
        // menu, and it never sends the empty message.
        if (top == null || !(top.getHolder() instanceof SellHolder)) return;
        handleSell(player, top, false);
    }

    // ── Render ──────────────────────────────────────────────────────────────

    private void paint(Player player, Inventory inv, int rows, double total) {
        // Wipe decoration to rebuild fresh — the user items are left alone
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i);
            // Only items the menu items manager marks as custom are wiped. Player goods and the
            // confirm button stay, and the button is overwritten below.
            if (s != null && items().isCustom(s)) inv.setItem(i, null);
        }

        if (isConfirmButtonEnabled()) {
            int slot = getConfirmButtonSlot(rows);
            // reserve runs before setItem, so a player item already sitting on the button slot is
            // handed back instead of being overwritten.
            reserve(inv, slot, player);
            inv.setItem(slot, buildConfirmButton(total));
        }

        // Counts items, not stacks, so two stacks of 64 give 128. Blacklisted items and decoration
        // are skipped, so no-items can hold while unsellable items sit in the menu.
        final int sellable = sellableCount(inv);
        Map<String, String> vars = new HashMap<>();
        vars.put("amount", ColorUtil.money(total));
        vars.put("count", String.valueOf(sellable));

        // Condition names from the config pick which decoration applies, and any name other than
        // these two evaluates to false.
        items().buildAll(cfg(), "guis/sell.yml", inv, condition -> switch (condition) {
            case "sell-items" -> sellable > 0;
            case "no-items"   -> sellable == 0;
            default           -> false;
        }, vars).forEach((slot, item) -> {
            reserve(inv, slot, player);
            inv.setItem(slot, item);
        });
    }

    /** Evict any stray items sitting on a slot reserved for the GUI. */
    private void reserve(Inventory inv, int slot, Player player) {
        ItemStack stray = inv.getItem(slot);
        // Empty slots and menu decoration stay in place, so only a real player item is moved out.
        if (stray == null || stray.getType() == Material.AIR || isDecor(stray)) return;
        inv.setItem(slot, null);
        // The slot is cleared before the clone is handed over, so the item exists only once.
        giveOrDrop(player, stray.clone());
    }

    private int clampRows(int rows) { return Math.max(2, Math.min(LAST_ROW, rows)); }

    // ── Confirm Button ───────────────────────────────────────────────────────

    private ItemStack buildConfirmButton(double currentTotal) {
        // A missing or unknown material name falls back to lime glass instead of failing.
        Material mat = safeMat(cfg().getString("confirm-button.material",
                "LIME_STAINED_GLASS_PANE"), Material.LIME_STAINED_GLASS_PANE);
        String nameTemplate = cfg().getString("confirm-button.name", "&#00FF00$ &f[amount]");
        // [amount] becomes the formatted running total, so the button shows what the player would
        // receive.
        String name = nameTemplate.replace("[amount]", ColorUtil.money(currentTotal));

        ItemStack item = new ItemStack(mat);
        ItemMeta  meta = item.getItemMeta();
        if (meta == null) return item;
        meta.setDisplayName(ColorUtil.colorize(name));
        meta.setLore(lore("confirm-button.lore.lines",
                cfg().getBoolean("confirm-button.lore.enabled", true)));
        meta.getPersistentDataContainer().set(key(BUTTON_KEY_NAME),
                PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    private List<String> lore(String path, boolean enabled) {
        List<String> out = new ArrayList<>();
        if (!enabled) return out;
        // A missing path yields an empty list, which gives no lore lines. Each line is colorized
        // on its own.
        for (String line : cfg().getStringList(path)) out.add(ColorUtil.colorize(line));
        return out;
    }

    private Material safeMat(String name, Material fallback) {
        // Upper-casing with a fixed locale means lime_stained_glass_pane resolves the same on any
        // server locale.
        try { return name == null ? fallback : Material.valueOf(name.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ex) { return fallback; }
    }

    private NamespacedKey key(String name) { return new NamespacedKey(plugin, name); }

    private boolean isConfirmButton(ItemStack s) {
        return s != null && s.hasItemMeta() && s.getItemMeta().getPersistentDataContainer()
                .has(key(BUTTON_KEY_NAME), PersistentDataType.BYTE);
    }

    private boolean isDecor(ItemStack s) { return isConfirmButton(s) || items().isCustom(s); }

    // ── Live Preview ─────────────────────────────────────────────────────────

    private void refresh(Player player, Inventory inv) {
        // The row count is taken from the size, which open always makes a multiple of nine.
        paint(player, inv, inv.getSize() / 9, recalculateTotal(player, inv));
    }

    private void queueRefresh(Player player) {
        UUID id = player.getUniqueId();
        // If a repaint is already pending for this player, this call adds nothing.
        if (!queuedRefreshes.add(id)) return;
        // One tick later the inventory holds the result of the click or drag that queued this. By
        // then the player may have left or switched menus, hence the checks.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            queuedRefreshes.remove(id);
            if (!player.isOnline()) return;
            Inventory openTop = player.getOpenInventory().getTopInventory();
            if (openTop == null || !(openTop.getHolder() instanceof SellHolder)) return;
            refresh(player, openTop);
        }, 1L);
    }

    public int getConfirmButtonSlot(int rows) {
        // Slot and row are 1-based and clamped, and a missing row means the last row. For example,
        // row 6, slot 9 in a six-row menu gives (6-1)*9+(9-1)=53, the bottom-right slot.
        int slot = Math.max(1, Math.min(9, cfg().getInt("confirm-button.slot", 9)));
        int row  = Math.max(1, Math.min(rows, cfg().getInt("confirm-button.row", rows)));
        return (row - 1) * 9 + (slot - 1);
    }

    private boolean isConfirmButtonEnabled() {
        return cfg().getBoolean("confirm-button.enabled", true);
    }

    // ── State queries ────────────────────────────────────────────────────────

    public boolean isInSellGUI(UUID uuid) { return openSellGUIs.contains(uuid); }

    /**
     * After this, a menu that is still open will not sell on close, because its player is no
     * longer recorded.
     */
    public void clearState() { openSellGUIs.clear(); queuedRefreshes.clear(); }

    /** Forget a single player's session (use on logout). */
    public void clearPlayer(UUID uuid) { openSellGUIs.remove(uuid); queuedRefreshes.remove(uuid); }

    // ── Events ───────────────────────────────────────────────────────────────

    private boolean isOurGui(Inventory top) {
        return top != null && top.getHolder() instanceof SellHolder;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;
        Inventory top = e.getView().getTopInventory();
        if (!isOurGui(top)) return;

        // Clicks in the player's own inventory, including shift-clicks that move items into the
        // menu, go through and only trigger a repaint.
        if (e.getClickedInventory() != top) { queueRefresh(player); return; }

        // Raw slots in the top inventory equal its indices, so this reads the item under the
        // cursor.
        ItemStack clicked = top.getItem(e.getRawSlot());

        if (isConfirmButton(clicked)) {
            // The click is cancelled even when the button is disabled, so a leftover button cannot
            // be taken out.
            e.setCancelled(true);
            if (isConfirmButtonEnabled()) handleSell(player, top, false);
            return;
        }

        if (items().isCustom(clicked)) {
            e.setCancelled(true);
            // Decoration clicks are cancelled, and the action stored on the item is run through
            // the menu items manager.
            items().run(player, items().actionOf(clicked));
            return;
        }

        queueRefresh(player);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;
        Inventory top = e.getView().getTopInventory();
        if (!isOurGui(top)) return;

        // Reserved slots are all indices of the top inventory, so any drag slot that matches one
        // lies in the menu, and the whole drag is then refused.
        Set<Integer> reserved = decorSlots(top);
        boolean touchesDecor = false;
        for (int slot : e.getRawSlots()) {
            if (reserved.contains(slot)) { touchesDecor = true; break; }
        }
        if (touchesDecor) e.setCancelled(true);
        else queueRefresh(player);
    }

    private Set<Integer> decorSlots(Inventory top) {
        Set<Integer> slots = new HashSet<>();
        // The button slot is reserved even while it is empty, so a drag onto it is refused before
        // a repaint puts the button back.
        if (isConfirmButtonEnabled()) slots.add(getConfirmButtonSlot(top.getSize() / 9));
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack s = top.getItem(i);
            if (s != null && items().isCustom(s)) slots.add(i);
        }
        return slots;
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player player)) return;
        Inventory top = e.getView().getTopInventory();
        if (!isOurGui(top)) return;
        UUID id = player.getUniqueId();
        // Clearing the pending flag here lets a later menu queue its own repaint even if the
        // scheduled task has not run yet.
        queuedRefreshes.remove(id);
        // A close with no recorded open, for example after clearState, stops here without a sale.
        if (!openSellGUIs.remove(id)) return;

        playConfiguredSound(player, "close-sound");
        // Unlike sellableCount, this counts blacklisted items, so a menu holding only blacklisted
        // goods still goes to handleSell rather than getting the empty message.
        if (!hasSellableItems(top)) sendEmptyFeedback(player);
        else handleSell(player, top, true);
    }

    // ── Sell Logic ──────────────────────────────────────────────────────────

    private int sellableCount(Inventory inv) {
        int count = 0;
        for (ItemStack item : inv.getContents()) {
            if (item == null || item.getType() == Material.AIR || isDecor(item)) continue;
            if (plugin.getBlacklistManager().isBlacklisted(item.getType())) continue;
            count += item.getAmount();
        }
        return count;
    }

    private boolean hasSellableItems(Inventory inv) {
        for (ItemStack item : inv.getContents()) {
            if (item != null && item.getType() != Material.AIR && !isDecor(item)) return true;
        }
        return false;
    }

    private void handleSell(Player player, Inventory inv, boolean fromClose) {
        // A button press on an empty menu does nothing, and only a close reports the empty state.
        if (!hasSellableItems(inv)) { if (fromClose) sendEmptyFeedback(player); return; }

        SellManager.SellResult result = plugin.getSellManager().processInventory(player, inv);

        int returnCount = 0;
        // Items the sell manager hands back are given to the player first and counted by amount
        // for the message.
        for (ItemStack item : result.returnItems) {
            returnCount += item.getAmount();
            giveOrDrop(player, item);
        }
        if (returnCount > 0) sendBlacklistReturnFeedback(player, returnCount);

        // Every non-decor slot is emptied after the sale, and then the menu is repainted with a
        // zero total.
        for (int i = 0; i < inv.getSize(); i++) {
            if (!isDecor(inv.getItem(i))) inv.setItem(i, null);
        }
        paint(player, inv, inv.getSize() / 9, 0.0);

        // Money and the success message follow only a positive total, so a sale made only of
        // returned items ends after the repaint.
        if (result.totalMoney <= 0) return;
        EconomyManager.giveMoney(player, result.totalMoney);
        sendSellFeedback(player, ColorUtil.money(result.totalMoney));
    }

    private double recalculateTotal(Player player, Inventory inv) {
        double total = 0.0;
        for (ItemStack item : inv.getContents()) {
            if (item == null || item.getType() == Material.AIR || isDecor(item)) continue;
            if (plugin.getBlacklistManager().isBlacklisted(item.getType())) continue;
            // The same blacklist and decor filters as sellableCount apply, so the preview total
            // and the count cover the same items. The sell manager values each stack for this
            // player.
            total += plugin.getSellManager().getSaleValue(item, player);
        }
        return total;
    }

    private void giveOrDrop(Player player, ItemStack item) {
        if (player == null || item == null) return;
        // addItem returns the parts that did not fit, and each of those is dropped at the player's
        // location.
        HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(item);
        for (ItemStack drop : overflow.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), drop);
        }
    }

    // ── Feedback ────────────────────────────────────────────────────────────

    private void sendSellFeedback(Player player, String amount) {
        plugin.messages().feedback(player, "sell.success", "amount", amount);
    }

    private void sendEmptyFeedback(Player player) {
        plugin.messages().feedback(player, "sell.empty");
    }

    private void sendBlacklistReturnFeedback(Player player, int count) {
        plugin.messages().feedback(player, "sell.blacklist-return", "count", String.valueOf(count));
    }

    /** Plays the sound configured under the given path in guis/sell.yml if enabled. */
    private void playConfiguredSound(Player player, String path) {
        // A sound plays only when its enabled flag is set, so a missing section means silence.
        if (!cfg().getBoolean(path + ".enabled", false)) return;
        String sound = cfg().getString(path + ".sound", "");
        if (sound == null || sound.isEmpty()) return;
        try {
            // The name is lower-cased and passed as a string key. A failure is caught and logged
            // so it cannot break the open or close.
            player.playSound(player.getLocation(), sound.toLowerCase(Locale.ROOT),
                    (float) cfg().getDouble(path + ".volume", 1.0),
                    (float) cfg().getDouble(path + ".pitch", 1.0));
        } catch (Exception ex) {
            plugin.getLogger().warning("Unknown sound '" + sound + "' in guis/sell.yml.");
        }
    }

    /** Marker holder used to identify the sell GUI via getHolder(). */
    public static final class SellHolder implements InventoryHolder {
        /**
         * No inventory is returned, because the holder only marks the menu and every check in this
         * class tests it with instanceof.
         */
        @Override public Inventory getInventory() { return null; }
    }
}
