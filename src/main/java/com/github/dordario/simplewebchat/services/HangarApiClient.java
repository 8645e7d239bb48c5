/*
 * Asks the Hangar API for a project's newest Release-channel version and turns the reply into an
 * ApiResponse. fetchLatestRelease builds the request and sends it asynchronously on the injected
 * HttpClient. It maps non-200 statuses and network failures to failure responses, and passes a 200
 * body to parseResponse. parseResponse takes the version, download link, file name and SHA-256
 * from the Paper download entry and compares the version with SemVerComparator. sanitizeFileName
 * reduces the reported name to one plain .jar file name. Failures come back as ApiResponse values
 * with success false.
 */
package com.github.dordario.simplewebchat.services;

import com.github.dordario.simplewebchat.util.SemVerComparator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

public class HangarApiClient {
    
    /**
     * The system property simplewebchat.hangar-api, when set, replaces this template, for example
     * to point at a local stand-in. %s receives the slug unchanged. limit=1 with channel=Release asks for only the newest
     * release, which is why parseResponse reads only index 0.
     */
    public static final String HANGAR_API_TEMPLATE = "https://hangar.papermc.io/api/v1/projects/%s/versions?limit=1&channel=Release";

    /**
     * Every character sanitizeFileName removes, from the file name and from the fallback version.
     */
    private static final Pattern UNSAFE_FILE_NAME_CHARS = Pattern.compile("[^a-zA-Z0-9._-]");

    private final HttpClient httpClient;

    /**
     * downloadUrl and sha256 are null when the reply lacks them. fileName has always been through
     * sanitizeFileName and is never null.
     */
    public record HangarRelease(String version, String downloadUrl, String fileName, String sha256) {
    }

    /**
     * success means the check itself worked. updateAvailable is true only when
     * SemVerComparator.isNewer reports the remote version as newer. statusCode is 0 when no HTTP
     * reply was obtained, and 200 for every parse outcome.
     */
    public record ApiResponse(
        boolean success,
        boolean updateAvailable,
        HangarRelease release,
        int statusCode,
        String message
    ) {
    }

