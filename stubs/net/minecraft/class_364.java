// Stand-in for Minecraft 1.20.1's Element: what a screen holds.
package net.minecraft;

public interface class_364 {
}
