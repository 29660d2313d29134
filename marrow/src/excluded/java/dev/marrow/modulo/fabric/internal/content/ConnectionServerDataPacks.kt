/*
 * Manages one connection's synthetic server data packs, counting leases on their snapshot paths
 * through SnapshotRetirement. publish retains each snapshot, builds a top-positioned Pack over it
 * and inserts a Publication into a lock-free list sorted by layer, then sequence. appendTo hands
 * every pack of every listed publication to a consumer while discovery is on. revoke and
 * stopDiscovery drop publications, release their leases and drain retirement. Each reader opened
 * from a pack takes its own lease and releases it on close, so a snapshot can outlive its
 * publication's revocation.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.fabric.internal.activation.ContentMounter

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

import org.slf4j.LoggerFactory

/**
 * Connection-scoped server data packs built from prepared content snapshots.
 *
 * Each publication turns its snapshots into regular [Pack]s placed at the top of the pack order.
 * Publications are ordered by layer, then by publication sequence. Revoking a publication removes
 * its packs and releases its snapshot leases; readers opened from a pack hold their own lease
 * until closed.
 */
internal class ConnectionServerDataPacks(
  private val connection: Long,
) {
  /**
   * Once stopDiscovery sets this false it never returns to true; volatile so appendTo on another
   * thread sees the change.
   */
  @Volatile private var discoverable = true

  /**
   * The first publish gets sequence 1; the value feeds both the pack id and the ordering.
   */
  private val sequences = AtomicLong()
  /**
   * Held as an immutable list replaced atomically, so appendTo iterates a stable snapshot while
   * publish or revoke swap in a new list.
   */
  private val published =
    AtomicReference<List<Publication>>(emptyList())

  /**
   * Ordinal order sorts NETWORK publications before BACKEND ones.
   */
  enum class Layer { NETWORK, BACKEND }

  inner class Publication(
    internal val layer: Layer,
    internal val sequence: Long,
    internal val packs: List<Pack>,
    private val snapshots: List<Path>,
  ) {
    private val revoked = AtomicBoolean()

    fun revoke() {
      // Makes revoke idempotent: a second call returns before releasing the snapshots again.
      if (!revoked.compareAndSet(false, true)) {
        return
      }

      // Filters by identity; after stopDiscovery has emptied the list this changes nothing, but
      // the releases below still run.
      published.updateAndGet { list ->
        list.filterNot { it === this }
      }

      for (snapshot in snapshots) {
        SnapshotRetirement.release(snapshot)
      }
      SnapshotRetirement.drain()
    }
  }

  fun publish(layer: Layer, packs: List<PreparedFabricPack>): Publication? {
    // An empty request returns null without consuming a sequence number.
    if (packs.isEmpty()) {
      return null
    }

    val sequence = sequences.incrementAndGet()
    val built = ArrayList<Pack>(packs.size)
    val snapshots = ArrayList<Path>(packs.size)

    for (pack in packs) {
      // With connection 7, sequence 3 and pack.id "a/b/core", the id becomes
      // "modulo/data/7/3/core".
      val id =
        "modulo/data/$connection/$sequence/${pack.id.substringAfterLast('/')}"

      // Retained before the pack is built so the failure path below can release it together with
      // earlier ones.
      SnapshotRetirement.retain(pack.snapshotPath)
      snapshots += pack.snapshotPath

      val built0 =
        Pack.readMetaAndCreate(
          PackLocationInfo(
            id,
            Component.literal(pack.id),
            PackSource.SERVER,
            Optional.empty(),
          ),
          LeasedResources(pack.snapshotPath),
          PackType.SERVER_DATA,
          PackSelectionConfig(
            true,
            Pack.Position.TOP,
            true,
          ),
        )

      if (built0 == null) {
        // Releases every snapshot retained so far in this call, the current one included, before
        // failing.
        for (retained in snapshots) {
          SnapshotRetirement.release(retained)
        }
        throw ContentMounter.ContentStageException(
          "Synthetic pack ${pack.id} failed server-data metadata validation",
        )
      }

      SnapshotRetirement.retainUntilUnreachable(
        pack.snapshotPath,
        built0,
      )

      built += built0
    }

    val publication =
      Publication(layer, sequence, built, snapshots)

    // Adding NETWORK 2 to [BACKEND 1] yields [NETWORK 2, BACKEND 1], because layer is compared
    // before sequence.
    published.updateAndGet { current ->
      (current + publication).sortedWith(
        compareBy(
          { it.layer.ordinal },
          { it.sequence },
        ),
      )
    }

    return publication
  }

  fun appendTo(consumer: Consumer<Pack>) {
    if (!discoverable) {
      return
    }

    val snapshot = published.get()
    if (snapshot.isEmpty()) {
      return
    }

    // Consumers receive packs in layer order, then publication order, then the order they were
    // passed to publish.
    for (publication in snapshot) {
      for (pack in publication.packs) {
        consumer.accept(pack)
      }
    }
  }

  fun stopDiscovery() {
    if (!discoverable) {
      return
    }

    discoverable = false

    // getAndSet empties the list in one step, so later publications are the only ones that could
    // reappear, and appendTo already returns early.
    val allOfThem =
      published.getAndSet(emptyList())

    for (publication in allOfThem) {
      publication.revoke()
    }

    SnapshotRetirement.drain()
  }

  private class LeasedResources(
    private val snapshot: Path,
  ) : Pack.ResourcesSupplier {
    /**
     * Each open takes a fresh lease; the returned reader owns it until closed.
     */
    override fun openPrimary(
      location: PackLocationInfo,
    ): PackResources {
      val supplier =
        FilePackResources.FileResourcesSupplier(snapshot)

      return lease(
        supplier.openPrimary(location),
      )
    }

    override fun openFull(
      location: PackLocationInfo,
      metadata: Pack.Metadata,
    ): PackResources {
      val supplier =
        FilePackResources.FileResourcesSupplier(snapshot)

      return lease(
        supplier.openFull(location, metadata),
      )
    }

    private fun lease(
      delegate: PackResources,
    ): PackResources {
      SnapshotRetirement.retain(snapshot)
      return LeasedReader(delegate, snapshot)
    }
  }

  private class LeasedReader(
    private val delegate: PackResources,
    private val snapshot: Path,
  ) : PackResources {
    private val closed = AtomicBoolean()

    /**
     * The delegate is closed on every call, but the lease is released only once, even when
     * delegate.close throws.
     */
    override fun close() {
      try {
        delegate.close()
      } finally {
        if (closed.compareAndSet(false, true)) {
          SnapshotRetirement.release(snapshot)
        }
      }
    }

    override fun getRootResource(
      vararg segments: String,
    ): IoSupplier<InputStream>? {
      return delegate.getRootResource(*segments)
    }

    override fun getResource(
      type: PackType,
      id: Identifier,
    ): IoSupplier<InputStream>? {
      return delegate.getResource(type, id)
    }

    override fun listResources(
      type: PackType,
      namespace: String,
      directory: String,
      output: PackResources.ResourceOutput,
    ) {
      delegate.listResources(
        type,
        namespace,
        directory,
        output,
      )
    }

    override fun getNamespaces(
      type: PackType,
    ): Set<String> {
      return delegate.getNamespaces(type)
    }

    override fun <T : Any?> getMetadataSection(
      deserializer: MetadataSectionType<T>,
    ): T? {
      return delegate.getMetadataSection(deserializer)
    }

    override fun location(): PackLocationInfo {
      return delegate.location()
    }
  }

  private companion object {
    private val logger = LoggerFactory.getLogger("modulo")
  }
}
