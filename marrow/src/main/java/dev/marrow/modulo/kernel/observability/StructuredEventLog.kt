/*
 * Writes bounded JSON event lines into a rotating set of files under one resolved directory, along
 * with a properties manifest that describes the bundle. Construction resolves or creates the root,
 * checks the limits, rejects any existing entry at the known names that is not a regular file, and
 * then replaces the manifest as a whole. Each record call holds the object's monitor while it
 * encodes the event, checks the line against the size limit, rotates the numbered files if the
 * line would overflow the active file, and appends without following links. No channel stays open
 * between calls, so closing only sets a flag that makes later record calls fail.
 */
package dev.marrow.modulo.kernel.observability

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.Clock
import java.util.concurrent.atomic.AtomicBoolean

/** Synchronously appends one schema-versioned JSON object per line beneath one real root folder. */
public class StructuredEventLog @JvmOverloads constructor(
    directory: Path,
    private val component: String,
    private val maxFileBytes: Long = DEFAULT_FILE_BYTES,
    private val rotations: Int = DEFAULT_ROTATIONS,
    private val maxEventBytes: Int = DEFAULT_EVENT_BYTES,
    private val clock: Clock = Clock.systemUTC(),
) : AutoCloseable {

    /**
     * Property initializers run in declaration order before the init block, so the root is
     * resolved (and possibly created) before the other arguments are validated, and the two
     * resolved paths below point inside the real directory.
     */
    private val directory: Path = prepareRoot(directory.toAbsolutePath().normalize())
    private val active: Path = this.directory.resolve(ACTIVE_FILE)
    private val manifest: Path = this.directory.resolve(MANIFEST_FILE)
    private val closed = AtomicBoolean()
    /**
     * Captured once and written into every event line and into the manifest.
     */
    private val processId = ProcessHandle.current().pid()

    init {
        requireIdentifier("component", component, COMPONENT_PATTERN)
        require(maxFileBytes in 256..MAX_FILE_BYTES) {
            "maxFileBytes must be between 256 and $MAX_FILE_BYTES"
        }
        require(rotations in 1..MAX_ROTATIONS) {
            "rotations must be between 1 and $MAX_ROTATIONS"
        }
        // The conversion to Int cannot overflow because maxFileBytes is already capped at 64 MiB.
        // With maxFileBytes of 256 the bound is 256, and with the default 4 MiB it is 65,536.
        val largestSingleWrite = minOf(MAX_EVENT_BYTES, maxFileBytes.toInt())
        require(maxEventBytes in 128..largestSingleWrite) {
            "maxEventBytes must fit the active file and be at most $MAX_EVENT_BYTES"
        }
        // Runs before the manifest is written, so a directory or link at any known name stops
        // construction before anything touches disk.
        validateRetainedFiles()
        writeManifest()
    }

    @Synchronized
    @JvmOverloads
    public fun record(
        level: EventLevel,
        event: String,
        fields: Map<String, Any?> = emptyMap(),
    ) {
        // The check sits inside the synchronized method, so a record cannot run partly before and
        // partly after close.
        check(!closed.get()) { "Structured event log is closed" }
        requireIdentifier("event", event, EVENT_PATTERN)
        require(fields.size <= MAX_FIELDS) { "An event may contain at most $MAX_FIELDS fields" }

        val line = encode(level, event, fields)
        // The trailing newline counts toward maxEventBytes.
        val bytes = "$line\n".toByteArray(StandardCharsets.UTF_8)
        require(bytes.size <= maxEventBytes) {
            "Encoded event exceeds $maxEventBytes bytes"
        }

        validateRegularOrMissing(active)
        // A missing active file counts as empty.
        val currentBytes = if (Files.isRegularFile(active, LinkOption.NOFOLLOW_LINKS)) {
            Files.size(active)
        } else {
            0L
        }
        // The limit is tested by subtraction, and that difference is never negative because the
        // line size is at most maxEventBytes, which is at most maxFileBytes. With maxFileBytes
        // 1000 and a 150-byte line, a current size of 900 triggers rotation, while 850 does not
        // and the file ends at exactly 1000.
        if (currentBytes > maxFileBytes - bytes.size) {
            rotate()
        }
        writeNoFollow(active, bytes)
    }

    @Synchronized
    override fun close() {
        // Only blocks future record calls and releases nothing.
        closed.set(true)
    }

    private fun encode(
        level: EventLevel,
        event: String,
        fields: Map<String, Any?>,
    ): String {
        val line = StringBuilder()
        line.append('{')
        line.append("\"schema\":0")
        line.append(",\"atEpochMillis\":").append(clock.millis())
        line.append(",\"processId\":").append(processId)
        line.append(",\"component\":")
        appendJsonString(line, component)
        line.append(",\"level\":")
        // The level's name is written in lowercase, so a name WARN becomes "warn".
        appendJsonString(line, level.name.lowercase())
        line.append(",\"event\":")
        appendJsonString(line, event)
        line.append(",\"fields\":{")
        // Sorting by key gives the same field order whatever order the map iterates in. Keys are
        // validated here during encoding, so a bad key throws before any byte is written.
        fields.entries.sortedBy { it.key }.forEachIndexed { index, (key, value) ->
            if (index > 0) {
                line.append(',')
            }
            requireIdentifier("field key", key, FIELD_PATTERN)
            appendJsonString(line, key)
            line.append(':')
            appendScalar(line, value)
        }
        line.append("}}")
        return line.toString()
    }

    private fun appendScalar(line: StringBuilder, value: Any?) {
        when (value) {
            is String -> {
                // The limit counts UTF-8 bytes, not chars, so 1,024 two-byte characters just fit.
                require(value.toByteArray(StandardCharsets.UTF_8).size <= MAX_STRING_BYTES) {
                    "String event fields may contain at most $MAX_STRING_BYTES UTF-8 bytes"
                }
                appendJsonString(line, value)
            }
            is Boolean -> line.append(value)
            is Byte, is Short, is Int, is Long -> line.append(value)
            is Float -> {
                // NaN and the infinities are rejected because JSON has no literal for them.
                require(value.isFinite()) { "Floating-point event fields must be finite" }
                line.append(value)
            }
            is Double -> {
                require(value.isFinite()) { "Floating-point event fields must be finite" }
                line.append(value)
            }
            else -> throw IllegalArgumentException(
                "Event fields accept only strings, booleans, and primitive numbers",
            )
        }
    }

    private fun appendJsonString(line: StringBuilder, value: String) {
        line.append('"')
        var index = 0
        while (index < value.length) {
            when (val character = value[index]) {
                '"' -> line.append("\\\"")
                '\\' -> line.append("\\\\")
                '\b' -> line.append("\\b")
                '\u000C' -> line.append("\\f")
                '\n' -> line.append("\\n")
                '\r' -> line.append("\\r")
                '\t' -> line.append("\\t")
                else -> when {
                    character.code < 0x20 -> line.append("\\u%04x".format(character.code))
                    Character.isHighSurrogate(character) -> {
                        // A high surrogate must be followed by a low one. The pair is copied and
                        // index steps onto the low half, so the increment below moves past the
                        // whole pair.
                        require(index + 1 < value.length && Character.isLowSurrogate(value[index + 1])) {
                            "Event strings must contain valid Unicode"
                        }
                        line.append(character).append(value[++index])
                    }
                    // A low surrogate reached here has no high half before it, so it is rejected.
                    Character.isLowSurrogate(character) -> require(false) {
                        "Event strings must contain valid Unicode"
                    }
                    else -> line.append(character)
                }
            }
            index++
        }
        line.append('"')
    }

    private fun validateRetainedFiles() {
        validateRegularOrMissing(active)
        validateRegularOrMissing(manifest)
        // The temporary manifest is checked as well because writeManifest deletes and recreates
        // it.
        validateRegularOrMissing(directory.resolve("$MANIFEST_FILE.tmp"))
        for (index in 1..rotations) {
            validateRegularOrMissing(rotated(index))
        }
    }

    private fun writeManifest() {
        val temporary = directory.resolve("$MANIFEST_FILE.tmp")
        // Removes a leftover from an interrupted earlier run so that CREATE_NEW can succeed.
        Files.deleteIfExists(temporary)
        val content = buildString {
            appendLine("schema=dev.marrow.modulo/diagnostic-bundle/v0")
            appendLine("component=$component")
            appendLine("processId=$processId")
            appendLine("createdAtEpochMillis=${clock.millis()}")
            appendLine("eventFile=$ACTIVE_FILE")
            appendLine("maxEventBytes=$maxEventBytes")
            appendLine("maxFileBytes=$maxFileBytes")
            appendLine("rotations=$rotations")
        }.toByteArray(StandardCharsets.US_ASCII)
        writeNewNoFollow(temporary, content)
        try {
            // The content is written to the temporary file first, so the manifest is replaced in
            // one move. If the file system cannot move atomically, it falls back to a plain
            // replacing move.
            Files.move(
                temporary,
                manifest,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temporary, manifest, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun rotate() {
        // Checked again because entries can change on disk between calls.
        validateRetainedFiles()
        Files.deleteIfExists(rotated(rotations))
        // With rotations 4, the steps are: delete .4, move .3 to .4, .2 to .3, .1 to .2, then move
        // the active file to .1. Missing numbers are skipped.
        for (index in rotations - 1 downTo 1) {
            val source = rotated(index)
            if (Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
                Files.move(source, rotated(index + 1), StandardCopyOption.REPLACE_EXISTING)
            }
        }
        // Afterwards no active file exists, and the CREATE option in writeNoFollow makes a fresh
        // one.
        if (Files.isRegularFile(active, LinkOption.NOFOLLOW_LINKS)) {
            Files.move(active, rotated(1), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun rotated(index: Int): Path = directory.resolve("$ACTIVE_FILE.$index")

    /**
     * Both checks ignore links, so a symbolic link is rejected even when it points to a regular
     * file.
     */
    private fun validateRegularOrMissing(path: Path) {
        require(
            !Files.exists(path, LinkOption.NOFOLLOW_LINKS) ||
                Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS),
        ) {
            "Structured event destination is not a regular file: ${path.fileName}"
        }
    }

    /**
     * APPEND makes each write land at the current end of the file.
     */
    private fun writeNoFollow(path: Path, bytes: ByteArray) {
        val options = setOf(
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            StandardOpenOption.APPEND,
            LinkOption.NOFOLLOW_LINKS,
        )
        writeBytes(path, bytes, options)
    }

    private fun writeNewNoFollow(path: Path, bytes: ByteArray) {
        val options = setOf(
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE,
            LinkOption.NOFOLLOW_LINKS,
        )
        writeBytes(path, bytes, options)
    }

    /**
     * Loops until every byte is written, and a write that makes no progress raises an error
     * instead of spinning.
     */
    private fun writeBytes(path: Path, bytes: ByteArray, options: Set<OpenOption>) {
        Files.newByteChannel(path, options).use { channel: SeekableByteChannel ->
            var offset = 0
            while (offset < bytes.size) {
                val written = channel.write(ByteBuffer.wrap(bytes, offset, bytes.size - offset))
                if (written <= 0) {
                    throw IOException("Structured event write made no progress")
                }
                offset += written
            }
        }
    }

    private companion object {
        /**
         * Component names are 1 to 32 lowercase letters, digits or hyphens. Event names allow up
         * to 96 characters including dots, and field keys allow up to 64 letters and digits. None
         * of these values need escaping in the JSON or in the manifest's key=value lines.
         */
        val COMPONENT_PATTERN = Regex("[a-z][a-z0-9-]{0,31}")
        val EVENT_PATTERN = Regex("[a-z][a-z0-9.-]{0,95}")
        val FIELD_PATTERN = Regex("[a-z][A-Za-z0-9]{0,63}")

        fun requireIdentifier(label: String, value: String, pattern: Regex): String {
            require(pattern.matches(value)) {
                "Invalid $label: $value"
            }
            return value
        }

        /**
         * toRealPath resolves links, so the stored root is the link's target, and an IOException
         * from creating or resolving the path becomes an IllegalArgumentException.
         */
        fun prepareRoot(given: Path): Path {
            val root = try {
                if (!Files.exists(given)) {
                    Files.createDirectories(given)
                }
                given.toRealPath()
            } catch (error: IOException) {
                throw IllegalArgumentException(
                    "Structured event directory does not resolve to a real directory: $given",
                    error,
                )
            }
            // Confirms that the resolved target is a directory and not a regular file.
            require(Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
                "Structured event directory must be a real directory: $given"
            }
            return root
        }

        const val ACTIVE_FILE = "events.jsonl"
        const val MANIFEST_FILE = "bundle.properties"
        /**
         * The default active file is 4 MiB, the largest allowed is 64 MiB, and a single event may
         * reach 64 KiB.
         */
        const val DEFAULT_FILE_BYTES = 4L * 1024 * 1024
        const val DEFAULT_ROTATIONS = 4
        const val DEFAULT_EVENT_BYTES = 16_384
        const val MAX_FILE_BYTES = 64L * 1024 * 1024
        const val MAX_ROTATIONS = 16
        const val MAX_EVENT_BYTES = 64 * 1024
        const val MAX_FIELDS = 32
        const val MAX_STRING_BYTES = 2_048
    }
}
