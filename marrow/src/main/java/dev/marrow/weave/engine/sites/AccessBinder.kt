/*
 * Turns each access description of a mounted module into a method handle, adapts it to the site's
 * descriptor, and registers the id-keyed map with AotAccess under the module's loader. bind drives
 * the loop. handle resolves class operations against the module loader, and looks up member
 * accesses on an owner loaded through the target loader with a private lookup. SAM bridges go to
 * bridge, which defines or finds a class in the owner and wraps an implementation method.
 * Reflective or linkage failures while binding a description become a WeaveMountException that
 * names it.
 */
package dev.marrow.weave.engine.sites

import dev.marrow.weave.bootstrap.AotAccess
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.util.Base64

/**
 * Binds a mounted module's [ModuleSites.access] to [MethodHandle]s and registers them with [AotAccess]
 * under the module's loader.
 *
 * Every handle is coerced with asType to the description's site signature.
 */
public object AccessBinder {
    /** Returns null when the module needs no access. */
    public fun bind(module: ModuleSites, targetLoader: ClassLoader?): AotAccess.Table? {
        // No table is registered for a module without accesses.
        if (module.access.isEmpty()) return null
        // Keeps description order; a repeated id replaces the earlier handle.
        val handles = LinkedHashMap<String, MethodHandle>()
        for (d in module.access) {
            handles[d.id] = try { handle(d, targetLoader, module.loader) }
            catch (e: ReflectiveOperationException) { throw WeaveMountException("Cannot bind $d", e) }
            catch (e: LinkageError) { throw WeaveMountException("Cannot bind $d", e) }
        }
        return AotAccess.register(module.loader, handles)
    }

    private val L = MethodHandles.lookup()

    private fun handle(d: AccessDescription, target: ClassLoader?, module: ClassLoader?): MethodHandle {
        val site = MethodType.fromMethodDescriptorString(d.site, module)
        // Class operations need no owner; their descriptor names the class itself.
        if (!d.kind.member && d.kind != AccessKind.SAM_BRIDGE) {
            val type = classOf(d.descriptor, module)
            return when (d.kind) {
                AccessKind.CAST -> CAST.bindTo(type).asType(site)
                AccessKind.INSTANCE_OF -> INSTANCE_OF.bindTo(type).asType(site)
                AccessKind.CLASS_LITERAL -> MethodHandles.constant(Class::class.java, type).asType(site)
                else -> { // NEW_ARRAY: strip `dimensions` levels off the array type, one size per level
                    // For descriptor "[[I" with dimensions 2, component becomes int, and
                    // Array.newInstance(int, [a, b]) yields int[a][b]; with dimensions 1 it yields
                    // int[a][].
                    var component = type
                    repeat(d.dimensions) { component = component.componentType }
                    NEW_ARRAY.bindTo(component).asCollector(IntArray::class.java, d.dimensions).asType(site)
                }
            }
        }
        // Loads without initializing, so the owner's static initializer does not run here.
        val owner = Class.forName(d.owner, false, target)
        val lookup = MethodHandles.privateLookupIn(owner, MethodHandles.lookup())
        if (d.kind == AccessKind.SAM_BRIDGE) return bridge(d.bridge ?: throw WeaveMountException("$d is a bridge without one"), lookup, module, site)
        // Relies on enum order: the four kinds up to PUT_STATIC are the field kinds.
        val field = d.kind <= AccessKind.PUT_STATIC
        val fieldType = if (field) classOf(d.descriptor, module) else null
        val methodType = if (!field) MethodType.fromMethodDescriptorString(d.descriptor, module) else null
        val handle = when (d.kind) {
            AccessKind.GET_FIELD -> lookup.findGetter(owner, d.name, fieldType)
            AccessKind.PUT_FIELD -> lookup.findSetter(owner, d.name, fieldType)
            AccessKind.GET_STATIC -> lookup.findStaticGetter(owner, d.name, fieldType)
            AccessKind.PUT_STATIC -> lookup.findStaticSetter(owner, d.name, fieldType)
            AccessKind.VIRTUAL -> lookup.findVirtual(owner, d.name, methodType)
            AccessKind.STATIC -> lookup.findStatic(owner, d.name, methodType)
            // Passing owner as the special caller gives invokespecial semantics, with no
            // overriding dispatch.
            AccessKind.SPECIAL -> lookup.findSpecial(owner, d.name, methodType, owner)
            else -> lookup.findConstructor(owner, methodType!!.changeReturnType(Void.TYPE))
        }
        // asFixedArity stops a varargs target from collecting trailing arguments during asType.
        return handle.asFixedArity().asType(site)
    }

