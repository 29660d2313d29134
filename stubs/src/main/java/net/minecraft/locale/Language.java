// Stand-in for the game's Language (not served here): only the members this project uses, state kept for real.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

/** The translations the loaded resource packs give, by key. */
public final class Language {
    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Map<String, String> entries) {
        instance = new Language(new HashMap<>(entries));
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }
}
