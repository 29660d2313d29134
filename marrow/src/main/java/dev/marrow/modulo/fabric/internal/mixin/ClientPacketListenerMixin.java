package dev.marrow.modulo.fabric.internal.mixin;

import dev.marrow.modulo.fabric.internal.runtime.FabricRuntime;

import net.minecraft.client.multiplayer.ClientPacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The server sends the client from PLAY back to configuration: the PLAY transports are suspended
 * before the configuration listener takes over, so the next JOIN can bind its new sender.
 */
@Mixin(ClientPacketListener.class)
abstract class ClientPacketListenerMixin {
  @Inject(method = "handleConfigurationStart", at = @At("HEAD"))
  private void modulo$suspendPlayTransports(CallbackInfo callback) {
    FabricRuntime.onNetworkPlayTransportSuspending((ClientPacketListener) (Object) this);
  }
}
