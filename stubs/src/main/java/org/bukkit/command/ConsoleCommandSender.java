// Stand-in for the host's console sender (not the real Bukkit API).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
