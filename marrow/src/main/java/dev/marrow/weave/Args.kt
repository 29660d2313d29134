package dev.marrow.weave

/**
 * Mutable view of one Weave site's arguments. Each argument keeps the JVM type
 * the site declares: [set] rejects a value of any other type.
 */
public class Args(private val values: Array<Any?>, private val types: Array<Class<*>>) {
    public val size: Int get() = values.size

    /**
     * The cast is unchecked, so a wrong type argument fails where the caller uses the value, not
     * here.
     */
    @Suppress("UNCHECKED_CAST")
    public fun <T> get(index: Int): T = values[index] as T

    public fun type(index: Int): Class<*> = types[index]

    /** Mutate one argument without changing its compile-time JVM carrier. */
    public fun set(index: Int, value: Any?) {
        val type = types[index]
        // A primitive slot needs its exact box, e.g. an Integer for an int slot; a Long or null is
        // rejected and nothing is widened.
        val acceptable = if (type.isPrimitive) {
            value != null && value.javaClass == BOXES[type]
        } else {
            // A reference slot takes null or any instance of the declared type or its subtypes.
            value == null || type.isInstance(value)
        }
        require(acceptable) {
            "argument $index of this site is ${if (type.isPrimitive) "a JVM ${type.name}" else type.name}; found ${describe(value)}"
        }
        values[index] = value
    }

    private fun describe(value: Any?): String = value?.javaClass?.name ?: "null"

    private companion object {
        val BOXES: Map<Class<*>, Class<*>> = mapOf(
            Boolean::class.javaPrimitiveType!! to java.lang.Boolean::class.java,
            Byte::class.javaPrimitiveType!! to java.lang.Byte::class.java,
            Char::class.javaPrimitiveType!! to java.lang.Character::class.java,
            Short::class.javaPrimitiveType!! to java.lang.Short::class.java,
            Int::class.javaPrimitiveType!! to java.lang.Integer::class.java,
            Long::class.javaPrimitiveType!! to java.lang.Long::class.java,
            Float::class.javaPrimitiveType!! to java.lang.Float::class.java,
            Double::class.javaPrimitiveType!! to java.lang.Double::class.java,
        )
    }
}
