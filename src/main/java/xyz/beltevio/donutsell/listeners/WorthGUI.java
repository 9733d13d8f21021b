/*
 * Builds and runs a paged chest menu that lists the sell price of each item material, each potion
 * variant and each enchanted-book level. A flat list of entries is cached from the price manager
 * at construction. Each open creates a per-player session holding page, sort mode, filter and
 * button slots. Rendering filters, sorts and slices that list into the upper rows and places the
 * buttons plus config-defined custom items in the bottom row. Two maps link player to session and
 * inventory to player so click and close events can find the session; closing the menu ends it.
 */
package xyz.beltevio.donutsell.listeners;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Registry;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

import xyz.beltevio.donutsell.ColorUtil;
import xyz.beltevio.donutsell.DonutSell;
import xyz.beltevio.donutsell.managers.MenuItemsManager;

public final class WorthGUI implements Listener {

    /**
     * Clicks on the sort button and cycleSort step through these in declaration order, wrapping
     * from BY_NAME back to HIGHEST_PRICE.
     */
    public enum SortMode { HIGHEST_PRICE, LOWEST_PRICE, BY_NAME }

    /**
     * Per-player menu state; layout() recomputes itemsPerPage and utilRowStart from the configured
     * rows on every build, so the 45 defaults only hold until the first render.
     */
    static final class WorthSession {
        int           page          = 0;
        int           totalPages    = 1;
        int           itemsPerPage  = 45;
        int           utilRowStart  = 45;
        SortMode      sortMode      = SortMode.HIGHEST_PRICE;
        /**
         * Either "All" or a category name from the filter manager; the cycling code looks it up by
         * position in that list.
         */
        String        filter;
        /**
         * The slot fields stay -1 until the first populate, and no raw slot in range equals -1, so
         * no click matches a button before it has been placed.
         */
        int           prevSlot      = -1;
        int           sortSlot      = -1;
        int           refreshSlot   = -1;
        int           filterSlot    = -1;
        int           nextSlot      = -1;
        /**
         * The inventory last opened for this session, used to drop its owner mapping and to decide
         * whether a repaint in place is possible.
         */
        Inventory     inventory     = null;

        WorthSession(String filter) {
            this.filter = filter;
        }
    }

    /**
     * One priced row: potionType is set only for potion materials, enchantment only for enchanted
     * books, level for both; displayName drives the BY_NAME sort.
     */
    private static final class WorthEntry {
        final Material    material;
        final PotionType  potionType;
        final Integer     level;
        final Enchantment enchantment;
        final double      price;
        final String      displayName;

        WorthEntry(Material mat, PotionType pot, Integer lvl, Enchantment ench, double price, String name) {
            this.material     = mat;
            this.potionType   = pot;
            this.level        = lvl;
            this.enchantment  = ench;
            this.price        = price;
            this.displayName  = name;
        }
    }

    /**
     * Gives created inventories a holder of this type; menus are recognised through
     * inventoryOwners, not through the holder.
     */
    public static final class WorthHolder implements InventoryHolder {
        @Override public Inventory getInventory() { return null; }
    }

    private final DonutSell                     plugin;
    /**
     * Both maps must be kept in step: a session whose inventory lacks an inventoryOwners entry
     * gets no clicks and is never ended by a close.
     */
    private final Map<UUID, WorthSession>       sessions        = new ConcurrentHashMap<>();
    private final Map<Inventory, UUID>          inventoryOwners = new ConcurrentHashMap<>();
    /**
     * Read by every render; clearState empties it, and menus then show no entries until
     * cacheEntries runs again.
     */
    private final List<WorthEntry>              cachedEntries   = new ArrayList<>();

    public WorthGUI(DonutSell plugin) {
        this.plugin = plugin;
        cacheEntries();
    }

    private FileConfiguration cfg() { return plugin.getWorthConfig(); }

    // ── Entry cache ──────────────────────────────────────────────────────────

