/*
 * JavaFX application whose start method opens the launcher window on the primary stage.
 */
package party.komas19.microclient.launcher;

import javafx.application.Application;
import javafx.stage.Stage;

public class Main extends Application {
    /**
     * UpdateChecker compares this exact string with the remote version.
     */
    public static final String CURRENT_VERSION = "1.0.6";

    @Override
    public void start(Stage primaryStage) {
        LauncherWindow window = new LauncherWindow(primaryStage);
        window.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
