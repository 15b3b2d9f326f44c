/*
 * Stand-in for Bukkit's ConfigurationSection: values read and written by dotted path ("rewards.commands"),
 * with nested maps as sub-sections. Keys are always strings, so a numeric YAML key such as 3: under
 * streaks: is found as "streaks.3".
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map;

    protected ConfigurationSection(Map<String, Object> map) { this.map = map; }

    public Object get(String path) {
        Object o = map;
        for (String k : path.split("\\.")) {
            if (!(o instanceof Map)) return null;
            o = ((Map<?, ?>) o).get(k);
        }
        return o;
    }

    /** A null value removes the path. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] k = path.split("\\.");
        Map<String, Object> m = map;
        for (int i = 0; i < k.length - 1; i++) m = (Map<String, Object>) m.computeIfAbsent(k[i], x -> new LinkedHashMap<>());
        if (value == null) m.remove(k[k.length - 1]);
        else m.put(k[k.length - 1], value);
    }

    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { Object o = get(path); return o == null || o instanceof Map ? def : o.toString(); }
    public int getInt(String path, int def) { Object o = get(path); return o instanceof Number ? ((Number) o).intValue() : def; }
    public boolean getBoolean(String path, boolean def) { Object o = get(path); return o instanceof Boolean ? (Boolean) o : def; }

    /** A new list that the caller may change; empty when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        Object list = get(path);
        if (list instanceof List) for (Object o : (List<?>) list) if (o != null && !(o instanceof Map)) out.add(o.toString());
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (String s : getStringList(path)) {
            try { out.add(Integer.valueOf(s.trim())); } catch (NumberFormatException ignored) { /* not a whole number */ }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object o = get(path);
        return o instanceof Map ? new ConfigurationSection((Map<String, Object>) o) : null;
    }

    /** The keys directly in this section; deep listing is not offered by this stand-in. */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }
}
