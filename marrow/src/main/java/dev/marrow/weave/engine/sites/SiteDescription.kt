/*
 * Describes one patch site: the declaring origin, the target method by owner, name and descriptor,
 * an instruction index and a kind, plus optional detail that is read per kind. The derived strings
 * give a display form and an identity key. at copies the whole description to move it to another
 * instruction.
 */
package dev.marrow.weave.engine.sites

class SiteDescription(
    val originClass: String, val originLine: Int, val targetOwner: String,
    val targetName: String, val targetDescriptor: String, val instruction: Int, val kind: SiteKind,
    val member: MemberRef? = null, val named: String? = null, val valueType: String? = null,
    val bodyTypes: List<String> = emptyList(), val bound: Boolean = false, val priority: Int = 0,
    val receiverSlot: Int = 0,
    val authorLine: Int = originLine,
    val parentOrigin: String? = null,
    val captures: Boolean = false, val carrier: Boolean = false, val bodyClass: String? = null,
    val halves: Int = 0, val keyMember: MemberRef? = null, val keyForm: String? = null, val keyOrdinal: Int = -1, val keyCount: Int = 0,
    val kept: Boolean = true,
) {
    /**
     * Computed once at construction from authorLine, which defaults to originLine. For example,
     * a/b/C with authorLine 12 gives a.b.C:12.
     */
    val origin: String = "${originClass.replace('/', '.')}:$authorLine"

    val method: String get() = "${targetOwner.replace('/', '.')}.$targetName$targetDescriptor"

    /**
     * A missing member prints as null. CREATION instead falls back to a function.
     */
    val site: String get() = when (kind) {
        SiteKind.METHOD -> method
        SiteKind.CALL -> "$method @ ${member?.display()}"
        SiteKind.DELEGATION -> "$method @ delegation to ${member?.display()}"
        SiteKind.FIELD_READ, SiteKind.FIELD_WRITE -> "$method @ ${member?.display()}"
        SiteKind.LOCAL_READ -> "$method @ read of local $named"
        SiteKind.LOCAL_WRITE -> "$method @ write of local $named"
        SiteKind.CONDITION -> "$method @ condition"
        SiteKind.CREATION -> "$method @ creation of ${member?.display() ?: "a function"}"
    }

    /**
     * Every field is carried over except instruction, so origin and siteId are derived again for
     * the copy.
     */
    internal fun at(instruction: Int): SiteDescription =
        SiteDescription(originClass, originLine, targetOwner, targetName, targetDescriptor, instruction, kind, member, named, valueType, bodyTypes, bound, priority, receiverSlot, authorLine, parentOrigin, captures, carrier, bodyClass, halves, keyMember, keyForm, keyOrdinal, keyCount, kept)

    /**
     * Computed on first read. METHOD sites all key on #entry, so each method-level site of one
     * target shares an id. Other kinds key on the instruction index, for example a.B.f()V#7.
     */
    internal val siteId: String by lazy { if (kind == SiteKind.METHOD) "$method#entry" else "$method#$instruction" }

    override fun toString(): String = "$site from $origin"
}
