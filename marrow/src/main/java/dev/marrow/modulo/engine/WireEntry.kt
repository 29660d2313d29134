package dev.marrow.modulo.engine

import dev.marrow.modulo.common.content.ContentKey

/**
 * One admitted wire registration: its identity (`key`, `rawId`), the [durable] spec, the layer
 * payload [extra], and its `stateId` sub-range.
 */
public class WireEntry<E : Any>(
	public val key: ContentKey,
	public val rawId: Int,
	public val durable: DurableSpec?,
	public val extra: E,
	/** Base of this entry's `stateId` sub-range, or `null` when it has none. */
	public val stateIdBase: Int?,
	/** Width of this entry's `stateId` sub-range, or `null` when it has none. */
	public val stateCount: Int?,
)
