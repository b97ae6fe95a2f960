package dev.ellevia.client;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Asks for the WS Autch password; "Log in" hands it on. The screen stays until the server goes on
 * or disconnects.
 */
final class WsAuthScreen extends class_437 {
    private final Consumer<String> onLogin;

    WsAuthScreen(Consumer<String> onLogin) {
        super(class_2561.method_43470("WS Autch"));
        this.onLogin = onLogin;
    }

    @Override
    protected void method_25426() {
        class_342 passwordField = this.method_37063(new class_342(this.field_22793, this.field_22789 / 2 - 100, this.field_22790 / 2 - 20, 200, 20,
                class_2561.method_43470("Password")));
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Log in"), button -> onLogin.accept(passwordField.method_1882()))
                .method_46434(this.field_22789 / 2 - 100, this.field_22790 / 2 + 10, 200, 20)
                .method_46431());
    }
}
