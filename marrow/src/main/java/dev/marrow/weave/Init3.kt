/*
 * Stores a Class, possibly null, and a nullable flag for each of three parameters; P1 to P3 appear
 * in no field.
 */
package dev.marrow.weave

import kotlin.PublishedApi
import kotlin.jvm.JvmField

class Init3<P1, P2, P3> @PublishedApi internal constructor(
    @JvmField
    val p1: Class<*>?,
    @JvmField
    val p1Nullable: Boolean,
    @JvmField
    val p2: Class<*>?,
    @JvmField
    val p2Nullable: Boolean,
    @JvmField
    val p3: Class<*>?,
    @JvmField
    val p3Nullable: Boolean
) : Init()
