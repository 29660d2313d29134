/*
 * Hooks MappedRegistry.prepareTagReload so that its pending tags go through
 * ServerTagAuthority.police before the caller receives them.
 */
package dev.marrow.modulo.fabric.internal.mixin;

import dev.marrow.modulo.fabric.internal.content.ServerTagAuthority;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.tags.TagLoader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes the prepared pending tags through the tag authority and substitutes its result when it
 * differs.
 */
@Mixin(MappedRegistry.class)
abstract class MappedRegistryTagAuthorityMixin {
  @Inject(method = "prepareTagReload", at = @At("RETURN"), cancellable = true)
  private void modulo$policeTagReload(
      TagLoader.LoadResult<?> result,
      CallbackInfoReturnable<Registry.PendingTags<?>> callback
  ) {
    Registry.PendingTags<?> pending = callback.getReturnValue();
    // A null result is passed back untouched and the authority is not called.
    if (pending == null) {
      return;
    }
    Registry.PendingTags<?> policed = ServerTagAuthority.police(pending);
    // Identity comparison: the return value is replaced only when police hands back a different
    // object, so an unchanged result keeps the vanilla instance.
    if (policed != pending) {
      callback.setReturnValue(policed);
    }
  }
}
