/*
 * Adds a typed form of the installed-object lookup.
 */
@file:JvmName("InstalledKt")

package dev.marrow.modulo.engine

import dev.marrow.modulo.common.content.ContentKey

/**
 * If the object found is of another class, this throws a shape mismatch that names both classes.
 */
public inline fun <reified T : Any> Installed.get(registryId: String, key: ContentKey): T =
    when (val value = get(registryId, key)) {
        is T -> value
        else ->
            throw ContentRefusal.shapeMismatch(
                registryId,
                key,
                "installed ${value::class.java.name}, expected ${T::class.java.name}",
            )
    }
