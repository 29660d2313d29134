/*
 * Logs at four levels. Each vararg overload fills "{}" placeholders left to right with its
 * arguments, then calls the matching single-message method. A trailing Throwable left over after
 * the placeholders is split off by formattable. For warn and error it is passed on as the failure,
 * so those two work it out twice from the same inputs.
 */
package dev.marrow.modulo.common

public interface ExtensionLogger {
    public fun debug(message: String)
    public fun info(message: String)
    public fun warn(message: String, failure: Throwable?)
    public fun error(message: String, failure: Throwable?)

    public fun debug(message: String, vararg arguments: Any?) {
        debug(format(message, formattable(message, arguments)))
    }

    public fun info(message: String, vararg arguments: Any?) {
        info(format(message, formattable(message, arguments)))
    }

    public fun warn(message: String, vararg arguments: Any?) {
        val formattable = formattable(message, arguments)
        warn(format(message, formattable), trailingThrowable(message, arguments))
    }

    public fun error(message: String, vararg arguments: Any?) {
        val formattable = formattable(message, arguments)
        error(format(message, formattable), trailingThrowable(message, arguments))
    }

    // A last Throwable argument with no "{}" left for it is treated as the failure, not a format argument.
    private fun trailingThrowable(message: String, arguments: Array<out Any?>): Throwable? {
        val last = arguments.lastOrNull() as? Throwable ?: return null
        // Example: "a {} b {}" with [1, 2, ex] counts 2 placeholders for 3 arguments, so ex is the
        // failure and the text is "a 1 b 2". "x {}" with [ex] counts 1, which is not below 1, so
        // ex is formatted into the text.
        return if (placeholderCount(message) < arguments.size) last else null
    }

    private fun formattable(message: String, arguments: Array<out Any?>): Array<out Any?> =
        if (trailingThrowable(message, arguments) != null) {
            arguments.copyOfRange(0, arguments.size - 1)
        } else {
            arguments
        }

    /**
     * Counts non-overlapping "{}" pairs by resuming two characters past each match; an empty
     * message gives 0.
     */
    private fun placeholderCount(message: String): Int {
        var count = 0
        var index = 0
        while (true) {
            val match = message.indexOf("{}", index)
            if (match < 0) {
                return count
            }
            count += 1
            index = match + 2
        }
    }

    private fun format(message: String, arguments: Array<out Any?>): String {
        if (arguments.isEmpty()) {
            return message
        }
        val builder = StringBuilder(message.length + arguments.size * 16)
        var index = 0
        var argument = 0
        // Stops at whichever runs out first. Extra arguments are dropped, and extra "{}" stay
        // literal through the tail append below; a null argument appends as "null".
        while (argument < arguments.size) {
            val match = message.indexOf("{}", index)
            if (match < 0) {
                break
            }
            builder.append(message, index, match).append(arguments[argument])
            index = match + 2
            argument += 1
        }
        builder.append(message, index, message.length)
        return builder.toString()
    }
}
