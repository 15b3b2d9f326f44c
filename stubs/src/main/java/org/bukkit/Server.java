/*
 * Stand-in for a Bukkit server: the host's part and no more. It loads each plugins/*.jar by its
 * plugin.yml (data folder plugins/<name>/), enables it, ticks 20 times a second and has PlaceholderAPI
 * present. It reads console lines:
 *   join <name> | quit <name> | as <name> <command...> | papi <name> <text with %placeholders%> | stop
 * and takes any other line as a console command. Plug-in commands from plugin.yml go to the plug-in;
 * any other command is printed as run. Player messages, broadcasts and links are printed.
 * Tests drive the same server in-process: load, console and tick.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    /** Every line printed, so a test can read what a server owner would see. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = new ConcurrentHashMap<>();     // by lower-case name
    private final Map<String, JavaPlugin> commands = new ConcurrentHashMap<>(); // command -> plug-in
    private volatile boolean running = true;
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print(message); }
        @Override public String getName() { return "CONSOLE"; }
    };

    /** A server whose plugins/ folder lies in the given folder. */
    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
        pluginManager.addPlugin("PlaceholderAPI", new PlaceholderAPI());
    }

    /** Loads the plug-in in a jar (or a classes folder) by its plugin.yml, and enables it. */
    public JavaPlugin load(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{ source.toURI().toURL() }, Server.class.getClassLoader());
        YamlConfiguration yml;
        try (Reader r = new InputStreamReader(loader.findResource("plugin.yml").openStream(), StandardCharsets.UTF_8)) {
            yml = YamlConfiguration.loadConfiguration(r);
        }
        PluginDescriptionFile d = new PluginDescriptionFile(yml.getString("name"), yml.getString("version"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, loader, d, new File(folder, "plugins/" + d.getName()));
        ConfigurationSection cmds = yml.getConfigurationSection("commands");
        if (cmds != null) for (String c : cmds.getKeys(false)) commands.put(c.toLowerCase(Locale.ROOT), plugin);
        pluginManager.addPlugin(d.getName(), plugin);
        print("Enabling " + d.getName() + " v" + d.getVersion());
        plugin.setEnabled(true);
        return plugin;
    }

    /** One console line. */
    public void console(String line) {
        String[] w = line.trim().split("\\s+", 3);
        String name = w.length > 1 ? w[1] : "";
        Player p = getPlayerExact(name);
        switch (w[0]) {
            case "join":
                if (p != null || name.isEmpty()) { print("Usage: join <name>, for a player who is not online"); return; }
                p = new Player(this, name);
                players.put(name.toLowerCase(Locale.ROOT), p);
                print(name + " joined the game");
                pluginManager.callEvent(new PlayerJoinEvent(p));
                return;
            case "quit":
                if (p == null) { print(name + " is not online"); return; }
                pluginManager.callEvent(new PlayerQuitEvent(p));
                players.remove(name.toLowerCase(Locale.ROOT));
                print(name + " left the game");
                return;
            case "as":
                if (p == null || w.length < 3) print("Usage: as <online player> <command...>");
                else dispatchCommand(p, w[2]);
                return;
            case "papi":
                if (w.length < 3) print("Usage: papi <name> <text>");
                else print(PlaceholderAPI.setPlaceholders(p != null ? p : new Player(this, name), w[2]));
                return;
            case "stop":
                stop();
                return;
            default:
                dispatchCommand(console, line);
        }
    }

    /** Disables the plug-ins and ends the tick loop. */
    public void stop() {
        if (!running) return;
        running = false;
        for (JavaPlugin plugin : pluginManager.getPlugins()) plugin.setEnabled(false);
        print("Server stopped");
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] w = line.trim().replaceFirst("^/", "").split("\\s+");
        JavaPlugin plugin = commands.get(w[0].toLowerCase(Locale.ROOT));
        if (plugin == null) print("[" + sender.getName() + " ran] " + String.join(" ", w));
        else plugin.onCommand(sender, new Command(w[0].toLowerCase(Locale.ROOT)), w[0], Arrays.copyOfRange(w, 1, w.length));
        return true;
    }

    /** Prints a line without its colour codes, and keeps it in output. */
    public void print(String line) {
        String plain = line.replaceAll("\u00a7.", "");
        output.add(plain);
        System.out.println(plain);
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public CommandSender getConsoleSender() { return console; }
    public Player getPlayerExact(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }

    /** Run from a server folder: java -jar brivimex-stubs.jar (plug-ins in plugins/). */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        Server server = new Server(new File("."));
        File[] jars = new File("plugins").listFiles((dir, n) -> n.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try { server.load(jar); } catch (Exception e) { server.print("Could not load " + jar + ": " + e); }
        }
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String l = line;
                    if (!l.isBlank()) server.scheduler.runTask(null, () -> server.console(l));
                }
            } catch (Exception ignored) { /* end of input */ }
            server.scheduler.runTask(null, server::stop);
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        server.print("Ready. Lines: join <name> | quit <name> | as <name> <command> | papi <name> <text> | stop | <console command>");
        while (server.running) {
            server.scheduler.tick();
            Thread.sleep(50);
        }
    }
}
