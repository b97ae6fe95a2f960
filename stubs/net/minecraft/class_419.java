// Stand-in for Minecraft 1.20.1's DisconnectedScreen.
package net.minecraft;

public class class_419 extends class_437 {
    /**
     * Public here, private in the game.
     */
    public final class_437 field_2456;
    public final class_2561 field_2457;

    public class_419(class_437 parent, class_2561 title, class_2561 reason) {
        super(title);
        field_2456 = parent;
        field_2457 = reason;
    }
}
