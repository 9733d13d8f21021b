// Stand-in for the host's human entity (not the real Bukkit API).
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface HumanEntity extends CommandSender {
}
