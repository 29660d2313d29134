/*
 * Turns the JSON Patch IR entry of a slice archive into a compiled patch plan, a list of static
 * handlers sorted by key, and unique-state declarations. Bytes pass through size bounds, strict
 * UTF-8 decoding and canonical JSON parsing. Then the root keys, the state table, the operation ID
 * list and the parent expansion table are checked before any operation object is read by kind.
 * Each operation branch derives an effective handler type that, with the operation's global ID,
 * forms its handler key. All built operations and expansions go to PatchPlan.compile together.
 * Global IDs come from hashing package, build and local ID, and one shared ID map links
 * operations, dependencies, expansion children and handler keys.
 */
package dev.marrow.weave.engine.ir

import dev.marrow.weave.PatchBehavior
import dev.marrow.weave.PatchOperation
import dev.marrow.weave.PatchPlan
import dev.marrow.weave.PlanBuild
import dev.marrow.weave.PlanOwner
import dev.marrow.weave.json.CanonicalJson
import dev.marrow.weave.json.CanonicalJsonException
import dev.marrow.weave.json.PatchIrExpansion
import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDescs
import java.lang.constant.MethodTypeDesc
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import java.util.zip.ZipException
import java.util.zip.ZipFile

/**
 * Reads the canonical Patch IR document of a slice archive into a [SlicePatchIr].
 * Any structural defect rejects the whole IR ([InvalidPatchIrException]).
 */
object PatchIrManifest {
    /**
     * Fixed path of the IR inside the slice archive; when the archive has no entry at this path,
     * read returns a result with no plan and no handlers instead of failing.
     */
    const val ARCHIVE_ENTRY = "META-INF/weave/ir.json"
    /**
     * Compared by exact equality with the root "schema" value, so any other string, including
     * another version suffix, rejects the document.
     */
    const val SCHEMA = "dev.marrow.weave/ir/v2"

    /** Bounds against hostile IR. */
    private const val MAX_BYTES = 1 shl 20
    /**
     * One count cap of 4096 is shared by the operations array, the expansions array, the children
     * of each expansion and the states array.
     */
    private const val MAX_OPERATIONS = 4096

    /** Reads and parses the IR entry, or yields an empty document when it is absent. */
    fun read(
        archive: Path,
        packageId: PlanOwner,
        buildId: PlanBuild,
        authority: PatchOperation.AuthorityScope,
    ): SlicePatchIr {
        // ZipFile.use closes the archive both when the inner read returns and when it throws.
        try {
            ZipFile(archive.toFile()).use { zip ->
                return read(zip, packageId, buildId, authority)
            }
        } catch (failure: ZipException) {
            // Only ZipException is rewrapped here; other IOExceptions from opening or reading the
            // archive reach the caller unchanged.
            throw InvalidPatchIrException("Malformed slice archive: ${failure.message}")
        }
    }

    /** Reads and parses the IR entry from an already opened archive. */
    fun read(
        zip: ZipFile,
        packageId: PlanOwner,
        buildId: PlanBuild,
        authority: PatchOperation.AuthorityScope,
    ): SlicePatchIr {
        // A missing entry is not a defect: the result has no plan and no handlers, and no states
        // are passed.
        val entry = zip.getEntry(ARCHIVE_ENTRY)
            ?: return SlicePatchIr(plan = null, handlers = emptyList())
        // ZipEntry.getSize returns -1 when the size is unknown, so an entry without a recorded
        // size fails this range check, as does an entry declaring 0 bytes.
        val declared = entry.size
        if (declared !in 1L..MAX_BYTES.toLong())
            throw InvalidPatchIrException("Patch IR size is outside its bound")
        // Reading one byte more than the bound makes a stream that is longer than allowed come
        // back with MAX_BYTES + 1 bytes, so it is rejected rather than cut off at the bound.
        val bytes = zip.getInputStream(entry).use { input ->
            input.readNBytes(MAX_BYTES + 1)
        }
        // The declared size is only a claim from the archive; this check on the bytes really read
        // catches an entry that turns out empty or over 1,048,576 bytes.
        if (bytes.isEmpty() || bytes.size > MAX_BYTES)
            throw InvalidPatchIrException("Patch IR size is outside its bound")
        return parse(bytes, packageId, buildId, authority)
    }

