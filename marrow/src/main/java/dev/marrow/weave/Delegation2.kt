/*
 * Holds an optional constructor plus two parameters' possibly null class tokens and nullability
 * flags.
 */
package dev.marrow.weave

import kotlin.reflect.KFunction

class Delegation2<P1, P2, R> @PublishedApi internal constructor(
    ctor: KFunction<R>?,
    @JvmField val p1: Class<*>?,
    @JvmField val p1Nullable: Boolean,
    @JvmField val p2: Class<*>?,
    @JvmField val p2Nullable: Boolean,
) : Delegation(ctor)
