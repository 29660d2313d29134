/*
 * Compile-time string keys in the modulo namespace, one named network and one named backend.
 */
package dev.marrow.modulo.protocol

internal object AuthorityChannels {
    const val NETWORK: String = "modulo:network"
    const val BACKEND: String = "modulo:backend"
}
