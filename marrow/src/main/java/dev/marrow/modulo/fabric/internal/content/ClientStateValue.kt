package dev.marrow.modulo.fabric.internal.content

// Value of a synced client block-state property, held as its string form
// together with its position among the property's values.
class ClientStateValue
internal constructor(
  private val propertyName: String,
  val value: String,
  internal val ordinal: Int,
) : Comparable<ClientStateValue> {
  // Values of the same property compare by ordinal; comparing values of
  // different properties is rejected.
  override fun compareTo(other: ClientStateValue): Int {
    // Throws IllegalArgumentException when the two values belong to different properties.
    require(other.propertyName == propertyName) { "Cross-property state comparison" }
    return ordinal.compareTo(other.ordinal)
  }

  // Prints as the bare value string, e.g. "north", with no property name.
  override fun toString(): String = value
}
