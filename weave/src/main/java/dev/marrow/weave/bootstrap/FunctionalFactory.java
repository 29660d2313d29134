/*
 * Builds, for one lambda creation, a hidden nestmate class in the caller's package that implements
 * the created interface and any marker interfaces, with one public method for each SAM or bridge
 * signature. Each generated method reads a MethodHandle from the private final target field and
 * calls it with the instance itself first, then its own arguments. The constructor checks and
 * parses the creation options and defines the class once. replacement can then wrap any number of
 * targets, each adapted to the instantiated type with a leading Object. The static refusal check
 * screens an invokedynamic instruction: it answers null when the creation can be replaced and
 * otherwise gives a reason.
 */
package dev.marrow.weave.bootstrap;

import java.io.Serializable;
import java.lang.classfile.ClassFile;
import java.lang.classfile.TypeKind;
import java.lang.classfile.instruction.InvokeDynamicInstruction;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.DirectMethodHandleDesc;
import java.lang.constant.MethodTypeDesc;
import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.AccessFlag;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Defines a hidden class implementing a functional creation's interfaces, whose methods delegate to
 * a handle held in a final field. Each replacement is an instance of that class around a target
 * handle.
 */
public final class FunctionalFactory {

    /**
     * Descriptor used both for the target field's type and as the owner of the generated methods'
     * invoke calls.
     */
    private static final ClassDesc HANDLE = ClassDesc.of("java.lang.invoke.MethodHandle");

    private final MethodType instantiatedType;
    private final MethodHandle impl;
    /**
     * The generated constructor, adapted to (MethodHandle)Object so that replacement can call it
     * with invokeExact.
     */
    private final MethodHandle constructor;
    /**
     * instantiatedType with Object prepended; every target is adapted to this shape, and its first
     * parameter receives the function instance.
     */
    private final MethodType own;

