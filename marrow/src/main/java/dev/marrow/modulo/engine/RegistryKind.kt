package dev.marrow.modulo.engine

import dev.marrow.modulo.common.Codec
import dev.marrow.modulo.common.content.ContentKey

/**
 * A content family the engine can validate, construct, register and durably claim. The engine never
 * names a family; each kind declares what the engine asks of it here.
 */
public interface RegistryKind<V : Any, S : Any, E : Any> {
    /** The kind id; kinds within one registry are ordered by it. */
    public val id: String

    /** The registry this kind populates. Several kinds may share a registry. */
    public val registry: String

    /** Registries that must be ordered before this kind's registry. */
    public val after: Set<String>
        get() = emptySet()

    /**
     * This has no default, so every kind must declare the flag explicitly.
     */
    public val ledgered: Boolean

    /** Whether this kind's values carry states. */
    public val hasStates: Boolean
        get() = false

    /** Whether this kind's values are attached to a holder rather than registered directly. */
    public val intrusive: Boolean
        get() = false

    /** The holder an intrusive kind's value is attached to, or null. */
    public fun intrusiveHolder(value: V): Any? = null

    /** The value handed to the registry for [value]; the value itself by default. */
    public fun registered(value: V): Any = value

    /** Codec for this kind's [extra] side channel. */
    public val extraCodec: Codec<E>

    /** Checks the declared [entries] against [declared]; no-op by default. */
    public fun validate(entries: Map<ContentKey, V>, declared: Declared) {
        // Default: no declared invariants.
    }

    /** Runs after [value]'s states are bound; no-op by default. */
    public fun afterStates(value: V) {
        // Default: nothing to do.
    }

    /** Wiring to apply before [value] is registered, or null for none. */
    public fun beforeRegister(value: V, surgeon: RegistrySurgeon): Wiring? = null

    /** The states [value] carries; empty by default. */
    public fun states(value: V): List<S> = emptyList()

    /** The tags [value] is bound to; empty by default. */
    public fun tags(value: V): Set<String> = emptySet()

    /** The per-entry side channel this kind exposes for [value]. */
    public fun extra(value: V): E

    /** The constructed live object for [key]; [installed] resolves content installed earlier. */
    public fun construct(key: ContentKey, factory: (Installed) -> Any, installed: Installed): V

    /** Constructs one wire entry; delegates to the key-based [construct] by default. */
    public fun construct(entry: WireEntry<E>, factory: (Installed) -> Any, installed: Installed): V =
        construct(entry.key, factory, installed)

    /** This kind's durable claim for [value] under [key], or null when it claims nothing. */
    public fun durable(key: ContentKey, value: V, declared: Declared): DurableSpec?

    /** Wiring to apply for [value] under [key]; empty by default. */
    public fun wiring(key: ContentKey, value: V, installed: Installed, surgeon: RegistrySurgeon): List<Wiring> = emptyList()
}