    public void cacheEntries() {
        // Entries are collected into a local list and swapped in only at the end, so an exception
        // in a price lookup leaves the previous cache in place.
        List<WorthEntry> fresh = new ArrayList<>();

        for (Material mat : Material.values()) {
            // Potions and enchanted books are skipped here because they are listed per type and
            // per level below.
            if (!mat.isItem() || mat == Material.AIR || mat == Material.POTION
                    || mat == Material.SPLASH_POTION   || mat == Material.LINGERING_POTION
                    || mat == Material.ENCHANTED_BOOK) continue;
            double price = plugin.getPriceManager().getPrice(mat);
            fresh.add(new WorthEntry(mat, null, null, null, price,
                    ColorUtil.displayName(mat.name())));
        }

        var potionMats = new Material[] {
            Material.POTION, Material.SPLASH_POTION, Material.LINGERING_POTION
        };
        for (Material pMat : potionMats) {
            for (PotionType type : PotionType.values()) {
                // Each potion material gets one entry per potion type, at the level that selling
                // reads from it: 2 for STRONG_ types, 1 for the rest.
                for (int lvl = 1; lvl <= 2; lvl++) {
                    if (lvl != (type.name().startsWith("STRONG_") ? 2 : 1)) continue;
                    double price = plugin.getPriceManager().getPotionPrice(pMat, type, lvl);
                    // This name is used only for sorting, since potion items keep their default
                    // name in buildEntryItem.
                    String sortName = ColorUtil.displayName(pMat.name())
                                    + " of " + ColorUtil.displayName(type.name())
                                    + " " + ColorUtil.roman(lvl);
                    fresh.add(new WorthEntry(pMat, type, lvl, null, price, sortName));
                }
            }
        }

        for (Enchantment ench : Registry.ENCHANTMENT) {
            // One entry per level from 1 to the maximum, so an enchantment with a maximum of 3
            // yields three book entries.
            for (int lvl = 1; lvl <= ench.getMaxLevel(); lvl++) {
                double price = plugin.getPriceManager().getEnchantedBookPrice(ench, lvl);
                String sortName = ColorUtil.displayName(ench.getKey().getKey()) + " " + ColorUtil.roman(lvl);
                fresh.add(new WorthEntry(Material.ENCHANTED_BOOK, null, lvl, ench, price, sortName));
            }
        }

        cachedEntries.clear();
        cachedEntries.addAll(fresh);
    }

    // ── Public API ───────────────────────────────────────────────────────────

    public void open(Player player) {
        // Dropping the old inventory's mapping means a still-open previous menu no longer resolves
        // to this player; a new session always starts at page 0, "All", highest price first.
        WorthSession old = sessions.get(player.getUniqueId());
        if (old != null && old.inventory != null) inventoryOwners.remove(old.inventory);

        WorthSession session = new WorthSession("All");
        sessions.put(player.getUniqueId(), session);
        openFresh(player, session);
        playOpenSound(player);
    }

    public void removeSession(UUID id) {
        // Removing the inventory mapping as well means later clicks on, or the close of, that
        // inventory are ignored.
        WorthSession session = sessions.remove(id);
        if (session != null && session.inventory != null)
            inventoryOwners.remove(session.inventory);
    }

    public void clearState() {
        sessions.clear();
        inventoryOwners.clear();
        cachedEntries.clear();
    }

    // ── Inventory management ─────────────────────────────────────────────────

    private void openFresh(Player player, WorthSession session) {
        // The old inventory's mapping goes first, so its close event, fired as the new one opens,
        // does not end this session.
        if (session.inventory != null) inventoryOwners.remove(session.inventory);
        // buildInventory sizes the inventory from the current row setting before it is registered
        // and shown.
        Inventory inv = buildInventory(session);
        session.inventory = inv;
        inventoryOwners.put(inv, player.getUniqueId());
        player.openInventory(inv);
    }

