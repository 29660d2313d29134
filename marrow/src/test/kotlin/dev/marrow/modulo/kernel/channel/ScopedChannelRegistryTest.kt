/*
 * Tests ScopedChannelRegistry for a client-role extension. open builds the router, an active
 * extension scope under a process scope, and a per-extension registry. That registry delivers
 * inline and records every outbound body in sent. The tests cover delivery to a single receiver,
 * rejection of a second receiver and of trailing bytes, silence after the scope closes, and
 * refusal of a sender on a clientbound channel.
 */
package dev.marrow.modulo.kernel.channel

import dev.marrow.modulo.common.BuildId
import dev.marrow.modulo.common.ChannelDirection
import dev.marrow.modulo.common.Codecs
import dev.marrow.modulo.common.DeliveryScheduler
import dev.marrow.modulo.common.DuplicateChannelReceiverException
import dev.marrow.modulo.common.ExtensionIdentity
import dev.marrow.modulo.common.PackageId
import dev.marrow.modulo.common.PeerContext
import dev.marrow.modulo.common.ScopeId
import dev.marrow.modulo.common.ScopeKind
import dev.marrow.modulo.common.TargetSlice
import dev.marrow.modulo.common.channel
import dev.marrow.modulo.kernel.lifecycle.RuntimeScope
import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.codec.BoundedOutput
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture

class ScopedChannelRegistryTest {
    private val identity = ExtensionIdentity(PackageId("demo:chat"), BuildId("b1"), TargetSlice.CLIENT)
    private val key = channel("demo:messages", Codecs.STRING, direction = ChannelDirection.CLIENTBOUND)
    private val peer = object : PeerContext {}
    private val sent = ArrayList<Binary>()

    private fun encoded(text: String): Binary =
        BoundedOutput(1024).also { Codecs.STRING.encode(text, it) }.toBinary()

    private fun open(): Triple<ScopedChannelRegistry, RuntimeScope, dev.marrow.modulo.common.ChannelRegistry> {
        // Any failure the router reports throws AssertionError, so an unexpected failure fails the
        // test instead of passing unseen.
        val router = ScopedChannelRegistry(LocalChannelRole.CLIENT) { _, _, failure -> throw AssertionError(failure) }
        val scope = RuntimeScope.process(ScopeId("process")).child(ScopeKind.EXTENSION, ScopeId("chat"))
        // The scope is activated before the registry is made for it, and closing it later is what
        // stops delivery.
        scope.activate()
        // The scheduler runs each delivery on the calling thread, so received is filled before
        // dispatch returns. The outbound completes at once after recording the body.
        val registry = router.forExtension(identity, scope, DeliveryScheduler { it.run() }, ScopedChannelOutbound { _, body ->
            sent += body
            CompletableFuture.completedFuture(null)
        })
        return Triple(router, scope, registry)
    }

    @Test
    fun aDispatchedBodyReachesItsOneReceiverAndASecondReceiverIsRefused() {
        val (router, scope, registry) = open()
        val received = ArrayList<String>()
        registry.receive(key) { received += it.value }

        assertTrue(router.dispatch(key.id, encoded("hello"), peer))
        assertEquals(listOf("hello"), received)
        assertThrows(DuplicateChannelReceiverException::class.java) { registry.receive(key) { } }
        // A body with bytes after the value is refused.
        assertThrows(RuntimeException::class.java) {
            // Appending one zero byte after a complete STRING value makes the body one byte too
            // long.
            router.dispatch(key.id, Binary.copyOf(encoded("x").toByteArray() + 0), peer)
        }

        scope.close()
        // Once the scope is closed, dispatch returns false and the receiver is not called.
        assertFalse(router.dispatch(key.id, encoded("late"), peer))
        assertEquals(listOf("hello"), received)
    }

    @Test
    fun aClientCannotSendOnAClientboundChannel() {
        val (_, _, registry) = open()
        // The key is CLIENTBOUND and the router's role is CLIENT, so asking for a sender throws
        // before anything reaches sent.
        assertThrows(RuntimeException::class.java) { registry.sender(key) }
        assertTrue(sent.isEmpty())
    }
}
