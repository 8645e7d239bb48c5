/*
 * Keeps the cached state of the latest Hangar release and drives the check-then-stage flow for
 * plugin updates. checkForUpdates asks HangarApiClient for the newest release and stores its
 * version, URL, file name and hash in volatile fields. It then checks whether that release is
 * already staged and may start an automatic download. downloadUpdate reads those cached fields to
 * build a DownloadContext, hands the work to UpdateDownloader and marks the release downloaded on
 * success. Two AtomicBoolean flags let only one check and one download run at a time.
 */
package com.github.dordario.simplewebchat.services;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.util.FileIntegrityValidator;

import java.io.File;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Auto-update checker and stager for SimpleWebChat.
 * Queries Hangar (PaperMC) for the latest release, verifies SHA-256 hashes
 * of downloaded files and stages them in the server's update folder.
 */
public class UpdateService {

    /**
     * Used when the constructor receives a null or blank slug.
     */
    public static final String DEFAULT_PROJECT_SLUG = "simple-web-chat";
    /**
     * Fallback release page used in messages when the constructor receives a null or blank page
     * URL.
     */
    public static final String DEFAULT_RELEASE_PAGE_URL = "https://hangar.papermc.io/ExampleDev/simple-web-chat";

    /**
     * Total number of download attempts (1 initial + 2 retries).
     */
    public static final int MAX_DOWNLOAD_ATTEMPTS = 3;

    /**
     * Default delay in milliseconds between download retry attempts.
     */
    public static final long DEFAULT_RETRY_DELAY_MS = 1000L;

    /**
     * May be null; every use checks it, and version, update folder and logging then fall back to
     * defaults.
     */
    private final SimpleWebChat plugin;
    private final HttpClient httpClient;
    private final String projectSlug;
    private final String releasePageUrl;
    /**
     * Passed to each UpdateDownloader; zero or less makes retries immediate.
     */
    private final long retryDelayMs;
    /**
     * Shares httpClient, so checks and downloads use the same timeout and redirect settings.
     */
    private final HangarApiClient hangarApiClient;

    /**
     * DTO representing the version check result.
     */
    public record CheckResult(
            boolean success,
            boolean updateAvailable,
            String latestVersion,
            String currentVersion,
            String message
    ) {}

    /**
     * DTO representing the download operation result.
     */
    public record DownloadResult(
            boolean success,
            String fileName,
            String message
    ) {}

    /**
     * Written by a check and read later by downloadUpdate and checkIfAlreadyStaged, which may run
     * on other threads; volatile makes each write visible to them.
     */
    private volatile String latestVersion = null;
    private volatile String downloadUrl = null;
    private volatile String releaseFileName = null;
    private volatile String expectedHash = null;
    /**
     * Cleared when a check finds no release, but the release fields above keep their previous
     * values then.
     */
    private volatile boolean updateAvailable = false;
    /**
     * True once the release is known to sit verified in the update folder, set by a successful
     * download or by checkIfAlreadyStaged.
     */
    private volatile boolean downloaded = false;
    /**
     * Wall-clock time of the last check that got any response, successful or not; 0 means none
     * yet.
     */
    private volatile long lastCheckedMs = 0L;

    /**
     * compareAndSet on these flags admits one check and one download at a time; a concurrent
     * caller gets an immediate in-progress result.
     */
    private final AtomicBoolean isChecking = new AtomicBoolean(false);
    private final AtomicBoolean isDownloading = new AtomicBoolean(false);

    /**
     * Default client: 5 second connect timeout, and Redirect.NORMAL follows redirects except from
     * HTTPS to HTTP.
     */
    public UpdateService(SimpleWebChat plugin) {
        this(plugin,
            HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build(),
            DEFAULT_PROJECT_SLUG,
            DEFAULT_RELEASE_PAGE_URL,
            DEFAULT_RETRY_DELAY_MS);
    }

    public UpdateService(SimpleWebChat plugin, HttpClient httpClient, String projectSlug, String releasePageUrl) {
        this(plugin, httpClient, projectSlug, releasePageUrl, DEFAULT_RETRY_DELAY_MS);
    }

