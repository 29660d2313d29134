package dev.marrow.weave

import kotlin.reflect.KFunction

/** An [instance] paired with a [member] function. */
class Bound @PublishedApi internal constructor(
    @JvmField val instance: Any,
    @JvmField val member: KFunction<*>,
)
