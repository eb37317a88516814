/*
 * Supplies the launcher's user-visible text in English and French, chosen by
 * LauncherConfig.language at each lookup. Both tables are filled once in the static initializer
 * and are only read after that, keyed first by language name and then by string key. A lookup
 * falls back from the chosen language to English and then to the key itself, so a missing
 * translation never yields null. The formatting overload fills the %s placeholders in the text it
 * looks up.
 */
package party.komas19.microclient.launcher;

import java.util.HashMap;
import java.util.Map;

public class LauncherStrings {

    /**
     * Outer keys must match LauncherConfig.language exactly, because HashMap lookups are
     * case-sensitive.
     */
    private static final Map<String, Map<String, String>> TRANSLATIONS = new HashMap<>();

    static {
        // English
        Map<String, String> en = new HashMap<>();
        en.put("title", "MicroClient");
        en.put("not_logged_in", "Not logged in");
        en.put("login_microsoft", "Login with Microsoft");
        en.put("play", "PLAY");
        en.put("play_offline", "PLAY OFFLINE");
        en.put("offline_mode", "Network error. Ready to play offline.");
        en.put("add_account", "+ Add Account");
        en.put("settings_title", "Launcher Settings");
        en.put("language", "Language:");
        en.put("java_path", "Java Executable Path:");
        en.put("java_default", "Default");
        en.put("java_browse", "Browse...");
        en.put("java_filter", "Executables");
        en.put("ram_label", "Maximum RAM Allocation (MB):");
        en.put("jvm_args", "Additional JVM Arguments:");
        en.put("save", "Save");
        en.put("cancel", "Cancel");
        en.put("download_update", "Download Update");
        // Strings that contain %s must be fetched with the formatting overload and one argument;
        // otherwise the placeholder stays in the text as literal characters.
        en.put("update_available", "A new launcher version is available (%s)! Update to get the latest features.");
        
        // Dynamic status strings
        en.put("authenticating", "Authenticating %s...");
        en.put("session_expired", "Session expired for %s. Please login again.");
        en.put("opening_login", "Opening Microsoft Login...");
        en.put("login_failed", "Login failed: %s");
        en.put("preparing_engine", "Preparing game engine...");
        en.put("launch_failed", "Launch failed: %s");
        en.put("migrating", "Migrating old account...");
        en.put("migration_failed", "Migration failed. Please login manually.");
        en.put("downloading_client", "Downloading MicroClient.jar...");
        en.put("downloading_client_progress", "Downloading MicroClient.jar... (%s KB)");
        en.put("downloading_library", "Downloading library: %s");
        en.put("checking_assets", "Checking assets...");
        en.put("downloading_asset", "Downloading asset: %s...");
        en.put("launching", "Launching...");
        en.put("playbeta", "Play Beta");
        en.put("enable_beta_mode", "Enable Beta Mode");
        
        // Registered as "English", the same name LauncherConfig uses as its default, so a fresh
        // configuration resolves to this table.
        TRANSLATIONS.put("English", en);

        // French
        Map<String, String> fr = new HashMap<>();
        fr.put("title", "MicroClient");
        fr.put("not_logged_in", "Non connecté");
        fr.put("login_microsoft", "Se connecter avec Microsoft");
        fr.put("play", "JOUER");
        fr.put("play_offline", "JOUER HORS LIGNE");
        fr.put("offline_mode", "Erreur réseau. Prêt à jouer hors ligne.");
        fr.put("add_account", "+ Ajouter un compte");
        fr.put("settings_title", "Paramètres du lanceur");
        fr.put("language", "Langue :");
        fr.put("java_path", "Chemin de l'exécutable Java :");
        fr.put("java_default", "Par défaut");
        fr.put("java_browse", "Parcourir...");
        fr.put("java_filter", "Exécutables");
        fr.put("ram_label", "Allocation maximale de RAM (Mo) :");
        fr.put("jvm_args", "Arguments JVM supplémentaires :");
        fr.put("save", "Enregistrer");
        fr.put("cancel", "Annuler");
        fr.put("download_update", "Télécharger la mise à jour");
        fr.put("update_available", "Une nouvelle version du lanceur est disponible (%s) ! Mettez à jour pour profiter des dernières fonctionnalités.");
        
        // Dynamic status strings
        fr.put("authenticating", "Authentification de %s...");
        fr.put("session_expired", "Session expirée pour %s. Veuillez vous reconnecter.");
        fr.put("opening_login", "Ouverture de la connexion Microsoft...");
        fr.put("login_failed", "Échec de la connexion : %s");
        fr.put("preparing_engine", "Préparation du moteur de jeu...");
        fr.put("launch_failed", "Échec du lancement : %s");
        fr.put("migrating", "Migration de l'ancien compte...");
        fr.put("migration_failed", "Échec de la migration. Veuillez vous connecter manuellement.");
        fr.put("downloading_client", "Téléchargement de MicroClient.jar...");
        fr.put("downloading_client_progress", "Téléchargement de MicroClient.jar... (%s Ko)");
        fr.put("downloading_library", "Téléchargement de la bibliothèque : %s");
        fr.put("checking_assets", "Vérification des ressources...");
        fr.put("downloading_asset", "Téléchargement de la ressource : %s...");
        fr.put("launching", "Lancement...");
        fr.put("playbeta", "Jouer à la Beta");
        fr.put("enable_beta_mode", "Activer le mode Beta");

        // The French table has the same keys as the English one. A key added only to English still
        // resolves through the fallback in get.
        TRANSLATIONS.put("French", fr);
    }

    /**
     * With language "German" the English table is used. With "French" and a key found only in
     * English, the English text is returned. A key in neither table, such as "foo", comes back as
     * "foo".
     */
    public static String get(String key) {
        String lang = LauncherConfig.language;
        if (lang == null) lang = "English";
        
        Map<String, String> map = TRANSLATIONS.get(lang);
        if (map == null) map = TRANSLATIONS.get("English");
        
        String val = map.get(key);
        if (val == null) {
            // Fallback to English
            val = TRANSLATIONS.get("English").get(key);
        }
        
        return val != null ? val : key;
    }

    /**
     * For French, get("login_failed", "timeout") gives "Échec de la connexion : timeout". Fewer
     * arguments than %s placeholders makes String.format throw. A key returned as itself still
     * goes through the formatter, so any % in it is read as a format specifier.
     */
    public static String get(String key, Object... args) {
        return String.format(get(key), args);
    }
}
