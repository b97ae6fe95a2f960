// Stand-in for Minecraft 1.20.1's PacketByteBuf. The game's extends ByteBuf; this one forwards the
// members called here, with the same descriptors. A string is its UTF-8 length, then its bytes.
package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public class class_2540 {
    private final ByteBuf parent;

    public class_2540(ByteBuf parent) {
        this.parent = parent;
    }

    public boolean readBoolean() {
        return parent.readBoolean();
    }

    public ByteBuf writeBoolean(boolean value) {
        return parent.writeBoolean(value);
    }

    public class_2540 method_10814(String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        parent.writeInt(bytes.length).writeBytes(bytes);
        return this;
    }

    public String method_19772() {
        return parent.readCharSequence(parent.readInt(), StandardCharsets.UTF_8).toString();
    }
}
