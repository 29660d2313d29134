/*
 * Turns batches of prepared packs into server-sourced Pack objects for one connection, groups each
 * batch as a Publication, and passes the packs of every live publication to a consumer through
 * appendTo until stopDiscovery runs. Snapshots are reference counted through SnapshotRetirement:
 * one retention per publication, released by revoke; one tied to the Pack object's reachability;
 * and one per opened reader, released when that reader closes.
 */
package dev.marrow.modulo.fabric.internal.content

import java.io.InputStream
import java.nio.file.Path
import java.util.Optional
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer

import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import net.minecraft.server.packs.FilePackResources
import net.minecraft.server.packs.PackLocationInfo
import net.minecraft.server.packs.PackResources
import net.minecraft.server.packs.PackSelectionConfig
import net.minecraft.server.packs.PackType
import net.minecraft.server.packs.metadata.MetadataSectionType
import net.minecraft.server.packs.repository.Pack
import net.minecraft.server.packs.repository.PackSource
import net.minecraft.server.packs.resources.IoSupplier

import org.slf4j.Logger
import org.slf4j.LoggerFactory

// One connection's Modulo data packs. Each publication holds server-sourced, required packs
// backed by prepared snapshots; stopping discovery hides them and revokes every publication.
internal class ConnectionServerDataPacks(private val connection: Long) {
    private companion object {
        val logger: Logger = LoggerFactory.getLogger("modulo")
    }

    // Copy-on-write publication list, kept in sequence order. Disconnect clears it atomically and
    // revokes the old list.
    private val published = AtomicReference<List<Publication>>(emptyList())
    /**
     * Counter for publication numbers, so the first publish gets 1; the number goes into each pack
     * id and orders the published list.
     */
    private val sequences = AtomicLong()

    /**
     * Volatile so appendTo on other threads sees the write from stopDiscovery; nothing here sets
     * it back to true.
     */
    @Volatile private var discoverable = true

    // Builds one pack per prepared package; returns null when there is nothing to publish.
    fun publish(packs: List<PreparedFabricPack>): Publication? {
        // An empty batch returns before a sequence number is taken or any snapshot is retained.
        if (packs.isEmpty()) return null
        val sequence = sequences.incrementAndGet()
        val built = ArrayList<Pack>(packs.size)
        val snapshots = ArrayList<Path>(packs.size)
        // Pack ids embed connection and sequence, so the same package published twice gets
        // distinct ids: connection 7, sequence 3 and package foo give modulo/data/7/3/foo.
        packs.forEach { prepared ->
            val id = "modulo/data/$connection/$sequence/${prepared.owner.packageId.value}"
            // One retention for the publication (released on revoke), one for as long as the pack
            // instance stays reachable.
            SnapshotRetirement.retain(prepared.snapshotPath)
            // Recorded so revoke releases exactly the retentions this publication took.
            snapshots.add(prepared.snapshotPath)
            val pack = Pack(
                PackLocationInfo(
                    id,
                    Component.literal(prepared.owner.packageId.value),
                    PackSource.SERVER,
                    Optional.empty(),
                ),
                LeasedResources(prepared.snapshotPath),
                syntheticPackMetadata(prepared.owner),
                PackSelectionConfig(true, Pack.Position.TOP, true),
            ).also { SnapshotRetirement.retainUntilUnreachable(prepared.snapshotPath, it) }
            built += pack
        }
        val publication = Publication(sequence, built, snapshots)
        // The lambda may rerun under contention, so it only builds a new list; sorting keeps order
        // when a later sequence commits first, so 5 landing before 4 still yields 4 then 5.
        published.updateAndGet { current -> (current + publication).sortedBy { it.sequence } }
        return publication
    }

    fun appendTo(consumer: Consumer<Pack>) {
        if (!discoverable) return
        // Reads the list once, so a concurrent publish or revoke cannot change what this pass
        // iterates.
        val snapshot = published.get()
        if (snapshot.isEmpty()) return
        snapshot.forEach { publication ->
            publication.packs.forEach(consumer::accept)
        }
    }

    fun stopDiscovery() {
        if (!discoverable) return
        discoverable = false
        // Swapping in the empty list first means each revoke finds nothing left to filter out, but
        // it still releases its snapshots.
        published.getAndSet(emptyList()).forEach(Publication::revoke)
        // Retire whatever snapshots the revoked publications released.
        SnapshotRetirement.drain()
    }

    inner class Publication(
        internal val sequence: Long,
        internal val packs: List<Pack>,
        private val snapshots: List<Path>,
    ) {
        private val revoked = AtomicBoolean()

        fun revoke() {
            // Only the first call gets past this check, so repeated or concurrent revokes never
            // release a snapshot twice.
            if (!revoked.compareAndSet(false, true)) return
            // Remove exactly this publication.
            published.updateAndGet { current -> current.filter { it !== this } }
            snapshots.forEach(SnapshotRetirement::release)
            // Drains at once, so released snapshots are retired without waiting for stopDiscovery.
            SnapshotRetirement.drain()
        }
    }

    // Opens the snapshot as a file pack and hands out readers that hold a lease on the snapshot
    // until they are closed.
    private class LeasedResources(
        private val snapshot: Path,
    ) : Pack.ResourcesSupplier {

        /**
         * Each open builds a fresh file supplier over the snapshot and wraps the result in its own
         * lease.
         */
        override fun openPrimary(location: PackLocationInfo): PackResources =
            lease(FilePackResources.FileResourcesSupplier(snapshot).openPrimary(location))

        override fun openFull(location: PackLocationInfo, metadata: Pack.Metadata): PackResources =
            lease(FilePackResources.FileResourcesSupplier(snapshot).openFull(location, metadata))

        private fun lease(delegate: PackResources): PackResources {
            // Retained before wrapping; the matching release happens when the LeasedReader closes.
            SnapshotRetirement.retain(snapshot)
            return LeasedReader(delegate, snapshot)
        }
    }

    private class LeasedReader(
        private val delegate: PackResources,
        private val snapshot: Path,
    ) : PackResources {
        private val closed = AtomicBoolean()
        override fun getRootResource(vararg path: String): IoSupplier<InputStream>? = delegate.getRootResource(*path)
        override fun getResource(type: PackType, location: Identifier): IoSupplier<InputStream>? =
            delegate.getResource(type, location)
        override fun listResources(type: PackType, namespace: String, directory: String, output: PackResources.ResourceOutput) =
            delegate.listResources(type, namespace, directory, output)
        override fun getNamespaces(type: PackType): Set<String> = delegate.getNamespaces(type)
        override fun <T> getMetadataSection(metadataSerializer: MetadataSectionType<T>): T? =
            delegate.getMetadataSection(metadataSerializer)
        override fun location(): PackLocationInfo = delegate.location()
        override fun close() {
            try {
                delegate.close()
            } finally {
                // Inside finally, so the lease is released even when the delegate's close throws,
                // and the flag keeps repeated closes from releasing it again.
                if (closed.compareAndSet(false, true)) SnapshotRetirement.release(snapshot)
            }
        }
    }
}
