package dev.marrow.stubs.server

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The stand-in game with the built mod, started as `stubs/run-game.sh` starts it (the launcher on the stubs jar,
 * the mod jar in `<gameDir>/mods`), driven through its console as a player types.
 */
internal class StandInGame(val gameDir: Path, vararg options: String) : AutoCloseable {
    private val root: Path = Path.of("../..").toAbsolutePath().normalize()
    private val lines = LinkedBlockingQueue<String>()
    val output = StringBuffer()
    private val process: Process
    private val console: PrintWriter

    init {
        Files.createDirectories(gameDir.resolve("mods"))
        val mod = gameDir.resolve("mods/modulo.jar")
        if (!Files.exists(mod)) Files.copy(root.resolve("bootstrap/target/modulo-0.13.0.jar"), mod)
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val classPath = "${root.resolve("stubs/target/stubs-0.13.0.jar")}:${root.resolve("stubs/target/lib")}/*"
        process = ProcessBuilder(listOf(java, "-Dmodulo.skipUpdate=true", "-Djdk.attach.allowAttachSelf=true") + options +
            listOf("-cp", classPath, "dev.marrow.stubs.launcher.GameLauncher", gameDir.toString()))
            .redirectErrorStream(true).start()
        console = PrintWriter(process.outputStream, true)
        Thread.ofPlatform().daemon().start {
            BufferedReader(InputStreamReader(process.inputStream)).forEachLine { line ->
                output.append(line).append('\n')
                lines.put(line)
            }
        }
    }

    /** Types [command] and returns the lines the game printed until [until] showed (within [seconds]). */
    fun type(command: String, until: String, seconds: Long = 60): List<String> {
        console.println(command)
        return expect(until, seconds)
    }

    /** The lines printed until one contains [text]. */
    fun expect(text: String, seconds: Long = 60): List<String> {
        val seen = ArrayList<String>()
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            val line = lines.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)
                ?: throw AssertionError("no line with '$text' in $seconds s; the game printed:\n$output")
            seen += line
            if (line.contains(text)) return seen
        }
    }

    /** Reads the current screen: `screen`, then the lines the console printed for it. */
    fun screen(): List<String> {
        console.println("screen")
        expect("> screen")
        // The screen's lines come at once; a marker command ends them.
        console.println("help-end")
        return expect("> help-end").filter { it.startsWith("[screen]") }
    }

    override fun close() {
        console.println("quit")
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly()
    }
}
