package dev.marrow.weave

import kotlin.PublishedApi
import kotlin.jvm.JvmField

/**
 * Marks the static initializer of [owner]; obtained through `SomeClass::class.static`.
 */
public class StaticInit @PublishedApi internal constructor(@JvmField public val owner: Class<*>)
