// Stand-in for Minecraft 1.20.1's Screen: a title and the widgets that init adds; nothing is drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final class_2561 title;
    private final List<class_364> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.title = title;
    }

    protected void method_25426() {
    }

    public void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        // A new renderer per init; the game's Screen takes the client's shared one.
        field_22793 = new class_327();
        field_22789 = width;
        field_22790 = height;
        children.clear();
        method_25426();
    }

    protected <T extends class_364> T method_37063(T child) {
        children.add(child);
        return child;
    }

    public List<class_364> method_25396() {
        return children;
    }

    public class_2561 method_25440() {
        return title;
    }
}
