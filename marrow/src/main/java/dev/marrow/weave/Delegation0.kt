package dev.marrow.weave

import kotlin.reflect.KFunction

/** Zero-arity [Delegation]; it carries no parameter-type tokens. */
class Delegation0<R> @PublishedApi internal constructor(
    ctor: KFunction<R>?,
) : Delegation(ctor)
