/*
 * Names a platform service by an id in package-ID form, together with its contract class.
 */
package dev.marrow.modulo.common

public class PlatformAccessKey<T : Any> public constructor(
    public val id: String,
    public val contract: Class<T>,
) {
    init {
        require(id.matches(Regex("[a-z][a-z0-9_.-]{0,63}:[a-z][a-z0-9_.-]{0,63}"))) {
            "Invalid platform access key: $id"
        }
    }

    /**
     * Keys are equal only with the same id and the identical Class object; hashCode mixes both.
     */
    override fun equals(other: Any?): Boolean =
        other is PlatformAccessKey<*> && id == other.id && contract === other.contract

    override fun hashCode(): Int = 31 * id.hashCode() + System.identityHashCode(contract)
}
