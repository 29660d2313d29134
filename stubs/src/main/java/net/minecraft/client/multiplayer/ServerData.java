// Stand-in for the game's ServerData (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.multiplayer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public class ServerData {
    public String name;
    public String ip;
    public Component status;
    public Component motd;
    /**
     * These are fixed values in this stub; the game starts both from its current version
     * constants.
     */
    public Component version = Component.literal("26.2");
    public int protocol = 776;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public Type type() {
        return type;
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putString("name", name);
        tag.putString("ip", ip);
        return tag;
    }

    public static ServerData read(CompoundTag tag) {
        return new ServerData(tag.getString("name").orElse(""), tag.getString("ip").orElse(""), Type.OTHER);
    }

    public enum Type {
        LAN,
        REALM,
        OTHER
    }
}
