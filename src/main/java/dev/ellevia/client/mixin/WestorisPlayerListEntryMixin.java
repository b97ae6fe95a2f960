/*
 * Lets WestorisSkinProvider override the skin texture that getSkinTexture returns, looking it up
 * by the entry's GameProfile.
 */
package dev.ellevia.client.mixin;

import com.mojang.authlib.GameProfile;

import dev.ellevia.client.WestorisSkinProvider;

import net.minecraft.class_2960;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_640.class)
abstract class WestorisPlayerListEntryMixin {
    @Shadow
    @Final
    private GameProfile field_3741;

    /**
     * Runs after the original method, so its result is already set; a null from the provider keeps
     * that result, and any non-null texture replaces it.
     */
    @Inject(method = "getSkinTexture", at = @At("RETURN"), cancellable = true)
    private void wsAutch$getWestorisSkinTexture(CallbackInfoReturnable<class_2960> cir) {
        class_2960 skinTexture = WestorisSkinProvider.getSkinTexture(field_3741);
        if (skinTexture != null) {
            cir.setReturnValue(skinTexture);
        }
    }
}
