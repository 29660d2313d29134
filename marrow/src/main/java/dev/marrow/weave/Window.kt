/*
 * Pairs two boundaries, and its empty target list lets it be used only inside other annotations.
 */
package dev.marrow.weave

@Target()
@Retention(AnnotationRetention.BINARY)
annotation class Window(val from: Boundary, val to: Boundary)
