/*
 * Holds launcher settings as shared static fields. They are loaded from launcher.properties in the
 * work directory when the class is first used and written back by save. Callers change the fields
 * directly and then call save; calling load again discards unsaved changes.
 */
package party.komas19.microclient.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class LauncherConfig {
    private static final File CONFIG_FILE;

    public static String javaPath;
    public static String language;
    public static int maxRam;
    public static String jvmArgs;
    public static boolean betaMode;

    static {
        File dir = OSUtils.getWorkDir("microclient");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        CONFIG_FILE = new File(dir, "launcher.properties");
        load();
    }

    public static void load() {
        Properties props = new Properties();
        if (CONFIG_FILE.exists()) {
            try (InputStream in = new FileInputStream(CONFIG_FILE)) {
                props.load(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        javaPath = props.getProperty("javaPath", "");
        language = props.getProperty("language", "English");
        try {
            // A non-numeric value such as "2g" falls back to 2048.
            maxRam = Integer.parseInt(props.getProperty("maxRam", "2048"));
        } catch (NumberFormatException e) {
            maxRam = 2048;
        }
        jvmArgs = props.getProperty("jvmArgs", "");
        // Only "true", in any letter case, enables beta mode.
        betaMode = Boolean.parseBoolean(props.getProperty("betaMode", "false"));
    }

    public static void save() {
        Properties props = new Properties();
        // javaPath and jvmArgs must be non-null here, because Properties rejects null values; only
        // language has a fallback.
        props.setProperty("javaPath", javaPath);
        props.setProperty("maxRam", String.valueOf(maxRam));
        props.setProperty("jvmArgs", jvmArgs);
        props.setProperty("language", language != null ? language : "English");
        props.setProperty("betaMode", String.valueOf(betaMode));

        try (OutputStream out = new FileOutputStream(CONFIG_FILE)) {
            props.store(out, "MicroClient Launcher Settings");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