    /**
     * Takes the arguments of a {@code LambdaMetafactory} creation, with its marker interfaces and
     * bridges; serializable creations are refused.
     */
    public FunctionalFactory(
            MethodHandles.Lookup caller,
            Class<?> functionalInterface,
            String methodName,
            MethodType samType,
            MethodType instantiatedType,
            MethodHandle impl,
            Object[] options)
            throws ReflectiveOperationException {
        if (!functionalInterface.isInterface()) {
            throw new IllegalArgumentException(
                    "the created function is not an interface: " + functionalInterface.getName());
        }
        // The arities must agree because every generated method forwards its parameters one for
        // one to the same target.
        if (samType.parameterCount() != instantiatedType.parameterCount()) {
            throw new IllegalArgumentException(
                    "the function's SAM and instantiated signatures have different arities");
        }
        this.instantiatedType = instantiatedType;
        this.impl = impl;

        // Insertion-ordered sets keep the created interface and the SAM signature first. A marker
        // or bridge that repeats one of them folds into a single entry, so no method is generated
        // twice.
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        interfaces.add(functionalInterface);
        Set<MethodType> methods = new LinkedHashSet<>();
        methods.add(samType);
        int cursor = 0;
        // The options follow altMetafactory's layout: flags, then a marker count and the markers
        // if FLAG_MARKERS is set, then a bridge count and the bridge types if FLAG_BRIDGES is set.
        // An empty array means a plain metafactory creation. For example, {MARKERS|BRIDGES, 1,
        // M.class, 1, t} leaves cursor at 5, which equals the array's length.
        int flags = options.length == 0 ? 0 : (int) options[cursor++];
        if ((flags & ~(LambdaMetafactory.FLAG_MARKERS | LambdaMetafactory.FLAG_BRIDGES
                        | LambdaMetafactory.FLAG_SERIALIZABLE))
                != 0) {
            throw new IllegalArgumentException("Unknown creation flags: " + flags);
        }
        // The generated class has no serialization support, so serializable creations are refused
        // here, as they are in refusal.
        if ((flags & LambdaMetafactory.FLAG_SERIALIZABLE) != 0) {
            throw new IllegalArgumentException(
                    "a serializable function's SerializedLambda protocol cannot be preserved");
        }
        if ((flags & LambdaMetafactory.FLAG_MARKERS) != 0) {
            int count = (int) options[cursor++];
            for (int i = 0; i < count; i++) {
                interfaces.add((Class<?>) options[cursor++]);
            }
        }
        if ((flags & LambdaMetafactory.FLAG_BRIDGES) != 0) {
            int count = (int) options[cursor++];
            for (int i = 0; i < count; i++) {
                methods.add((MethodType) options[cursor++]);
            }
        }
        // Options left over after the counted entries mean the layout was not understood. An array
        // shorter than its counts fails earlier, with an index exception.
        if (cursor != options.length) {
            throw new IllegalArgumentException("Unexpected creation bootstrap arguments");
        }
        // Markers are checked too, so no instance ever claims Serializable through an extra
        // interface.
        for (Class<?> type : interfaces) {
            if (!type.isInterface() || Serializable.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException(
                        "a created function must implement non-serializable interfaces: "
                                + type.getName());
            }
        }
        // Each bridge must take as many parameters as the SAM, since every generated method
        // forwards to the same target with the same count.
        for (MethodType type : methods) {
            if (type.parameterCount() != samType.parameterCount()) {
                throw new IllegalArgumentException("a bridge has another arity: " + type);
            }
        }
        // The hidden class must live in the caller's package. The name is only a base, because
        // defineHiddenClass appends a unique suffix, so every factory can reuse it.
        String packageName = caller.lookupClass().getPackageName();
        ClassDesc self =
                ClassDesc.of((packageName.isEmpty() ? "" : packageName + ".") + "WeaveFunction");
        List<ClassDesc> implemented =
                new ArrayList<>();
        for (Class<?> type : interfaces) {
            implemented.add(ClassDesc.ofDescriptor(type.descriptorString()));
        }

        byte[] bytes =
                ClassFile.of()
                        .build(
                                self,
                                builder -> {
                                    builder.withFlags(
                                            AccessFlag.FINAL,
                                            AccessFlag.SUPER,
                                            AccessFlag.SYNTHETIC);
                                    builder.withSuperclass(ConstantDescs.CD_Object);
                                    builder.withInterfaceSymbols(implemented);
                                    // The only state of an instance: the handle it forwards to,
                                    // set once by the constructor.
                                    builder.withField(
                                            "target", HANDLE, Modifier.PRIVATE | Modifier.FINAL);
                                    builder.withMethodBody(
                                            "<init>",
                                            MethodTypeDesc.of(ConstantDescs.CD_void, HANDLE),
                                            Modifier.PUBLIC,
                                            code -> {
                                                // Runs Object's constructor on slot 0, then stores
                                                // the handle from slot 1 into target.
                                                code.aload(0)
                                                        .invokespecial(
                                                                ConstantDescs.CD_Object,
                                                                "<init>",
                                                                MethodTypeDesc.of(
                                                                        ConstantDescs.CD_void))
                                                        .aload(0)
                                                        .aload(1)
                                                        .putfield(self, "target", HANDLE)
                                                        .return_();
                                            });
                                    // One method is generated for each distinct signature. Only
                                    // the SAM signature is a plain method; every other signature
                                    // is marked bridge and synthetic.
                                    for (MethodType type : methods) {
                                        MethodTypeDesc descriptor =
                                                MethodTypeDesc.ofDescriptor(type.descriptorString());
                                        int methodFlags =
                                                Modifier.PUBLIC;
                                        if (!type.equals(samType)) {
                                            methodFlags |=
                                                    AccessFlag.BRIDGE.mask() | AccessFlag.SYNTHETIC.mask();
                                        }
                                        builder.withMethodBody(
                                                methodName,
                                                descriptor,
                                                methodFlags,
                                                code -> {
                                                    // Pushes the target, then this as the handle's first
                                                    // argument, matching the leading Object in own.
                                                    code.aload(0).getfield(self, "target", HANDLE);
                                                    code.aload(0);
                                                    // Slot 0 holds this, and long and double take two
                                                    // slots each. For (long, String), the long loads
                                                    // from slot 1 and the String from slot 3.
                                                    int local = 1;
                                                    for (ClassDesc parameter :
                                                            descriptor.parameterList()) {
                                                        // asLoadable widens boolean, byte, char and short to
                                                        // int, the kind the JVM loads them as.
                                                        TypeKind kind = TypeKind.from(parameter);
                                                        code.loadLocal(kind.asLoadable(), local);
                                                        local += kind.slotSize();
                                                    }
                                                    // invoke, not invokeExact, adapts the call from this
                                                    // method's descriptor to the target's type. This
                                                    // lets bridges with other parameter or return types
                                                    // reach the one target.
                                                    code.invokevirtual(
                                                            HANDLE,
                                                            "invoke",
                                                            descriptor.insertParameterTypes(
                                                                    0, ConstantDescs.CD_Object));
                                                    if (descriptor.returnType().equals(
                                                            ConstantDescs.CD_void)) {
                                                        code.return_();
                                                    } else {
                                                        // The return kind is widened the same way, so a
                                                        // boolean result returns through ireturn.
                                                        code.return_(
                                                                TypeKind.from(
                                                                                descriptor
                                                                                        .returnType())
                                                                        .asLoadable());
                                                    }
                                                });
                                    }
                                });
        // Defined already initialized, as a nestmate of the caller; its lookup is then used to
        // find the constructor.
        MethodHandles.Lookup defined =
                caller.defineHiddenClass(bytes, true, MethodHandles.Lookup.ClassOption.NESTMATE);
        constructor =
                defined.findConstructor(
                                defined.lookupClass(),
                                MethodType.methodType(void.class, MethodHandle.class))
                        .asType(MethodType.methodType(Object.class, MethodHandle.class));
        own = instantiatedType.insertParameterTypes(0, Object.class);
    }

