/*
 * Routes invokedynamic patch sites to handlers from the currently published layer generations.
 * When no handler is bound, a site falls back to its own built-in behaviour. The bootstrap methods
 * build an inactive handle for the site shape and wrap it in a Site whose MutableCallSite runs
 * selectTarget on every call. Each Site is registered weakly so later publications can revalidate
 * it. publish and deactivate swap one volatile CompositeGeneration under TRANSITION_LOCK after
 * checking every live site against it, then close the old generation's Admission. Each call that
 * reaches a handler holds a lease on that Admission until the handler returns or throws, and the
 * returned Drain lets a caller wait for those leases.
 */
package dev.marrow.weave.bootstrap;

import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.DynamicConstantDesc;
import java.lang.constant.MethodHandleDesc;
import java.lang.constant.MethodTypeDesc;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.VarHandle;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Runtime patch dispatcher.
 *
 * <p>Each physical site owns a stable {@link MutableCallSite}. The bootstrap
 * adapts original handles to the call-site descriptor and falls back to the
 * site's inactive handle when no layer binds it.</p>
 */
public final class PatchBootstrap {
    /**
     * Sentinel returned by decision sites while no layer binds them; it carries no state, so only
     * its reference identity distinguishes it.
     */
    public static final Object CONTINUE = new Object() {
        @Override public String toString() {
            return "modulo-continue";
        }
    };
    /**
     * Upper limit on entries in one LayerGeneration's bindings map, checked in its constructor
     * before any copying.
     */
    public static final int MAXIMUM_BINDINGS = 4_096;
    /**
     * Values of intrinsicKind accepted by bootstrapIntrinsicOriginal; intrinsicOriginal rejects
     * any other number with a BootstrapMethodError.
     */
    public static final int INTRINSIC_ARRAY_GET = 0;
    public static final int INTRINSIC_ARRAY_SET = 1;
    public static final int INTRINSIC_ARRAY_LENGTH = 2;
    public static final int INTRINSIC_INSTANCEOF = 3;
    public static final int INTRINSIC_CAST = 4;

    /**
     * Immutable holder for one value, which may be null.
     */
    public static final class MethodReturn {
        public final Object value;

        public MethodReturn(Object value) {
            this.value = value;
        }
    }

    /**
     * Identifier rule for generation ids, operation ids and aliases: 1 to 256 characters from
     * ASCII letters, digits, '.', '_', ':', '/' and '-'. For example "net.login/v2" passes, while
     * an empty string or one containing a space fails.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9._:/-]{1,256}");
    private static final String PHYSICAL_DESCRIPTOR_MISMATCH =
            "[PHYSICAL_DESCRIPTOR_MISMATCH] raw site, original, or bridge descriptor mismatch";
    /**
     * Lookup with private access to this class, used to find selectTarget, releaseAdmission and
     * the current field.
     */
    private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();
    private static final MethodHandle SELECT_TARGET;
    private static final VarHandle CURRENT;
    /**
     * Serialises every change to current with site registration, so no site can be linked between
     * a generation's validation and its publication.
     */
    private static final Object TRANSITION_LOCK = new Object();
    /**
     * Weakly referenced registry of every linked Site, walked by validateKnownSites and
     * linkedSiteCount, which drop cleared references as they go.
     */
    private static final ConcurrentLinkedQueue<WeakReference<Site>> SITES =
            new ConcurrentLinkedQueue<>();
    /**
     * Empty generation with no layers; it is the starting value and is reused whenever deactivate
     * removes the last layer.
     */
    private static final CompositeGeneration IDENTITY = CompositeGeneration.identity();
    /**
     * Read through the CURRENT var handle with acquire semantics; after initialisation it is
     * written only with release semantics while TRANSITION_LOCK is held.
     */
    private static volatile CompositeGeneration current = IDENTITY;

