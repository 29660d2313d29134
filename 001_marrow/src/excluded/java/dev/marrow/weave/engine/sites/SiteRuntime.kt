package dev.marrow.weave.engine.sites

import dev.marrow.weave.Last
import java.util.Collections

/**
 * A single shared Last holding null.
 */
internal val NOTHING: Last<Any?> = Last(null)

/**
 * A shared empty set; adding to it throws UnsupportedOperationException.
 */
internal val WAITING: Set<String> = Collections.unmodifiableSet(HashSet())
