/*
 * Exposes a scope's kind, id, nullable parent, state, registration owner and lifecycle.
 */
package dev.marrow.modulo.common

public interface Scope {
    public val kind: ScopeKind

    public val id: ScopeId

    public val parent: Scope?

    public val state: ScopeState

    public val registrations: RegistrationOwner

    public val lifecycle: ScopeLifecycle
}
