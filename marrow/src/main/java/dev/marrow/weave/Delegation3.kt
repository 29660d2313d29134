/*
 * Three-parameter delegation holding an optional constructor, then a class token and nullability
 * flag per parameter.
 */
package dev.marrow.weave

import kotlin.reflect.KFunction

/**
 * Each pN pairs with pNNullable, in declaration order.
 */
class Delegation3<P1, P2, P3, R> @PublishedApi internal constructor(
    ctor: KFunction<R>?,
    @JvmField val p1: Class<*>?,
    @JvmField val p1Nullable: Boolean,
    @JvmField val p2: Class<*>?,
    @JvmField val p2Nullable: Boolean,
    @JvmField val p3: Class<*>?,
    @JvmField val p3Nullable: Boolean,
) : Delegation(ctor)