    public HangarApiClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * URI.create rejects a slug that makes the URL invalid, such as one containing a space. That
     * becomes an already-completed failure with status 0 instead of a thrown exception. The
     * request times out after five seconds.
     */
    public CompletableFuture<ApiResponse> fetchLatestRelease(String projectSlug, String currentVersion) {
        String apiUrl = String.format(System.getProperty("simplewebchat.hangar-api", HANGAR_API_TEMPLATE), projectSlug);
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl))
                    .timeout(Duration.ofSeconds(5))
                    .header("User-Agent", "SimpleWebChat/" + currentVersion)
                    .GET()
                    .build();
        } catch (Exception e) {
            return CompletableFuture.completedFuture(new ApiResponse(
                false, false, null, 0, "Invalid update request URI: " + e.getMessage()
            ));
        }

        // A 404 gets its own message, and other non-200 statuses keep their code. exceptionally
        // turns any failure of the send or of this mapping stage into a status-0 network-error
        // response.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    int statusCode = response.statusCode();
                    if (statusCode == 404) {
                        return new ApiResponse(false, false, null, 404, "Hangar project or releases not found (HTTP 404).");
                    }
                    if (statusCode != 200) {
                        return new ApiResponse(false, false, null, statusCode, "Hangar API returned HTTP " + statusCode);
                    }

                    return parseResponse(response.body(), currentVersion);
                })
                .exceptionally(ex -> new ApiResponse(
                    false, false, null, 0, "Network error: " + ex.getMessage()
                ));
    }

    /**
     * Expects a top-level object with a "result" array; an empty array counts as a successful
     * check with no update. A missing "name", or a non-object element, throws and lands in the
     * catch, which reports a parse failure with status 200.
     */
    public ApiResponse parseResponse(String jsonBody, String currentVersion) {
        try {
            JsonObject root = JsonParser.parseString(jsonBody).getAsJsonObject();
            if (!root.has("result")) {
                return new ApiResponse(false, false, null, 200, "Missing 'result' array in response.");
            }

            JsonArray results = root.getAsJsonArray("result");
            if (results.isEmpty()) {
                return new ApiResponse(true, false, null, 200, "No releases found on Hangar.");
            }

            JsonObject latestObj = results.get(0).getAsJsonObject();
            String remoteVersion = latestObj.get("name").getAsString();

            String download = null;
            String fileName = null;
            String sha256 = null;

            // The Paper entry is looked up by exact key first, then case-insensitively.
            // downloadUrl wins over externalUrl, and sha256Hash over sha256. A JSON null is
            // skipped so the next candidate is tried.
            if (latestObj.has("downloads")) {
                JsonObject downloads = latestObj.getAsJsonObject("downloads");
                JsonObject paper = null;

                if (downloads.has("PAPER")) {
                    paper = downloads.getAsJsonObject("PAPER");
                } else {
                    for (String key : downloads.keySet()) {
                        if (key.equalsIgnoreCase("PAPER")) {
                            paper = downloads.getAsJsonObject(key);
                            break;
                        }
                    }
                }

                if (paper != null) {
                    if (paper.has("downloadUrl") && !paper.get("downloadUrl").isJsonNull()) {
                        download = paper.get("downloadUrl").getAsString();
                    } else if (paper.has("externalUrl") && !paper.get("externalUrl").isJsonNull()) {
                        download = paper.get("externalUrl").getAsString();
                    }

                    if (paper.has("fileInfo")) {
                        JsonElement fileInfoEl = paper.get("fileInfo");
                        if (fileInfoEl.isJsonObject()) {
                            JsonObject fileInfo = fileInfoEl.getAsJsonObject();
                            if (fileInfo.has("name") && !fileInfo.get("name").isJsonNull()) {
                                fileName = fileInfo.get("name").getAsString();
                            }
                            if (fileInfo.has("sha256Hash") && !fileInfo.get("sha256Hash").isJsonNull()) {
                                sha256 = fileInfo.get("sha256Hash").getAsString();
                            } else if (fileInfo.has("sha256") && !fileInfo.get("sha256").isJsonNull()) {
                                sha256 = fileInfo.get("sha256").getAsString();
                            }
                        }
                    }
                }
            }

            fileName = sanitizeFileName(fileName, remoteVersion);

            boolean isNewer = SemVerComparator.isNewer(remoteVersion, currentVersion);
            // The release is returned even when it is not newer, so callers see the remote version
            // either way.
            HangarRelease release = new HangarRelease(remoteVersion, download, fileName, sha256);

            if (isNewer) {
                return new ApiResponse(true, true, release, 200, "New version available: v" + remoteVersion);
            } else {
                return new ApiResponse(true, false, release, 200, "Plugin is up to date.");
            }

        } catch (Exception e) {
            return new ApiResponse(false, false, null, 200, "Failed to parse Hangar response: " + e.getMessage());
        }
    }

    /**
     * Keeps only the text after the last slash or backslash and deletes every character that is
     * not a letter, digit, dot, underscore or hyphen. It then appends ".jar" if no extension of
     * that name, in any case, is present. Example: "..\plugins/Web Chat!.JAR" becomes
     * "WebChat.JAR". A null or blank input, or a result that is blank, "." or "..", gives
     * "SimpleWebChat-<version>.jar", with "latest" when the version is null; the version loses the
     * same characters, so "1.0/../x" gives "SimpleWebChat-1.0..x.jar".
     */
    public static String sanitizeFileName(String fileName, String fallbackVersion) {
        String defaultName = "SimpleWebChat-" + (fallbackVersion != null ? UNSAFE_FILE_NAME_CHARS.matcher(fallbackVersion).replaceAll("") : "latest") + ".jar";
        if (fileName == null || fileName.isBlank()) {
            return defaultName;
        }

        String baseName = fileName.replace('\\', '/');
        int lastSlash = baseName.lastIndexOf('/');
        if (lastSlash != -1) {
            baseName = baseName.substring(lastSlash + 1);
        }

        baseName = UNSAFE_FILE_NAME_CHARS.matcher(baseName).replaceAll("");

        if (baseName.isBlank() || baseName.equals(".") || baseName.equals("..")) {
            return defaultName;
        }

        if (!baseName.toLowerCase().endsWith(".jar")) {
            baseName = baseName + ".jar";
        }

        return baseName;
    }
}
