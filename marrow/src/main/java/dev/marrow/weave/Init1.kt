/*
 * Init with one parameter's possibly null class and nullability flag.
 */
package dev.marrow.weave

class Init1<P1> @PublishedApi internal constructor(
    @JvmField val p1: Class<*>?,
    @JvmField val p1Nullable: Boolean,
) : Init()
