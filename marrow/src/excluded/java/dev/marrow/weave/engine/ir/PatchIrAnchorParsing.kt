/*
 * Turns decoded patch IR maps into typed anchor values from PatchOperation, rejecting any map
 * whose keys, kind tag or values are off. Each parser first builds the list of allowed keys and
 * passes it to requireKeys, then checks the "kind" tag, then reads typed fields. The shared
 * helpers windowedKeys, window, anchorOrdinal and anchorBy handle the optional window, ordinal and
 * by keys. injectAnchor is the dispatcher that picks a parser from the kind string. Enum lookups
 * that fail throw IllegalArgumentException, and each parser rewraps that as
 * InvalidPatchIrException naming the anchor type.
 */
package dev.marrow.weave.engine.ir

import dev.marrow.weave.PatchOperation
import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDescs

/**
 * The method-handle kinds that target a field rather than a method. constantAnchor uses this set
 * to decide whether a handle's descriptor is checked as a field descriptor or as a method
 * descriptor.
 */
val FIELD_HANDLE_KINDS = setOf(
    PatchOperation.MethodHandleKind.GET_FIELD,
    PatchOperation.MethodHandleKind.GET_STATIC,
    PatchOperation.MethodHandleKind.PUT_FIELD,
    PatchOperation.MethodHandleKind.PUT_STATIC,
)

/**
 * The kind tag must equal expectedKind, so one parser serves both "field-before" and
 * "field-after". allowBy admits the optional "by" key, which only injectAnchor's field-before
 * branch uses. A missing ordinal becomes -1 and a missing window becomes null.
 */
fun fieldAnchor(value: Map<*, *>, expectedKind: String, allowBy: Boolean = false): PatchOperation.FieldAnchor {
    requireKeys(value, windowedKeys(listOf("access", "cardinality", "descriptor", "kind", "name", "owner", "type"), value, allowBy), "$expectedKind anchor")
    // The tag is checked only after requireKeys has accepted the key set.
    if (string(value, "kind") != expectedKind) throw InvalidPatchIrException("Expected $expectedKind anchor")
    // valueOf throws IllegalArgumentException for an access or type name outside the enum, and the
    // catch below reports it as an invalid field anchor.
    return try {
        PatchOperation.FieldAnchor(
            PatchOperation.FieldAccess.valueOf(string(value, "access")),
            PatchOperation.FieldKind.valueOf(string(value, "type")),
            string(value, "owner"),
            string(value, "name"),
            fieldDescriptor(string(value, "descriptor")),
            integer(value, "cardinality"),
            window(value),
            anchorOrdinal(value),
        )
    } catch (failure: IllegalArgumentException) {
        throw InvalidPatchIrException("Invalid field anchor: ${failure.message}")
    }
}

/**
 * A "new" anchor has no method name or invocation type, only an owner and a constructor method
 * descriptor, plus the usual cardinality, window and ordinal.
 */
fun newAnchor(value: Map<*, *>): PatchOperation.NewAnchor {
    requireKeys(value, windowedKeys(listOf("cardinality", "descriptor", "kind", "owner"), value), "new anchor")
    if (string(value, "kind") != "new") throw InvalidPatchIrException("Expected new anchor")
    return try {
        PatchOperation.NewAnchor(
            string(value, "owner"),
            methodDescriptor(string(value, "descriptor")),
            integer(value, "cardinality"),
            window(value),
            anchorOrdinal(value),
        )
    } catch (failure: IllegalArgumentException) {
        throw InvalidPatchIrException("Invalid new anchor: ${failure.message}")
    }
}

/**
 * "opcode" and "target" are optional, so they are added to the allowed keys only when the map has
 * them. When absent, they become the defaults -1 and "".
 */
fun intrinsicAnchor(value: Map<*, *>, expectedKind: String): PatchOperation.IntrinsicAnchor {
    val keys = buildList {
        add("cardinality")
        add("intrinsic")
        add("kind")
        if (value.containsKey("opcode")) add("opcode")
        if (value.containsKey("target")) add("target")
    }
    requireKeys(value, windowedKeys(keys, value), "$expectedKind anchor")
    if (string(value, "kind") != expectedKind) throw InvalidPatchIrException("Expected $expectedKind anchor")
    return try {
        PatchOperation.IntrinsicAnchor(
            PatchOperation.IntrinsicKind.valueOf(string(value, "intrinsic")),
            if (value.containsKey("opcode")) integer(value, "opcode") else -1,
            if (value.containsKey("target")) string(value, "target") else "",
            integer(value, "cardinality"),
            window(value),
            anchorOrdinal(value),
        )
    } catch (failure: IllegalArgumentException) {
        throw InvalidPatchIrException("Invalid intrinsic anchor: ${failure.message}")
    }
}