    private void updateInPlace(Player player, WorthSession session) {
        // A session that has never had an inventory is opened fresh.
        if (session.inventory == null) {
            openFresh(player, session);
            return;
        }
        // A repaint in place is done only while the player still has this session's inventory
        // open and its title (which shows the page) still holds; otherwise a new one is built and
        // opened, which also registers it in inventoryOwners.
        Inventory open = player.getOpenInventory().getTopInventory();
        // A Bukkit inventory's title is fixed at creation, so when the title template shows the
        // page, a page change makes the titles differ and forces a new inventory instead of a
        // repaint.
        if (open != session.inventory
                || !player.getOpenInventory().getTitle().equals(ColorUtil.colorize(buildTitle(session)))) {
            openFresh(player, session);
        } else {
            populateInventory(session.inventory, session);
        }
    }

    private Inventory buildInventory(WorthSession session) {
        layout(session);
        Inventory inv = Bukkit.createInventory(new WorthHolder(), getRows() * 9,
                ColorUtil.colorize(buildTitle(session)));
        populateInventory(inv, session);
        return inv;
    }

    private void populateInventory(Inventory inv, WorthSession session) {
        // Runs again because a repaint in place skips buildInventory.
        layout(session);

        List<WorthEntry> filtered = filterEntries(session);
        List<WorthEntry> sorted   = sortEntries(filtered, session.sortMode);

        // With 6 rows there are 45 slots per page, so 100 entries give ceil(100/45) = 3 pages;
        // zero entries still count as 1 page.
        int total = Math.max(1, (int) Math.ceil((double) sorted.size() / session.itemsPerPage));
        session.totalPages = total;
        // Keeps the page in range after a filter shrinks the list, e.g. index 4 with 2 pages
        // becomes index 1.
        session.page = Math.max(0, Math.min(session.page, total - 1));

        // Every slot is emptied first so entries from a longer previous page do not linger.
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, null);

        // For page index 1 of 100 entries at 45 per page, slots receive entries 45 to 89; the last
        // page takes 90 to 99.
        int start = session.page * session.itemsPerPage;
        int end   = Math.min(start + session.itemsPerPage, sorted.size());

        for (int i = start; i < end; i++)
            inv.setItem(i - start, buildEntryItem(sorted.get(i)));

        // Buttons sit at fixed offsets in the bottom row; with 6 rows that is previous 45, sort
        // 48, refresh 49, filter 50 and next 53.
        int u = session.utilRowStart;
        session.prevSlot    = u;
        session.sortSlot    = u + 3;
        session.refreshSlot = u + 4;
        session.filterSlot  = u + 5;
        session.nextSlot    = u + 8;

        // Values for [key] placeholders in button names and lore; page is shown one-based.
        Map<String, String> vars = new HashMap<>();
        vars.put("page",    String.valueOf(session.page + 1));
        vars.put("pages",   String.valueOf(session.totalPages));
        vars.put("items",   String.valueOf(sorted.size()));
        vars.put("filter",  session.filter);
        vars.put("sort",    sortLabel(session.sortMode));

        inv.setItem(session.prevSlot,    buildNavButton("buttons.previous", "ARROW",   "&fPrevious Page", vars));
        inv.setItem(session.sortSlot,    buildSortButton(session, vars));
        inv.setItem(session.refreshSlot, buildNavButton("buttons.refresh",  "ANVIL",   "&fItem Prices",   vars));
        inv.setItem(session.filterSlot,  buildFilterButton(session, vars));
        inv.setItem(session.nextSlot,    buildNavButton("buttons.next",     "ARROW",   "&fNext Page",     vars));

        // These overwrite the button values, so custom items see a null filter as "All" and the
        // lower-cased enum name (e.g. highest_price) as [sort] rather than the configured label.
        vars.put("filter", session.filter == null ? "All" : session.filter);
        vars.put("sort",   session.sortMode == null ? "" : session.sortMode.name().toLowerCase(Locale.ROOT));
        vars.put("items",  String.valueOf(sorted.size()));

