/*
 * Base of the Init variants; its constructor is internal but inline-reachable.
 */
package dev.marrow.weave

abstract class Init @PublishedApi internal constructor()
