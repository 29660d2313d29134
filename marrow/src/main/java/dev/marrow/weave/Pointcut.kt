package dev.marrow.weave

/** Closed set of source surfaces that a selector can bind. */
enum class Pointcut { HEAD, RETURN, TAIL, CTOR_READY, THROW, INVOKE, INVOKE_ASSIGN, INVOKE_STRING, FIELD_GET, FIELD_PUT, NEW, CONSTANT, ARRAY_GET, ARRAY_SET, ARRAY_LENGTH, INSTANCEOF, CAST, JUMP }