/**
 * All listed keys except "window" are always allowed here, and the kind-specific checks below
 * decide which values each constant type may carry. Literal types such as INT or STRING must leave
 * every method-handle field empty. METHOD_HANDLE must leave "value" empty instead.
 * expandZeroConditions may be true only for INT zero.
 */
fun constantAnchor(value: Map<*, *>): PatchOperation.ConstantAnchor {
    requireKeys(
        value,
        buildList {
            add("cardinality")
            add("descriptor")
            add("expandZeroConditions")
            add("handleKind")
            add("isInterface")
            add("kind")
            add("name")
            add("ordinal")
            add("owner")
            add("type")
            add("value")
            if (value.containsKey("window")) add("window")
        },
        "constant anchor",
    )
    if (string(value, "kind") != "constant") throw InvalidPatchIrException("Expected constant anchor")
    // The catch swaps the generic enum failure for a message naming the unsupported kinds.
    val kind = try {
        PatchOperation.ConstantKind.valueOf(string(value, "type"))
    } catch (_: IllegalArgumentException) {
        throw InvalidPatchIrException("Unsupported constant kind; NULL and ConstantDynamic are unsupported")
    }
    val literal = string(value, "value")
    // handleKind is read for every constant type, so literal constants must also supply it, set to
    // NONE.
    val handleKind = try {
        PatchOperation.MethodHandleKind.valueOf(string(value, "handleKind"))
    } catch (_: IllegalArgumentException) {
        throw InvalidPatchIrException("Invalid constant method-handle kind")
    }
    val owner = string(value, "owner")
    val name = string(value, "name")
    val descriptor = string(value, "descriptor")
    val isInterface = boolean(value, "isInterface")
    val expandZero = boolean(value, "expandZeroConditions")
    when (kind) {
        PatchOperation.ConstantKind.INT -> {
            requireLiteralFields(handleKind, owner, name, descriptor, isInterface, kind)
            // Matching the pattern is not enough: "2147483648" cannot be parsed by toIntOrNull and
            // returns null, so an out-of-range value is rejected here.
            if (!literal.matches(CANONICAL_DECIMAL) || literal.toIntOrNull() == null) {
                throw InvalidPatchIrException("INT constant value is not canonical signed decimal")
            }
            // With "0" and expandZero true the check passes, while "1" with expandZero true is
            // rejected.
            if (expandZero && literal != "0") {
                throw InvalidPatchIrException("expandZeroConditions requires exact INT zero")
            }
        }
        PatchOperation.ConstantKind.LONG -> {
            requireLiteralFields(handleKind, owner, name, descriptor, isInterface, kind)
            // Same check as INT but with the Long range, so "2147483648" is accepted here.
            if (!literal.matches(CANONICAL_DECIMAL) || literal.toLongOrNull() == null) {
                throw InvalidPatchIrException("LONG constant value is not canonical signed decimal")
            }
            if (expandZero) {
                throw InvalidPatchIrException("expandZeroConditions requires INT zero")
            }
        }
        PatchOperation.ConstantKind.FLOAT_BITS -> {
            requireLiteralFields(handleKind, owner, name, descriptor, isInterface, kind)
            // These constants are given as their raw bit patterns rather than decimal text, and
            // the pattern alone decides whether the literal is accepted.
            if (!literal.matches(RAW_FLOAT_BITS)) {
                throw InvalidPatchIrException("FLOAT_BITS constant value is not exact raw bits")
            }
            if (expandZero) {
                throw InvalidPatchIrException("expandZeroConditions requires INT zero")
            }
        }
        PatchOperation.ConstantKind.DOUBLE_BITS -> {
            requireLiteralFields(handleKind, owner, name, descriptor, isInterface, kind)
            if (!literal.matches(RAW_DOUBLE_BITS)) {
                throw InvalidPatchIrException("DOUBLE_BITS constant value is not exact raw bits")
            }
            if (expandZero) {
                throw InvalidPatchIrException("expandZeroConditions requires INT zero")
            }
        }
        PatchOperation.ConstantKind.STRING -> {
            requireLiteralFields(handleKind, owner, name, descriptor, isInterface, kind)
            if (expandZero) throw InvalidPatchIrException("expandZeroConditions requires INT zero")
        }
        PatchOperation.ConstantKind.CLASS -> {
            requireLiteralFields(handleKind, owner, name, descriptor, isInterface, kind)
            // ClassDesc.ofDescriptor accepts descriptors such as "I", "Ljava/lang/String;" or
            // "[I". Primitives like "I" are then rejected, so only reference and array types pass.
            // Any malformed descriptor makes ofDescriptor throw IllegalArgumentException.
            try {
                if (ClassDesc.ofDescriptor(literal).isPrimitive) {
                    throw InvalidPatchIrException("CLASS constant requires a reference or array descriptor")
                }
            } catch (failure: IllegalArgumentException) {
                throw InvalidPatchIrException("Invalid CLASS constant descriptor")
            }
            if (expandZero) throw InvalidPatchIrException("expandZeroConditions requires INT zero")
        }
        PatchOperation.ConstantKind.METHOD_TYPE -> {
            requireLiteralFields(handleKind, owner, name, descriptor, isInterface, kind)
            // The parsed result is discarded; the call only ensures the literal is a well-formed
            // method type descriptor.
            methodDescriptor(literal)
            if (expandZero) throw InvalidPatchIrException("expandZeroConditions requires INT zero")
        }
        PatchOperation.ConstantKind.METHOD_HANDLE -> {
            // NEW_INVOKE_SPECIAL is the constructor handle, so its name must be exactly "<init>".
            // Every other kind must match the member-name pattern instead.
            val constructor = handleKind == PatchOperation.MethodHandleKind.NEW_INVOKE_SPECIAL
            val field = handleKind in FIELD_HANDLE_KINDS
            // The selector lives in owner, name and descriptor, so a non-empty value string or
            // handle kind NONE is rejected together with a bad owner or name.
            if (
                literal.isNotEmpty() ||
                handleKind == PatchOperation.MethodHandleKind.NONE ||
                !owner.matches(CONSTANT_OWNER) ||
                descriptor.isEmpty() ||
                (constructor && name != "<init>") ||
                (!constructor && !name.matches(CONSTANT_MEMBER))
            ) {
                throw InvalidPatchIrException("Invalid METHOD_HANDLE constant selector")
            }
            if (field) {
                // Field handles parse the descriptor as a field type, for example "I". Field
                // handles never refer to an interface method, so isInterface is refused.
                fieldDescriptor(descriptor)
                if (isInterface) throw InvalidPatchIrException("Field method handles cannot set isInterface")
            } else {
                val descriptorValue = methodDescriptor(descriptor)
                // A constructor handle needs a void return, so "(I)V" passes and "(I)I" fails. It
                // also may not set isInterface.
                if (constructor && (descriptorValue.returnType() != ConstantDescs.CD_void || isInterface)) {
                    throw InvalidPatchIrException("Invalid constructor method handle")
                }
                // Virtual and interface handles each fix isInterface in one direction. Other
                // method kinds, such as static or special, accept either value.
                if (handleKind == PatchOperation.MethodHandleKind.INVOKE_VIRTUAL && isInterface) {
                    throw InvalidPatchIrException("INVOKE_VIRTUAL method handles cannot set isInterface")
                }
                if (handleKind == PatchOperation.MethodHandleKind.INVOKE_INTERFACE && !isInterface) {
                    throw InvalidPatchIrException("INVOKE_INTERFACE method handles require isInterface = true")
                }
            }
            if (expandZero) throw InvalidPatchIrException("expandZeroConditions requires INT zero")
        }
    }
    // The kind-specific checks above have already run, so this block only reads cardinality,
    // ordinal and window. A null ordinal becomes -1.
    return try {
        PatchOperation.ConstantAnchor(
            kind,
            literal,
            handleKind,
            owner,
            name,
            descriptor,
            isInterface,
            expandZero,
            integer(value, "cardinality"),
            nullableInteger(value, "ordinal")?.toInt() ?: -1,
            window(value),
        )
    } catch (failure: IllegalArgumentException) {
        throw InvalidPatchIrException("Invalid constant anchor: ${failure.message}")
    }
}

