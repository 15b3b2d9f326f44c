/* Stand-in for Bukkit's OfflinePlayer: a player known by name, online or not. */
package org.bukkit;

public interface OfflinePlayer {
    String getName();
}
