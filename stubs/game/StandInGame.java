/*
 * Stand-in for the game client, which is not part of this project. It prints what the launcher
 * started it with, then exits. The same text goes to logs/latest.log in the --gameDir folder.
 * stubs/run.sh builds it into stubs/www/release/MicroClient.jar and stubs/www/beta/MicroClient.jar.
 */
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.List;

public class StandInGame {
    public static void main(String[] args) throws Exception {
        List<String> argList = List.of(args);
        String report = "Stand-in game started\n"
                + "Arguments: " + String.join(" ", args) + "\n"
                + "Max heap: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB\n"
                + "JVM arguments: " + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()) + "\n"
                + "Class path: " + System.getProperty("java.class.path") + "\n";
        System.out.print(report);
        int gameDir = argList.indexOf("--gameDir");
        if (gameDir >= 0 && gameDir + 1 < args.length) {
            File log = new File(args[gameDir + 1], "logs/latest.log");
            log.getParentFile().mkdirs();
            Files.writeString(log.toPath(), report);
        }
    }
}
