package dev.marrow.weave

/**
 * A named local slot. Holds the declared [type] as a [Class].
 */
class Local<V> @PublishedApi internal constructor(@JvmField val name: String?, @JvmField val type: Class<*>)
