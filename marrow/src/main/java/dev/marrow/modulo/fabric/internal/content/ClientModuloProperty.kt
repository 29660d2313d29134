package dev.marrow.modulo.fabric.internal.content

import net.minecraft.world.level.block.state.properties.Property
import java.util.Optional

/**
 * Client-side mirror of a block state property. Values keep the order in which they are given,
 * and that order is their internal index.
 */
internal class ClientModuloProperty(
    name: String,
    values: List<String>
) : Property<ClientStateValue>(name, ClientStateValue::class.java) {

    /**
     * Each value's ordinal is its list position, and getInternalIndex returns that ordinal.
     */
    private val clientValues = values.mapIndexed { index, value ->
        ClientStateValue(name, value, index)
    }
    /**
     * With duplicate names the last entry wins, so an earlier duplicate cannot be found by name.
     */
    private val byName = clientValues.associateBy { it.value }

    init {
        // moonrise$setById is only present when mixed into Property at runtime, so it is looked up by name.
        val byId = clientValues.toTypedArray()
        javaClass.methods
            .firstOrNull {
                // If no matching method exists, the lookup yields null and the invoke is skipped.
                it.name == "moonrise${'$'}setById" && it.parameterTypes.size == 1 &&
                    it.parameterTypes[0].isAssignableFrom(byId.javaClass)
            }
            ?.invoke(this, byId as Any)
    }

    override fun getPossibleValues(): List<ClientStateValue> = clientValues

    override fun getName(value: ClientStateValue): String = value.value

    override fun getValue(name: String): Optional<ClientStateValue> =
        Optional.ofNullable(byName[name])

    override fun getInternalIndex(value: ClientStateValue): Int = value.ordinal

    /** Maps a value to its ordinal for the runtime-added moonrise id lookup. */
    fun `moonrise$getIdFor`(value: Comparable<*>): Int = (value as ClientStateValue).ordinal
}
