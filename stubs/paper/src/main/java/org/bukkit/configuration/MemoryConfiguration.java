// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): a root section whose getters fall back to a defaults section.
package org.bukkit.configuration;

public class MemoryConfiguration extends ConfigurationSection {
    private ConfigurationSection defaults;

    public void setDefaults(ConfigurationSection value) {
        defaults = value;
    }

    @Override
    public Object get(String path) {
        Object value = super.get(path);
        return value != null || defaults == null ? value : defaults.get(path);
    }
}
