/*
 * Derives a 128-bit AES key from a secret string: the first 16 bytes of the SHA-256 hash of its
 * UTF-8 bytes, with null hashed like the empty string. encrypt and decrypt both run
 * AES/CBC/PKCS5Padding with the same fixed IV. So data encrypted by one instance decrypts in any
 * instance built from the same secret.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// encrypts the handshake with a key derived from the shared secret
public final class Encryptor {
    private final SecretKeySpec key;

    public Encryptor(final String secret) {
        try {
            final byte[] hash = MessageDigest.getInstance("SHA-256").digest((secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public ByteBuffer encrypt(final ByteBuffer plain) {
        return apply(Cipher.ENCRYPT_MODE, plain);
    }

    // fails with IllegalArgumentException when the data was encrypted with another secret
    public ByteBuffer decrypt(final ByteBuffer encrypted) {
        return apply(Cipher.DECRYPT_MODE, encrypted);
    }

    private ByteBuffer apply(final int mode, final ByteBuffer in) {
        // Consumes the input from position to limit; the result is a new buffer wrapping the
        // output, positioned at zero.
        final byte[] input = new byte[in.remaining()];
        in.get(input);
        try {
            // Padding always grows ciphertext to the next multiple of 16 bytes: 5 bytes become 16,
            // and 16 become 32.
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, new IvParameterSpec(new byte[16]));
            return ByteBuffer.wrap(cipher.doFinal(input));
        } catch (GeneralSecurityException ex) {
            // Setup failures land here as well, so encrypt can also throw this unchecked type.
            throw new IllegalArgumentException(ex);
        }
    }
}
