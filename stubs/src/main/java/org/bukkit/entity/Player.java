/*
 * Stand-in for the Paper API: a player, online while joined. Its UUID comes from its name as on an
 * offline-mode server, so the same name is the same player after a restart. What it is sent is
 * printed as plain text after "[name]" and kept for whoever drives the server.
 */
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player implements OfflinePlayer, CommandSender {
    private final String name;
    private final UUID uuid;
    private volatile InetSocketAddress address;
    private volatile boolean online;
    private final List<String> received = new CopyOnWriteArrayList<>();

    public Player(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return uuid; }

    public InetSocketAddress getAddress() { return address; }

    public void setAddress(InetSocketAddress address) { this.address = address; }

    public boolean isOnline() { return online; }

    public void setOnline(boolean online) { this.online = online; }

    @Override
    public boolean isOp() { return Bukkit.getServer().isOp(name); }

    /** Falls back to the permission's default from plugin.yml; an undeclared one defaults to op. */
    @Override
    public boolean hasPermission(String permission) {
        return Bukkit.getServer().permissionDefault(permission, isOp());
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        received.add(text);
        System.out.println("[" + name + "] " + text);
    }

    public void kick(Component reason) {
        sendMessage(Component.text("Kicked: ").append(reason));
        Bukkit.getServer().quit(this);
    }

    /** Every line this player was sent, oldest first. */
    public List<String> received() { return received; }
}
