// Stand-in: the site table the example slice's build would generate (the slice manifest's aotEntry).
package demo.beacon

import dev.marrow.weave.PlanBuild
import dev.marrow.weave.PlanOwner
import dev.marrow.weave.engine.sites.ModuleSites
import dev.marrow.weave.engine.sites.SiteDescription
import dev.marrow.weave.engine.sites.SiteKind
import java.lang.classfile.ClassFile
import java.lang.classfile.instruction.InvokeInstruction
import java.lang.classfile.instruction.LineNumber

/** One method site: the game's Language.getOrDefault, patched by BeaconSlice.activate. */
object BeaconSites {
    private const val SLICE = "demo/beacon/BeaconSlice"

    @JvmStatic
    fun sites(owner: PlanOwner, build: PlanBuild): ModuleSites {
        val site = SiteDescription(
            SLICE, patchingLine(), "net/minecraft/locale/Language", "getOrDefault",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", 0, SiteKind.METHOD,
        )
        return ModuleSites(owner, build, listOf(site), emptyList(), BeaconSites::class.java.classLoader)
    }

    /** The line of the patching call in BeaconSlice.activate, as a build records it. */
    private fun patchingLine(): Int {
        val bytes = BeaconSites::class.java.classLoader.getResourceAsStream("$SLICE.class")!!.readBytes()
        val code = ClassFile.of().parse(bytes).methods().first { it.methodName().equalsString("activate") }.code().get()
        var line = -1
        for (element in code) {
            if (element is LineNumber) line = element.line()
            if (element is InvokeInstruction && element.owner().asInternalName() == "dev/marrow/weave/AttachKt") return line
        }
        error("activate makes no patching call")
    }
}
