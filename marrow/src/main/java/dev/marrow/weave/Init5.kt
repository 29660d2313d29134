/*
 * Stores a Class, possibly null, and a nullable flag for each of five parameters, paired by
 * number.
 */
package dev.marrow.weave

import kotlin.PublishedApi
import kotlin.jvm.JvmField

class Init5<P1, P2, P3, P4, P5> @PublishedApi internal constructor(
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
    val p3Nullable: Boolean,
    @JvmField
    val p4: Class<*>?,
    @JvmField
    val p4Nullable: Boolean,
    @JvmField
    val p5: Class<*>?,
    @JvmField
    val p5Nullable: Boolean
) : Init()
