package dev.marrow.weave

import kotlin.PublishedApi
import kotlin.reflect.KClass

/**
 * A choice around a node inside one class, by member and ordinal.
 */
public class OnClass @PublishedApi internal constructor(
    @PublishedApi internal val owner: KClass<*>,
    @JvmField public val member: Any,
    @JvmField public val ordinal: Int,
)
