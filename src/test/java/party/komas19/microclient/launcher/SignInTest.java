/*
 * Drives the launcher end to end against a server process started once for the whole class,
 * covering the update check, start-up sign-in, the login window, switching accounts and importing
 * an old auth.properties file. Before each test the work directory is cleared and LauncherConfig
 * reloaded, so every test seeds its own saved accounts or files and then starts the launcher.
 * Tests poll the live JavaFX scene with waitUntil and run UI actions through fx. AccountManager's
 * state is checked after the UI settles.
 */
package party.komas19.microclient.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static party.komas19.microclient.launcher.TestSupport.button;
import static party.komas19.microclient.launcher.TestSupport.click;
import static party.komas19.microclient.launcher.TestSupport.fx;
import static party.komas19.microclient.launcher.TestSupport.signIn;
import static party.komas19.microclient.launcher.TestSupport.startLauncher;
import static party.komas19.microclient.launcher.TestSupport.text;
import static party.komas19.microclient.launcher.TestSupport.waitUntil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Labeled;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The update check, sign-in, account switch and migration, against the stand-in server. */
class SignInTest {
    /**
     * One server process is shared by every test in the class; it is started before the first test
     * and stopped after the last.
     */
    private static Process server;

    @BeforeAll
    static void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @AfterAll
    static void stopServer() throws Exception {
        TestSupport.stopServer(server);
    }

    @BeforeEach
    void freshUser() {
        // Wiping the work directory and reloading the config keeps saved accounts and flags such
        // as betaMode from one test out of the next.
        TestSupport.cleanWorkDir();
        LauncherConfig.load();
    }

    @Test
    void updateCheckReportsTheServedVersion() throws Exception {
        CompletableFuture<String> version = new CompletableFuture<>();
        // checkForUpdates reports through a callback, so its result is captured in a future; the
        // lambda returns null only because fx expects a value.
        fx(() -> { UpdateChecker.checkForUpdates(version::complete); return null; });
        // The file is trimmed so a trailing newline cannot fail the comparison, and get gives up
        // after ten seconds rather than hanging.
        assertEquals(Files.readString(new File("stubs/www/launcher_version.txt").toPath()).trim(),
                version.get(10, TimeUnit.SECONDS));
    }

    @Test
    void storedAccountSignsInAtStartAndKeepsTheNewToken() throws Exception {
        // Element 1 of the signIn result is used as the account's stored token.
        String refresh = signIn("Steve")[1];
        AccountManager.saveAccounts(List.of(new AccountManager.Account("uuid-s", "Steve", refresh)), "uuid-s");
        LauncherConfig.betaMode = true;
        Scene scene = startLauncher();
        // An enabled PLAY button is the sign that start-up sign-in has finished.
        waitUntil(() -> button(scene, "PLAY") != null && !button(scene, "PLAY").isDisabled());
        // After sign-in the active account should hold a different token from the one saved, so a
        // token reused from the old value fails here.
        assertNotEquals(refresh, AccountManager.getActiveAccount().token);
        assertTrue(button(scene, "Play Beta").isVisible());
    }

    @Test
    void refusedTokenAtStartAsksForLoginAgain() throws Exception {
        // The server does not accept this token, so start-up sign-in must fail and fall back to
        // the login prompt.
        AccountManager.saveAccounts(List.of(new AccountManager.Account("uuid-s", "Steve", "retired")), "uuid-s");
        Scene scene = startLauncher();
        waitUntil(() -> text(scene, ".status-text").equals("Session expired for Steve. Please login again."));
        assertFalse(button(scene, "Login with Microsoft").isDisabled());
    }

    @Test
    void loginWindowSignsInAndSavesTheAccount() throws Exception {
        Scene scene = startLauncher();
        fx(() -> { button(scene, "Login with Microsoft").fire(); return null; });
        // Blocks until the login window's page has a form, since the script below needs the form's
        // elements to exist.
        WebView page = signInPage();
        // Fills the name field with Alex and presses the sign-in button inside the page, as a user
        // would.
        fx(() -> page.getEngine().executeScript(
                "document.querySelector('input[name=name]').value = 'Alex';"
                + "document.querySelector('button[value=signin]').click()"));
        waitUntil(() -> button(scene, "PLAY") != null);
        assertEquals("Alex", text(scene, ".account-name"));
        assertEquals("Alex", AccountManager.getActiveAccount().name);
    }

