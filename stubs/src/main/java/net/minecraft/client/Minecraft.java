// Stand-in for the game's Minecraft (not served here): only the members this project uses, state kept for real.
package net.minecraft.client;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.impl.resource.pack.ModResourcePackCreator;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.GameConfig;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.ClientPackSource;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.IoSupplier;

/** The client: its task queue on the main thread, the open screen, the connection, the resource packs. */
public class Minecraft {
    private static Minecraft instance;

    public final Path gameDirectory;
    public final Gui gui;
    public final Font font = new Font();
    public final Options options = new Options();
    public final TextureManager textureManager = new TextureManager();
    public final Thread runningThread;
    public ClientLevel level;
    public ClientPacketListener connection;
    private final PackRepository resourcePackRepository;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public Minecraft(GameConfig config) {
        instance = this;
        this.gameDirectory = config.gameDirectory;
        this.runningThread = Thread.currentThread();
        this.gui = new Gui(this);
        this.resourcePackRepository = new PackRepository(new ClientPackSource(), new ModResourcePackCreator(PackType.CLIENT_RESOURCES));
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == runningThread;
    }

    public void execute(Runnable task) {
        if (isSameThread() && tasks.isEmpty()) {
            task.run();
        } else {
            tasks.add(task);
            LockSupport.unpark(runningThread);
        }
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        // Always queues the supplier, even on the client thread, and does not unpark that thread;
        // the game runs it at once when called on the client thread outside a running task, and
        // wakes the thread when it queues one.
        return CompletableFuture.supplyAsync(task, tasks::add);
    }

    public void executeBlocking(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            CompletableFuture.runAsync(task, tasks::add).join();
        }
    }

    public int getPendingTasksCount() {
        return tasks.size();
    }

    /** Runs queued tasks on the client thread until {@code done} holds. */
    public void managedBlock(BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            Runnable task = tasks.poll();
            if (task != null) {
                task.run();
            } else {
                LockSupport.parkNanos(1_000_000L);
            }
        }
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** One client tick: queued tasks, the screen, the connection in play, Fabric API's end-of-tick listeners, then a frame of toasts. */
    public void tick() {
        runAllTasks();
        Screen screen = gui.screen();
        if (screen != null) {
            screen.tick();
        }
        ClientPacketListener play = connection;
        if (play != null) {
            if (play.getConnection().isConnected()) {
                play.getConnection().tick();
            } else {
                play.getConnection().handleDisconnection();
            }
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        runAllTasks();
        gui.toastManager().render();
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    /** Reloads the client resource packs: the translations of every selected pack, top packs winning. */
    public CompletableFuture<Void> reloadResourcePacks() {
        resourcePackRepository.reload();
        Map<String, String> translations = new HashMap<>();
        for (Pack pack : resourcePackRepository.getSelectedPacks()) {
            try (PackResources resources = pack.open()) {
                for (String namespace : resources.getNamespaces(PackType.CLIENT_RESOURCES)) {
                    IoSupplier<InputStream> lang = resources.getResource(PackType.CLIENT_RESOURCES, Identifier.fromNamespaceAndPath(namespace, "lang/en_us.json"));
                    if (lang == null) {
                        continue;
                    }
                    try (InputStream in = lang.get(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        JsonObject object = new JsonParser().parse(reader).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                            translations.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
                System.out.println("[game] resource pack " + pack.getId() + " loaded");
            } catch (Exception failure) {
                System.out.println("[game] resource pack " + pack.getId() + " failed: " + failure);
            }
        }
        Language.inject(translations);
        // Returns an already completed future: only en_us translations are read, at once on the
        // calling thread, whereas the game reloads every kind of client resource in the background
        // and completes the future when that ends.
        return CompletableFuture.completedFuture(null);
    }

    /** Leaves the server (if any) and shows {@code next}. */
    public void disconnect(Screen next, boolean keepResourcePacks) {
        // keepResourcePacks is ignored here; the game uses it to decide whether to clean up the
        // downloaded server resource packs on disconnect.
        ClientPacketListener play = connection;
        if (play != null) {
            play.getConnection().disconnect(Component.translatable("multiplayer.status.quitting"));
            play.getConnection().handleDisconnection();
        }
        connection = null;
        level = null;
        gui.setScreen(next);
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Ends the client: Fabric API's stopping listeners, then the connection. */
    public void destroy() {
        System.out.println("[game] stopping");
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        ClientPacketListener play = connection;
        if (play != null) {
            play.getConnection().disconnect(Component.translatable("multiplayer.status.quitting"));
        }
        runAllTasks();
    }

    public final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher = new net.minecraft.client.renderer.entity.EntityRenderDispatcher();
    public final net.minecraft.client.renderer.LevelRenderer levelRenderer = new net.minecraft.client.renderer.LevelRenderer();
    public final net.minecraft.client.renderer.extract.LevelExtractor levelExtractor = new net.minecraft.client.renderer.extract.LevelExtractor();
    public final net.minecraft.client.renderer.GameRenderer gameRenderer = new net.minecraft.client.renderer.GameRenderer();
    public net.minecraft.world.phys.HitResult hitResult;
    public net.minecraft.world.entity.Entity crosshairPickEntity;
}
