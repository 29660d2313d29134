package dev.marrow.weave.bootstrap;

import static java.lang.classfile.ClassFile.ACC_FINAL;
import static java.lang.classfile.ClassFile.ACC_MODULE;
import static java.lang.classfile.ClassFile.ACC_PRIVATE;
import static java.lang.classfile.ClassFile.ACC_PROTECTED;
import static java.lang.classfile.ClassFile.ACC_PUBLIC;

import java.lang.classfile.AccessFlags;
import java.lang.classfile.Attributes;
import java.lang.classfile.ClassFile;
import java.lang.classfile.FieldModel;
import java.lang.classfile.MethodModel;
import java.lang.classfile.attribute.InnerClassInfo;
import java.lang.classfile.attribute.InnerClassesAttribute;
import java.util.function.Predicate;

/**
 * Widens access flags ({@code private}/{@code protected}/package-private ->
 * {@code public}) on classes, methods, and fields of a class file.
 *
 * <p>It uses only the JDK class-file API.
 */
public final class AccessFlagWidening {

    /**
     * Package-private has no bit of its own, so clearing these two and setting public covers all
     * three.
     */
    private static final int MEMBER_ACCESS_MASK = ACC_PRIVATE | ACC_PROTECTED;

    private AccessFlagWidening() {}

    /**
     * Widens access flags on a class file, including every nested class entry.
     *
     * @param classBytes the class file bytes
     * @return the widened class file bytes
     */
    public static byte[] widenAll(byte[] classBytes) {
        // Always false, so every InnerClasses entry is widened unless the class itself is sealed.
        return widenAll(classBytes, nested -> false);
    }

    /**
     * Widens access flags on the file. A module-info class is returned
     * untouched. For a sealed class the class flags and the
     * {@code InnerClasses} attribute are kept as they are; methods and fields
     * are still widened.
     *
     * @param classBytes        the class file bytes
     * @param sealedNestedClass selects nested classes (by internal name) whose
     *                          {@code InnerClasses} entry is kept unchanged
     * @return the widened class file bytes
     */
    public static byte[] widenAll(byte[] classBytes, Predicate<String> sealedNestedClass) {
        var classFile = ClassFile.of();
        var cm = classFile.parse(classBytes);
        // A module-info file comes back as the very same array, untransformed.
        if ((cm.flags().flagsMask() & ACC_MODULE) != 0) return classBytes;
        // Any PermittedSubclasses attribute marks the class as sealed.
        boolean sealed = cm.findAttribute(Attributes.permittedSubclasses()).isPresent();
        return classFile.transformClass(cm, (cb, ce) -> {
            switch (ce) {
                case AccessFlags af -> {
                    if (sealed) cb.with(af);
                    else cb.withFlags(widenedClassFlags(af.flagsMask()));
                }
                case MethodModel mm -> cb.transformMethod(mm, (mb, me) -> {
                    if (me instanceof AccessFlags af) mb.withFlags(widenedMethodFlags(af.flagsMask()));
                    else mb.with(me);
                });
                case FieldModel fm -> cb.transformField(fm, (fb, fe) -> {
                    if (fe instanceof AccessFlags af) fb.withFlags(widenedFieldFlags(af.flagsMask()));
                    else fb.with(fe);
                });
                case InnerClassesAttribute ica -> {
                    if (sealed) {
                        cb.with(ica); // sealed class: keep the attribute as is
                    } else {
                        // Entries the predicate selects are copied unchanged; the rest get
                        // widenedMethodFlags, which clears private, protected and final and sets
                        // public.
                        cb.with(InnerClassesAttribute.of(ica.classes().stream()
                            .map(c -> sealedNestedClass.test(c.innerClass().asInternalName()) ? c
                                : InnerClassInfo.of(c.innerClass(), c.outerClass(),
                                    c.innerName(), widenedMethodFlags(c.flagsMask())))
                            .toList()));
                    }
                }
                // Every other element passes through unchanged.
                default -> cb.with(ce);
            }
        });
    }

    /**
     * Widens class flags: clears ACC_FINAL and sets ACC_PUBLIC.
     */
    public static int widenedClassFlags(int flags) {
        // & binds tighter than |, so this is (flags & ~ACC_FINAL) | ACC_PUBLIC; 0x0030 becomes
        // 0x0021.
        return flags & ~ACC_FINAL | ACC_PUBLIC;
    }

    /** Widens method access: private/protected/package-private → public, and clears final. */
    public static int widenedMethodFlags(int flags) {
        // Other bits such as static survive; private final 0x0012 becomes 0x0001.
        return (flags & ~(MEMBER_ACCESS_MASK | ACC_FINAL)) | ACC_PUBLIC;
    }

    /** Widens field access: private/protected/package-private → public. */
    public static int widenedFieldFlags(int flags) {
        // Unlike methods, final is kept: protected final 0x0014 becomes 0x0011.
        return (flags & ~MEMBER_ACCESS_MASK) | ACC_PUBLIC;
    }
}
