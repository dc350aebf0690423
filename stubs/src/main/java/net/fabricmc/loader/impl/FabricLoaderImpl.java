// Stand-in for Fabric Loader's implementation (not available here): reads every fabric.mod.json on
// the class path (id, version, name, entrypoints) and creates entrypoint objects on request.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Loads each fabric.mod.json the context class loader finds into a map keyed by id in discovery
 * order, failing on duplicate ids; getEntrypoints walks it in that order and builds entries
 * reflectively, caching them by entry string.
 */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private final ClassLoader classLoader;
    // One object per entrypoint class, shared between entrypoint keys (e.g. main and client).
    private final Map<String, Object> instances = new HashMap<>();

    private FabricLoaderImpl() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        classLoader = context != null ? context : FabricLoaderImpl.class.getClassLoader();
        try {
            Enumeration<URL> files = classLoader.getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                Mod mod = read(files.nextElement());
                Mod old = mods.putIfAbsent(mod.id, mod);
                if (old != null)
                    throw new IllegalStateException("Duplicate mod id " + mod.id + ": " + old.source + " and " + mod.source);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not list fabric.mod.json files", e);
        }
    }

    private static Mod read(URL url) throws IOException {
        JsonObject json;
        try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        if (!json.has("id") || !json.has("version"))
            throw new IllegalStateException(url + " has no id or no version");
        String id = json.get("id").getAsString();
        String version = json.get("version").getAsString();
        String name = json.has("name") ? json.get("name").getAsString() : id;
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
                // The adapter field is ignored, unlike Fabric Loader, which builds the entry
                // through the named language adapter.
                List<String> values = new ArrayList<>();
                // Each entry is a class name, or {"value": name, "adapter": ...}.
                for (JsonElement v : e.getValue().getAsJsonArray())
                    values.add(v.isJsonObject() ? v.getAsJsonObject().get("value").getAsString() : v.getAsString());
                entrypoints.put(e.getKey(), values);
            }
        }
        return new Mod(id, version, name, entrypoints, url.toString());
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public boolean isModLoaded(String id) {
        // Ids that Fabric Loader supplies itself, such as minecraft and java, count here only if
        // some fabric.mod.json declares them.
        return mods.containsKey(id);
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods.values());
    }

    @Override
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Mod mod : mods.values())
            for (String value : mod.entrypoints.getOrDefault(key, List.of()))
                out.add(type.cast(create(mod, value)));
        return out;
    }

    /** "a.b.C" makes one C with its no-argument constructor; "a.b.C::FIELD" reads a static field. */
    private Object create(Mod mod, String value) {
        Object existing = instances.get(value);
        if (existing != null) return existing;
        try {
            Object made;
            int sep = value.indexOf("::");
            if (sep < 0) {
                Class<?> cls = Class.forName(value, true, classLoader);
                var constructor = cls.getDeclaredConstructor();
                constructor.setAccessible(true);
                made = constructor.newInstance();
            } else {
                Class<?> cls = Class.forName(value.substring(0, sep), true, classLoader);
                // Only a static field is accepted after ::, whereas Fabric Loader also accepts a
                // method there.
                Field field = cls.getDeclaredField(value.substring(sep + 2));
                if (!Modifier.isStatic(field.getModifiers()))
                    throw new IllegalStateException("Entrypoint field " + value + " is not static");
                field.setAccessible(true);
                made = field.get(null);
            }
            instances.put(value, made);
            return made;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create entrypoint " + value + " of mod " + mod.id, e);
        }
    }

    /** The game's run directory: the one the system property stubs.gameDir names (the host's choice), else the working directory. */
    @Override
    public Path getGameDir() {
        return Path.of(System.getProperty("stubs.gameDir", "")).toAbsolutePath();
    }

    @Override
    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    private record Mod(String id, String version, String name, Map<String, List<String>> entrypoints, String source)
            implements ModContainer, ModMetadata, Version {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Version getVersion() {
            return this;
        }

        @Override
        public String getFriendlyString() {
            return version;
        }
    }
}
