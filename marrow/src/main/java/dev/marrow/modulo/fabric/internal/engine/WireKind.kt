/*
 * Enumerates the two wire kinds, PROXY and SERVER.
 */
package dev.marrow.modulo.fabric.internal.engine

enum class WireKind {
    PROXY,

    SERVER,
}
