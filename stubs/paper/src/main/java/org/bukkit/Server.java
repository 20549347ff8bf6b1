// Stand-in for the Paper server (written for AxoDTC, not Paper's code): loads the plug-ins, ticks their
// tasks, dispatches their commands and events, and prints what players and the console receive.
package org.bukkit;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class Server {
    private final File folder;
    private final World world = new World(this, "world");
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final GlobalRegionScheduler globalRegionScheduler = new GlobalRegionScheduler();
    private final RegionScheduler regionScheduler = new RegionScheduler(globalRegionScheduler);
    private final AsyncScheduler asyncScheduler = new AsyncScheduler();
    private final Commands commands = new Commands();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());

    private Server(File folder) {
        this.folder = folder;
    }

    /**
     * Starts a server on the folder and enables its plug-ins, soft dependencies first: the jars in
     * plugins/, or, when names are given, the plug-ins of those names found on the class path.
     * Plug-ins keep their data in plugins/name/.
     */
    public static Server start(File folder, String... classPathPlugins) throws IOException {
        Server server = new Server(folder);
        Bukkit.server = server;
        ClassLoader loader = Server.class.getClassLoader();
        List<URL> descriptors = new ArrayList<>();
        if (classPathPlugins.length == 0) {
            File[] jars = new File(folder, "plugins").listFiles((directory, name) -> name.endsWith(".jar"));
            List<URL> urls = new ArrayList<>();
            for (File jar : jars == null ? new File[0] : jars) {
                urls.add(jar.toURI().toURL());
                descriptors.add(URI.create("jar:" + jar.toURI() + "!/plugin.yml").toURL());
            }
            // Every jar shares this one loader, so the plug-ins' classes see each other freely.
            // Bukkit gives each plug-in its own class loader.
            loader = new URLClassLoader(urls.toArray(URL[]::new), loader);
        } else {
            descriptors.addAll(Collections.list(loader.getResources("plugin.yml")));
        }
        List<PluginDescriptionFile> found = new ArrayList<>();
        for (URL descriptor : descriptors) {
            PluginDescriptionFile description = PluginDescriptionFile.read(descriptor);
            if (classPathPlugins.length == 0 || Arrays.asList(classPathPlugins).contains(description.getName())) {
                found.add(description);
            }
        }
        while (!found.isEmpty()) {
            PluginDescriptionFile next = found.stream()
                .filter(description -> found.stream().noneMatch(other -> description.getSoftDepend().contains(other.getName())))
                .findFirst().orElse(found.getFirst());
            found.remove(next);
            server.enable(loader, next);
        }
        for (JavaPlugin plugin : server.pluginManager.getPlugins()) {
            plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, new ReloadableRegistrarEvent<>(server.commands));
        }
        return server;
    }

    private void enable(ClassLoader loader, PluginDescriptionFile description) {
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(this, new File(folder, "plugins/" + description.getName()), description);
            pluginManager.getPlugins().add(plugin);
            plugin.setEnabled(true);
            try {
                plugin.onEnable();
            } catch (RuntimeException | LinkageError exception) {
                plugin.setEnabled(false);
                throw exception;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            print("Error occurred while enabling " + description.getName() + ": " + exception);
            exception.printStackTrace();
        }
    }

    /** Disables the plug-ins in reverse order and waits for the async tasks already given. */
    public void stop() throws InterruptedException {
        List<JavaPlugin> enabled = new ArrayList<>(pluginManager.getPlugins());
        Collections.reverse(enabled);
        for (JavaPlugin plugin : enabled) {
            if (plugin.isEnabled()) {
                try {
                    plugin.onDisable();
                } catch (RuntimeException exception) {
                    print("Error occurred while disabling " + plugin.getPluginMeta().getName() + ": " + exception);
                }
                plugin.setEnabled(false);
            }
        }
        asyncScheduler.shutdown();
    }

    /** Runs the given number of ticks of 1/20 s on the calling thread, which is the main thread. */
    public void tick(int ticks) {
        for (int index = 0; index < ticks; index++) {
            globalRegionScheduler.tick();
        }
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** The player joins at the location, or comes back to it, and PlayerJoinEvent fires. */
    public Player join(String name, Location location) {
        Player player = players.stream().filter(known -> known.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (player == null) {
            player = new Player(this, name, location);
            players.add(player);
        }
        player.teleport(location);
        player.setOnline(true);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /**
     * Only a whole name matches here, ignoring case. Bukkit's getPlayer(String) also falls back to
     * an online player whose name starts with the given text.
     */
    public Player getPlayer(String name) {
        return getOnlinePlayers().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public List<Player> getOnlinePlayers() {
        return players.stream().filter(Player::isOnline).toList();
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (Player player : players) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return null;
            }

            @Override
            public Player getPlayer() {
                return null;
            }
        };
    }

    /**
     * Only the one world named "world" exists here, so any other name gives null. Bukkit returns
     * any loaded world of that name.
     */
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return globalRegionScheduler;
    }

    public RegionScheduler getRegionScheduler() {
        return regionScheduler;
    }

    public AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }

    /** Runs a registered command, with or without '/', or prints "Unknown command: line". */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.trim();
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split("\\s+");
        BasicCommand command = commands.get(parts[0]);
        if (command == null || !command.canUse(sender)) {
            print("Unknown command: " + line);
            return false;
        }
        command.execute(new CommandSourceStack(sender), Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    /** The command's suggestions for its last argument, which is empty after a trailing space. */
    public List<String> suggest(CommandSender sender, String commandLine) {
        String line = commandLine.stripLeading();
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        BasicCommand command = commands.get(parts[0]);
        return command == null || !command.canUse(sender)
            ? List.of()
            : List.copyOf(command.suggest(new CommandSourceStack(sender), Arrays.copyOfRange(parts, 1, parts.length)));
    }
}
