// Stand-in for Minecraft 1.20.1's PlayerListEntry: a tab list row; a profile here has no skin of its own.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile field_3741;

    public class_640(GameProfile profile) {
        field_3741 = profile;
    }

    public GameProfile method_2966() {
        return field_3741;
    }

    public class_2960 method_2968() {
        return new class_2960("minecraft", "textures/entity/player/wide/steve.png");
    }
}
