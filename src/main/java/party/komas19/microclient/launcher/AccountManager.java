/*
 * Stores launcher accounts in an accounts.properties file under the work directory and reads them
 * back. Each account lives under keys prefixed by its uuid. A comma-separated "accounts" key gives
 * their order, and an "active" key names the selected one. Tokens pass through
 * SecurityUtils.encrypt on save and SecurityUtils.decrypt on load. Every call reopens the file, so
 * nothing is cached between calls, and read failures give empty results instead of exceptions.
 */
package party.komas19.microclient.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class AccountManager {
    public static class Account {
        public String uuid;
        public String name;
        public String token;

        public Account(String uuid, String name, String token) {
            this.uuid = uuid;
            this.name = name;
            this.token = token;
        }
    }

    private static File getAuthFile() {
        return new File(OSUtils.getWorkDir("microclient"), "accounts.properties");
    }

    /**
     * Builds the list in the order of the "accounts" key and skips any entry that lacks a name or
     * a token. An exception, including one from decrypt, ends the loop, so the list returned holds
     * only the accounts read before it.
     */
    public static List<Account> getAccounts() {
        List<Account> list = new ArrayList<>();
        File file = getAuthFile();
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                Properties props = new Properties();
                props.load(in);
                
                String uuidsStr = props.getProperty("accounts", "");
                if (!uuidsStr.isEmpty()) {
                    // A uuid listed twice yields two identical accounts.
                    for (String uuid : uuidsStr.split(",")) {
                        String name = props.getProperty(uuid + ".name", "");
                        String rawToken = props.getProperty(uuid + ".token", "");
                        if (!name.isEmpty() && !rawToken.isEmpty()) {
                            String decryptedToken = SecurityUtils.decrypt(rawToken);
                            list.add(new Account(uuid, name, decryptedToken));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Rewrites the whole file, so any account left out of the list is dropped. Returns false, with
     * the file left as it was, when an account cannot be stored.
     */
    public static boolean saveAccounts(List<Account> accounts, String activeUuid) {
        File file = getAuthFile();
        try {
            Properties props = new Properties();
            // The active uuid is written as given and is not checked against the list. Null
            // becomes an empty string, which getActiveUuid treats as no selection.
            props.setProperty("active", activeUuid != null ? activeUuid : "");
            
            // For accounts u1 and u2 this yields accounts=u1,u2 plus u1.name, u1.token, u2.name
            // and u2.token.
            StringBuilder uuids = new StringBuilder();
            for (Account acc : accounts) {
                if (uuids.length() > 0) uuids.append(",");
                uuids.append(acc.uuid);
                
                props.setProperty(acc.uuid + ".name", acc.name);
                props.setProperty(acc.uuid + ".token", SecurityUtils.encrypt(acc.token));
            }
            props.setProperty("accounts", uuids.toString());
            try (FileOutputStream out = new FileOutputStream(file)) {
                props.store(out, "MicroClient Multi-Accounts");
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getActiveUuid() {
        File file = getAuthFile();
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                Properties props = new Properties();
                props.load(in);
                return props.getProperty("active", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns null when no uuid is active, or when the active uuid was not loaded, for example
     * because its stored token was empty.
     */
    public static Account getActiveAccount() {
        String activeId = getActiveUuid();
        if (activeId.isEmpty()) return null;
        for (Account acc : getAccounts()) {
            if (acc.uuid.equals(activeId)) return acc;
        }
        return null;
    }
}
