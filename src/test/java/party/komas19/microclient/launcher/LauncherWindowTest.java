/*
 * Opens the launcher window with no server running and finds its controls by text, by style class
 * or by child index. The settings test reaches each field by its index in the settings panel's
 * children, so reordering that panel changes which control each cast gets. The test also checks
 * what Save writes to launcher.properties and that the labels follow the chosen language.
 */
package party.komas19.microclient.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static party.komas19.microclient.launcher.TestSupport.button;
import static party.komas19.microclient.launcher.TestSupport.fx;
import static party.komas19.microclient.launcher.TestSupport.startLauncher;
import static party.komas19.microclient.launcher.TestSupport.text;
import static party.komas19.microclient.launcher.TestSupport.waitUntil;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The window without any server: none runs in this test class. */
class LauncherWindowTest {

    @BeforeEach
    void freshUser() {
        TestSupport.cleanWorkDir();
        LauncherConfig.load();
    }

    @Test
    void windowOpensWithTitleBarAndLoginButton() throws Exception {
        Scene scene = startLauncher();
        Stage stage = (Stage) scene.getWindow();
        // isShowing is read through fx, so it runs on the JavaFX thread.
        assertTrue(fx(stage::isShowing));
        assertEquals("MicroClient", stage.getTitle());
        assertFalse(stage.getIcons().isEmpty());
        assertNotNull(button(scene, "Login with Microsoft"));
        assertNotNull(button(scene, "⚙"));
        assertEquals("Not logged in", text(scene, ".account-name"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void settingsSaveRelabelsAndCancelDropsEdits() throws Exception {
        Scene scene = startLauncher();
        fx(() -> { button(scene, "⚙").fire(); return null; });
        VBox panel = (VBox) scene.getRoot().lookup(".settings-panel");
        // The language box is the first child of the third row and the RAM field is the second
        // child of the seventh row. Index 8 holds the JVM-argument field and index 9 the beta
        // check box, as the saved values below confirm.
        ComboBox<String> language = (ComboBox<String>) ((HBox) panel.getChildren().get(2)).getChildren().get(0);
        TextField ram = (TextField) ((HBox) panel.getChildren().get(6)).getChildren().get(1);
        fx(() -> {
            language.setValue("French");
            ram.setText("3072");
            ((TextField) panel.getChildren().get(8)).setText("-Dfoo=bar -Xss2m");
            ((CheckBox) panel.getChildren().get(9)).setSelected(true);
            button(scene, "Save").fire();
            return null;
        });

        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(new File(TestSupport.WORK_DIR, "launcher.properties"))) {
            saved.load(in);
        }
        assertEquals("French", saved.getProperty("language"));
        assertEquals("3072", saved.getProperty("maxRam"));
        assertEquals("-Dfoo=bar -Xss2m", saved.getProperty("jvmArgs"));
        assertEquals("true", saved.getProperty("betaMode"));
        // No Java path was entered, so the file is expected to store it as empty text.
        assertEquals("", saved.getProperty("javaPath"));
        // Reloading from the file shows that the saved RAM value reads back as the number 3072.
        LauncherConfig.load();
        assertEquals(3072, LauncherConfig.maxRam);
        // After French is saved, the labels are in French, and a beta play button exists because
        // beta mode was turned on.
        assertNotNull(button(scene, "Se connecter avec Microsoft"));
        assertNotNull(button(scene, "Jouer à la Beta"));

        // The panel is rebuilt in French; an edit then Cancel leaves the saved settings alone.
        fx(() -> { button(scene, "⚙").fire(); return null; });
        // The panel is looked up again because opening it builds a new panel, this time in French.
        VBox french = (VBox) scene.getRoot().lookup(".settings-panel");
        fx(() -> {
            ((TextField) french.getChildren().get(8)).setText("-Dother");
            button(scene, "Annuler").fire();
            return null;
        });
        // After Cancel, both the config and the field are expected to show the saved arguments,
        // not the "-Dother" edit.
        assertEquals("-Dfoo=bar -Xss2m", LauncherConfig.jvmArgs);
        assertEquals("-Dfoo=bar -Xss2m", ((TextField) french.getChildren().get(8)).getText());

        // Text in the RAM field that is not a number saves the slider's value instead.
        HBox ramBox = (HBox) french.getChildren().get(6);
        fx(() -> {
            ((Slider) ramBox.getChildren().get(0)).setValue(2048);
            ((TextField) ramBox.getChildren().get(1)).setText("lots");
            button(scene, "Enregistrer").fire();
            return null;
        });
        assertEquals(2048, LauncherConfig.maxRam);
    }

    @Test
    void storedAccountWithoutServerIsPlayableOffline() throws Exception {
        AccountManager.saveAccounts(List.of(new AccountManager.Account("uuid-1", "Steve", "refresh")), "uuid-1");
        Scene scene = startLauncher();
        // Without a server the stored account cannot be refreshed, so the test waits for the
        // offline button together with the network-error status.
        waitUntil(() -> button(scene, "PLAY OFFLINE") != null);
        assertEquals("Network error. Ready to play offline.", text(scene, ".status-text"));
        assertEquals("Steve", text(scene, ".account-name"));
        Button play = button(scene, "PLAY OFFLINE");
        // The offline button must be usable even though sign-in failed.
        assertFalse(play.isDisabled());
    }
}
