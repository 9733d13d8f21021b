// Stand-in for the host's cancellable event (not the real Bukkit API).
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
