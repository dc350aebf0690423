// Stand-in for the game's game-test server (not available here): it starts the server with the mods
// loaded, calls every @GameTest method of the classes listed as "fabric-gametest" entrypoints, and
// reports each one: passed when it called succeed() without throwing, failed otherwise.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.fabricmc.loader.api.FabricLoader;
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