    static {
        // A lookup failure here means this class's own private members cannot be found, so class
        // initialisation fails instead of leaving the handles null.
        try {
            SELECT_TARGET = LOOKUP.findStatic(
                    PatchBootstrap.class,
                    "selectTarget",
                    MethodType.methodType(MethodHandle.class, Site.class)
            );
            CURRENT = LOOKUP.findStaticVarHandle(
                    PatchBootstrap.class,
                    "current",
                    CompositeGeneration.class
            );
        } catch (ReflectiveOperationException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }

    private PatchBootstrap() {}

    public enum Layer {
        NETWORK,
        BACKEND,
        PROCESS
    }

    /**
     * One layer's published set of patch bindings keyed by operation id. The optional handler keys
     * are used by mergeBindings to decide whether two layers binding the same id agree.
     */
    public record LayerGeneration(
            Layer layer,
            String generationId,
            Map<String, MethodHandle> bindings,
            Map<String, String> handlerKeys
    ) {
        /**
         * Validates ids, rejects more than 4096 bindings and null handles, and stores immutable
         * copies; Map.copyOf also throws NullPointerException on null keys or values in
         * handlerKeys.
         */
        public LayerGeneration {
            layer = Objects.requireNonNull(layer, "layer");
            generationId = requireId(generationId, "generationId");
            Objects.requireNonNull(bindings, "bindings");
            handlerKeys = Map.copyOf(Objects.requireNonNull(handlerKeys, "handlerKeys"));
            if (bindings.size() > MAXIMUM_BINDINGS)
                throw new IllegalArgumentException("Patch generation exceeds 4096 bindings");

            // Entries are visited in key order, so when several ids are invalid the exception
            // names the lowest in string order.
            Map<String, MethodHandle> copy = new LinkedHashMap<>();
            bindings.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        String operationId = requireId(entry.getKey(), "operationId");
                        MethodHandle previous = copy.putIfAbsent(
                                operationId,
                                Objects.requireNonNull(entry.getValue(), "binding")
                        );
                        if (previous != null)
                            throw new IllegalArgumentException("Duplicate patch binding " + operationId);
                    });
            bindings = Map.copyOf(copy);
        }
    }

    /**
     * Links a site that, while unbound, ignores its arguments and returns the default value of its
     * return type (0, false or null), or nothing for void.
     */
    public static CallSite bootstrapNoop(
            MethodHandles.Lookup caller,
            String ignoredName,
            MethodType type,
            String operationId,
            int siteIndex
    ) {
        return link(caller, type, operationId, siteIndex, MethodHandles.empty(type));
    }

    /**
     * Links a site of type (T, context...)T that, while unbound, returns its first argument
     * unchanged; for (String, int)String the inactive handle returns the String and drops the int.
     */
    public static CallSite bootstrapIdentity(
            MethodHandles.Lookup caller,
            String ignoredName,
            MethodType type,
            String operationId,
            int siteIndex
    ) {
        // The return type must equal the first parameter exactly, so (Object, int)String is
        // rejected even though a String is an Object.
        if (type.parameterCount() == 0 || type.returnType() != type.parameterType(0))
            throw new BootstrapMethodError("Identity patch site requires (T, context...)T type: " + type);
        MethodHandle identity = MethodHandles.identity(type.returnType());
        identity = MethodHandles.dropArguments(
                identity,
                1,
                type.parameterList().subList(1, type.parameterCount())
        );
        return link(caller, type, operationId, siteIndex, identity);
    }

    /**
     * Links a site whose inactive behaviour is the supplied original handle, after
     * requireLadderedOriginal has checked it against the site type and padded it with the extra
     * trailing site arguments.
     */
    public static CallSite bootstrapOriginal(
            MethodHandles.Lookup caller,
            String ignoredName,
            MethodType type,
            String operationId,
            int siteIndex,
            MethodHandle original
    ) {
        Objects.requireNonNull(original, "original");
        return link(caller, type, operationId, siteIndex, requireLadderedOriginal(type, original));
    }

    /**
     * Variant keyed by a physical binding id that can also be bound through one logical alias; an
     * empty alias string means the site has no alias, while any other value must pass requireId.
     */
    public static CallSite bootstrapOriginal(
            MethodHandles.Lookup caller,
            String ignoredName,
            MethodType type,
            String physicalBindingId,
            int siteIndex,
            MethodHandle original,
            String logicalAlias
    ) {
        Objects.requireNonNull(original, "original");
        Objects.requireNonNull(logicalAlias, "logicalAlias");
        List<String> aliases = logicalAlias.isEmpty() ? List.of() : List.of(requireId(logicalAlias, "logicalAlias"));
        return link(caller, type, physicalBindingId, siteIndex,
                requireLadderedOriginal(type, original), aliases);
    }

    /**
     * Links a site whose inactive behaviour returns a loadable constant, built by constantOriginal
     * from the static argument.
     */
    public static CallSite bootstrapConstantOriginal(
            MethodHandles.Lookup caller,
            String ignoredName,
            MethodType type,
            String operationId,
            int siteIndex,
            Object constant
    ) {
        MethodHandle original = constantOriginal(caller, type, constant);
        return link(caller, type, operationId, siteIndex, original);
    }

    /**
     * Links a site whose inactive behaviour is an array get, set or length, an instanceof test or
     * a cast on intrinsicType, chosen by intrinsicKind.
     */
    public static CallSite bootstrapIntrinsicOriginal(
            MethodHandles.Lookup caller,
            String ignoredName,
            MethodType type,
            String operationId,
            int siteIndex,
            int intrinsicKind,
            Class<?> intrinsicType
    ) {
        MethodHandle original = intrinsicOriginal(type, intrinsicKind, intrinsicType);
        return link(caller, type, operationId, siteIndex, original);
    }

    /**
     * Links a site of type (T, ...)T whose inactive behaviour returns the first argument;
     * receiverOriginal enforces that shape.
     */
    public static CallSite bootstrapReceiver(
            MethodHandles.Lookup caller,
            String ignoredName,
            MethodType type,
            String operationId,
            int siteIndex
    ) {
        MethodHandle original = receiverOriginal(type);
        return link(caller, type, operationId, siteIndex, original);
    }

    /**
     * Links a decision site that returns CONTINUE until a layer binds it; the site must return
     * Object, and every argument is ignored while unbound.
     */
    public static CallSite bootstrapDecision(
            MethodHandles.Lookup caller,
            String ignoredName,
            MethodType type,
            String operationId,
            int siteIndex
    ) {
        if (type.returnType() != Object.class)
            throw new BootstrapMethodError("Decision site must return Object: " + type);
        MethodHandle inactive = MethodHandles.constant(Object.class, CONTINUE);
        inactive = MethodHandles.dropArguments(inactive, 0, type.parameterList());
        return link(caller, type, operationId, siteIndex, inactive);
    }

    /**
     * Installs nextLayer, replacing any generation already published for the same layer, and
     * returns a Drain for the generation being replaced.
     */
    public static Drain publish(LayerGeneration nextLayer) {
        Objects.requireNonNull(nextLayer, "nextLayer");
        synchronized (TRANSITION_LOCK) {
            CompositeGeneration previous = currentAcquire();
            Drain previousDrain = Drain.of(previous);
            // with throws on layer exclusivity or merge conflicts, and validateKnownSites throws
            // on any site whose type differs from its new handler. Both happen before anything
            // changes, so a rejected publication leaves the old generation fully in effect.
            CompositeGeneration next = previous.with(nextLayer);
            validateKnownSites(next);
            // Closing first means no new lease can be taken on the old generation. Selectors that
            // fail tryAcquire in the gap spin until setRelease makes the new generation visible,
            // so the returned Drain counts only calls already in flight.
            previous.admission().close();
            CURRENT.setRelease(next);
            return previousDrain;
        }
    }

    /**
     * Removes one layer and returns a Drain for the replaced generation; if the layer is not
     * published nothing changes and the Drain is already drained.
     */
    public static Drain deactivate(Layer layer) {
        Objects.requireNonNull(layer, "layer");
        synchronized (TRANSITION_LOCK) {
            CompositeGeneration previous = currentAcquire();
            if (!previous.hasLayer(layer))
                return Drain.alreadyDrained();
            Drain previousDrain = Drain.of(previous);
            // Removing the last layer yields IDENTITY again. Its admission may already be closed,
            // which does no harm because it has no handlers and selectTarget never leases it.
            CompositeGeneration next = previous.without(layer);
            validateKnownSites(next);
            previous.admission().close();
            CURRENT.setRelease(next);
            return previousDrain;
        }
    }

    /**
     * Returns the id of the layer's published generation, or an empty string when that layer is
     * not published.
     */
    public static String currentGenerationId(Layer layer) {
        LayerGeneration generation = currentAcquire().layer(layer);
        return generation == null ? "" : generation.generationId();
    }

    /**
     * Builds a zero-argument handle returning the constant, then fits it to the site type.
     * Integer, Long, Float, Double, String, Class, MethodType and MethodHandle are used as given,
     * while ClassDesc, MethodTypeDesc and MethodHandleDesc are first resolved against the caller's
     * lookup.
     */
    private static MethodHandle constantOriginal(
            MethodHandles.Lookup caller,
            MethodType siteType,
            Object constant
    ) {
        Objects.requireNonNull(caller, "caller");
        Objects.requireNonNull(siteType, "type");
        // A null constant cannot give a typed constant return, and dynamic constants are refused
        // before the descriptor branch below.
        if (constant == null || ConstantDescs.NULL.equals(constant))
            throw new BootstrapMethodError("NULL constant originals are unsupported");
        if (constant instanceof DynamicConstantDesc)
            throw new BootstrapMethodError("ConstantDynamic originals are unsupported");

        Object resolved = constant;
        if (constant instanceof ClassDesc || constant instanceof MethodTypeDesc
                || constant instanceof MethodHandleDesc) {
            try {
                // Resolution runs with the caller's access, so a descriptor naming a class or
                // member the caller cannot see fails here with a BootstrapMethodError.
                resolved = ((ConstantDesc) constant).resolveConstantDesc(caller);
            } catch (ReflectiveOperationException | LinkageError failure) {
                throw new BootstrapMethodError("Cannot resolve constant original", failure);
            }
        } else if (!(constant instanceof Integer) && !(constant instanceof Long)
                && !(constant instanceof Float) && !(constant instanceof Double)
                && !(constant instanceof String) && !(constant instanceof Class<?>)
                && !(constant instanceof MethodType) && !(constant instanceof MethodHandle)) {
            throw new BootstrapMethodError("Unsupported constant original: "
                    + constant.getClass().getName());
        }
        // A ClassDesc for a primitive such as int resolves to int.class and is refused here like a
        // primitive Class argument.
        if (resolved instanceof Class<?> resolvedClass && resolvedClass.isPrimitive())
            throw new BootstrapMethodError("CLASS constant originals require a reference or array class");
        // Boxed numbers map to their primitive types, so the handle returns an unboxed value. For
        // example, Integer 7 gives ()int, which on a site of type (Object)int becomes a handle
        // that drops the Object and returns 7.
        Class<?> originalReturnType = resolved instanceof Integer ? int.class
                : resolved instanceof Long ? long.class
                : resolved instanceof Float ? float.class
                : resolved instanceof Double ? double.class
                : resolved instanceof String ? String.class
                : resolved instanceof Class<?> ? Class.class
                : resolved instanceof MethodType ? MethodType.class
                : resolved instanceof MethodHandle ? MethodHandle.class
                : null;
        // Reached when a descriptor resolves to something outside the supported types.
        if (originalReturnType == null) {
            throw new BootstrapMethodError("Unsupported resolved constant original: "
                    + resolved.getClass().getName());
        }
        MethodHandle original = MethodHandles.constant(originalReturnType, resolved);
        return requireLadderedOriginal(siteType, original);
    }

    /**
     * Builds the handle for the chosen intrinsic and fits it to the site type. The JDK array
     * factories throw IllegalArgumentException when intrinsicType is not an array class, and that
     * is rethrown as a BootstrapMethodError.
     */
    private static MethodHandle intrinsicOriginal(
            MethodType siteType,
            int intrinsicKind,
            Class<?> intrinsicType
    ) {
        Objects.requireNonNull(siteType, "type");
        Objects.requireNonNull(intrinsicType, "intrinsicType");
        MethodHandle original;
        try {
            original = switch (intrinsicKind) {
                // intrinsicType is the array class: int[].class gives (int[], int)int for get,
                // (int[], int, int)void for set and (int[])int for length.
                case INTRINSIC_ARRAY_GET -> MethodHandles.arrayElementGetter(intrinsicType);
                case INTRINSIC_ARRAY_SET -> MethodHandles.arrayElementSetter(intrinsicType);
                case INTRINSIC_ARRAY_LENGTH -> MethodHandles.arrayLength(intrinsicType);
                case INTRINSIC_INSTANCEOF -> instanceOfOriginal(intrinsicType);
                case INTRINSIC_CAST -> castOriginal(intrinsicType);
                default -> throw new BootstrapMethodError(
                        "Unknown intrinsic original kind: " + intrinsicKind
                );
            };
        } catch (IllegalArgumentException failure) {
            throw new BootstrapMethodError("Invalid intrinsic original", failure);
        }
        return requireLadderedOriginal(siteType, original);
    }

    /**
     * Returns (Object)boolean by binding testType as the receiver of Class.isInstance, so a null
     * argument yields false.
     */
    private static MethodHandle instanceOfOriginal(Class<?> testType) {
        if (testType.isPrimitive())
            throw new BootstrapMethodError("INSTANCEOF requires a reference type");
        MethodHandle test = null;
        try {
            test = LOOKUP.findVirtual(
                    Class.class,
                    "isInstance",
                    MethodType.methodType(boolean.class, Object.class)
            );
        } catch (ReflectiveOperationException failure) {
            throw new ExceptionInInitializerError(failure);
        }
        return MethodHandles.insertArguments(test, 0, testType);
    }

    /**
     * Returns (Object)castType. For a reference type explicitCastArguments performs a checked
     * cast, so an incompatible argument throws ClassCastException and null passes through.
     */
    private static MethodHandle castOriginal(Class<?> castType) {
        if (castType.isPrimitive())
            throw new BootstrapMethodError("CAST requires a reference type");
        return MethodHandles.explicitCastArguments(
                MethodHandles.identity(castType),
                MethodType.methodType(castType, Object.class)
        );
    }

    /**
     * Same shape rule as bootstrapIdentity: the first parameter's exact type must be the return
     * type, and the extra parameters are dropped so the handle returns argument zero.
     */
    private static MethodHandle receiverOriginal(MethodType siteType) {
        Objects.requireNonNull(siteType, "type");
        if (siteType.parameterCount() == 0
                || siteType.returnType() != siteType.parameterType(0)) {
            throw new BootstrapMethodError(
                    "Receiver patch site requires nonempty (T,...)T type: " + siteType
            );
        }
        MethodHandle original = MethodHandles.identity(siteType.returnType());
        original = MethodHandles.dropArguments(
                original,
                1,
                siteType.parameterList().subList(1, siteType.parameterCount())
        );
        return requireLadderedOriginal(siteType, original);
    }

    /**
     * Requires the original's parameters to match the first site parameters exactly and its return
     * type to equal the site's, then drops any remaining site parameters. For site (int[], int,
     * Context)int and original (int[], int)int, the result also accepts and ignores the Context
     * argument.
     */
    private static MethodHandle requireLadderedOriginal(
            MethodType siteType,
            MethodHandle original
    ) {
        MethodType originalType = original.type();
        int leading = originalType.parameterCount();
        // Exact class comparison is used throughout, so no boxing or widening is allowed between
        // the original and the site.
        if (siteType.parameterCount() < leading
                || siteType.returnType() != originalType.returnType()) {
            throw descriptorMismatch(siteType, originalType);
        }
        for (int index = 0; index < leading; index++) {
            if (siteType.parameterType(index) != originalType.parameterType(index))
                throw descriptorMismatch(siteType, originalType);
        }
        if (siteType.parameterCount() == leading)
            return original;
        return MethodHandles.dropArguments(
                original,
                leading,
                siteType.parameterList().subList(leading, siteType.parameterCount())
        );
    }

    private static BootstrapMethodError descriptorMismatch(
            MethodType siteType,
            MethodType originalType
    ) {
        return new BootstrapMethodError(
                PHYSICAL_DESCRIPTOR_MISMATCH + ": original="
                        + originalType + " site=" + siteType
        );
    }

    /**
     * Counts live sites and removes references whose Site was collected. The queue's iterator is
     * weakly consistent, so removing during iteration is allowed, and the count may miss sites
     * linked concurrently.
     */
    public static int linkedSiteCount() {
        int count = 0;
        for (WeakReference<Site> reference : SITES) {
            if (reference.get() == null)
                SITES.remove(reference);
            else
                count++;
        }
        return count;
    }

    private static CallSite link(
            MethodHandles.Lookup caller,
            MethodType type,
            String operationId,
            int siteIndex,
            MethodHandle inactive
    ) {
        return link(caller, type, operationId, siteIndex, inactive, List.of());
    }

    /**
     * Builds the Site, checks it against the current generation and registers it; any failure
     * leaves the site unregistered and propagates out of the bootstrap method.
     */
    private static CallSite link(
            MethodHandles.Lookup caller,
            MethodType type,
            String operationId,
            int siteIndex,
            MethodHandle inactive,
            List<String> logicalAliases
    ) {
        Objects.requireNonNull(caller, "caller");
        Objects.requireNonNull(type, "type");
        operationId = requireId(operationId, "operationId");
        Objects.requireNonNull(logicalAliases, "logicalAliases");
        // The index must fit an unsigned 16-bit value, 0 to 65535.
        if (siteIndex < 0 || siteIndex > 0xFFFF)
            throw new BootstrapMethodError("Patch site index is outside u16: " + siteIndex);
        // The key combines the linking class, operation id and index, so one id used at several
        // places in a class yields separate sites with separate leased-target cache entries.
        Site site = new Site(new SiteKey(caller.lookupClass(), operationId, siteIndex), type, inactive,
                logicalAliases);
        WeakReference<Site> reference = new WeakReference<>(site);
        // Validation and registration happen under one lock, so a concurrent publish either finds
        // this site in SITES or was already current when the site was validated.
        synchronized (TRANSITION_LOCK) {
            currentAcquire().validateSite(site);
            SITES.add(reference);
        }
        // The Site stays reachable through the selector bound into its own call site's target, so
        // its weak reference clears only once that call site is unreachable.
        return site.callSite();
    }

    /**
     * Throws on the first live site whose handler in the given generation has a different type;
     * cleared references are pruned on the way.
     */
    private static void validateKnownSites(CompositeGeneration generation) {
        for (WeakReference<Site> reference : SITES) {
            Site site = reference.get();
            if (site == null)
                SITES.remove(reference);
            else
                generation.validateSite(site);
        }
    }

    private static CompositeGeneration currentAcquire() {
        return (CompositeGeneration) CURRENT.getAcquire();
    }

    /**
     * Runs before every call through a site and returns the handle to invoke. Unbound sites get
     * their inactive handle without a lease once the generation is confirmed unchanged. Bound
     * sites take a lease on the observed generation's admission, recheck that it is still current,
     * and retry otherwise.
     */
    private static MethodHandle selectTarget(Site site) {
        CompositeGeneration observed;
        MethodHandle active;
        while (true) {
            observed = currentAcquire();
            active = observed.activeHandler(site);
            if (active == null) {
                // Inactive sites take no lease on the observed generation.
                if (currentAcquire() == observed)
                    return site.inactive();
                Thread.onSpinWait();
                continue;
            }

            // Failure means publish or deactivate has closed the observed generation; spinning
            // waits for the replacement to become current.
            if (!observed.admission().tryAcquire()) {
                Thread.onSpinWait();
                continue;
            }
            if (currentAcquire() == observed)
                break;
            // The lease on a superseded generation is given back so its Drain is not held up by a
            // call that will use the newer generation.
            observed.admission().release();
            Thread.onSpinWait();
        }

        // The lease taken above is released by the finally wrapper once the handler runs; if
        // building or fetching that wrapper throws, it is released here instead.
        try {
            return observed.leasedTarget(site, active);
        } catch (RuntimeException | Error failure) {
            observed.admission().release();
            throw failure;
        }
    }

    /**
     * Wraps a handler with MethodHandles.tryFinally so the admission lease is released after the
     * handler returns or throws; any exception still propagates.
     */
    private static MethodHandle lease(MethodHandle target, Admission admission) {
        MethodType type = target.type();
        MethodHandle cleanup = cleanup(type, admission);
        return MethodHandles.tryFinally(target, cleanup);
    }

    /**
     * Builds the cleanup handle tryFinally requires: (Throwable, R, args...)R, or (Throwable,
     * args...)void for void targets. For a target (String)int the result is (Throwable, int,
     * String)int: release runs first and passthrough then returns the int unchanged.
     */
    private static MethodHandle cleanup(MethodType targetType, Admission admission) {
        try {
            MethodHandle release = LOOKUP.findStatic(
                    PatchBootstrap.class,
                    "releaseAdmission",
                    MethodType.methodType(void.class, Admission.class, Throwable.class)
            );
            release = MethodHandles.insertArguments(release, 0, admission);
            Class<?> returnType = targetType.returnType();
            MethodHandle passthrough;
            if (returnType == void.class) {
                passthrough = MethodHandles.empty(MethodType.methodType(void.class, Throwable.class));
            } else {
                passthrough = MethodHandles.dropArguments(
                        MethodHandles.identity(returnType),
                        0,
                        Throwable.class
                );
                release = MethodHandles.dropArguments(release, 1, returnType);
            }
            // foldArguments runs release on the leading arguments; its void result inserts
            // nothing, so passthrough receives the same arguments.
            MethodHandle cleanup = MethodHandles.foldArguments(passthrough, release);
            // tryFinally passes the target's arguments after the throwable and result, so they are
            // appended here and ignored.
            return MethodHandles.dropArguments(
                    cleanup,
                    cleanup.type().parameterCount(),
                    targetType.parameterList()
            );
        } catch (ReflectiveOperationException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }

    /**
     * The throwable is not used; tryFinally rethrows it itself after this cleanup returns.
     */
    private static void releaseAdmission(Admission admission, Throwable ignoredFailure) {
        admission.release();
    }

    /**
     * Returns the value unchanged if it matches ID; null throws NullPointerException with the
     * label as message, and any other mismatch throws IllegalArgumentException.
     */
    private static String requireId(String value, String label) {
        Objects.requireNonNull(value, label);
        if (!ID.matcher(value).matches())
            throw new IllegalArgumentException("Invalid " + label + ": " + value);
        return value;
    }

    /**
     * Identity of a physical site; record equality makes it the key of each generation's
     * leased-target cache.
     */
    private record SiteKey(Class<?> callerClass, String operationId, int siteIndex) {}

    /**
     * Per-site data and its call site. The target is set once here and never replaced, because
     * each call chooses its handle through selectTarget.
     */
    private static final class Site {
        private final SiteKey key;
        private final MethodType type;
        private final MethodHandle inactive;
        private final List<String> logicalAliases;
        private final MutableCallSite callSite;

        private Site(
                SiteKey key,
                MethodType type,
                MethodHandle inactive,
                List<String> logicalAliases
        ) {
            this.key = key;
            this.type = type;
            this.inactive = inactive;
            this.logicalAliases = List.copyOf(logicalAliases);
            this.callSite = new MutableCallSite(type);
            // Binding this Site leaves a ()MethodHandle selector. Folding it into exactInvoker
            // gives a handle of the site type that first calls selectTarget, then invokes the
            // chosen handle with the original arguments; that handle's type must match exactly.
            MethodHandle selector = SELECT_TARGET.bindTo(this);
            MethodHandle dispatcher = MethodHandles.foldArguments(
                    MethodHandles.exactInvoker(type),
                    selector
            );
            callSite.setTarget(dispatcher);
            // syncAll makes the new target visible to other threads.
            MutableCallSite.syncAll(new MutableCallSite[] { callSite });
        }

        private MutableCallSite callSite() {
            return callSite;
        }

        private MethodHandle inactive() {
            return inactive;
        }
    }

    /**
     * Immutable merge of the published layers, plus per-generation state: one Admission counting
     * leases and a cache of lease-wrapped handlers per site.
     */
    private static final class CompositeGeneration {
        private final Map<Layer, LayerGeneration> layers;
        private final Map<String, MethodHandle> handlers;
        private final ConcurrentHashMap<SiteKey, MethodHandle> leasedTargets =
                new ConcurrentHashMap<>();
        private final Admission admission;
        /**
         * Marks the starting empty generation, for which Drain.of reports already drained.
         */
        private final boolean identity;

        private CompositeGeneration(Map<Layer, LayerGeneration> layers, boolean identity) {
            this.layers = Map.copyOf(layers);
            this.handlers = mergeBindings(layers);
            this.admission = new Admission();
            this.identity = identity;
        }

        private static CompositeGeneration identity() {
            return new CompositeGeneration(Map.of(), true);
        }

        /**
         * Returns a new generation with the layer added or replaced. PROCESS cannot coexist with
         * NETWORK or BACKEND, but replacing PROCESS with a new PROCESS generation is allowed;
         * merge conflicts surface from the constructor.
         */
        private CompositeGeneration with(LayerGeneration generation) {
            Map<Layer, LayerGeneration> next = new HashMap<>(layers);
            if (generation.layer() == Layer.PROCESS
                    && (next.containsKey(Layer.NETWORK) || next.containsKey(Layer.BACKEND)))
                throw new IllegalArgumentException("PROCESS patches cannot coexist with client authority layers");
            if (generation.layer() != Layer.PROCESS && next.containsKey(Layer.PROCESS))
                throw new IllegalArgumentException("Client authority patches cannot coexist with PROCESS patches");
            next.put(generation.layer(), generation);
            return new CompositeGeneration(next, false);
        }

        private CompositeGeneration without(Layer layer) {
            Map<Layer, LayerGeneration> next = new HashMap<>(layers);
            next.remove(layer);
            return next.isEmpty() ? IDENTITY : new CompositeGeneration(next, false);
        }

        private boolean hasLayer(Layer layer) {
            return layers.containsKey(layer);
        }

        private LayerGeneration layer(Layer layer) {
            return layers.get(layer);
        }

        private Admission admission() {
            return admission;
        }

        /**
         * Looks up the physical operation id first and falls back to the logical alias only when
         * the site has exactly one; a site with no alias and no physical binding is unbound.
         */
        private MethodHandle activeHandler(Site site) {
            MethodHandle physical = handlers.get(site.key.operationId());
            if (physical != null)
                return physical;
            return site.logicalAliases.size() == 1
                    ? handlers.get(site.logicalAliases.getFirst())
                    : null;
        }

        /**
         * The unlocked get keeps the common path cheap, and computeIfAbsent makes concurrent first
         * calls share one wrapper. The cache belongs to this generation, so its wrappers release
         * only this generation's admission.
         */
        private MethodHandle leasedTarget(Site site, MethodHandle active) {
            MethodHandle leased = leasedTargets.get(site.key);
            if (leased != null)
                return leased;
            return leasedTargets.computeIfAbsent(
                    site.key,
                    ignored -> lease(active, admission)
            );
        }

        /**
         * Exact MethodType equality is required because the dispatcher uses exactInvoker; unbound
         * sites always pass.
         */
        private void validateSite(Site site) {
            MethodHandle handler = activeHandler(site);
            if (handler != null && !handler.type().equals(site.type)) {
                throw new IllegalArgumentException(
                        "Patch binding " + site.key.operationId() + " has type " + handler.type()
                                + " but site " + site.key + " requires " + site.type
                );
            }
        }

        /**
         * Layers are visited in enum order NETWORK, BACKEND, PROCESS, and the first binding for an
         * operation id is kept. A later binding of the same id is accepted only if both handler
         * keys are equal or both absent. For example, NETWORK and BACKEND both binding "a" with
         * key "k" keep the NETWORK handle, while keys "k" and "m" throw.
         */
        private static Map<String, MethodHandle> mergeBindings(
                Map<Layer, LayerGeneration> layers
        ) {
            Map<String, MethodHandle> merged = new LinkedHashMap<>();
            Map<String, String> mergedKeys = new LinkedHashMap<>();
            layers.entrySet().stream().sorted(Map.Entry.comparingByKey())
                    .forEach(layer -> layer.getValue().bindings().forEach((operationId, binding) -> {
                        String handlerKey = layer.getValue().handlerKeys().get(operationId);
                        MethodHandle previous = merged.putIfAbsent(operationId, binding);
                        if (previous == null) {
                            if (handlerKey != null)
                                mergedKeys.put(operationId, handlerKey);
                            return;
                        }
                        String previousKey = mergedKeys.get(operationId);
                        boolean conflict = !Objects.equals(previousKey, handlerKey);
                        if (conflict) {
                            throw new IllegalArgumentException(
                                    "Patch operation " + operationId
                                            + " is provided by both NETWORK and BACKEND generations "
                                            + "with conflicting handlers"
                            );
                        }
                    }));
            return Map.copyOf(merged);
        }
    }

    /**
     * View of a replaced generation's admission, letting a caller see or wait for the calls still
     * running its handlers.
     */
    public static final class Drain {
        private final Admission admission;

        private Drain(Admission admission) {
            this.admission = admission;
        }

        private static Drain of(CompositeGeneration generation) {
            // The identity generation has no handlers, so it never holds leases to wait for.
            if (generation.identity)
                return alreadyDrained();
            return new Drain(generation.admission());
        }

        private static Drain alreadyDrained() {
            return new Drain(Admission.closedAndDrained());
        }

        public int inFlightCount() {
            return admission.inFlightCount();
        }

        /**
         * Returns true once the generation is closed with no leases left, or false if the timeout
         * passes first.
         */
        public boolean await(Duration timeout) throws InterruptedException {
            return admission.await(timeout);
        }
    }

    /**
     * Lease counter for one generation packed into one long: bit 63 is the closed flag and the low
     * 32 bits count leases in flight.
     */
    static final class Admission {
        private static final long CLOSED = 1L << 63;
        private static final long IN_FLIGHT_MASK = 0xFFFF_FFFFL;
        private final AtomicLong state = new AtomicLong();
        private final Object monitor = new Object();

        /**
         * Increments the count by compare-and-set unless closed. Reaching 2^32-1 leases throws, so
         * the count never carries into higher bits.
         */
        boolean tryAcquire() {
            while (true) {
                long observed = state.getAcquire();
                if ((observed & CLOSED) != 0L)
                    return false;
                if ((observed & IN_FLIGHT_MASK) == IN_FLIGHT_MASK)
                    throw new IllegalStateException("Patch generation lease count overflow");
                long updated = observed + 1L;
                if (state.compareAndSet(observed, updated))
                    return true;
            }
        }

        /**
         * Decrements the count and wakes waiters when this release leaves the admission closed
         * with nothing in flight. Releasing at zero throws and leaves the state unchanged.
         */
        void release() {
            long updated = state.updateAndGet(value -> {
                if ((value & IN_FLIGHT_MASK) == 0L)
                    throw new IllegalStateException("Patch generation lease released twice");
                return value - 1L;
            });
            if ((updated & (CLOSED | IN_FLIGHT_MASK)) == CLOSED) {
                synchronized (monitor) {
                    monitor.notifyAll();
                }
            }
        }

        /**
         * Sets the closed flag; if nothing is in flight, waiters are woken now, since no release
         * will follow to do it.
         */
        void close() {
            state.getAndUpdate(value -> value | CLOSED);
            if ((state.getAcquire() & (CLOSED | IN_FLIGHT_MASK)) == CLOSED) {
                synchronized (monitor) {
                    monitor.notifyAll();
                }
            }
        }

        /**
         * The low 32 bits can exceed Integer.MAX_VALUE, so the count is capped there.
         */
        int inFlightCount() {
            long count = state.getAcquire() & IN_FLIGHT_MASK;
            return count > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) count;
        }

        /**
         * A deadline beyond Long.MAX_VALUE nanoseconds is clamped. Each wait lasts 1 to 100 ms,
         * and the state is rechecked after every wait. For example, 250 ms waits about 100, 100,
         * then 50 ms, and under 1 ms left still waits 1 ms. A zero timeout returns at once, with
         * the current drained state.
         */
        boolean await(Duration timeout) throws InterruptedException {
            Objects.requireNonNull(timeout, "timeout");
            if (timeout.isNegative())
                throw new IllegalArgumentException("Drain timeout cannot be negative");
            long deadline;
            try {
                deadline = Math.addExact(System.nanoTime(), timeout.toNanos());
            } catch (ArithmeticException overflow) {
                deadline = Long.MAX_VALUE;
            }
            synchronized (monitor) {
                while (!isClosedAndDrained()) {
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0L)
                        return false;
                    long millis = Math.max(1L, Math.min(
                            Duration.ofNanos(remaining).toMillis(),
                            100L
                    ));
                    monitor.wait(millis);
                }
                return true;
            }
        }

        private boolean isClosedAndDrained() {
            return (state.getAcquire() & (CLOSED | IN_FLIGHT_MASK)) == CLOSED;
        }

        /**
         * Admission for cases with nothing to drain: it is closed with zero leases, so await
         * returns true at once.
         */
        private static Admission closedAndDrained() {
            Admission admission = new Admission();
            admission.close();
            return admission;
        }
    }
}
