package dev.marrow.modulo.engine.game.alias

import java.util.Optional
import net.minecraft.world.level.block.state.properties.Property

/**
 * A block state property whose values are an authored, ordered list of names.
 */
class ModuloProperty(
    name: String,
    values: List<String>,
) : Property<ModuloStateValue>(name, ModuloStateValue::class.java) {

    /**
     * The ordinal is the position in the authored list, so reordering the list changes every
     * value's internal index.
     */
    private val values: List<ModuloStateValue> = values.mapIndexed { index, value ->
        ModuloStateValue(name, value, index)
    }

    /**
     * With duplicate names the later value wins, so getValue returns the last one authored.
     */
    private val byName = this.values.associateBy { it.value }

    /**
     * When Moonrise is present it adds `moonrise$setById` to properties; it is reached by name and handed the
     * values indexed by ordinal.
     */
    init {
        // Built in ordinal order, so byId[i] has ordinal i; nothing is called when no matching
        // method exists.
        val byId = this.values.toTypedArray()
        javaClass.methods
            .firstOrNull {
                it.name == "moonrise\$setById" && it.parameterTypes.size == 1 &&
                    it.parameterTypes[0].isAssignableFrom(byId.javaClass)
            }
            ?.invoke(this, byId)
    }

    override fun getPossibleValues(): List<ModuloStateValue> = values

    override fun getName(value: ModuloStateValue): String = value.value

    override fun getValue(name: String): Optional<ModuloStateValue> = Optional.ofNullable(byName[name])

    override fun getInternalIndex(value: ModuloStateValue): Int = value.ordinal
    /**
     * Gives the same ordinal as getInternalIndex; a value of another type throws
     * ClassCastException.
     */
    fun `moonrise$getIdFor`(value: Comparable<*>): Int = (value as ModuloStateValue).ordinal
}
