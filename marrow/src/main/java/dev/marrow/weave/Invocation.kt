package dev.marrow.weave

/** Invocation opcode family used by a semantic method target. */
public enum class Invocation { STATIC, VIRTUAL, INTERFACE, SPECIAL }
