// Stand-in for the host's command map (not the real Bukkit API): labels to commands, and the
// dispatch of a command line.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CommandMap {

    private final Map<String, Command> known = new LinkedHashMap<>();

    /** Registers the name and aliases where free, and always prefix:label; false when the name was taken. */
    public boolean register(String prefix, Command command) {
        String space = prefix.toLowerCase(Locale.ROOT).trim();
        boolean free = true;
        List<String> labels = new ArrayList<>(command.getAliases());
        labels.add(0, command.getName());
        for (String label : labels) {
            String lower = label.toLowerCase(Locale.ROOT);
            boolean taken = known.putIfAbsent(lower, command) != null;
            if (label.equals(command.getName())) free = !taken;
            known.put(space + ":" + lower, command);
        }
        return free;
    }

    public Command getCommand(String label) {
        return known.get(label.toLowerCase(Locale.ROOT));
    }

    public Set<String> getLabels() {
        return known.keySet();
    }

    /** Runs the line's command with the label as typed; an unknown label tells the sender so. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        Command command = getCommand(parts[0]);
        // Bukkit's map just returns false; its server sends the unknown-command text.
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // Bukkit wraps a thrown exception in CommandException; here it propagates.
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    /** The suggestions for a partial line: labels for the first word, else the command's own. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        if (parts.length == 1) {
            List<String> out = new ArrayList<>();
            for (String label : known.keySet()) {
                if (label.startsWith(parts[0].toLowerCase(Locale.ROOT))) out.add(label);
            }
            return out;
        }
        Command command = getCommand(parts[0]);
        return command == null ? List.of()
                : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
