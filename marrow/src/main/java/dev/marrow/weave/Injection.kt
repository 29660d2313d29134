/*
 * A NodeScope over the given instance that adds no members of its own.
 */
package dev.marrow.weave

public class Injection<T, E>(instance: Any?) : NodeScope<T, E>(instance)
