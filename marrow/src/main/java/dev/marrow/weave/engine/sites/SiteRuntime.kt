package dev.marrow.weave.engine.sites

import dev.marrow.weave.Last
import java.util.Collections
import dev.marrow.weave.Attacher
import dev.marrow.weave.Attachments
import dev.marrow.weave.Bound
import dev.marrow.weave.Patching
import dev.marrow.weave.PlanBuild
import dev.marrow.weave.PlanOwner
import dev.marrow.weave.Scope
import dev.marrow.weave.Selection
import dev.marrow.weave.WeaveException
import dev.marrow.weave.bootstrap.AotAccess
import dev.marrow.weave.bootstrap.Sites
import java.lang.classfile.ClassFile
import java.lang.classfile.ClassHierarchyResolver
import java.lang.instrument.ClassFileTransformer
import java.lang.instrument.Instrumentation
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.reflect.Modifier
import java.security.ProtectionDomain
import java.time.Duration
import java.util.IdentityHashMap
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.CallableReference

/**
 * A single shared Last holding null.
 */
internal val NOTHING: Last<Any?> = Last(null)

/**
 * A shared empty set; adding to it throws UnsupportedOperationException.
 */
internal val WAITING: Set<String> = Collections.unmodifiableSet(HashSet())

/**
 * Mounts and unmounts [ModuleSites].
 *
 * Each class re-emits from its original bytes with the sites of every live
 * mount, so closing a module leaves the sites of the others in place.
 */
