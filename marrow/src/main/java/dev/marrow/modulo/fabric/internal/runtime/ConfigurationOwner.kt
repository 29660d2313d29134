/*
 * Pairs a connection session with a configuration entry as two read-only properties.
 */
package dev.marrow.modulo.fabric.internal.runtime

internal class ConfigurationOwner(
    val session: FabricRuntime.ConnectionSession,
    val entry: ConfigurationEntry,
)
