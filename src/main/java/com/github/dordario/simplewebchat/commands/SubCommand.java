/*
 * Declares the contract each web chat subcommand implements so the main command can register,
 * permission-check, run and tab-complete it.
 */
package com.github.dordario.simplewebchat.commands;

import java.util.List;

import org.bukkit.command.CommandSender;

public interface SubCommand {

    String getName();

    String getPermission();

    String getDescription();

    String getUsage();

    boolean execute(CommandSender sender, String[] args);

    List<String> tabComplete(CommandSender sender, String[] args);
}
