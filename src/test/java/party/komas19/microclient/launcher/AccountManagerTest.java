/*
 * Checks the saved-account store of AccountManager against an emptied work folder. Each test
 * writes through saveAccounts and reads back through getAccounts and getActiveAccount, so both
 * sides must agree on the layout of accounts.properties. Between steps the tests read or rewrite
 * that file directly.
 */
package party.komas19.microclient.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AccountManagerTest {
    /**
     * This is the file that saveAccounts writes. The tests read its raw text, and one test
     * rewrites it.
     */
    private final File file = new File(TestSupport.WORK_DIR, "accounts.properties");

    @BeforeEach
    void freshUser() {
        TestSupport.cleanWorkDir();
    }

    @Test
    void savedAccountsComeBackWithTokensThatAreStoredEncrypted() throws Exception {
        AccountManager.saveAccounts(List.of(
                new AccountManager.Account("uuid-1", "Steve", "refresh-token-one"),
                new AccountManager.Account("uuid-2", "Alex", "refresh-token-two")), "uuid-2");

        List<AccountManager.Account> accounts = AccountManager.getAccounts();
        assertEquals(2, accounts.size());
        assertEquals("refresh-token-one", accounts.get(0).token);
        assertEquals("Alex", AccountManager.getActiveAccount().name);
        assertEquals("refresh-token-two", AccountManager.getActiveAccount().token);
        String stored = Files.readString(file.toPath());
        // "refresh-token" is the prefix of both tokens, so this one check finds either token if it
        // was stored as plain text.
        assertFalse(stored.contains("refresh-token"));
    }

    @Test
    void tokenThatDoesNotDecryptEndsLoadingAtThatAccount() throws Exception {
        AccountManager.saveAccounts(List.of(
                new AccountManager.Account("uuid-1", "Steve", "one"),
                new AccountManager.Account("uuid-2", "Alex", "two")), "uuid-2");
        String stored = Files.readString(file.toPath());
        // The regex replaces only the value under the key uuid-2.token with Base64 text that
        // decrypt is expected to reject. Steve's entry stays valid, so the result shows where
        // loading stops.
        Files.writeString(file.toPath(), stored.replaceAll("uuid-2\\.token=.*", "uuid-2.token=bm90IGVuY3J5cHRlZA=="));

        List<AccountManager.Account> accounts = AccountManager.getAccounts();
        assertEquals(1, accounts.size());
        assertEquals("Steve", accounts.get(0).name);
        // The active uuid is uuid-2, and that account was not loaded, so no account is expected to
        // be active.
        assertNull(AccountManager.getActiveAccount());
    }

    @Test
    void saveThatFailsKeepsTheStoredAccounts() {
        AccountManager.saveAccounts(List.of(new AccountManager.Account("uuid-1", "Steve", "one")), "uuid-1");
        // The second account has a null name, so the save is expected to return false. The account
        // from the first save must still be active afterwards.
        assertFalse(AccountManager.saveAccounts(List.of(
                new AccountManager.Account("uuid-1", "Steve", "one"),
                new AccountManager.Account("uuid-2", null, "two")), "uuid-2"));
        assertEquals("Steve", AccountManager.getActiveAccount().name);
    }
}
