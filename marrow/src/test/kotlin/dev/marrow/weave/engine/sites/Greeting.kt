// A slice's own code stands outside dev.marrow.weave: the engine names a patching call by its
// first caller outside that package.
package example.greeting

import dev.marrow.weave.weave

/** The patch target, loaded again through a test loader. */
fun greet(name: String): String = "hello, $name"

/** The module's patch: shouts the name and adds an exclamation mark. */
fun declareGreeting() {
    ::greet.weave<String, String>().wide { name -> invoke(name.uppercase()) + "!" }
}

/** The same patch, declared at a second patching call. */
fun declareAgain() {
    ::greet.weave<String, String>().wide { name -> invoke(name) }
}
