package dev.marrow.modulo.engine

/**
 * An undo contract for installed handlers: [install] registers live handlers, [undo] removes them,
 * and [proveUndone] reports whether removal is complete.
 */
public interface Wiring {
	/** Names the wiring shape. */
	public val describe: String

	/** Registers the handlers. */
	public fun install()

	/** Reverses [install]. */
	public fun undo()

	/** True once every [install]-registered handler is gone. */
	public fun proveUndone(): Boolean
}
