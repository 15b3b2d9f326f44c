/* Stand-in for PlaceholderAPI's PlaceholderExpansion: the members an expansion overrides, and register(). */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();
    public boolean persist() { return false; }
    public boolean canRegister() { return true; }

    public String onPlaceholderRequest(Player player, String params) { return null; }
    /**
     * An offline player gets null here; PlaceholderAPI's own class calls onPlaceholderRequest with
     * a null Player instead.
     */
    public String onRequest(OfflinePlayer player, String params) {
        return player instanceof Player ? onPlaceholderRequest((Player) player, params) : null;
    }

    public boolean register() { return canRegister() && PlaceholderAPI.registerExpansion(this); }
}
