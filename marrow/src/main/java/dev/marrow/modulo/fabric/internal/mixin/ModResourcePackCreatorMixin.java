/*
 * After Fabric lists its mod packs, appends extra packs: runtime bundle assets for client resource
 * creators, and the client data pack bridge's packs for server data creators.
 */
package dev.marrow.modulo.fabric.internal.mixin;

import dev.marrow.modulo.fabric.internal.content.ClientDataPackBridge;
import dev.marrow.modulo.fabric.internal.platform.RuntimeBundleAssets;

import java.util.function.Consumer;

import net.fabricmc.fabric.impl.resource.pack.ModResourcePackCreator;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModResourcePackCreator.class)
abstract class ModResourcePackCreatorMixin {
  @Shadow @Final private PackType type;
  @Shadow @Final private boolean forKnownPacksManager;

  @Inject(method = "loadPacks", at = @At("TAIL"))
  private void modulo$appendConnectionDataPacks(Consumer<Pack> output, CallbackInfo callback) {
    // Creators built for the known packs manager get nothing extra, so these packs stay out of
    // that manager's list.
    if (forKnownPacksManager) {
      return;
    }
    // Any other pack type matches neither branch and adds nothing.
    if (type == PackType.CLIENT_RESOURCES) {
      RuntimeBundleAssets.INSTANCE.appendTo(output);
    } else if (type == PackType.SERVER_DATA) {
      ClientDataPackBridge.appendTo(output);
    }
  }
}
