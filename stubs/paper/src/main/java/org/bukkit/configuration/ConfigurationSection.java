// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): a section of keys in file order, with dotted paths and each key's comments.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    private final Map<String, List<String>> inlineComments = new HashMap<>();

    /** The keys in file order; deep adds the dotted paths inside child sections. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection child) {
                child.getKeys(true).forEach(childKey -> keys.add(key + "." + childKey));
            }
        });
        return keys;
    }

    /** The value set here, else the default value, else null. */
    public Object get(String path) {
        return get(path, null);
    }

    /** The value set here, without defaults, else def. */
    public Object get(String path, Object def) {
        ConfigurationSection parent = parent(path, false);
        Object value = parent == null ? null : parent.values.get(key(path));
        return value == null ? def : value;
    }

    /** A null value removes the key. */
    public void set(String path, Object value) {
        ConfigurationSection parent = parent(path, value != null);
        if (value != null) {
            parent.values.put(key(path), value);
        } else if (parent != null) {
            parent.values.remove(key(path));
        }
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection();
        set(path, section);
        return section;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    /** Defaults count, as in get(path). */
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** The section set here; where only the defaults hold one, an empty section is created here. */
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return get(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    /** Each item as text; empty when the path holds no list. */
    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().filter(Objects::nonNull).map(String::valueOf).toList() : List.of();
    }

    /** Numbers and numeric texts; other items are skipped. */
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Number number) {
                    result.add(number.intValue());
                } else if (item instanceof String text && text.trim().matches("-?\\d+")) {
                    result.add(Integer.parseInt(text.trim()));
                }
            }
        }
        return result;
    }

    /** The comment lines above the key; a null line stands for an empty line. */
    public List<String> getComments(String path) {
        ConfigurationSection parent = parent(path, false);
        return new ArrayList<>(parent == null ? List.of() : parent.comments.getOrDefault(key(path), List.of()));
    }

    /** Comments are kept only for a key that is set. */
    public void setComments(String path, List<String> lines) {
        if (isSet(path)) {
            parent(path, false).comments.put(key(path), new ArrayList<>(lines));
        }
    }

    /** The comments at the end of the key's line. */
    public List<String> getInlineComments(String path) {
        ConfigurationSection parent = parent(path, false);
        return new ArrayList<>(parent == null ? List.of() : parent.inlineComments.getOrDefault(key(path), List.of()));
    }

    public void setInlineComments(String path, List<String> lines) {
        if (isSet(path)) {
            parent(path, false).inlineComments.put(key(path), new ArrayList<>(lines));
        }
    }

    /** The section that holds the path's last key; with create, missing sections are made on the way. */
    private ConfigurationSection parent(String path, boolean create) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int index = 0; index < parts.length - 1; index++) {
            ConfigurationSection next = section.values.get(parts[index]) instanceof ConfigurationSection child ? child : null;
            if (next == null) {
                if (!create) {
                    return null;
                }
                next = section.createSection(parts[index]);
            }
            section = next;
        }
        return section;
    }

    private static String key(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }
}
