/*
 * Guards the core block and runs the break-the-core game through Bukkit event handlers. A break on
 * a core location is counted as a hit only while an event is active and the block matches the
 * plugin's current core; otherwise it is refused with a message. A counted hit may roll knockback,
 * lightning and a progress alert from the DtcConfig that plugin.settings() returns, and a count of
 * zero ends the event as a win. Explosions and pistons are kept from destroying or moving core
 * blocks. Player-versus-player hits near the core are adjusted by config, and players who join
 * during an event get the boss bar.
 */
package org.bralevan.axodtc;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.util.Vector;

public final class DTCListener implements Listener {
    private final AxoDTCPlugin plugin;

    public DTCListener(AxoDTCPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Location blockLocation = event.getBlock().getLocation();
        if (!plugin.getDataManager().isCoreLocation(blockLocation)) return;
        // Core breaks are serialized on the plugin object, so recordHit and endEvent run one hit
        // at a time for code that locks the same object.
        synchronized (plugin) {
            handleCoreBreak(event, blockLocation);
        }
    }

    private void handleCoreBreak(BlockBreakEvent event, Location blockLoc) {
        // The core check is repeated inside the lock, so state that another holder of the lock
        // changed while this thread waited is seen before acting.
        if (!plugin.getDataManager().isCoreLocation(blockLoc)) return;
        if (!plugin.isEventActive()) {
            event.setCancelled(true);
            plugin.send(event.getPlayer(), "core-protected", Map.of());
            return;
        }

        Location activeCoreLoc = plugin.getCoreLocation();
        if (activeCoreLoc == null || !sameBlock(blockLoc, activeCoreLoc)) {
            event.setCancelled(true);
            plugin.send(event.getPlayer(), "core-protected", Map.of());
            return;
        }

        // Even a valid hit is cancelled, so the core block itself never breaks and hits are
        // counted instead.
        event.setCancelled(true);
        Player player = event.getPlayer();
        int remaining = plugin.recordHit(player);
        // A negative count from recordHit means the hit was not counted, so effects and the win
        // check are skipped.
        if (remaining < 0) return;

        try {
            applyCoreKnockback(player, activeCoreLoc);
            applyLightning(activeCoreLoc);
            notifyProgress(activeCoreLoc, remaining);
        } finally {
            if (remaining == 0) {
                plugin.endEvent(EventEndReason.WIN);
            }
        }
    }

    /**
     * Pushes the player away from the block centre. With the default power 0.5 and height 0.4,
     * sneaking raises them to 0.8 and 0.58. Y is replaced by the height, so the lift does not
     * depend on where the player stands vertically.
     */
    private void applyCoreKnockback(Player player, Location coreLocation) {
        DtcConfig config = plugin.settings();
        if (!roll(config.coreKnockbackChance())) return;
        double power = config.coreKnockbackPower();
        double height = config.coreKnockbackHeight();
        if (player.isSneaking()) {
            power *= 1.60D;
            height += 0.18D;
        }
        Location coreCenter = coreLocation.clone().add(0.5D, 0.5D, 0.5D);
        Vector diff = player.getLocation().toVector().subtract(coreCenter.toVector());
        // A player standing exactly at the centre has a zero difference vector, which cannot be
        // normalized, so they are pushed straight up.
        Vector direction = diff.lengthSquared() > 0 ? diff.normalize() : new Vector(0, 1, 0);
        direction.multiply(power);
        direction.setY(height);
        plugin.runForPlayer(player, () -> {
            player.setVelocity(direction);
            player.playSound(player.getLocation(), config.knockbackSound(), 1.0F, 1.1F);
        });
    }

    private void applyLightning(Location coreLocation) {
        DtcConfig config = plugin.settings();
        if (!roll(config.lightningChance())) return;
        World world = coreLocation.getWorld();
        if (world == null) return;
        // strikeLightningEffect is only visual, so damage is applied separately below when it is
        // enabled.
        world.strikeLightningEffect(coreLocation);
        if (!config.lightningDamageEnabled()) return;
        double radius = config.lightningDamageRadius();
        for (Player nearbyPlayer : world.getNearbyPlayers(coreLocation, radius)) {
            plugin.runForPlayer(nearbyPlayer, () -> {
                // The player is checked again inside the task because they may have logged out or
                // changed worlds before it runs.
                if (nearbyPlayer.isOnline() && nearbyPlayer.getWorld().equals(world)) {
                    nearbyPlayer.damage(config.lightningDamageAmount());
                }
            });
        }
    }

