/*
 * Implements the update subcommand, which reports, checks for or stages a plugin update through an
 * UpdateService. execute resolves the service fresh on every call and dispatches to one of three
 * handlers, defaulting to status when no argument is given. The check and download handlers start
 * asynchronous work on the service and reply to the sender from its callbacks. Players get
 * clickable run-command and open-URL components, while other senders such as the console get plain
 * text with the command written without a leading slash. The version and service lookups are held
 * as suppliers so they can be swapped out through the second constructor.
 */
package com.github.dordario.simplewebchat.commands.subcommands;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.SubCommand;
import com.github.dordario.simplewebchat.commands.WebChatCommand;
import com.github.dordario.simplewebchat.services.UpdateService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UpdateCommand implements SubCommand {

    private final SimpleWebChat plugin;
    private final Supplier<UpdateService> updateServiceSupplier;
    private final Supplier<String> currentVersionSupplier;

    /**
     * The default suppliers are lambdas rather than captured values, so each call rereads the
     * plugin's current update service and version; a service set up after this command was built
     * is still found. A null plugin yields a null service and the version "unknown".
     */
    public UpdateCommand(SimpleWebChat plugin) {
        this(
                plugin,
                () -> plugin != null ? plugin.getUpdateService() : null,
                () -> plugin != null && plugin.getDescription() != null
                        ? plugin.getDescription().getVersion()
                        : "unknown"
        );
    }

    /**
     * Either supplier may be null; execute and handleStatus then fall back to reading the plugin
     * directly, with the same null guards as the default constructor.
     */
    public UpdateCommand(SimpleWebChat plugin, Supplier<UpdateService> updateServiceSupplier, Supplier<String> currentVersionSupplier) {
        this.plugin = plugin;
        this.updateServiceSupplier = updateServiceSupplier;
        this.currentVersionSupplier = currentVersionSupplier;
    }

    @Override
    public String getName() {
        return "update";
    }

    @Override
    public String getPermission() {
        return WebChatCommand.ADMIN_PERMISSION;
    }

    @Override
    public String getDescription() {
        return "Check update status, query Hangar, or stage downloads";
    }

    @Override
    public String getUsage() {
        return "/webchat update [status|check|download]";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // A null service, whether from the supplier or the fallback, stops the command with an
        // error before any subcommand runs, so the handlers below can assume um is non-null.
        UpdateService um = updateServiceSupplier != null
                ? updateServiceSupplier.get()
                : (plugin != null ? plugin.getUpdateService() : null);
        if (um == null) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Update service is not initialized.", NamedTextColor.RED)));
            return true;
        }

        // Lowercasing makes "Check" or "STATUS" match the switch. An unknown word falls to the
        // default branch and shows the usage text, and execute still returns true.
        String sub = args.length > 0 ? args[0].toLowerCase() : "status";

        switch (sub) {
            case "status" -> handleStatus(sender, um);
            case "check" -> handleCheck(sender, um);
            case "download" -> handleDownload(sender, um);
            default -> sender.sendMessage(WebChatCommand.PREFIX.append(
                    Component.text("Unknown update subcommand. Usage: " + getUsage(), NamedTextColor.RED)));
        }
        return true;
    }

    private void handleStatus(CommandSender sender, UpdateService um) {
        String currentVersion = currentVersionSupplier != null
                ? currentVersionSupplier.get()
                : (plugin != null && plugin.getDescription() != null ? plugin.getDescription().getVersion() : "unknown");
        // Before any check has stored a latest version, the text "Not checked" is shown in its
        // place.
        String latestVersion = um.getLatestVersion() != null ? um.getLatestVersion() : "Not checked";
        boolean updateAvailable = um.isUpdateAvailable();
        // Staging counts as done if the service's downloaded flag is set or checkIfAlreadyStaged
        // reports true. The second call covers a file already present that this service instance
        // did not download itself.
        boolean isStaged = um.isDownloaded() || um.checkIfAlreadyStaged();

        sender.sendMessage(Component.text("----------------- ", NamedTextColor.DARK_GRAY)
                .append(Component.text("SimpleWebChat Updates", NamedTextColor.AQUA, TextDecoration.BOLD))
                .append(Component.text(" -----------------", NamedTextColor.DARK_GRAY)));

        sender.sendMessage(Component.text("Current Version: ", NamedTextColor.GRAY)
                .append(Component.text("v" + currentVersion, NamedTextColor.WHITE)));

        // A "v" prefix is added only to a stored version that lacks one, so "v1.2" and "1.2" both
        // display as "v1.2" and "Not checked" stays bare. The value turns green only when an
        // update is available.
        sender.sendMessage(Component.text("Latest on Hangar: ", NamedTextColor.GRAY)
                .append(Component.text(um.getLatestVersion() == null || latestVersion.startsWith("v") ? latestVersion : "v" + latestVersion,
                        updateAvailable ? NamedTextColor.GREEN : NamedTextColor.WHITE)));

        sender.sendMessage(Component.text("Status: ", NamedTextColor.GRAY)
                .append(updateAvailable
                        ? Component.text("Update Available", NamedTextColor.GOLD, TextDecoration.BOLD)
                        : Component.text("Up to date", NamedTextColor.GREEN)));

        sender.sendMessage(Component.text("Staged for Restart: ", NamedTextColor.GRAY)
                .append(isStaged
                        ? Component.text("Yes (in plugins/update/)", NamedTextColor.GREEN)
                        : Component.text("No", NamedTextColor.GRAY)));

        // Install prompts appear only when there is something to stage: an update is available and
        // nothing is staged yet.
        if (updateAvailable && !isStaged) {
            // Only players can click chat components, so they get buttons that run "/swc update
            // download" or open the release page URL from the service.
            if (sender instanceof Player) {
                Component downloadBtn = Component.text("[Click to Install]", NamedTextColor.GREEN, TextDecoration.BOLD)
                        .hoverEvent(HoverEvent.showText(Component.text("Click to stage update into plugins/update/", NamedTextColor.GRAY)))
                        .clickEvent(ClickEvent.runCommand("/swc update download"));

                Component viewBtn = Component.text("[View on Hangar]", NamedTextColor.AQUA, TextDecoration.UNDERLINED)
                        .hoverEvent(HoverEvent.showText(Component.text("Click to view release on Hangar", NamedTextColor.GRAY)))
                        .clickEvent(ClickEvent.openUrl(um.getReleasePageUrl()));

                Component actionLine = Component.text("Run ", NamedTextColor.YELLOW)
                        .append(Component.text("/swc update download", NamedTextColor.AQUA, TextDecoration.UNDERLINED)
                                .hoverEvent(HoverEvent.showText(Component.text("Click to run /swc update download", NamedTextColor.GRAY)))
                                .clickEvent(ClickEvent.runCommand("/swc update download")))
                        .append(Component.text(" or ", NamedTextColor.YELLOW))
                        .append(downloadBtn)
                        .append(Component.text(" | ", NamedTextColor.DARK_GRAY))
                        .append(viewBtn);
                sender.sendMessage(actionLine);
            } else {
                // The console form omits the leading slash because console input does not take
                // one.
                sender.sendMessage(Component.text("Run ", NamedTextColor.YELLOW)
                        .append(Component.text("swc update download", NamedTextColor.AQUA, TextDecoration.BOLD))
                        .append(Component.text(" to download and stage the update.", NamedTextColor.YELLOW)));
            }
        }

        sender.sendMessage(Component.text("-----------------------------------------------------", NamedTextColor.DARK_GRAY));
    }

    /**
     * The "Checking" notice is sent at once, because the result arrives later through the future's
     * thenAccept callback; execute has already returned by then.
     */
    private void handleCheck(CommandSender sender, UpdateService um) {
        sender.sendMessage(WebChatCommand.PREFIX.append(
                Component.text("Checking Hangar for SimpleWebChat releases...", NamedTextColor.YELLOW)));

        um.checkForUpdates().thenAccept(result -> {
            if (result.updateAvailable()) {
                Component alert = WebChatCommand.PREFIX
                        .append(Component.text("Update ", NamedTextColor.YELLOW))
                        .append(Component.text("v" + result.latestVersion(), NamedTextColor.GREEN, TextDecoration.BOLD))
                        .append(Component.text(" is available! ", NamedTextColor.YELLOW));

                // The download URL is read inside the callback, after the check has completed.
                // Without a URL, only the release page link is offered, since the download command
                // would refuse with the same advice.
                if (um.getDownloadUrl() == null || um.getDownloadUrl().isBlank()) {
                    alert = alert.append(Component.text("View release: ", NamedTextColor.YELLOW))
                            .append(Component.text(um.getReleasePageUrl(), NamedTextColor.AQUA, TextDecoration.UNDERLINED)
                                    .clickEvent(ClickEvent.openUrl(um.getReleasePageUrl())));
                } else {
                    // Players get the same clickable run and view buttons as in the status view.
                    // Other senders get a one-line hint instead.
                    if (sender instanceof Player) {
                        Component downloadBtn = Component.text("[Click to Install]", NamedTextColor.GREEN, TextDecoration.BOLD)
                                .hoverEvent(HoverEvent.showText(Component.text("Click to stage update into plugins/update/", NamedTextColor.GRAY)))
                                .clickEvent(ClickEvent.runCommand("/swc update download"));

                        Component viewBtn = Component.text("[View on Hangar]", NamedTextColor.AQUA, TextDecoration.UNDERLINED)
                                .hoverEvent(HoverEvent.showText(Component.text("Click to view release on Hangar", NamedTextColor.GRAY)))
                                .clickEvent(ClickEvent.openUrl(um.getReleasePageUrl()));

                        alert = alert.append(Component.text("Run ", NamedTextColor.YELLOW))
                                .append(Component.text("/swc update download", NamedTextColor.AQUA, TextDecoration.UNDERLINED)
                                        .hoverEvent(HoverEvent.showText(Component.text("Click to run /swc update download", NamedTextColor.GRAY)))
                                        .clickEvent(ClickEvent.runCommand("/swc update download")))
                                .append(Component.text(" or ", NamedTextColor.YELLOW))
                                .append(downloadBtn)
                                .append(Component.text(" | ", NamedTextColor.DARK_GRAY))
                                .append(viewBtn);
                    } else {
                        alert = alert.append(Component.text("Run 'swc update download' to stage it.", NamedTextColor.YELLOW));
                    }
                }
                sender.sendMessage(alert);
            } else {
                // When no update is reported, success tells a true up-to-date result apart from a
                // failed check. For a failed check, the result's own message is shown in gray.
                if (result.success()) {
                    sender.sendMessage(WebChatCommand.PREFIX.append(
                            Component.text("SimpleWebChat is up to date (running v" + result.currentVersion() + ").", NamedTextColor.GREEN)));
                } else {
                    sender.sendMessage(WebChatCommand.PREFIX.append(
                            Component.text(result.message(), NamedTextColor.GRAY)));
                }
            }
        });
    }

    /**
     * The guards run in a fixed order, and each one returns early, so at most one refusal message
     * is sent. A download starts only when an update is known, a URL exists, nothing is staged and
     * no download is running.
     */
    private void handleDownload(CommandSender sender, UpdateService um) {
        // While a check is still running, isUpdateAvailable can still be false, so the sender is
        // asked to wait rather than told there is no update.
        if (!um.isUpdateAvailable()) {
            if (um.isChecking()) {
                sender.sendMessage(WebChatCommand.PREFIX.append(
                        Component.text("An update check is currently in progress. Please wait a moment...", NamedTextColor.YELLOW)));
            } else {
                if (sender instanceof Player) {
                    sender.sendMessage(WebChatCommand.PREFIX.append(
                            Component.text("No update is currently available to download. Run ", NamedTextColor.GRAY))
                            .append(Component.text("/swc update check", NamedTextColor.AQUA)
                                    .clickEvent(ClickEvent.runCommand("/swc update check")))
                            .append(Component.text(" to re-check.", NamedTextColor.GRAY)));
                } else {
                    sender.sendMessage(WebChatCommand.PREFIX.append(
                            Component.text("No update is currently available to download. Run 'swc update check' to re-check.", NamedTextColor.GRAY)));
                }
            }
            return;
        }

        // An available update with no direct download URL cannot be staged. The release page is
        // offered for a manual download instead.
        if (um.getDownloadUrl() == null || um.getDownloadUrl().isBlank()) {
            sender.sendMessage(WebChatCommand.PREFIX
                    .append(Component.text("No direct Paper download URL found for v" + um.getLatestVersion() + ". Please download manually: ", NamedTextColor.RED))
                    .append(Component.text(um.getReleasePageUrl(), NamedTextColor.AQUA, TextDecoration.UNDERLINED)
                            .clickEvent(ClickEvent.openUrl(um.getReleasePageUrl()))));
            return;
        }

        // The already-staged test comes before the in-progress test, so a finished download is
        // reported as staged, not as busy.
        if (um.isDownloaded() || um.checkIfAlreadyStaged()) {
            sender.sendMessage(WebChatCommand.PREFIX.append(
                    Component.text("Update v" + um.getLatestVersion() + " is already staged in plugins/update/. It will apply on next restart.", NamedTextColor.GREEN)));
            return;
        }

        if (um.isDownloading()) {
            sender.sendMessage(WebChatCommand.PREFIX.append(
                    Component.text("An update download is already in progress...", NamedTextColor.YELLOW)));
            return;
        }

        // The notice is sent before downloadUpdate is called, because the outcome is only reported
        // later through the callback passed to it.
        sender.sendMessage(WebChatCommand.PREFIX.append(
                Component.text("Downloading update v" + um.getLatestVersion() + " from Hangar...", NamedTextColor.YELLOW)));

        // The callback reads getLatestVersion again when it fires, so the success message names
        // the version the service holds at completion time.
        um.downloadUpdate(result -> {
            if (result.success()) {
                sender.sendMessage(WebChatCommand.PREFIX.append(
                        Component.text("Update v" + um.getLatestVersion() + " staged successfully in plugins/update/! It will take effect on next server restart.", NamedTextColor.GREEN)));
            } else {
                sender.sendMessage(WebChatCommand.PREFIX.append(
                        Component.text("Download failed: " + result.message(), NamedTextColor.RED)));
                // The manual-download hint is sent only when the release page URL is non-null and
                // non-blank, so the fallback line never shows an empty link.
                if (um.getReleasePageUrl() != null && !um.getReleasePageUrl().isBlank()) {
                    sender.sendMessage(WebChatCommand.PREFIX
                            .append(Component.text("Download manually from Hangar: ", NamedTextColor.GRAY))
                            .append(Component.text(um.getReleasePageUrl(), NamedTextColor.AQUA, TextDecoration.UNDERLINED)
                                    .hoverEvent(HoverEvent.showText(Component.text("Click to open Hangar release page", NamedTextColor.GRAY)))
                                    .clickEvent(ClickEvent.openUrl(um.getReleasePageUrl()))));
                }
            }
        });
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            // Matching is a case-insensitive prefix test over the three fixed subcommands. For
            // example, "d" yields ["download"] and an empty string yields all three. No
            // suggestions are given past the first argument.
            String filter = args[0].toLowerCase();
            List<String> list = new ArrayList<>();
            for (String sub : List.of("status", "check", "download")) {
                if (sub.startsWith(filter)) {
                    list.add(sub);
                }
            }
            return list;
        }
        return List.of();
    }
}
