// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): a player; what it receives is printed as "[name] text".
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.util.Vector;

public class Player extends Entity implements CommandSender, OfflinePlayer {
    private final String name;
    private final UUID uniqueId;
    private volatile boolean online;
    private volatile boolean op;
    private volatile boolean sneaking;
    private volatile double health = 20.0D;
    private volatile Locale locale = Locale.US;

    /** The id is the offline-mode one, derived from the name, so it is the same after a restart. */
    public Player(Server server, String name, Location location) {
        super(server, location);
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean value) {
        online = value;
    }

    @Override
    public boolean isValid() {
        return online;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        op = value;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean value) {
        sneaking = value;
    }

    /** The client's language. */
    public Locale locale() {
        return locale;
    }

    public void setLocale(Locale value) {
        locale = value;
    }

    /** A permission nobody registered defaults to OP, as on Paper. */
    @Override
    public boolean hasPermission(String permission) {
        // Only the registered default decides here; Paper also applies permissions granted to the
        // player through attachments.
        Permission registered = server.getPluginManager().getPermission(permission);
        return switch (registered == null ? PermissionDefault.OP : registered.getDefault()) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(Server.plain(message));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only prints the sound's name and ignores location, volume and pitch, unlike Paper, which
        // plays it on the client.
        sendMessage("sound " + sound);
    }

    public void showBossBar(BossBar bar) {
        sendMessage("bossbar shown: " + Server.plain(bar.name()));
    }

    public void hideBossBar(BossBar bar) {
        sendMessage("bossbar hidden: " + Server.plain(bar.name()));
    }

    public void damage(double amount) {
        // Health only drops by the raw amount here, floored at zero; Paper passes damage through
        // armor and damage events, and it can kill.
        health = Math.max(0.0D, health - amount);
        sendMessage("damage " + amount + ", health " + health);
    }

    @Override
    public void setVelocity(Vector value) {
        super.setVelocity(value);
        sendMessage("velocity " + value);
    }
}
