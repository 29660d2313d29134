/*
 * Resolves typed platform services by key from a snapshot of the bindings taken when of is called.
 * Each require call looks up the key, matched by id and contract class, and invokes its provider
 * anew. It returns the value cast to the key's contract class.
 */
package dev.marrow.modulo.common

public interface PlatformAccess {
    public fun <T : Any> require(key: PlatformAccessKey<T>): T

    public companion object {
        public fun of(bindings: Map<PlatformAccessKey<*>, () -> Any?>): PlatformAccess {
            val frozen = bindings.toMap()
            return object : PlatformAccess {
                override fun <T : Any> require(key: PlatformAccessKey<T>): T {
                    // A missing binding, a null result or a value of the wrong type each fails
                    // with IllegalStateException.
                    val provider =
                        frozen[key] ?: error("Platform access ${key.id} is not provided by this runtime")
                    val value = provider() ?: error(
                        "Platform access ${key.id} bound a provider that returned null"
                    )
                    check(key.contract.isInstance(value)) {
                        "Platform access ${key.id} bound an object of ${value::class.java.name}, " +
                            "which is not the declared contract ${key.contract.name}"
                    }
                    return key.contract.cast(value)
                }
            }
        }
    }
}
