package com.mitera.rui.sdk.util;

import javax.crypto.Cipher;

/**
 * Stores data needed to perform an AES encrypt or an AES decrypt operation.
 * To use this correctly, declare an instance of this class then call
 * {@link CryptoUtil#initAES128(AESVO, KeyVO, IVVO)} passing in the variable di-
 * rectly followed by a proper key and iv. Once set up like that, use other Crypto
 * utility methods to perform the actual encryption/decryption work.
 *
 */
public class AESVO {
   /* INSTANCE ATTRIBUTES */
   /**
    * An instantiated cipher.
    */
   public Cipher context;
   /**
    * The key used for encryption and decryption.
    */
   public KeyVO key;
   /**
    * An IV corresponding to the key used for encryption. Both the encrypt
    * and decrypt operations will end with this variable set to an updated
    * value. When decrypting, the caller must supply an IV matching the one
    * used during encryption.
    */
   public IVVO iv;
   /**
    * Offset into the IV; reset to zero by {@link CryptoUtil#initAES128(AESVO, KeyVO, IVVO)}.
    */
   public long ivOffset;

   /* CONSTRUCTORS */
   /**
    * Standard constructor.
    */
   public AESVO() {
      init();
   }

   /**
    * Copy constructor.
    */
   public AESVO(AESVO s) {
      copy(s);
   }

   /* PUBLIC METHODS */
   /**
    * Copies the contents of another instance of this object. If the incoming
    * reference handle is <code>null</code> this instance will be reset, same as calling init().
    */
   public final void copy(AESVO s) {
      if (s == null) {
         init();
      }
      else {
         // The Cipher is shared, not copied. Each encrypt or decrypt re-inits it from its own key
         // and IV, so sharing it does not mix the two streams.
         this.context = s.context;
         // Key and IV are deep copies, so advancing the IV on one instance leaves the other's IV
         // unchanged.
         this.key = new KeyVO(s.key);
         this.iv = new IVVO(s.iv);
         this.ivOffset = s.ivOffset;
      }
   }

   /* NON-PUBLIC METHODS */
   /**
    * Initializes this object (typically used when you need to reset the object).
    */
   private void init() {
      // context stays null until initAES128 runs. Encrypting or decrypting before then throws
      // inside the try and returns null.
      context = null;
      key = new KeyVO();
      iv = new IVVO();
      ivOffset = 0;
   }
}
