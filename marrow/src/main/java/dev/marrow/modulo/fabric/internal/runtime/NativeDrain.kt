/*
 * Groups a profile string, a future and a function; the list of outstanding closes is read only
 * when that function is called, not captured at construction.
 */
package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.fabric.internal.activation.NativeLifecycle
import java.util.concurrent.CompletableFuture

internal class NativeDrain(
    public val profile: String,
    public val drain: CompletableFuture<Void?>,
    public val outstandingCloses: () -> List<NativeLifecycle.OutstandingClose>,
)
