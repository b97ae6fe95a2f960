// Stand-in for Minecraft 1.20.1's Util: the main worker executor.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

public class class_156 {
    public static ExecutorService method_18349() {
        return ForkJoinPool.commonPool();
    }
}
