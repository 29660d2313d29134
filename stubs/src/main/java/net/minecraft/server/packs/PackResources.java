// Stand-in for the game's PackResources (not served here): only the members this project uses, state kept for real.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    IoSupplier<InputStream> getResource(PackType type, Identifier location);

    Set<String> getNamespaces(PackType type);

    PackLocationInfo location();

    @Override
    void close();

    IoSupplier<InputStream> getRootResource(String... path);

    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    <T> T getMetadataSection(net.minecraft.server.packs.metadata.MetadataSectionType<T> type);

    interface ResourceOutput extends java.util.function.BiConsumer<Identifier, IoSupplier<InputStream>> {
    }
}
