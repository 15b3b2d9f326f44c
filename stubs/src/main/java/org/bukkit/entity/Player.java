/* Stand-in for Bukkit's Player: an online player of the stand-in Server, whose messages and links are printed. */
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements OfflinePlayer, CommandSender {
    private final Server server;
    private final String name;

    public Player(Server server, String name) { this.server = server; this.name = name; }

    @Override public String getName() { return name; }
    @Override public void sendMessage(String message) { server.print("[to " + name + "] " + message); }
    public boolean isOnline() { return server.getPlayerExact(name) == this; }
    public Spigot spigot() { return new Spigot(); }

    /** Chat components: a clickable link is printed as its text and the URL it opens. */
    public class Spigot {
        public void sendMessage(BaseComponent... parts) {
            String url = parts.length > 0 && parts[0].getClickEvent() != null ? " (link: " + parts[0].getClickEvent().getValue() + ")" : "";
            server.print("[to " + name + "] " + BaseComponent.toPlainText(parts) + url);
        }
    }
}
