/*
 * Adds Modulo state to each vanilla ServerData entry: a status flag, a trusted endpoint string and
 * a one-shot connection trust flag. Only the trusted endpoint is saved to and loaded from the
 * entry's NBT, through hooks on write and read; the two flags live in memory only.
 */
package dev.marrow.modulo.fabric.internal.mixin;

import dev.marrow.modulo.fabric.internal.platform.ModuloServerData;
import dev.marrow.modulo.fabric.internal.trust.ServerDataTrust;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerData.class)
abstract class ServerDataMixin implements ModuloServerData {
  @Unique private boolean modulo$status;
  @Unique private String modulo$trustedEndpoint;
  @Unique private boolean modulo$connectionTrust;

  @Override public boolean moduloStatus() { return modulo$status; }
  @Override public void setModuloStatus(boolean status) { this.modulo$status = status; }
  @Nullable @Override public String moduloTrustedEndpoint() { return modulo$trustedEndpoint; }
  @Override public void setModuloTrustedEndpoint(@Nullable String endpoint) { this.modulo$trustedEndpoint = endpoint; }
  @Override public void trustForNextConnection() { this.modulo$connectionTrust = true; }
  /**
   * Reading clears the flag, so each trustForNextConnection call lets this return true once, and
   * later calls return false until it is set again.
   */
  @Override public boolean consumeConnectionTrust() {
    boolean trusted = modulo$connectionTrust;
    modulo$connectionTrust = false;
    return trusted;
  }

  @Inject(method = "write", at = @At("RETURN"))
  private void modulo$writeTrust(CallbackInfoReturnable<CompoundTag> callback) {
    String current = ServerDataTrust.INSTANCE.logicalEndpoint((ServerData) (Object) this);
    // The endpoint is saved only while it still equals the entry's current logical endpoint, so
    // trust recorded for an earlier address is dropped on save.
    if (current != null && current.equals(modulo$trustedEndpoint)) {
      callback.getReturnValue().putString("moduloTrustedEndpoint", current);
    }
  }

  @Inject(method = "read", at = @At("RETURN"))
  private static void modulo$readTrust(CompoundTag tag, CallbackInfoReturnable<ServerData> callback) {
    // A missing key yields null, which clears any trusted endpoint on the loaded entry.
    String trusted = tag.getString("moduloTrustedEndpoint").orElse(null);
    ((ModuloServerData) callback.getReturnValue()).setModuloTrustedEndpoint(trusted);
  }
}
