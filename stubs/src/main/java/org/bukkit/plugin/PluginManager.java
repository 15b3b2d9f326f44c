/* Stand-in for Bukkit's PluginManager: the loaded plug-ins by name, and the @EventHandler methods that events go to. */
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<String, JavaPlugin> plugins = new ConcurrentHashMap<>();
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>(); // {listener, method}

    public JavaPlugin getPlugin(String name) { return plugins.get(name); }
    public void addPlugin(String name, JavaPlugin plugin) { plugins.put(name, plugin); }
    public Collection<JavaPlugin> getPlugins() { return new ArrayList<>(plugins.values()); }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) handlers.add(new Object[]{ listener, m });
        }
    }

    /** Hands the event to every handler whose parameter takes it; a failing handler is printed and the rest still run. */
    public void callEvent(Object event) {
        for (Object[] h : handlers) {
            Method m = (Method) h[1];
            if (!m.getParameterTypes()[0].isInstance(event)) continue;
            try {
                m.invoke(h[0], event);
            } catch (Exception e) {
                System.err.println("Could not pass " + event.getClass().getSimpleName() + " to " + h[0].getClass().getName() + ": " + e.getCause());
            }
        }
    }
}
