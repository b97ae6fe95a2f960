/*
 * Looks up a skin texture id for a GameProfile's name, downloads the PNG in the background from a
 * URL template, and registers it with the client's texture manager on the client thread.
 * getSkinTexture returns null until downloadSkin has registered the texture, and returns the id
 * after that, so callers ask again on each use. Both methods share concurrent sets that track each
 * id's state: LOADING while a download runs, READY once it is registered, FAILED after any error.
 * Two more sets keep the request and use log lines to one per id.
 */
package dev.ellevia.client;

import com.mojang.authlib.GameProfile;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3544;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WestorisSkinProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger("ws_autch_skins");
    /**
     * The %s slot receives the URL-encoded username; the system property ws_autch.skin_url
     * replaces the template and is read once, when the class loads.
     */
    private static final String SKIN_URL_TEMPLATE = System.getProperty("ws_autch.skin_url", "https://game-server.example/skins/%s.png");

    private static final Set<class_2960> READY_SKINS = ConcurrentHashMap.newKeySet();
    private static final Set<class_2960> LOADING_SKINS = ConcurrentHashMap.newKeySet();
    private static final Set<class_2960> FAILED_SKINS = ConcurrentHashMap.newKeySet();
    /**
     * These two sets only de-duplicate file log lines: add returns true only the first time an id
     * is seen.
     */
    private static final Set<class_2960> REQUEST_LOGGED_SKINS = ConcurrentHashMap.newKeySet();
    private static final Set<class_2960> USE_LOGGED_SKINS = ConcurrentHashMap.newKeySet();

    private WestorisSkinProvider() {
    }

    public static class_2960 getSkinTexture(GameProfile profile) {
        if (profile == null || profile.getName() == null || profile.getName().isBlank()) {
            return null;
        }

        // A name that is blank after class_3544.method_15440 also yields null, so no id or
        // download is created for it.
        String username = class_3544.method_15440(profile.getName());
        if (username == null || username.isBlank()) {
            return null;
        }

        class_2960 skinId = getSkinId(username);
        if (REQUEST_LOGGED_SKINS.add(skinId)) {
            ElleViaClient.skinFileLog("requested for " + username + ", id=" + skinId);
        }

        // LOADING_SKINS.add is tested last, so it runs only when the id is neither ready nor
        // failed. Because add returns false if another thread already inserted the id, at most one
        // download is scheduled per id, and a failed id is not requested again while the process
        // runs.
        if (!READY_SKINS.contains(skinId) && !FAILED_SKINS.contains(skinId) && LOADING_SKINS.add(skinId)) {
            // Encoding keeps names with spaces or reserved characters valid in the URL; for
            // example "a b" becomes "a+b".
            String skinUrl = SKIN_URL_TEMPLATE.formatted(URLEncoder.encode(username, StandardCharsets.UTF_8));
            LOGGER.info("WS Autch schedules Westoris skin download for {} at {}", username, skinUrl);
            ElleViaClient.skinFileLog("scheduled download for " + username + ", url=" + skinUrl);
            // The download runs on the executor from class_156.method_18349, so this call returns
            // at once and usually finds the id not yet ready.
            CompletableFuture.runAsync(() -> downloadSkin(username, skinId, skinUrl), class_156.method_18349());
        }

        // READY is checked again rather than inferred from the branch above, because a download
        // started by an earlier call may have finished by now.
        if (READY_SKINS.contains(skinId)) {
            if (USE_LOGGED_SKINS.add(skinId)) {
                ElleViaClient.skinFileLog("using Westoris skin for " + username + ", id=" + skinId);
            }
            return skinId;
        }
        return null;
    }

    /**
     * Every exit either hands the decoded image to the client thread, which moves the id from
     * LOADING to READY, or calls markFailed, which moves it to FAILED.
     */
    private static void downloadSkin(String username, class_2960 skinId, String skinUrl) {
        HttpURLConnection connection = null;
        class_1011 image = null;
        try {
            connection = (HttpURLConnection) new URL(skinUrl).openConnection();
            // A 5 s connect timeout and a 10 s read timeout limit how long a stalled server keeps
            // the id in LOADING.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", "WS-Autch-Client");

            int status = connection.getResponseCode();
            String contentType = connection.getContentType();
            int contentLength = connection.getContentLength();
            ElleViaClient.skinFileLog("http response for " + username + ": status=" + status
                    + ", contentType=" + contentType + ", contentLength=" + contentLength);
            // A status outside 200-299 marks the id failed without reading the body.
            if (status < 200 || status >= 300) {
                markFailed(username, skinId, "http status " + status);
                return;
            }

            try (InputStream input = connection.getInputStream()) {
                image = class_1011.method_4309(input);
            }
            // The image moves to loadedImage and image is cleared, so the catch block does not
            // close an image the texture now owns.
            class_1011 loadedImage = image;
            image = null;
            ElleViaClient.skinFileLog("decoded for " + username + ": " + loadedImage.method_4307() + "x" + loadedImage.method_4323());

            // Texture registration must happen on the client thread
            class_310 client = class_310.method_1551();
            client.execute(() -> {
                class_1060 textureManager = client.method_1531();
                // The texture is registered before READY_SKINS.add, so any caller that sees the id
                // as ready finds it registered.
                textureManager.method_4616(skinId, new class_1043(loadedImage));
                READY_SKINS.add(skinId);
                LOADING_SKINS.remove(skinId);
                LOGGER.info("WS Autch loaded Westoris skin for {}", username);
                ElleViaClient.skinFileLog("loaded for " + username + ", id=" + skinId);
            });
        } catch (Exception e) {
            // Only an image that was decoded but not yet handed on is closed here.
            if (image != null) {
                image.close();
            }
            markFailed(username, skinId, e.getClass().getSimpleName() + ": " + e.getMessage());
            LOGGER.warn("WS Autch cannot load Westoris skin for {} from {}", username, skinUrl, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void markFailed(String username, class_2960 skinId, String reason) {
        FAILED_SKINS.add(skinId);
        LOADING_SKINS.remove(skinId);
        ElleViaClient.skinFileLog("failed for " + username + ", id=" + skinId + ", reason=" + reason);
    }

    private static class_2960 getSkinId(String username) {
        // Lowercasing and replacing every character outside a-z, 0-9, _, ., / and - with _ keeps
        // the path valid; for example "Steve!" becomes "steve_".
        String safePath = username.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
        return new class_2960("ws_autch_client", "westoris_skins/" + safePath);
    }
}
