package dev.marrow.weave;

/**
 * Carries a value out of a woven region. It records neither a stack trace nor suppressed
 * exceptions.
 */
public final class WeaveExit extends Throwable {

    public final Object value;

    public WeaveExit(Object value) {
        // Disabling the stack trace spares a stack walk on every construction.
        super(null, null, false, false);
        this.value = value;
    }
}
