/*
 * Stores a Class, possibly null, and a nullable flag for each of seven parameters, where pN goes
 * with pNNullable.
 */
package dev.marrow.weave

import kotlin.PublishedApi
import kotlin.jvm.JvmField

class Init7<P1, P2, P3, P4, P5, P6, P7> @PublishedApi internal constructor(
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
    val p5Nullable: Boolean,
    @JvmField
    val p6: Class<*>?,
    @JvmField
    val p6Nullable: Boolean,
    @JvmField
    val p7: Class<*>?,
    @JvmField
    val p7Nullable: Boolean
) : Init()
