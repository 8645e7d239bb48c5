/*
 * Fetches a release JAR over HTTP into a staging folder, retrying failed attempts and verifying
 * the result before it takes the target name. download first reuses a file already at the target
 * name if it passes the hash or JAR check; otherwise it prunes other plugin JARs and starts
 * attempt 1. Each attempt streams the body into a sibling .tmp file while hashing it with SHA-256,
 * then checks size, JAR structure and the expected hash, and finally moves the temp file onto the
 * target name. A failure deletes the temp file and then either schedules the next attempt or
 * completes the shared future with a failed result; every completion path runs onFinished first.
 */
package com.github.dordario.simplewebchat.services;

import com.github.dordario.simplewebchat.util.FileIntegrityValidator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Instances keep only final settings; all per-download state travels in DownloadContext and the
 * method parameters.
 */
public class UpdateDownloader {
    public static final int DEFAULT_MAX_ATTEMPTS = 3;
    public static final long DEFAULT_RETRY_DELAY_MS = 1000L;
    private final HttpClient httpClient;
    /**
     * Total attempts including the first: attempt n retries only while n < maxAttempts, so a value
     * of 1 or less never retries.
     */
    private final int maxAttempts;
    /**
     * Pause before each retry; zero or negative starts the next attempt immediately on the current
     * thread.
     */
    private final long retryDelayMs;
    /**
     * May be null; every log call checks it first.
     */
    private final Logger logger;

    public UpdateDownloader(HttpClient httpClient, int maxAttempts, long retryDelayMs, Logger logger) {
        this.httpClient = httpClient;
        this.maxAttempts = maxAttempts;
        this.retryDelayMs = retryDelayMs;
        this.logger = logger;
    }

    /**
     * Inputs for one download: expectedHash may be null or blank, which skips the hash comparison;
     * updateFolder is not created here; currentVersion only feeds the User-Agent header and
     * releasePageUrl only appears in failure messages.
     */
    public record DownloadContext(
            String downloadUrl,
            String releaseFileName,
            String latestVersion,
            String expectedHash,
            File updateFolder,
            String releasePageUrl,
            String currentVersion
    ) {}

    /**
     * The callback, if non-null, receives the same DownloadResult that completes the returned
     * future.
     */
    public CompletableFuture<UpdateService.DownloadResult> download(DownloadContext ctx, Consumer<UpdateService.DownloadResult> callback, Runnable onFinished) {
        File targetFile = new File(ctx.updateFolder(), ctx.releaseFileName());
        // A non-empty file at the target name is reused if it passes the hash check, or the JAR
        // structure check when no hash is known; a zero-length file falls through to a fresh
        // download.
        if (targetFile.exists() && targetFile.isFile() && targetFile.length() > 0) {
            boolean valid = ctx.expectedHash() != null && !ctx.expectedHash().isBlank()
                    ? FileIntegrityValidator.verifyFileHash(targetFile, ctx.expectedHash())
                    : FileIntegrityValidator.isValidJarFile(targetFile);
            if (valid) {
                // onFinished runs before the callback, the same order used by every other
                // completion path.
                if (onFinished != null) onFinished.run();
                UpdateService.DownloadResult res = new UpdateService.DownloadResult(true, ctx.releaseFileName(), "Update v" + ctx.latestVersion() + " is already staged in the update folder.");
                if (callback != null) callback.accept(res);
                return CompletableFuture.completedFuture(res);
            } else {
                // A stale or corrupt file is deleted so the new download can take its name.
                cleanUpFile(targetFile);
            }
        }

        // Removes other plugin JARs and .tmp files from the folder, including a leftover
        // releaseFileName + .tmp when that name carries the plugin prefix.
        pruneObsoleteStagedJars(ctx.updateFolder(), ctx.releaseFileName());

        // Bytes land in a sibling file first, e.g. release.jar is written as release.jar.tmp, so
        // the target name is written only after verification.
        File tempFile = new File(ctx.updateFolder(), ctx.releaseFileName() + ".tmp");
        CompletableFuture<UpdateService.DownloadResult> future = new CompletableFuture<>();
        // Registered before any attempt starts, so the callback fires once, when the final outcome
        // completes the future.
        if (callback != null) future.thenAccept(callback);

        // Attempts are numbered from 1; retries reuse the same future and file paths.
        executeDownloadAttempt(1, ctx, targetFile, tempFile, future, onFinished);
        return future;
    }

