package dev.marrow.weave;

/**
 * A mutable holder for a single value. Code that receives the holder can
 * replace the value in-place by setting {@link #value}.
 */
public final class LocalRef<T> {

    /**
     * Public and non-final so a receiver can assign it directly; null is accepted.
     */
    public T value;

    public LocalRef(T value) {
        this.value = value;
    }
}
