package dev.marrow.modulo.bootstrap

import dev.marrow.modulo.bootstrap.agent.ClientInstrumentationAcquirer
import dev.marrow.modulo.bootstrap.agent.resolveRealPath
import dev.marrow.modulo.bootstrap.handoff.HandoffContext
import dev.marrow.modulo.bootstrap.handoff.HandoffHolder
import dev.marrow.modulo.bootstrap.handoff.RuntimeEntry
import dev.marrow.modulo.bootstrap.store.RuntimeStore
import dev.marrow.modulo.bootstrap.store.StateFiles
import dev.marrow.modulo.bootstrap.update.BoundedBody
import dev.marrow.modulo.bootstrap.update.ExitHelperLauncher
import dev.marrow.modulo.bootstrap.update.UpdateCheck
import dev.marrow.modulo.bootstrap.update.UpdateStaging

import java.nio.file.Path
import java.util.UUID

import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.impl.launch.FabricLauncherBase

import org.spongepowered.asm.mixin.Mixins

/**
 * Lives for the whole pre-launch phase: acquire instrumentation, run the update cycle, resolve a runtime
 * candidate (offered update → cached pointed → embedded floor), put it on the game class path, and hand off.
 *
 * The attempt record is written before the runtime jar loads, so a failure while it loads is attributed
 * to the chosen candidate.
 */
object ModuloBootstrap {
    /**
     * Public so other code can name the entry class. It is loaded reflectively after the class
     * path and mixins are set up.
     */
    const val ENTRY_CLASS = "dev.marrow.modulo.runtime.fabric.FabricRuntimeEntry"

    private const val DESCRIPTOR_RESOURCE = "META-INF/modulo/runtime/runtime.properties"
    private const val EMBEDDED_PREFIX = "META-INF/modulo/runtime/runtime-"
    /** The instrumentation bridge, packaged inside the runtime bundle and appended to the bootstrap search. */
    private const val BRIDGE_ENTRY = "META-INF/modulo/bridge/bridge.jar"
    /** A class the bridge jar must carry, checked before the append. */
    private const val BRIDGE_CLASS = "dev/marrow/weave/bootstrap/Sites.class"
    private const val MAXIMUM_BRIDGE_BYTES = 1024L * 1024
    private const val MIXIN_CONFIG = "modulo.fabric.mixins.json"
    const val SKIP_PROPERTY = "modulo.skipUpdate"
    const val ORIGIN_PROPERTY = "modulo.origin"
    const val DEFAULT_ORIGIN = "https://updates.example"

    /**
     * Set once the runtime's mixins are registered. Until then a failure in `preLaunch` is logged and the
     * game continues without modulo; afterwards it is rethrown.
     */
    private var runtimeMixinsPublished = false

    fun preLaunch() {
        try {
            run()
        } catch (failure: Throwable) {
            if (runtimeMixinsPublished) {
                // Mixins are live: the failure cannot be swallowed.
                BootstrapLog.warn("modulo runtime initialization failed after mixin publication; startup cannot continue", failure)
                // Once mixins are registered, continuing without the runtime is not possible, so
                // the original failure propagates.
                throw failure
            }
            // Before publication the game continues without modulo.
            BootstrapLog.warn("modulo did not load; the game continues without it. Servers that offer modulo content will refuse this client", failure)
        }
    }