// Adds the optional window/ordinal/by keys that are present to the allowed key set.
fun windowedKeys(base: List<String>, value: Map<*, *>, allowBy: Boolean = false): List<String> {
    val keys = base.toMutableList()
    if (value.containsKey("window")) keys += "window"
    if (value.containsKey("ordinal")) keys += "ordinal"
    if (allowBy && value.containsKey("by")) keys += "by"
    return keys.sorted()
}

/**
 * An absent "by" yields 0, meaning no shift. An explicit 0 is rejected, so "no shift" can only be
 * written one way. For example {"by": -2} returns -2.
 */
fun anchorBy(value: Map<*, *>): Int {
    if (!value.containsKey("by")) return 0
    val shift = integer(value, "by")
    if (shift == 0) throw InvalidPatchIrException("Shift.BY offset zero is non-canonical")
    return shift
}

/**
 * -1 stands for "no ordinal given". Any number in the map is passed through unchanged.
 */
fun anchorOrdinal(value: Map<*, *>) = if (value.containsKey("ordinal")) integer(value, "ordinal") else -1

/**
 * The window object must hold exactly a from and a to boundary. Enum failures thrown inside
 * windowBoundary are caught here and reported as an invalid window.
 */
fun window(value: Map<*, *>): PatchOperation.AnchorWindow? {
    if (!value.containsKey("window")) return null
    val window = objectValue(value, "window")
    requireKeys(window, listOf("from", "to"), "window")
    return try {
        PatchOperation.AnchorWindow(
            windowBoundary(objectValue(window, "from"), "window from"),
            windowBoundary(objectValue(window, "to"), "window to"),
        )
    } catch (failure: IllegalArgumentException) {
        throw InvalidPatchIrException("Invalid anchor window: ${failure.message}")
    }
}

