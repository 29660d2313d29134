/*
 * Checks that a node scope's invoke replaces operand 0 of the array it passes on and keeps the
 * others.
 */
package dev.marrow.weave

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

class ScopesTest {

    @Test
    fun `a node scope proceeds with the replacement in place of the first operand`() {
        // A node site's proceed takes its operands as one array.
        val next = MethodHandles.identity(Array<Any?>::class.java)
            .asType(MethodType.methodType(Any::class.java, Array<Any?>::class.java))
        // With next as identity, whatever invoke passes on comes straight back to the test.
        val scope = Scopes.node1(null, next, arrayOf("a", "x"))
        val passed = scope.invoke("b") as Array<*>
        assertEquals(listOf("b", "x"), passed.toList())
    }
}
