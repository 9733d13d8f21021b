// Stand-in for the host's event (not the real Bukkit API).
package org.bukkit.event;

public abstract class Event {

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
