/*
 * Forwards the entry of a failed ping to ClientTrustPreflight; the failure message itself is not
 * passed on.
 */
package dev.marrow.modulo.fabric.internal.mixin;

import dev.marrow.modulo.fabric.internal.platform.ClientTrustPreflight;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports each failed status ping to the trust preflight after Vanilla has handled it.
 */
@Mixin(ServerStatusPinger.class)
abstract class ServerStatusPingerMixin {
  /**
   * TAIL placement runs the hook at the end of onPingFailed, so the whole vanilla body has already
   * run before the preflight is told.
   */
  @Inject(method = "onPingFailed", at = @At("TAIL"))
  private void modulo$pingFailed(Component original, ServerData data, CallbackInfo callback) {
    ClientTrustPreflight.pingFailed(data);
  }
}
