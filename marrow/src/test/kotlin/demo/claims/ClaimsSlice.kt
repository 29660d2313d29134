package demo.claims

import dev.marrow.modulo.client.ClientContext
import dev.marrow.modulo.client.ClientSlice

/** The entry of the small client slice the activation tests pack into a jar. */
object ClaimsSlice : ClientSlice {
    override fun activate(context: ClientContext) {}
}