    @Test
    void cancelledLoginShowsLoginFailed() throws Exception {
        Scene scene = startLauncher();
        fx(() -> { button(scene, "Login with Microsoft").fire(); return null; });
        WebView page = signInPage();
        fx(() -> page.getEngine().executeScript("document.querySelector('button[value=cancel]').click()"));
        waitUntil(() -> text(scene, ".status-text").startsWith("Login failed: "));
        // A cancelled login must leave no saved account behind.
        assertTrue(AccountManager.getAccounts().isEmpty());
    }

    @Test
    void accountMenuSwitchesTheActiveAccount() throws Exception {
        AccountManager.saveAccounts(List.of(
                new AccountManager.Account("uuid-s", "Steve", signIn("Steve")[1]),
                new AccountManager.Account("uuid-a", "Alex", signIn("Alex")[1])), "uuid-s");
        Scene scene = startLauncher();
        waitUntil(() -> button(scene, "PLAY") != null);
        pickAccount(scene, "Alex");
        // The active uuid changes as soon as the item is clicked, while the name label and PLAY
        // button update later, hence the wait that follows.
        assertEquals("uuid-a", AccountManager.getActiveUuid());
        waitUntil(() -> text(scene, ".account-name").equals("Alex") && button(scene, "PLAY") != null
                && !button(scene, "PLAY").isDisabled());
    }

    @Test
    void switchingToARefusedAccountHidesPlayBeta() throws Exception {
        AccountManager.saveAccounts(List.of(
                new AccountManager.Account("uuid-s", "Steve", signIn("Steve")[1]),
                new AccountManager.Account("uuid-a", "Alex", "retired")), "uuid-s");
        LauncherConfig.betaMode = true;
        Scene scene = startLauncher();
        // Play Beta is visible before the switch, so the later assertion shows that the switch
        // itself hid it.
        waitUntil(() -> button(scene, "Play Beta") != null && button(scene, "Play Beta").isVisible());
        pickAccount(scene, "Alex");
        waitUntil(() -> text(scene, ".status-text").equals("Session expired for Alex. Please login again."));
        assertFalse(button(scene, "Play Beta").isVisible());
    }

    @Test
    void oldAuthFileBecomesASavedAccount() throws Exception {
        File old = new File(TestSupport.WORK_DIR, "auth.properties");
        // Writes an old-style properties file holding a token the server accepts, which start-up
        // should turn into a saved account.
        Files.writeString(old.toPath(), "refreshToken=" + signIn("Notch")[1] + "\n");
        Scene scene = startLauncher();
        waitUntil(() -> button(scene, "PLAY") != null);
        assertEquals("Notch", AccountManager.getActiveAccount().name);
        // A successful import deletes the old file.
        assertFalse(old.exists());
    }

    @Test
    void failedMigrationKeepsTheOldFileAndTheLoginButton() throws Exception {
        File old = new File(TestSupport.WORK_DIR, "auth.properties");
        // With a refused token the import fails, so the old file must stay on disk.
        Files.writeString(old.toPath(), "refreshToken=retired\n");
        Scene scene = startLauncher();
        waitUntil(() -> text(scene, ".status-text").equals("Migration failed. Please login manually."));
        assertFalse(button(scene, "Login with Microsoft").isDisabled());
        assertTrue(old.exists());
    }

    /** Opens the account menu and clicks the named account. */
    private static void pickAccount(Scene scene, String name) throws Exception {
        // The account menu's items are not found in the main scene, so after opening it every open
        // window is searched for them.
        fx(() -> { click(scene.getRoot().lookup(".account-button")); return null; });
        // findFirst().get() throws if no item's label matches the name, which fails the test.
        Node item = fx(() -> Window.getWindows().stream()
                .flatMap(w -> w.getScene().getRoot().lookupAll(".account-item").stream())
                .filter(i -> ((Labeled) i.lookup(".label")).getText().equals(name)).findFirst().get());
        fx(() -> { click(item); return null; });
    }

    /** Waits for the login window's page to finish loading the stand-in sign-in form. */
    private static WebView signInPage() throws Exception {
        // A one-element array lets the polling lambda hand the found page back out.
        WebView[] page = new WebView[1];
        waitUntil(() -> {
            for (Window window : Window.getWindows()) {
                // The login window is recognised only by being a Stage titled Microsoft Login; its
                // scene root is assumed to be the WebView.
                if (window instanceof Stage && "Microsoft Login".equals(((Stage) window).getTitle())) {
                    page[0] = (WebView) window.getScene().getRoot();
                    // Loading counts as done only once a document exists and holds at least one
                    // form; until then polling continues.
                    return page[0].getEngine().getDocument() != null
                            && page[0].getEngine().getDocument().getElementsByTagName("form").getLength() > 0;
                }
            }
            // No login window yet, so waitUntil keeps polling.
            return false;
        });
        return page[0];
    }
}