    /**
     * Runs one attempt asynchronously and never returns a result itself; on failure it either
     * chains to the next attempt through scheduleRetry or ends the download through failDownload.
     */
    private void executeDownloadAttempt(int attempt, DownloadContext ctx, File targetFile, File tempFile, CompletableFuture<UpdateService.DownloadResult> future, Runnable onFinished) {
        HttpRequest downloadReq;
        try {
            // URI.create throws on a malformed URL; this ends the download without a retry, since
            // every attempt would build the same request.
            downloadReq = HttpRequest.newBuilder()
                    .uri(URI.create(ctx.downloadUrl()))
                    .timeout(Duration.ofSeconds(30))
                    .header("User-Agent", "SimpleWebChat/" + ctx.currentVersion())
                    .GET()
                    .build();
        } catch (Exception e) {
            cleanUpFile(tempFile);
            if (onFinished != null) onFinished.run();
            future.complete(new UpdateService.DownloadResult(false, ctx.releaseFileName(), "Invalid download URL: " + e.getMessage()));
            return;
        }

        // The body arrives as a stream, so the file is never held whole in memory; thenAcceptAsync
        // without an executor runs the handler on the common fork-join pool.
        httpClient.sendAsync(downloadReq, HttpResponse.BodyHandlers.ofInputStream())
                .thenAcceptAsync(response -> {
                    // Any status other than 200 is a failed attempt, including other 2xx codes;
                    // its unread body is closed so the connection is let go.
                    if (response.statusCode() != 200) {
                        try { response.body().close(); } catch (Exception ignored) {}
                        cleanUpFile(tempFile);
                        if (attempt < maxAttempts) {
                            scheduleRetry(attempt, ctx, targetFile, tempFile, future, "HTTP " + response.statusCode(), onFinished);
                        } else {
                            failDownload(future, ctx, "Download failed with HTTP " + response.statusCode() + " after " + maxAttempts + " attempts. Please download manually from Hangar: " + ctx.releasePageUrl(), onFinished);
                        }
                        return;
                    }

                    long totalBytes = 0;
                    MessageDigest digest;
                    try {
                        // SHA-256 is required on every Java platform; a failure here still ends
                        // the download at once, since another attempt would not change it.
                        digest = MessageDigest.getInstance("SHA-256");
                    } catch (Exception e) {
                        failDownload(future, ctx, "SHA-256 algorithm not available: " + e.getMessage(), onFinished);
                        return;
                    }

                    // try-with-resources closes both streams before the file is inspected, so the
                    // JAR check below sees the complete file.
                    try (InputStream in = response.body();
                         FileOutputStream out = new FileOutputStream(tempFile)) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                            // The digest takes the same buffer slice that was written, so the hash
                            // covers exactly the bytes on disk without rereading the file.
                            digest.update(buffer, 0, bytesRead);
                            totalBytes += bytesRead;
                        }
                    } catch (Exception e) {
                        cleanUpFile(tempFile);
                        if (attempt < maxAttempts) {
                            scheduleRetry(attempt, ctx, targetFile, tempFile, future, e.getMessage(), onFinished);
                        } else {
                            failDownload(future, ctx, "Failed to save update file after " + maxAttempts + " attempts: " + e.getMessage() + ". Please download manually from Hangar: " + ctx.releasePageUrl(), onFinished);
                        }
                        return;
                    }

                    // A 200 response with an empty body is a retryable failure.
                    if (totalBytes == 0) {
                        cleanUpFile(tempFile);
                        if (attempt < maxAttempts) {
                            scheduleRetry(attempt, ctx, targetFile, tempFile, future, "Downloaded file was empty", onFinished);
                        } else {
                            failDownload(future, ctx, "Downloaded file was empty after " + maxAttempts + " attempts. Please download manually from Hangar: " + ctx.releasePageUrl(), onFinished);
                        }
                        return;
                    }

                    // Structure is checked before the hash, so a non-archive body fails here even
                    // when no hash is known.
                    if (!FileIntegrityValidator.isValidJarFile(tempFile)) {
                        cleanUpFile(tempFile);
                        if (attempt < maxAttempts) {
                            scheduleRetry(attempt, ctx, targetFile, tempFile, future, "Invalid JAR archive structure", onFinished);
                        } else {
                            failDownload(future, ctx, "Downloaded file is not a valid JAR archive after " + maxAttempts + " attempts. Please download manually from Hangar: " + ctx.releasePageUrl(), onFinished);
                        }
                        return;
                    }

                    // HexFormat.of() gives lowercase hex; the comparison below ignores case and
                    // trims the expected value, so an uppercase hash with trailing spaces still
                    // matches.
                    String actualHash = HexFormat.of().formatHex(digest.digest());
                    // Without an expected hash this check is skipped and the download rests on the
                    // JAR check alone.
                    if (ctx.expectedHash() != null && !ctx.expectedHash().isBlank() &&
                            !actualHash.equalsIgnoreCase(ctx.expectedHash().trim())) {
                        cleanUpFile(tempFile);
                        if (logger != null) {
                            logger.warning("[SimpleWebChat] Update download attempt " + attempt + " of " + maxAttempts + " failed integrity check (SHA-256 mismatch). Expected: " + ctx.expectedHash() + ", actual: " + actualHash);
                        }
                        if (attempt < maxAttempts) {
                            scheduleRetry(attempt, ctx, targetFile, tempFile, future, "SHA-256 hash mismatch", onFinished);
                        } else {
                            failDownload(future, ctx, "File integrity check failed: SHA-256 hash mismatch after " + maxAttempts + " attempts. Expected: " + ctx.expectedHash() + ", computed: " + actualHash + ". Staging aborted. Please download manually from Hangar: " + ctx.releasePageUrl(), onFinished);
                        }
                        return;
                    }

                    try {
                        // ATOMIC_MOVE throws when the file system cannot move atomically; the
                        // fallback then does a plain replacing move.
                        Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    } catch (Exception atomicEx) {
                        try {
                            Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        } catch (Exception moveEx) {
                            cleanUpFile(tempFile);
                            // A failed move ends the download without a retry.
                            failDownload(future, ctx, "Failed to move update file to destination: " + moveEx.getMessage(), onFinished);
                            return;
                        }
                    }

                    // Success path: onFinished, log, then complete, matching the order of the
                    // failure paths.
                    if (onFinished != null) onFinished.run();
                    if (logger != null) {
                        logger.info("[SimpleWebChat] Update v" + ctx.latestVersion() + " (SHA-256: " + actualHash + ") verified and staged to " + targetFile.getName() + " in the update folder. It will take effect on next server restart.");
                    }
                    future.complete(new UpdateService.DownloadResult(true, ctx.releaseFileName(), "Update v" + ctx.latestVersion() + " staged successfully (SHA-256 verified)."));

                })
                .exceptionally(ex -> {
                    cleanUpFile(tempFile);
                    if (attempt < maxAttempts) {
                        scheduleRetry(attempt, ctx, targetFile, tempFile, future, ex.getMessage(), onFinished);
                    } else {
                        failDownload(future, ctx, "Network error during download after " + maxAttempts + " attempts: " + ex.getMessage() + ". Please download manually from Hangar: " + ctx.releasePageUrl(), onFinished);
                    }
                    // Returning null only satisfies the Void stage type; the outcome reaches
                    // callers through future.
                    return null;
                });
    }

    /**
     * Called only after the failed attempt deleted its temp file; e.g. a failure on attempt 2 of 3
     * logs Retrying (3/3) and runs attempt 3.
     */
    private void scheduleRetry(int currentAttempt, DownloadContext ctx, File targetFile, File tempFile, CompletableFuture<UpdateService.DownloadResult> future, String reason, Runnable onFinished) {
        if (logger != null) {
            logger.warning("[SimpleWebChat] Update download attempt " + currentAttempt + " failed (" + reason + "). Retrying (" + (currentAttempt + 1) + "/" + maxAttempts + ")...");
        }
        // With no delay the next attempt runs on the current thread as a nested call; otherwise
        // delayedExecutor runs it on the common pool after retryDelayMs.
        if (retryDelayMs <= 0) {
            executeDownloadAttempt(currentAttempt + 1, ctx, targetFile, tempFile, future, onFinished);
        } else {
            CompletableFuture.runAsync(
                    () -> executeDownloadAttempt(currentAttempt + 1, ctx, targetFile, tempFile, future, onFinished),
                    CompletableFuture.delayedExecutor(retryDelayMs, TimeUnit.MILLISECONDS)
            );
        }
    }

    /**
     * Single exit for failed downloads: runs onFinished, logs the message, then completes the
     * future with a failed result.
     */
    private void failDownload(CompletableFuture<UpdateService.DownloadResult> future, DownloadContext ctx, String message, Runnable onFinished) {
        if (onFinished != null) onFinished.run();
        if (logger != null) {
            logger.warning("[SimpleWebChat] " + message);
        }
        future.complete(new UpdateService.DownloadResult(false, ctx.releaseFileName(), message));
    }

    /**
     * Best-effort delete: a false return or an exception is ignored, so a file left behind goes
     * unreported.
     */
    private static void cleanUpFile(File file) {
        if (file != null && file.exists()) {
            try {
                file.delete();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Static so callers can prune without a downloader; a null or missing folder is a no-op.
     */
    public static void pruneObsoleteStagedJars(File updateFolder, String currentTargetFileName) {
        if (updateFolder == null || !updateFolder.exists()) {
            return;
        }
        try {
            File[] files = updateFolder.listFiles((dir, name) -> {
                // Matching ignores case; e.g. with target simplewebchat-b.jar, SimpleWebChat-a.JAR
                // and simplewebchat-b.jar.tmp are deleted while simplewebchat-b.jar and
                // other-plugin.jar stay.
                String lower = name.toLowerCase();
                boolean isSimpleWebChat = lower.startsWith("simplewebchat-") || lower.startsWith("simple-web-chat-");
                boolean isJarOrTmp = lower.endsWith(".jar") || lower.endsWith(".tmp");
                return isSimpleWebChat && isJarOrTmp && !name.equalsIgnoreCase(currentTargetFileName);
            });
            // listFiles returns null on an I/O error; delete results and any exception are
            // ignored, so pruning problems never stop the download.
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        } catch (Exception ignored) {}
    }
}
