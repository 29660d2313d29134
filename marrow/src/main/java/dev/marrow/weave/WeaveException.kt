package dev.marrow.weave

/**
 * Weaving failure for [target] at [site], with the message
 * "`target` at `site`: `reason`".
 */
public class WeaveException(
    public val target: String,
    public val site: String,
    public val reason: String,
) : RuntimeException("$target at $site: $reason")
