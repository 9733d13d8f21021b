// Stand-in for the host's registries (not the real Bukkit API): a plain set of enchantments.
package org.bukkit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public interface Registry<T extends Keyed> extends Iterable<T> {

    /**
     * Only these 22 enchantments are registered, each with a fixed maximum level, so get answers
     * null for any other key, such as depth_strider, where the game's registry holds every
     * enchantment.
     */
    Registry<Enchantment> ENCHANTMENT = new Simple<>(List.of(
            new Enchantment("protection", 4), new Enchantment("fire_protection", 4),
            new Enchantment("feather_falling", 4), new Enchantment("blast_protection", 4),
            new Enchantment("respiration", 3), new Enchantment("aqua_affinity", 1),
            new Enchantment("thorns", 3), new Enchantment("sharpness", 5),
            new Enchantment("smite", 5), new Enchantment("bane_of_arthropods", 5),
            new Enchantment("knockback", 2), new Enchantment("fire_aspect", 2),
            new Enchantment("looting", 3), new Enchantment("efficiency", 5),
            new Enchantment("silk_touch", 1), new Enchantment("unbreaking", 3),
            new Enchantment("fortune", 3), new Enchantment("power", 5),
            new Enchantment("punch", 2), new Enchantment("flame", 1),
            new Enchantment("infinity", 1), new Enchantment("mending", 1)));

    T get(NamespacedKey key);

    final class Simple<T extends Keyed> implements Registry<T> {

        private final Map<NamespacedKey, T> entries = new LinkedHashMap<>();

        Simple(List<T> values) {
            values.forEach(value -> entries.put(value.getKey(), value));
        }

        @Override
        public T get(NamespacedKey key) {
            return entries.get(key);
        }

        @Override
        public Iterator<T> iterator() {
            return entries.values().iterator();
        }
    }
}
