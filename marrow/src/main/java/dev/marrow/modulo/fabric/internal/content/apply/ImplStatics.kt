package dev.marrow.modulo.fabric.internal.content.apply

/**
 * Cached reflective lookups for vanilla static state.
 */
object ImplStatics {

    private val classes = HashMap<String, Class<*>>()
    private val fields = HashMap<String, java.lang.reflect.Field>()

    /**
     * A failing Class.forName stores nothing, so the next call retries the lookup.
     */
    @Synchronized
    fun type(name: String): Class<*> = classes.getOrPut(name) { Class.forName(name) }

    @Synchronized
    fun field(owner: Class<*>, name: String): java.lang.reflect.Field = fields.getOrPut("${owner.name}#$name") {
        owner.getDeclaredField(name).apply { isAccessible = true }
    }

    /** A reflective view of [owner]'s static map field. */
    fun <K, V> staticMap(owner: Class<*>, name: String): MutableMap<K, V> {
        // get(null) only works for a static field. The map returned is the field's own object, so
        // edits change the live static state.
        @Suppress("UNCHECKED_CAST")
        return field(owner, name).get(null) as MutableMap<K, V>
    }

}
