package demo.lamp

import dev.marrow.weave.PlanBuild
import dev.marrow.weave.PlanOwner
import dev.marrow.weave.engine.sites.MemberRef
import dev.marrow.weave.engine.sites.ModuleSites
import dev.marrow.weave.engine.sites.SiteDescription
import dev.marrow.weave.engine.sites.SiteKind
import java.lang.classfile.ClassFile
import java.lang.classfile.instruction.InvokeInstruction
import java.lang.classfile.instruction.LineNumber

/** The site table a slice build generates (the manifest's aotEntry): one method-entry site on glow. */
object LampSites {
    @JvmStatic
    fun sites(owner: PlanOwner, build: PlanBuild): ModuleSites {
        val site = SiteDescription(SLICE, patchingLine(), "demo/lamp/LampKt", "glow", "(I)Ljava/lang/String;", 0, SiteKind.METHOD)
        return ModuleSites(owner, build, listOf(site), emptyList(), LampSites::class.java.classLoader)
    }

    /** The line of LampSlice.activate's patching call, as the build records it. */
    fun patchingLine(): Int {
        val bytes = LampSites::class.java.classLoader.getResourceAsStream("$SLICE.class")!!.readBytes()
        val code = ClassFile.of().parse(bytes).methods().first { it.methodName().equalsString("activate") }.code().get()
        var line = -1
        for (element in code) {
            if (element is LineNumber) line = element.line()
            if (element is InvokeInstruction && element.owner().asInternalName() == "dev/marrow/weave/AttachKt") return line
        }
        error("activate makes no patching call")
    }

    private const val SLICE = "demo/lamp/LampSlice"
}

/** A table built against another game: its site expects a call glow does not make. */
object LampBrokenSites {
    @JvmStatic
    fun sites(owner: PlanOwner, build: PlanBuild): ModuleSites {
        val strip = MemberRef("java/lang/String", "strip", "()Ljava/lang/String;", false, false)
        val site = SiteDescription("demo/lamp/LampSlice", LampSites.patchingLine(), "demo/lamp/LampKt", "glow", "(I)Ljava/lang/String;", 0, SiteKind.CALL, member = strip)
        return ModuleSites(owner, build, listOf(site), emptyList(), LampBrokenSites::class.java.classLoader)
    }
}
