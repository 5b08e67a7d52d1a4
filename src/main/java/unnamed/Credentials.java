/*
 * Holds one AES key, 16 random bytes unless read from a stream, and serialises it as a short
 * length followed by the key bytes. encode and decode both call apply, because CTR mode XORs the
 * data with a keystream, so encrypting twice with the same key and IV gives back the input. Both
 * sides must pass the same ids in the same order, or the IVs differ and decoding yields garbage.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// the session codec: an AES key, applied in CTR mode with an IV made of the message ids
public final class Credentials implements BufferWritable {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final byte[] key;

    public Credentials() {
        key = new byte[16];
        RANDOM.nextBytes(key);
    }

    public Credentials(final ByteBuffer in) {
        // The key length comes from the stream and is taken as written; a length AES does not
        // accept fails later, inside apply, as IllegalStateException.
        key = new byte[in.getShort()];
        in.get(key);
    }

    public static Credentials defaults() {
        return new Credentials();
    }

    @Override
    public void write(final ByteBuffer out) {
        out.putShort((short) key.length);
        out.put(key);
    }

    public void encode(final ByteBuffer src, final ByteBuffer dst, final int... ids) {
        dst.put(apply(src, ids));
    }

    public ByteBuffer decode(final ByteBuffer src, final int... ids) {
        return ByteBuffer.wrap(apply(src, ids));
    }

    private byte[] apply(final ByteBuffer src, final int[] ids) {
        // Each id fills four big-endian bytes of the 16-byte IV, and unused bytes stay zero, so at
        // most four ids fit; a fifth makes putInt throw BufferOverflowException. Example: ids 7
        // and 3 give 00000007 00000003 followed by eight zero bytes.
        final ByteBuffer iv = ByteBuffer.allocate(16);
        for (final int id : ids) {
            iv.putInt(id);
        }
        final byte[] input = new byte[src.remaining()];
        // Consumes everything from position to limit, leaving src at its limit.
        src.get(input);
        try {
            final Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // ENCRYPT_MODE serves decode as well, since in CTR mode both directions are the same
            // operation.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv.array()));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
