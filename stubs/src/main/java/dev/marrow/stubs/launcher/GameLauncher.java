// The launcher stand-in: it does Fabric Loader's part (not served) for one game directory and no more.
package dev.marrow.stubs.launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * {@code GameLauncher <gameDir>}: puts the jars of {@code <gameDir>/mods} and the stand-in game on a game
 * class loader, bootstraps Mixin with this launcher's service, reads each mod's {@code fabric.mod.json},
 * runs the {@code preLaunch} entrypoints and then the {@code client} entrypoints, and runs the stand-in
 * game's console until {@code quit} or the end of its input. The JVM then exits normally.
 */
public final class GameLauncher extends FabricLauncherBase implements FabricLoader {
    /** What this launcher provides to a mod's {@code depends}; Kotlin and its JSON library sit on its class path. */
    private static final Set<String> PROVIDED = Set.of("fabricloader", "minecraft", "java", "fabric-language-kotlin", "fabric-api");

    private static GameLauncher instance;

    private final Path gameDir;
    private final GameClassLoader gameLoader;

    private GameLauncher(Path gameDir) {
        this.gameDir = gameDir;
        this.gameLoader = new GameClassLoader(GameLauncher.class.getClassLoader());
    }

    public static FabricLoader loader() {
        return instance;
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public void addToClassPath(Path path, String... allowedPrefixes) {
        System.out.println("[launcher] game class path += " + path);
        gameLoader.add(path);
    }

    @Override
    public ClassLoader getTargetClassLoader() {
        return gameLoader;
    }

    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 1) {
            System.err.println("usage: GameLauncher <gameDir>");
            System.exit(2);
        }
        Path gameDir = Path.of(arguments[0]).toAbsolutePath().normalize();
        instance = new GameLauncher(gameDir);
        setLauncher(instance);
        instance.launch();
        System.exit(0);
    }

    private void launch() throws Exception {
        Files.createDirectories(gameDir.resolve("mods"));
        List<JsonObject> mods = new ArrayList<>();
        try (Stream<Path> files = Files.list(gameDir.resolve("mods"))) {
            for (Path jar : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                JsonObject mod = readModJson(jar);
                if (mod == null) {
                    System.out.println("[launcher] " + jar.getFileName() + " is no Fabric mod; skipped");
                    continue;
                }
                String missing = missingDependency(mod);
                if (missing != null) {
                    System.out.println("[launcher] " + mod.get("id").getAsString() + " needs " + missing + "; not loaded");
                    continue;
                }
                gameLoader.add(jar);
                mods.add(mod);
                System.out.println("[launcher] loading " + mod.get("id").getAsString() + " from " + jar.getFileName());
            }
        }
        // The stand-in game's own classes load on the game loader too.
        gameLoader.add(Path.of(GameLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        Thread.currentThread().setContextClassLoader(gameLoader);

        LauncherMixinService.loader = gameLoader;
        MixinBootstrap.init();
        // The game here is the client, so a config's client mixins apply.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        // MixinExtras joins the active transformer, so the transformer is made first, as Fabric does.
        ((LauncherMixinService) MixinService.getService()).transformer();
        MixinExtrasBootstrap.init();

        try {
            for (JsonObject mod : mods) {
                for (String name : entrypoints(mod, "preLaunch")) {
                    ((PreLaunchEntrypoint) instantiate(name)).onPreLaunch();
                }
            }
        } finally {
            for (Config config : Mixins.getConfigs()) {
                System.out.println("[launcher] mixin config registered: " + config.getName());
            }
        }
        startMixins();
        // The game's own main loop (the stand-in client) runs on the game class loader; the client
        // entrypoints run once the client exists, as Fabric runs them from the client's constructor.
        Runnable clientEntrypoints = () -> {
            try {
                for (JsonObject mod : mods) {
                    for (String name : entrypoints(mod, "client")) {
                        ((ClientModInitializer) instantiate(name)).onInitializeClient();
                    }
                }
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        };
        System.out.println("[launcher] starting the game");
        Class.forName("net.minecraft.client.main.Main", true, gameLoader)
            .getMethod("run", Path.class, String.class, Runnable.class)
            .invoke(null, gameDir, System.getProperty("quickPlayMultiplayer"), clientEntrypoints);
    }

    /** Moves Mixin to its default phase, as Fabric does after pre-launch, and lets it transform game classes. */
    private void startMixins() throws ReflectiveOperationException {
        startMixins(gameLoader);
    }

    private static void startMixins(GameClassLoader loader) throws ReflectiveOperationException {
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = ((LauncherMixinService) MixinService.getService()).transformer();
        loader.transformer((name, bytes) -> transformer.transformClassBytes(name, name, bytes));
    }

    /**
     * A game class loader over {@code classPath} with Mixin started on it and {@code configs} applied, the
     * way {@link #main} prepares the game, for checking mixins without a game directory. Once per JVM.
     */
    public static ClassLoader mixinGameLoader(List<Path> classPath, String... configs) throws ReflectiveOperationException {
        GameClassLoader loader = new GameClassLoader(GameLauncher.class.getClassLoader());
        classPath.forEach(loader::add);
        LauncherMixinService.loader = loader;
        MixinBootstrap.init();
        // The game here is the client, so a config's client mixins apply.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        // MixinExtras joins the active transformer, so the transformer is made first, as Fabric does.
        ((LauncherMixinService) MixinService.getService()).transformer();
        MixinExtrasBootstrap.init();
        for (String config : configs) {
            Mixins.addConfiguration(config);
        }
        startMixins(loader);
        return loader;
    }

    private Object instantiate(String className) throws ReflectiveOperationException {
        return Class.forName(className, true, gameLoader).getDeclaredConstructor().newInstance();
    }

    private static JsonObject readModJson(Path jar) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            var entry = file.getJarEntry("fabric.mod.json");
            if (entry == null) {
                return null;
            }
            try (Reader reader = new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8)) {
                return new JsonParser().parse(reader).getAsJsonObject();
            }
        }
    }

    private static String missingDependency(JsonObject mod) {
        JsonObject depends = mod.getAsJsonObject("depends");
        if (depends == null) {
            return null;
        }
        return depends.entrySet().stream().map(e -> e.getKey()).filter(id -> !PROVIDED.contains(id)).findFirst().orElse(null);
    }

    private static List<String> entrypoints(JsonObject mod, String kind) {
        List<String> names = new ArrayList<>();
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        if (entrypoints == null || !entrypoints.has(kind)) {
            return names;
        }
        for (JsonElement element : entrypoints.getAsJsonArray(kind)) {
            names.add(element.isJsonObject() ? element.getAsJsonObject().get("value").getAsString() : element.getAsString());
        }
        return names;
    }
}
