// Stand-in for Minecraft 1.20.1's AbstractTexture.
package net.minecraft;

public abstract class class_1044 {
}