    /**
     * A null client and a null or blank slug or page URL fall back to the defaults, so the shorter
     * constructors only fill in values.
     */
    public UpdateService(SimpleWebChat plugin, HttpClient httpClient, String projectSlug, String releasePageUrl, long retryDelayMs) {
        this.plugin = plugin;
        this.httpClient = httpClient != null ? httpClient : HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        this.projectSlug = (projectSlug != null && !projectSlug.isBlank()) ? projectSlug : DEFAULT_PROJECT_SLUG;
        this.releasePageUrl = (releasePageUrl != null && !releasePageUrl.isBlank()) ? releasePageUrl : DEFAULT_RELEASE_PAGE_URL;
        this.retryDelayMs = retryDelayMs;
        this.hangarApiClient = new HangarApiClient(this.httpClient);
    }

    /**
     * Asynchronously triggers a check for updates.
     */
    public CompletableFuture<CheckResult> checkForUpdates() {
        // Read before any early return so every CheckResult reports the running version.
        String currentVersion = getCurrentVersion();

        // Disabled checks return a failed result without touching the cached state or the
        // isChecking flag.
        if (plugin != null && !plugin.isUpdatesEnabled()) {
            return CompletableFuture.completedFuture(new CheckResult(
                    false, false, null, currentVersion, "Update checks are disabled in config.yml."
            ));
        }

        // A caller arriving during a check gets the currently cached values instead of waiting for
        // the running check.
        if (!isChecking.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(new CheckResult(
                    false, updateAvailable, latestVersion, currentVersion, "Update check already in progress."
            ));
        }

        return hangarApiClient.fetchLatestRelease(projectSlug, currentVersion)
            .thenApply(apiResponse -> {
                // Set for every response that arrives, even 404s and failures; a chain that fails
                // with an exception leaves it unchanged.
                lastCheckedMs = System.currentTimeMillis();
                
                // A 404 is logged only at fine level and leaves the cached release fields as they
                // were.
                if (apiResponse.statusCode() == 404) {
                    if (plugin != null && plugin.isEnabled()) {
                        plugin.getLogger().fine("[UpdateService] Project '" + projectSlug + "' returned 404 on Hangar. Skipped check.");
                    }
                    return new CheckResult(false, false, null, currentVersion, apiResponse.message());
                }
                
                if (!apiResponse.success()) {
                    if (plugin != null && plugin.isEnabled()) {
                        plugin.getLogger().fine("[UpdateService] " + apiResponse.message());
                    }
                    return new CheckResult(false, false, null, currentVersion, apiResponse.message());
                }

                // A successful check without a release clears availability and the downloaded
                // mark.
                if (apiResponse.release() == null) {
                    updateAvailable = false;
                    downloaded = false;
                    return new CheckResult(true, false, null, currentVersion, apiResponse.message());
                }

                HangarApiClient.HangarRelease release = apiResponse.release();
                // When the hash is null or blank, later staging checks fall back to the JAR
                // structure check.
                expectedHash = release.sha256();
                latestVersion = release.version();
                downloadUrl = release.downloadUrl();
                releaseFileName = release.fileName();
                updateAvailable = apiResponse.updateAvailable();
                
                return new CheckResult(true, apiResponse.updateAvailable(), release.version(), currentVersion, apiResponse.message());
            })
            .whenComplete((result, ex) -> {
                isChecking.set(false);
                if (result != null && result.updateAvailable()) {
                    // Refreshes downloaded from disk first, so a release already staged does not
                    // trigger a second download.
                    checkIfAlreadyStaged();
                    if (plugin != null && plugin.isEnabled()) {
                        plugin.getLogger().info("[SimpleWebChat] Update v" + result.latestVersion() + " is available on Hangar: " + this.releasePageUrl);
                    }
                    // The automatic download passes no callback; its result only updates
                    // downloaded and the log.
                    if (plugin != null && plugin.isEnabled() && plugin.isUpdateAutoDownload() && !downloaded) {
                        downloadUpdate(null);
                    }
                }
            });
    }

