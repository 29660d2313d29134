// Stand-in for the game's Main (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.nbt.CompoundTag;

/**
 * The game's main loop, played on a console: the player types what they would click. It ticks
 * twenty times a second and takes one command at a time (see {@link #HELP}).
 */
public final class Main {
    private static final String HELP = "commands: screen | press <n> | esc | servers | add <name> <address> | "
        + "edit <name> <address> | connect <address or saved name> | disconnect | registry block|item <namespace> | "
        + "tags block|item | tabs | packs | texture <id> | quit";

    private Main() {
    }

    /** Starts the client in {@code gameDir}; {@code clientEntrypoints} runs the mods' client entrypoints once the client exists. */
    public static void run(Path gameDir, String quickPlayMultiplayer, Runnable clientEntrypoints) {
        GameConfig.QuickPlayVariant quickPlay = quickPlayMultiplayer == null
            ? new GameConfig.QuickPlayDisabled()
            : new GameConfig.QuickPlayMultiplayerData(quickPlayMultiplayer);
        Minecraft minecraft = new Minecraft(new GameConfig(gameDir, new GameConfig.QuickPlayData(null, quickPlay)));
        clientEntrypoints.run();
        minecraft.reloadResourcePacks();
        minecraft.gui.setScreen(new TitleScreen());
        System.out.println("[game] " + HELP);

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    input.add(line);
                }
            } catch (Exception ignored) {
                // end of input
            }
            input.add("quit");
        }, "console");
        reader.setDaemon(true);
        reader.start();

        // This stub draws no frames and ticks once per console poll, waiting up to 50 ms for a
        // line, so it stays near twenty ticks a second only while no input arrives, since each
        // line ends the wait early; the game renders frames continuously and schedules its ticks
        // from a timer between them.
        while (minecraft.isRunning()) {
            minecraft.tick();
            String line;
            try {
                line = input.poll(50, TimeUnit.MILLISECONDS);
            } catch (InterruptedException interrupted) {
                break;
            }
            if (line != null && !line.isBlank()) {
                System.out.println("> " + line.trim());
                try {
                    command(minecraft, line.trim());
                } catch (RuntimeException failure) {
                    System.out.println("[game] " + failure);
                }
            }
        }
        minecraft.destroy();
    }

    /**
     * The game has no such commands: each word here replaces a click or keypress on the current
     * screen, or dumps registries, tags, creative tabs, packs and texture pixels to the console.
     */
    private static void command(Minecraft minecraft, String line) {
        String[] words = line.split("\\s+", 3);
        Screen screen = minecraft.gui.screen();
        switch (words[0]) {
            case "screen" -> show(minecraft);
            case "press" -> {
                List<AbstractWidget> widgets = screen == null ? List.of() : screen.widgets();
                int index = Integer.parseInt(words[1]) - 1;
                if (index < 0 || index >= widgets.size()) {
                    System.out.println("[game] no button " + words[1]);
                } else {
                    System.out.println("[game] pressed " + widgets.get(index).getMessage().getString());
                    widgets.get(index).onPress();
                }
            }
            case "esc" -> {
                if (screen != null && screen.shouldCloseOnEsc()) {
                    screen.onClose();
                }
            }
            case "servers" -> {
                List<CompoundTag> saved = ServerList.readTags(minecraft.gameDirectory.resolve("servers.dat"));
                System.out.println("[game] servers.dat: " + saved.size() + " entries");
                for (CompoundTag tag : saved) {
                    System.out.println("[game]   " + tag);
                }
            }
            case "add" -> {
                ServerList list = new ServerList(minecraft);
                list.load();
                list.add(new ServerData(words[1], words[2], ServerData.Type.OTHER), false);
                list.save();
                System.out.println("[game] added " + words[1] + " (" + words[2] + ")");
                if (screen instanceof JoinMultiplayerScreen) {
                    minecraft.gui.setScreen(new JoinMultiplayerScreen(new TitleScreen()));
                }
            }
            case "connect" -> {
                ServerList list = new ServerList(minecraft);
                list.load();
                ServerData data = null;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).name.equals(words[1]) || list.get(i).ip.equals(words[1])) {
                        data = list.get(i);
                    }
                }
                if (data == null) {
                    data = new ServerData("Minecraft Server", words[1], ServerData.Type.OTHER);
                }
                Screen parent = screen instanceof JoinMultiplayerScreen ? screen : new JoinMultiplayerScreen(new TitleScreen());
                ConnectScreen.startConnecting(parent, minecraft, ServerAddress.parseString(data.ip), data, false, null);
            }
            case "edit" -> {
                // What the server list's Edit Server screen does: the entry takes the new address and the list is saved.
                ServerList list = new ServerList(minecraft);
                list.load();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).name.equals(words[1])) {
                        list.get(i).ip = words[2];
                    }
                }
                list.save();
                System.out.println("[game] edited " + words[1] + " (" + words[2] + ")");
            }
            case "registry" -> {
                net.minecraft.core.MappedRegistry<?> registry = words[1].equals("block")
                    ? net.minecraft.core.registries.BuiltInRegistries.BLOCK : net.minecraft.core.registries.BuiltInRegistries.ITEM;
                System.out.println("[game] " + words[1] + " registry: " + registry.size() + " entries");
                registry.listElements().filter(holder -> holder.key().identifier().getNamespace().equals(words[2])).forEach(holder ->
                    System.out.println("[game]   " + holder.key().identifier() + " #" + idOf(registry, holder.value()) + " \"" + net.minecraft.network.chat.Component.translatable(
                        words[1] + "." + holder.key().identifier().getNamespace() + "." + holder.key().identifier().getPath()).getString() + "\""));
            }
            case "tags" -> {
                net.minecraft.core.MappedRegistry<?> registry = words.length > 1 && words[1].equals("block")
                    ? net.minecraft.core.registries.BuiltInRegistries.BLOCK : net.minecraft.core.registries.BuiltInRegistries.ITEM;
                List<String> tags = new java.util.ArrayList<>();
                registry.getTags().forEach(named -> tags.add("#" + named.key().location() + " " + named.stream()
                    .map(holder -> String.valueOf(idOfHolder(registry, holder))).sorted().toList()));
                System.out.println("[game] " + (words.length > 1 ? words[1] : "item") + " tags: " + tags.stream().sorted().toList());
            }
            case "tabs" -> {
                // As opening the creative inventory does: the tabs rebuild when their cached parameters were dropped.
                net.minecraft.world.item.CreativeModeTabs.tryRebuildTabContents(null, false);
                for (net.minecraft.world.item.CreativeModeTab tab : net.minecraft.world.item.CreativeModeTabs.allTabs()) {
                    System.out.println("[game] tab " + net.minecraft.core.registries.BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab) + ": "
                        + tab.getDisplayItems().stream().map(stack -> String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()))).toList());
                }
                System.out.println("[game] tabs end");
            }
            case "packs" -> {
                System.out.println("[game] resource packs on: " + minecraft.getResourcePackRepository().getSelectedIds());
                List<String> data = new java.util.ArrayList<>();
                new net.fabricmc.fabric.impl.resource.pack.ModResourcePackCreator(net.minecraft.server.packs.PackType.SERVER_DATA)
                    .loadPacks(pack -> data.add(pack.getId()));
                System.out.println("[game] data packs found: " + data);
            }
            case "texture" -> {
                var texture = minecraft.textureManager.getTexture(net.minecraft.resources.Identifier.parse(words[1]));
                if (texture instanceof net.minecraft.client.renderer.texture.DynamicTexture dynamic) {
                    var pixels = dynamic.getPixels();
                    StringBuilder row = new StringBuilder();
                    for (int x = 0; x < pixels.getWidth(); x++) {
                        row.append(String.format(" %08x", pixels.getPixel(x, 0)));
                    }
                    System.out.println("[game] texture " + words[1] + " " + pixels.getWidth() + "x" + pixels.getHeight()
                        + ", uploads " + dynamic.uploads() + ", first row:" + row);
                } else {
                    System.out.println("[game] texture " + words[1] + ": " + texture);
                }
            }
            case "disconnect" -> minecraft.disconnect(new JoinMultiplayerScreen(new TitleScreen()), false);
            case "quit" -> minecraft.stop();
            default -> System.out.println("[game] " + HELP);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int idOf(net.minecraft.core.MappedRegistry registry, Object value) {
        return registry.getId(value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object idOfHolder(net.minecraft.core.MappedRegistry registry, net.minecraft.core.Holder holder) {
        return registry.getKey(holder.value());
    }

    /**
     * Screens are not drawn to a window in this stub: the text a screen extracts and its widget
     * labels are printed instead, numbered for the press command.
     */
    private static void show(Minecraft minecraft) {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            System.out.println("[screen] (none: in game" + (minecraft.level != null ? ", level loaded" : "") + ")");
            return;
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(Gui.WIDTH, Gui.HEIGHT);
        screen.extractFrame(graphics);
        // A screen that draws its own title (an empty title Component, as the trust screen has) shows it in its lines.
        String title = screen.getTitle().getString();
        if (!title.isEmpty()) {
            System.out.println("[screen] " + title);
        }
        for (String text : graphics.lines()) {
            System.out.println("[screen]   " + text);
        }
        List<AbstractWidget> widgets = screen.widgets();
        for (int i = 0; i < widgets.size(); i++) {
            System.out.println("[screen]   (" + (i + 1) + ") " + widgets.get(i).getMessage().getString());
        }
    }
}
