// Stand-in for the AxoHologram plug-in (written for AxoDTC from its calls, not its maker's code): the plug-in, which offers its API as a service.
package org.bralevan.axohologram;

import org.bralevan.axohologram.api.AxoHologramAPI;
import org.bukkit.plugin.java.JavaPlugin;

public final class AxoHologramPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        getServer().getServicesManager().register(AxoHologramAPI.class, new AxoHologramAPI(getLogger()));
    }
}
