/*
 * Abstracts how a task is run; as a fun interface it accepts a lambda.
 */
package dev.marrow.modulo.common

fun interface DeliveryScheduler {
    fun execute(task: Runnable)
}
