// Stand-in for the PlaceholderAPI plug-in (written for AxoDTC, not its maker's code): the plug-in; each start begins with no expansions.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        PlaceholderAPI.unregisterAll();
    }
}
