/*
 * Supplies the invokedynamic bootstraps of woven sites and a registry that keeps one Site per
 * caller class and site id. Each bootstrap builds the site's inactive behaviour and hands it to
 * link: the original call, an operand collector, a CONTINUE answer, a pass-through value, a null
 * resume array, or a lambda creation. link checks the behaviour's type and passes it to the
 * registered Site. A Site owns one VolatileCallSite whose target is either that inactive behaviour
 * or a composition over it, and a Handle, obtainable before or after linking, switches between the
 * two. An inactive behaviour may leave out the site's last parameter, the receiver, which carried
 * then adds back as an ignored argument.
 */
package dev.marrow.weave.bootstrap;

import java.lang.invoke.CallSite;
import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VolatileCallSite;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * The bootstrap entry points of the weaves' indy sites. Each site is registered by its caller class
 * and site id; its inactive behaviour can be composed over or restored through a {@link Handle}.
 */
public final class Sites {

    /**
     * Record equality lets every bootstrap and handle call for the same caller class and site id
     * reach one Site.
     */
    private record Key(Class<?> caller, String siteId) {}

    private Sites() {}

    /** An invocation site's scaffold: the site with the original in its place. */
    public static CallSite invoke(
            MethodHandles.Lookup caller,
            String name,
            MethodType type,
            String siteId,
            MethodHandle original) {
        Objects.requireNonNull(original, "original");
        // The original may leave out the trailing receiver; link checks the type again after
        // asFixedArity.
        if (!original.type().equals(type) && !original.type().equals(plain(type))) {
            throw new IllegalArgumentException(
                    "Original " + original.type() + " does not match site " + type);
        }
        return link(caller, siteId, type, original);
    }

    /** An operand site's scaffold: the site as a collector for its operands. */
    public static CallSite operands(
            MethodHandles.Lookup caller, String name, MethodType type, String siteId) {
        if (type.returnType() != Object[].class) {
            throw new IllegalArgumentException(
                    "An operands site answers Object[], not " + type.returnType());
        }
        // Gathers every operand into a fresh Object[], boxing primitives through asType. A site
        // (int, String)Object[] called with 3 and "a" answers {3, "a"}.
        MethodHandle collect =
                MethodHandles.identity(Object[].class)
                        .asCollector(Object[].class, type.parameterCount())
                        .asType(type);
        return link(caller, siteId, type, collect);
    }

    /** A deciding site's scaffold: the site continuing, ignoring its own operands. */
    public static CallSite decide(
            MethodHandles.Lookup caller, String name, MethodType type, String siteId) {
        if (type.returnType() != Object.class) {
            throw new IllegalArgumentException(
                    "A deciding site returns Object, not " + type.returnType());
        }
        // Answers CONTINUE for any operands; only a composed chain decides otherwise.
        return link(caller, siteId, type, continuing(type));
    }

    /** A node site's scaffold: the site answering its value parameter. */
    public static CallSite node(
            MethodHandles.Lookup caller,
            String name,
            MethodType type,
            String siteId,
            int valueIndex) {
        // The value parameter must have the site's return type, so identity can pass it through
        // unchanged.
        if (valueIndex < 0
                || valueIndex >= type.parameterCount()
                || type.parameterType(valueIndex) != type.returnType()) {
            throw new IllegalArgumentException("A node site answers its value, not " + type);
        }
        // Drops every parameter after the value, then ignores those before it. For (A, V, R)V with
        // valueIndex 1 this gives (A, V)V, the site without its receiver. link accepts the result
        // only when the value is the last parameter or the one just before it.
        MethodType own =
                type.dropParameterTypes(valueIndex + 1, type.parameterCount());
        MethodHandle pass = MethodHandles.identity(type.returnType());
        pass =
                MethodHandles.dropArguments(
                        pass, 0, own.parameterList().subList(0, valueIndex));
        return link(caller, siteId, type, pass);
    }

    /**
     * A region site's scaffold: the site continuing, its parameters from {@code own} on left out.
     */
    public static CallSite region(
            MethodHandles.Lookup caller, String name, MethodType type, String siteId, int own) {
        if (type.returnType() != Object.class) {
            throw new IllegalArgumentException(
                    "A region site returns Object, not " + type.returnType());
        }
        // own must equal the parameter count or be one less, so at most the last parameter, the
        // receiver, is left out and then added back by carried.
        if (own < 0 || own > type.parameterCount() || own < type.parameterCount() - 1) {
            throw new IllegalArgumentException(
                    "A region site carries at most one operand beyond its own "
                            + own
                            + ", not "
                            + type);
        }
        // For a site (String, int, Object)Object with own 2, continuing covers (String,
        // int)Object, and carried later drops the trailing Object.
        return link(caller, siteId, type, continuing(type.dropParameterTypes(own, type.parameterCount())));
    }

