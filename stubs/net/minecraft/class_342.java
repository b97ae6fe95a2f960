// Stand-in for Minecraft 1.20.1's TextFieldWidget: holds the typed text.
package net.minecraft;

public class class_342 implements class_364 {
    private String text = "";

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
    }

    public String method_1882() {
        return text;
    }

    public void method_1852(String text) {
        this.text = text;
    }
}
