package dev.marrow.weave.bootstrap;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Links access sites, each an ordinary indy, to handles registered per class loader: the bootstrap
 * resolves the symbolic {@code bindingId} in the caller's loader table. The method name is ignored;
 * the call site type must match the bound handle's.
 */
public final class AotAccess {

    /**
     * Stands for the bootstrap loader, whose null cannot be a ConcurrentHashMap key.
     */
    private static final Object BOOTSTRAP_CONTEXT = new Object();

    private static final Map<Object, Map<String, MethodHandle>> TABLES = new ConcurrentHashMap<>();

    private AotAccess() {}

    /**
     * An indy bootstrap: resolves {@code bindingId} in the table registered for the caller class's
     * loader. The caller lookup must have full privilege access.
     */
    public static CallSite bootstrapAccess(
            MethodHandles.Lookup caller, String name, MethodType type, String bindingId) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(bindingId, "bindingId");
        // A lookup with reduced privileges is refused, so a loader table is reached only through a
        // lookup with full access to its class.
        if (!caller.hasFullPrivilegeAccess()) {
            throw new IllegalAccessError(
                    "Access linking requires a full-privilege caller lookup");
        }
        Class<?> callerClass = caller.lookupClass();
        Map<String, MethodHandle> table =
                TABLES.get(contextOf(callerClass.getClassLoader()));
        MethodHandle bound = table == null ? null : table.get(bindingId);
        if (bound == null) {
            throw new IllegalStateException("No binding " + bindingId + " for " + callerClass.getName());
        }
        // Types must match exactly; no asType adaptation is attempted.
        if (!bound.type().equals(type)) {
            throw new IllegalStateException(
                    "Binding " + bindingId + " is " + bound.type() + ", the site is " + type);
        }
        // The handle is fixed once linked, so closing the table later does not unlink sites
        // already bound.
        return new ConstantCallSite(bound);
    }

    /**
     * Registers {@code bindings} for a class loader, all or nothing; closing the returned table
     * removes them again.
     */
    public static Table register(ClassLoader context, Map<String, MethodHandle> bindings) {
        Object key = contextOf(context);
        List<String> taken = new ArrayList<>(bindings.size());
        // compute runs atomically per loader, so two registrations for one loader cannot
        // interleave.
        TABLES.compute(
                key,
                (ignored, existing) -> {
                    Map<String, MethodHandle> table =
                            existing == null ? new ConcurrentHashMap<>() : existing;
                    for (Map.Entry<String, MethodHandle> binding : bindings.entrySet()) {
                        if (table.putIfAbsent(binding.getKey(), binding.getValue()) != null) {
                            // Undoing only this call's additions leaves the table as it was. If
                            // the table was new, the thrown exception leaves no mapping at all.
                            for (String id : taken) {
                                table.remove(id);
                            }
                            throw new IllegalStateException(
                                    "Binding " + binding.getKey() + " is already linked in "
                                            + context);
                        }
                        taken.add(binding.getKey());
                    }
                    return table;
                });
        // The table remembers only the ids this call added, so closing it never removes another
        // registration's bindings.
        return new Table(key, List.copyOf(taken));
    }

    private static Object contextOf(ClassLoader loader) {
        return loader == null ? BOOTSTRAP_CONTEXT : loader;
    }

    public static final class Table implements AutoCloseable {

        private final Object context;
        private final List<String> bindingIds;

        private Table(Object context, List<String> bindingIds) {
            this.context = context;
            this.bindingIds = bindingIds;
        }

        @Override
        public void close() {
            TABLES.computeIfPresent(
                    context,
                    (ignored, table) -> {
                        for (String id : bindingIds) {
                            table.remove(id);
                        }
                        // Returning null drops the loader's entry once its last binding is gone.
                        return table.isEmpty() ? null : table;
                    });
        }
    }
}
