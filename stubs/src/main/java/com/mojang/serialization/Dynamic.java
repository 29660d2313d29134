// Stand-in for DataFixerUpper's Dynamic (not served here): only the members this project uses, state kept for real.
package com.mojang.serialization;

/** A value together with the ops that read it; here the ops are left implicit. */
public class Dynamic<T> {
    private final T value;

    public Dynamic(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
