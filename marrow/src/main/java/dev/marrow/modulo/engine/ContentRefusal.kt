package dev.marrow.modulo.engine

import dev.marrow.modulo.common.content.ContentKey

/**
 * Content is inconsistent and is refused. [event] is a stable kebab-case token
 * (`content.kind-missing`); [fields] its structured context. An optional remedy
 * is appended to the message.
 */
public class ContentRefusal(
    public val event: String,
    public val fields: Map<String, String>,
    remedy: String? = null,
) : IllegalStateException(render(event, fields) + (remedy?.let { " — $it" } ?: "")) {

    /** The event token followed by its fields, without the remedy. */
    public val diagnostic: String get() = render(event, fields)

    public companion object {
        // Output is the event followed by ` name=value` pairs in the map's iteration order. The
        // factories pass `linkedMapOf`, so fields render in the order they are listed there, e.g.
        // `content.invalid kind=a:b detail="no shape"`.
        private fun render(event: String, fields: Map<String, String>): String = buildString {
            append(event)
            for ((name, value) in fields) append(' ').append(name).append('=').append(quote(value))
        }

        // Values containing whitespace or '=' are wrapped in quotes so the rendered line stays parseable.
        private fun quote(value: String): String =
            if (value.any { it.isWhitespace() || it == '=' }) "\"" + value.replace("\"", "\\\"") + "\"" else value

        /**
         * A declaring slice is absent. The remedy depends on who provides the
         * kind: a kind in the package's own namespace must be declared by the
         * package's client slice, any other kind needs a client slice providing
         * it in the profile.
         */
        public fun kindMissing(kind: String, registry: String, packageNamespace: String): ContentRefusal {
            // The namespace is the text before the first ':'. A kind without ':' is compared
            // whole. For example, `foo:bar` with package namespace `foo` gets the client-slice
            // remedy.
            val remedy = if (kind.substringBefore(':') == packageNamespace) {
                "the $packageNamespace client slice must declare $kind in prepare"
            } else {
                "a client slice providing $kind (library) must be in the profile"
            }
            // The remedy goes in twice: as a field, so `diagnostic` still shows it, and as the
            // message suffix after the dash.
            return ContentRefusal(
                "content.kind-missing",
                linkedMapOf("kind" to kind, "registry" to registry, "remedy" to remedy),
                remedy,
            )
        }

        public fun registryUnknown(registry: String): ContentRefusal =
            ContentRefusal("content.registry-unknown", linkedMapOf("registry" to registry))

        public fun shapeMismatch(kind: String, key: ContentKey, detail: String): ContentRefusal =
            ContentRefusal("content.shape-mismatch", linkedMapOf("kind" to kind, "key" to key.value, "detail" to detail))

        // Both counts are rendered as plain decimal fields, so they never need quoting.
        public fun watermarkDrift(registry: String, expected: Int, actual: Int): ContentRefusal =
            ContentRefusal(
                "content.watermark-drift",
                linkedMapOf("registry" to registry, "expected" to expected.toString(), "actual" to actual.toString()),
            )

        public fun stateBandDrift(registry: String, key: ContentKey, base: Int, count: Int, actual: Int): ContentRefusal =
            ContentRefusal(
                "content.state-band-drift",
                linkedMapOf(
                    "registry" to registry,
                    "key" to key.value,
                    "base" to base.toString(),
                    "count" to count.toString(),
                    "actual" to actual.toString(),
                ),
            )

        // Kinds are joined with ',' and no spaces, so the field stays unquoted unless a kind has
        // whitespace or '='. They appear in the collection's iteration order.
        public fun orderCycle(kinds: Collection<String>): ContentRefusal =
            ContentRefusal("content.order-cycle", linkedMapOf("kinds" to kinds.joinToString(",")))

        public fun invalid(kind: String, detail: String): ContentRefusal =
            ContentRefusal("content.invalid", linkedMapOf("kind" to kind, "detail" to detail))

        /** A raw id differs from the planned one. */
        public fun rawIdDrift(registry: String, key: ContentKey, planned: Int, actual: Int): ContentRefusal =
            ContentRefusal(
                "content.raw-id-drift",
                linkedMapOf(
                    "registry" to registry,
                    "key" to key.value,
                    "planned" to planned.toString(),
                    "actual" to actual.toString(),
                ),
            )
    }
}
