/*
 * Holds one labelled undo action and a check proving it ran.
 */
package dev.marrow.modulo.fabric.internal.content.apply

internal class CommitUndo(
    val describe: String,
    private val undo: () -> Unit,
    private val undone: () -> Boolean,
)
{
    fun run() = this.undo()

    fun proven(): Boolean = this.undone()
}
