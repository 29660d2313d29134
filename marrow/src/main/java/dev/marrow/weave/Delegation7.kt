/*
 * Seven-parameter delegation keeping an optional constructor plus a class token and nullability
 * flag for each parameter.
 */
package dev.marrow.weave

import kotlin.reflect.KFunction

class Delegation7<P1, P2, P3, P4, P5, P6, P7, R> @PublishedApi internal constructor(
    ctor: KFunction<R>?,
    @JvmField val p1: Class<*>?,
    @JvmField val p1Nullable: Boolean,
    @JvmField val p2: Class<*>?,
    @JvmField val p2Nullable: Boolean,
    @JvmField val p3: Class<*>?,
    @JvmField val p3Nullable: Boolean,
    @JvmField val p4: Class<*>?,
    @JvmField val p4Nullable: Boolean,
    @JvmField val p5: Class<*>?,
    @JvmField val p5Nullable: Boolean,
    @JvmField val p6: Class<*>?,
    @JvmField val p6Nullable: Boolean,
    @JvmField val p7: Class<*>?,
    @JvmField val p7Nullable: Boolean,
) : Delegation(ctor)
