/*
 * own accepts a registration and returns a Registration; composite hands out a
 * CompositeRegistration.
 */
package dev.marrow.modulo.common

public interface RegistrationOwner {
    public fun own(registration: Registration): Registration

    public fun composite(): CompositeRegistration
}
