/*
 * Tells admins about an available plugin update shortly after they join. Both config flags must be
 * on and the player must hold the admin permission or be op. A task is then scheduled with a
 * 40-tick delay. When it runs, it checks that the player is still online and the update is still
 * available, then sends one of three messages: already staged, currently downloading, or available
 * with clickable links. The links run "/swc update download" or open the release page. The
 * listener only reads UpdateService state, and any download starts through that command.
 */
package com.github.dordario.simplewebchat.listeners;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.WebChatCommand;
import com.github.dordario.simplewebchat.services.UpdateService;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class UpdateNotificationListener implements Listener {
    private final SimpleWebChat plugin;

    public UpdateNotificationListener(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Both config flags are checked first because they are the cheapest way to skip the event
        // entirely.
        if (!plugin.isUpdatesEnabled() || !plugin.isUpdateNotifyAdmins()) return;
        
        Player player = event.getPlayer();
        // Either the admin permission or op status qualifies.
        if (!player.hasPermission(WebChatCommand.ADMIN_PERMISSION) && !player.isOp()) {
            return;
        }

        UpdateService updateService = plugin.getUpdateService();
        
        // The early check stops a task from being queued when there is nothing to announce. The
        // captured updateService is the same instance the delayed task later reads.
        if (updateService == null || !updateService.isUpdateAvailable()) {
            return;
        }

        // Notify after a short delay
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player may leave during the delay, so the task exits instead of messaging a
            // player who is no longer online.
            if (!player.isOnline()) return;
            
            // Re-verify update is still available
            if (!updateService.isUpdateAvailable()) return;

            String version = updateService.getLatestVersion();
            // Because of short-circuit evaluation, checkIfAlreadyStaged is only called when
            // isDownloaded is false.
            boolean isStaged = updateService.isDownloaded() || updateService.checkIfAlreadyStaged();
            boolean isDownloading = updateService.isDownloading();

            // Staged is tested before downloading, so an update that counts as both is always
            // reported as staged.
            if (isStaged) {
                Component stagedMsg = WebChatCommand.PREFIX
                    .append(Component.text("Update ", NamedTextColor.YELLOW))
                    .append(Component.text("v" + version, NamedTextColor.GREEN, TextDecoration.BOLD))
                    .append(Component.text(" is staged in ", NamedTextColor.YELLOW))
                    .append(Component.text("plugins/update/", NamedTextColor.WHITE))
                    .append(Component.text(" and will apply on the next server restart.", NamedTextColor.YELLOW));
                player.sendMessage(stagedMsg);
            } else if (isDownloading) {
                Component downloadingMsg = WebChatCommand.PREFIX
                    .append(Component.text("Update ", NamedTextColor.YELLOW))
                    .append(Component.text("v" + version, NamedTextColor.GREEN, TextDecoration.BOLD))
                    .append(Component.text(" is currently downloading into ", NamedTextColor.YELLOW))
                    .append(Component.text("plugins/update/...", NamedTextColor.WHITE));
                player.sendMessage(downloadingMsg);
            } else {
                // Not downloaded yet, show interactive install message
                TextComponent viewBtn = Component.text("[View on Hangar]", NamedTextColor.AQUA, TextDecoration.UNDERLINED)
                    .hoverEvent(HoverEvent.showText(Component.text("Click to view release on Hangar", NamedTextColor.GRAY)))
                    .clickEvent(ClickEvent.openUrl(updateService.getReleasePageUrl()));

                // viewBtn is built before this branch because both the link-only and the install
                // variants use it.
                Component alertMsg = WebChatCommand.PREFIX
                    .append(Component.text("Update ", NamedTextColor.YELLOW))
                    .append(Component.text("v" + version, NamedTextColor.GREEN, TextDecoration.BOLD))
                    .append(Component.text(" is available! ", NamedTextColor.YELLOW));

                // Install links appear only when a non-blank download URL exists, and otherwise
                // only the release page link is shown.
                if (updateService.getDownloadUrl() != null && !updateService.getDownloadUrl().isBlank()) {
                    // Both the underlined command text and this button run the same command. A
                    // runCommand click sends the command as the clicking player, so that player's
                    // own permissions apply.
                    TextComponent installBtn = Component.text("[Click to Install]", NamedTextColor.GREEN, TextDecoration.BOLD)
                        .hoverEvent(HoverEvent.showText(Component.text("Click to stage update into plugins/update/", NamedTextColor.GRAY)))
                        .clickEvent(ClickEvent.runCommand("/swc update download"));

                    // Adventure components are immutable and append returns a new component, so
                    // the result must be reassigned to alertMsg.
                    alertMsg = alertMsg
                        .append(Component.text("Run ", NamedTextColor.YELLOW))
                        .append(Component.text("/swc update download", NamedTextColor.AQUA, TextDecoration.UNDERLINED)
                            .hoverEvent(HoverEvent.showText(Component.text("Click to run /swc update download", NamedTextColor.GRAY)))
                            .clickEvent(ClickEvent.runCommand("/swc update download")))
                        .append(Component.text(" or ", NamedTextColor.YELLOW))
                        .append(installBtn)
                        .append(Component.text(" | ", NamedTextColor.DARK_GRAY))
                        .append(viewBtn);
                } else {
                    alertMsg = alertMsg.append(viewBtn);
                }

                // Exactly one of the three messages is sent per join, and this is the only one
                // that carries clickable actions.
                player.sendMessage(alertMsg);
            }
        }, 40L); // 2 seconds delay
    }
}