    /**
     * Runs in a fixed order: size, decoding, root shape, states, list-level ID checks, expansion
     * table, per-operation building, then plan compilation, so the first defect reached decides
     * the message. packageId and buildId feed the global operation IDs and, with authority,
     * PatchPlan.compile. With no operations the result has plan null but still carries the states.
     */
    fun parse(
        bytes: ByteArray,
        packageId: PlanOwner,
        buildId: PlanBuild,
        authority: PatchOperation.AuthorityScope,
    ): SlicePatchIr {
        // Repeated because parse is public and can be called with bytes that never went through
        // read.
        if (bytes.isEmpty() || bytes.size > MAX_BYTES)
            throw InvalidPatchIrException("Patch IR size is outside its bound")
        val source = try {
            // With REPORT on both error kinds the decoder throws CharacterCodingException on bad
            // input instead of substituting U+FFFD, so invalid UTF-8 is rejected rather than
            // parsed as altered text.
            StandardCharsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (failure: CharacterCodingException) {
            throw InvalidPatchIrException("Patch IR is not UTF-8")
        }
        // Only canonical JSON under the Patch IR profile is accepted.
        val root = try {
            // The profile receives MAX_BYTES as well; any CanonicalJsonException is rewrapped with
            // its message, and a root that is not a JSON object is rejected by the cast that
            // follows.
            CanonicalJson.parse(source, CanonicalJson.Profile.patchIr(MAX_BYTES))
        } catch (failure: CanonicalJsonException) {
            throw InvalidPatchIrException("Invalid canonical Patch IR: ${failure.message}")
        } as? Map<*, *> ?: throw InvalidPatchIrException("Patch IR root is not an object")
        // "states" is the one optional root key: it is added to the list given to requireKeys only
        // when present, otherwise the list is expansions, operations and schema.
        if (root.containsKey("states")) requireKeys(
            root,
            listOf("expansions", "operations", "schema", "states"),
            "root",
        ) else requireKeys(root, listOf("expansions", "operations", "schema"), "root")
        // A schema that is another version, or not a string at all, fails this equality test.
        if (root["schema"] != SCHEMA)
            throw InvalidPatchIrException("Unknown Patch IR schema; canonical expansion requires v2")
        // States are read before the operations so that a document whose operations array is empty
        // still returns its state declarations.
        val states = states(root)

        val encoded = root["operations"] as? List<*> ?: throw InvalidPatchIrException("Patch IR operations is not an array")
        // The cap is checked before any element is mapped, so an oversized array is rejected
        // without inspecting its contents.
        if (encoded.size > MAX_OPERATIONS) throw InvalidPatchIrException("Patch IR exceeds 4096 operations")
        val encodedExpansions = root["expansions"] as? List<*>
            ?: throw InvalidPatchIrException("Patch IR expansions is not an array")
        // Expansions share the operation cap; the expansions helper separately bounds each
        // parent's children.
        if (encodedExpansions.size > MAX_OPERATIONS)
            throw InvalidPatchIrException("Patch IR exceeds 4096 parent expansions")
        // With no operations there is nothing to expand or compile, so a non-empty expansion table
        // is a defect and the result carries only states.
        if (encoded.isEmpty()) {
            if (encodedExpansions.isNotEmpty())
                throw InvalidPatchIrException("Patch IR has expansions without operations")
            return SlicePatchIr(plan = null, handlers = emptyList(), states = states)
        }
        // All elements are cast up front, so one non-object element rejects the document before
        // any ID is read.
        val operationObjects = encoded.map {
            it as? Map<*, *> ?: throw InvalidPatchIrException("Patch operation is not an object")
        }
        // Local IDs are collected once, in document order, for the three list-level checks below.
        val localIds = operationObjects.map { localId(string(it, "id")) }
        // The set is smaller than the list only when some ID occurs more than once.
        if (localIds.toSet().size != localIds.size)
            throw InvalidPatchIrException("Patch IR repeats a local operation ID")
        // Every operation must carry a generated ID matching GENERATED_LOCAL_ID; the expansion
        // table later ties each such ID to its operation's digest.
        if (localIds.any { !GENERATED_LOCAL_ID.matches(it) })
            throw InvalidPatchIrException("Patch IR v2 operations must use generated x-<32hex> IDs")
        // With the uniqueness check above this demands strictly ascending string order: an ID
        // starting "x-b" listed before one starting "x-a" is rejected even though both are well
        // formed.
        if (localIds != localIds.sorted())
            throw InvalidPatchIrException("Patch IR operations are not sorted by child ID")
        // Only IDs of this document are valid dependency targets.
        val known = localIds.toSet()
        // Keyed by local ID so the expansion table can find the operation object each child ID
        // refers to.
        val operationObjectsByLocal = localIds.zip(operationObjects).toMap()
        // Each local ID is hashed to its global ID once; dependencies, expansion children and
        // handler keys all read from this map.
        val operationIds = localIds.associateWith { operationId(packageId, buildId, it) }
        // The expansion table, including full coverage of all operations, is validated before any
        // operation is interpreted by kind.
        val parentExpansions = expansions(encodedExpansions, operationObjectsByLocal, operationIds, packageId, buildId)

        val operations = ArrayList<PatchOperation>(encoded.size)
        val handlers = ArrayList<StaticPatchHandler>(encoded.size)
        for (operation in operationObjects) {
            // Re-read from the same object, so this equals the matching entry of localIds.
            val local = localId(string(operation, "id"))
            // getValue cannot miss here because operationIds was built from exactly these IDs.
            val globalId = operationIds.getValue(local)
            val encodedAfter = strings(operation, "after")
            // Dependencies are listed by local ID in ascending order; an unsorted list is rejected
            // even when every entry is valid.
            if (encodedAfter != encodedAfter.sorted())
                throw InvalidPatchIrException("Patch $local dependencies are not sorted by child ID")
            // A repeated dependency is rejected rather than collapsed by the sorted set below.
            if (encodedAfter.toSet().size != encodedAfter.size)
                throw InvalidPatchIrException("Patch $local repeats an expanded dependency")
            // Each dependency must name an operation of this same document and is translated to
            // that operation's global ID, collected in a sorted set.
            val after = encodedAfter.mapTo(sortedSetOf()) { dependency ->
                val dependencyId = localId(dependency)
                if (dependencyId !in known) throw InvalidPatchIrException("$local depends on absent patch $dependencyId")
                operationIds.getValue(dependencyId)
            }
            // The target is parsed and checked once here, before the kind is known, and every
            // branch below reads it.
            val target = target(operation)
            // The handler object needs descriptor, name and owner; only the descriptor is parsed
            // now, while owner and name are copied as strings into the StaticPatchHandler after
            // the branch.
            val handlerObject = objectValue(operation, "handler")
            requireKeys(handlerObject, listOf("descriptor", "name", "owner"), "handler")
            val declaredHandler = methodDescriptor(string(handlerObject, "descriptor"))
            val kind = string(operation, "kind")
            // Read before the branch so every kind shares the same optional flag and behavior
            // checks.
            val optional = boolean(operation, "optional")
            val behavior = patchBehavior(operation, local)
            // Every branch of the when either throws or assigns both built and effectiveHandler,
            // which are then recorded together after it.
            var built: PatchOperation? = null
            var effectiveHandler: MethodTypeDesc? = null
            when (kind) {
                // Method-return value modify ([PatchOperation.ModifyReturn]).
                "modify-return" -> {
                    // "tail" is optional; it joins the key list only when the operation contains
                    // it.
                    val keys = if (operation.containsKey("tail"))
                        listOf("after", "behavior", "handler", "id", "kind", "optional", "tail", "target")
                    else
                        listOf("after", "behavior", "handler", "id", "kind", "optional", "target")
                    requireKeys(operation, keys, "modify-return")
                    // True only when the key is present and its value is true.
                    val tail = operation.containsKey("tail") && boolean(operation, "tail")
                    // The canonical form omits tail instead of writing false, so a present false
                    // is rejected and absence means tail is off.
                    if (operation.containsKey("tail") && !tail)
                        throw InvalidPatchIrException("Patch $local tail false is non-canonical")
                    val returnType = target.methodType.returnType()
                    if (returnType == ConstantDescs.CD_void
                        || target.methodName == "<init>"
                        || target.methodName == "<clinit>"
                    ) throw InvalidPatchIrException(
                        "Patch $local modify-return requires a non-void, non-special target"
                    )
                    // modifyShape checks the declared handler against the modified value type and
                    // supplies the effective handler type, the capture context and the deciding
                    // flag used below.
                    val shape = modifyShape(declaredHandler, returnType, target, local)
                    effectiveHandler = shape.effective
                    // The handler key pairs the global ID string with the effective, not the
                    // declared, handler type.
                    built = PatchOperation.ModifyReturn(
                        id = globalId,
                        target = target,
                        handler = PatchOperation.HandlerKey(globalId.value, effectiveHandler),
                        after = after,
                        capture = shape.context,
                        tail = tail,
                        deciding = shape.decides,
                        optional = optional,
                        behavior = behavior,
                    )
                }
                // Expression modify of a field read ([PatchOperation.ModifyFieldValue]).
                "modify-expression-field" -> {
                    requireKeys(
                        operation,
                        listOf("after", "anchor", "behavior", "handler", "id", "kind", "optional", "target"),
                        "modify-expression-field",
                    )
                    // The anchor must be a field anchor whose access is GET, since only a read
                    // produces a value to modify.
                    val field = fieldAnchor(objectValue(operation, "anchor"), "field")
                    if (field.access != PatchOperation.FieldAccess.GET)
                        throw InvalidPatchIrException(
                            "Patch $local modify-expression on a field requires FIELD_GET"
                        )
                    // The field's declared type is the value the handler receives and returns.
                    val shape = modifyShape(declaredHandler, field.fieldType, target, local)
                    effectiveHandler = shape.effective
                    built = PatchOperation.ModifyFieldValue(
                        id = globalId,
                        target = target,
                        anchor = field,
                        handler = PatchOperation.HandlerKey(globalId.value, effectiveHandler),
                        after = after,
                        capture = shape.context,
                        deciding = shape.decides,
                        optional = optional,
                        behavior = behavior,
                    )
                }
                "inject" -> {
                    // The required key list is derived by localCapturingKeys from the base keys
                    // and the operation itself, so capture-related keys can be accepted.
                    requireKeys(
                        operation,
                        localCapturingKeys(listOf("after", "anchor", "behavior", "handler", "id", "kind", "optional", "target"), operation),
                        "inject",
                    )
                    // The anchor is parsed before the constructor rules because every check below
                    // depends on its concrete type.
                    val anchor = injectAnchor(objectValue(operation, "anchor"))
                    // Constructor targets accept only these three anchors.
                    if (
                        target.methodName == "<init>" &&
                        anchor !is PatchOperation.InjectAnchor.InitializedThis &&
                        anchor !is PatchOperation.InjectAnchor.NormalReturn &&
                        anchor !is PatchOperation.InjectAnchor.TailReturn
                    ) throw InvalidPatchIrException(
                        "Patch $local constructor injection requires initialized-this, normal-return, or tail-return"
                    )
                    // Initialized-this has meaning only in a constructor; with the check above,
                    // constructor targets allow exactly three anchors and initialized-this is
                    // limited to them.
                    if (
                        target.methodName != "<init>" &&
                        anchor is PatchOperation.InjectAnchor.InitializedThis
                    ) throw InvalidPatchIrException(
                        "Patch $local initialized-this requires a constructor target"
                    )
                    // The handler's return type chooses the mode: void observes, and any other
                    // return type must equal PATCH_DECISION, which makes the inject deciding.
                    val desc = declaredHandler.returnType()
                    val decides = desc != ConstantDescs.CD_void
                    // For example a handler returning int is neither observing nor deciding and is
                    // rejected.
                    if (decides && desc != PATCH_DECISION)
                        throw InvalidPatchIrException(
                            "Patch $local inject handlers return void to observe or Decision to decide"
                        )
                    // Deciding is allowed only where a method can be left early with a value, at
                    // entry or at a normal return.
                    if (
                        decides &&
                        anchor !is PatchOperation.InjectAnchor.MethodEntry &&
                        anchor !is PatchOperation.InjectAnchor.NormalReturn
                    ) throw InvalidPatchIrException(
                        "Patch $local deciding injects require a method-entry or normal-return anchor"
                    )
                    // A deciding inject may not target a constructor at all, whatever its anchor.
                    if (decides && target.methodName == "<init>")
                        throw InvalidPatchIrException(
                            "Patch $local cannot cancel a constructor"
                        )
                    // At the normal return of a void target there is no return value to decide, so
                    // the handler must return void.
                    if (
                        decides &&
                        anchor is PatchOperation.InjectAnchor.NormalReturn &&
                        target.methodType.returnType() == ConstantDescs.CD_void
                    ) throw InvalidPatchIrException(
                        "Patch $local void target at normal return can only observe; return void"
                    )
                    // Local captures are parsed before the anchor check below so an invalid
                    // capture list fails first.
                    val locals = localCaptures(operation, local)
                    // Captures are accepted at entry, the return anchors and the instruction
                    // anchors listed; initialized-this is not among them, so captures combined
                    // with it are rejected.
                    if (
                        locals.isNotEmpty() &&
                        anchor !is PatchOperation.InjectAnchor.MethodEntry &&
                        anchor !is PatchOperation.InjectAnchor.NormalReturn &&
                        anchor !is PatchOperation.InjectAnchor.TailReturn &&
                        anchor !is PatchOperation.InjectAnchor.Invoke &&
                        anchor !is PatchOperation.InjectAnchor.Field &&
                        anchor !is PatchOperation.InjectAnchor.Constant &&
                        anchor !is PatchOperation.InjectAnchor.Intrinsic &&
                        anchor !is PatchOperation.InjectAnchor.InvokeAssign
                    ) throw InvalidPatchIrException(
                        "Patch $local local captures are valid only at HEAD, RETURN, or instruction anchors"
                    )
                    val shares = shareCaptures(operation, local)
                    // The capture domain is the parameter list of the handler type implied by
                    // target and anchor; deriveContext matches the declared handler's parameters
                    // against it.
                    val captureDomain = injectHandlerType(target, anchor).parameterList()
                    // fromMethodBoundary is true only for the entry and return anchors, so context
                    // derivation can tell method boundaries from instruction sites.
                    val context = deriveContext(
                        declaredHandler,
                        captureDomain,
                        locals,
                        target,
                        fromMethodBoundary =
                            anchor is PatchOperation.InjectAnchor.MethodEntry ||
                                anchor is PatchOperation.InjectAnchor.NormalReturn ||
                                anchor is PatchOperation.InjectAnchor.TailReturn,
                        local = local,
                        shares = shares,
                    )
                    // Deciding injects are subject to the same decision arity check as overwrites.
                    if (decides) requireDecisionArity(declaredHandler.parameterList(), local)
                    // A deciding handler keeps its parameters but its key type returns Object: a
                    // declared (I) handler returning PATCH_DECISION is keyed as (I) returning
                    // Object; observing handlers keep the declared type.
                    effectiveHandler = if (decides) MethodTypeDesc.of(
                        ConstantDescs.CD_Object,
                        declaredHandler.parameterList(),
                    ) else declaredHandler
                    // materialize turns an IllegalArgumentException from the Inject constructor
                    // into InvalidPatchIrException naming this operation.
                    built = materialize(local, "inject") {
                        PatchOperation.Inject(
                            id = globalId,
                            target = target,
                            anchor = anchor,
                            handler = PatchOperation.HandlerKey(globalId.value, effectiveHandler),
                            after = after,
                            cancellable = decides,
                            context = context,
                            locals = locals,
                            shares = shares,
                            optional = optional,
                            behavior = behavior,
                        )
                    }
                }

                // Whole-argument-array modify ([PatchOperation.ModifyArgs]); the handler
                // must match ARGS_HANDLER.
                "modify-args" -> {
                    requireKeys(
                        operation,
                        listOf("after", "anchor", "behavior", "handler", "id", "kind", "optional", "target"),
                        "modify-args",
                    )
                    // The anchor must be an invocation, and it needs at least one argument, since
                    // there is no argument array to modify otherwise.
                    val invocation = invocation(objectValue(operation, "anchor"), "invoke")
                    if (invocation.methodType.parameterCount() == 0)
                        throw InvalidPatchIrException("Patch $local modify-args requires an invocation with at least one argument")
                    // The declared handler must equal ARGS_HANDLER exactly, independent of the
                    // invocation's real argument types.
                    requireSameHandler(declaredHandler, ARGS_HANDLER, local)
                    // The effective handler is the invocation's site type computed relative to the
                    // target's owner, so it generally differs from the declared descriptor.
                    effectiveHandler = invocation.siteType(target.ownerBinaryName)
                    // The arity check runs on the site type, not on ARGS_HANDLER.
                    requireArgsArity(effectiveHandler, local)
                    built = materialize(local, "modify-args") {
                        PatchOperation.ModifyArgs(
                            id = globalId,
                            target = target,
                            anchor = invocation,
                            handler = PatchOperation.HandlerKey(globalId.value, effectiveHandler),
                            after = after,
                            optional = optional,
                            behavior = behavior,
                        )
                    }
                }
                "overwrite" -> {
                    // Overwrite has no anchor: it replaces the whole target body.
                    requireKeys(operation, listOf("after", "behavior", "handler", "id", "kind", "optional", "target"), "overwrite")
                    // Used to recognise a leading receiver parameter in the declared handler.
                    val owner = ClassDesc.of(target.ownerBinaryName)
                    val args = target.methodType.parameterList()
                    val declaredParams = declaredHandler.parameterList()
                    // Capture follows the handler shape: (args...) or (receiver, args...)
                    // ([PatchOperation.ContextCapture]).
                    val capture = when (declaredParams) {
                        // For a target taking (int, String) on owner com.example.Foo, a handler
                        // taking (int, String) captures ARGS and one taking (Foo, int, String)
                        // captures FULL; any other list fails.
                        args -> PatchOperation.ContextCapture.ARGS
                        listOf(owner) + args -> PatchOperation.ContextCapture.FULL
                        else -> throw InvalidPatchIrException(
                            "Patch $local overwrite handlers receive (args...) or " +
                                "(receiver, args...); found ${declaredHandler.descriptorString()}"
                        )
                    }
                    // Handlers return exactly the target's return type; the effective
                    // handler is (captures...) -> Object.
                    if (declaredHandler.returnType() != target.methodType.returnType())
                        throw InvalidPatchIrException(
                            "Patch $local overwrite handlers return exactly the target's return type"
                        )
                    // The decision arity check uses the declared parameters, including the
                    // receiver when present.
                    requireDecisionArity(declaredParams, local)
                    // As with deciding injects, the key type returns Object while keeping the
                    // declared parameters.
                    effectiveHandler = MethodTypeDesc.of(ConstantDescs.CD_Object, declaredParams)
                    built = materialize(local, "overwrite") {
                        PatchOperation.Overwrite(
                            id = globalId,
                            target = target,
                            handler = PatchOperation.HandlerKey(globalId.value, effectiveHandler),
                            after = after,
                            context = capture,
                            optional = optional,
                            behavior = behavior,
                        )
                    }
                }

                // Constant-value expression modify ([PatchOperation.ModifyConstantValue])
                "modify-expression-constant" -> {
                    // The required keys include the anchor, which must be a constant anchor.
                    requireKeys(operation, listOf("after", "anchor", "behavior", "handler", "id", "kind", "optional", "target"), "modify-expression-constant")
                    val anchor = constantAnchor(objectValue(operation, "anchor"))
                    val valueType = anchor.valueType()
                    // The handler maps the constant's value type to itself; an int constant yields
                    // (I)I, and the declared handler must match it exactly.
                    effectiveHandler = MethodTypeDesc.of(valueType, valueType)
                    requireSameHandler(declaredHandler, effectiveHandler, local)
                    built = PatchOperation.ModifyConstantValue(
                        id = globalId,
                        target = target,
                        anchor = anchor,
                        handler = PatchOperation.HandlerKey(globalId.value, effectiveHandler),
                        after = after,
                        optional = optional,
                        behavior = behavior,
                    )
                }
                // One argument of an invocation by index ([PatchOperation.ModifyArgument])
                "modify-argument" -> {
                    requireKeys(operation, listOf("after", "anchor", "argumentIndex", "behavior", "handler", "id", "kind", "optional", "target"), "modify-argument")
                    val invocation = invocation(objectValue(operation, "anchor"), "invoke")
                    // argumentIndex is zero-based into the invoked method's parameters.
                    val argumentIndex = integer(operation, "argumentIndex")
                    // For an invocation taking (int, String) the indices 0 and 1 are valid and 2
                    // is rejected, as is any negative index.
                    if (argumentIndex !in 0 until invocation.methodType.parameterCount())
                        throw InvalidPatchIrException("Patch $local argument index is outside invocation")
                    // The parameter type at that index is the value the handler modifies.
                    val argument = invocation.methodType.parameterType(argumentIndex)
                    val shape = modifyShape(declaredHandler, argument, target, local)
                    effectiveHandler = shape.effective
                    built = PatchOperation.ModifyArgument(
                        id = globalId,
                        target = target,
                        anchor = invocation,
                        argumentIndex = argumentIndex,
                        handler = PatchOperation.HandlerKey(globalId.value, effectiveHandler),
                        after = after,
                        capture = shape.context,
                        deciding = shape.decides,
                        optional = optional,
                        behavior = behavior,
                    )
                }
                // Post-construction result replacement ([PatchOperation.ModifyNewResult]):
                // the handler receives the declared `new` instance type.
                "modify-expression-new" -> {
                    requireKeys(operation, listOf("after", "anchor", "behavior", "handler", "id", "kind", "optional", "target"), "modify-expression-new")
                    val anchor = newAnchor(objectValue(operation, "anchor"))
                    // Rejected only when both hold: the target is a constructor and the NEW
                    // creates an instance of the target's own owner.
                    if (target.methodName == "<init>" && anchor.ownerBinaryName == target.ownerBinaryName)
                        throw InvalidPatchIrException("Patch $local cannot transform NEW of its owner inside that owner's constructor")
                    // The handler's value type is the class named by the NEW anchor, not the
                    // target's owner.
                    val instanceType = ClassDesc.of(anchor.ownerBinaryName)
                    val shape = modifyShape(declaredHandler, instanceType, target, local)
                    effectiveHandler = shape.effective
                    built = PatchOperation.ModifyNewResult(
                        id = globalId,
                        target = target,
                        anchor = anchor,
                        handler = PatchOperation.HandlerKey(globalId.value, effectiveHandler),
                        after = after,
                        capture = shape.context,
                        deciding = shape.decides,
                        optional = optional,
                        behavior = behavior,
                    )
                }
                // Constant-load rewrite; wrap requires proceed ([PatchOperation.ConstantRewrite])
                "rewrite-constant" -> {
                    // rewriteShape reads the rewrite mode, the generated proceed and the
                    // exactlyOnce flag shared by all rewrite kinds.
                    val rewrite = rewriteShape(operation, local, "rewrite-constant")
                    // Constant rewrites accept only WRAP mode, and the proceed must be present so
                    // the handler can still obtain the original constant.
                    if (rewrite.mode != PatchOperation.RewriteMode.WRAP || rewrite.proceed == null)
                        throw InvalidPatchIrException("Patch $local constant rewrites require wrap mode and generated proceed")
                    val anchor = constantAnchor(objectValue(operation, "anchor"))
                    // The handler mirrors the constant site ([PatchOperation.ConstantAnchor.siteType]).
                    effectiveHandler = anchor.siteType()
                    // The declared handler is checked against the site type under the rules of the
                    // chosen rewrite mode.
                    validateRewriteHandler(rewrite, declaredHandler, effectiveHandler, local)
                    // rewrite.proceed is known non-null here because the earlier check rejects
                    // null.
                    built = PatchOperation.ConstantRewrite(
                        id = globalId,
                        target = target,
                        anchor = anchor,
                        proceed = rewrite.proceed,
                        exactlyOnce = rewrite.exactlyOnce,
                        handler = PatchOperation.HandlerKey(globalId.value, effectiveHandler),
                        after = after,
                        optional = optional,
                        behavior = behavior,
                    )
                }
                // Local variable modify ([PatchOperation.ModifyVariable])
                "modify-variable" -> {
                    // Besides the anchor, modify-variable requires a "local" object selecting the
                    // variable by descriptor and ordinal.
                    requireKeys(operation, listOf("after", "anchor", "behavior", "handler", "id", "kind", "local", "optional", "target"), "modify-variable")
                    val anchor = injectAnchor(objectValue(operation, "anchor"))
                    // Every other inject anchor is accepted for modify-variable.
                    if (anchor is PatchOperation.InjectAnchor.InvokeAssign ||
                        anchor is PatchOperation.InjectAnchor.InitializedThis
                    ) throw InvalidPatchIrException(
                        "Patch $local modify-variable does not support invoke-assign or initialized-this anchors"
                    )
                    val capture = objectValue(operation, "local")
                    requireKeys(capture, listOf("descriptor", "ordinal"), "modify-variable local")
                    val descriptor = string(capture, "descriptor")
                    // Sub-int types share the JVM int slot kind and must be written as I.
                    if (descriptor in setOf("Z", "B", "C", "S"))
                        // A local declared as boolean, byte, char or short must be written with
                        // descriptor I; its sub-int form is rejected rather than widened.
                        throw InvalidPatchIrException(
                            "Patch $local modify-variable must use descriptor I for the JVM int family"
                        )
                    // ClassDesc.ofDescriptor throws IllegalArgumentException for a malformed
                    // descriptor, which is rewrapped with the descriptor text.
                    val localType = try {
                        ClassDesc.ofDescriptor(descriptor)
                    } catch (failure: IllegalArgumentException) {
                        throw InvalidPatchIrException("Patch $local modify-variable descriptor is invalid: $descriptor")
                    }
                    // The ordinal is read inside the try so an ordinal refused by the LocalCapture
                    // constructor is reported as a rejected local.
                    val selected = try {
                        PatchOperation.LocalCapture(localType, integer(capture, "ordinal"))
                    } catch (failure: IllegalArgumentException) {
                        throw InvalidPatchIrException(
                            "Patch $local modify-variable local rejected: ${failure.message}"
                        )
                    }
                    // The local's declared type is the value the handler receives and returns.
                    val shape = modifyShape(declaredHandler, localType, target, local)
                    effectiveHandler = shape.effective
                    built = materialize(local, "modify-variable") {
                        PatchOperation.ModifyVariable(
                            id = globalId,
                            target = target,
                            anchor = anchor,
                            local = selected,
                            handler = PatchOperation.HandlerKey(globalId.value, effectiveHandler),
                            after = after,
                            capture = shape.context,
                            deciding = shape.decides,
                            optional = optional,
                            behavior = behavior,
                        )
                    }
                }
                // Contained intrinsic value modify ([PatchOperation.ModifyIntrinsicValue])
                "modify-intrinsic-value" -> {
                    requireKeys(operation, listOf("after", "anchor", "behavior", "handler", "id", "kind", "optional", "target"), "modify-intrinsic-value")
                    // Parsed as an intrinsic anchor; the array-get case using opcode 50 is
                    // rejected just below.
                    val anchor = intrinsicAnchor(objectValue(operation, "anchor"), "intrinsic")
                    // 50 is the AALOAD opcode.
                    if (anchor.intrinsic == PatchOperation.IntrinsicKind.ARRAY_GET && anchor.opcode == 50)
                        throw InvalidPatchIrException("Patch $local modify-intrinsic cannot type a reference-array AALOAD value")
                    // Intrinsics whose valueType is null produce no value to modify and are
                    // rejected.
                    val valueType = anchor.valueType()
                        ?: throw InvalidPatchIrException("Patch $local modify-intrinsic requires a value-producing intrinsic")
                    val shape = modifyShape(declaredHandler, valueType, target, local)
                    effectiveHandler = shape.effective
                    built = PatchOperation.ModifyIntrinsicValue(
                        id = globalId,
                        target = target,
                        anchor = anchor,
                        handler = PatchOperation.HandlerKey(globalId.value, effectiveHandler),
                        after = after,
                        capture = shape.context,
                        deciding = shape.decides,
                        optional = optional,
                        behavior = behavior,
                    )
                }
                // Receiver replacement ([PatchOperation.ModifyReceiver])
                "modify-receiver" -> {
                    requireKeys(operation, listOf("after", "anchor", "behavior", "handler", "id", "kind", "optional", "target"), "modify-receiver")
                    val invocation = invocation(objectValue(operation, "anchor"), "invoke")
                    // The receiver's type is the class that owns the invoked method, taken as a
                    // ClassDesc from its binary name.
                    val owner = ClassDesc.of(invocation.ownerBinaryName)
                    val shape = modifyShape(declaredHandler, owner, target, local)
                    effectiveHandler = shape.effective
                    built = materialize(local, "modify-receiver") {
                        PatchOperation.ModifyReceiver(
                            id = globalId,
                            target = target,
                            anchor = invocation,
                            handler = PatchOperation.HandlerKey(globalId.value, effectiveHandler),
                            after = after,
                            capture = shape.context,
                            deciding = shape.decides,
                            optional = optional,
                            behavior = behavior,
                        )
                    }
                }
                // Invocation rewrite ([PatchOperation.InvokeRewrite]) — the handler MIRRORS
                // the invoked site's effective argument types; an arity mismatch rejects
                // the complete plan here.
                "rewrite" -> {
                    // Unlike the other rewrites this branch restricts no mode, so any mode
                    // accepted by rewriteShape reaches the checks below.
                    val rewrite = rewriteShape(operation, local, "rewrite")
                    val invocation = invocation(objectValue(operation, "anchor"), "invoke")
                    // The handler mirrors the call site, computed relative to the target's owner,
                    // and is checked for arity before its mode rules.
                    effectiveHandler = invocation.siteType(target.ownerBinaryName)
                    requireRewriteArity(effectiveHandler, local)
                    validateRewriteHandler(rewrite, declaredHandler, effectiveHandler, local)
                    built = PatchOperation.InvokeRewrite(
                        id = globalId,
                        target = target,
                        anchor = invocation,
                        mode = rewrite.mode,
                        proceed = rewrite.proceed,
                        exactlyOnce = rewrite.exactlyOnce,
                        handler = PatchOperation.HandlerKey(globalId.value, effectiveHandler),
                        after = after,
                        optional = optional,
                        behavior = behavior,
                    )
                }

                // Result-value expression modify of an invocation ([PatchOperation.ModifyInvokeResult])
                "modify-expression" -> {
                    requireKeys(operation, listOf("after", "anchor", "behavior", "handler", "id", "kind", "optional", "target"), "modify-expression")
                    val invocation = invocation(objectValue(operation, "anchor"), "invoke")
                    val result = invocation.methodType.returnType()
                    // A void invocation leaves no result value to replace.
                    if (result == ConstantDescs.CD_void)
                        throw InvalidPatchIrException("Patch $local modify-expression requires a non-void invocation")
                    val shape = modifyShape(declaredHandler, result, target, local)
                    effectiveHandler = shape.effective
                    built = PatchOperation.ModifyInvokeResult(
                        id = globalId,
                        target = target,
                        anchor = invocation,
                        handler = PatchOperation.HandlerKey(globalId.value, effectiveHandler),
                        after = after,
                        capture = shape.context,
                        deciding = shape.decides,
                        optional = optional,
                        behavior = behavior,
                    )
                }
                // Field-access rewrite ([PatchOperation.FieldRewrite]) — handler shape MIRRORS
                // the access site ([PatchOperation.FieldAnchor.siteType]).
                "rewrite-field" -> {
                    // Field rewrites accept any mode from rewriteShape, but the constructor rule
                    // below is checked first.
                    val rewrite = rewriteShape(operation, local, "rewrite-field")
                    val field = fieldAnchor(objectValue(operation, "anchor"), "field")
                    // Inside a constructor only static field accesses may be rewritten; an
                    // instance field access there is rejected.
                    if (
                        target.methodName == "<init>" &&
                        field.fieldKind == PatchOperation.FieldKind.INSTANCE
                    ) throw InvalidPatchIrException(
                        "Patch $local cannot rewrite an instance field in a constructor"
                    )
                    // The key type is the access site's type, so reads and writes of the same
                    // field get different handler shapes.
                    effectiveHandler = field.siteType()
                    requireRewriteArity(effectiveHandler, local)
                    validateRewriteHandler(rewrite, declaredHandler, effectiveHandler, local)
                    built = PatchOperation.FieldRewrite(
                        id = globalId,
                        target = target,
                        anchor = field,
                        mode = rewrite.mode,
                        proceed = rewrite.proceed,
                        exactlyOnce = rewrite.exactlyOnce,
                        handler = PatchOperation.HandlerKey(globalId.value, effectiveHandler),
                        after = after,
                        optional = optional,
                        behavior = behavior,
                    )
                }
                // Instance-construction rewrite ([PatchOperation.NewRewrite]) — the handler
                // MIRRORS the NEW site ([PatchOperation.NewAnchor.siteType]); NEW sites have
                // no condition form.
                "rewrite-new" -> {
                    val rewrite = rewriteShape(operation, local, "rewrite-new")
                    // WRAP and any other non-condition mode pass; CONDITION is refused because NEW
                    // sites have no condition form.
                    if (rewrite.mode == PatchOperation.RewriteMode.CONDITION)
                        throw InvalidPatchIrException("Patch $local NEW sites have no condition form")
                    val anchor = newAnchor(objectValue(operation, "anchor"))
                    // The NEW site's type becomes the key type and is checked for rewrite arity
                    // before the mode rules.
                    effectiveHandler = anchor.siteType()
                    requireRewriteArity(effectiveHandler, local)
                    validateRewriteHandler(rewrite, declaredHandler, effectiveHandler, local)
                    built = materialize(local, "rewrite-new") {
                        PatchOperation.NewRewrite(
                            id = globalId,
                            target = target,
                            anchor = anchor,
                            mode = rewrite.mode,
                            proceed = rewrite.proceed,
                            exactlyOnce = rewrite.exactlyOnce,
                            handler = PatchOperation.HandlerKey(globalId.value, effectiveHandler),
                            after = after,
                            optional = optional,
                            behavior = behavior,
                        )
                    }
                }
                else -> throw InvalidPatchIrException("Unknown patch operation kind $kind")
            }
            // Operations keep document order, which is ascending local ID order because of the
            // earlier sort check.
            operations += built
            // Each handler record keeps both the declared descriptor and the effective one used in
            // its key, plus the operation it serves.
            handlers += StaticPatchHandler(
                key = globalId.value,
                ownerBinaryName = string(handlerObject, "owner"),
                methodName = string(handlerObject, "name"),
                descriptor = declaredHandler.descriptorString(),
                effectiveDescriptor = effectiveHandler.descriptorString(),
                operation = built,
            )
        }

        val plan = try {
            // Compilation receives all operations and expansions at once; an
            // IllegalArgumentException from it rejects the whole document with its message.
            PatchPlan.compile(packageId, buildId, authority, operations, parentExpansions)
        } catch (failure: IllegalArgumentException) {
            throw InvalidPatchIrException("Patch plan rejected: ${failure.message}")
        }
        // Handlers are sorted by key, their global ID string, so their order follows the hashes
        // rather than the document order.
        return SlicePatchIr(plan, handlers.sortedBy { it.key }, states)
    }

    /**
     * Validates the parent expansion table and maps it to global IDs. Each parent lists its
     * children, and every child is bound to its operation through its ID, its digest and the
     * provenance recomputed from the operation object. Across the table every operation must
     * appear as a child exactly once, and parents must be unique and sorted.
     */
    private fun expansions(
        encoded: List<*>,
        operationObjects: Map<String, Map<*, *>>,
        operationIds: Map<String, PatchOperation.OperationId>,
        packageId: PlanOwner,
        buildId: PlanBuild,
    ): List<PatchPlan.ParentExpansion> {
        val knownChildren = operationObjects.keys
        // Called only when operations exist, so an empty table here means those operations have no
        // parents.
        if (encoded.isEmpty())
            throw InvalidPatchIrException(
                "Patch IR v2 operations require a parent expansion table"
            )
        val result = ArrayList<PatchPlan.ParentExpansion>(encoded.size)
        val parents = ArrayList<String>(encoded.size)
        // Shared across all parents, so a child listed under two parents is caught.
        val seenChildren = HashSet<String>()
        for (element in encoded) {
            val expansion = element as? Map<*, *> ?: throw InvalidPatchIrException("Patch IR expansion is not an object")
            requireKeys(expansion, listOf("children", "parent"), "expansion")
            // A parent is a local ID of its own and must not look like a generated child ID.
            val parent = localId(string(expansion, "parent"))
            if (GENERATED_LOCAL_ID.matches(parent))
                throw InvalidPatchIrException("Patch IR expansion parent uses reserved x- prefix")
            // Parent order is collected here and checked for sort order and uniqueness after the
            // loop.
            parents += parent
            val children = (expansion["children"] as? List<*>)
                ?: throw InvalidPatchIrException("Patch IR expansion children is not an array")
            // A parent with no children, or more than 4096, is rejected.
            if (children.isEmpty() || children.size > MAX_OPERATIONS)
                throw InvalidPatchIrException("Patch IR expansion children count is outside its bound")
            val localChildren = children.map { value ->
                val child = value as? Map<*, *> ?: throw InvalidPatchIrException("Patch IR expansion child is not an object")
                requireKeys(child, listOf("digest", "id"), "expansion child")
                val local = localId(string(child, "id"))
                // sha256 validates the digest string; its first 32 characters must form the
                // child's ID.
                val digest = sha256(string(child, "digest"), "expansion child digest")
                // A child ID is accepted only as "x-" followed by the first 32 characters of its
                // full digest: if the digest begins with a given 32 characters, the ID must be
                // "x-" plus exactly those characters.
                if (!(GENERATED_LOCAL_ID.matches(local) && local.removePrefix("x-") == digest.take(32)))
                    throw InvalidPatchIrException("Patch IR expansion child ID does not match its full digest")
                // Each child must name an operation present in the operations array.
                val operation = operationObjects[local]
                    ?: throw InvalidPatchIrException("Patch IR expansion names absent child $local")
                // Provenance is recomputed from the child's operation object and this parent; a
                // malformed object surfaces as IllegalArgumentException and is rewrapped.
                val provenance = try {
                    PatchIrExpansion.provenance(operation, parent)
                } catch (failure: IllegalArgumentException) {
                    throw InvalidPatchIrException(
                        "Patch IR expansion provenance for $local is malformed: ${failure.message}"
                    )
                }
                // Both the recorded digest and the child ID must equal the recomputed ones, so a
                // child cannot be moved under another parent or edited without failing here.
                if (provenance.fullDigest != digest || provenance.childId != local)
                    throw InvalidPatchIrException(
                        "Patch IR expansion child $local does not match canonical annotation provenance"
                    )
                // A child belongs to exactly one parent across the whole table.
                if (!seenChildren.add(local))
                    // seenChildren.add returns false for a child already seen under this or an
                    // earlier parent.
                    throw InvalidPatchIrException("Patch IR expansion repeats child $local")
                local to digest
            }
            val childIds = localChildren.map { it.first }
            // Within one parent the children must be listed in ascending ID order.
            if (childIds != childIds.sorted())
                throw InvalidPatchIrException("Patch IR expansion children are not sorted by child ID")
            // The parent's global ID uses the same hashing as the children, and each child keeps
            // its digest next to its global ID.
            result += PatchPlan.ParentExpansion(
                parentId = operationId(packageId, buildId, parent),
                children = localChildren.map { (local, digest) ->
                    PatchPlan.ExpansionChild(operationIds.getValue(local), digest)
                },
            )
        }
        // Parents are checked once all are collected: they must be ascending and free of repeats.
        if (parents != parents.sorted() || parents.toSet().size != parents.size)
            throw InvalidPatchIrException("Patch IR parent expansion table is not sorted and unique")
        // With operations x-a and x-b, a table whose only parent lists x-a fails here, so every
        // operation belongs to exactly one parent.
        if (seenChildren != knownChildren)
            throw InvalidPatchIrException("Patch IR expansion table does not cover every child operation")
        return result
    }

    /**
     * Reads the optional state table: absent yields an empty list, present must be a non-empty
     * array of objects, each with a unique ID and a field owner and name.
     */
    private fun states(root: Map<*, *>): List<UniqueStateDeclaration> {
        // A missing key and a JSON null value are both treated as no states.
        val encoded = root["states"] ?: return emptyList()
        val values = encoded as? List<*> ?: throw InvalidPatchIrException("Patch IR states is not an array")
        // A present but empty array is rejected, so the canonical form omits the key instead.
        if (values.isEmpty() || values.size > MAX_OPERATIONS)
            throw InvalidPatchIrException("Patch IR states count is outside its bound")
        val result = mutableListOf<UniqueStateDeclaration>()
        val ids = HashSet<String>()
        for (value in values) {
            val state = value as? Map<*, *> ?: throw InvalidPatchIrException("Patch IR state is not an object")
            requireKeys(state, listOf("field", "id"), "state")
            val field = objectValue(state, "field")
            requireKeys(field, listOf("name", "owner"), "state field")
            val id = localId(string(state, "id"))
            // HashSet.add returns false for a repeated state ID.
            if (!ids.add(id)) throw InvalidPatchIrException("Patch IR repeats state ID $id")
            result += UniqueStateDeclaration(
                localId = id,
                ownerBinaryName = string(field, "owner"),
                fieldName = string(field, "name"),
            )
        }
        // Input order is not checked; the result is sorted by local ID instead.
        return result.sortedBy { it.localId }
    }

    /**
     * Only the two literal strings are accepted; any other value, including a case variant,
     * rejects the operation.
     */
    private fun patchBehavior(operation: Map<*, *>, local: String): PatchBehavior =
        when (val encoded = string(operation, "behavior")) {
            "strict" -> PatchBehavior.STRICT
            "structural" -> PatchBehavior.STRUCTURAL
            else -> throw InvalidPatchIrException("Patch $local has unknown behavior $encoded; expected strict or structural")
        }

    /**
     * Reads the target object: an optional ownerArchive with a digest and name, the owner, method
     * name, descriptor and a cardinality that must be 1, and rewraps any IllegalArgumentException
     * from MethodTarget.
     */
    private fun target(operation: Map<*, *>): PatchOperation.MethodTarget {
        val target = objectValue(operation, "target")
        // ownerArchive is optional and joins the key list only when present.
        val keys = if (target.containsKey("ownerArchive"))
            listOf("cardinality", "descriptor", "method", "owner", "ownerArchive")
        else
            listOf("cardinality", "descriptor", "method", "owner")
        requireKeys(target, keys, "target")
        // A missing key and a JSON null both leave ownerArchive null.
        val ownerArchive = when (val value = target["ownerArchive"]) {
            null -> null
            else -> {
                val archive = value as? Map<*, *> ?: throw InvalidPatchIrException("Patch ownerArchive is not an object")
                requireKeys(archive, listOf("digest", "name"), "target ownerArchive")
                // The archive digest goes through sha256 validation; an IllegalArgumentException
                // from it or from OwnerArchive is rewrapped.
                try {
                    PatchOperation.OwnerArchive(
                        digest = sha256(string(archive, "digest"), "target owner archive digest"),
                        archiveName = string(archive, "name"),
                    )
                } catch (failure: IllegalArgumentException) {
                    throw InvalidPatchIrException("Invalid patch target owner archive: ${failure.message}")
                }
            }
        }
        val methodName = string(target, "method")
        val methodType = methodDescriptor(string(target, "descriptor"))
        val cardinality = integer(target, "cardinality")
        // Only exact single-method targets exist in this schema, so any other cardinality, 0 or 2
        // alike, is rejected.
        if (cardinality != 1)
            throw InvalidPatchIrException("Exact JVM method targets require cardinality 1, found $cardinality")
        // A constructor target whose descriptor returns anything but void is rejected before
        // MethodTarget is built.
        if (methodName == "<init>" && methodType.returnType() != ConstantDescs.CD_void)
            throw InvalidPatchIrException("Constructor target descriptors must return void")
        return try {
            PatchOperation.MethodTarget(
                ownerBinaryName = string(target, "owner"),
                methodName = methodName,
                methodType = methodType,
                cardinality = cardinality,
                ownerArchive = ownerArchive,
            )
        } catch (failure: IllegalArgumentException) {
            throw InvalidPatchIrException("Invalid patch target: ${failure.message}")
        }
    }

    /**
     * Runs factory and turns an IllegalArgumentException it throws into InvalidPatchIrException
     * naming the local ID and kind; inline, so the lambda adds no allocation.
     */
    private inline fun <T> materialize(localId: String, kind: String, factory: () -> T): T =
        try {
            factory()
        } catch (failure: IllegalArgumentException) {
            throw InvalidPatchIrException("Patch $localId $kind operation is invalid: ${failure.message}")
        }

    /**
     * Derives the global ID: SHA-256 over package value, build value and local ID joined by
     * newlines, as "patch:" plus 64 lowercase hex digits; the same local ID under another package
     * or build gives a different global ID.
     */
    private fun operationId(packageId: PlanOwner, buildId: PlanBuild, local: String): PatchOperation.OperationId {
        val material = "${packageId.value}\n${buildId.value}\n$local".toByteArray(StandardCharsets.UTF_8)
        // A new MessageDigest is obtained on every call, so concurrent callers share no digest
        // state.
        return PatchOperation.OperationId("patch:${HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(material))}")
    }
}
