/*
 * Copies the web chat page bundled in the plugin jar under web/ into the data folder's web/
 * directory, which WebServerManager serves. Every enable replaces the older copies, so an updated
 * jar brings its page with it.
 */
package com.github.dordario.simplewebchat.services;

import com.github.dordario.simplewebchat.SimpleWebChat;

import java.util.List;

public class WebAssetService {

    /**
     * The page and its script; the Content-Security-Policy forbids inline script, so the script
     * is a file of its own.
     */
    private static final List<String> ASSETS = List.of("web/index.html", "web/app.js");

    private final SimpleWebChat plugin;

    public WebAssetService(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    public void deployAssets() {
        for (String asset : ASSETS) {
            plugin.saveResource(asset, true);
        }
    }
}
