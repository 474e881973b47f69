package net.beltaza.spawners;

import java.io.File;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIn;

/** Enables SpawnersPlugin in the stand-in server from plugin.yml, as the start does; tests drive it through the console. */
abstract class StandInTest {

    @TempDir
    File folder;
    StandIn server;

    @BeforeEach
    void start() throws Exception {
        prepare(new File(folder, "plugins/SKSpawners"));
        server = StandIn.start(folder, getClass().getClassLoader());
    }

    /** Files a test lays into the plugin folder before the start. */
    void prepare(File pluginFolder) throws Exception {
    }

    @AfterEach
    void stop() {
        // Some tests stop or restart the server themselves, so it is stopped only if still
        // running.
        if (!server.isStopped()) server.stop();
    }

    /** Runs console lines, returns what they printed. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            List<String> printed = server.run(line);
            // Each printed line ends with a newline, so assertions can match across lines.
            printed.forEach(l -> out.append(l).append('\n'));
        }
        return out.toString();
    }

    SpawnersPlugin plugin() {
        return (SpawnersPlugin) server.plugin();
    }

    Player player(String name) {
        return server.player(name);
    }

    File file(String path) {
        return new File(folder, "plugins/SKSpawners/" + path);
    }
}
