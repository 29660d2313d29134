/*
 * Turns a patch operation's declared handler into the method handle that runs at the patched site,
 * and builds handles that reproduce what the site did before patching. bindOperation dispatches on
 * the operation's subtype and mode. It feeds originals from invokeOriginal, fieldOriginal,
 * constructorOriginal or constantProducer into WrapProceedBinding, ArgsBinding or conditionGuard,
 * or hands operations that decide to DecisionBinding. Each original builder resolves the owner and
 * caller through the supplied resolver and looks the member up with the caller's private access
 * where it can. It then passes the handle type and the site's type to requirePhysicalDescriptor
 * before returning. The other helpers guard REPLACE receivers against null, rebind a wrap onto an
 * inner chain, and key raw wrap handlers.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchOperation
import dev.marrow.weave.PatchOperation.ConstantAnchor
import dev.marrow.weave.PatchOperation.FieldAnchor
import dev.marrow.weave.PatchOperation.FieldKind.INSTANCE
import dev.marrow.weave.PatchOperation.InvocationKind.INTERFACE
import dev.marrow.weave.PatchOperation.InvocationKind.SPECIAL
import dev.marrow.weave.PatchOperation.InvocationKind.STATIC
import dev.marrow.weave.PatchOperation.InvocationKind.VIRTUAL
import dev.marrow.weave.PatchOperation.InvokeAnchor
import dev.marrow.weave.PatchOperation.NewAnchor
import dev.marrow.weave.PatchOperation.RewriteMode.CONDITION
import dev.marrow.weave.PatchOperation.RewriteMode.REPLACE
import dev.marrow.weave.PatchOperation.RewriteMode.WRAP
import java.lang.constant.ConstantDesc
import java.lang.constant.ConstantDescs
import java.lang.constant.DynamicConstantDesc
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.util.Objects

object PatchHandlerBinding {
    /**
     * REPLACE passes the handler through untouched, WRAP links the handler's proceed to the site's
     * original, and CONDITION guards a void original with the handler's boolean result. ModifyArgs
     * counts one receiver slot unless the anchor is STATIC. Inject with decides gets whether the
     * target returns void plus its return descriptor. Any subtype without a branch keeps the raw
     * handler.
     */
    fun bindOperation(
        operation: PatchOperation,
        handler: MethodHandle,
        extensionLoader: ClassLoader,
        resolveTargetClass: (String) -> Class<*>,
    ): MethodHandle = when (operation) {
        is PatchOperation.InvokeRewrite -> when (operation.mode) {
            REPLACE -> handler
            // Named arguments are evaluated in the order written, so a missing proceed fails with
            // IllegalArgumentException before any member lookup is attempted.
            WRAP -> WrapProceedBinding.bindWrap(
                declaredHandler = handler,
                proceed = requireNotNull(operation.proceed),
                exactlyOnce = operation.exactlyOnce,
                original = invokeOriginal(operation.anchor, operation.target.ownerBinaryName, resolveTargetClass),
                extensionLoader = extensionLoader,
            )
            CONDITION -> conditionGuard(
                handler,
                invokeOriginal(operation.anchor, operation.target.ownerBinaryName, resolveTargetClass),
            )
        }
        is PatchOperation.FieldRewrite -> when (operation.mode) {
            REPLACE -> handler
            WRAP -> WrapProceedBinding.bindWrap(
                declaredHandler = handler,
                proceed = requireNotNull(operation.proceed),
                exactlyOnce = operation.exactlyOnce,
                original = fieldOriginal(operation.anchor, operation.target.ownerBinaryName, resolveTargetClass),
                extensionLoader = extensionLoader,
            )
            CONDITION -> conditionGuard(
                handler,
                fieldOriginal(operation.anchor, operation.target.ownerBinaryName, resolveTargetClass),
            )
        }
        is PatchOperation.NewRewrite -> when (operation.mode) {
            // Constructor sites take a CONDITION handler as it is, with no guard around it.
            REPLACE, CONDITION -> handler
            WRAP -> WrapProceedBinding.bindWrap(
                declaredHandler = handler,
                proceed = requireNotNull(operation.proceed),
                exactlyOnce = operation.exactlyOnce,
                original = constructorOriginal(operation.anchor, operation.target.ownerBinaryName, resolveTargetClass),
                extensionLoader = extensionLoader,
            )
        }
        is PatchOperation.ConstantRewrite -> WrapProceedBinding.bindWrap(
            declaredHandler = handler,
            proceed = operation.proceed,
            exactlyOnce = operation.exactlyOnce,
            original = constantProducer(operation.anchor, operation.target.ownerBinaryName, resolveTargetClass),
            extensionLoader = extensionLoader,
        )
        is PatchOperation.ModifyArgs -> ArgsBinding.bindArgs(
            handler = handler,
            original = invokeOriginal(operation.anchor, operation.target.ownerBinaryName, resolveTargetClass),
            receiverSlots = if (operation.anchor.kind == STATIC) 0 else 1,
        )
        is PatchOperation.Overwrite -> DecisionBinding.bindOverwrite(handler)
        is PatchOperation.Inject -> if (operation.decides) DecisionBinding.bind(
            handler,
            operation.target.methodType.returnType().descriptorString() == "V",
            operation.operationId.value,
            operation.target.methodType.returnType().descriptorString(),
        ) else handler
        is PatchOperation.ModifyReturn -> bindModifyDecision(operation, operation.decides, handler)
        is PatchOperation.ModifyInvokeResult -> bindModifyDecision(operation, operation.decides, handler)
        is PatchOperation.ModifyFieldValue -> bindModifyDecision(operation, operation.decides, handler)
        is PatchOperation.ModifyNewResult -> bindModifyDecision(operation, operation.decides, handler)
        is PatchOperation.ModifyIntrinsicValue -> bindModifyDecision(operation, operation.decides, handler)
        is PatchOperation.ModifyArgument -> bindModifyDecision(operation, operation.decides, handler)
        is PatchOperation.ModifyReceiver -> bindModifyDecision(operation, operation.decides, handler)
        is PatchOperation.ModifyVariable -> bindModifyDecision(operation, operation.decides, handler)
        else -> handler
    }

    /**
     * Leaves the handler alone unless the operation decides. Otherwise bindModify receives whether
     * the target returns void, the id, and the return descriptor: for example true and "V" for a
     * void target, or false and "I" for one returning int.
     */
    private fun bindModifyDecision(
        operation: PatchOperation,
        decides: Boolean,
        handler: MethodHandle,
    ): MethodHandle =
        if (!decides) handler else DecisionBinding.bindModify(
            handler,
            operation.target.methodType.returnType().descriptorString() == "V",
            operation.operationId.value,
            operation.target.methodType.returnType().descriptorString(),
        )

    /**
     * Lookup of this object: the fallback when private access into a caller fails, and the lookup
     * used for Class.isInstance.
     */
    private val LOOKUP: MethodHandles.Lookup = MethodHandles.lookup()
    /**
     * Objects.requireNonNull typed (Object)Object; guardReplaceReceiver retypes it to each
     * receiver type.
     */
    private val REQUIRE_NON_NULL: MethodHandle = MethodHandles.publicLookup()
        .findStatic(
            Objects::class.java,
            "requireNonNull",
            MethodType.methodType(Any::class.java, Any::class.java),
        )

    /**
     * All three checks must pass, so the guard's test and target share one parameter list and the
     * site produces nothing to substitute when the test fails.
     */
    internal fun conditionGuard(handler: MethodHandle, original: MethodHandle): MethodHandle {
        require(handler.type().returnType() == Boolean::class.javaPrimitiveType) {
            "condition handlers return boolean, found ${handler.type()}"
        }
        require(original.type().returnType() == Void.TYPE) {
            "the condition form requires a void site, found ${original.type()}"
        }
        require(handler.type().parameterList() == original.type().parameterList()) {
            "condition handler operands ${handler.type()} disagree with site ${original.type()}"
        }
        // The original runs when the handler returns true; otherwise the no-op from empty runs,
        // which has the same type. For example, a handler (Foo,int)Z over an original (Foo,int)V
        // yields (Foo,int)V.
        return MethodHandles.guardWithTest(handler, original, MethodHandles.empty(original.type()))
    }

    /**
     * For example, an id value of op7 gives the key op7/raw-wrap.
     */
    fun rawWrapHandlerKey(operationId: PatchOperation.OperationId): String =
        "${operationId.value}/raw-wrap"

    /**
     * Matches on enum constant names, so any kind named with a WRAP_ or CONDITION_ prefix
     * qualifies, as does MODIFY_ARGS.
     */
    fun retainsRawHandler(kind: PatchOperation.OperationKind): Boolean =
        kind.name.startsWith("WRAP_") || kind.name.startsWith("CONDITION_") ||
            kind == PatchOperation.OperationKind.MODIFY_ARGS

    // Binds the declared wrap handler's proceed to nextInner instead of the site's original.
    fun bindWrapToNext(
        operation: PatchOperation,
        declaredHandler: MethodHandle,
        nextInner: MethodHandle,
    ): MethodHandle {
        // Only the four rewrite subtypes carry a proceed; anything else is rejected here, before
        // exactlyOnce is read.
        val proceed = when (operation) {
            is PatchOperation.InvokeRewrite -> requireNotNull(operation.proceed)
            is PatchOperation.FieldRewrite -> requireNotNull(operation.proceed)
            is PatchOperation.NewRewrite -> requireNotNull(operation.proceed)
            is PatchOperation.ConstantRewrite -> operation.proceed
            else -> throw IllegalArgumentException("${operation.operationId} is not a wrap operation")
        }
        val exactlyOnce = when (operation) {
            is PatchOperation.InvokeRewrite -> operation.exactlyOnce
            is PatchOperation.FieldRewrite -> operation.exactlyOnce
            is PatchOperation.NewRewrite -> operation.exactlyOnce
            is PatchOperation.ConstantRewrite -> operation.exactlyOnce
            else -> throw NoWhenBranchMatchedException()
        }
        // The declared handler takes its proceed interface as its first parameter. That
        // interface's class loader resolves the proceed descriptor, so the site types are the
        // classes the handler itself sees.
        val proceedInterface = declaredHandler.type().parameterType(0)
        val siteType = MethodType.fromMethodDescriptorString(
            proceed.descriptor.descriptorString(),
            proceedInterface.classLoader,
        )
        // nextInner stands in the place of the site original, so calling proceed reaches the next
        // layer inward.
        return WrapProceedBinding.bindWrapProceed(
            declaredHandler = declaredHandler,
            proceedInterface = proceedInterface,
            proceedMethod = proceed.methodName,
            siteType = siteType,
            original = nextInner,
            exactlyOnce = exactlyOnce,
        )
    }

    /** Rejects a null receiver before a REPLACE handler on an instance site runs. */
    fun guardReplaceReceiver(operation: PatchOperation, replacement: MethodHandle): MethodHandle {
        val receiverRequired = when (operation) {
            is PatchOperation.InvokeRewrite ->
                operation.mode == REPLACE && operation.anchor.kind != STATIC
            is PatchOperation.FieldRewrite ->
                operation.mode == REPLACE && operation.anchor.fieldKind == INSTANCE
            else -> false
        }
        // Static sites, getters of static fields and non-REPLACE modes keep the replacement
        // unchanged.
        if (!receiverRequired) return replacement

        // The receiver is parameter 0 of an instance-site replacement.
        val receiverType = replacement.type().parameterType(0)
        // Retyping to (R)R lets the filter sit on slot 0 without changing the replacement's type;
        // a null receiver throws NullPointerException before the replacement is entered.
        val checked = REQUIRE_NON_NULL.asType(MethodType.methodType(receiverType, receiverType))
        return MethodHandles.filterArguments(replacement, 0, checked)
    }

    /**
     * privateLookupIn gives private access within caller when module rules allow. On
     * IllegalAccessException the own lookup is used, which then sees only members accessible to
     * this class.
     */
    private fun callerLookup(caller: Class<*>): MethodHandles.Lookup = try {
        MethodHandles.privateLookupIn(caller, LOOKUP)
    } catch (_: IllegalAccessException) {
        LOOKUP
    }

    /**
     * Treats the owner itself as the calling class.
     */
    fun invokeOriginal(
        anchor: InvokeAnchor,
        resolveTargetClass: (String) -> Class<*>,
    ): MethodHandle = invokeOriginal(anchor, anchor.ownerBinaryName, resolveTargetClass)

    fun invokeOriginal(
        anchor: InvokeAnchor,
        callerBinaryName: String,
        resolveTargetClass: (String) -> Class<*>,
    ): MethodHandle {
        val owner = resolveTargetClass(anchor.ownerBinaryName)
        // The caller decides both the access context of the lookup and, for SPECIAL, the special
        // caller.
        val caller = resolveTargetClass(callerBinaryName)
        // Parsing with the owner's loader resolves the descriptor's types as the owner sees them.
        val type = MethodType.fromMethodDescriptorString(
            anchor.methodType.descriptorString(),
            owner.classLoader,
        )
        val lookup = callerLookup(caller)
        // findVirtual also serves interface methods and prepends the owner as receiver.
        // findSpecial binds the owner's exact method without virtual dispatch and types its
        // receiver as caller.
        val original = when (anchor.kind) {
            STATIC -> lookup.findStatic(owner, anchor.methodName, type)
            VIRTUAL, INTERFACE -> lookup.findVirtual(owner, anchor.methodName, type)
            SPECIAL -> lookup.findSpecial(owner, anchor.methodName, type, caller)
        }
        // The site type is derived for this caller and resolved with the caller's loader, since
        // the caller's code is where the handle is used.
        val siteType = MethodType.fromMethodDescriptorString(
            anchor.siteType(callerBinaryName).descriptorString(),
            caller.classLoader,
        )
        requirePhysicalDescriptor(original.type(), siteType)
        return original
    }

    fun fieldOriginal(
        anchor: FieldAnchor,
        resolveTargetClass: (String) -> Class<*>,
    ): MethodHandle = fieldOriginal(anchor, anchor.ownerBinaryName, resolveTargetClass)

    fun fieldOriginal(
        anchor: FieldAnchor,
        callerBinaryName: String,
        resolveTargetClass: (String) -> Class<*>,
    ): MethodHandle {
        val owner = resolveTargetClass(anchor.ownerBinaryName)
        val caller = resolveTargetClass(callerBinaryName)
        // Wrapping the field descriptor in a one-parameter method descriptor lets MethodType
        // resolve it with the owner's loader. For example, Ljava/lang/String; becomes
        // (Ljava/lang/String;)V and yields String.class.
        val fieldType = MethodType
            .fromMethodDescriptorString("(${anchor.fieldType.descriptorString()})V", owner.classLoader)
            .parameterType(0)
        val lookup = callerLookup(caller)
        // The four cases give these shapes: a static get ()T, an instance get (Owner)T, a static
        // set (T)V, and an instance set (Owner,T)V.
        val original = when {
            anchor.access == PatchOperation.FieldAccess.GET &&
                anchor.fieldKind == PatchOperation.FieldKind.STATIC -> lookup.findStaticGetter(
                owner,
                anchor.fieldName,
                fieldType,
            )
            anchor.access == PatchOperation.FieldAccess.GET -> lookup.findGetter(
                owner,
                anchor.fieldName,
                fieldType,
            )
            anchor.fieldKind == PatchOperation.FieldKind.STATIC -> lookup.findStaticSetter(
                owner,
                anchor.fieldName,
                fieldType,
            )
            else -> lookup.findSetter(owner, anchor.fieldName, fieldType)
        }
        val siteType = MethodType.fromMethodDescriptorString(
            anchor.siteType().descriptorString(),
            caller.classLoader,
        )
        requirePhysicalDescriptor(original.type(), siteType)
        return original
    }

    fun constructorOriginal(
        anchor: NewAnchor,
        resolveTargetClass: (String) -> Class<*>,
    ): MethodHandle = constructorOriginal(anchor, anchor.ownerBinaryName, resolveTargetClass)

    fun constructorOriginal(
        anchor: NewAnchor,
        callerBinaryName: String,
        resolveTargetClass: (String) -> Class<*>,
    ): MethodHandle {
        val owner = resolveTargetClass(anchor.ownerBinaryName)
        val caller = resolveTargetClass(callerBinaryName)
        val type = MethodType.fromMethodDescriptorString(
            anchor.constructorType.descriptorString(),
            owner.classLoader,
        )
        // The constructor descriptor returns void, but the resulting handle returns the new owner
        // instance.
        val original = callerLookup(caller).findConstructor(owner, type)
        val siteType = MethodType.fromMethodDescriptorString(
            anchor.siteType().descriptorString(),
            caller.classLoader,
        )
        requirePhysicalDescriptor(original.type(), siteType)
        return original
    }

    /**
     * The site type is parsed with a null loader, which is the bootstrap loader, so only types
     * that loader can see resolve here.
     */
    fun constantProducer(
        anchor: ConstantAnchor,
        callerBinaryName: String,
        resolveTargetClass: (String) -> Class<*>,
    ): MethodHandle = constantOriginal(
        constantAnchorDesc(anchor),
        MethodType.fromMethodDescriptorString(anchor.siteType().descriptorString(), null),
        callerBinaryName,
        resolveTargetClass,
    )

    /**
     * Produces a zero-argument handle that always returns the resolved constant. The lookup
     * resolves class, method type and method handle descriptors in its access context.
     */
    fun constantOriginal(
        constant: ConstantDesc,
        siteType: MethodType,
        lookup: MethodHandles.Lookup = LOOKUP,
    ): MethodHandle {
        // Null and dynamic constants are refused before resolution, and a resolved null is refused
        // after.
        require(constant != ConstantDescs.NULL) { "NULL constant originals are unsupported" }
        require(constant !is DynamicConstantDesc<*>) { "ConstantDynamic originals are unsupported" }
        val value = requireNotNull(constant.resolveConstantDesc(lookup)) {
            "NULL constant originals are unsupported"
        }
        val constantType: Class<*> = when (value) {
            is Int -> Int::class.java
            is Long -> Long::class.java
            is Float -> Float::class.java
            is Double -> Double::class.java
            is String -> String::class.java
            is Class<*> -> {
                // A primitive Class value such as int.class is rejected; only reference or array
                // classes pass.
                require(!value.isPrimitive) { "CLASS constant originals require a reference or array class" }
                Class::class.java
            }
            is MethodType -> MethodType::class.java
            is MethodHandle -> MethodHandle::class.java
            else -> throw IllegalArgumentException("Unsupported constant original: ${value.javaClass.name}")
        }
        // The handle's return type is the mapped class, and the value is stored once and returned
        // on each call.
        val original = MethodHandles.constant(constantType, value)
        requirePhysicalDescriptor(original.type(), siteType)
        return original
    }

    fun constantOriginal(
        constant: ConstantDesc,
        siteType: MethodType,
        callerBinaryName: String,
        resolveTargetClass: (String) -> Class<*>,
    ): MethodHandle = constantOriginal(
        constant,
        siteType,
        callerLookup(resolveTargetClass(callerBinaryName)),
    )

    // intrinsicKind: 0 array get, 1 array set, 2 array length, 3 instanceof, 4 cast
    fun intrinsicOriginal(
        intrinsicKind: Int,
        intrinsicType: Class<*>,
        siteType: MethodType,
    ): MethodHandle {
        val handle = when (intrinsicKind) {
            // intrinsicType is the array class. For int[], this gives (int[],int)int for get,
            // (int[],int,int)void for set and (int[])int for length.
            0 -> MethodHandles.arrayElementGetter(intrinsicType)
            1 -> MethodHandles.arrayElementSetter(intrinsicType)
            2 -> MethodHandles.arrayLength(intrinsicType)
            3 -> {
                require(!intrinsicType.isPrimitive) { "INSTANCEOF requires a reference type" }
                // Class.isInstance is found on this object's lookup and then bound to
                // intrinsicType.
                val isInstance = LOOKUP.findVirtual(
                    Class::class.java,
                    "isInstance",
                    MethodType.methodType(Boolean::class.java, Any::class.java),
                )
                // Binding the class as receiver leaves (Object)boolean, which tests its argument
                // against intrinsicType.
                MethodHandles.insertArguments(isInstance, 0, intrinsicType)
            }
            4 -> {
                require(!intrinsicType.isPrimitive) { "CAST requires a reference type" }
                // Recasting identity's parameter to Object makes a reference checked cast,
                // (Object)T, which throws ClassCastException on a mismatch.
                MethodHandles.explicitCastArguments(
                    MethodHandles.identity(intrinsicType),
                    MethodType.methodType(intrinsicType, Any::class.java),
                )
            }
            else -> throw IllegalArgumentException("Unknown intrinsic original kind: $intrinsicKind")
        }
        // The handle is passed, like every other original, to requirePhysicalDescriptor against
        // the site's type.
        requirePhysicalDescriptor(handle.type(), siteType)
        return handle
    }

    /**
     * A receiver site must take at least one argument and return the type of its first one.
     */
    fun receiverOriginal(siteType: MethodType): MethodHandle {
        require(siteType.parameterCount() > 0 && siteType.returnType() == siteType.parameterType(0)) {
            "Receiver patch site requires nonempty (T,...)T type: $siteType"
        }
        // Identity on the first argument with every later parameter dropped returns the receiver
        // unchanged. For example, (Foo,int,String)Foo returns its Foo argument.
        val handle = MethodHandles.dropArguments(
            MethodHandles.identity(siteType.returnType()),
            1,
            siteType.parameterList().drop(1),
        )
        requirePhysicalDescriptor(handle.type(), siteType)
        return handle
    }
}
