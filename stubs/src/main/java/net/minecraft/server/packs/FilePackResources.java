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
                    // Any top-level directory name is kept here, where the game's
                    // FilePackResources skips names that are not valid namespaces and logs a
                    // warning.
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
            // The metadata is ignored, so overlays are never applied; the game's supplier layers
            // each overlay directory listed in the metadata over the primary pack.
            return openPrimary(location);
        }
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        ZipEntry entry = zip.getEntry(String.join("/", path));
        return entry == null ? null : () -> zip.getInputStream(entry);
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        String prefix = type.getDirectory() + "/" + namespace + "/";
        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            if (!entry.isDirectory() && name.startsWith(prefix + path + "/")) {
                // A name with characters Identifier rejects throws here, where the game skips that
                // entry and logs a warning.
                output.accept(Identifier.fromNamespaceAndPath(namespace, name.substring(prefix.length())), () -> zip.getInputStream(entry));
            }
        }
    }

    @Override
    public <T> T getMetadataSection(net.minecraft.server.packs.metadata.MetadataSectionType<T> type) {
        ZipEntry entry = zip.getEntry("pack.mcmeta");
        if (entry == null) {
            return null;
        }
        try (java.io.Reader reader = new java.io.InputStreamReader(zip.getInputStream(entry), java.nio.charset.StandardCharsets.UTF_8)) {
            com.google.gson.JsonElement section = new com.google.gson.JsonParser().parse(reader).getAsJsonObject().get(type.name());
            return section == null ? null : type.parser().apply(section);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
