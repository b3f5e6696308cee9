/*
 * Turns text into a fixed-length hex digest, which the tests use to find a thumbnail cached under
 * the MD5 of its address.
 */
package alvavo.shahid;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * The lowercase hex MD5 of the text's UTF-8 bytes, 32 characters.
     */
    public static String hash(String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Signum 1 keeps a digest whose top bit is set positive. The zero padding keeps leading
        // zero bytes: a digest starting with 0x0a would otherwise print 31 characters.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
