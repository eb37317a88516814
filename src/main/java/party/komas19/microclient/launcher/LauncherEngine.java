package party.komas19.microclient.launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import fr.litarvan.openauth.microsoft.MicrosoftAuthResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javafx.application.Platform;

/**
 * Brings the client, its libraries and its assets up to date from the update server, then starts
 * the game and quits the launcher.
 */
public class LauncherEngine {
    private static final String BASE_URL = "https://updates.example/";

    /**
     * Receives a status text and a progress from 0 to 1. A negative progress means text only.
     */
    public interface ProgressCallback {
        void update(String status, double progress);
    }

    /**
     * Any failure throws, and nothing is started, except that an unreachable server falls back to
     * the files of an earlier launch. The game is started with the work folder as its working
     * folder and runs on after the launcher quits.
     */
    public void updateAndLaunch(MicrosoftAuthResult auth, boolean beta, ProgressCallback progress) throws Exception {
        String channel = beta ? "beta" : "release";
        File workDir = OSUtils.getWorkDir("microclient");
        File assetsDir = new File(workDir, "assets");

        // Without a network, the version file and the files of an earlier launch are used.
        File versionFile = new File(workDir, "versions/" + channel + "/version.json");
        boolean online = true;
        try {
            download(BASE_URL + channel + "/version.json", versionFile, null);
        } catch (ConnectException | UnknownHostException | SocketTimeoutException e) {
            if (!versionFile.exists()) throw e;
            online = false;
        }
        JsonObject version;
        try (InputStream in = new FileInputStream(versionFile)) {
            version = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        // Online, the client is fetched on every launch, so a new build on the server is used.
        File client = new File(workDir, "versions/" + channel + "/MicroClient.jar");
        if (online || !client.exists()) {
            progress.update(LauncherStrings.get("downloading_client"), 0);
            download(BASE_URL + channel + "/MicroClient.jar", client, progress);
        }

        List<String> classPath = new ArrayList<>();
        classPath.add(client.getAbsolutePath());
        for (JsonElement element : version.getAsJsonArray("libraries")) {
            JsonObject library = element.getAsJsonObject();
            String name = library.get("name").getAsString();
            File file = new File(workDir, "libraries/" + name);
            if (!file.exists()) {
                progress.update(LauncherStrings.get("downloading_library", name), -1);
                download(library.get("url").getAsString(), file, null);
            }
            classPath.add(file.getAbsolutePath());
        }

        progress.update(LauncherStrings.get("checking_assets"), -1);
        for (JsonElement element : version.getAsJsonArray("assets")) {
            JsonObject asset = element.getAsJsonObject();
            String name = asset.get("name").getAsString();
            File file = new File(assetsDir, name);
            if (!file.exists() || !sha1(file).equalsIgnoreCase(asset.get("sha1").getAsString())) {
                progress.update(LauncherStrings.get("downloading_asset", name), -1);
                download(asset.get("url").getAsString(), file, null);
            }
        }

        progress.update(LauncherStrings.get("launching"), 1);
        String java = LauncherConfig.javaPath;
        if (java == null || java.trim().isEmpty()) {
            java = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
        }
        List<String> command = new ArrayList<>();
        command.add(java);
        command.add("-Xmx" + LauncherConfig.maxRam + "M");
        for (String arg : LauncherConfig.jvmArgs.split(" ")) {
            if (!arg.isEmpty()) command.add(arg);
        }
        command.add("-cp");
        command.add(String.join(File.pathSeparator, classPath));
        command.add(version.get("mainClass").getAsString());
        command.add("--username");
        command.add(auth.getProfile().getName());
        command.add("--uuid");
        command.add(auth.getProfile().getId());
        command.add("--accessToken");
        command.add(auth.getAccessToken());
        command.add("--gameDir");
        command.add(workDir.getAbsolutePath());
        command.add("--assetsDir");
        command.add(assetsDir.getAbsolutePath());

        new ProcessBuilder(command).directory(workDir).inheritIO().start();
        Platform.exit();
    }

    /**
     * With a callback, reports the kilobytes read so far, and the share of the whole when the
     * server gives the length.
     */
    private void download(String url, File target, ProgressCallback progress) throws Exception {
        target.getParentFile().mkdirs();
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(5000);
        con.setReadTimeout(15000);
        long length = con.getContentLengthLong();
        try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
                if (progress != null) {
                    progress.update(LauncherStrings.get("downloading_client_progress", total / 1024),
                            length > 0 ? (double) total / length : -1);
                }
            }
        }
    }

    private static String sha1(File file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath())));
    }
}