/**
 * Each boundary kind has its own fixed key list and no cardinality, window or ordinal, so
 * boundaries cannot nest. The label passed in names the side in error messages.
 */
fun windowBoundary(value: Map<*, *>, label: String): PatchOperation.WindowBoundary {
    // windowBoundary has no catch of its own, so its enum failures reach the caller's handler.
    return when (val kind = string(value, "kind")) {
        "invoke" -> {
            requireKeys(value, listOf("descriptor", "kind", "method", "owner", "type"), label)
            PatchOperation.WindowBoundary.Invoke(
                PatchOperation.InvocationKind.valueOf(string(value, "type")),
                string(value, "owner"),
                string(value, "method"),
                methodDescriptor(string(value, "descriptor")),
            )
        }

        "new" -> {
            requireKeys(value, listOf("descriptor", "kind", "owner"), label)
            PatchOperation.WindowBoundary.New(string(value, "owner"), methodDescriptor(string(value, "descriptor")))
        }

        "field" -> {
            requireKeys(value, listOf("access", "descriptor", "kind", "name", "owner", "type"), label)
            PatchOperation.WindowBoundary.Field(
                PatchOperation.FieldAccess.valueOf(string(value, "access")),
                PatchOperation.FieldKind.valueOf(string(value, "type")),
                string(value, "owner"),
                string(value, "name"),
                fieldDescriptor(string(value, "descriptor")),
            )
        }

        else -> throw InvalidPatchIrException("Unknown $label boundary kind $kind")
    }
}

/**
 * The structural kinds, from method-entry through initialized-this, carry nothing beyond "kind".
 * The invoke, field and intrinsic kinds reuse the matching anchor parsers. Only the "-before"
 * variants of invoke and field allow a "by" shift. The "-after" variants use the Invoke and Field
 * constructors without a shift argument.
 */
