// The example start: plays the game and the player at the keyboard. Given a username and the
// password to type, it starts the stand-in game server and the client with the mod (game dir
// run/), joins, renders the tab list, then leaves and joins once more.
package standin;

import com.mojang.authlib.GameProfile;

import dev.ellevia.client.ElleViaClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_419;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_635;
import net.minecraft.class_640;

public final class Example {
    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer();
        class_310 client = new class_310(args[0]);
        if (join(client, server, args[1]).contains("joined")) {
            renderTabList(client, server);
            System.out.println("leaves and joins again");
            join(client, server, args[1]);
        }
        System.exit(0);
    }

    /**
     * Joins as the client's player, typing the password and pressing "Log in" when the auth screen
     * shows; prints and returns each screen and the outcome.
     */
    public static List<String> join(class_310 client, GameServer server, String password) throws Exception {
        List<String> seen = new ArrayList<>();
        class_635 handler = new class_635(client, new class_442());
        CompletableFuture<Boolean> login = CompletableFuture.supplyAsync(() -> server.login(client.method_1548().method_1676(), handler),
                task -> new Thread(task, "Netty Client IO").start());
        class_437 typedInto = null;
        while (!login.isDone()) {
            class_437 screen = onClientThread(client, () -> client.field_1755);
            if (ElleViaClient.isAuthScreen(screen) && screen != typedInto) {
                typedInto = screen;
                print(seen, "screen: " + screen.method_25440().getString());
                client.execute(() -> {
                    for (class_364 child : screen.method_25396()) {
                        if (child instanceof class_342 field) {
                            field.method_1852(password);
                        } else if (child instanceof class_4185 button) {
                            button.method_25306();
                        }
                    }
                });
            }
            Thread.sleep(10);
        }
        class_437 screen = onClientThread(client, () -> client.field_1755);
        if (login.join()) {
            print(seen, "joined");
        } else if (screen instanceof class_419 disconnected) {
            print(seen, "disconnected: screen " + screen.method_25440().getString() + ", reason " + disconnected.field_2457.getString());
        }
        return seen;
    }

    /** Renders the tab list a few frames until the skins settle; prints and returns each player's skin. */
    public static List<String> renderTabList(class_310 client, GameServer server) throws Exception {
        List<class_640> entries = server.players().stream()
                .map(name -> new class_640(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name)))
                .toList();
        List<class_2960> skins = List.of();
        for (int frame = 0; frame < 20; frame++) {
            skins = onClientThread(client, () -> entries.stream().map(class_640::method_2968).toList());
            Thread.sleep(100);
        }
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            class_1044 texture = client.method_1531().method_4619(skins.get(i));
            print(lines, "tab list: " + entries.get(i).method_2966().getName() + " " + skins.get(i) + (texture instanceof class_1043 image
                    ? " " + image.method_4525().method_4307() + "x" + image.method_4525().method_4323() : " (default skin)"));
        }
        return lines;
    }

    private static <T> T onClientThread(class_310 client, Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, client).join();
    }

    private static void print(List<String> lines, String line) {
        System.out.println(line);
        lines.add(line);
    }
}
