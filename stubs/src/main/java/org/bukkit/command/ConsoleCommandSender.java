/*
 * Stand-in for the Paper API: the server console. It holds every permission, and what it is sent
 * is printed as plain text after "[Console]" and kept for whoever drives the server.
 */
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class ConsoleCommandSender implements CommandSender {
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        received.add(text);
        System.out.println("[Console] " + text);
    }

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean hasPermission(String permission) { return true; }

    @Override
    public boolean isOp() { return true; }

    /** Every line this sender was sent, oldest first. */
    public List<String> received() { return received; }
}
