package dev.marrow.modulo.fabric.internal.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.marrow.modulo.fabric.internal.trust.ClientTrust;

import java.net.InetSocketAddress;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Intercepts {@link ConnectScreen}'s connecting thread to run the trust check <b>before</b>
 * the login connection is made.
 *
 * <p>The {@code ServerNameResolver.resolveAddress} call is wrapped: once the address has been
 * resolved (and the screen has not been aborted), {@link ClientTrust#beforeLogin} is asked
 * whether to proceed; if it declines, the screen's abort flag is set.
 *
 * <p>Targets {@code ConnectScreen$1} (the connecting Thread subclass); the shadowed fields are
 * the compiler-generated outer-instance and captured-variable fields.
 */
@Mixin(targets = "net.minecraft.client.gui.screens.ConnectScreen$1")
abstract class ConnectScreenConnectorMixin {

    /**
     * These are the anonymous Thread's outer-instance and captured-variable fields. remap = false
     * keeps their names out of mapping lookup.
     */
    @Shadow(remap = false) @Final private ConnectScreen this$0;
    @Shadow(remap = false) @Final private Minecraft val$minecraft;
    @Shadow(remap = false) @Final private ServerData val$server;
    @Shadow(remap = false) @Final private ServerAddress val$hostAndPort;

    @WrapOperation(
            method = "run",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/multiplayer/resolver/ServerNameResolver;resolveAddress(Lnet/minecraft/client/multiplayer/resolver/ServerAddress;)Ljava/util/Optional;"
            )
    )
    private Optional<ResolvedServerAddress> modulo$probeBeforeLogin(
            ServerNameResolver resolver, ServerAddress address,
            Operation<Optional<ResolvedServerAddress>> original
    ) {
        // Resolution runs first, so the trust check only sees an address the connection would
        // really use.
        Optional<ResolvedServerAddress> result = original.call(resolver, address);
        ConnectScreenAccessor scr = (ConnectScreenAccessor) this$0;
        if (result.isEmpty() || scr.modulo$aborted()) return result; // already failing / aborted

        InetSocketAddress endpoint = result.get().asInetSocketAddress();
        // The abort flag is passed as a live getter, not a value, so the check can re-read it
        // while it runs.
        boolean proceed = ClientTrust.beforeLogin(
                val$minecraft, this$0, scr.modulo$parent(), val$server, val$hostAndPort, endpoint,
                scr::modulo$aborted
        );
        // This only ever sets the flag. A true result does not clear an abort made in the
        // meantime.
        if (!proceed) scr.modulo$setAborted(true);
        return result; // the abort flag, not an empty Optional, stops the login
    }
}