    /**
     * Defines the bridge class in the host (or finds it if already defined) and returns a handle that constructs it
     * around the implementation, with the captured values collected into an Object[]. With no captures a single
     * instance is made up front and returned as a constant.
     */
    private fun bridge(b: BridgeDescription, host: MethodHandles.Lookup, module: ClassLoader?, site: MethodType): MethodHandle {
        // If the class is already defined in that loader, defineClass throws LinkageError, and the
        // existing class is found by name.
        val defined = try { host.defineClass(Base64.getDecoder().decode(b.encoded)) }
        catch (e: LinkageError) { host.findClass(b.className) }
        val implOwner = Class.forName(b.implOwner, false, module)
        val implDescriptor = MethodType.fromMethodDescriptorString(b.implDescriptor, module)
        val own = MethodHandles.privateLookupIn(implOwner, MethodHandles.lookup())
        // A virtual implementation takes its receiver as the first parameter, so the receiver
        // counts among the captures.
        val impl = if (b.implKind == "STATIC") own.findStatic(implOwner, b.implName, implDescriptor)
        else own.findVirtual(implOwner, b.implName, implDescriptor)
        // The site passes exactly the captured values and gets back a bridge instance.
        val captures = site.parameterCount()
        val erased = MethodType.fromMethodDescriptorString(b.methodDescriptor, module)
        val taken = impl.type()
        // move the leading captured parameters behind the remaining arguments
        val rotated = MethodType.methodType(taken.returnType(), taken.parameterList().drop(captures) + taken.parameterList().take(captures))
        // For impl (c0, c1, a0) with 2 captures, rotated is (a0, c0, c1) and perm is [1, 2, 0], so
        // impl gets c0, c1 and a0 in order. The spreader then packs c0 and c1 into a trailing
        // Object[].
        val perm = IntArray(taken.parameterCount()) { if (it < captures) rotated.parameterCount() - captures + it else it - captures }
        val spread = MethodHandles.permuteArguments(impl, rotated, *perm).asSpreader(Array<Any>::class.java, captures)
            .asType(erased.appendParameterTypes(Array<Any>::class.java))
        val constructor = host.findConstructor(defined, MethodType.methodType(Void.TYPE, MethodHandle::class.java, Array<Any>::class.java))
        // Without captures, one instance is built now with an empty array and is shared by every
        // call.
        if (captures == 0) return MethodHandles.constant(site.returnType(), constructor.invokeWithArguments(spread, NONE)).asType(site)
        return MethodHandles.insertArguments(constructor, 0, spread).asCollector(Array<Any>::class.java, captures).asType(site)
    }

    /**
     * Shared empty capture array for the no-capture case.
     */
    private val NONE = emptyArray<Any>()

    /**
     * Wrapping the descriptor as a return type resolves primitives and arrays too, for example "I"
     * to int.
     */
    private fun classOf(descriptor: String, loader: ClassLoader?): Class<*> =
        MethodType.fromMethodDescriptorString("()$descriptor", loader).returnType()

    /**
     * Bound to a class, each of these handles takes only the operand.
     */
    private val CAST = L.findVirtual(Class::class.java, "cast", MethodType.methodType(Any::class.java, Any::class.java))
    private val INSTANCE_OF = L.findVirtual(Class::class.java, "isInstance", MethodType.methodType(Boolean::class.javaPrimitiveType, Any::class.java))
    private val NEW_ARRAY = L.findStatic(java.lang.reflect.Array::class.java, "newInstance", MethodType.methodType(Any::class.java, Class::class.java, IntArray::class.java))
}
