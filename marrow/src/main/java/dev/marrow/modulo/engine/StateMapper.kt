package dev.marrow.modulo.engine

/**
 * The engine's view of a registry's `stateId` sub-space, independent of the game's own state-id
 * type.
 */
interface StateMapper {
	/** The number of states mapped. */
	fun size(): Int

	/** Registers `state` at the next dense id. */
	fun add(state: Any)

	/** Registers `state` at the existing `index`. */
	fun replaceAt(index: Int, state: Any)

	/** The id `state` is mapped to. */
	fun idOf(state: Any): Int

	/** Drops every state at or above `watermark`. */
	fun truncate(watermark: Int)
}
