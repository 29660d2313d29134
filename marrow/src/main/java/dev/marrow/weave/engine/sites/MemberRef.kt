package dev.marrow.weave.engine.sites

/** A member reference: its owner, name, descriptor, and whether it is static and its owner an interface. */
class MemberRef(
    val ownerInternalName: String,
    val name: String,
    val descriptor: String,
    val static: Boolean,
    val ownerIsInterface: Boolean,
) {
    /** The owner in dotted form, then name and descriptor, for display. */
    fun display(): String = "${ownerInternalName.replace('/', '.')}.$name$descriptor"
}
