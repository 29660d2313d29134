/*
 * Forwards selection and body to Patching.current, casting its result to Last<T>.
 */
package dev.marrow.weave

@PublishedApi
internal fun <T> attach(selection: Any, body: Any): Last<T> =
    Patching.current.attach(selection, body) as Last<T>
