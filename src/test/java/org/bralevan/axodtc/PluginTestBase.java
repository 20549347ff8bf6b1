package org.bralevan.axodtc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/**
 * Starts the stand-in server in-process with AxoDTC and the chosen plug-ins from the class path,
 * drives it by console lines and reads what it printed.
 */
abstract class PluginTestBase {
    /** Core knockback and lightning off, so that only the tests that want them see them. */
    static final String QUIET = "knockback:\n  core_chance: 0\nlightning:\n  chance: 0\n";
    /** Steve, an op, stands on core alpha at 10 64 -4, whose event has begun. */
    static final String[] EVENT = {"join Steve 10 64 -4", "op Steve", "as Steve axodtc createcore alpha", "axodtc startnow alpha", "wait 0.1"};

    @TempDir
    Path folder;
    Server server;
    private Console console;

    /** Starts with QUIET as config.yml unless a test wrote one, then runs one tick. */
    AxoDTCPlugin start(String... plugins) throws IOException {
        if (!Files.exists(data().resolve("config.yml"))) {
            write("config.yml", QUIET);
        }
        server = Server.start(folder.toFile(), Stream.concat(Stream.of("AxoDTC"), Stream.of(plugins)).toArray(String[]::new));
        console = new Console(server);
        server.tick(1);
        return plugin();
    }

    @AfterEach
    void stopServer() throws InterruptedException {
        if (server != null) {
            server.stop();
        }
    }

    AxoDTCPlugin plugin() {
        return (AxoDTCPlugin) server.getPluginManager().getPlugin("AxoDTC");
    }

    /** Runs console lines and returns what they printed, a line each. */
    String run(String... lines) {
        int mark = server.output().size();
        for (String line : lines) {
            console.run(line);
        }
        List<String> output = server.output();
        return String.join("\n", output.subList(mark, output.size()));
    }

    String printed() {
        return String.join("\n", server.output());
    }

    Material block(int x, int y, int z) {
        return server.getWorld("world").getBlockAt(x, y, z).getType();
    }

    Path data() {
        return folder.resolve("plugins/AxoDTC");
    }

    void write(String path, String text) throws IOException {
        Path file = data().resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    String read(String path) {
        try {
            return Files.readString(data().resolve(path));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Waits up to five seconds for work on the async thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int attempt = 0; attempt < 100 && !condition.getAsBoolean(); attempt++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void assertContains(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text.contains(part), () -> "missing «" + part + "» in:\n" + text);
        }
    }
}
