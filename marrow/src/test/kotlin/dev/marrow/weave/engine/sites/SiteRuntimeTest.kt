/*
 * Checks SiteRuntime against Greeting.kt: a mounted site patches greet once its patching call
 * runs, and closing restores it. A site that does not match greet's code is reported broken, and
 * its patching call throws. Instrumentation comes from an agent this JVM attaches to itself, once
 * per JVM. Each test patches a fresh copy of the target class from TargetLoader, and patchingLine
 * reads the line of each patching call from the compiled ORIGIN class.
 */
package dev.marrow.weave.engine.sites

import com.sun.tools.attach.VirtualMachine
import dev.marrow.weave.PlanBuild
import dev.marrow.weave.PlanOwner
import dev.marrow.weave.WeaveException
import example.greeting.declareAgain
import example.greeting.declareGreeting
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.lang.classfile.ClassFile
import java.lang.classfile.instruction.InvokeInstruction
import java.lang.classfile.instruction.LineNumber
import java.lang.instrument.Instrumentation
import java.nio.file.Files
import java.time.Duration
import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest

class SiteRuntimeTest {

    @Test
    fun `a mounted patch changes the method until it is closed`() {
        // A new TargetLoader per test gives a separate class copy, so patches from one test never
        // touch another.
        val greet = TargetLoader().greet()
        assertEquals("hello, ada", greet("ada"))
        SiteRuntime(instrumentation, greet.loader).use { runtime ->
            val mounted = runtime.mount(module(entrySite("declareGreeting")))
            assertEquals(1, mounted.installed.size)
            // The patch takes effect only after the declaring function runs; greet then
            // upper-cases the name and appends "!".
            declareGreeting()
            assertEquals("hello, ADA!", greet("ada"))
            // Closing within the 10-second limit puts the unpatched behaviour back while the
            // runtime is still open.
            mounted.close(Duration.ofSeconds(10))
            assertEquals("hello, ada", greet("ada"))
        }
    }

    @Test
    fun `a site the method does not have is reported broken and its patching call refused`() {
        val greet = TargetLoader().greet()
        // greet's body makes no call to String.strip, so a CALL site naming it cannot be matched.
        val notThere = MemberRef("java/lang/String", "strip", "()Ljava/lang/String;", false, false)
        val site = SiteDescription(ORIGIN, patchingLine("declareAgain"), TARGET, "greet", GREET, 0, SiteKind.CALL, member = notThere)
        SiteRuntime(instrumentation, greet.loader).use { runtime ->
            val mounted = runtime.mount(module(site))
            val broken = mounted.broken.single()
            assertTrue(broken.reason.endsWith("not a call of java.lang.String.strip()Ljava/lang/String;"), broken.reason)
            // declareAgain's patching call is refused with the same reason the mount gave, and
            // greet stays unchanged.
            val refused = assertThrows(WeaveException::class.java) { declareAgain() }
            assertEquals(broken.reason, refused.reason)
            assertEquals("hello, ada", greet("ada"))
        }
    }

    private fun entrySite(declaring: String) =
        SiteDescription(ORIGIN, patchingLine(declaring), TARGET, "greet", GREET, 0, SiteKind.METHOD)

    private fun module(vararg sites: SiteDescription) =
        ModuleSites(PlanOwner("demo:greeting"), PlanBuild("1"), sites.toList(), emptyList(), javaClass.classLoader)

    /** The line a build records for the patching call in [method]: where it calls `attach`. */
    private fun patchingLine(method: String): Int {
        // Parses the compiled ORIGIN class with java.lang.classfile and walks the named method's
        // code elements in order.
        val bytes = javaClass.classLoader.getResourceAsStream("$ORIGIN.class")!!.readBytes()
        val code = ClassFile.of().parse(bytes).methods().first { it.methodName().equalsString(method) }.code().get()
        var line = -1
        for (element in code) {
            // Remembers the last line marker seen, so the first invoke of AttachKt returns the
            // line it sits on, or -1 if no marker came first.
            if (element is LineNumber) line = element.line()
            if (element is InvokeInstruction &&
                element.owner().asInternalName() == "dev/marrow/weave/AttachKt") return line
        }
        error("$method makes no patching call")
    }

    /** Loads the target file class anew, so each test patches its own copy. */
    private class TargetLoader : ClassLoader("weave-test-targets", SiteRuntimeTest::class.java.classLoader) {
        override fun loadClass(name: String, resolve: Boolean): Class<*> {
            // Only the target class is defined here. Every other name goes to the parent, so the
            // copy links against the same weave classes as the test.
            if (name != TARGET.replace('/', '.')) return super.loadClass(name, resolve)
            synchronized(getClassLoadingLock(name)) {
                // Holding the per-name lock and returning an already loaded copy keeps defineClass
                // from running twice for the same name.
                findLoadedClass(name)?.let { return it }
                val bytes = parent.getResourceAsStream("$TARGET.class")!!.readBytes()
                return defineClass(name, bytes, 0, bytes.size)
            }
        }

        /**
         * Looks up the static greet(String) on this loader's copy and keeps the loader for
         * SiteRuntime.
         */
        fun greet(): Greet = Greet(loadClass(TARGET.replace('/', '.')).getMethod("greet", String::class.java), this)
    }

    private class Greet(private val method: java.lang.reflect.Method, val loader: ClassLoader) {
        operator fun invoke(name: String): String = method.invoke(null, name) as String
    }

    /** Receives the Instrumentation of an agent loaded into this JVM. */
    object SelfAttach {
        /**
         * Volatile because agentmain writes this on the attach thread and the lazy initializer
         * reads it on the test thread.
         */
        @Volatile private var given: Instrumentation? = null

        @JvmStatic
        fun agentmain(args: String?, inst: Instrumentation) { given = inst }

        /**
         * Writes a jar that holds only a manifest naming SelfAttach as its agent class and
         * allowing retransformation. It loads that jar into the current process, then detaches and
         * deletes the jar in finally. requireNotNull fails if agentmain never ran.
         */
        val instrumentation: Instrumentation by lazy {
            val jar = Files.createTempFile("weave-agent", ".jar")
            val manifest = Manifest().apply {
                mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
                mainAttributes.putValue("Agent-Class", SelfAttach::class.java.name)
                mainAttributes.putValue("Can-Retransform-Classes", "true")
            }
            JarOutputStream(Files.newOutputStream(jar), manifest).close()
            val vm = VirtualMachine.attach(ProcessHandle.current().pid().toString())
            try { vm.loadAgent(jar.toString()) } finally { vm.detach(); Files.deleteIfExists(jar) }
            requireNotNull(given) { "the agent did not start" }
        }
    }

    private companion object {
        /**
         * ORIGIN names the class holding the patching calls and TARGET the class whose greet is
         * patched. GREET is greet's method descriptor.
         */
        const val ORIGIN = "example/greeting/GreetingKt"
        const val TARGET = "example/greeting/GreetingKt"
        const val GREET = "(Ljava/lang/String;)Ljava/lang/String;"
        /**
         * Goes through SelfAttach's lazy value, so the agent attaches only on first use and at
         * most once per JVM.
         */
        val instrumentation: Instrumentation get() = SelfAttach.instrumentation
    }
}
