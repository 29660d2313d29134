package dev.marrow.modulo.engine.game.alias

import dev.marrow.modulo.engine.Wiring

import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ai.attributes.AttributeSupplier
import net.minecraft.world.entity.ai.attributes.DefaultAttributes

/**
 * Installs and removes entries in vanilla's global [DefaultAttributes] supplier map, pairing each
 * concrete [EntityType] with its [AttributeSupplier].
 */
object DefaultAttributesInstaller {
    /**
     * Resolved once, on the first install or remove. After that, writes go straight into the map
     * vanilla reads.
     */
    @Suppress("UNCHECKED_CAST")
    private val mutableSuppliers: HashMap<EntityType<*>, AttributeSupplier> by lazy {
        val owner = DefaultAttributes::class.java
        // Force the static initializer so the field holds vanilla's suppliers before it is read.
        Class.forName(owner.name, true, owner.classLoader)
        val registry = owner.getDeclaredField("SUPPLIERS").apply { isAccessible = true }
        val current = UnsafeStatics.read(registry)
        // A HashMap already accepts puts, so it is written in place.
        if (current is HashMap<*, *>) {
            current as HashMap<EntityType<*>, AttributeSupplier>
        } else {
            // Copy every vanilla supplier into a mutable map and swap it into the static field.
            val replacement = HashMap(current as Map<EntityType<*>, AttributeSupplier>)
            // Vanilla's entries survive the copy, and later lookups through DefaultAttributes see
            // the replacement.
            UnsafeStatics.replace(registry, replacement)
            replacement
        }
    }

    @Synchronized
    fun install(type: EntityType<*>, supplier: AttributeSupplier) {
        mutableSuppliers[type] = supplier
        // Reads back through vanilla's own lookup, so a write to a map vanilla doesn't consult
        // fails here instead of passing silently.
        check(DefaultAttributes.hasSupplier(type)) {
            "The attribute supplier for ${EntityType.getKey(type)} did not install"
        }
    }

    @Synchronized
    fun remove(type: EntityType<*>) {
        // Removing a type that was never installed does nothing.
        mutableSuppliers.remove(type)
    }

    /** Whether vanilla currently reports an attribute supplier for [type]. */
    fun installed(type: EntityType<*>): Boolean = DefaultAttributes.hasSupplier(type)

    fun wiring(type: EntityType<*>, supplier: AttributeSupplier): Wiring = object : Wiring {
        override val describe = "DefaultAttributes for ${EntityType.getKey(type)}"

        override fun install() = DefaultAttributesInstaller.install(type, supplier)

        override fun undo() = DefaultAttributesInstaller.remove(type)

        // Undone means vanilla no longer reports a supplier, whichever map held it.
        override fun proveUndone(): Boolean = !DefaultAttributesInstaller.installed(type)
    }
}
