package dev.marrow.modulo.content.spec

/**
 * One state property of a block: its [name] and the distinct [values] it can take.
 */
public data class StatePropertySpec(
    val name: String,
    val values: List<String>,
) {
    init {
        require(PROPERTY_NAME_PATTERN.matches(name)) { "Invalid state property name: $name" }
        require(values.isNotEmpty()) { "State property $name must declare at least one value" }
        // A repeat shrinks the set, for example [a, b, a] gives 2 against 3.
        require(values.toSet().size == values.size) { "State property $name repeats a value" }
        for (value in values) {
            require(PROPERTY_VALUE_PATTERN.matches(value)) { "Invalid state value on $name: $value" }
        }
    }
}
