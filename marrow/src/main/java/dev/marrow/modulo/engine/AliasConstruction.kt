package dev.marrow.modulo.engine

/** Builds the [Alias] for one entry of a durable registry. */
internal fun interface AliasConstruction {
    /**
     * As a fun interface, this can be supplied as a lambda.
     */
    fun alias(registryId: String, durable: DurableSpec, installed: Installed, surgeon: RegistrySurgeon): Alias
}
