// Stand-in for the game's CompoundTag (not served here): only the members this project uses, state kept for real.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** String and int entries by key, written as a small binary record. */
public class CompoundTag {
    private final Map<String, Object> entries = new LinkedHashMap<>();

    public void putString(String key, String value) {
        entries.put(key, value);
    }

    public void putInt(String key, int value) {
        entries.put(key, value);
    }

    public Optional<String> getString(String key) {
        return entries.get(key) instanceof String value ? Optional.of(value) : Optional.empty();
    }

    public Optional<Integer> getInt(String key) {
        return entries.get(key) instanceof Integer value ? Optional.of(value) : Optional.empty();
    }

    public Set<String> keySet() {
        return entries.keySet();
    }

    /**
     * The layout is an entry count, then for each entry the key, a type byte and the value, with
     * no closing byte; real NBT puts the type before the name and ends a compound with a zero
     * byte, so this output is not NBT.
     */
    public void write(DataOutput out) throws IOException {
        out.writeInt(entries.size());
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            out.writeUTF(entry.getKey());
            if (entry.getValue() instanceof Integer number) {
                out.writeByte(3);
                out.writeInt(number);
            } else {
                out.writeByte(8);
                out.writeUTF((String) entry.getValue());
            }
        }
    }

    public static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            tag.entries.put(key, in.readByte() == 3 ? (Object) in.readInt() : in.readUTF());
        }
        return tag;
    }

    @Override
    public String toString() {
        return entries.toString();
    }

    public static final com.mojang.serialization.Codec<CompoundTag> CODEC = com.mojang.serialization.Codec.of(
        tag -> new LinkedHashMap<>(tag.entries),
        tree -> {
            CompoundTag tag = new CompoundTag();
            tag.entries.putAll((Map<String, Object>) tree);
            return tag;
        });
}
