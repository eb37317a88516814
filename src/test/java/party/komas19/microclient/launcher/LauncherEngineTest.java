/*
 * Runs LauncherEngine.updateAndLaunch end to end against the local test server and reads what the
 * started game wrote to logs/latest.log. One test launches three times in a row: release, then
 * beta with one asset edited on disk, then release with the server stopped. Each step depends on
 * the files the step before left behind. The other test serves an empty folder and expects the
 * launch to fail before any client is fetched.
 */
package party.komas19.microclient.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.litarvan.openauth.microsoft.MicrosoftAuthResult;
import fr.litarvan.openauth.microsoft.model.response.MinecraftProfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Play, Play Offline and Play Beta: the engine against the stand-in server and game. */
class LauncherEngineTest {
    private final File gameLog = new File(TestSupport.WORK_DIR, "logs/latest.log");
    private final List<String> statuses = new ArrayList<>();
    /**
     * The name "Steve", the uuid "uuid-s" and the access token "access-s" must reappear in the
     * game's arguments, as checked below.
     */
    private final MicrosoftAuthResult steve = new MicrosoftAuthResult(new MinecraftProfile("uuid-s", "Steve", null), "access-s", "refresh-s");

    @BeforeEach
    void freshUser() {
        TestSupport.cleanWorkDir();
        LauncherConfig.load();
        LauncherConfig.maxRam = 1536;
        // The double space makes split(" ") yield an empty piece, which updateAndLaunch skips. The
        // game therefore sees the two arguments separated by a single space.
        LauncherConfig.jvmArgs = "-Dstandin.test=yes  -Xss2m";
    }

    /** Launches, then returns what the stand-in game printed. */
    private String launch(boolean beta) throws Exception {
        // The old log is deleted so that the wait below only sees output from this launch.
        gameLog.delete();
        statuses.clear();
        new LauncherEngine().updateAndLaunch(steve, beta, (status, progress) -> statuses.add(status));
        // updateAndLaunch returns as soon as the process starts, so this loop polls every 100 ms,
        // for up to 30 s, until the log is non-empty.
        long end = System.currentTimeMillis() + 30000;
        while (!gameLog.exists() || Files.size(gameLog.toPath()) == 0) {
            if (System.currentTimeMillis() > end) throw new AssertionError("The game did not start");
            Thread.sleep(100);
        }
        // This gives the game a moment to finish writing once its first bytes have appeared.
        Thread.sleep(200);
        return Files.readString(gameLog.toPath());
    }

    @Test
    void downloadsWhatIsMissingOrChangedThenStartsTheGame() throws Exception {
        Process server = TestSupport.startServer();
        try {
            String game = launch(false);
            // -Xmx1536M comes from the maxRam set in freshUser and goes before the configured JVM
            // arguments, which keep their order.
            assertTrue(game.contains("JVM arguments: -Xmx1536M -Dstandin.test=yes -Xss2m"), game);
            assertTrue(game.contains("--username Steve --uuid uuid-s --accessToken access-s --gameDir "), game);
            // The client jar is the first class-path entry, so a path separator follows it before
            // the libraries.
            assertTrue(game.contains("versions/release/MicroClient.jar" + File.pathSeparator), game);
            assertTrue(statuses.containsAll(List.of("Downloading MicroClient.jar...", "Downloading library: standin-util-1.0.jar",
                    "Checking assets...", "Downloading asset: sounds.txt...", "Downloading asset: lang_en.txt...", "Launching...")), statuses.toString());

            // Beta: only its extra library and the asset changed on disk are fetched.
            Files.writeString(new File(TestSupport.WORK_DIR, "assets/sounds.txt").toPath(), "changed");
            // Beta has its own versions/beta folder, so a new client is fetched. Libraries and
            // assets are shared between channels, so only the missing extra library and the asset
            // whose SHA-1 no longer matches are downloaded.
            game = launch(true);
            assertTrue(game.contains("versions/beta/MicroClient.jar"), game);
            assertTrue(statuses.contains("Downloading library: standin-extras-1.0.jar"), statuses.toString());
            assertTrue(statuses.contains("Downloading asset: sounds.txt..."), statuses.toString());
            assertFalse(statuses.contains("Downloading library: standin-util-1.0.jar"), statuses.toString());
            assertFalse(statuses.contains("Downloading asset: lang_en.txt..."), statuses.toString());
            assertEquals(Files.readString(new File("stubs/www/assets/sounds.txt").toPath()),
                    Files.readString(new File(TestSupport.WORK_DIR, "assets/sounds.txt").toPath()));
        } finally {
            TestSupport.stopServer(server);
        }

        // Offline, the files of the earlier launch are used.
        String game = launch(false);
        // With the server stopped, fetching version.json fails to connect. updateAndLaunch then
        // uses the version file and client saved by the earlier release launch.
        assertTrue(game.contains("versions/release/MicroClient.jar"), game);
        // Offline, the client is fetched only when it is missing, so no download status is
        // reported.
        assertFalse(statuses.contains("Downloading MicroClient.jar..."), statuses.toString());
    }

    @Test
    void missingVersionFileFailsTheLaunch() throws Exception {
        File emptySite = new File("target/empty-www");
        emptySite.mkdirs();
        Process server = TestSupport.startServer(emptySite.getPath());
        try {
            // The empty site answers version.json with an error status, which HttpURLConnection
            // reports as FileNotFoundException. That is not a connection error, so there is no
            // offline fallback.
            assertThrows(FileNotFoundException.class, () -> new LauncherEngine().updateAndLaunch(steve, false, (s, p) -> {}));
            // The failure happens before the client step, so no jar is written.
            assertFalse(new File(TestSupport.WORK_DIR, "versions/release/MicroClient.jar").exists());
        } finally {
            TestSupport.stopServer(server);
        }
    }
}
