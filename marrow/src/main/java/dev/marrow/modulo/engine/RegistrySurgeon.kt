package dev.marrow.modulo.engine

import dev.marrow.modulo.common.content.ContentKey

/**
 * The engine's capability to reach the registries it builds, inverted so the engine stays registry free:
 * the engine only sees this interface, and kinds reach a registry through it.
 */
public interface RegistrySurgeon {
    /** True when [registryId] names a known registry. */
    public fun hasRegistry(registryId: String): Boolean

    /** The number of entries currently in [registryId]. */
    public fun size(registryId: String): Int

    /** The object bound to [key] in [registryId], or null when unbound. */
    public fun get(registryId: String, key: ContentKey): Any?

    /** The raw registry id of [value] in [registryId]. */
    public fun rawIdOf(registryId: String, value: Any): Int

    /** Runs [block] while [registryId] is open for mutation and returns its result. */
    public fun <R> mutable(registryId: String, intrusive: Boolean, block: () -> R): R

    /** Stages [handle] as the intrusive holder of [value] in [registryId]. */
    public fun stageIntrusiveHolder(registryId: String, value: Any, handle: Any)

    /** Registers [value] under [key] in [registryId] and returns its handle. */
    public fun register(registryId: String, key: ContentKey, value: Any): Any

    /** Registers [value] under [key] in [registryId] bound to [tags] and returns its handle. */
    public fun registerDirect(registryId: String, key: ContentKey, value: Any, tags: Set<String> = emptySet()): Any

    /** Replaces the object bound to [key] in [registryId] with [value] and returns its handle. */
    public fun replaceInPlace(registryId: String, key: ContentKey, value: Any): Any

    /** Drops every entry of [registryId] from [watermark] onward. */
    public fun truncate(registryId: String, watermark: Int)

    /** Binds [handle] in [registryId] to [tags]. */
    public fun bindTags(registryId: String, handle: Any, tags: Set<String>)

    /** Adds [handles] to [tag] in [registryId]. */
    public fun mergeTag(registryId: String, tag: String, handles: List<Any>)

    /** Removes [handle] from [tag] in [registryId]. */
    public fun removeFromTag(registryId: String, tag: String, handle: Any)

    /** The handles currently in [tag] in [registryId]. */
    public fun tagMembers(registryId: String, tag: String): List<Any>

    /** The state mapper for [registryId]. */
    public fun stateMapper(registryId: String): StateMapper

    /** Exposes [value] under [key] in [registryId], with its durable claim if any. */
    public fun expose(registryId: String, key: ContentKey, value: Any, durable: DurableSpec?)

    /** Registers [hook] to run after the dynamic registries are available. */
    public fun afterDynamicRegistries(hook: (Any) -> Unit)
}
