package ralvatra.ralvatra;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of a string, as the server writes its pin_hash (PHP sha1()): the UTF-8 bytes of the text,
 * digested, as 40 lower-case hex digits. VerificationActivity compares it with the hash of the
 * last digits of an incoming call.
 */
public class AeSimpleSHA1 {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder(data.length * 2);
        for (byte b : data) {
            buf.append(HEX[(b >> 4) & 0x0f]);
            buf.append(HEX[b & 0x0f]);
        }
        return buf.toString();
    }

    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(text.getBytes("UTF-8"));
        return convertToHex(md.digest());
    }
}
