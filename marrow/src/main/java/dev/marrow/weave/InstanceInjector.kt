package dev.marrow.weave

/** An injection over the selected instance of a chain; the counterpart of [InstanceWeaver]. */
class InstanceInjector<T : Any> @PublishedApi internal constructor(@PublishedApi internal val instance: T)
