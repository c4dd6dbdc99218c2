/* Stand-in for the Bukkit server API (see README): only what Ember Bridge calls. */
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A loaded config.yml; dotted paths reach into nested sections. */
public class FileConfiguration {
    private final Map<?, ?> values;
    private final Map<?, ?> defaults;

    /** @param defaults read by the getters that take no default of their own */
    public FileConfiguration(Map<?, ?> values, Map<?, ?> defaults) {
        this.values = values;
        this.defaults = defaults;
    }

    private static Object get(Map<?, ?> map, String path) {
        Object o = map;
        for (String key : path.split("\\.")) o = o instanceof Map ? ((Map<?, ?>) o).get(key) : null;
        return o;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, Boolean.TRUE.equals(get(defaults, path)));
    }

    public boolean getBoolean(String path, boolean def) {
        Object v = get(values, path);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    public String getString(String path, String def) {
        Object v = get(values, path);
        return v == null ? def : v.toString();
    }

    public double getDouble(String path, double def) {
        Object v = get(values, path);
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    public List<String> getStringList(String path) {
        Object v = get(values, path);
        if (v == null) v = get(defaults, path);
        List<String> out = new ArrayList<>();
        if (v instanceof List) {
            for (Object o : (List<?>) v) if (o != null) out.add(o.toString());
        }
        return out;
    }
}
