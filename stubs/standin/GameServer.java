// Stand-in for the game server: the server side of the WS Autch login protocol, with the accounts
// of stubs/accounts.properties (name=password, each an online player), and the skins of
// stubs/skins/<name>.png served over HTTP on 127.0.0.1 at a free port, whose URL is handed to the
// mod through the system property ws_autch.skin_url.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;

import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_635;

public final class GameServer {
    private static final class_2960 AUTH_CHANNEL = new class_2960("ws_autch", "auth");
    private static final class_2960 SESSION_CHANNEL = new class_2960("ws_autch", "session");
    private final Properties accounts = new Properties();
    /** The tokens issued in this run, by username. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public GameServer() throws IOException {
        try (Reader reader = Files.newBufferedReader(Path.of("stubs", "accounts.properties"))) {
            accounts.load(reader);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/skins/", exchange -> {
            Path skin = Path.of("stubs", "skins", Path.of(exchange.getRequestURI().getPath()).getFileName().toString());
            byte[] body = Files.isRegularFile(skin) ? Files.readAllBytes(skin) : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        System.setProperty("ws_autch.skin_url", "http://127.0.0.1:" + http.getAddress().getPort() + "/skins/%s.png");
    }

    public List<String> players() {
        return accounts.stringPropertyNames().stream().sorted().toList();
    }

    /** Runs one login on the calling thread, the connection's; true when it went on, false when it disconnected. */
    public boolean login(String username, class_635 handler) {
        class_2540 answer = query(handler, AUTH_CHANNEL, buf -> buf.writeBoolean(false));
        while (answer.readBoolean()) {
            if (answer.method_19772().equals(tokens.get(username))) {
                return end(handler::onSuccess, true);
            }
            answer = query(handler, AUTH_CHANNEL, buf -> buf.writeBoolean(true));
        }
        if (!answer.method_19772().equals(accounts.getProperty(username))) {
            return end(() -> handler.method_10839(class_2561.method_43470("Wrong password")), false);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(username, token);
        query(handler, SESSION_CHANNEL, buf -> buf.method_10814(token));
        return end(handler::onSuccess, true);
    }

    private static class_2540 query(class_635 handler, class_2960 channel, Consumer<class_2540> writer) {
        class_2540 buf = PacketByteBufs.create();
        writer.accept(buf);
        return handler.onQuery(channel, buf).join();
    }

    /** The connection hands the outcome to the client thread, as the game's does. */
    private static boolean end(Runnable onClientThread, boolean joined) {
        CompletableFuture.runAsync(onClientThread, class_310.method_1551()).join();
        return joined;
    }
}
