// Stand-in for Minecraft 1.20.1's StringHelper.
package net.minecraft;

public class class_3544 {
    public static String method_15440(String text) {
        return text.replaceAll("\u00a7.", "");
    }
}
