// Stand-in for Minecraft 1.20.1's MinecraftClient: one client thread, a screen, a texture manager, a session.
package net.minecraft;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.loader.ModLoader;

public class class_310 implements Executor {
    private static class_310 instance;
    public class_437 field_1755;
    private final class_1060 textureManager = new class_1060();
    private final class_320 session;
    private final ExecutorService clientThread = Executors.newSingleThreadExecutor();

    /** Starts the client as the given player; Fabric Loader runs the client entrypoints here. */
    public class_310(String username) {
        instance = this;
        session = new class_320(username);
        ModLoader.runClientEntrypoints();
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void execute(Runnable task) {
        clientThread.execute(task);
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, 854, 480);
        }
    }

    public class_320 method_1548() {
        return session;
    }
}
