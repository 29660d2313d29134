/*
 * Maps the reject or accept answer to wire codes 0 and 1.
 */
package dev.marrow.modulo.protocol.client

enum class TrustChoice(val wire: Int) { REJECT(0), ACCEPT(1) }