fun injectAnchor(value: Map<*, *>): PatchOperation.InjectAnchor {
    return when (string(value, "kind")) {
        "method-entry" -> {
            requireKeys(value, listOf("kind"), "method-entry anchor")
            PatchOperation.InjectAnchor.MethodEntry
        }

        "normal-return" -> {
            requireKeys(value, listOf("kind"), "normal-return anchor")
            PatchOperation.InjectAnchor.NormalReturn
        }

        "exceptional-exit" -> {
            requireKeys(value, listOf("kind"), "exceptional-exit anchor")
            PatchOperation.InjectAnchor.ExceptionalExit
        }

        "tail-return" -> {
            requireKeys(value, listOf("kind"), "tail-return anchor")
            PatchOperation.InjectAnchor.TailReturn
        }

        "initialized-this" -> {
            requireKeys(value, listOf("kind"), "initialized-this anchor")
            PatchOperation.InjectAnchor.InitializedThis
        }

        "invoke-before" -> PatchOperation.InjectAnchor.Invoke(invocation(value, "invoke-before", allowBy = true), PatchOperation.Timing.BEFORE, anchorBy(value))
        "intrinsic-before" -> PatchOperation.InjectAnchor.Intrinsic(intrinsicAnchor(value, "intrinsic-before"))
        "invoke-assign" -> {
            // "skip" is optional, and an absent key gives an empty list. Each element must be a
            // JSON number and is converted with toInt, so 3.7 becomes 3.
            val skip = if (value.containsKey("skip")) {
                val values = value["skip"] as? List<*> ?: throw InvalidPatchIrException("invoke-assign skip is not an array")
                values.map { (it as? Number)?.toInt() ?: throw InvalidPatchIrException("invoke-assign skip opcode is not a number") }
            } else {
                emptyList()
            }
            // "fuzz" is always required, and "skip" is allowed only when present. Both are added
            // as extra keys to the invocation key set.
            try {
                PatchOperation.InjectAnchor.InvokeAssign(
                    invocation(
                        value,
                        "invoke-assign",
                        extraKeys = buildList {
                            add("fuzz")
                            if (value.containsKey("skip")) add("skip")
                        },
                    ),
                    integer(value, "fuzz"),
                    skip,
                )
            } catch (failure: IllegalArgumentException) {
                throw InvalidPatchIrException("Invalid invoke-assign anchor: ${failure.message}")
            }
        }
        "invoke-after" -> PatchOperation.InjectAnchor.Invoke(invocation(value, "invoke-after"), PatchOperation.Timing.AFTER)
        "field-before" -> PatchOperation.InjectAnchor.Field(fieldAnchor(value, "field-before", allowBy = true), PatchOperation.Timing.BEFORE, anchorBy(value))
        "field-after" -> PatchOperation.InjectAnchor.Field(fieldAnchor(value, "field-after"), PatchOperation.Timing.AFTER)
        "constant-before" -> {
            // Only "constant" and "kind" may appear at this level. The constant's own fields sit
            // in the nested "constant" object, which constantAnchor checks with its own key list.
            requireKeys(value, listOf("constant", "kind"), "constant-before anchor")
            PatchOperation.InjectAnchor.Constant(constantAnchor(objectValue(value, "constant")))
        }
        else -> throw InvalidPatchIrException("Unknown inject anchor")
    }
}

/**
 * The "ldc" key is allowed only when present, and an absent one becomes null. extraKeys lets
 * invoke-assign add its own keys to the shared invocation key set.
 */
fun invocation(value: Map<*, *>, expectedKind: String, allowBy: Boolean = false, extraKeys: List<String> = emptyList()): PatchOperation.InvokeAnchor {
    requireKeys(value, windowedKeys(listOf("cardinality", "descriptor", "kind", "method", "owner", "type") + extraKeys + if (value.containsKey("ldc")) listOf("ldc") else emptyList(), value, allowBy), "$expectedKind anchor")
    if (string(value, "kind") != expectedKind) throw InvalidPatchIrException("Expected $expectedKind anchor")
    return try {
        PatchOperation.InvokeAnchor(
            PatchOperation.InvocationKind.valueOf(string(value, "type")),
            string(value, "owner"),
            string(value, "method"),
            methodDescriptor(string(value, "descriptor")),
            integer(value, "cardinality"),
            window(value),
            anchorOrdinal(value),
            if (value.containsKey("ldc")) string(value, "ldc") else null,
        )
    } catch (failure: IllegalArgumentException) {
        throw InvalidPatchIrException("Invalid invocation anchor: ${failure.message}")
    }
}

/**
 * Literal constants carry their payload only in "value", so any non-empty owner, name or
 * descriptor, a handle kind other than NONE, or isInterface = true is rejected.
 */
private fun requireLiteralFields(
    handleKind: PatchOperation.MethodHandleKind,
    owner: String,
    name: String,
    descriptor: String,
    isInterface: Boolean,
    kind: PatchOperation.ConstantKind,
) {
    if (handleKind != PatchOperation.MethodHandleKind.NONE || owner.isNotEmpty() || name.isNotEmpty() || descriptor.isNotEmpty() || isInterface) {
        throw InvalidPatchIrException("Constant $kind carries method-handle-only fields")
    }
}
