package dev.marrow.modulo.fabric.internal.mixin;

import dev.marrow.modulo.fabric.internal.runtime.FabricRuntime;

import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives the runtime a chance to hold back the server's finish packet; when it asks to, Vanilla's
 * handling of the packet is cancelled.
 */
@Mixin(ClientConfigurationPacketListenerImpl.class)
abstract class ClientConfigurationPacketListenerMixin {
  /**
   * Injected at HEAD so a cancel stops Vanilla before it handles the packet. When the runtime
   * returns false, Vanilla processes the finish packet as usual.
   */
  @Inject(method = "handleConfigurationFinished", at = @At("HEAD"), cancellable = true)
  private void modulo$holdFinishUntilAuthoritiesResolve(
      ClientboundFinishConfigurationPacket packet,
      CallbackInfo callback
  ) {
    if (FabricRuntime.onConfigurationFinishRequested((ClientConfigurationPacketListenerImpl) (Object) this, packet)) {
      callback.cancel();
    }
  }
}
