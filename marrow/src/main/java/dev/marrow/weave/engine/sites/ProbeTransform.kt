/*
 * Copies each code element unchanged, and before every real instruction whose zero-based position
 * is in the checked starts, emits a goto to a new label bound right after it. The instruction
 * itself then follows that label.
 */
package dev.marrow.weave.engine.sites

import java.lang.classfile.ClassFileElement
import java.lang.classfile.CodeBuilder
import java.lang.classfile.CodeElement
import java.lang.classfile.CodeTransform
import java.lang.classfile.Instruction

internal class ProbeTransform(private val one: SiteEmitter.Checked) : CodeTransform {
    /**
     * Starts at -1 so the first counted instruction gets ordinal 0. Pseudo-instructions such as
     * label bindings are not Instructions, so they are not counted.
     */
    private var ordinal = -1
    override fun accept(builder: CodeBuilder, element: CodeElement) {
        if (element is Instruction) {
            val starts = one.starts
            ordinal++
            if (starts.contains(ordinal)) {
                val probe = builder.newLabel()
                builder.goto_(probe)
                builder.labelBinding(probe)
            }
        }
        builder.with(element)
    }
}
