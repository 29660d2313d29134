/*
 * Stateless class whose internal constructor is reachable from public inline functions.
 */
package dev.marrow.weave

class Condition @PublishedApi internal constructor()
