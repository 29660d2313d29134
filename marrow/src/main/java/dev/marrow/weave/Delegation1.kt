/*
 * Pairs an optional constructor with one parameter's class and nullability flag.
 */
package dev.marrow.weave

import kotlin.reflect.KFunction

class Delegation1<P1, R> @PublishedApi internal constructor(
    ctor: KFunction<R>?,
    @JvmField val p1: Class<*>?,
    @JvmField val p1Nullable: Boolean,
) : Delegation(ctor)
