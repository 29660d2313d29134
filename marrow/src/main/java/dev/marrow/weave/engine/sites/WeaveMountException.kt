package dev.marrow.weave.engine.sites

/** A mount, bind or unmount the site runtime refused or could not complete; [message] says why. */
public class WeaveMountException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