    /** A resume site's scaffold: the site answering a null {@code Object[]}. */
    public static CallSite resume(MethodHandles.Lookup caller, String name, MethodType type, String siteId) {
        if (type.parameterCount() != 0 || type.returnType() != Object[].class) {
            throw new IllegalArgumentException("A resume site is ()Object[], not " + type);
        }
        // A constant null array, whatever the caller passed earlier; a composed chain supplies
        // real values.
        return link(
                caller,
                siteId,
                type,
                MethodHandles.constant(Object[].class, null));
    }

    /**
     * A creation site's scaffold: the {@code LambdaMetafactory} creation over the site's leading
     * captures. The site's {@link FunctionalFactory} is made on first request.
     */
    public static CallSite creation(
            MethodHandles.Lookup caller,
            String name,
            MethodType type,
            String siteId,
            String samName,
            MethodType samType,
            MethodHandle impl,
            MethodType instantiated,
            Object... options)
            throws Throwable {
        // Captures are the implementation parameters the SAM does not supply. For impl (String,
        // int)R under SAM (int)R there is one capture, the String.
        int captures = impl.type().parameterCount() - samType.parameterCount();
        if (captures < 0 || captures > type.parameterCount()) {
            throw new IllegalArgumentException(
                    "A creation site " + type + " does not fit the implementation " + impl.type());
        }
        // The factory type the metafactory sees: the site with everything after the captures
        // removed. link accepts it only when this leaves the site whole or removes just its
        // receiver.
        MethodType creating =
                type.dropParameterTypes(captures, type.parameterCount());
        CallSite made;
        // Non-empty options are the altMetafactory arguments that follow the SAM, implementation
        // and instantiated types.
        if (options.length == 0) {
            made = LambdaMetafactory.metafactory(caller, samName, creating, samType, impl, instantiated);
        } else {
            Object[] args = new Object[3 + options.length];
            args[0] = samType;
            args[1] = impl;
            args[2] = instantiated;
            System.arraycopy(options, 0, args, 3, options.length);
            made = LambdaMetafactory.altMetafactory(caller, samName, creating, args);
        }
        // The metafactory's target becomes the inactive behaviour. The FunctionalFactory, which
        // defines a hidden class, is built only when Handle.factory first asks for it, with any
        // reflective failure wrapped in an unchecked exception.
        return link(caller, siteId, type, made.getTarget(), () -> {
            try {
                return new FunctionalFactory(
                        caller, creating.returnType(), samName, samType, instantiated, impl, options);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(
                        "The creation's factory could not be made", failure);
            }
        });
    }

    /** {@code (args) -> CONTINUE} for the given type. */
    private static MethodHandle continuing(MethodType type) {
        MethodHandle keep = MethodHandles.constant(Object.class, CONTINUE);
        return MethodHandles.dropArguments(keep, 0, type.parameterList());
    }

    /** The site without its receiver, its last parameter. */
    private static MethodType plain(MethodType type) {
        // A site with no parameters has no receiver, so its plain type is the type itself.
        return type.parameterCount() == 0
                ? type
                : type.dropParameterTypes(type.parameterCount() - 1, type.parameterCount());
    }

    /** The decider's continue marker. */
    public static final Object CONTINUE =
            new Object() {
                // The name is for display only; the marker is told apart by identity, since equals
                // is not overridden.
                @Override
                public String toString() {
                    return "weave.CONTINUE";
                }
            };

    private static CallSite link(
            MethodHandles.Lookup caller, String siteId, MethodType type, MethodHandle behaviour) {
        return link(caller, siteId, type, behaviour, null);
    }

    private static CallSite link(
            MethodHandles.Lookup caller,
            String siteId,
            MethodType type,
            MethodHandle behaviour,
            Supplier<FunctionalFactory> factory) {
        Objects.requireNonNull(caller, "caller");
        Objects.requireNonNull(siteId, "siteId");
        // asFixedArity makes a varargs behaviour get compared and installed by its declared type,
        // rather than collecting trailing arguments.
        MethodHandle inactive = behaviour.asFixedArity();
        if (!inactive.type().equals(type) && !inactive.type().equals(plain(type))) {
            throw new IllegalArgumentException(
                    "Inactive "
                            + inactive.type()
                            + " is neither the site "
                            + type
                            + " nor the site without its receiver");
        }
        // handle may have created this Site before the bootstrap ran; any composer it stored is
        // then applied during this link.
        Site site =
                SITES.computeIfAbsent(new Key(caller.lookupClass(), siteId), key -> new Site());
        return site.link(type, inactive, factory);
    }

