/*
 * After vanilla handles a status response, passes the pinged entry's ServerData and the protocol
 * number the server reports to ModuloStatusCompatibility.
 */
package dev.marrow.modulo.fabric.internal.mixin;

import dev.marrow.modulo.fabric.internal.platform.ModuloStatusCompatibility;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.protocol.status.ClientboundStatusResponsePacket;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Targeted by binary name because the anonymous class has no source name; the $1 suffix marks the
 * first anonymous class in ServerStatusPinger.
 */
@Mixin(targets = "net.minecraft.client.multiplayer.ServerStatusPinger$1")
abstract class ServerStatusPingerListenerMixin {
  // Captured variable of the anonymous listener, shadowed by its synthetic name.
  @Shadow(remap = false) @Final private ServerData val$data;

  @Inject(method = "handleStatusResponse", at = @At("TAIL"))
  private void modulo$decodeStatusSentinel(ClientboundStatusResponsePacket packet, CallbackInfo callback) {
    // A response without a version field skips the call entirely.
    packet.status().version().ifPresent(version -> ModuloStatusCompatibility.apply(val$data, version.protocol()));
  }
}
