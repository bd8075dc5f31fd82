/*
 * Encrypts a short string with AES in CBC mode after padding or cutting it to 16 characters, and
 * turns byte arrays into lowercase hex. The constructor fixes the key and IV and gets the cipher
 * once. encrypt re-initialises that cipher on every call, and toHex is a separate static helper
 * for its output.
 */
package developer2205.outlook;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesCipher
{
    private final IvParameterSpec iv;
    private final SecretKeySpec key;
    private Cipher cipher;
    
    AesCipher() {
    	iv = new IvParameterSpec("c9a5a952b41a8569".getBytes()); 
    	key = new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES"); 
    	try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
    }

    // Pad the string with '-' and cut it to exactly 16 characters
    private static String padTo16(String s) {
        // Example: "abc" gives fill 13 and 16 characters. A 20-character text gives fill 12 and 32
        // characters, of which only the first 16 survive, since NoPadding accepts only whole
        // 16-byte blocks.
        int fill = 16 - s.length() % 16;
        String result = s;
        for (int n = 0; n < fill; n++)
            result += "-";
    	return result.substring(0, 16);
    }

     // Encrypt a string
    byte[] encrypt(String text) throws Exception {
        if (text == null || text.length() == 0) {
            throw new Exception("Empty string");
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return cipher.doFinal(padTo16(text).getBytes());
        } catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }
    }
    
    // Convert array of bytes to hex string
    static String toHex(byte[] buf) {
        if (buf == null)
            return null;
        String result = "";
        for (byte b : buf) {
            // Masking with 0xFF turns a negative byte such as -1 into 255 ("ff"), and values under
            // 16 get a leading zero so every byte yields two digits.
            int num = b & 0xFF;
            if (num < 16)
                result += "0" + Integer.toHexString(num);
            else
                result += Integer.toHexString(num);
        }
        return result;
    }
}
