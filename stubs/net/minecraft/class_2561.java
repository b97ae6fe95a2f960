// Stand-in for Minecraft 1.20.1's Text; a translatable text reads as its key, as no language is loaded.
package net.minecraft;

public interface class_2561 {
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }

    static class_5250 method_43471(String key) {
        return new class_5250(key);
    }

    String getString();
}
