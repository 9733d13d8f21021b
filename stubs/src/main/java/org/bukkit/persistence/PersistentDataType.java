// Stand-in for the host's persistent data types (not the real Bukkit API): BYTE and STRING.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    Class<C> getComplexType();

    record Primitive<T>(Class<T> type) implements PersistentDataType<T, T> {

        @Override
        public Class<T> getComplexType() {
            return type;
        }
    }
}
