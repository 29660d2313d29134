/*
 * Static factories, callable from Java as plain static methods through @JvmStatic, that build
 * Injection, ProceedN and InnerN objects with every type argument fixed to Any. Each method passes
 * its arguments straight to a constructor and keeps no state, so the calls need no particular
 * order. The proceed factories accept an Array<Any?> that may hold nulls, while the inner and node
 * factories take Array<Any>. The inner and node methods of each digit differ only in passing whole
 * = true.
 */
package dev.marrow.weave

import java.lang.invoke.MethodHandle

object Scopes {
    @JvmStatic
    fun injection(self: Any?): Injection<Any, Any> {
        // Only the receiver is handed over; unlike every other factory here, there is no
        // MethodHandle and no argument array.
        return Injection(self)
    }

    /**
     * The digit in each name matches the Proceed class it builds; all type arguments are Any, so
     * callers cast to the types they need.
     */
    @JvmStatic
    fun proceed0(self: Any?, next: MethodHandle, incoming: Array<Any?>): Proceed0<Any, Any> {
        // self, next and incoming are passed on unchanged; nothing here checks incoming's length
        // against the arity.
        return Proceed0(self, next, incoming)
    }

    @JvmStatic
    fun proceed1(self: Any?, next: MethodHandle, incoming: Array<Any?>): Proceed1<Any, Any, Any> {
        return Proceed1(self, next, incoming)
    }

    @JvmStatic
    fun proceed2(self: Any?, next: MethodHandle, incoming: Array<Any?>): Proceed2<Any, Any, Any, Any> {
        return Proceed2(self, next, incoming)
    }

    @JvmStatic
    fun proceed3(self: Any?, next: MethodHandle, incoming: Array<Any?>): Proceed3<Any, Any, Any, Any, Any> {
        return Proceed3(self, next, incoming)
    }

    @JvmStatic
    fun proceed4(self: Any?, next: MethodHandle, incoming: Array<Any?>): Proceed4<Any, Any, Any, Any, Any, Any> {
        return Proceed4(self, next, incoming)
    }

    @JvmStatic
    fun proceed5(self: Any?, next: MethodHandle, incoming: Array<Any?>): Proceed5<Any, Any, Any, Any, Any, Any, Any> {
        return Proceed5(self, next, incoming)
    }

    @JvmStatic
    fun proceed6(self: Any?, next: MethodHandle, incoming: Array<Any?>): Proceed6<Any, Any, Any, Any, Any, Any, Any, Any> {
        return Proceed6(self, next, incoming)
    }

    @JvmStatic
    fun proceed7(self: Any?, next: MethodHandle, incoming: Array<Any?>): Proceed7<Any, Any, Any, Any, Any, Any, Any, Any, Any> {
        // Seven is the highest Proceed digit built here. Each ProceedN carries the digit plus two
        // type arguments: Proceed0 has two and Proceed7 has nine.
        return Proceed7(self, next, incoming)
    }

    /** Builds an [Inner0] that is not marked as injected. */
    @JvmStatic
    fun inner0(self: Any?, next: MethodHandle, incoming: Array<Any>): Inner0<Any, Any, Any> {
        // Without a named argument, whole is left to the Inner0 constructor's own default.
        return Inner0(self, next, incoming)
    }

    /** Builds an [Inner0] that is marked as injected. */
    @JvmStatic
    fun node0(self: Any?, next: MethodHandle, incoming: Array<Any>): Inner0<Any, Any, Any> {
        return Inner0(self, next, incoming, whole = true)
    }

    /**
     * As with inner0 and node0, each innerN/nodeN pair builds the same class and differs only in
     * injected = true.
     */
    @JvmStatic
    fun inner1(self: Any?, next: MethodHandle, incoming: Array<Any>): Inner1<Any, Any, Any, Any> {
        // Each InnerN carries the digit plus three type arguments: Inner0 has three, Inner1 has
        // four and Inner5 has eight.
        return Inner1(self, next, incoming)
    }

    @JvmStatic
    fun node1(self: Any?, next: MethodHandle, incoming: Array<Any>): Inner1<Any, Any, Any, Any> {
        // This call matches inner1 except for the named argument whole = true.
        return Inner1(self, next, incoming, whole = true)
    }

    @JvmStatic
    fun inner2(self: Any?, next: MethodHandle, incoming: Array<Any>): Inner2<Any, Any, Any, Any, Any> {
        return Inner2(self, next, incoming)
    }

    @JvmStatic
    fun node2(self: Any?, next: MethodHandle, incoming: Array<Any>): Inner2<Any, Any, Any, Any, Any> {
        return Inner2(self, next, incoming, whole = true)
    }

    @JvmStatic
    fun inner3(self: Any?, next: MethodHandle, incoming: Array<Any>): Inner3<Any, Any, Any, Any, Any, Any> {
        return Inner3(self, next, incoming)
    }

    @JvmStatic
    fun node3(self: Any?, next: MethodHandle, incoming: Array<Any>): Inner3<Any, Any, Any, Any, Any, Any> {
        return Inner3(self, next, incoming, whole = true)
    }

    @JvmStatic
    fun inner4(self: Any?, next: MethodHandle, incoming: Array<Any>): Inner4<Any, Any, Any, Any, Any, Any, Any> {
        return Inner4(self, next, incoming)
    }

    @JvmStatic
    fun node4(self: Any?, next: MethodHandle, incoming: Array<Any>): Inner4<Any, Any, Any, Any, Any, Any, Any> {
        return Inner4(self, next, incoming, whole = true)
    }

    @JvmStatic
    fun inner5(self: Any?, next: MethodHandle, incoming: Array<Any>): Inner5<Any, Any, Any, Any, Any, Any, Any, Any> {
        return Inner5(self, next, incoming)
    }

    @JvmStatic
    fun node5(self: Any?, next: MethodHandle, incoming: Array<Any>): Inner5<Any, Any, Any, Any, Any, Any, Any, Any> {
        // Five is the highest Inner digit this object builds; there are no inner6 or node6
        // factories to match proceed6 and proceed7.
        return Inner5(self, next, incoming, whole = true)
    }
}
