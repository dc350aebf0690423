// Stand-in for the game's dedicated server main (not available here), doing the host's part that
// the loader and the game do: it calls every mod's main entrypoint (once per JVM), creates the
// server, loads the data of every mod on the class path (data/<ns>/function/**.mcfunction,
// data/<ns>/damage_type/*.json, data/<ns>/tags/<registry>/**.json, and, when the Trinkets mod is
// loaded, data/trinkets/**.json for its slots), then the data of the world's data pack that the system
// property stubs.dataPack names (a folder holding data/), if any, runs the #minecraft:load functions,
// and then, as a console, ticks the server twenty times a second while it runs the commands typed on
// standard input and prints what they answer.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import eu.pb4.trinkets.api.SlotType;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.AccessorMixins;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.functions.CommandFunction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

public final class Main {
    private static boolean modsInitialized;

    private Main() {
    }

    /**
     * Applies the mods' accessor mixins to classes loaded from now on, then calls every mod's main
     * entrypoints; a second call does nothing, as mods start once.
     */
    public static synchronized void initMods() {
        if (modsInitialized) return;
        modsInitialized = true;
        AccessorMixins.install();
        for (ModInitializer mod : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) mod.onInitialize();
    }

    /** A new server with every mod's data and the world's data pack loaded, and its load functions run. */
    public static MinecraftServer start() {
        initMods();
        MinecraftServer server = new MinecraftServer();
        Map<String, JsonObject> trinkets = new TreeMap<>();
        try {
            Enumeration<URL> mods = Main.class.getClassLoader().getResources("fabric.mod.json");
            while (mods.hasMoreElements()) loadData(server, mods.nextElement(), trinkets);
            String dataPack = System.getProperty("stubs.dataPack");
            if (dataPack != null) loadData(server, Path.of(dataPack).resolve("data"), trinkets);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        SlotType.load(trinkets);
        CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
        for (CommandFunction<CommandSourceStack> load : server.getFunctions().getTag(Identifier.withDefaultNamespace("load")))
            server.getFunctions().execute(load, source);
        return server;
    }

    /** Reads the data folder beside one mod's fabric.mod.json, in a directory or a jar. */
    private static void loadData(MinecraftServer server, URL modJson, Map<String, JsonObject> trinkets) throws IOException {
        String url = modJson.toString();
        URI root = URI.create(url.substring(0, url.length() - "fabric.mod.json".length()));
        if ("jar".equals(root.getScheme())) {
            Path jar = Path.of(URI.create(root.getSchemeSpecificPart().replaceFirst("!/$", "")));
            try (FileSystem fs = FileSystems.newFileSystem(jar)) {
                loadData(server, fs.getPath("data"), trinkets);
            }
        } else {
            loadData(server, Path.of(root).resolve("data"), trinkets);
        }
    }

    /** Trinkets' files go into trinkets by their path under data/trinkets without ".json" ("slots/offhand/ring"). */
    private static void loadData(MinecraftServer server, Path data, Map<String, JsonObject> trinkets) throws IOException {
        if (!Files.isDirectory(data)) return;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(data)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        for (Path file : files) {
            // data/<namespace>/<kind...>/<path>.<extension>
            List<String> parts = new ArrayList<>();
            for (Path part : data.relativize(file)) parts.add(part.toString());
            if (parts.size() < 3) continue;
            String namespace = parts.get(0);
            String kind = parts.get(1);
            String rest = String.join("/", parts.subList(2, parts.size()));
            if (kind.equals("function") && rest.endsWith(".mcfunction")) {
                server.getFunctions().add(new CommandFunction<>(id(namespace, rest, ".mcfunction"), commands(file)));
            } else if (kind.equals("damage_type") && rest.endsWith(".json")) {
                JsonObject json = json(file).getAsJsonObject();
                Registry.register(server.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE), id(namespace, rest, ".json"),
                        new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()));
            } else if (kind.equals("tags") && parts.size() >= 4 && rest.endsWith(".json")) {
                String registry = parts.get(2);
                Identifier tag = id(namespace, String.join("/", parts.subList(3, parts.size())), ".json");
                List<String> values = new ArrayList<>();
                for (JsonElement value : json(file).getAsJsonObject().getAsJsonArray("values")) values.add(value.getAsString());
                addToTag(server, registry, tag, values);
            } else if (namespace.equals("trinkets") && rest.endsWith(".json") && FabricLoader.getInstance().isModLoaded("trinkets")) {
                trinkets.put(kind + "/" + rest.substring(0, rest.length() - ".json".length()), json(file).getAsJsonObject());
            }
        }
    }

    private static void addToTag(MinecraftServer server, String registry, Identifier tag, List<String> values) {
        if (registry.equals("function")) {
            for (String value : values) server.getFunctions().addToTag(tag, Identifier.parse(value));
            return;
        }
        ResourceKey<Registry<Object>> key = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(registry));
        server.registryAccess().lookup(key)
                .ifPresent(r -> r.addToTag(TagKey.create(key, tag), values.toArray(String[]::new)));
    }

    private static Identifier id(String namespace, String path, String extension) {
        return Identifier.fromNamespaceAndPath(namespace, path.substring(0, path.length() - extension.length()));
    }

    private static JsonElement json(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
    }

    /** The commands of a function file: blank lines and # comments are skipped. */
    private static List<String> commands(Path file) throws IOException {
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String command = line.strip();
            if (!command.isEmpty() && !command.startsWith("#")) out.add(command);
        }
        return out;
    }

    /** The server console: one command per line; "stop" or the end of input stops the server. */
    public static void main(String[] args) throws InterruptedException {
        MinecraftServer server = start();
        CommandSourceStack console = server.createCommandSourceStack();
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (IOException ignored) {
                // The console ends with its input.
            }
            input.add("stop");
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Server started. Type a command, or stop.");
        int printed = 0;
        for (boolean running = true; running; ) {
            long next = System.nanoTime() + 50_000_000L;
            for (String line; (line = input.poll()) != null; ) {
                if (line.strip().equals("stop")) {
                    running = false;
                    break;
                }
                String command = line;
                server.execute(() -> server.getCommands().performPrefixedCommand(console, command));
            }
            server.tickServer();
            List<Component> messages = console.getMessages();
            for (; printed < messages.size(); printed++) System.out.println(messages.get(printed).getString());
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
        System.out.println("Stopping the server");
    }
}
