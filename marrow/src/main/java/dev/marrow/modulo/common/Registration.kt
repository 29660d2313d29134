/*
 * Being a fun interface over AutoCloseable, any lambda can supply a registration's close action.
 */
package dev.marrow.modulo.common

public fun interface Registration : AutoCloseable {
    override fun close()
}
