/*
 * Wraps a ProfileBacking in its own type, with value equality from the data class.
 */
package dev.marrow.modulo.fabric.internal.activation

internal data class UncertainProfileBacking(val backing: ProfileBacking)
