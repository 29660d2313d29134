package dev.marrow.modulo.engine.game.alias

/**
 * One possible value of a [ModuloProperty]: its authored name plus its position in the property's value list, which
 * serves as the internal index. Values of different properties cannot be compared.
 */
class ModuloStateValue(
    private val propertyName: String,
    val value: String,
    internal val ordinal: Int,
) : Comparable<ModuloStateValue> {
    override fun compareTo(other: ModuloStateValue): Int {
        // Throws IllegalArgumentException instead of ordering values from different properties.
        require(other.propertyName == propertyName) { "Cross-property state comparison" }
        // Order follows the authored list; the first value sorts before the second.
        return ordinal.compareTo(other.ordinal)
    }

    override fun toString(): String = value
}
