package party.komas19.microclient.launcher;

import java.io.File;

public class OSUtils {

    /**
     * The per-user folder for the given name: under APPDATA on Windows, under
     * ~/Library/Application Support on macOS, and a dot folder in the home folder elsewhere. The
     * folder is not created here.
     */
    public static File getWorkDir(String name) {
        String os = System.getProperty("os.name", "").toLowerCase();
        String home = System.getProperty("user.home", ".");
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            return new File(appData != null ? appData : home, name);
        }
        if (os.contains("mac")) {
            return new File(home, "Library/Application Support/" + name);
        }
        return new File(home, "." + name);
    }
}
