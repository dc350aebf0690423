// Stand-in for the game's game-test server (not available here): it starts the server with the mods
// loaded, calls every @GameTest method of the classes listed as "fabric-gametest" entrypoints, and
// reports each one: passed when it called succeed() without throwing, failed otherwise. A test whose
// structure ("ns:path", read from data/<ns>/gametest/structure/<path>.snbt, where Fabric API reads a
// mod's test structures) is missing fails without running.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

public final class GameTestServer {
    private GameTestServer() {
    }

    public record Result(String test, boolean passed, String message) {
        @Override
        public String toString() {
            return (passed ? "PASSED " : "FAILED ") + test + (message.isEmpty() ? "" : ": " + message);
        }
    }

    public static List<Result> runTests() {
        MinecraftServer server = Main.start();
        List<Result> results = new ArrayList<>();
        for (Object tests : FabricLoader.getInstance().getEntrypoints("fabric-gametest", Object.class)) {
            for (Method method : tests.getClass().getMethods()) {
                if (!method.isAnnotationPresent(GameTest.class)) continue;
                String name = tests.getClass().getSimpleName() + "." + method.getName();
                Identifier structure = Identifier.parse(method.getAnnotation(GameTest.class).structure());
                if (GameTestServer.class.getClassLoader().getResource("data/" + structure.getNamespace()
                        + "/gametest/structure/" + structure.getPath() + ".snbt") == null) {
                    results.add(new Result(name, false, "Missing test structure " + structure));
                    continue;
                }
                GameTestHelper helper = new GameTestHelper(server.overworld());
                try {
                    method.invoke(tests, helper);
                    results.add(new Result(name, helper.hasSucceeded(), helper.hasSucceeded() ? "" : "did not succeed"));
                } catch (InvocationTargetException e) {
                    results.add(new Result(name, false, String.valueOf(e.getCause().getMessage())));
                } catch (IllegalAccessException e) {
                    results.add(new Result(name, false, e.toString()));
                }
            }
        }
        return results;
    }

    public static void main(String[] args) {
        List<Result> results = runTests();
        results.forEach(System.out::println);
        if (results.stream().anyMatch(r -> !r.passed())) System.exit(1);
    }
}
