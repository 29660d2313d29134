/*
 * Combines owning registrations with being one, exposing count and closed state.
 */
package dev.marrow.modulo.common

interface CompositeRegistration : RegistrationOwner, Registration {
    val size: Int

    val isClosed: Boolean
}
