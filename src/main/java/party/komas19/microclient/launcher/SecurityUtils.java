package party.komas19.microclient.launcher;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored tokens with AES-GCM. The key is derived from the user name, so the text only
 * decrypts for the user who wrote it. Each call uses a fresh IV, which is stored before the
 * ciphertext in the Base64 text.
 */
public class SecurityUtils {
    private static final int IV_LENGTH = 12;

    private static SecretKeySpec key() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(("MicroClient:" + System.getProperty("user.name")).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    public static String encrypt(String plain) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    /**
     * Throws when the text is not Base64 or was not written by encrypt for this user.
     */
    public static String decrypt(String encoded) throws Exception {
        byte[] data = Base64.getDecoder().decode(encoded);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
