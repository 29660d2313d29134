// Stand-in for the game's PackRepository (not served here): only the members this project uses, state kept for real.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The packs its sources offer; all of them are selected, top-positioned ones last. */
public class PackRepository {
    private final Set<RepositorySource> sources;
    private final Map<String, Pack> available = new LinkedHashMap<>();

    public PackRepository(RepositorySource... sources) {
        this.sources = new java.util.LinkedHashSet<>(List.of(sources));
    }

    public void reload() {
        available.clear();
        for (RepositorySource source : sources) {
            source.loadPacks(pack -> available.put(pack.getId(), pack));
        }
    }

    /**
     * Returns every available pack, bottom-positioned before top, regardless of addPack and
     * removePack; the game's repository returns only the selected packs, in selection order.
     */
    public List<Pack> getSelectedPacks() {
        List<Pack> selected = new ArrayList<>();
        for (Pack pack : available.values()) {
            if (pack.selectionConfig().defaultPosition() == Pack.Position.BOTTOM) {
                selected.add(pack);
            }
        }
        for (Pack pack : available.values()) {
            if (pack.selectionConfig().defaultPosition() == Pack.Position.TOP) {
                selected.add(pack);
            }
        }
        return selected;
    }

    private final Set<String> selectedIds = new java.util.LinkedHashSet<>();

    public boolean addPack(String id) {
        return available.containsKey(id) && selectedIds.add(id);
    }

    public boolean removePack(String id) {
        return selectedIds.remove(id);
    }

    public Set<String> getSelectedIds() {
        return Set.copyOf(selectedIds);
    }

    public Pack getPack(String id) {
        return available.get(id);
    }
}
