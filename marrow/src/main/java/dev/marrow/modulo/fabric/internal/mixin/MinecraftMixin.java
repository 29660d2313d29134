package dev.marrow.modulo.fabric.internal.mixin;

import dev.marrow.modulo.fabric.internal.runtime.FabricRuntime;
import dev.marrow.modulo.fabric.internal.trust.ClientTrust;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.GameConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records the multiplayer quick-play target from the launch configuration, or clears it when the
 * launch has none.
 */
@Mixin(Minecraft.class)
abstract class MinecraftMixin {
  /**
   * Runs at the end of the constructor, once the launch configuration is in hand.
   */
  @Inject(method = "<init>", at = @At("TAIL"))
  private void modulo$captureQuickPlayTarget(GameConfig config, CallbackInfo callback) {
    if (config.quickPlay.variant() instanceof GameConfig.QuickPlayMultiplayerData multiplayer) {
      ClientTrust.setQuickPlayTarget(multiplayer.serverAddress());
    } else {
      // Any variant other than multiplayer, or none, clears the target so the preflight never
      // holds a stale address.
      ClientTrust.setQuickPlayTarget(null);
    }
  }

  /**
   * A vanilla disconnect (leaving a server, or the connect screen replacing the session) is
   * bracketed so the runtime ends the session once the client holds no level or connection.
   */
  @Inject(method = "disconnect(Lnet/minecraft/client/gui/screens/Screen;Z)V", at = @At("HEAD"))
  private void modulo$vanillaDisconnectStarted(CallbackInfo callback) {
    FabricRuntime.onVanillaDisconnectStarted();
  }

  @Inject(method = "disconnect(Lnet/minecraft/client/gui/screens/Screen;Z)V", at = @At("RETURN"))
  private void modulo$vanillaDisconnectComplete(CallbackInfo callback) {
    FabricRuntime.onVanillaDisconnectComplete();
  }
}
