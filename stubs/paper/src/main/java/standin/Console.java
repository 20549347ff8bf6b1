// Stand-in for the Paper server (written for AxoDTC, not Paper's code): its console. main starts the
// server on the working folder with the jars in plugins/, ticks it 20 times a second and runs each
// line of standard input on the main thread; run does the same for one line in tests.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public final class Console {
    private final Server server;

    public Console(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        Server server = Server.start(new File("."));
        Console console = new Console(server);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    String[] words = line.trim().split("\\s+");
                    if (words[0].equalsIgnoreCase("wait") && words.length > 1) {
                        Thread.sleep(Math.round(Double.parseDouble(words[1]) * 1000));
                    } else {
                        lines.add(line);
                    }
                }
            } catch (IOException | InterruptedException | NumberFormatException exception) {
                server.print("Console: " + exception);
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long nextTick = System.nanoTime() + 50_000_000L;
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (!console.run(line)) {
                    server.stop();
                    return;
                }
            }
            server.tick(1);
            Thread.sleep(Math.max(0L, (nextTick - System.nanoTime()) / 1_000_000L));
        }
    }

    /** Runs one console line; false when the line is stop. Here wait advances the ticks at once. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            // Words such as join, tp, break, attack and wait are handled here and never reach the
            // command system, unlike Paper's console, which sends every line to it; only the
            // default case dispatches the line as Paper does.
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "" -> { }
                case "stop" -> {
                    return false;
                }
                case "join" -> server.join(words[1], location(words.length > 4 ? words : new String[] {"", "", "0", "64", "0"}, 2));
                case "op" -> player(words[1]).setOp(true);
                case "as" -> server.dispatchCommand(player(words[1]), rest(line, 2));
                case "tab" -> server.print("Suggestions: " + String.join(", ",
                    server.suggest(words[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(words[1]), rest(line, 2))));
                case "tp" -> player(words[1]).teleport(location(words, 2));
                case "sneak" -> player(words[1]).setSneaking(words[2].equalsIgnoreCase("on"));
                case "locale" -> player(words[1]).setLocale(Locale.forLanguageTag(words[2].replace('_', '-')));
                case "break" -> breakBlock(player(words[1]), location(words, 2).getBlock());
                case "attack" -> attack(player(words[1]), player(words[2]), words.length > 3 && words[3].equalsIgnoreCase("arrow"));
                case "explode" -> explode(location(words, 1), words.length > 4 && words[4].equalsIgnoreCase("block"));
                case "piston" -> piston(location(words, 1).getBlock(), words.length > 4 && words[4].equalsIgnoreCase("retract"));
                case "block" -> server.print("Block " + location(words, 1).getBlock());
                case "papi" -> server.print(placeholders(player(words[1]), rest(line, 2)));
                case "wait" -> server.tick((int) Math.round(Double.parseDouble(words[1]) * 20));
                default -> server.dispatchCommand(server.getConsoleSender(), line);
            }
        } catch (RuntimeException | ReflectiveOperationException exception) {
            server.print("Error: " + exception);
        }
        return true;
    }

    private void breakBlock(Player player, Block block) {
        String before = block.toString();
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            block.setType(Material.AIR, true);
        }
        server.print(player.getName() + (event.isCancelled() ? " could not break " : " broke ") + before);
    }

    /** A hit by the attacker or its arrow: 2 damage and a push away from the attacker. */
    private void attack(Player attacker, Player victim, boolean arrow) {
        Entity damager = arrow ? new Projectile(server, attacker) : attacker;
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, victim);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print("Damage to " + victim.getName() + " cancelled");
            return;
        }
        // Every hit deals a fixed 2 damage and a fixed 0.4 push, unlike the game, where the
        // weapon, enchantments and other effects change both.
        victim.damage(2.0D);
        Vector push = victim.getLocation().toVector().subtract(attacker.getLocation().toVector()).setY(0);
        if (push.lengthSquared() > 0) {
            push.normalize().multiply(0.4D);
        }
        victim.setVelocity(push.setY(0.4D));
    }

    private void explode(Location center, boolean byBlock) {
        List<Block> blocks = new ArrayList<>();
        // The blast is a fixed 3 by 3 by 3 cube around the centre, unlike the game, where the
        // explosion's power and each block's blast resistance decide what breaks.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Block block = center.clone().add(dx, dy, dz).getBlock();
                    if (block.getType() != Material.AIR) {
                        blocks.add(block);
                    }
                }
            }
        }
        // The explode events here cannot be cancelled, unlike Paper's, so every block still left
        // in the list after the handlers is destroyed.
        server.getPluginManager().callEvent(byBlock ? new BlockExplodeEvent(blocks) : new EntityExplodeEvent(blocks));
        server.print("Explosion destroyed " + blocks);
        blocks.forEach(block -> block.setType(Material.AIR, true));
    }

    /** Extending pushes the block one step east; retracting pulls it one step west. */
    private void piston(Block block, boolean retract) {
        List<Block> moved = block.getType() == Material.AIR ? List.of() : List.of(block);
        BlockPistonEvent event = retract ? new BlockPistonRetractEvent(moved) : new BlockPistonExtendEvent(moved);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || moved.isEmpty()) {
            server.print("Piston did not move " + block);
            return;
        }
        // Only this one block moves, and always along x, unlike the game, where a piston moves up
        // to 12 blocks in the direction it faces.
        Block target = block.getLocation().add(retract ? -1 : 1, 0, 0).getBlock();
        target.setType(block.getType(), true);
        block.setType(Material.AIR, true);
        server.print("Piston moved the block to " + target);
    }

    private String placeholders(Player player, String text) throws ReflectiveOperationException {
        JavaPlugin placeholderApi = server.getPluginManager().getPlugin("PlaceholderAPI");
        if (placeholderApi == null) {
            return "PlaceholderAPI is not installed";
        }
        return (String) Class.forName("me.clip.placeholderapi.PlaceholderAPI", true, placeholderApi.getClass().getClassLoader())
            .getMethod("setPlaceholders", OfflinePlayer.class, String.class)
            .invoke(null, player, text);
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("No player online named " + name);
        }
        return player;
    }

    /** The block at words[from..from+2], a player standing at its centre. */
    private Location location(String[] words, int from) {
        return new Location(server.getWorld("world"), Integer.parseInt(words[from]) + 0.5D,
            Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]) + 0.5D);
    }

    /** The text after the first words, as typed. */
    private static String rest(String line, int words) {
        return line.stripLeading().split(" +", words + 1)[words];
    }
}
