/*
 * Wraps the mixed-in class's onDisconnected so that a disconnect arriving while an auth screen is
 * open ends on the mod's own disconnect screen. The HEAD hook saves that check and the RETURN hook
 * reads it, so the two hooks share one flag per call.
 */
package dev.ellevia.client.mixin;

import dev.ellevia.client.ElleViaClient;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_635;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_635.class)
abstract class ElleViaClientLoginMixin {
    @Shadow
    @Final
    private class_310 field_3708;

    /**
     * Holds the HEAD hook's result for the RETURN hook of the same call; while false, the screen
     * the handler set stays in place.
     */
    @Unique
    private boolean wsAutch$wasAuthScreen;

    // Remember whether the auth screen was open before the original handler replaces the current screen.
    @Inject(method = "onDisconnected", at = @At("HEAD"))
    private void wsAutch$captureAuthScreen(class_2561 reason, CallbackInfo ci) {
        this.wsAutch$wasAuthScreen = ElleViaClient.isAuthScreen(this.field_3708.field_1755);
    }

    @Inject(method = "onDisconnected", at = @At("RETURN"))
    private void wsAutch$showAuthDisconnectReason(class_2561 reason, CallbackInfo ci) {
        if (this.wsAutch$wasAuthScreen) {
            ElleViaClient.showDisconnectScreen(this.field_3708, reason);
            // Clears the flag once it is used, so a later disconnect starts from a fresh check.
            this.wsAutch$wasAuthScreen = false;
        }
    }
}