    private void notifyProgress(Location coreLocation, int remaining) {
        int interval = plugin.settings().breakNotificationInterval();
        // The alert fires only on multiples of the interval. With interval 200, remaining 400
        // alerts and 399 does not. Zero is skipped because that hit ends the event instead.
        if (interval <= 0 || remaining <= 0 || remaining % interval != 0) return;
        World world = coreLocation.getWorld();
        if (world != null) {
            world.playSound(coreLocation, plugin.settings().notificationSound(), 1.0F, 1.2F);
        }
        plugin.broadcastKey("notification-alert", Map.of("remaining", Integer.toString(remaining)));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Only core blocks are removed from the blast list, so the rest of the explosion still
        // happens.
        event.blockList().removeIf(block -> plugin.getDataManager().isCoreLocation(block.getLocation()));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(block -> plugin.getDataManager().isCoreLocation(block.getLocation()));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // The whole piston move is cancelled if any pushed block is a core block, since moving
        // only some of the blocks is not possible.
        for (Block block : event.getBlocks()) {
            if (plugin.getDataManager().isCoreLocation(block.getLocation())) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        for (Block block : event.getBlocks()) {
            if (plugin.getDataManager().isCoreLocation(block.getLocation())) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDamage(EntityDamageByEntityEvent event) {
        // Runs at HIGH priority and only during an event. Non-player victims are ignored.
        if (!plugin.isEventActive() || !(event.getEntity() instanceof Player victim)) return;
        
        Player attacker = null;
        // The attacker is a player hitting directly or the player who shot a projectile. Any other
        // damage source leaves the hit untouched.
        if (event.getDamager() instanceof Player directPlayer) {
            attacker = directPlayer;
        } else if (event.getDamager() instanceof Projectile projectile) {
            if (projectile.getShooter() instanceof Player shooter) {
                attacker = shooter;
            }
        }
        
        if (attacker == null) return;
        
        Location coreLocation = plugin.getCoreLocation();
        if (coreLocation == null || !victim.getWorld().equals(coreLocation.getWorld())) return;
        
        double radius = plugin.settings().pvpModifierRadius();
        // Squared distances avoid a square root; a radius of 15 compares against 225. Distance is
        // measured to the core block's corner, not its centre, and a radius of 0 turns the whole
        // modifier off.
        if (radius <= 0.0 || victim.getLocation().distanceSquared(coreLocation) > radius * radius) return;

        // The checks form an order: disabled damage cancels the hit, disabled knockback returns
        // before any custom power is applied, and custom power applies only when both are allowed.
        if (!plugin.settings().allowPlayersDamage()) {
            event.setCancelled(true);
            return;
        }
        
        if (!plugin.settings().allowPlayersKnockback()) {
            // Cancel horizontal knockback but keep vertical velocity
            victim.getScheduler().run(plugin, task -> {
                Vector vel = victim.getVelocity();
                victim.setVelocity(new Vector(0, vel.getY(), 0));
            }, null);
            return;
        }
        
        double customPower = plugin.settings().playersCustomPower();
        if (customPower != 1.0) {
            // A power of 0.5 halves horizontal velocity and 0 removes it. Vertical velocity is
            // kept, and 1.0 skips the task entirely.
            victim.getScheduler().run(plugin, task -> {
                Vector vel = victim.getVelocity();
                victim.setVelocity(new Vector(vel.getX() * customPower, vel.getY(), vel.getZ() * customPower));
            }, null);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (plugin.isEventActive() && plugin.getBossBar() != null) {
            // Players who join mid-event would otherwise not see the running boss bar.
            plugin.showBossBar(event.getPlayer());
        }
    }

    /**
     * Compares world and whole-block coordinates, so any two positions inside the same block
     * match. A null world on the first location gives false.
     */
    private boolean sameBlock(Location first, Location second) {
        return first.getWorld() != null && first.getWorld().equals(second.getWorld())
                && first.getBlockX() == second.getBlockX()
                && first.getBlockY() == second.getBlockY()
                && first.getBlockZ() == second.getBlockZ();
    }

    /**
     * nextDouble(100) is in [0, 100), so chance is a percentage: 0 never passes, 100 always does,
     * and 30 passes about 30% of the time.
     */
    private boolean roll(double chance) {
        return ThreadLocalRandom.current().nextDouble(100.0D) < chance;
    }
}
