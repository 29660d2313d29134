// Stand-in for the game's FilePackResources (not served here): only the members this project uses, state kept for real.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack read from a zip (or jar) file. */
public class FilePackResources implements PackResources {
    private final PackLocationInfo location;
    private final ZipFile zip;

    FilePackResources(PackLocationInfo location, ZipFile zip) {
        this.location = location;
        this.zip = zip;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        ZipEntry entry = zip.getEntry(type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath());
        return entry == null ? null : () -> zip.getInputStream(entry);
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new HashSet<>();
        String prefix = type.getDirectory() + "/";
        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
            String name = entries.nextElement().getName();
            if (name.startsWith(prefix)) {
                String rest = name.substring(prefix.length());
                int slash = rest.indexOf('/');
                if (slash > 0) {
                    namespaces.add(rest.substring(0, slash));
                }
            }
        }
        return namespaces;
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public void close() {
        try {
            zip.close();
        } catch (IOException ignored) {
            // closing only
        }
    }

    public static class FileResourcesSupplier implements Pack.ResourcesSupplier {
        private final Path content;

        public FileResourcesSupplier(Path content) {
            this.content = content;
        }

        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            try {
                return new FilePackResources(location, new ZipFile(content.toFile()));
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }

        @Override
        public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
            return openPrimary(location);
        }
    }
}
