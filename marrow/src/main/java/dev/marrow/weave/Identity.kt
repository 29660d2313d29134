package dev.marrow.weave

/** Plan owner: two lowercase names joined by `:`. */
internal val PLAN_OWNER_PATTERN = Regex("[a-z][a-z0-9_.-]{0,63}:[a-z][a-z0-9_.-]{0,63}")

/** Plan build identifier. */
internal val PLAN_BUILD_PATTERN = Regex("[A-Za-z0-9._-]{1,128}")

/** Canonical lowercase SHA-256 digest. */
internal val DIGEST_PATTERN = Regex("[0-9a-f]{64}")