    /** An inactive of the plain type ignores the site's receiver. */
    private static MethodHandle carried(MethodHandle inactive, MethodType type) {
        // link has already ensured the inactive has either the site type or the plain type; the
        // plain one gets the site's last parameter appended as an ignored argument.
        if (inactive.type().equals(type)) {
            return inactive;
        }
        return MethodHandles.dropArguments(
                inactive, inactive.type().parameterCount(), type.lastParameterType());
    }

    /**
     * Every linked or requested site adds an entry, and entries leave only through Handle.discard.
     */
    private static final Map<Key, Site> SITES = new ConcurrentHashMap<>();

    /** A handle to the site of {@code caller} and {@code siteId}, registered if not yet linked. */
    public static Handle handle(Class<?> caller, String siteId) {
        Key key = new Key(Objects.requireNonNull(caller, "caller"), Objects.requireNonNull(siteId, "siteId"));
        return new Handle(SITES.computeIfAbsent(key, k -> new Site()), key);
    }

    public static final class Handle {

        private final Site site;
        private final Key key;

        private Handle(Site site, Key key) {
            this.site = site;
            this.key = key;
        }

        /** Composes the chain over the inactive behaviour, now if linked and on a later link. */
        public void compose(UnaryOperator<MethodHandle> composer) {
            // The composer is applied to the inactive behaviour, not to the current target, so a
            // later compose replaces an earlier one instead of stacking on it.
            site.compose(composer);
        }

        /** Restores the inactive behaviour. */
        public void reset() {
            site.reset();
        }

        /** Removes the site from the registry if it is still the one registered. */
        public void discard() {
            // The two-argument remove leaves in place a Site registered by someone else in the
            // meantime. A call site already linked keeps its target, but later bootstraps for the
            // key get a new Site.
            SITES.remove(key, site);
        }

        /** The creation's factory, made once. */
        public FunctionalFactory factory() {
            return site.factory();
        }
    }

    /**
     * Its state is touched only inside synchronized methods. callSite stays null until the first
     * link, while composer may be set before it.
     */
    private static final class Site {

        private VolatileCallSite callSite;
        private MethodHandle inactive;
        private UnaryOperator<MethodHandle> composer;
        private Supplier<FunctionalFactory> factoryMaker;
        private FunctionalFactory factory;

        synchronized CallSite link(
                MethodType type, MethodHandle fallback, Supplier<FunctionalFactory> functionalFactory) {
            // The first link fixes the inactive behaviour and the factory supplier. A later link
            // of the same type returns the existing call site and ignores its own behaviour.
            if (callSite == null) {
                factoryMaker = functionalFactory;
                inactive = fallback;
                callSite =
                        new VolatileCallSite(
                                composer == null
                                        ? Sites.carried(fallback, type)
                                        : apply(composer, fallback, type));
            } else if (!callSite.type().equals(type)) {
                throw new IllegalStateException(
                        "Site relinked with " + type + " after " + callSite.type());
            }
            return callSite;
        }

        synchronized void compose(UnaryOperator<MethodHandle> next) {
            if (callSite != null) {
                // If the composer throws or returns another type, both the target and the stored
                // composer stay unchanged.
                callSite.setTarget(apply(next, inactive, callSite.type()));
            }
            composer = next;
        }

        synchronized void reset() {
            composer = null;
            if (callSite != null) {
                callSite.setTarget(Sites.carried(inactive, callSite.type()));
            }
        }

        synchronized FunctionalFactory factory() {
            // A failing supplier leaves factory null, so the next call tries again.
            if (factory == null) {
                // Also thrown for a Site that handle created but no creation bootstrap has linked.
                if (factoryMaker == null) {
                    throw new IllegalStateException("The site is not a linked creation");
                }
                factory = factoryMaker.get();
            }
            return factory;
        }

        private static MethodHandle apply(
                UnaryOperator<MethodHandle> composer, MethodHandle inactive, MethodType type) {
            // The composer receives the inactive behaviour as linked, possibly without the
            // receiver, but must return exactly the site type.
            MethodHandle composed = composer.apply(inactive);
            if (!composed.type().equals(type)) {
                throw new IllegalStateException(
                        "Composed chain "
                                + composed.type()
                                + " does not match site "
                                + type);
            }
            return composed;
        }
    }
}
