/*
 * Wraps a registration so that only the first close reaches it and later closes do nothing.
 */
package dev.marrow.modulo.kernel.lifecycle

import dev.marrow.modulo.common.Registration
import java.util.concurrent.atomic.AtomicReference

fun Registration.idempotent(): Registration {
    val delegate = AtomicReference(this)
    return Registration {
        delegate.getAndSet(null)?.close()
    }
}
