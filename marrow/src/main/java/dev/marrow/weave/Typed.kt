/*
 * Identity helper that returns its argument unchanged.
 */
package dev.marrow.weave

/**
 * An explicit T fixes the result's static type, and a null argument returns null.
 */
public fun <T> typed(value: T): T = value
