/*
 * Subclasses IllegalStateException with only a message, so existing IllegalStateException handlers
 * catch it.
 */
package dev.marrow.modulo.content

class ContentPlanException(message: String) : IllegalStateException(message)
