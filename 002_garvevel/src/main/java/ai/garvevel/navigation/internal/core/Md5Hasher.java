/*
 * Hashes a string with MD5 into 32 lowercase hex characters, two per byte; the string's bytes use
 * the platform default charset.
 */
package ai.garvevel.navigation.internal.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Md5Hasher {

  public static String md5(String s) {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("MD5");
      byte[] bytes = digest.digest(s.getBytes());
      StringBuilder hexString = new StringBuilder();
      for (Byte aByte :bytes ) {
        hexString.append(String.format("%02x", aByte));
      }
      return hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    // Reached only when MD5 is unavailable.
    return "";
  }
}
