/*
 * Fetches the first line of a remote version file on a background thread. If that line differs
 * from Main.CURRENT_VERSION, it is passed to the callback on the JavaFX thread.
 */
package party.komas19.microclient.launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

import javafx.application.Platform;

public class UpdateChecker {

    public static void checkForUpdates(Consumer<String> onUpdateAvailable) {
        new Thread(() -> {
            try {
                URL url = new URL("https://updates.example/launcher_version.txt");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);

                int status = con.getResponseCode();
                // Non-200 replies are ignored, and exceptions such as 5-second timeouts are only
                // printed; in both cases the callback is not called.
                if (status == HttpURLConnection.HTTP_OK) {
                    String remoteVersion;
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                        remoteVersion = in.readLine();
                    }

                    if (remoteVersion != null && !remoteVersion.trim().isEmpty()) {
                        final String finalVersion = remoteVersion.trim();
                        // Any difference counts, not only a higher version: a remote "1.0.5" still
                        // triggers the callback against "1.0.6".
                        if (!finalVersion.equals(Main.CURRENT_VERSION)) {
                            Platform.runLater(() -> onUpdateAvailable.accept(finalVersion));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
