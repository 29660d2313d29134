package dev.marrow.modulo.fabric.internal.io

import java.nio.file.Path

/**
 * The real location of a path the operator or the launcher handed over (the game directory, a mod
 * archive, the temporary directory): absolute, normalized, with every symbolic link resolved, so
 * two spellings of one location compare equal and roots built under it carry no links above them.
 * Throws an IOException when the path does not exist.
 */
fun resolveOperatorRoot(path: Path): Path = path.toAbsolutePath().normalize().toRealPath()
