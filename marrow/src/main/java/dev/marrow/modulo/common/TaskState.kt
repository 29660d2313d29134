package dev.marrow.modulo.common

/**
 * Observable states of a task.
 */
enum class TaskState {
    PENDING,
    RUNNING,
    /**
     * Success, failure and cancellation are separate values, so observers can tell the outcomes
     * apart.
     */
    COMPLETED,
    FAILED,
    CANCELLED,
}