        // The lambda answers the named conditions for custom items, e.g. page 0 of 3 gives
        // has-previous false, has-next true, last-page false; unknown names are false.
        Map<Integer, ItemStack> custom = items().buildAll(cfg(), "guis/worth.yml", inv, c -> switch (c) {
            case "has-previous" -> session.page > 0;
            case "has-next" -> session.page < session.totalPages - 1;
            case "last-page" -> session.page == session.totalPages - 1;
            default -> false;
        }, vars);
        // Custom items are placed last, so they replace any entry or button in the same slot.
        for (Map.Entry<Integer, ItemStack> e : custom.entrySet()) inv.setItem(e.getKey(), e.getValue());
    }

    private MenuItemsManager items() {
        return plugin.menuItems();
    }

    // ── Navigation ───────────────────────────────────────────────────────────

    public void refresh(Player player) {
        // A null player or one without a session is ignored.
        WorthSession session = player == null ? null : sessions.get(player.getUniqueId());
        if (session != null) updateInPlace(player, session);
    }

    public void turnPage(Player player, boolean forward) {
        WorthSession session = player == null ? null : sessions.get(player.getUniqueId());
        if (session == null) return;
        // The page sound plays only when the page actually moves, but the menu is redrawn even at
        // either end.
        if (forward && session.page < session.totalPages - 1) { session.page++; playPageSound(player); }
        else if (!forward && session.page > 0)                { session.page--; playPageSound(player); }
        updateInPlace(player, session);
    }

    public void cycleSort(Player player) {
        WorthSession session = player == null ? null : sessions.get(player.getUniqueId());
        if (session == null) return;
        session.sortMode = switch (session.sortMode) {
            case HIGHEST_PRICE -> SortMode.LOWEST_PRICE;
            case LOWEST_PRICE  -> SortMode.BY_NAME;
            case BY_NAME       -> SortMode.HIGHEST_PRICE;
        };
        // A new order starts again from the first page.
        session.page = 0;
        updateInPlace(player, session);
    }

    public void cycleFilter(Player player) {
        WorthSession session = player == null ? null : sessions.get(player.getUniqueId());
        if (session == null) return;
        // The list is rebuilt on each call; with two categories it is [All, A, B], and from B the
        // index 2 wraps to (2 + 1) % 3 = 0, back to All. A filter no longer in the list has index
        // -1 and also moves to All.
        List<String> cats = new ArrayList<>();
        cats.add("All");
        cats.addAll(plugin.getWorthFilterManager().getCategoryNames());
        int idx       = cats.indexOf(session.filter);
        session.filter = cats.get((idx + 1) % cats.size());
        session.page   = 0;
        updateInPlace(player, session);
    }

    // ── Config helpers ───────────────────────────────────────────────────────

    private String cfgStr(String path, String def) { return cfg().getString(path, def); }
    /**
     * Bukkit returns an empty list for a missing path, so such a lore is simply empty.
     */
    private List<String> cfgList(String path)       { return cfg().getStringList(path); }

    /**
     * Lines that are empty, or become empty after placeholders resolve to empty values, are left
     * out of the lore.
     */
    private List<String> colored(List<String> lines, Map<String, String> vars) {
        List<String> out = new ArrayList<>();
        for (String l : lines) {
            String s = apply(l, vars);
            if (!s.isEmpty()) out.add(ColorUtil.colorize(s));
        }
        return out;
    }

    /**
     * Placeholders are written as [key]; null values are replaced with nothing and unknown
     * placeholders stay as written.
     */
    private String apply(String s, Map<String, String> vars) {
        if (s == null || s.isEmpty()) return "";
        for (Map.Entry<String, String> e : vars.entrySet())
            s = s.replace("[" + e.getKey() + "]", e.getValue() == null ? "" : e.getValue());
        return s;
    }

    /**
     * Labels come from config with English defaults and are shared by the title and the sort
     * button.
     */
    private String sortLabel(SortMode mode) {
        return switch (mode) {
            case HIGHEST_PRICE -> cfgStr("buttons.sort.labels.highest", "Highest Price");
            case LOWEST_PRICE  -> cfgStr("buttons.sort.labels.lowest",  "Lowest Price");
            case BY_NAME       -> cfgStr("buttons.sort.labels.name",    "By Name");
        };
    }

    // ── Layout ───────────────────────────────────────────────────────────────

    private void layout(WorthSession s) {
        // The bottom row is kept for buttons, so 4 rows give 27 entry slots and a button row from
        // slot 27.
        int r = getRows();
        s.itemsPerPage  = (r - 1) * 9;
        s.utilRowStart  = (r - 1) * 9;
    }

    // ── Builders ─────────────────────────────────────────────────────────────

    private List<WorthEntry> filterEntries(WorthSession session) {
        // "All" returns a copy of the whole cache; a category keeps entries by base material, so
        // if POTION is allowed, each POTION type passes.
        if ("All".equals(session.filter)) return new ArrayList<>(cachedEntries);
        var allowed = plugin.getWorthFilterManager().getMaterialsInCategory(session.filter);
        return cachedEntries.stream()
                .filter(e -> allowed.contains(e.material))
                .collect(Collectors.toList());
    }

    private List<WorthEntry> sortEntries(List<WorthEntry> entries, SortMode mode) {
        List<WorthEntry> sorted = new ArrayList<>(entries);
        switch (mode) {
            // List.sort is stable, so entries with equal prices keep cache order: materials, then
            // potions, then books.
            case HIGHEST_PRICE -> sorted.sort((a, b) -> Double.compare(b.price, a.price));
            case LOWEST_PRICE  -> sorted.sort((a, b) -> Double.compare(a.price, b.price));
            // A null name sorts as the empty string, ahead of all others.
            case BY_NAME       -> sorted.sort(Comparator.comparing(e -> e.displayName != null ? e.displayName : ""));
        }
        return sorted;
    }

    /**
     * The title supports [page], [filter] and [sort] but not [pages] or [items].
     */
    private String buildTitle(WorthSession session) {
        Map<String, String> vars = new HashMap<>();
        vars.put("page",   String.valueOf(session.page + 1));
        vars.put("filter", session.filter);
        vars.put("sort",   sortLabel(session.sortMode));
        return apply(cfgStr("gui.title", "&8Item Prices (Page [page])"), vars);
    }

    private int getRows() {
        // The configured count is clamped to 3 to 6 rows, so 8 gives 6, 1 gives 3 and a missing
        // value gives 6.
        return Math.max(3, Math.min(6, cfg().getInt("gui.rows", 6)));
    }

    private ItemStack buildEntryItem(WorthEntry entry) {
        ItemStack item = new ItemStack(entry.material);

        // The lore template's [amount] is replaced with the money-formatted price before
        // colouring.
        String rawLore = cfgStr("item-lore", "&7Price &#00FF00$ &f[amount]")
                .replace("[amount]", ColorUtil.money(entry.price));
        String price = ColorUtil.colorize(rawLore);

        // Potion items get their base type and the price line but keep their default name; if the
        // meta is not PotionMeta the code falls through to the plain-item branch.
        if (entry.potionType != null && item.getItemMeta() instanceof PotionMeta pm) {
            pm.setBasePotionType(entry.potionType);
            pm.setLore(List.of(price));
            item.setItemMeta(pm);
            return item;
        }

        if (entry.enchantment != null && item.getItemMeta() instanceof EnchantmentStorageMeta esm) {
            // The stored enchantment ignores level limits and defaults to level 1; a failure is
            // swallowed so the book still shows its price.
            try { esm.addStoredEnchant(entry.enchantment,
                            entry.level != null ? entry.level : 1, true); }
            catch (Exception ignored) {}
            esm.setLore(List.of(price));
            item.setItemMeta(esm);
            return item;
        }

        // Plain items get the cached name in white plus the price line.
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (entry.displayName != null) {
                meta.setDisplayName(ColorUtil.colorize("&f" + entry.displayName));
            }
            meta.setLore(List.of(price));
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack buildNavButton(String path, String defaultMat, String defaultName, Map<String, String> vars) {
        // An unknown configured material falls back to the built-in default, which must itself be
        // a valid Material name.
        Material mat = safeMat(cfgStr(path + ".material", defaultMat), Material.valueOf(defaultMat));
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtil.colorize(apply(cfgStr(path + ".name", defaultName), vars)));
            meta.setLore(colored(cfgList(path + ".lore"), vars));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The lore lists all three sort labels and marks the current one with the active colour.
     */
    private ItemStack buildSortButton(WorthSession session, Map<String, String> vars) {
        Material mat   = safeMat(cfgStr("buttons.sort.material", "CAULDRON"), Material.CAULDRON);
        String   activeColor   = cfgStr("buttons.sort.active-color",   "&#00e27a");
        String   inactiveColor = cfgStr("buttons.sort.inactive-color", "&f");
        ItemStack item = new ItemStack(mat);
        ItemMeta  meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtil.colorize(apply(cfgStr("buttons.sort.name", "&fSort"), vars)));
            List<String> lore = new ArrayList<>();
            lore.add(ColorUtil.colorize("• " + (session.sortMode == SortMode.HIGHEST_PRICE ? activeColor : inactiveColor)
                    + cfgStr("buttons.sort.labels.highest", "Highest Price")));
            lore.add(ColorUtil.colorize("• " + (session.sortMode == SortMode.LOWEST_PRICE  ? activeColor : inactiveColor)
                    + cfgStr("buttons.sort.labels.lowest",  "Lowest Price")));
            lore.add(ColorUtil.colorize("• " + (session.sortMode == SortMode.BY_NAME       ? activeColor : inactiveColor)
                    + cfgStr("buttons.sort.labels.name",    "By Name")));
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The lore lists "All" and each category in order, marking the current filter with the active
     * colour.
     */
    private ItemStack buildFilterButton(WorthSession session, Map<String, String> vars) {
        Material mat   = safeMat(cfgStr("buttons.filter.material", "HOPPER"), Material.HOPPER);
        String   activeColor   = cfgStr("buttons.filter.active-color",   "&#00e27a");
        String   inactiveColor = cfgStr("buttons.filter.inactive-color", "&f");
        ItemStack item = new ItemStack(mat);
        ItemMeta  meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtil.colorize(apply(cfgStr("buttons.filter.name", "&fFilter"), vars)));
            List<String> lore = new ArrayList<>();
            lore.add(ColorUtil.colorize("• " + ("All".equals(session.filter) ? activeColor : inactiveColor) + "All"));
            for (String cat : plugin.getWorthFilterManager().getCategoryNames()) {
                lore.add(ColorUtil.colorize("• " + (cat.equals(session.filter) ? activeColor : inactiveColor) + cat));
            }
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    // ── Events ───────────────────────────────────────────────────────────────

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // Only players have sessions, so other clickers are ignored.
        if (!(e.getWhoClicked() instanceof Player player)) return;
        Inventory top     = e.getView().getTopInventory();
        // The top inventory must map to this very player; clicks in any other inventory pass
        // through untouched.
        UUID      ownerId = inventoryOwners.get(top);
        if (ownerId == null || !ownerId.equals(player.getUniqueId())) return;
        // Clicks in the player's own inventory below are ignored and not cancelled, except shift
        // and double clicks, which would move items into the display or collect them from it. The
        // top-inventory click is always cancelled so nothing can be taken from the display.
        if (e.getClickedInventory() != top) {
            if (e.isShiftClick() || e.getClick() == ClickType.DOUBLE_CLICK) e.setCancelled(true);
            return;
        }

        e.setCancelled(true);

        // If the session vanished, the click stays cancelled but does nothing.
        WorthSession session = sessions.get(ownerId);
        if (session == null) return;

        int slot    = e.getRawSlot();
        // Raw slots beyond the top size belong to the player's inventory and -999 marks a click
        // outside, so both are dropped.
        if (slot < 0 || slot >= top.getSize()) return;

        // The click sound plays for any in-range slot, including empty entry slots.
        playButtonSound(player);

        // Custom items win over built-in buttons in the same slot and run their own action
        // instead.
        ItemStack custom = top.getItem(slot);
        if (items().isCustom(custom)) {
            items().run(player, items().actionOf(custom));
            return;
        }

        // Unlike turnPage, a click at either end neither plays a sound nor redraws.
        if (slot == session.prevSlot) {
            if (session.page > 0) { session.page--; playPageSound(player); updateInPlace(player, session); }
        } else if (slot == session.nextSlot) {
            if (session.page < session.totalPages - 1) { session.page++; playPageSound(player); updateInPlace(player, session); }
        } else if (slot == session.sortSlot) {
            session.sortMode = switch (session.sortMode) {
                case HIGHEST_PRICE -> SortMode.LOWEST_PRICE;
                case LOWEST_PRICE  -> SortMode.BY_NAME;
                case BY_NAME       -> SortMode.HIGHEST_PRICE;
            };
            session.page = 0;
            updateInPlace(player, session);
        } else if (slot == session.refreshSlot) {
            updateInPlace(player, session);
        } else if (slot == session.filterSlot) {
            // Same cycling as cycleFilter: next category in the list, wrapping to "All", with the
            // page reset.
            List<String> cats = new ArrayList<>();
            cats.add("All");
            cats.addAll(plugin.getWorthFilterManager().getCategoryNames());
            int idx       = cats.indexOf(session.filter);
            session.filter = cats.get((idx + 1) % cats.size());
            session.page   = 0;
            updateInPlace(player, session);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        // Removing the mapping also ends the session; openFresh unmaps the old inventory before
        // opening, so its close during a reopen finds nothing and keeps the session.
        UUID ownerId = inventoryOwners.remove(e.getView().getTopInventory());
        if (ownerId != null) sessions.remove(ownerId);
    }

    // ── Sounds ───────────────────────────────────────────────────────────────

    private void playOpenSound(Player player) {
        // The open sound is off unless enabled; an empty name is skipped, the name is lower-cased,
        // and playback errors are ignored.
        if (!cfg().getBoolean("gui.open-sound.enabled", false)) return;
        String sound = cfg().getString("gui.open-sound.sound", "");
        if (sound == null || sound.isEmpty()) return;
        try {
            player.playSound(player.getLocation(), sound.toLowerCase(),
                    (float) cfg().getDouble("gui.open-sound.volume", 1.0),
                    (float) cfg().getDouble("gui.open-sound.pitch",  1.0));
        } catch (Exception ignored) {}
    }

    private void playButtonSound(Player player) {
        // Enabled by default at volume 0.2; errors from a bad sound name are ignored.
        if (!cfg().getBoolean("sounds.button-click.enabled", true)) return;
        try {
            player.playSound(player.getLocation(),
                    cfgStr("sounds.button-click.sound", "minecraft:block.wooden_button.click_on"),
                    (float) cfg().getDouble("sounds.button-click.volume", 0.2),
                    (float) cfg().getDouble("sounds.button-click.pitch",  1.0));
        } catch (Exception ignored) {}
    }

    private void playPageSound(Player player) {
        // Enabled by default; played only when the page actually changes.
        if (!cfg().getBoolean("sounds.page-turn.enabled", true)) return;
        try {
            player.playSound(player.getLocation(),
                    cfgStr("sounds.page-turn.sound", "minecraft:item.book.page_turn"),
                    (float) cfg().getDouble("sounds.page-turn.volume", 1.0),
                    (float) cfg().getDouble("sounds.page-turn.pitch",  1.0));
        } catch (Exception ignored) {}
    }

    private Material safeMat(String name, Material fallback) {
        // Names are matched in upper case, so any letter case works; an unknown name yields the
        // fallback.
        try { return Material.valueOf(name.toUpperCase()); }
        catch (IllegalArgumentException ignored) { return fallback; }
    }
}
