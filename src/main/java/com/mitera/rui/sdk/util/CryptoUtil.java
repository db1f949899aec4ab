package com.mitera.rui.sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * A repository of methods supporting cryptography actions in the RUI SDK.
 *
 */
public class CryptoUtil {
   /* FILE LEVEL ATTRIBUTES */
   private static final Logger logger = DebugLog.getLogger(CryptoUtil.class, Level.ALL);

   /* PUBLIC METHODS */

   /**
    * Converts a candidate key into a safe key to be used for AES encryption. For safety, you can
    * consider the candidate key to be input from an external source where the randomness has been tampered.
    */
   public static void candidateKeyToEffectiveKey(KeyVO candidateKey, KeyVO effectiveKey, SaltVO salt, IVVO iv) {
      KeyVO rc = new KeyVO();

      // transfer the candidate key
      for (int i = 0; i < rc.data.length; i++) {
         // Only the first 16 bytes of candidateKey are read, and they go into a copy.
         rc.data[i] = candidateKey.data[i];
      }

      // generate a salt and iv with a salt+iv source
      SecureRandom rand = new SecureRandom();
      for (int i = 0; i < salt.data.length; i++) {
         // salt and iv are output parameters filled in place from SecureRandom, and whatever they
         // held is overwritten.
         salt.data[i] = (byte) (rand.nextInt() & 0XFF);
      }

      // add the salt to the key
      byte x = 0;
      for (int i = 0; i < salt.data.length; i++) {
         // x collects the original candidate bytes at every fourth index before the salt
         // overwrites them. With a 4-byte salt and bytes 0x01, 0x02, 0x04, 0x08 at indexes 0, 4, 8
         // and 12, x is 0x0F.
         x ^= rc.data[i * 4];
         rc.data[i * 4] = salt.data[i];
      }
      for (int i = 0; i < rc.data.length; i++) {
         // Every byte, including the salt bytes just placed, is XORed with x. Only effectiveKey
         // receives the result; candidateKey is never modified.
         effectiveKey.data[i] = (byte) (rc.data[i] ^ x);
      }

      // generate the iv
      for (int i = 0; i < iv.data.length; i++) {
         iv.data[i] = (byte) (rand.nextInt() & 0XFF);
      }
   }

   /**
    * Returns a SHA-256 hash of the incoming string, hex-encoded into another string. The incoming string is
    * interpreted as being encoded in UTF-8. This method will never return null; but it does return an empty
    * string on error.
    */
   public static String hashSHA256HexEncode(String in) {
      String inSafe = StringUtil.safeString(in);
      // Hashing the UTF-8 bytes gives the same hash on every platform, whatever the default
      // charset.
      byte[] data = inSafe.getBytes(StandardCharsets.UTF_8);

      return StringUtil.hexEncode(hashSHA256(data, data.length));
   }

   /**
    * Returns a SHA-256 hash of the incoming string, hex-encoded into another string. See
    * {@link #hashSHA256(byte[], int)} for more details. This method will never return null, but
    * might return an empty string on error.
    */
   public static String hashSHA256HexEncode(byte[] in, int len) {
      return StringUtil.hexEncode(hashSHA256(in, len));
   }

   /**
    * Returns a SHA-256 hash of the incoming string, Base64-encoded into another string. The incoming string is
    * interpreted as being encoded in UTF-8. This method will never return null; but it does return an empty
    * string on error.
    */
   public static String hashSHA256Base64Encode(String in) {
      String inSafe = StringUtil.safeString(in);
      byte[] data = inSafe.getBytes(StandardCharsets.UTF_8);

      return StringUtil.base64Encode(hashSHA256(data, data.length));
   }

   /**
    * Returns a SHA-256 hash of the incoming string, Base64-encoded into another string. See
    * {@link #hashSHA256(byte[], int)} for more details. This method will never return null, but
    * might return an empty string on error.
    */
   public static String hashSHA256Base64Encode(byte[] in, int len) {
      return StringUtil.base64Encode(hashSHA256(in, len));
   }

