/*
 * Redirects the prepareTagReload call inside RegistryDataCollector.resolveRegistryTags so that it
 * is made through ServerTagAuthority.permit.
 */
package dev.marrow.modulo.fabric.internal.mixin;

import dev.marrow.modulo.fabric.internal.content.ServerTagAuthority;

import net.minecraft.client.multiplayer.RegistryDataCollector;
import net.minecraft.core.Registry;
import net.minecraft.tags.TagLoader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Runs the configuration-phase tag resolution of this call site under the tag authority's permit.
 */
@Mixin(RegistryDataCollector.class)
abstract class RegistryDataCollectorMixin {
  /**
   * Raw Registry and PendingTags types match the redirected call's erased signature.
   */
  @Redirect(
      method = "resolveRegistryTags",
      at = @At(
          value = "INVOKE",
          target = "Lnet/minecraft/core/Registry;prepareTagReload(Lnet/minecraft/tags/TagLoader$LoadResult;)Lnet/minecraft/core/Registry$PendingTags;"
      )
  )
  private static Registry.PendingTags modulo$permitConfigurationTagResolve(
      Registry registry,
      TagLoader.LoadResult result
  ) {
    // The call is deferred into a supplier so it runs inside permit; for a MappedRegistry, the
    // police hook from MappedRegistryTagAuthorityMixin therefore fires during that permit call.
    return ServerTagAuthority.permit(() -> registry.prepareTagReload(result));
  }
}