    /**
     * Parses a Hangar response and updates the cached release fields.
     */
    public CheckResult parseHangarResponse(String jsonBody, String currentVersion) {
        // Same state updates as the asynchronous check but synchronous, with no 404 branch, no
        // isChecking guard and no lastCheckedMs update.
        HangarApiClient.ApiResponse apiResponse = hangarApiClient.parseResponse(jsonBody, currentVersion);
        
        if (!apiResponse.success()) {
            return new CheckResult(false, false, null, currentVersion, apiResponse.message());
        }

        if (apiResponse.release() == null) {
            updateAvailable = false;
            downloaded = false;
            return new CheckResult(true, false, null, currentVersion, apiResponse.message());
        }

        HangarApiClient.HangarRelease release = apiResponse.release();
        this.expectedHash = release.sha256();
        this.latestVersion = release.version();
        this.downloadUrl = release.downloadUrl();
        this.releaseFileName = release.fileName();
        this.updateAvailable = apiResponse.updateAvailable();

        return new CheckResult(true, apiResponse.updateAvailable(), release.version(), currentVersion, apiResponse.message());
    }

    /**
     * Scans the update folder to see if the target version is already downloaded.
     */
    public boolean checkIfAlreadyStaged() {
        // Returns true and sets downloaded only for a non-empty file that passes the hash check,
        // or the JAR check when no hash is cached; every other outcome sets downloaded to false.
        File updateFolder = getUpdateFolder();
        if (updateFolder == null || !updateFolder.exists()) {
            downloaded = false;
            return false;
        }

        // The exact cached release file name is tried first.
        if (releaseFileName != null) {
            File target = new File(updateFolder, releaseFileName);
            if (target.exists() && target.isFile() && target.length() > 0) {
                boolean valid = expectedHash != null && !expectedHash.isBlank()
                        ? FileIntegrityValidator.verifyFileHash(target, expectedHash)
                        : FileIntegrityValidator.isValidJarFile(target);
                if (valid) {
                    downloaded = true;
                    return true;
                } else {
                    // A file that fails verification is deleted; the delete result is ignored.
                    target.delete();
                }
            }
        }

        // Fallback: any plugin JAR whose lowercase name contains the version, e.g. version V
        // matches simple-web-chat-v.jar; each candidate must pass the same verification, and
        // failing ones are deleted.
        if (latestVersion != null) {
            File[] files = updateFolder.listFiles((dir, name) -> {
                String lower = name.toLowerCase();
                boolean isSimpleWebChat = lower.startsWith("simplewebchat-") || lower.startsWith("simple-web-chat-");
                return lower.endsWith(".jar") && isSimpleWebChat && lower.contains(latestVersion.toLowerCase());
            });
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isFile() && file.length() > 0) {
                        boolean valid = expectedHash != null && !expectedHash.isBlank()
                                ? FileIntegrityValidator.verifyFileHash(file, expectedHash)
                                : FileIntegrityValidator.isValidJarFile(file);
                        if (valid) {
                            downloaded = true;
                            return true;
                        } else {
                            file.delete();
                        }
                    }
                }
            }
        }

        downloaded = false;
        return false;
    }

    /**
     * Downloads the update file to the server's update staging directory.
     */
    public CompletableFuture<DownloadResult> downloadUpdate(Consumer<DownloadResult> callback) {
        // Guards run in this order, each returning a completed failure and calling the callback
        // synchronously: no update, no URL, a download already running, then folder problems.
        if (!updateAvailable) {
            DownloadResult res = new DownloadResult(false, null, "No update available to download.");
            if (callback != null) callback.accept(res);
            return CompletableFuture.completedFuture(res);
        }
        if (downloadUrl == null || downloadUrl.isBlank()) {
            DownloadResult res = new DownloadResult(false, null, "No direct Paper download URL found for this release. Please download manually from Hangar.");
            if (callback != null) callback.accept(res);
            return CompletableFuture.completedFuture(res);
        }

        // After this point every early return must clear isDownloading; once handed off,
        // UpdateDownloader clears it through onFinished.
        if (!isDownloading.compareAndSet(false, true)) {
            DownloadResult res = new DownloadResult(false, releaseFileName, "Download is already in progress.");
            if (callback != null) callback.accept(res);
            return CompletableFuture.completedFuture(res);
        }

        File updateFolder = getUpdateFolder();
        if (updateFolder == null) {
            isDownloading.set(false);
            DownloadResult res = new DownloadResult(false, releaseFileName, "Update folder could not be resolved.");
            if (callback != null) callback.accept(res);
            return CompletableFuture.completedFuture(res);
        }

        // mkdirs is needed here because UpdateDownloader writes into the folder without creating
        // it.
        if (!updateFolder.exists()) {
            if (!updateFolder.mkdirs()) {
                isDownloading.set(false);
                DownloadResult res = new DownloadResult(false, releaseFileName, "Failed to create update folder.");
                if (callback != null) callback.accept(res);
                return CompletableFuture.completedFuture(res);
            }
        }

        // Logging is dropped when the plugin is absent or disabled.
        Logger logger = (plugin != null && plugin.isEnabled()) ? plugin.getLogger() : null;
        // A fresh downloader per call, built from the current settings.
        UpdateDownloader downloader = new UpdateDownloader(httpClient, MAX_DOWNLOAD_ATTEMPTS, retryDelayMs, logger);
        // The context captures the cached fields now, so a check that finishes mid-download does
        // not change what this download fetches or verifies.
        UpdateDownloader.DownloadContext ctx = new UpdateDownloader.DownloadContext(
                downloadUrl,
                releaseFileName,
                latestVersion,
                expectedHash,
                updateFolder,
                releasePageUrl,
                getCurrentVersion()
        );

        // onFinished clears isDownloading before the result is delivered; a failed result leaves
        // downloaded unchanged.
        return downloader.download(ctx, callback, () -> isDownloading.set(false))
                .thenApply(res -> {
                    if (res.success()) {
                        this.downloaded = true;
                    }
                    return res;
                });
    }

    /**
     * Helper method to calculate the SHA-256 hash of a file.
     */
    public static String calculateSha256(File file) {
        // These static helpers delegate unchanged to FileIntegrityValidator.
        return FileIntegrityValidator.calculateSha256(file);
    }

    /**
     * Verifies the SHA-256 hash of a file against an expected value.
     */
    public static boolean verifyFileHash(File file, String expectedHash) {
        return FileIntegrityValidator.verifyFileHash(file, expectedHash);
    }

    /**
     * Checks whether a file is a valid JAR archive.
     */
    public static boolean isValidJarFile(File file) {
        return FileIntegrityValidator.isValidJarFile(file);
    }

    /**
     * Prefers the server's update folder; if that is null or its lookup throws, uses an update
     * directory beside the plugin's data folder, and without a plugin the relative path
     * plugins/update.
     */
    public File getUpdateFolder() {
        if (plugin != null) {
            try {
                if (plugin.getServer() != null) {
                    File folder = plugin.getServer().getUpdateFolderFile();
                    if (folder != null) {
                        return folder;
                    }
                }
            } catch (Exception ignored) {}
            if (plugin.getDataFolder() != null && plugin.getDataFolder().getParentFile() != null) {
                return new File(plugin.getDataFolder().getParentFile(), "update");
            }
        }
        return new File("plugins/update");
    }

    /**
     * Falls back to a fixed version string when there is no plugin or the description lookup
     * throws; the value goes to the Hangar client and the download User-Agent.
     */
    private String getCurrentVersion() {
        if (plugin != null) {
            try {
                return plugin.getDescription().getVersion();
            } catch (Exception e) {
                return "1.3.7";
            }
        }
        return "1.3.7";
    }

    /**
     * Plain reads of the volatile cache; values may change between calls while a check runs.
     */
    public String getLatestVersion() { return latestVersion; }
    public String getDownloadUrl() { return downloadUrl; }
    public String getReleaseFileName() { return releaseFileName; }
    public String getReleasePageUrl() { return releasePageUrl; }
    public String getExpectedHash() { return expectedHash; }
    public boolean isUpdateAvailable() { return updateAvailable; }
    public boolean isDownloaded() { return downloaded; }
    public long getLastCheckedMs() { return lastCheckedMs; }
    public boolean isChecking() { return isChecking.get(); }
    public boolean isDownloading() { return isDownloading.get(); }
}
