// Stand-in for Minecraft 1.20.1's ClientLoginNetworkHandler: the client's side of a login to the
// stand-in game server, which calls onQuery, then method_10839 or onSuccess on the client thread.
package net.minecraft;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;

public class class_635 {
    private final class_310 field_3708;
    public final class_437 field_3706;

    public class_635(class_310 client, class_437 parentScreen) {
        field_3708 = client;
        field_3706 = parentScreen;
    }

    /** Hands a login query to the receiver registered for its channel, as Fabric API does. */
    public CompletableFuture<class_2540> onQuery(class_2960 channel, class_2540 buf) {
        ClientLoginNetworking.LoginQueryRequestHandler receiver = ClientLoginNetworking.getReceiver(channel);
        return receiver == null ? CompletableFuture.completedFuture(null) : receiver.receive(field_3708, this, buf, listener -> {
        });
    }

    public void method_10839(class_2561 reason) {
        field_3708.method_1507(new class_419(field_3706, class_2561.method_43471("connect.failed"), reason));
    }

    /** The login went on: the game leaves the login screens. */
    public void onSuccess() {
        field_3708.method_1507(null);
    }
}