    private fun run() {
        val gameDir = FabricLoader.getInstance().gameDir
        // Symlink-resolved game directory.
        val moduloRoot = resolveRealPath(gameDir).resolve(".modulo")
        BootstrapLog.open(moduloRoot.resolve("diagnostics"))

        // Fresh per launch. It ties the attempt record, the census and `clearAttempt` to this
        // launch.
        val sessionId = UUID.randomUUID().toString()
        val acquisition = ClientInstrumentationAcquirer.acquire()
        BootstrapLog.info("instrumentation: ${acquisition.mode} (${acquisition.diagnostic})")
        if (!acquisition.available) {
            BootstrapLog.warn(
                "modulo instrumentation unavailable; servers without modulo extensions remain usable, and " +
                    "this client will refuse a server that offers extensions. ${acquisition.diagnostic}"
            )
        }
        // Own identity, acquired fault-tolerantly: without a packaged jar the update cycle is skipped
        // rather than failing the launch.
        val ownJar = runCatching { ClientInstrumentationAcquirer.ownJar() }.getOrNull()
        // A hashing failure leaves this null. That skips the update cycle and makes every cached
        // pointer ignored.
        val ownSha = ownJar?.let { runCatching { StateFiles.sha256(it) }.getOrNull() }
        val descriptor = readEmbeddedDescriptor()
        val embeddedSha = descriptor.getValue("hash")

        // Staged updater state is reconciled before the store opens.
        val staging = UpdateStaging(moduloRoot)
        // The miss count feeds safe mode once it reaches STALLED_MISS_THRESHOLD.
        val misses = staging.reconcile(ownSha)

        val store = RuntimeStore.open(moduloRoot)
        val candidate: Candidate
        try {
            // Evaluate the previous attempt before writing this one's.
            if (store.locked) {
                // Only the lock holder judges the previous attempt. It runs before `writeAttempt`
                // replaces the record.
                store.evaluateAttempts(embeddedSha, sessionId)
            }
            val local = resolveLocal(store, ownSha, embeddedSha)
            candidate = maybeUpdate(
                store, staging, local, ownSha, embeddedSha, descriptor, moduloRoot,
                sessionId, acquisition.mode,
            ) ?: local
            // Garbage collection keeps exactly the chosen candidate and the embedded floor.
            if (store.locked) {
                // Keep the chosen candidate and the embedded floor.
                store.collectGarbage(setOfNotNull(candidate.sha256, embeddedSha))
            }
            // Recorded before the runtime jar loads, so a failure while it loads is attributed to this candidate.
            store.writeAttempt(sessionId, candidate.sha256)
        } finally {
            // The store closes even when resolution throws, before the runtime is put on the class
            // path.
            store.close()
        }

        // The tag is the first 12 hex characters of this jar's hash, or "dev" when there is no
        // packaged jar.
        ExitHelperLauncher.registerHook(staging, ownJar, (ownSha ?: "dev").take(12))

        // Runtime half onto the game class path.
        val fabricLauncher = FabricLauncherBase.getLauncher()
        fabricLauncher.addToClassPath(candidate.path)

        // Bridge before any handoff class loads (see appendBridge).
        appendBridge(acquisition.instrumentation, candidate.path)

        // Mixins before the runtime entry class loads.
        runtimeMixinsPublished = true
        registerMixins()

        val context = HandoffContext(
            instrumentation = acquisition.instrumentation,
            acquisitionMode = acquisition.mode,
            acquisitionDiagnostic = acquisition.diagnostic,
            moduloHome = moduloRoot,
            bundlePath = candidate.path,
            runtimeSha256 = candidate.sha256,
            runtimeOrigin = candidate.origin,
            updateStalled = misses >= STALLED_MISS_THRESHOLD,
            bootConfirmed = {
                store.clearAttempt(sessionId)
                store.resetStrikes(candidate.sha256)
            },
            log = { message -> BootstrapLog.info(message) },
        )

        // Loaded only after the bundle is on the class path and the mixins are registered. The
        // instance must implement RuntimeEntry or the cast throws.
        val entry = Class.forName(ENTRY_CLASS)
            .getDeclaredConstructor()
            .newInstance() as RuntimeEntry
        // Published before the call.
        HandoffHolder.entry = entry
        HandoffHolder.context = context
        entry.preLaunch(context)
        BootstrapLog.info("runtime ${candidate.sha256.take(12)} (${candidate.origin}) handed off")
    }

    private data class Candidate(val path: Path, val sha256: String, val origin: String)

