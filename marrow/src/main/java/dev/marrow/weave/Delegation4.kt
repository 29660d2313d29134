/*
 * Four-parameter delegation holding an optional constructor and, per parameter, a nullable class
 * and a flag.
 */
package dev.marrow.weave

import kotlin.reflect.KFunction

/**
 * Fields alternate class then nullability, p1 through p4.
 */
class Delegation4<P1, P2, P3, P4, R> @PublishedApi internal constructor(
    ctor: KFunction<R>?,
    @JvmField val p1: Class<*>?,
    @JvmField val p1Nullable: Boolean,
    @JvmField val p2: Class<*>?,
    @JvmField val p2Nullable: Boolean,
    @JvmField val p3: Class<*>?,
    @JvmField val p3Nullable: Boolean,
    @JvmField val p4: Class<*>?,
    @JvmField val p4Nullable: Boolean,
) : Delegation(ctor)
