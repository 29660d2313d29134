// Part of the launcher stand-in (Fabric Loader is not served): the game class loader.
package dev.marrow.stubs.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.util.List;
import java.util.function.BiFunction;
import java.util.jar.Manifest;

/**
 * Loads the game, the mods and whatever {@code addToClassPath} adds, child-first, and passes each class
 * through the mixin transformer once one is set. The loader's own libraries (this launcher, the loader
 * API, Mixin, Kotlin, the JDK) come from the parent, and names it does not hold are asked of the parent.
 */
final class GameClassLoader extends URLClassLoader {
    private static final List<String> PARENT_FIRST = List.of(
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "kotlin.", "kotlinx.", "org.spongepowered.",
        "com.llamalad7.", "org.objectweb.asm.", "com.google.", "org.slf4j.", "org.jetbrains.annotations.",
        "it.unimi.dsi.", "net.fabricmc.loader.", "net.fabricmc.api.", "dev.marrow.stubs.launcher.");

    static {
        registerAsParallelCapable();
    }

    private volatile BiFunction<String, byte[], byte[]> transformer;

    GameClassLoader(ClassLoader parent) {
        super("game", new URL[0], parent);
    }

    void add(Path path) {
        try {
            addURL(path.toUri().toURL());
        } catch (IOException failure) {
            throw new IllegalArgumentException(path.toString(), failure);
        }
    }

    void transformer(BiFunction<String, byte[], byte[]> value) {
        transformer = value;
    }

    byte[] classBytes(String name) throws IOException {
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    /** The jar or folder a class comes from, as its code source names it. */
    private CodeSource codeSource(String name) throws IOException {
        URL url = findResource(name.replace('.', '/') + ".class");
        String spec = url.toString();
        if (spec.startsWith("jar:")) {
            url = URI.create(spec.substring(4, spec.indexOf("!/"))).toURL();
        }
        return new CodeSource(url, (Certificate[]) null);
    }

    /** Defines a class's package from the manifest of the jar it comes from, as the loader's game class loader does. */
    private void definePackageOf(String name, URL source) throws IOException {
        int dot = name.lastIndexOf('.');
        if (dot < 0 || getDefinedPackage(name.substring(0, dot)) != null) {
            return;
        }
        String packageName = name.substring(0, dot);
        URL url = findResource(name.replace('.', '/') + ".class");
        Manifest manifest = url.openConnection() instanceof JarURLConnection jar ? jar.getManifest() : null;
        try {
            if (manifest != null) {
                definePackage(packageName, manifest, source);
            } else {
                definePackage(packageName, null, null, null, null, null, null, null);
            }
        } catch (IllegalArgumentException definedMeanwhile) {
            // another thread defined it first
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                boolean parentFirst = PARENT_FIRST.stream().anyMatch(name::startsWith);
                if (!parentFirst) {
                    try {
                        loaded = findClass(name);
                    } catch (ClassNotFoundException notHere) {
                        loaded = null;
                    }
                }
                if (loaded == null) {
                    loaded = getParent().loadClass(name);
                }
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes;
        try {
            bytes = classBytes(name);
        } catch (IOException failure) {
            throw new ClassNotFoundException(name, failure);
        }
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        BiFunction<String, byte[], byte[]> current = transformer;
        if (current != null) {
            bytes = current.apply(name, bytes);
        }
        try {
            CodeSource source = codeSource(name);
            definePackageOf(name, source.getLocation());
            return defineClass(name, bytes, 0, bytes.length, source);
        } catch (IOException failure) {
            throw new ClassNotFoundException(name, failure);
        }
    }

    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }
}
