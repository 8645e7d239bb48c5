/*
 * Removes a message from the web chat by its id, as a web moderator's redaction does: the message
 * leaves the history buffer sent to new clients, and every connected page is told to delete it.
 * In-game chat is not touched. Tab completion offers the ids held in the history.
 */
package com.github.dordario.simplewebchat.commands.subcommands;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.SubCommand;
import com.github.dordario.simplewebchat.commands.WebChatCommand;
import com.github.dordario.simplewebchat.managers.WebServerManager;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

public class RedactCommand implements SubCommand {
    private final SimpleWebChat plugin;

    public RedactCommand(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "redact";
    }

    @Override
    public String getPermission() {
        return WebChatCommand.ADMIN_PERMISSION;
    }

    @Override
    public String getDescription() {
        return "Delete a web chat message by its id";
    }

    @Override
    public String getUsage() {
        return "/webchat redact <messageId>";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        if (args.length < 1 || args[0].isBlank()) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Usage: " + getUsage(), NamedTextColor.RED)));
            return true;
        }
        WebServerManager manager = plugin.getWebServerManager();
        if (manager == null) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Web server is unavailable.", NamedTextColor.RED)));
            return true;
        }
        String messageId = args[0].trim();
        boolean removed = manager.getChatHistoryBuffer().removeMessageById(messageId);

        // The same frame handleRedactMessage sends, so pages that still show the message drop it.
        JsonObject del = new JsonObject();
        del.addProperty("type", "delete_message");
        del.addProperty("messageId", messageId);
        del.addProperty("id", messageId);
        manager.broadcast(del.toString());

        if (removed) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Redacted message " + messageId + ".", NamedTextColor.GREEN)));
        } else {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("No message " + messageId + " in the chat history; open pages were still told to delete it.", NamedTextColor.YELLOW)));
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1 && plugin.getWebServerManager() != null) {
            List<String> ids = new ArrayList<>();
            for (WebServerManager.ChatMessage msg : plugin.getWebServerManager().getChatHistorySnapshot()) {
                ids.add(msg.id());
            }
            return WebChatCommand.filterMatches(ids, args[0]);
        }
        return Collections.emptyList();
    }
}
