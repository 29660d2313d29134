/*
 * Lets a type such as ScopeClosedException expose a structured ModuloFailure.
 */
package dev.marrow.modulo.common

public interface ModuloFailureCarrier {
    public val failure: ModuloFailure
}
