/*
 * Lets identity keys and probes compare by the object they refer to.
 */
package dev.marrow.weave

interface Identified {
    fun referent(): Any?
}
