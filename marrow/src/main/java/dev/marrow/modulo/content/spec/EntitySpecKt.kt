@file:JvmName("EntitySpecKt")

package dev.marrow.modulo.content.spec

/** Allowed characters of a registry path. */
val REGISTRY_PATH_PATTERN = Regex("[a-z0-9_./-]+")
