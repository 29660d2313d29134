/*
 * Turns a wrap handler, whose first parameter is a single-method proceed interface, into a method
 * handle with the wrapped site's own signature. bindWrap resolves the interface and descriptor
 * through the extension loader and passes them to bindWrapProceed. bindWrapProceed validates the
 * interface against the site type, generates a class implementing it that forwards to the original
 * handle, and binds an instance as the handler's first argument. When exactlyOnce is set, the
 * generated class and a try/finally wrapper share a per-binding ThreadLocal stack of counters. The
 * generated class bumps the innermost count on each proceed, and the wrapper pushes a frame before
 * the handler runs and checks afterwards that proceed ran exactly once.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchOperation
import java.lang.classfile.ClassFile
import java.lang.classfile.TypeKind
import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDescs
import java.lang.constant.MethodTypeDesc
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.TypeDescriptor
import java.lang.reflect.Modifier
import kotlin.jvm.JvmStatic

internal object WrapProceedBinding {
    private val LOOKUP = MethodHandles.lookup()

    internal fun bindWrap(
        handler: MethodHandle,
        proceed: PatchOperation.ProceedCarrier,
        exactlyOnce: Boolean,
        original: MethodHandle,
        extensionLoader: ClassLoader,
    ): MethodHandle {
        // The interface is loaded without initialization, so its static initializer does not run
        // here. The descriptor's types resolve through the same loader, so the later equality
        // check compares the same Class objects.
        val proceedInterface = Class.forName(proceed.interfaceBinaryName, false, extensionLoader)
        val siteType = MethodType.fromMethodDescriptorString(
            proceed.descriptor.descriptorString(),
            extensionLoader,
        )
        return bindWrapProceed(
            handler,
            proceedInterface,
            proceed.methodName,
            siteType,
            original,
            exactlyOnce,
        )
    }

    internal fun bindWrapProceed(
        handler: MethodHandle,
        proceedInterface: Class<*>,
        methodName: String,
        siteType: MethodType,
        original: MethodHandle,
        exactlyOnce: Boolean,
    ): MethodHandle {
        // The handler must take the proceed instance first, and its remaining parameters are
        // compared with the site below.
        require(
            handler.type().parameterCount() >= 1 &&
                handler.type().parameterType(0) == proceedInterface
        ) {
            "Wrap handler does not accept proceed interface ${proceedInterface.name}"
        }
        // The generated class is defined in its own class loader and so sits in a different
        // runtime package, which means it can implement only an interface that is accessible to
        // it.
        require(proceedInterface.isInterface && Modifier.isPublic(proceedInterface.modifiers)) {
            "Wrap proceed type ${proceedInterface.name} must be a public interface"
        }
        // A sealed interface permits only its listed implementors, so the generated class could
        // not implement it.
        require(!proceedInterface.isSealed) {
            "Wrap proceed interface ${proceedInterface.name} must not be sealed"
        }
        // long and double occupy two JVM slots each
        val slots = siteType.parameterArray().sumOf { parameter ->
            if (parameter == java.lang.Long.TYPE || parameter == java.lang.Double.TYPE) 2 else 1
        }
        // For example, (long, int, double) counts 2 + 1 + 2 = 5 slots. The cap keeps the
        // forwarding method, whose slot 0 holds this, under the JVM limit of 255 parameter slots.
        require(slots <= 250) {
            "Wrap site uses $slots JVM input slots; the supported maximum is 250"
        }
        require(
            proceedInterface.interfaces.isEmpty() &&
                proceedInterface.typeParameters.isEmpty()
        ) {
            "Wrap proceed interface ${proceedInterface.name} must be flat and non-generic"
        }
        // With no superinterfaces, declaredMethods sees every abstract method the interface has;
        // default and static methods pass through this filter uncounted.
        val abstractMethods = proceedInterface.declaredMethods.filter {
            Modifier.isAbstract(it.modifiers)
        }
        require(abstractMethods.size == 1) {
            "Wrap proceed interface ${proceedInterface.name} must declare exactly one abstract method, " +
                "found ${abstractMethods.size}"
        }
        val sam = abstractMethods.single()
        require(sam.name == methodName && sam.typeParameters.isEmpty()) {
            "Proceed interface ${proceedInterface.name} declares ${sam.name}, expected non-generic $methodName"
        }
        val samType = MethodType.methodType(sam.returnType, sam.parameterTypes)
        // This compares resolved Class objects, so a parameter type with the same name from a
        // different loader fails here.
        require(samType == siteType) {
            "Proceed method ${proceedInterface.name}.${sam.name} has descriptor ${samType.descriptorString()}; " +
                "the wrapped operation requires ${siteType.descriptorString()}"
        }
        // This is the handler's type without its leading proceed parameter, which is the signature
        // the bound handle will expose.
        val expectedHandler = handler.type().dropParameterTypes(0, 1)
        requirePhysicalDescriptor(expectedHandler, siteType)
        requirePhysicalDescriptor(original.type(), siteType)

        // Each binding gets its own ThreadLocal, so separate bindings never share counters.
        val frames = if (exactlyOnce) {
            ThreadLocal.withInitial { InvocationFrames() }
        } else {
            null
        }
        // Binding frames leaves a ()void handle, which matches the descriptor the generated code
        // uses to invokeExact it.
        val increment = frames?.let { MethodHandles.insertArguments(INCREMENT_FRAME, 0, it) }
        val proceed = spinProceed(
            proceedInterface = proceedInterface,
            samName = sam.name,
            siteType = siteType,
            exactOriginal = original,
            increment = increment,
        )
        // Fixing the proceed instance as argument 0 leaves a handle over the remaining handler
        // parameters.
        val bound = MethodHandles.insertArguments(handler, 0, proceed)
        return frames?.let { guardExactlyOnce(bound, it) } ?: bound
    }

    // Generates a class implementing the proceed interface that forwards to the original handle.
    private fun spinProceed(
        proceedInterface: Class<*>,
        samName: String,
        siteType: MethodType,
        exactOriginal: MethodHandle,
        increment: MethodHandle?,
    ): Any {
        // The name is fixed, but each call defines the class in a fresh ProceedClassLoader, so
        // repeated bindings do not clash.
        val className = "dev.marrow.weave.engine.ModuloWrapProceed"
        val owner = ClassDesc.of(className)
        val samDesc = MethodTypeDesc.ofDescriptor(siteType.descriptorString())
        val bytes = ClassFile.of().build(owner) { builder ->
            builder.withFlags(ClassFile.ACC_PUBLIC or ClassFile.ACC_FINAL or ClassFile.ACC_SUPER)
                .withSuperclass(ConstantDescs.CD_Object)
                .withInterfaceSymbols(ClassDesc.ofDescriptor(proceedInterface.descriptorString()))
                .withField(
                    ORIGINAL_FIELD,
                    ConstantDescs.CD_MethodHandle,
                    ClassFile.ACC_PRIVATE or ClassFile.ACC_FINAL,
                )
                .withField(
                    INCREMENT_FIELD,
                    ConstantDescs.CD_MethodHandle,
                    ClassFile.ACC_PRIVATE or ClassFile.ACC_FINAL,
                )
                .withMethodBody(
                    "<init>",
                    MethodTypeDesc.of(
                        ConstantDescs.CD_void,
                        ConstantDescs.CD_MethodHandle,
                        ConstantDescs.CD_MethodHandle,
                    ),
                    ClassFile.ACC_PUBLIC,
                ) { code ->
                    code.aload(0)
                        .invokespecial(
                            ConstantDescs.CD_Object,
                            "<init>",
                            MethodTypeDesc.of(ConstantDescs.CD_void),
                        )
                        .aload(0)
                        .aload(1)
                        .putfield(owner, ORIGINAL_FIELD, ConstantDescs.CD_MethodHandle)
                        .aload(0)
                        .aload(2)
                        .putfield(owner, INCREMENT_FIELD, ConstantDescs.CD_MethodHandle)
                        .return_()
                }
                .withMethodBody(samName, samDesc, ClassFile.ACC_PUBLIC) { code ->
                    if (increment != null) {
                        // Counting happens before forwarding, so a proceed whose original throws
                        // still counts as one call.
                        code.aload(0)
                            .getfield(owner, INCREMENT_FIELD, ConstantDescs.CD_MethodHandle)
                            .invokevirtual(
                                ConstantDescs.CD_MethodHandle,
                                "invokeExact",
                                MethodTypeDesc.of(ConstantDescs.CD_void),
                            )
                    }
                    code.aload(0)
                        .getfield(owner, ORIGINAL_FIELD, ConstantDescs.CD_MethodHandle)
                    // Slot 0 holds this. For example, with (JI)Z the long is loaded from slot 1
                    // and the int from slot 3.
                    var slot = 1
                    for (index in 0 until samDesc.parameterCount()) {
                        // asLoadable maps boolean, byte, char and short onto int loads, because
                        // the JVM has no narrower load instructions.
                        val kind = TypeKind.from(samDesc.parameterType(index) as TypeDescriptor.OfField)
                        code.loadLocal(kind.asLoadable(), slot)
                        slot += kind.slotSize()
                    }
                    // invokeExact with samDesc requires the original handle's type to equal the
                    // site type exactly; otherwise it throws WrongMethodTypeException at call
                    // time.
                    code.invokevirtual(
                        ConstantDescs.CD_MethodHandle,
                        "invokeExact",
                        samDesc,
                    ).return_(TypeKind.from(samDesc.returnType() as TypeDescriptor.OfField))
                }
        }
        // Making the interface's loader the parent lets the generated class resolve the interface
        // it implements.
        val loader = ProceedClassLoader(proceedInterface.classLoader)
        val proceedClass = loader.define(className, bytes)
        val constructor = proceedClass.getConstructor(MethodHandle::class.java, MethodHandle::class.java)
        // increment may be null, and the field is then never read, because the code that loads it
        // is emitted only for a non-null increment.
        return constructor.newInstance(exactOriginal, increment)
    }

    /**
     * Each call runs begin to get an int token, then tryFinally runs the handler with that token
     * prepended, and cleanup always receives the token to pop the frame.
     */
    private fun guardExactlyOnce(
        target: MethodHandle,
        frames: ThreadLocal<InvocationFrames>,
    ): MethodHandle {
        val begin = MethodHandles.insertArguments(BEGIN_FRAME, 0, frames)
        val targetWithToken = MethodHandles.dropArguments(target, 0, java.lang.Integer.TYPE)
        val cleanup = cleanupFor(target.type().returnType(), frames)
        val guarded = MethodHandles.tryFinally(targetWithToken, cleanup)
        // foldArguments calls begin with no arguments and prepends its int result, so the returned
        // handle has the same type as target.
        return MethodHandles.foldArguments(guarded, begin)
    }

    /**
     * Builds the tryFinally cleanup, shaped (Throwable, int) for void targets and (Throwable, R,
     * int) returning R otherwise.
     */
    private fun cleanupFor(returnType: Class<*>, frames: ThreadLocal<InvocationFrames>): MethodHandle {
        var finish = MethodHandles.insertArguments(FINISH_FRAME, 0, frames)
        val passthrough = if (returnType == java.lang.Void.TYPE) {
            MethodHandles.empty(
                MethodType.methodType(
                    java.lang.Void.TYPE,
                    Throwable::class.java,
                    java.lang.Integer.TYPE,
                )
            )
        } else {
            // The result parameter is dropped so that finish still receives only the Throwable and
            // the token.
            finish = MethodHandles.dropArguments(finish, 1, returnType)
            MethodHandles.identity(returnType)
                .let { MethodHandles.dropArguments(it, 0, Throwable::class.java) }
                .let {
                    MethodHandles.dropArguments(
                        it,
                        it.type().parameterCount(),
                        java.lang.Integer.TYPE,
                    )
                }
        }
        // finish runs first on the leading arguments, then passthrough returns the handler's
        // result unchanged. If finish throws, its exception replaces the result or the handler's
        // failure.
        return MethodHandles.foldArguments(passthrough, finish)
    }

    /**
     * Called through BEGIN_FRAME, it returns the index of the pushed frame as the token.
     */
    @JvmStatic
    private fun beginInvocation(frames: ThreadLocal<*>): Int =
        (frames.get() as InvocationFrames).push()

    @JvmStatic
    private fun incrementInvocation(frames: ThreadLocal<*>) {
        (frames.get() as InvocationFrames).increment()
    }

    /**
     * Called from cleanup with the handler's Throwable, or with null when the handler returned
     * normally.
     */
    @JvmStatic
    private fun requireExactlyOnce(
        frames: ThreadLocal<*>,
        failure: Throwable?,
        token: Int,
    ) {
        (frames.get() as InvocationFrames).finish(token, failure)
    }

    // Per-thread stack of proceed call counts, one entry per active handler invocation.
    private class InvocationFrames {
        /**
         * Index i holds the proceed count for the frame at depth i; capacity starts at 4 and
         * doubles when full.
         */
        var counts = IntArray(4)
        var depth = 0

        fun push(): Int {
            // For example, pushing a fifth nested frame grows the array from 4 to 8.
            if (depth == counts.size) counts = counts.copyOf(counts.size * 2)
            counts[depth] = 0
            return depth++
        }

        fun increment() {
            // depth is zero when proceed runs on a thread with no active handler frame, for
            // example after the handler has already returned.
            check(depth > 0) {
                "Wrap proceed for exactlyOnce must run synchronously on the handler thread"
            }
            // The innermost frame is counted, so nested calls through the same binding keep
            // separate counts.
            counts[depth - 1]++
        }

        fun finish(token: Int, failure: Throwable?) {
            // Frames must finish in the reverse order of push, and the token is the index that
            // push returned.
            check(depth > 0 && token == depth - 1) {
                "Wrap exactlyOnce invocation frames completed out of order"
            }
            // The slot is cleared and popped before the count check, so a failed check still
            // leaves the stack balanced. A thrown handler skips the check; otherwise two proceeds
            // fail with a count of 2.
            val proceeds = counts[token]
            counts[token] = 0
            depth--
            check(failure != null || proceeds == 1) {
                "Wrap handler declared exactlyOnce but invoked proceed $proceeds time(s)"
            }
        }
    }

    private class ProceedClassLoader(parent: ClassLoader?) : ClassLoader(
        "modulo-wrap-proceed",
        parent,
    ) {
        fun define(name: String, bytes: ByteArray): Class<*> =
            defineClass(name, bytes, 0, bytes.size)
    }

    private const val ORIGINAL_FIELD = "original"
    private const val INCREMENT_FIELD = "increment"
    /**
     * This relies on LOOKUP, declared above, already being initialized.
     */
    private val BEGIN_FRAME = LOOKUP.findStatic(
        WrapProceedBinding::class.java,
        "beginInvocation",
        MethodType.methodType(java.lang.Integer.TYPE, ThreadLocal::class.java),
    )
    private val INCREMENT_FRAME = LOOKUP.findStatic(
        WrapProceedBinding::class.java,
        "incrementInvocation",
        MethodType.methodType(java.lang.Void.TYPE, ThreadLocal::class.java),
    )
    /**
     * The parameters follow the order that cleanupFor and tryFinally supply: the Throwable first,
     * then the int token.
     */
    private val FINISH_FRAME = LOOKUP.findStatic(
        WrapProceedBinding::class.java,
        "requireExactlyOnce",
        MethodType.methodType(
            java.lang.Void.TYPE,
            ThreadLocal::class.java,
            Throwable::class.java,
            java.lang.Integer.TYPE,
        ),
    )
}
