/*
 * Stores a Class, possibly null, and a nullable flag for each of two parameters.
 */
package dev.marrow.weave

import kotlin.PublishedApi
import kotlin.jvm.JvmField

class Init2<P1, P2> @PublishedApi internal constructor(
    @JvmField
    val p1: Class<*>?,
    @JvmField
    val p1Nullable: Boolean,
    @JvmField
    val p2: Class<*>?,
    @JvmField
    val p2Nullable: Boolean
) : Init()
