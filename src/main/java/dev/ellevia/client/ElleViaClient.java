/*
 * Answers the server's two login queries: the auth query gets a flag, true for a remembered token
 * or false for a typed password, then that string, and the session query's token is saved under
 * the player's name. A remembered token answers at once; otherwise the future stays open until the
 * password screen's button completes it, so the login waits on the player. Static helpers append
 * to the skin log, spot the auth screen and show a disconnect screen.
 */
package dev.ellevia.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.api.FabricLoader;

import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_419;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElleViaClient implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("ws_autch_client");
    private static final class_2960 AUTH_CHANNEL = new class_2960("ws_autch", "auth");
    private static final class_2960 SESSION_CHANNEL = new class_2960("ws_autch", "session");

    @Override
    public void onInitializeClient() {
        // The server asks for a login; true means it refused the token this client sent before.
        ClientLoginNetworking.registerGlobalReceiver(AUTH_CHANNEL, (client, handler, buf, listenerAdder) -> {
            String username = client.method_1548().method_1676();
            // Deleting before the load below keeps a refused token from being sent again; the
            // player is asked for the password instead.
            if (buf.readBoolean()) {
                WsSessionStore.delete(username);
            }
            WsSessionStore.StoredSession session = WsSessionStore.load(username);
            if (session.present()) {
                return CompletableFuture.completedFuture(answer(true, session.token()));
            }
            CompletableFuture<class_2540> passwordAnswer = new CompletableFuture<>();
            // The screen is set on the client thread rather than the network thread this receiver
            // runs on; pressing Log in completes passwordAnswer.
            client.execute(() -> client.method_1507(new WsAuthScreen(password -> passwordAnswer.complete(answer(false, password)))));
            return passwordAnswer;
        });
        ClientLoginNetworking.registerGlobalReceiver(SESSION_CHANNEL, (client, handler, buf, listenerAdder) -> {
            WsSessionStore.save(client.method_1548().method_1676(), buf.method_19772());
            // An empty buffer acknowledges the query.
            return CompletableFuture.completedFuture(PacketByteBufs.create());
        });
        LOGGER.info("WS Autch client initialized");
    }

    private static class_2540 answer(boolean isToken, String secret) {
        class_2540 buf = PacketByteBufs.create();
        buf.writeBoolean(isToken);
        buf.method_10814(secret);
        return buf;
    }

    /** Appends one line to logs/ws_autch_skins.log; called from the client and worker threads. */
    public static synchronized void skinFileLog(String text) {
        Path path = FabricLoader.getInstance().getGameDir().resolve("logs").resolve("ws_autch_skins.log");
        try {
            // The logs folder may not exist on a fresh game dir; CREATE with APPEND starts the
            // file or extends it, and synchronized keeps concurrent lines whole.
            Files.createDirectories(path.getParent());
            Files.writeString(path, Instant.now() + " " + text + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            LOGGER.warn("WS Autch cannot write the skin log", e);
        }
    }

    public static boolean isAuthScreen(class_437 screen) {
        return screen instanceof WsAuthScreen;
    }

    public static void showDisconnectScreen(class_310 client, class_2561 reason) {
        // Leads back to a new title screen and shows the given reason under the WS Autch title.
        client.method_1507(new class_419(new class_442(), class_2561.method_43470("WS Autch"), reason));
    }
}
