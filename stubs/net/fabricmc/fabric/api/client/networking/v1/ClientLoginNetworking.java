// Stand-in for Fabric API's ClientLoginNetworking: one receiver per login query channel.
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_635;

public final class ClientLoginNetworking {
    private static final Map<class_2960, LoginQueryRequestHandler> RECEIVERS = new ConcurrentHashMap<>();

    private ClientLoginNetworking() {
    }

    /** False, and nothing registered, when the channel has a receiver already. */
    public static boolean registerGlobalReceiver(class_2960 channelName, LoginQueryRequestHandler handler) {
        return RECEIVERS.putIfAbsent(channelName, handler) == null;
    }

    /** The host's side: the login handler asks here who answers a query. */
    public static LoginQueryRequestHandler getReceiver(class_2960 channelName) {
        return RECEIVERS.get(channelName);
    }

    public interface LoginQueryRequestHandler {
        CompletableFuture<class_2540> receive(class_310 client, class_635 handler, class_2540 buf,
                Consumer<GenericFutureListener<? extends Future<? super Void>>> listenerAdder);
    }
}
