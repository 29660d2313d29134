/*
 * Checks a state property's name and value list at construction, rejecting bad patterns, counts or
 * repeats.
 */
package dev.marrow.modulo.content.spec

data class StatePropertySpec(val name: String, val values: List<String>) {
    init {
        require(PROPERTY_NAME_PATTERN.matches(name)) { "Invalid state property name: $name" }
        require(values.size in 1..MAXIMUM_VALUES) { "State property $name must declare 1..$MAXIMUM_VALUES values" }
        // Repeats are found by comparing the list size with its set size, so ["on", "on"] fails.
        require(values.toSet().size == values.size) { "State property $name repeats a value" }
        values.forEach { value -> require(PROPERTY_VALUE_PATTERN.matches(value)) { "Invalid state value on $name: $value" } }
    }

    companion object {
        const val MAXIMUM_VALUES = 64
    }
}
