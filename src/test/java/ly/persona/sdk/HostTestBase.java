package ly.persona.sdk;

import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import adserver.AdServer;
import ly.persona.example.UnityHostExample;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test the way the example host runs the SDK: the ad-server stand-in on a copy of its
 * data, the device online, a game activity, and an SDK initialized without auto caching.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

    /**
     * Shared by all tests in the JVM: the server and its data copy start once. Each test's file
     * changes are undone in restoreData.
     */
    static Path data;
    static AdServer server;
    private final Map<Path, byte[]> replaced = new HashMap<>();

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            // The server runs on a temporary copy, so writes never touch the checked-in data.
            Path source = Paths.get("stubs/ad-server/data");
            data = Files.createTempDirectory("ad-data");
            try (Stream<Path> files = Files.walk(source)) {
                // Files.walk visits a directory before its files, so each directory exists before
                // its files are copied. The source root maps onto data itself, which
                // REPLACE_EXISTING allows.
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, data.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            server = UnityHostExample.startServer(data);
        }
        UnityHostExample.startGame();
        UnityPlayer.messages.clear();
        // Turned off before init so that init loads no campaigns; the auto-caching test turns it
        // on again.
        UnityBridge.setAutoCaching(false);
        init("{\"userId\":\"user-1\"}");
        message("ConfigureSuccess");
        // Settled before clearing, so late init messages and requests cannot leak into the test.
        UnityHostExample.settle();
        UnityPlayer.messages.clear();
        server.requests.clear();
    }

    @After
    public void restoreData() throws Exception {
        for (Map.Entry<Path, byte[]> entry : replaced.entrySet()) {
            // Null marks a file that did not exist before the test.
            if (entry.getValue() == null) {
                Files.delete(entry.getKey());
            } else {
                Files.write(entry.getKey(), entry.getValue());
            }
        }
    }

    static void init(String profile) {
        UnityBridge.init("Game", "app-1", profile);
    }

    /** Puts a reply into the stand-in's data for this test alone. */
    void write(String path, String content) throws Exception {
        Path file = data.resolve(path);
        // Only the first original is kept, so a second write in the same test cannot replace the
        // backup with test data.
        if (!replaced.containsKey(file)) {
            replaced.put(file, Files.exists(file) ? Files.readAllBytes(file) : null);
        }
        // {base} becomes the server's address, so the URLs in replies point back at the test
        // server.
        Files.write(file, content.replace("{base}", server.getBase()).getBytes("UTF-8"));
    }

    /** Waits for the game object's Unity message of this method and returns its payload. */
    static String message(String method) throws Exception {
        // Returns the first matching line, so repeated calls give the same one until the list is
        // cleared. The trailing space stops a method from matching a longer name; the payload may
        // be "".
        String line = await(UnityPlayer.messages, "Game " + method + " ");
        return line.substring(("Game " + method + " ").length());
    }

    /** Waits for a request to the stand-in whose line starts so, and returns its line. */
    static String request(String start) throws Exception {
        return await(server.requests, start);
    }

    static int count(List<String> lines, String start) throws Exception {
        // Settles first, so asynchronous messages and requests are in before counting.
        UnityHostExample.settle();
        int count = 0;
        for (String line : lines) {
            count += line.startsWith(start) ? 1 : 0;
        }
        return count;
    }

    private static String await(List<String> lines, String start) throws Exception {
        // Gives up after 200 tries of 50 ms, about 10 seconds. The failing assertEquals then
        // prints the lines that did arrive.
        for (int i = 0; i < 200; i++) {
            UnityHostExample.step();
            for (String line : lines) {
                if (line.startsWith(start)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        assertEquals("a line starting with " + start, lines.toString());
        return null;
    }
}
