package party.komas19.microclient.launcher;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Runs the launcher as Main does, on the JavaFX thread, and starts the stand-in server of stubs/.
 * The tests' user.home lies under target/, so the work folder is a test folder.
 */
class TestSupport {
    /**
     * This is the same folder that updateAndLaunch uses, since both call getWorkDir with
     * "microclient".
     */
    static final File WORK_DIR = OSUtils.getWorkDir("microclient");
    /**
     * Platform.startup may run only once per JVM, and this flag keeps later fx calls from calling
     * it again.
     */
    private static boolean fxStarted = false;

    /** Empties the work folder, leaving it in place as the launcher expects. */
    static void cleanWorkDir() {
        // The folder itself is deleted too, so it is made again at once.
        delete(WORK_DIR);
        WORK_DIR.mkdirs();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    static <T> T fx(Callable<T> action) throws Exception {
        if (!fxStarted) {
            Platform.startup(() -> {});
            // With implicit exit left on, closing the last window would end JavaFX, and later fx
            // calls could no longer run.
            Platform.setImplicitExit(false);
            fxStarted = true;
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // This blocks until the action has run, so it must not be called from the JavaFX thread,
        // which would wait on itself.
        return result.get();
    }

    static void waitUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Each check runs on the JavaFX thread, so the condition may read controls. It is polled
        // every 100 ms for up to 30 s.
        while (!fx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            Thread.sleep(100);
        }
    }

    /** Opens the launcher window on a new stage, as Main.start does. */
    static Scene startLauncher() throws Exception {
        return fx(() -> {
            Stage stage = new Stage();
            new Main().start(stage);
            return stage.getScene();
        });
    }

    static Button button(Scene scene, String text) {
        for (Node node : scene.getRoot().lookupAll(".button")) {
            // The text must match exactly. A null result means there is no such button yet, which
            // tests use as a wait condition.
            if (node instanceof Button && text.equals(((Button) node).getText())) return (Button) node;
        }
        return null;
    }

    static String text(Scene scene, String styleClass) {
        // If no node has this class, lookup gives null and the getText call throws.
        return ((Labeled) scene.getRoot().lookup(styleClass)).getText();
    }

    static void click(Node node) {
        // This fires a single primary click at 0,0, marked as synthesized, with only the primary
        // button down. Firing it on the node directly skips hit testing.
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    /** Starts the stand-in server the way stubs/run.sh does and waits until it answers. */
    static Process startServer(String... args) throws Exception {
        // Extra arguments go after "server", for example the site folder that
        // missingVersionFileFailsTheLaunch passes.
        List<String> command = new ArrayList<>(List.of("bash", "stubs/run.sh", "server"));
        command.addAll(List.of(args));
        Process server = new ProcessBuilder(command).inheritIO().start();
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // The server counts as ready as soon as a connection is accepted. The socket is closed
            // at once.
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return server;
            } catch (Exception e) {
                // The last connection error is rethrown after 60 s, or at once if the script has
                // already exited.
                if (System.currentTimeMillis() > end || !server.isAlive()) throw e;
                Thread.sleep(200);
            }
        }
    }

    static void stopServer(Process server) throws Exception {
        server.destroy();
        // Waiting for the process to exit means the next startServer does not find the old one
        // still holding the port.
        server.waitFor();
    }

    /** Signs a player in on the stand-in sign-in page; returns the access and refresh token. */
    static String[] signIn(String name) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(
                "https://login.live.com/oauth20_authorize.srf?action=signin&name=" + name).openConnection();
        // Redirects are not followed, so the Location header that carries the tokens can be read.
        con.setInstanceFollowRedirects(false);
        // If there is no Location header, getHeaderField returns null and matcher throws. The
        // tokens must consist of word characters only.
        Matcher m = Pattern.compile("access_token=(\\w+)&refresh_token=(\\w+)").matcher(con.getHeaderField("Location"));
        if (!m.find()) throw new AssertionError("No tokens in " + con.getHeaderField("Location"));
        return new String[] {m.group(1), m.group(2)};
    }
}