    /**
     * Answers null for a metafactory or altMetafactory creation that can be replaced, otherwise
     * the reason it cannot. It reads only the instruction's constant bootstrap arguments, so it
     * can run before any linking.
     */
    public static String refusal(InvokeDynamicInstruction instruction) {
        DirectMethodHandleDesc bootstrap = instruction.bootstrapMethod();
        List<ConstantDesc> arguments = instruction.bootstrapArgs();
        if (!bootstrap.owner().descriptorString()
                        .equals("Ljava/lang/invoke/LambdaMetafactory;")
                || !(bootstrap.methodName().equals("metafactory")
                        || bootstrap.methodName().equals("altMetafactory"))) {
            return "the instruction is not a LambdaMetafactory creation";
        }
        // Both bootstraps carry the SAM type at argument 0 and the instantiated type at argument
        // 2, with the implementation handle between them.
        if (arguments.size() < 3 || !(arguments.get(0) instanceof MethodTypeDesc sam)
                || !(arguments.get(2) instanceof MethodTypeDesc instantiated)
                || sam.parameterCount() != instantiated.parameterCount()) {
            return "the creation has no compatible SAM and instantiated signatures";
        }
        // Only altMetafactory carries flags, at argument 3. Markers and bridges are not inspected
        // here, so the constructor may still refuse a creation this method accepts.
        if (bootstrap.methodName().equals("altMetafactory")) {
            if (arguments.size() < 4
                    || !(arguments.get(3) instanceof Integer flags)) {
                return "the creation has no altMetafactory flags";
            }
            if ((flags & LambdaMetafactory.FLAG_SERIALIZABLE) != 0) {
                return "a serializable function's SerializedLambda protocol cannot be preserved";
            }
        }
        return null;
    }

    public MethodType instantiatedType() {
        return instantiatedType;
    }

    public MethodHandle impl() {
        return impl;
    }

    /** Wraps {@code target} in a new instance of the generated class. */
    public Object replacement(MethodHandle target) throws Throwable {
        // asFixedArity keeps a varargs target from collecting trailing arguments. asType then
        // adapts the target to own and throws WrongMethodTypeException if the types cannot be
        // converted.
        return (Object) constructor.invokeExact(target.asFixedArity().asType(own));
    }
}
