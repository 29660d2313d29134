/*
 * Enumerates the three shift kinds: BEFORE, AFTER and BY.
 */
package dev.marrow.weave

public enum class Shift { BEFORE, AFTER, BY }
