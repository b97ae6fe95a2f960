/*
 * Runs the mod end to end through the example driver against one server and one client shared by
 * all tests; since Elle's stored session is shared too, each login test first sets it to a known
 * state.
 */
package dev.ellevia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.Example;
import standin.GameServer;

/** The mod's jobs, as the stand-in game joins the mod with the mixins woven in. */
@Timeout(20)
class WsAutchTest {
    private static final Path GAME_DIR = FabricLoader.getInstance().getGameDir();
    private static GameServer server;
    private static class_310 client;

    @BeforeAll
    static void startGame() throws Exception {
        // The log is only appended to, so an earlier run's lines are removed first.
        Files.deleteIfExists(GAME_DIR.resolve("logs/ws_autch_skins.log"));
        server = new GameServer();
        // Building the client runs the client entrypoints, registering the mod's login receivers.
        client = new class_310("Elle");
    }

    @Test
    void tabListShowsTheWestorisSkinOrKeepsTheDefault() throws Exception {
        assertEquals(List.of("tab list: Elle ws_autch_client:westoris_skins/elle 64x64",
                "tab list: Vika minecraft:textures/entity/player/wide/steve.png (default skin)"), Example.renderTabList(client, server));
        String log = Files.readString(GAME_DIR.resolve("logs/ws_autch_skins.log"));
        assertTrue(log.contains("loaded for Elle") && log.contains("failed for Vika, id=ws_autch_client:westoris_skins/vika"), log);
    }

    @Test
    void passwordLoginIsRememberedForTheNextLogin() throws Exception {
        WsSessionStore.delete("Elle");
        // No token the first time, so the password screen shows and the server issues one; the
        // second join sends it and sees no screen.
        assertEquals(List.of("screen: WS Autch", "joined"), Example.join(client, server, "westoris-moon"));
        assertEquals(List.of("joined"), Example.join(client, server, "westoris-moon"));
    }

    @Test
    void wrongPasswordShowsTheServersReason() throws Exception {
        WsSessionStore.delete("Elle");
        // The title WS Autch, not the handler's connect.failed, means the mod's own disconnect
        // screen replaced the handler's.
        assertEquals(List.of("screen: WS Autch", "disconnected: screen WS Autch, reason Wrong password"),
                Example.join(client, server, "full-moon"));
    }

    @Test
    void refusedTokenIsForgottenAndTheScreenShows() throws Exception {
        WsSessionStore.save("Elle", "stale-token");
        assertEquals(List.of("screen: WS Autch", "joined"), Example.join(client, server, "westoris-moon"));
        // The server never issued stale-token, so the client drops it, asks for the password and
        // saves the new token.
        assertNotEquals("stale-token", WsSessionStore.load("Elle").token());
    }

    @Test
    void tamperedOrCutShortSessionFileIsDeletedAndReadsEmpty() throws Exception {
        WsSessionStore.delete("Elle");
        // First flips the last byte, then keeps only three bytes.
        for (boolean tamper : new boolean[] {true, false}) {
            WsSessionStore.save("Vika", "token");
            Path file;
            try (Stream<Path> files = Files.list(GAME_DIR.resolve("config/ws-autch/sessions"))) {
                // Elle's session was deleted above, so this first file is Vika's.
                file = files.findFirst().orElseThrow();
            }
            byte[] bytes = Files.readAllBytes(file);
            bytes[bytes.length - 1] ^= 1;
            Files.write(file, tamper ? bytes : Arrays.copyOf(bytes, 3));
            assertFalse(WsSessionStore.load("Vika").present());
            assertFalse(Files.exists(file));
        }
    }
}
