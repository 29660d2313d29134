package dev.marrow.weave

import kotlin.reflect.KFunction

/** Base of the delegations to an optional [constructor]. */
abstract class Delegation @PublishedApi internal constructor(
    @JvmField val constructor: KFunction<*>?,
)