   /**
    * Returns a SHA-256 hash of the incoming data. This method will never return null; but it does return
    * an empty array on error.
    */
   public static byte[] hashSHA256(byte[] in, int len) {
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");

         // len must lie between 0 and in.length. Only NoSuchAlgorithmException is caught, so bad
         // bounds throw out of this method.
         digest.update(in, 0, len);

         return digest.digest();
      }
      catch (NoSuchAlgorithmException ex) {
         logger.error("Unexpected exception in hashSHA256: ", ex);

         return new byte[0];
      }
   }

   /**
    * Initializes the incoming AESVO object for use in AES128 encryption using the supplied
    * key and iv. It initializes the particular CFB mode to be 8.
    */
   public static boolean initAES128(AESVO aes, KeyVO key, IVVO iv) {
      // Bytes are copied into arrays already held by aes, so the caller's arrays are not shared.
      // key and iv each need at least 16 bytes, and an index error here is not caught.
      for (int i = 0; i < 16; i++) {
         aes.key.data[i] = key.data[i];
      }

      for (int i = 0; i < 16; i++) {
         aes.iv.data[i] = iv.data[i];
      }
      aes.ivOffset = 0;

      // set the number of bits processed per encryption call to 8
      try {
         // CFB8 feeds back one byte per step, so any input length works without padding and the
         // ciphertext length equals the plaintext length.
         aes.context = Cipher.getInstance("AES/CFB8/NoPadding");

         if (aes.context != null) {
            return true;
         }
         else {
            logger.error("Error initialiazing AES cipher; null returned.");
            return false;
         }
      }
      catch (NoSuchAlgorithmException ex) {
         logger.error("Error initialiazing AES cipher; NoSuchAlgorithmException: ", ex);
         return false;
      }
      catch (NoSuchPaddingException ex) {
         logger.error("Error initialiazing AES cipher; NoSuchPaddingException: ", ex);
         return false;
      }
   }

   /**
    * <p>Encrypts the incoming string (in UTF8) using the supplied AESVO
    * object (which must have been properly initialized before calling this).
    * See {@link #encryptAES128(AESVO, byte[])} for the layout of the returned data.</p>
    */
   public static byte[] encryptAES128(AESVO aes, String in) {
      String inSafe = StringUtil.safeString(in);
      return CryptoUtil.encryptAES128(aes, inSafe.getBytes(StandardCharsets.UTF_8));
   }

   /**
    * <p>Encrypts the incoming byte array using the supplied AESVO
    * object (which must have been properly initialized before calling this).
    * The returned data starts with the encrypted bytes, followed by 20 zero
    * bytes. The IV of the AES object is updated to follow on from the
    * encrypted data. Returns null on error.</p>
    */
   public static byte[] encryptAES128(AESVO aes, byte[] in) {
      byte[] encrypted = null;

      // do the encrypt
      try {
         logger.info("Encrypting starting IV is {}.", StringUtil.hexEncode(aes.iv.data));

         // do the encrypt
         SecretKeySpec secretKeySpec = new SecretKeySpec(aes.key.data, "AES");
         IvParameterSpec ivParameterSpec = new IvParameterSpec(aes.iv.data);
         // The Cipher is re-initialised on every call from aes.iv. The stream position is carried
         // in aes.iv, not in the Cipher.
         aes.context.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
         // The next IV is derived from the ciphertext, which is the same value the decrypting side
         // derives from its input.
         encrypted = aes.context.doFinal(in);

         // compute a new iv
         aes.iv.data = computeFinalIV(aes.iv.data, encrypted);

         logger.info("Encrypting ending   IV is {}.", StringUtil.hexEncode(aes.iv.data));
      }
      catch (Exception ex) {
         logger.error("Exception during encrypting: ", ex);
         return null;
      }

      // log an error if the encrypted result is empty
      if (encrypted.length == 0) {
         // Empty input gives empty ciphertext under CFB8 with no padding, so empty input also
         // returns null.
         logger.error("Error encrypting; null result.");
         return null;
      }

      // put the encrypted data at the front, followed by 4 + 16 bytes worth of 0
      byte[] rc = new byte[encrypted.length + 4 + 16];
      // The 20 extra bytes keep Java's default of zero. For example, 5 encrypted bytes give a
      // 25-byte result.
      for (int i = 0; i < encrypted.length; i++) {
         rc[i] = encrypted[i];
      }

      return rc;
   }

   /**
    * Performs the same actions as {@link #decryptAES128AsByteArray(AESVO, byte[])}, but then reconstitutes
    * the byte array into a string using UTF8. See {@link #decryptAES128AsByteArray(AESVO, byte[])} for more
    * details on the decryption mechanism. This method will not return null but it will return an empty string
    * on error.
    */
   public static String decryptAES128AsString(AESVO aes, byte[] in) {
      byte[] rc = decryptAES128AsByteArray(aes, in);
      // Failure and empty plaintext both come back as an empty string, so callers cannot tell them
      // apart.
      if (rc == null || rc.length == 0) {
         return "";
      }
      else {
         return new String(rc, StandardCharsets.UTF_8);
      }
   }

   /**
    * <p>Decrypts the incoming byte array using the supplied AESVO
    * object (which must have been properly initialized before calling this,
    * with the IV matching the one used for encrypting the incoming data).
    * The whole incoming array is decrypted. The IV of the AES object is
    * updated to follow on from the incoming data. Returns null on error or
    * on an empty result.</p>
    */
   public static byte[] decryptAES128AsByteArray(AESVO aes, byte[] in) {
      byte[] decrypted = null;

      // do the decrypt
      try {
         logger.info("Decrypting starting IV is {}.", StringUtil.hexEncode(aes.iv.data));

         // do the decrypt
         SecretKeySpec secretKeySpec = new SecretKeySpec(aes.key.data, "AES");
         IvParameterSpec ivParameterSpec = new IvParameterSpec(aes.iv.data);
         aes.context.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
         // The next IV comes from the ciphertext in, not the plaintext, so it agrees with the IV
         // the encrypting side computed.
         decrypted = aes.context.doFinal(in);

         // compute a new iv
         aes.iv.data = computeFinalIV(aes.iv.data, in);

         logger.info("Decrypting ending   IV is {}.", StringUtil.hexEncode(aes.iv.data));
      }
      catch (Exception ex) {
         logger.error("Exception during decrypting: ", ex);
         return null;
      }

      // log an error if the decrypted result is empty
      if (decrypted == null || decrypted.length == 0) {
         logger.error("Error decrypting; null result.");
         return null;
      }

      return decrypted;
   }

   /* NON-PUBLIC METHODS */

   /**
    * Retrieves the last 16 bytes of the incoming encrypted data, to be used as the IV for the next
    * operation. If the encrypted data is small (less than 16 bytes), the tail of the incoming initIV
    * is used as a back-fill at the front of the returned array.
    */
   static byte[] computeFinalIV(byte[] initIV, byte[] encrypted) {
      byte[] rc = new byte[16];

      // configure the read indexes for the initIV and encrypted array
      int initIndex = encrypted.length < 16 ? encrypted.length : 16;
      int dataIndex = encrypted.length < 16 ? 0 : encrypted.length - 16;

      // fill the rc array
      for (int i = 0; i < 16; i++) {
         // This reproduces the CFB8 shift register after n bytes. For 5 bytes, rc holds
         // initIV[5..15] then encrypted[0..4]. For 20 bytes, it holds encrypted[4..19].
         rc[i] = initIndex < 16 ? initIV[initIndex++] : encrypted[dataIndex++];
      }

      return rc;
   }
}
