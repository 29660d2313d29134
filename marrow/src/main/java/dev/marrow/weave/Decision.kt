package dev.marrow.weave

/** Outcome contributed by a handler. */
public sealed class Decision<out T, out R> {
    /** Permit the target to run unchanged. */
    public object Keep : Decision<Nothing, Nothing>()

    /** Permit the target to run with its guarded argument replaced by [value]. */
    public class Replace<out T>(public val value: T) : Decision<T, Nothing>()

    /** Skip the entire target and resume with [value]. */
    public class Return<out R>(public val value: R) : Decision<Nothing, R>()

    /** Skip a void target. */
    public object ReturnVoid : Decision<Nothing, Nothing>()

    /**
     * Static factories for Java callers; keep and exitVoid return the shared singletons Keep and
     * ReturnVoid.
     */
    public companion object {
        @JvmStatic
        public fun keep(): Decision<Nothing, Nothing> = Keep

        @JvmStatic
        public fun <T> replace(value: T): Decision<T, Nothing> = Replace(value)

        @JvmStatic
        public fun <R> exit(value: R): Decision<Nothing, R> = Return(value)

        @JvmStatic
        public fun exitVoid(): Decision<Nothing, Nothing> = ReturnVoid
    }
}