public class SiteRuntime(
    private val instrumentation: Instrumentation,
    private val targetLoader: ClassLoader?,
) : AutoCloseable {

    private val transformer = Transformer(targetLoader)
    private val lock = Any()

    /** Why the runtime can no longer mount; set by a failed restoration, re-emission or drain. */
    @Volatile private var unusableReason: String? = null

    private val live = ArrayList<Mount>()

    /** Mounts that `close` accepted but that have not yet released. */
    private val retiring = ArrayList<Mount>()

    private val classes = ConcurrentHashMap<String, Class<*>>()

    /** One chain per site id. */
    private val chains = ConcurrentHashMap<String, SlotChain>()

    /** Installed sites by site id and by target class, changed only under [lock]. */
    private val bySite = HashMap<String, MutableList<SiteDescription>>()
    private val byClass = HashMap<String, MutableList<SiteDescription>>()

    /** The site ids each class carries in its standing bytecode. */
    private val carried = HashMap<Class<*>, Set<String>>()

    /** The emitted layout of each site, by site id. */
    private val layouts = ConcurrentHashMap<String, SiteEmitter.Layout>()

    /** Lazily scanned static method identities. */
    private val statics = ConcurrentHashMap<Class<*>, Set<String>>()

    init {
        if (!instrumentation.isRetransformClassesSupported) {
            throw IllegalArgumentException("The JVM must support retransformation")
        }
        // `true` registers the transformer as retransformation-capable, without which
        // retransformClasses would not call it.
        instrumentation.addTransformer(transformer, true)
    }

    /**
     * Installs the module's sites.
     *
     * The returned value owns the installed sites. Close a mount before
     * mounting the same module again.
     */
    public fun mount(module: ModuleSites): Mounted = synchronized(lock) {
        unusableReason?.let { throw WeaveMountException("Runtime is unusable: $it") }
        // Identity comparison: mounting the same ModuleSites object twice is refused, while an
        // equal but distinct object is not.
        if (live.any { it.module === module })
            throw WeaveMountException("${module.owner} ${module.build} is mounted already; close it before mounting it again")
        if (retiring.any { it.module === module })
            throw WeaveMountException("${module.owner} ${module.build} is still closing; mount it again when its close has returned")
        // A loader domain has one runtime.
        Dispatch.mounts[Dispatch.key(module.loader)].orEmpty().forEach {
            if (it.runtime !== this)
                throw WeaveMountException(
                    "A module is already mounted from ${module.loader} by another runtime; a loader domain has one runtime",
                )
        }
        // Patched bytecode names the bootstrap classes; the target loader must see the same ones.
        requireBootstrapVisible()
        val table = AccessBinder.bind(module, targetLoader)
        // The access table is closed if installation fails, since no mount takes ownership of it.
        try { install(module, table) } catch (t: Throwable) { table?.close(); throw t }
    }

    /** Patches the selected sites and registers the resulting mount. */
    private fun install(module: ModuleSites, table: AotAccess.Table?): Mounted {
        val broken = ArrayList<BrokenSite>()
        val ready = ArrayList<SiteDescription>()
        for (desc in module.sites) {
            if (classes[desc.targetOwner] == null) {
                try {
                    // Classes are looked up without initializing them and are cached by internal
                    // name across mounts.
                    classes[desc.targetOwner] = Class.forName(desc.targetOwner.replace('/', '.'), false, targetLoader)
                } catch (e: ClassNotFoundException) {
                    broken.add(
                        BrokenSite(
                            desc,
                            "${desc.targetOwner.replace('/', '.')} is not loaded through the runtime's loader",
                        ),
                    )
                    continue
                }
            }
            ready.add(desc)
        }

        // All descriptions for an affected class form one re-emission batch.
        val mount = Mount(module, table)
        // The set removes duplicate classes, so each class is redefined once per batch.
        val affected = ready.mapNotNull { classes[it.targetOwner] }.toSet().toList()
        val batch = reemit(affected, ready)

        val failed = IdentityHashMap<SiteDescription, BrokenSite>()
        batch?.broken().orEmpty().forEach { failed[it.description] = it }
        // Loading failures go in after emission failures, so for the same description the loading
        // failure is kept.
        broken.forEach { failed[it.description] = it }
        val moved = batch?.relocated().orEmpty()
        mount.settle(
            installed = ready.filterNot { failed.containsKey(it) }.map { moved[it] ?: it },
            broken = module.sites.mapNotNull { failed[it] },
            relocated = batch?.notes().orEmpty(),
        )
        index(mount)

        // Attach carrier sites and nested bodies; a failure undoes the mount.
        try {
            for (desc in mount.installed) if (desc.carrier) chainOf(desc)?.attachCarrier(mount)
            // Made here so a missing body class fails this mount, not a later proceed.
            mount.attachNested()
        } catch (t: Throwable) {
            // Undo the chains, the indexes and the bytecode of the half-installed mount.
            mount.ownChains().forEach { it.detach(mount) }
            unindex(mount)
            // With this mount unindexed, re-emitting with no additions restores the affected
            // classes to the other mounts' sites.
            reemit(affected, emptyList())
            throw if (t is WeaveMountException) t else WeaveMountException("Installation failed: ${t.message}", t)
        }

        // The mount becomes visible to dispatch only after everything above succeeded.
        live.add(mount)
        Dispatch.mounts.computeIfAbsent(Dispatch.key(module.loader)) { CopyOnWriteArrayList() }.add(mount)
        Patching.install(Dispatch)
        return mount
    }

    /**
     * Unmounts all live modules with unbounded drain waits, then detaches the
     * transformer and releases cached bytes and handles.
     */
    override fun close() {
        // Mounts close newest first, each with no drain deadline.
        // A failing close does not stop the others; the first failure is rethrown at the end.
        var failure: Throwable? = null
        synchronized(lock) { live.toList() }.asReversed().forEach {
            try { it.close(Duration.ofNanos(Long.MAX_VALUE)) }
            catch (t: Throwable) { failure?.addSuppressed(t) ?: run { failure = t } }
        }
        // A close can fail after its mount has left `live`. Close waits for
        // that in-flight release before it removes the transformer.
        synchronized(lock) { retiring.toList() }.forEach {
            it.retired.await()
            // Only a close that failed leaves a mount here with the runtime unusable. Such a mount
            // is released now so its table and saved references are freed.
            synchronized(lock) { if (it in retiring && unusableReason != null) release(it) }
        }
        // The transformer is removed only after every release, so no in-flight close re-emits
        // without it.
        instrumentation.removeTransformer(transformer)
        transformer.clearCache()
        failure?.let { throw it }
    }

    // ── Re-emission ───────────────────────────────────────────────────────

    /**
     * Re-emits every class of [affected] from its original bytes with its
     * indexed sites plus [adding].
     *
     * A class whose new output equals its standing bytes is not redefined.
     */
    private fun reemit(affected: List<Class<*>>, adding: List<SiteDescription>): Batch? {
        if (affected.isEmpty()) return null
        // Build the desired union in memory. Standing bookkeeping changes only
        // after a successful batch.
        val proposed = buildMap<String, MutableList<SiteDescription>> {
            // Each affected class starts from all currently indexed sites, from every mount. A
            // re-emission therefore keeps other mounts' sites.
            affected.forEach { c -> val owner = c.name.replace('.', '/'); put(owner, ArrayList(byClass[owner].orEmpty())) }
            // A description whose class is not in `affected` is ignored.
            adding.forEach { desc -> get(desc.targetOwner)?.add(desc) }
        }
        val batch = Batch(
            sites = proposed.filterValues { it.isNotEmpty() },
            classes = affected.associateBy { it.name.replace('.', '/') },
        )
        val my = transformer.live.get()
        val changing = LinkedHashMap<String, Class<*>>()
        for ((owner, cls) in batch.classes) {
            // A class this engine has not seen yet gets its original bytes
            // through the transformer hook, so it is always redefined.
            val original = transformer.original(cls) ?: run { changing[owner] = cls; continue }
            val sites = batch.sites[owner]
            val prepared =
                if (sites == null) null
                else transformer.prepare(cls, owner, original, sites, batch) ?: continue
            val bytes = prepared?.bytes
            // A class with no sites (null bytes) is already right when it has no standing
            // emission. A class with sites is already right when its standing bytes equal the new
            // output.
            if (if (bytes == null) my[cls] == null else my[cls]?.contentEquals(bytes) == true) {
                // Already carrying this exact output. Add its declarations to
                // shared bookkeeping without requesting redefinition.
                prepared?.let { batch.record(owner, it) }
                continue
            }
            prepared?.let { batch.prepared(owner, original, it) }
            changing[owner] = cls
        }

        // These failures come from preparing ahead, before any redefinition, so there is nothing
        // to put back.
        batch.failed().takeIf { it.isNotEmpty() }?.let {
            throw WeaveMountException(
                "Installation failed: " + it.joinToString("; ") { (owner, cause) -> "$owner: ${cause.message}" },
                it.first().second,
            )
        }

        if (changing.isNotEmpty()) {
            // Keep only changed classes in the retransformation batch.
            val affected = changing.values.toList()
            // The batch is visible to the transformer only during this call, and it is cleared on
            // both paths.
            transformer.batch.set(batch)
            try { instrumentation.retransformClasses(*affected.toTypedArray()) }
            catch (t: Throwable) {
                transformer.batch.set(null)
                // Name the class the JVM refused, then restore the standing bytes.
                val cause = named(t, batch, changing)
                // The transformer still holds the previous live map, because live is replaced only
                // after success. Redefining again with no batch therefore reapplies each class's
                // standing bytes, or leaves a class with no standing entry on its original bytes.
                putBack(affected); throw WeaveMountException(cause, t)
            }
            transformer.batch.set(null)

            // A failure inside the transformer is recorded rather than thrown.
            batch.failed().takeIf { it.isNotEmpty() }?.let {
                putBack(affected)
                throw WeaveMountException(
                    "Installation failed: " + it.joinToString("; ") { (owner, cause) -> "$owner: ${cause.message}" },
                    it.first().second,
                )
            }
        }
        // Commit the standing bytes; a class with no emission returns to its
        // original bytecode.
        val emitted = batch.emitted()
        // The live map is replaced by a new copy rather than mutated. The transformer therefore
        // always reads one complete snapshot.
        val standing = HashMap(transformer.live.get())
        for ((owner, cls) in batch.classes) {
            val bytes = emitted[owner]
            if (bytes == null) standing.remove(cls) else standing[cls] = bytes
        }
        transformer.live.set(standing)
        batch.layouts().forEach { layout ->
            val prior = layouts.put(layout.siteId, layout)
            // A chain built against an earlier layout of this site is moved to the new one. An
            // unchanged layout leaves the chain as it is.
            if (prior != null && prior != layout) chains[layout.siteId]?.relayout(layout)
        }
        val moved = batch.relocated()
        // Retain carried sites across rebuilds, but drain and remove carried
        // state after the last class stops carrying them.
        batch.classes.forEach { (owner, cls) ->
            val live = HashSet<String>()
            batch.sites[owner].orEmpty().forEach { site ->
                val settled = moved[site] ?: site
                val id = SiteIds.of(settled)
                live.add(id)
                // A site's resume id is carried with it, so it survives while the site does.
                layouts[id]?.resumeId?.let(live::add)
                // A constructor site also carries its returning id.
                if (settled.kind == SiteKind.METHOD && settled.targetName == "<init>")
                    live.add(SiteIds.returning(settled))
            }
            // Site ids this class no longer carries have their handles reset and discarded, and
            // their chain and layout dropped. A later mount therefore builds them fresh.
            carried.getOrDefault(cls, emptySet()).forEach { id ->
                if (id !in live) {
                    Sites.handle(cls, id).reset()
                    Sites.handle(cls, id).discard()
                    chains.remove(id)
                    layouts.remove(id)
                }
            }
            if (live.isEmpty()) carried.remove(cls) else carried[cls] = live
        }
        transformer.retain(batch)
        return batch
    }

    /**
     * Redefines [affected] again with their standing bytes. A failure here
     * makes the runtime unusable.
     */
    private fun putBack(affected: List<Class<*>>) {
        try { instrumentation.retransformClasses(*affected.toTypedArray()) }
        catch (t: Throwable) {
            unusableReason = "restoration after a failed emission did not complete"
            // The reason is set just above, so requireNotNull cannot fail.
            throw WeaveMountException(requireNotNull(unusableReason), t)
        }
    }

    /** Registers [mount]'s sites in the inverse indexes. */
    private fun index(mount: Mount) {
        mount.installed.forEach { desc ->
            bySite.getOrPut(SiteIds.of(desc)) { ArrayList() }.add(desc)
            byClass.getOrPut(desc.targetOwner) { ArrayList() }.add(desc)
        }
    }

    private fun unindex(mount: Mount) {
        mount.installed.forEach { desc ->
            bySite[SiteIds.of(desc)]?.let { it.remove(desc); if (it.isEmpty()) bySite.remove(SiteIds.of(desc)) }
            byClass[desc.targetOwner]?.let { it.remove(desc); if (it.isEmpty()) byClass.remove(desc.targetOwner) }
        }
    }

    /**
     * Verifies that the target loader sees the engine's own copy of every
     * class that patched bytecode names.
     */
    private fun requireBootstrapVisible() {
        for (c in SiteEmitter.NAMED) {
            val seen = try {
                Class.forName(c.name, false, targetLoader)
            } catch (e: ClassNotFoundException) {
                throw WeaveMountException(
                    "${c.name} is not visible from the target loader $targetLoader, and patched bytecode names it; put the bootstrap artifact on the bootstrap search path",
                    e,
                )
            }
            // Patched bytecode links by name. A second copy of a bootstrap class in the target
            // loader would be a different class from the engine's.
            if (seen !== c) throw WeaveMountException(
                "${c.name} from the target loader $targetLoader is another class than the engine's " +
                    "(${seen.classLoader} vs ${c.classLoader}); one bootstrap artifact, on the bootstrap search path, not a copy per loader",
            )
        }
    }

    /**
     * Names a failed redefinition for diagnostics.
     *
     * Run the class-file verifier first, then the JVM verifier for one class.
     */
    private fun named(failure: Throwable, batch: Batch, classes: Map<String, Class<*>>): String {
        // Only a LinkageError is narrowed down to a class. Any other failure is reported as it is.
        if (failure !is LinkageError)
            return "retransformClasses failed: $failure"
        // Prefer class-file verifier output when available.
        batch.emitted().filterKeys(classes::containsKey).forEach { (owner, bytes) ->
            val errors = transformer.verify(bytes)
            if (errors.isNotEmpty()) {
                return "${owner.replace('/', '.')} did not verify: " +
                    errors.joinToString("; ") { it.message ?: it.toString() }
            }
        }
        // Both verifiers can accept bytes that are invalid in the JVM. Name
        // the failing class.
        classes.forEach { (owner, cls) ->
            if (owner in batch.emitted()) {
                // A batch of this one class with its emitted sites lets the transformer emit only
                // that class. The finally block then restores its standing bytes whether or not it
                // verified.
                transformer.batch.set(Batch(mapOf(owner to batch.sites.getValue(owner)), mapOf(owner to cls)))
                try {
                    instrumentation.retransformClasses(cls)
                    // Verifies alone: another class in the batch is the fault.
                } catch (t: java.lang.VerifyError) {
                    return "${owner.replace('/', '.')} did not verify in the JVM, " +
                        "and the class-file verifier passed it: a class its new bytes name — " +
                        "a catch type, a class in a frame — is not visible from the target's " +
                        "loader, or the two verifiers disagree on it"
                } catch (e: Throwable) {
                    val reason = e.message ?: "no detail from the JVM; -Xlog:redefine+class*=trace or -Xlog:verification has its text"
                    return "${owner.replace('/', '.')} was refused by the JVM: ${e.javaClass.name}: $reason"
                } finally {
                    transformer.batch.set(null)
                    putBack(listOf(cls))
                }
            }
        }
        return "retransformClasses failed: $failure"
    }

    // ── Mounts and teardown ───────────────────────────────────────────────

    /** Live sites and wrappers associated with one mounted module. */
    private inner class Mount(
        val module: ModuleSites,
        val table: AotAccess.Table?,
    ) : Mounted {
        val runtime: SiteRuntime get() = this@SiteRuntime

        override val owner: PlanOwner get() = module.owner
        override val build: PlanBuild get() = module.build

        override var installed: List<SiteDescription> = emptyList()
            private set

        override var broken: List<BrokenSite> = emptyList()
            private set

        override var relocated: List<String> = emptyList()
            private set

        /** Cleared when the close starts, so dispatch stops using this mount. */
        @Volatile var standing = true

        /** Counted down when the close of this mount has finished or failed. */
        val retired = CountDownLatch(1)

        /** Attached declaration origins. */
        private val attached: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

        /**
         * Nested-body class to the one origin that constructs it. A class
         * that two origins construct has none.
         */
        private var byBody: Map<String, Pair<String, Int>> = emptyMap()

        /** Nested origins already resolved against the running body's frame. */
        private val framed: ConcurrentHashMap.KeySetView<Pair<String, Int>, Boolean> = ConcurrentHashMap.newKeySet()

        /** Every reference saver owned by this mount. */
        private val lasts = CopyOnWriteArrayList<Last<*>>()

        /** Sites the emitter could not carry, by origin and site. */
        private var brokenBy: Map<String, BrokenSite> = emptyMap()

        /** Installed declarations by origin, for a proceed-on-patch bind. */
        private var byOrigin: Map<Pair<String, Int>, List<SiteDescription>> = emptyMap()

        /** One `invoke` handle per body class this mount fires. */
        private val invokes = ConcurrentHashMap<Class<*>, MethodHandle>()

        fun settle(
            installed: List<SiteDescription>,
            broken: List<BrokenSite>,
            relocated: List<String>,
        ) {
            this.installed = installed
            this.broken = broken
            this.relocated = relocated
            // Broken sites are keyed as "origin|site".
            brokenBy = broken.associateBy { it.description.origin + "|" + it.description.site }
            byOrigin = installed.filterNot { it.carrier }.groupBy { it.originClass to it.originLine }
            // Two origins that construct one body class cannot be picked
            // between, so neither owns it; drop the class rather than guess.
            val built = HashMap<String, MutableSet<Pair<String, Int>>>()
            installed.plus(broken.map { it.description }).forEach {
                if (!it.carrier) {
                    val body = it.bodyClass ?: return@forEach
                    built.getOrPut(body) { HashSet() }.add(it.originClass to it.originLine)
                }
            }
            // Example: a body class constructed at A:10 and again at B:20 maps to two origins and
            // is dropped. One built only at A:10 maps to A:10.
            byBody = built.filterValues { it.size == 1 }.mapValues { it.value.single() }
        }

        /** The one origin that constructs body class [cls], if exactly one does. */
        fun originOf(cls: Class<*>): Pair<String, Int>? = byBody[cls.name.replace('.', '/')]

        /** Installed, non-carrier declarations that nothing has attached to yet. */
        override fun unattached(): List<SiteDescription> =
            installed.filter { it.origin !in attached && !it.carrier }

        /**
         * Makes and attaches the bodies of nested declarations that capture
         * nothing and bind nothing, or raises.
         *
         * One body is made per body class, from its static `INSTANCE` or its
         * no-argument constructor, and attached to all of its declarations.
         */
        fun attachNested() {
            val bodies = HashMap<String, Any>()
            for (desc in installed) {
                if (desc.carrier || desc.parentOrigin == null) continue
                if (desc.captures || desc.bound) continue
                val name = desc.bodyClass
                    ?: throw WeaveMountException(
                        "the nested declaration at ${desc.origin} names no body class; the module was built by an older build",
                    )
                // Declarations that share a body class share one instance.
                val body = bodies.getOrPut(name) {
                    try {
                        // Loaded and initialized through the module's loader.
                        val cls = Class.forName(name.replace('/', '.'), true, module.loader)
                        // A Kotlin object exposes its singleton as a static INSTANCE field.
                        // Otherwise the no-argument constructor makes a fresh body.
                        val instance = cls.declaredFields.firstOrNull { it.name == "INSTANCE" && Modifier.isStatic(it.modifiers) }
                        if (instance != null) { instance.isAccessible = true; instance.get(null) }
                        else cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
                    } catch (e: ReflectiveOperationException) {
                        throw WeaveMountException(
                            "the nested declaration at ${desc.origin} could not be made from ${name.replace('/', '.')}: $e", e,
                        )
                    } catch (e: LinkageError) {
                        throw WeaveMountException(
                            "the nested declaration at ${desc.origin} could not be made from ${name.replace('/', '.')}: $e", e,
                        )
                    }
                }
                chainOf(desc)?.attach(desc, owner.value, null, body, invokeOf(body), null, this)
                attached.add(desc.origin)
            }
        }

        /** Whether this mount installed or broke a site at [origin]. */
        fun knows(origin: Pair<String, Int>): Boolean =
            origin in byOrigin || brokenBy.values.any { it.description.originClass == origin.first && it.description.originLine == origin.second }

        /**
         * Attaches [body] to the declarations installed at [origin].
         *
         * A nested declaration attaches once, from the running handler's
         * frame, and stores its body in that frame. A top-level one attaches
         * directly and returns a [Last] when any of its declarations keeps one.
         */
        fun attach(origin: Pair<String, Int>, target: Any, body: Any): Last<*> {
            val declarations = byOrigin[origin].orEmpty()
            if (declarations.isEmpty()) {
                val down = brokenBy.values.firstOrNull { it.description.originClass == origin.first && it.description.originLine == origin.second }
                    ?: throw WeaveException(
                        "${origin.first.replace('/', '.')}:${origin.second}", "?",
                        "no site was installed for this patching call; the build did not read it, or the module was mounted with another build's descriptions",
                    )
                throw WeaveException(down.target, down.site, down.reason)
            }

            val first = declarations.first()
            val owner = module.owner.value
            if (first.parentOrigin != null) {
                // A nested declaration needs the frame of the running handler.
                val bodies = Frames.top()?.bodies
                    ?: throw WeaveException(first.method, first.site,
                        "the nested declaration ran outside its handler's proceed; declare it inside this { }")
                // A nested body that captures and binds nothing was attached at mount time by
                // attachNested, so there is nothing to attach here.
                if (!first.captures && !first.bound) return NOTHING
                // Attaching happens once per origin. Each proceed then reads its body from its own
                // frame's map, keyed by origin.
                if (origin !in framed) {
                    // Attach once per origin; each proceed then reads its body
                    // from its own frame.
                    val invoke = invokeOf(body)
                    for (desc in declarations) {
                        chainOf(desc)?.attachFromFrames(desc, owner, invoke, this)
                        attached.add(desc.origin)
                    }
                    framed.add(origin)
                }
                bodies[first.origin] = body
                return NOTHING
            }

            val box = if (first.bound) boundReceiver(target) else null
            // One reference saver serves every declaration at the call site;
            // a constructor keeps none.
            val reads = declarations.any { it.kept } &&
                !(first.kind == SiteKind.METHOD && first.targetName == "<init>")
            var holder: Last<*>? = if (reads) Last<Any>(box, classes[first.targetOwner], module.loader).also { lasts.add(it) } else null

            val invoke = invokeOf(body)
            for (desc in declarations) {
                chainOf(desc)?.attach(desc, owner, box, body, invoke, holder, this)
                attached.add(desc.origin)
            }
            // NOTHING is returned when no declaration keeps a reference.
            return holder ?: NOTHING
        }

        /** The cached `invoke` handle for [body]. */
        private fun invokeOf(body: Any): MethodHandle =
            invokes.computeIfAbsent(body.javaClass) { bodyInvoke(body) }

        /** Clears every saved reference. Run after teardown drains. */
        fun clearLasts() {
            lasts.forEach { it.clear() }
            lasts.clear()
        }

        /** The chains this mount is currently attached to. */
        fun ownChains(): List<SlotChain> =
            installed.mapNotNullTo(LinkedHashSet()) { chains[SiteIds.of(it)] }.toList()

        override fun close(timeout: Duration) = unmount(this, timeout)
    }

    /** Returns, or creates, the chain for [desc]. */
    private fun chainOf(desc: SiteDescription): SlotChain? {
        val cls = classes[desc.targetOwner] ?: return null
        val id = SiteIds.of(desc)
        // Read under the lock, before the map is entered: a mount or a close may be changing `bySite`.
        val sites = synchronized(lock) { bySite[id]?.toList().orEmpty() }
        return chains.computeIfAbsent(id) {
            val carries = SiteIds.carriesReceiver(sites)
            val layout = layouts[id]
            SlotChain(
                description = desc,
                handle = Sites.handle(cls, id),
                receiverType = if (carries) cls else null,
                methodStatic = isStatic(cls, desc),
                targetMethod = { targetHandle(cls, desc) },
                layout = layout,
                resume = layout?.resumeId?.let { Sites.handle(cls, it) },
                returning = if (desc.kind == SiteKind.METHOD && desc.targetName == "<init>")
                    Sites.handle(cls, SiteIds.returning(desc)) else null,
            )
        }
    }

    /**
     * Shared unmount path for explicit closes.
     *
     * Detach is immediate, but release is deferred until observed handler
     * completion or the caller's deadline. Missing the deadline makes the
     * runtime unusable.
     */
    private fun unmount(mount: Mount, timeout: Duration) {
        // Halving the cap keeps `nanoTime() + timeout` from wrapping to a past deadline for the
        // Long.MAX_VALUE nanoseconds that close() passes.
        val deadline = System.nanoTime() + minOf(timeout.toNanos(), Long.MAX_VALUE / 2)
        val waiting: Set<String>?
        synchronized(lock) {
            if (mount in live) {
                // 1. Stop new invocation, then cut dispatch and standing links.
                mount.standing = false
                // Dispatch forgets this mount's cached body classes before detaching, so no new
                // attach reaches it through the cache.
                Dispatch.forget(mount)
                val chains = mount.ownChains()
                // 2. Snapshot body classes, then detach and re-emit.
                val body = chains.flatMapTo(HashSet()) { it.bodyClasses(mount) }
                chains.forEach { it.detach(mount) }
                live.remove(mount)
                unindex(mount)
                retiring.add(mount)
                // Once the runtime is unusable, no re-emission is attempted and no drain is waited
                // for; the mount is released at once.
                if (unusableReason != null) { release(mount); return }
                val classesNow = mount.installed.mapNotNullTo(LinkedHashSet()) { classes[it.targetOwner] }.toList()
                // A failed re-emission leaves the mount in `retiring` with its latch released. A
                // later close then releases it, because the runtime is now unusable.
                try { reemit(classesNow, emptyList()) } catch (t: Throwable) {
                    unusableReason = "the re-emission on a close did not complete"
                    mount.retired.countDown()
                    throw WeaveMountException(requireNotNull(unusableReason), t)
                }
                waiting = body.mapTo(HashSet(), Class<*>::getName)
            } else {
                // Another close already took this mount; wait for its release.
                if (mount !in retiring) return
                // The earlier close failed and the runtime is unusable, so this caller finishes
                // that close's release.
                if (unusableReason != null && mount.retired.count == 0L) { release(mount); return }
                waiting = null
            }
        }

        if (waiting == null) {
            // The remaining time never goes negative, so a passed deadline makes a single
            // non-blocking check.
            if (!mount.retired.await(maxOf(deadline - System.nanoTime(), 0L), TimeUnit.NANOSECONDS))
                throw WeaveMountException("${mount.owner} ${mount.build} did not close within $timeout: another close of it is still waiting for its handlers")
            synchronized(lock) { if (mount in retiring && unusableReason != null) release(mount) }
            return
        }
        try {
            // 3. Wait until no other thread has a body class on its stack.
            var sleep = 1L
            // The backoff sleeps 1, 2, 4, 8 and then 16 ms between stack scans, until the
            // deadline.
            while (inside(waiting)) {
                if (System.nanoTime() > deadline) {
                    synchronized(lock) {
                        if (unusableReason == null) unusableReason = "handlers did not finish within $timeout"
                    }
                    throw WeaveMountException(requireNotNull(unusableReason))
                }
                Thread.sleep(sleep); sleep = minOf(sleep * 2, 16L)
            }

            // No thread is inside a body any more.
            synchronized(lock) { release(mount) }
        } finally { mount.retired.countDown() }
    }

    /** Runs the final half of a close. */
    private fun release(mount: Mount) {
        retiring.remove(mount)
        val mounts = Dispatch.mounts[Dispatch.key(mount.module.loader)]
        // Removal with the list instance deletes the key only while it still maps to this exact
        // list.
        mounts?.let { it.remove(mount); if (it.isEmpty()) Dispatch.mounts.remove(Dispatch.key(mount.module.loader), it) }
        // Attachments for a loader close only once no live mount from that loader remains.
        if (live.none { it.module.loader === mount.module.loader }) Attachments.close(setOf(mount.module.loader))
        mount.clearLasts(); mount.table?.close()
        mount.retired.countDown()
    }

    /** Returns whether any other thread is still inside [names]. */
    private fun inside(names: Set<String>): Boolean {
        // An empty set returns at once, without snapshotting every thread's stack.
        if (names.isEmpty()) return false
        val me = Thread.currentThread()
        Thread.getAllStackTraces().forEach { (thread, frames) ->
            if (thread !== me && frames.any { it.className in names }) return true
        }
        return false
    }

    /** The original target method, found through a private lookup in its class, at fixed arity. */
    private fun targetHandle(cls: Class<*>, desc: SiteDescription): MethodHandle {
        val type = MethodType.fromMethodDescriptorString(desc.targetDescriptor, cls.classLoader)
        val lookup = MethodHandles.privateLookupIn(cls, MethodHandles.lookup())
        val raw = if (isStatic(cls, desc)) lookup.findStatic(cls, desc.targetName, type)
            else lookup.findVirtual(cls, desc.targetName, type)
        // Fixed arity makes a varargs target take its trailing array as one argument instead of
        // collecting loose ones.
        return raw.asFixedArity()
    }

    /** Whether the patched member is static. */
    private fun isStatic(cls: Class<*>, desc: SiteDescription): Boolean {
        // `<clinit>` has no declared Method entry, so it is treated as static by name.
        if (desc.targetName == "<clinit>") return true
        // One reflective scan, cached per class.
        val methods = statics.computeIfAbsent(cls) {
            // Keys are name plus descriptor, for example a static `int f(String)` becomes
            // "f(Ljava/lang/String;)I".
            it.declaredMethods.filter { m -> Modifier.isStatic(m.modifiers) }
                .mapTo(HashSet()) { m -> m.name + MethodType.methodType(m.returnType, m.parameterTypes).descriptorString() }
        }
        // A member not among the class's declared static methods is found as virtual.
        return desc.targetName + desc.targetDescriptor in methods
    }

    /**
     * The attacher installed with [Patching], one per process.
     *
     * Finds the mount from the calling loader and defers to it.
     */
    private object Dispatch : Attacher {
        /** Live mounts by loader; the bootstrap loader is keyed by [BOOT]. */
        val mounts = ConcurrentHashMap<Any, CopyOnWriteArrayList<Mount>>()

        private val BOOT = Any()

        /**
         * ConcurrentHashMap takes no null keys, so the bootstrap loader (null) is mapped to BOOT.
         */
        fun key(loader: ClassLoader?): Any = loader ?: BOOT

        private val walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)

        /** Body classes with their mount and origin, so a known body skips the stack walk. Cleared by an unmount. */
        private val known = ConcurrentHashMap<Class<*>, Pair<Mount, Pair<String, Int>>>()

        /** Forgets the body classes remembered for [mount]. */
        fun forget(mount: Mount) { known.values.removeIf { it.first === mount } }

        override fun attach(selection: Any, body: Any): Last<*> {
            // A known body class reaches its mount without walking the stack.
            known[body.javaClass]?.let { (mount, origin) ->
                // A mount that is closing falls through to the walk.
                if (mount.standing) return mount.attach(origin, selection, body)
            }

            val caller = walker.walk { frames ->
                frames.filter { !it.className.startsWith("dev.marrow.weave.") }.findFirst()
            }.orElseThrow { IllegalStateException("a patching call with no caller") }
            val origin = caller.className.replace('.', '/') to caller.lineNumber

            // The caller's loader selects the mounts; the one that knows the
            // origin wins, else the first.
            val hereUnder = mounts[key(caller.declaringClass.classLoader)].orEmpty()
            // Example: two mounts from one loader, where only the second knows origin Foo:42. The
            // second is picked. If neither knows it, the first is used.
            val mount = hereUnder.firstOrNull { it.knows(origin) }
                ?: hereUnder.firstOrNull()
                ?: throw WeaveException(
                    "${caller.className}:${caller.lineNumber}", "?",
                    "no runtime has mounted a module from ${caller.declaringClass.classLoader}; the host mounts a module's sites before it runs the module's own code",
                )
            // Remember the pairing only when this origin alone constructs the body's class.
            if (mount.standing && mount.originOf(body.javaClass) == origin) {
                known[body.javaClass] = mount to origin
            }
            return mount.attach(origin, selection, body)
        }

        override fun enter(scope: Scope<*, *>): AutoCloseable {
            val frame = Frame(scope, HashMap())
            Frames.push(frame)
            // A construction in progress takes the frame over; closing does nothing.
            val once = scope.carried as? SlotChain.Once
            if (once != null) {
                once.opened(frame)
                return AutoCloseable { }
            }
            // Otherwise closing pops the frame.
            return AutoCloseable { Frames.pop() }
        }

    }

    /**
     * The receiver a bound declaration captures: a [Bound] instance, or the
     * receiver of a bound callable reference, beneath any [Selection]s.
     */
    private fun boundReceiver(target: Any?): Any? {
        var root = target
        // Walk up the selections to their root.
        while (root is Selection<*, *>) root = root.parent
        if (root is Bound) return root.instance
        return (root as? CallableReference)
            ?.boundReceiver?.takeIf { it !== CallableReference.NO_RECEIVER }
    }

    /** The `invoke` of a body object that has the most non-`Object` parameters. */
    private fun bodyInvoke(body: Any): MethodHandle {
        val cls = body.javaClass
        val method = cls.declaredMethods
            .filter { it.name == "invoke" }
            .maxByOrNull { m -> m.parameterTypes.count { it != Any::class.java } }
            ?: throw WeaveMountException("${cls.name} has no invoke; it is not a body a word made")
        method.isAccessible = true
        return MethodHandles.lookup().unreflect(method)
    }

    /** One re-emission: its sites and classes, and what each emission produced. */
    private class Batch(
        val sites: Map<String, List<SiteDescription>>,
        val classes: Map<String, Class<*>>,
    ) {
        private val emittedBytes = ConcurrentHashMap<String, ByteArray>()
        private val markedList = CopyOnWriteArrayList<BrokenSite>()
        private val failureList = CopyOnWriteArrayList<Pair<String, Throwable>>()
        private val laidOut = ConcurrentHashMap<String, SiteEmitter.Layout>()
        private val movedMap = IdentityHashMap<SiteDescription, SiteDescription>()
        private val noteList = CopyOnWriteArrayList<String>()
        private val ahead = ConcurrentHashMap<String, Pair<ByteArray, SiteEmitter.Result>>()
        /** This batch's cacheable emissions, folded into the cache on a clean apply. */
        val cacheable = ConcurrentHashMap<Class<*>, EmissionCache.Entry>()
        private var cacheBytes = 0L

        @Synchronized
        fun cache(
            target: Class<*>,
            source: ByteArray,
            sites: List<EmissionCache.Site>,
            result: SiteEmitter.Result,
            arrivals: List<Pair<Int, Int>>,
        ) {
            val bytes = result.bytes ?: return
            // An entry holds its input and its output; a batch caches at most
            // 64 entries and 16 MiB of them.
            if (cacheable.size >= 64 || cacheable.containsKey(target)) return
            val size = source.size.toLong() + bytes.size
            if (cacheBytes + size > 16L * 1024 * 1024) return
            val planned = EmissionCache.prepare(
                source, sites, bytes, result.layouts, arrivals, result.notes,
            ) ?: return
            cacheable[target] = planned
            cacheBytes += size
        }

        fun record(name: String, result: SiteEmitter.Result) {
            result.bytes?.let { emittedBytes[name] = it }
            markedList.addAll(result.broken)
            result.layouts.forEach { laidOut[it.siteId] = it }
            // IdentityHashMap is not thread-safe, so every access to movedMap is synchronized on
            // it.
            synchronized(movedMap) { movedMap.putAll(result.relocated) }
            noteList.addAll(result.notes)
        }
        fun prepared(name: String, source: ByteArray, result: SiteEmitter.Result) {
            ahead[name] = source to result
        }
        /** Returns the result prepared ahead of the transform for a class, if any. */
        fun prepared(name: String): Pair<ByteArray, SiteEmitter.Result>? = ahead[name]
        fun fail(name: String, cause: Throwable) { failureList.add(name to cause) }
        fun emitted(): Map<String, ByteArray> = HashMap(emittedBytes)
        fun broken(): List<BrokenSite> = markedList.toList()
        fun failed(): List<Pair<String, Throwable>> = failureList.toList()
        fun layouts(): List<SiteEmitter.Layout> = laidOut.values.toList()
        fun relocated(): Map<SiteDescription, SiteDescription> =
            synchronized(movedMap) { IdentityHashMap(movedMap) }
        fun notes(): List<String> = noteList.toList()
    }

    /** The re-emission transform: emits each affected class once per batch. */
    private class Transformer(loader: ClassLoader?) : ClassFileTransformer {
        /**
         * Stack maps are regenerated for emitted code. Class hierarchy is resolved from the target
         * loader's resources, or the platform loader for the bootstrap loader, then by the default
         * resolver.
         */
        private val classFile = ClassFile.of(
            ClassFile.StackMapsOption.GENERATE_STACK_MAPS,
            ClassFile.ClassHierarchyResolverOption.of(ClassHierarchyResolver
                .ofResourceParsing(loader ?: ClassLoader.getPlatformClassLoader())
                .orElse(ClassHierarchyResolver.defaultResolver()).cached()),
        )
        private val emitter = SiteEmitter(classFile)
        private val cache = EmissionCache()
        /**
         * A WeakHashMap keyed by class lets an unloaded class drop its bytes. It is not
         * thread-safe, so every access holds its monitor.
         */
        private val originals = WeakHashMap<Class<*>, ByteArray>()
        val batch = AtomicReference<Batch?>(null)
        val live = AtomicReference<Map<Class<*>, ByteArray>>(emptyMap())

        /** Retain one batch's positive entries. */
        fun retain(batch: Batch) = cache.retain(batch.cacheable)

        /** Drop all cached entries and original classfile bytes. */
        fun clearCache() { cache.clear(); synchronized(originals) { originals.clear() } }

        fun original(cls: Class<*>): ByteArray? = synchronized(originals) { originals[cls] }

        private fun remember(cls: Class<*>, source: ByteArray) {
            synchronized(originals) { originals[cls] = source }
        }

        /**
         * Emits [source] for [cls] under [sites], accepting a cache hit or
         * recording the class as cacheable in [driving]. `null` means the class could not be
         * emitted: the failure is already recorded, and there are no bytes to
         * install.
         */
        fun prepare(
            cls: Class<*>,
            name: String,
            source: ByteArray,
            sites: List<SiteDescription>,
            driving: Batch,
        ): SiteEmitter.Result? = try {
                val described = EmissionCache.describe(sites)
                val hit = cache.find(cls, source, described)
                if (hit != null) {
                    // Cached relocations are stored as site indexes and resolved against this
                    // batch's own descriptions.
                    val relocated = hit.relocated.associate { (index, instruction) ->
                        sites[index] to sites[index].at(instruction)
                    }
                    SiteEmitter.Result(
                        hit.output.copyOf(), emptyList(), hit.layouts, relocated, hit.notes,
                    )
                } else {
                    val result = emitter.emit(classFile.parse(source), sites)
                    result.bytes?.let { wellFormed(name, it, sites) }
                    // Only an emission with no broken site is cached. Moved
                    // sites are kept as their index and instruction, and
                    // resolved against the batch's own sites on a hit.
                    if (result.broken.isEmpty()) {
                        val relocated = result.relocated.map { (site, arrival) ->
                            sites.indexOf(site) to arrival.instruction
                        }
                        driving.cache(cls, source, described, result, relocated)
                    }
                    result
                }
            } catch (t: Throwable) {
                // An exception from transform does not reach retransformClasses. Runtime and
                // linkage failures are recorded on the batch, and the caller throws them after the
                // call returns. Any other Throwable propagates.
                if (t !is RuntimeException && t !is LinkageError) throw t
                driving.fail(name, t)
                null
            }

        fun verify(bytes: ByteArray) = classFile.verify(bytes)

        /**
         * Reads [bytes] back as a class file: every constant-pool entry and
         * the code of each changed method, so a malformed emission fails here
         * with the class's name.
         */
        fun wellFormed(name: String, bytes: ByteArray, sites: List<SiteDescription>) {
            try {
                val changed = sites.mapTo(HashSet()) { it.targetName + it.targetDescriptor }
                val model = classFile.parse(bytes)
                // The empty loop visits every constant-pool entry, so a malformed entry throws
                // here.
                for (entry in model.constantPool()) Unit
                for (method in model.methods()) {
                    if (method.methodName().stringValue() + method.methodType().stringValue() !in changed) continue
                    // Listing the elements forces the code of each changed method to be read.
                    method.code().ifPresent { code -> code.elementList() }
                }
            } catch (e: RuntimeException) {
                throw IllegalStateException(
                    "${name.replace('/', '.')} did not read back as a class file: ${e.message}", e,
                )
            }
        }

        override fun transform(
            module: java.lang.Module?,
            loader: ClassLoader?,
            className: String?,
            classBeingRedefined: Class<*>?,
            protectionDomain: ProtectionDomain?,
            classfileBuffer: ByteArray,
        ): ByteArray? {
            className ?: return null
            val driving = batch.get()
            // The identity check rewrites only the exact Class object in the batch, not a class of
            // the same name defined by another loader.
            if (driving != null && classBeingRedefined != null &&
                driving.classes[className] === classBeingRedefined) {
                // The buffer handed over on each redefinition is stored as the class's original
                // for later re-emissions.
                remember(classBeingRedefined, classfileBuffer)
                val sites = driving.sites[className] ?: return null
                val prepared = driving.prepared(className)
                val result =
                    if (prepared != null && prepared.first.contentEquals(classfileBuffer))
                        prepared.second
                    else prepare(classBeingRedefined, className, classfileBuffer, sites, driving)
                        ?: return null
                driving.record(className, result)
                return result.bytes
            }
            // A first load is left untouched; only redefinitions are rewritten.
            if (classBeingRedefined == null) return null
            // A retransformation outside a batch, such as putBack or one another agent requests,
            // reapplies the standing bytes so the class keeps its sites.
            val emitted = live.get()[classBeingRedefined] ?: return null
            remember(classBeingRedefined, classfileBuffer)
            return emitted
        }
    }
}
