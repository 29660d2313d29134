package dev.marrow.modulo.fabric.internal.mixin;

import dev.marrow.modulo.fabric.internal.platform.ModuloServerData;
import dev.marrow.modulo.fabric.internal.trust.ClientTrust;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds marrow-modulo's per-server state to {@link ServerData}: the trusted endpoint, and
 * in-memory carriers for the negotiated compat level and the endpoint it was negotiated
 * against. Saved trust state is written to and read from the server entry's NBT through
 * {@link ClientTrust}.
 */
@Mixin(ServerData.class)
abstract class ServerDataMixin implements ModuloServerData {

    /**
     * Set through the accessor below and persisted by ClientTrust alongside the server entry's
     * NBT.
     */
    @Unique
    private String modulo$trustedEndpoint;

    // Compat may be set from another thread, so these carriers are volatile. The endpoint
    // ties the carried level to the host:port it was negotiated against.
    @Unique private volatile String modulo$compat;
    @Unique private volatile String modulo$compatEndpoint;

    @Override
    @Nullable
    public String moduloTrustedEndpoint() {
        return modulo$trustedEndpoint;
    }

    @Override
    public void setModuloTrustedEndpoint(@Nullable String endpoint) {
        this.modulo$trustedEndpoint = endpoint;
    }

    @Override
    @Nullable
    public String moduloCompat() {
        // A stored level is only meaningful for the endpoint in moduloCompatEndpoint; null means
        // none has been carried.
        return modulo$compat;
    }

    @Override
    @Nullable
    public String moduloCompatEndpoint() {
        return modulo$compatEndpoint;
    }

    @Override
    public void setModuloCompat(@Nullable String endpoint, @Nullable String level) {
        // The endpoint is written first, then the level it owns.
        this.modulo$compatEndpoint = endpoint;
        this.modulo$compat = level;
    }

    /**
     * Runs at RETURN, so ClientTrust adds to the finished tag that write hands back for saving.
     */
    @Inject(method = "write", at = @At("RETURN"))
    private void modulo$writeTrustAndCompat(CallbackInfoReturnable<CompoundTag> cir) {
        ClientTrust.writeSaved((ServerData) (Object) this, cir.getReturnValue());
    }

    /**
     * Static because read builds a new ServerData; saved trust state is applied to that returned
     * entry.
     */
    @Inject(method = "read", at = @At("RETURN"))
    private static void modulo$readTrustAndCompat(CompoundTag tag, CallbackInfoReturnable<ServerData> cir) {
        ClientTrust.readSaved(cir.getReturnValue(), tag);
    }
}
