// Stand-in for the game's ServerList (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.multiplayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

/** The saved servers, kept in {@code <gameDir>/servers.dat} as the tags {@link ServerData#write} gives. */
public class ServerList {
    private final Minecraft minecraft;
    private final List<ServerData> serverList = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private Path file() {
        return minecraft.gameDirectory.resolve("servers.dat");
    }

    public void load() {
        serverList.clear();
        for (CompoundTag tag : readTags(file())) {
            serverList.add(ServerData.read(tag));
        }
    }

    public void save() {
        List<CompoundTag> tags = new ArrayList<>();
        for (ServerData data : serverList) {
            tags.add(data.write());
        }
        try {
            Path temporary = Files.createTempFile(minecraft.gameDirectory, "servers", ".dat");
            try (OutputStream file = Files.newOutputStream(temporary); DataOutputStream out = new DataOutputStream(file)) {
                // This stub writes an entry count followed by the tags, a layout of its own rather
                // than the game's single compound holding a list of servers.
                out.writeInt(tags.size());
                for (CompoundTag tag : tags) {
                    tag.write(out);
                }
            }
            Files.move(temporary, file(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException failure) {
            System.out.println("[game] couldn't save the server list: " + failure);
        }
    }

    /** The tags as saved, for reading the file back. */
    public static List<CompoundTag> readTags(Path file) {
        List<CompoundTag> tags = new ArrayList<>();
        if (!Files.isRegularFile(file)) {
            return tags;
        }
        try (InputStream stream = Files.newInputStream(file); DataInputStream in = new DataInputStream(stream)) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                tags.add(CompoundTag.read(in));
            }
        } catch (IOException failure) {
            System.out.println("[game] couldn't load the server list: " + failure);
        }
        return tags;
    }

    public ServerData get(int index) {
        return serverList.get(index);
    }

    public ServerData get(String ip) {
        for (ServerData data : serverList) {
            if (data.ip.equals(ip)) {
                return data;
            }
        }
        return null;
    }

    /**
     * This stub ignores the hidden flag, so every entry goes into the visible list; the game keeps
     * hidden servers in a separate list.
     */
    public void add(ServerData data, boolean hidden) {
        serverList.add(data);
    }

    public void remove(ServerData data) {
        serverList.remove(data);
    }

    public int size() {
        return serverList.size();
    }

    /** Replaces the saved entry with the same address by {@code data} and saves. */
    public static void saveSingleServer(ServerData data) {
        ServerList list = new ServerList(Minecraft.getInstance());
        list.load();
        for (int i = 0; i < list.size(); i++) {
            ServerData saved = list.get(i);
            if (saved.name.equals(data.name) && saved.ip.equals(data.ip)) {
                list.serverList.set(i, data);
                list.save();
                break;
            }
        }
    }
}
