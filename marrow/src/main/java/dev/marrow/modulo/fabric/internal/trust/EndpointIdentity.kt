/*
 * Holds a validated endpoint made of a host, a port and a remote address string. Its companion
 * turns raw hosts into a canonical form: IPv6 literals are parsed and re-rendered, and host names
 * lose one trailing dot and pass through IDNA to lowercase ASCII. Hosts that contain ':' are
 * printed in brackets before the port.
 */
package dev.marrow.modulo.fabric.internal.trust

import java.net.IDN
import java.net.Inet6Address
import java.net.InetAddress

data class EndpointIdentity(val logicalHost: String, val port: Int, val remoteAddress: String) {
    init {
        // 253 is the longest DNS name written without a trailing dot.
        require(logicalHost.isNotBlank() && logicalHost.length <= 253)
        // Raw Unicode hosts are rejected here, so they must go through normalize to become ASCII
        // first.
        require(logicalHost.all { it.isVisibleAscii() }) {
            "Endpoint logical host must contain only visible ASCII"
        }
        require(port in 1..65535)
        require(remoteAddress.isNotBlank() && remoteAddress.length <= 128)
        require(remoteAddress.all { it.isVisibleAscii() }) {
            "Endpoint remote address must contain only visible ASCII"
        }
    }

    fun display(): String =
        if (logicalHost.contains(':')) {
            "[$logicalHost]:$port ($remoteAddress)"
        } else {
            "$logicalHost:$port ($remoteAddress)"
        }

    companion object {
        /** Normalizes an IPv6 literal or an IDNA hostname; both always carry their exact port. */
        @JvmStatic
        fun normalize(logicalHost: String, port: Int, remoteAddress: InetAddress): EndpointIdentity =
            EndpointIdentity(
                normalizeHost(logicalHost, port),
                port,
                remoteAddress.hostAddress.lowercase(java.util.Locale.ROOT),
            )

        /** Canonical host identity without the dynamic resolved address. */
        @JvmStatic
        fun normalizeLogical(logicalHost: String, port: Int): String =
            normalizeHost(logicalHost, port).let { host ->
                if (host.contains(':')) "[$host]:$port" else "$host:$port"
            }

        @Suppress("CyclomaticComplexMethod")
        private fun normalizeHost(logicalHost: String, port: Int): String {
            require(port in 1..65535) { "Endpoint port is outside 1..65535" }
            // Allows 255 before the trailing dot is removed; names are checked again against 253
            // afterwards.
            require(logicalHost.isNotEmpty() && logicalHost.length <= 255) {
                "Endpoint hostname is invalid"
            }
            // Rejects controls, whitespace, non-visible ASCII and Unicode bidirectional marks,
            // embeddings and isolates.
            require(logicalHost.codePoints().noneMatch(::isForbiddenHostCodePoint)) {
                "Endpoint hostname contains a non-displayable character"
            }
            // Any ':' takes the IPv6 path, so input such as "host:25565" fails as an invalid IPv6
            // literal.
            val normalized = if (logicalHost.contains(':')) {
                normalizeIpv6Literal(logicalHost)
            } else {
                // Only one trailing dot is removed, so "example.com." matches "example.com".
                logicalHost.removeSuffix(".").let {
                    require(it.isNotBlank() && it.length <= 253) { "Endpoint hostname is invalid" }
                    // With STD3 rules, bad labels throw IllegalArgumentException; "bücher.example"
                    // becomes "xn--bcher-kva.example".
                    IDN.toASCII(it, IDN.USE_STD3_ASCII_RULES).lowercase(java.util.Locale.ROOT)
                }
            }
            require('*' !in normalized) { "Endpoint identity cannot contain a wildcard" }
            return normalized
        }

        private fun normalizeIpv6Literal(logicalHost: String): String {
            val isBracketed = logicalHost.startsWith('[')
            // Brackets must come as a pair or not at all; "[::1" is rejected.
            require(isBracketed == logicalHost.endsWith(']')) { "Endpoint IPv6 brackets are invalid" }
            val literal = if (isBracketed) logicalHost.substring(1, logicalHost.length - 1) else logicalHost
            // Inputs such as "fe80::1%eth0" are refused instead of being parsed.
            require('%' !in literal) { "Endpoint IPv6 zone identifiers are unsupported" }
            val address = try {
                // Parses the literal only, with no DNS lookup.
                InetAddress.ofLiteral(literal)
            } catch (invalid: IllegalArgumentException) {
                throw IllegalArgumentException("Endpoint IPv6 address is invalid", invalid)
            }
            require(address is Inet6Address) { "Endpoint address is not an IPv6 literal" }
            // hostAddress writes every group in full, so "::1" and "[::1]" both become
            // "0:0:0:0:0:0:0:1".
            return address.hostAddress.lowercase(java.util.Locale.ROOT)
        }

        private fun isForbiddenHostCodePoint(codePoint: Int): Boolean =
            Character.isISOControl(codePoint) || Character.isWhitespace(codePoint) ||
                Character.isSpaceChar(codePoint) || codePoint <= 0x7F && codePoint !in 0x21..0x7E ||
                codePoint == 0x61C || codePoint == 0x200E || codePoint == 0x200F ||
                codePoint in 0x202A..0x202E || codePoint in 0x2066..0x2069
    }
}

/**
 * Covers '!' through '~', which excludes space and every control character.
 */
private fun Char.isVisibleAscii(): Boolean = this in '\u0021'..'\u007E'
