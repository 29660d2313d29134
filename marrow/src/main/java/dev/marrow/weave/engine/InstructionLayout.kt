/*
 * Pairs an instruction list with an identity-keyed map from each Label to an Int, storing both
 * objects as given without copying or checking them; labels are matched by reference, not by
 * equality.
 */
package dev.marrow.weave.engine

import java.lang.classfile.Instruction
import java.lang.classfile.Label
import java.util.IdentityHashMap

internal class InstructionLayout {
    val instructions: List<Instruction>
    val labels: IdentityHashMap<Label, Int>

    constructor(instructions: List<Instruction>, labels: IdentityHashMap<Label, Int>) {
        this.instructions = instructions
        this.labels = labels
    }
}
