// Stand-in for the host's exception for YAML that does not parse (not the real Bukkit API).
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