    /** Resolution order: the pointed runtime paired with this bootstrap, then the embedded floor. */
    private fun resolveLocal(store: RuntimeStore, ownSha: String?, embeddedSha: String): Candidate {
        val quarantined = store.quarantined()
        val pointer = store.readPointer()
        /**
         * A pointer counts only when it was written by this exact bootstrap jar. With no own hash,
         * every pointer is ignored and the floor is used.
         */
        if (pointer != null && ownSha != null && pointer.pairedBootstrapSha256 == ownSha) {
            if (pointer.sha256 in quarantined) {
                BootstrapLog.warn(
                    "pointed runtime ${pointer.sha256.take(12)} is quarantined; riding the floor"
                )
            } else if (store.verifyObject(pointer.sha256)) {
                return Candidate(store.objectPath(pointer.sha256), pointer.sha256, "cached")
            } else {
                BootstrapLog.warn(
                    "pointed runtime ${pointer.sha256.take(12)} failed re-verification; riding the floor"
                )
            }
        }
        /**
         * With the store locked, the floor is extracted into the store. Without the lock, the
         * store is not written to.
         */
        if (store.locked) {
            return Candidate(store.ensureFloor(embeddedSha) { openEmbedded(embeddedSha) }, embeddedSha, "embedded")
        }
        // Read-only mode: use the floor if it is already extracted, otherwise a temporary copy.
        val floor = store.objectPath(embeddedSha)
        if (java.nio.file.Files.isRegularFile(floor)) {
            return Candidate(floor, embeddedSha, "embedded")
        }
        /**
         * The temporary copy lives for this JVM only and is removed on exit.
         */
        val temporary = java.nio.file.Files.createTempFile("modulo-runtime-", ".jar")
        temporary.toFile().deleteOnExit()
        openEmbedded(embeddedSha).use { input ->
            java.nio.file.Files.copy(input, temporary, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
        }
        return Candidate(temporary, embeddedSha, "embedded")
    }

    /**
     * One time-budgeted update cycle. Check and download failures resolve toward the local candidate.
     */
    private fun maybeUpdate(
        store: RuntimeStore,
        staging: UpdateStaging,
        candidate: Candidate,
        ownSha: String?,
        embeddedSha: String,
        descriptor: Map<String, String>,
        moduloRoot: Path,
        sessionId: String,
        instrumentationMode: String,
    ): Candidate? {
        // Only "true", in any letter case, skips the cycle. An unset property reads as false.
        if (System.getProperty(SKIP_PROPERTY).toBoolean()) {
            BootstrapLog.info("update cycle skipped: $SKIP_PROPERTY")
            return null
        }
        // A blank origin property falls back to the default, the same as an unset one.
        val origin = System.getProperty(ORIGIN_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_ORIGIN
        if (ownSha == null) {
            BootstrapLog.info("update cycle skipped: bootstrap code source is not a packaged jar")
            return null
        }
        // Updates write objects and pointers, so they run only when this launch holds the store
        // lock.
        if (!store.locked) {
            BootstrapLog.info("update cycle skipped: the runtime store is read-only this launch")
            return null
        }
        val backoffFile = moduloRoot.resolve("cache/runtime/check-backoff")
        if (backoffActive(backoffFile)) {
            BootstrapLog.info("update cycle skipped: check backoff active")
            return null
        }

        val census = mapOf(
            "install" to installId(moduloRoot),
            "session" to sessionId,
            "minecraft" to descriptor.getValue("minecraft"),
            "bootstrap" to ownSha,
            "runtime" to candidate.sha256,
            "instrumentation" to instrumentationMode,
            "os" to osString(),
        )
        // Two-minute budget for the downloads of this cycle.
        val deadline = System.nanoTime() + 120_000_000_000L
        val client = UpdateCheck.newClient()
        val originUri = java.net.URI.create(origin)
        var response = try {
            UpdateCheck.check(client, originUri, census)
        } catch (stall: BoundedBody.Stall) {
            recordCheckFailure(backoffFile, stall)
            return null
        } catch (failure: Exception) {
            recordCheckFailure(backoffFile, failure)
            return null
        }
        // A successful check resets the failure count, so backoff needs three fresh consecutive
        // failures.
        StateFiles.writeProperties(backoffFile, mapOf("failures" to "0", "last" to now()))
        if (response.current) {
            BootstrapLog.info("update check: current")
            return null
        }
        var retried = false
        while (true) {
            try {
                // The bootstrap half comes first. Any failure there skips the runtime half, and
                // the loop's handlers return to the local candidate.
                applyBootstrapHalf(response, staging, client, deadline, ownSha, originUri)
                return applyRuntimeHalf(response, store, client, deadline, ownSha, originUri)
            } catch (cutover: UpdateCheck.HttpStatusException) {
                // A 404 means the offered asset is gone: the staged bootstrap half is dropped.
                if (cutover.status == 404) {
                    // This is the staged bootstrap of the response that just failed. It is
                    // discarded even when the recheck below is not allowed.
                    response.bootstrap?.let { staging.discard(it.sha256) }
                }
                if (cutover.status == 404 && !retried) {
                    // One bounded recheck re-reads the index; a second 404 takes the ordinary failure path.
                    retried = true
                    response = try {
                        UpdateCheck.check(client, originUri, census)
                    } catch (failure: Exception) {
                        recordCheckFailure(backoffFile, failure)
                        return null
                    }
                    // After a recheck reports current, no retry is attempted and the local
                    // candidate stays.
                    if (response.current) return null
                    continue
                }
                BootstrapLog.warn("update download failed (HTTP ${cutover.status}); riding the local candidate")
                return null
            } catch (stall: BoundedBody.Stall) {
                BootstrapLog.warn("update ${stall.message}; riding the local candidate")
                return null
            } catch (failure: Exception) {
                BootstrapLog.warn("update download failed; riding the local candidate", failure)
                return null
            }
        }
    }

    /** Resolves a blob path against the origin; an absolute URL passes through unchanged. */
    private fun resolveBlobUrl(origin: java.net.URI, blobPath: String): String =
        origin.resolve(blobPath).toString()

    /** Downloads and stages the bootstrap half unless it is already running or already staged intact. */
    private fun applyBootstrapHalf(
        response: UpdateCheck.Response,
        staging: UpdateStaging,
        client: java.net.http.HttpClient,
        deadline: Long,
        ownSha: String?,
        origin: java.net.URI,
    ) {
        val half = response.bootstrap ?: return
        // The offered bootstrap is the one already running, so there is nothing to stage.
        if (half.sha256 == ownSha) {
            return
        }
        val existing = staging.read()
        // The staged jar is re-hashed, not just its recorded hash, so a truncated or altered file
        // is downloaded again.
        if (existing != null && existing.sha256 == half.sha256 &&
            runCatching { StateFiles.sha256(existing.jar) }.getOrNull() == half.sha256
        ) {
            return
        }
        val downloaded = UpdateCheck.download(
            client, resolveBlobUrl(origin, half.url), half.sha256, half.sizeBytes, deadline, staging.updatesDir,
        )
        staging.stage(downloaded, half.sha256)
    }

    private fun applyRuntimeHalf(
        response: UpdateCheck.Response,
        store: RuntimeStore,
        client: java.net.http.HttpClient,
        deadline: Long,
        ownSha: String,
        origin: java.net.URI,
    ): Candidate? {
        val half = response.runtime ?: return null
        // A quarantined hash is refused before any download, so it is never fetched again.
        if (half.sha256 in store.quarantined()) {
            BootstrapLog.warn(
                "check offered quarantined runtime ${half.sha256.take(12)}; refused — riding the floor " +
                    "until a new pair ships"
            )
            return null
        }
        // An object already in the store that re-verifies is reused without a download.
        val source = if (store.verifyObject(half.sha256)) {
            "cached"
        } else {
            val downloaded = UpdateCheck.download(
                client, resolveBlobUrl(origin, half.url), half.sha256, half.sizeBytes, deadline,
                store.objectPath(half.sha256).parent,
            )
            store.publishObject(downloaded, half.sha256)
            "downloaded"
        }
        // The offered runtime is pointed to and used only when its compat stamp matches this bootstrap's;
        // otherwise the local candidate stays.
        val own = ownCompat()
        val offered = bundleCompat(store.objectPath(half.sha256))
        // Both stamps must be present, well-formed and equal. A missing stamp on either side keeps
        // the local candidate, even after a fresh download.
        if (own != null && offered != null && own == offered) {
            // The pointer pairs the runtime with this bootstrap's hash, which `resolveLocal`
            // requires on later launches.
            store.writePointer(RuntimeStore.Pointer(half.sha256, half.commit, ownSha))
            if (source == "downloaded") {
                BootstrapLog.info("runtime ${half.sha256.take(12)} downloaded and used this launch")
            }
            return Candidate(store.objectPath(half.sha256), half.sha256, source)
        }
        BootstrapLog.warn(
            "offered runtime ${half.sha256.take(12)} carries a different compat stamp " +
                "(own ${own?.take(12) ?: "unknown"}, offered ${offered?.take(12) ?: "unknown"}); " +
                "riding the local candidate — the N+1 swap resolves"
        )
        return null
    }

    /** This bootstrap's own `compat` stamp, or null when absent or malformed. */
    private fun ownCompat(): String? =
        runCatching {
            ModuloBootstrap::class.java.classLoader
                .getResourceAsStream("META-INF/modulo/compat")
                ?.use { String(it.readAllBytes(), Charsets.UTF_8).trim() }
        }.getOrNull()?.takeIf { it.matches(Regex("[0-9a-f]{64}")) }

    /**
     * The bundle's own `compat` stamp, read fault-tolerantly: an unreadable bundle yields null.
     */
    private fun bundleCompat(bundle: Path): String? =
        runCatching {
            // The stamp is read from the bundle's `META-INF/modulo/runtime.properties`, not from
            // the bootstrap's embedded descriptor.
            java.util.jar.JarFile(bundle.toFile()).use { jar ->
                jar.getJarEntry("META-INF/modulo/runtime.properties")?.let { entry ->
                    val properties = java.util.Properties()
                    jar.getInputStream(entry).use { properties.load(it) }
                    properties.getProperty("compat")?.trim()
                }
            }
        }.getOrNull()?.takeIf { it.matches(Regex("[0-9a-f]{64}")) }

    /**
     * Appends the bridge jar carried by the runtime bundle to the bootstrap class loader's search, then
     * checks that every bridge class resolves through the game loader to the one bootstrap-loaded class.
     */
    private fun appendBridge(instrumentation: java.lang.instrument.Instrumentation?, bundle: Path) {
        // Without instrumentation there is nothing to append, and the bridge checks are skipped.
        if (instrumentation == null) {
            return
        }
        // Extracted to its own file: the bridge is a jar nested inside the bundle.
        val extracted = java.nio.file.Files.createTempFile("modulo-patch-bootstrap-", ".jar")
        extracted.toFile().deleteOnExit()
        java.util.jar.JarFile(bundle.toFile()).use { outer ->
            val entry = outer.getJarEntry(BRIDGE_ENTRY)
                ?: error("runtime bundle carries no $BRIDGE_ENTRY")
            // JarEntry size is -1 when unknown, so the range 1..1,048,576 rejects both unknown and
            // empty entries before any bytes are copied.
            check(entry.size in 1..MAXIMUM_BRIDGE_BYTES) { "bridge jar size ${entry.size} is outside its bound" }
            outer.getInputStream(entry).use { input ->
                var copied = 0L
                java.nio.file.Files.newOutputStream(extracted).use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) {
                            break
                        }
                        copied = Math.addExact(copied, read.toLong())
                        // The bound is checked before each write, so the extracted file never
                        // grows past 1 MiB even if the declared size is wrong.
                        check(copied <= MAXIMUM_BRIDGE_BYTES) { "bridge jar exceeds its bound" }
                        output.write(buffer, 0, read)
                    }
                }
                // The stream must match the declared size exactly. A short read fails here as well
                // as an overlong one.
                check(copied == entry.size) { "bridge jar size changed while reading" }
            }
        }
        // The jar is closed only on failure. On success the handle stays open because it has just
        // been appended to the bootstrap class loader's search.
        java.util.jar.JarFile(extracted.toFile()).let { bridge ->
            try {
                // The marker class is checked before the append, because appending cannot be
                // undone.
                check(bridge.getJarEntry(BRIDGE_CLASS) != null) { "bridge jar lacks its bridge class" }
                instrumentation.appendToBootstrapClassLoaderSearch(bridge)
                // Each bridge class must be bootstrap-loaded and be the same class object through the game loader.
                val targetLoader = FabricLauncherBase.getLauncher().targetClassLoader
                for (entry in bridge.entries()) {
                    // module-info is skipped because it is not a loadable class.
                    if (!entry.name.endsWith(".class") || entry.name == "module-info.class") continue
                    val name = entry.name.removeSuffix(".class").replace('/', '.')
                    // A null loader asks the bootstrap loader, and `false` avoids running static
                    // initializers during the check.
                    val shared = Class.forName(name, false, null)
                    // The class must be bootstrap-loaded, and the game loader must return that
                    // same object. A second copy on the game class path would be a distinct class
                    // and fail this check.
                    check(shared.classLoader == null && Class.forName(name, false, targetLoader) === shared) {
                        "bridge class $name does not resolve to its single bootstrap identity through the game loader"
                    }
                }
            } catch (failure: Throwable) {
                // Release the handle before rethrowing.
                runCatching { bridge.close() }
                throw failure
            }
        }
    }

    /** Registers the runtime's mixin config and decorates it with the mod id and compatibility level. */
    private fun registerMixins() {
        // The config is found again by name afterwards, because addConfiguration returns no handle
        // to decorate.
        Mixins.addConfiguration(MIXIN_CONFIG)
        for (config in Mixins.getConfigs()) {
            if (config.name == MIXIN_CONFIG) {
                config.config.decorate("fabric-modId", "modulo")
                config.config.decorate("fabric-compat", 17001)
            }
        }
    }

    // ---- embedded descriptor + bundle ----

    private fun readEmbeddedDescriptor(): Map<String, String> {
        val stream = ModuloBootstrap::class.java.classLoader
            .getResourceAsStream(DESCRIPTOR_RESOURCE)
            ?: error("bootstrap jar carries no embedded runtime descriptor")
        val properties = java.util.Properties()
        stream.use { properties.load(it) }
        val values = properties.entries.associate { it.key.toString() to it.value.toString() }
        // The hash must be exactly 64 lowercase hex characters. Uppercase is rejected.
        check(values["hash"]?.matches(Regex("[0-9a-f]{64}")) == true) {
            "embedded runtime descriptor carries no valid hash"
        }
        check(!values["minecraft"].isNullOrBlank()) {
            "embedded runtime descriptor carries no minecraft branch"
        }
        return values
    }

    private fun openEmbedded(sha256: String) =
        ModuloBootstrap::class.java.classLoader.getResourceAsStream("$EMBEDDED_PREFIX$sha256.jar")
            ?: error("bootstrap jar carries no embedded runtime bundle $sha256")

    // ---- check client state ----

    /**
     * This profile's install identifier: read, or written once.
     */
    private fun installId(moduloRoot: Path): String {
        val file = moduloRoot.resolve("install-id")
        // An existing identifier is reused across launches.
        StateFiles.readProperties(file)?.get("install")?.let { return it }
        StateFiles.writeProperties(file, mapOf("install" to java.util.UUID.randomUUID().toString()))
        // The file is read back after writing. If that read fails, a fresh identifier is used for
        // this launch only and is not stored.
        return StateFiles.readProperties(file)?.get("install") ?: java.util.UUID.randomUUID().toString()
    }

    /**
     * The same threshold gates both check backoff and safe mode.
     */
    private const val STALLED_MISS_THRESHOLD = 3

    /**
     * True while at least three consecutive check failures are recorded and the last one is less than
     * ten minutes old.
     */
    private fun backoffActive(backoffFile: Path): Boolean {
        val values = StateFiles.readProperties(backoffFile) ?: return false
        val failures = values["failures"]?.toIntOrNull() ?: 0
        val last = values["last"]?.toLongOrNull() ?: 0
        // 600,000 ms is ten minutes. A missing `last` reads as 0, so the window has long passed
        // and backoff is inactive.
        return failures >= STALLED_MISS_THRESHOLD && System.currentTimeMillis() - last < 600_000L
    }

    private fun recordCheckFailure(backoffFile: Path, failure: Exception) {
        BootstrapLog.warn("update check failed; riding the local candidate", failure)
        // A missing or unparsable count counts as 0, so the first failure records 1.
        val failures = (StateFiles.readProperties(backoffFile)?.get("failures")?.toIntOrNull() ?: 0) + 1
        StateFiles.writeProperties(backoffFile, mapOf("failures" to failures.toString(), "last" to now()))
    }

    private fun now(): String = System.currentTimeMillis().toString()

    private fun osString(): String {
        val name = System.getProperty("os.name", "").lowercase()
        val os = when {
            "win" in name -> "windows"
            "mac" in name || "darwin" in name -> "macos"
            "linux" in name -> "linux"
            else -> "other"
        }
        // For example, os.name "Linux" with os.arch "amd64" gives "linux/x86_64", and unknown
        // architectures give "other".
        val arch = when (System.getProperty("os.arch", "").lowercase()) {
            "amd64", "x86_64" -> "x86_64"
            "aarch64", "arm64" -> "aarch64"
            else -> "other"
        }
        return "$os/$arch"
    }

}
