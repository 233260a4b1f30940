/*
 * Encrypts, decrypts, hashes, signs and verifies byte arrays with DES, triple DES, RSA and MD5,
 * and keeps keys in an in-memory map under identifier strings. The constructor fills the table of
 * supported algorithm ids and obtains each JCE generator, cipher, digest and signature object
 * once. Later calls share those objects and lock each one while it is initialised and used. Each
 * operation checks the id against the table, checks the caller's output buffer against querySize,
 * then pads, runs the primitive and copies the result into the caller's array. Keys enter the map
 * through addKey, or through generateKey and generateKeyPair with store set; the KeyIdentifier
 * overloads look a key up and delegate to the Key overloads.
 */
package lorratec.security;

import com.lorratec.log.factory.LoggerFactory;

import java.security.DigestException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;

public class DefaultToolbox14
    implements SecurityToolbox {
	/**
	 * Shared by all instances; debug output goes through log() so the message is only emitted when
	 * debug is on.
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  /* identifier of the toolbox
   */
  private String identifierToolBox = "DefaultToolbox";
  /* the default size of the RSA key (public & private)
   */
  public final static int DEF_RSA_KEY_SIZE = 2048;
  /*
   * Hash map containing all the keys of the toolbox
   */
  private HashMap<String, Key> keys = new HashMap<String, Key>();
  /*
   * List of supported algorithms
   */
  private static String algIds[];
  /**
   * Number of filled entries in algIds; isSupported scans only this many, so it must match the
   * assignments in the constructor.
   */
  private int numOfAlgs;

  /*
   * Objects for random bits generation
   */
  private SecureRandom randGen;
  /*
   * RSA / DES stuff :
   */
  private RandomPadding randPad;
  /**
   * Formats clear text into whole RSA blocks before raw encryption and strips that format after
   * decryption.
   */
  private RSAPadding rsaPad;
  /**
   * Either generator stays null if its lookup in the constructor fails, because the constructor
   * logs failures instead of throwing.
   */
  private KeyGenerator DESGen, TripleDESGen;
  /**
   * DESCipher runs CBC with DESParam, DESCipherEBC runs ECB with no IV, and TripleDESCipher runs
   * CBC with the same DESParam; all use NoPadding, so their input must already be a whole number
   * of blocks, which randPad supplies.
   */
  private Cipher DESCipher, DESCipherEBC, TripleDESCipher;
  /**
   * One IV for both DES-CBC and 3DES-CBC, used for encryption and decryption alike, so data
   * encrypted here decrypts here only with this same array.
   */
  private static byte[] DESiv = {
      (byte) 0xfe, (byte) 0xdc, (byte) 0xba, (byte) 0x98,
      (byte) 0x76, (byte) 0x54, (byte) 0x32, (byte) 0x10};
  /**
   * Built once from DESiv and passed to every CBC init call.
   */
  private IvParameterSpec DESParam = new IvParameterSpec(DESiv);
  private KeyPairGenerator RSAGen;
  /**
   * Raw RSA with no padding of its own; encryptData and decryptData apply rsaPad around it and
   * feed it one modulus-sized block at a time.
   */
  private Cipher RSACipher;
  /* Hash part :
   */
  private MessageDigest MD5Digest;
  /* Signature part :
   */
  private Signature MD5RSASign;

  /* Constructor : */
  public DefaultToolbox14() {
    numOfAlgs = 11;
    // algIds is static, so each new instance replaces the array that every instance's isSupported
    // reads.
    algIds = new String[numOfAlgs];
    this.algIds[0] = "encrypt/DES";
    this.algIds[1] = "decrypt/DES";
    this.algIds[2] = "encrypt/DES-CBC";
    this.algIds[3] = "decrypt/DES-CBC";
    this.algIds[4] = "encrypt/3DES-CBC";
    this.algIds[5] = "decrypt/3DES-CBC";
    this.algIds[6] = "encrypt/RSA";
    this.algIds[7] = "decrypt/RSA";
    this.algIds[8] = "digest/MD5";
    this.algIds[9] = "sign/MD5-RSA";
    this.algIds[10] = "verify/MD5-RSA";

    randGen = new SecureRandom(new byte[ (20)]);
    randPad = new RandomPadding();
    rsaPad = new RSAPadding();

    /* Initialisation of the DES/3DES part :
     */
    log("Init DES/3DES");
    // Each primitive is fetched in its own try block, so a provider that lacks one algorithm
    // leaves just that field null while the rest still initialise.
    try {
      DESGen = KeyGenerator.getInstance("DES");

      try {
        TripleDESGen = KeyGenerator.getInstance("TripleDES");
      } catch (Exception ef) {
        // second attempt
        try {
          TripleDESGen = KeyGenerator.getInstance("TripleDES");
        } catch (Exception ff) {
          LOGGER.error("DefaultToolbox : init exception in 3-DES (snd time) key generation ", ff);
        }
      }
    } catch (Throwable e) {
      LOGGER.error("DefaultToolbox : init exception in DES key generation ", e);
    }

    log("Init ciphering");
    try {
      TripleDESCipher = Cipher.getInstance("TripleDES/CBC/NoPadding");
      if (TripleDESCipher == null)
        LOGGER.error("DefaultToolbox.constructor: caught 3DES/CBC/NoPadding exception : it's null !!");
    } catch (Exception e) {
      e.printStackTrace();
      LOGGER.error("DefaultToolbox.constructor: caught 3DES/CBC/NoPadding exception: ", e);
    }
    try {
      DESCipher = Cipher.getInstance("DES/CBC/NoPadding");
    } catch (Exception e) {
      LOGGER.error("DefaultToolbox.constructor: caught DES/CBC/NoPadding exception: ", e);
    }
    try {
      DESCipherEBC = Cipher.getInstance("DES/ECB/NoPadding");
    } catch (Exception e) {
      LOGGER.error("DefaultToolbox.constructor: caught DES/EBC/NoPadding exception: ", e);
    }
    /* RSA Stuff
     */
    try {
      RSAGen = KeyPairGenerator.getInstance("RSA");
      // Both RSA objects share one try block, so if the cipher lookup fails the already created
      // RSAGen is kept but RSACipher stays null.
      RSACipher = Cipher.getInstance("RSA/ECB/NoPadding");
    } catch (Exception e) {
      LOGGER.error("DefaultToolbox.constructor: caught RSA/ECB/PKCS1Padding exception: ", e);
    }
    /* Init of the md5 Hash part
     */
    try {
      MD5Digest = MessageDigest.getInstance("MD5");
    } catch (Exception e) {
      LOGGER.error("DefaultToolbox.constructor: caught MD5 exception: ", e);
    }
    /* signature part
     */
    try {
      MD5RSASign = Signature.getInstance("MD5withRSA");
    } catch (Exception e) {
      LOGGER.error("DefaultToolbox.constructor: caught MD5/RSA exception: ", e);
    }
    log("Default toolbox initialized");
  }

  /**
   * Checking isDebugEnabled first skips the debug call when debug output is off.
   */
  private void log(String addMsg) {
	  if (LOGGER.isDebugEnabled())
		  LOGGER.debug(addMsg);
  }

    /** Method to set the identifier of the toolbox.
     */
    @Override
    public void setIdentifier(String identifier) {
        this.identifierToolBox = identifier;
    }

  /** Method to get the identifier of the toolbox.
   */
  @Override
  public String getIdentifier() {
    return identifierToolBox;
  }

  /** Method required to query the resulting size of the application
      of a given algorithm (used for encryption algorithms) ...
   */
  @Override
  public int querySize(String algId, KeyIdentifier keyId, int sizeOfInput) throws
      NoSuchAlgorithmException, KeyException {
      // Ids starting with "digest/" need no key, so keyId is never read for them and a null key is
      // passed on; digestData relies on this by passing an empty KeyIdentifier.
      Key key = null;
    if(!this.isSupported(algId))
      throw new NoSuchAlgorithmException(algId + " is not supported.");
    if(!algId.startsWith("digest/")) {
      key = keys.get(keyId.getKeyId());
      if (key == null)
        throw new KeyException("Key " + keyId + " not found in object.");
    }
    return querySize(algId,key,sizeOfInput);
  }

  /** Method required to query the resulting size of the application
      of a given algorithm (used for encryption algorithms) ...
   */
  @Override
  public int querySize(String algId, Key key, int sizeOfInput) throws
      NoSuchAlgorithmException, KeyException {
    int keySize=0;

    if(!this.isSupported(algId))
      throw new NoSuchAlgorithmException(algId + " is not supported.");
    // Every one of the eleven supported ids has a case below that returns, so the switch decides
    // the size for all of them.
    switch (algId) {
      case "encrypt/DES":
      case "encrypt/DES-CBC": {
        if (!(key instanceof SecretKey))
          throw new KeyException("Key not appropriate for " + algId + ".");
        // The encoded key length serves as the block size: 8 for a DES key, 24 for a triple DES
        // key. Input 13 with a DES key gives 16; input 16 gives 24, since input that already fills
        // whole blocks is allotted one full extra block.
        keySize = key.getEncoded().length;
        if (sizeOfInput%keySize == 0)
          return (sizeOfInput + keySize);
        else
          return (((sizeOfInput / keySize + 1) * keySize));
      }
      case "decrypt/DES":
      case "decrypt/DES-CBC": {
        // Decryption output is never longer than its input, so the input length serves as the
        // bound for the clear buffer.
        return sizeOfInput;
      }
      case "encrypt/3DES-CBC": {
        if (!(key instanceof SecretKey))
          throw new KeyException("Key not appropriate for " + algId + ".");
        // With a 24-byte key the sizes are multiples of 24, which are also multiples of the 8-byte
        // cipher block; input 30 gives 48 and input 48 gives 72.
        keySize = key.getEncoded().length;
        if (sizeOfInput%keySize == 0)
          return (sizeOfInput + keySize);
        else
          return (((sizeOfInput / keySize + 1) * keySize));
      }
      case "decrypt/3DES-CBC": {
        return sizeOfInput;
      }
      case "encrypt/RSA": {
        if (key instanceof RSAPublicKey)
          keySize = ( ( (RSAPublicKey) key).getModulus().bitLength() / 8);
        else if (key instanceof RSAPrivateKey)
          keySize = ( ( (RSAPrivateKey) key).getModulus().bitLength() / 8);
        else
          throw new KeyException("Key not appropriate for " + algId + ".");
        // With k modulus bytes and n input bytes this equals (n/(k-1)+1)*k in integer arithmetic:
        // for a 2048-bit key k is 256, so n=10 gives 256, n=255 gives 512 and n=300 gives 512.
        return (sizeOfInput + sizeOfInput / (keySize - 1) + keySize -
                (sizeOfInput % (keySize - 1)));
      }
      case "decrypt/RSA": {
        return sizeOfInput;
      }
      case "digest/MD5":
        return 16; // size of the MD5 digest !!! 128 bits
      case "sign/MD5-RSA": {
       // Signing needs the private key, and the signature is one modulus long, for example 256
       // bytes for a 2048-bit key.
       if (!(key instanceof RSAPrivateKey))
         throw new KeyException("Key not appropriate for " + algId + ".");
       keySize = ( ( (RSAPrivateKey) key).getModulus().bitLength() / 8);
       return keySize;
      }
      case "verify/MD5-RSA": {
       if (!(key instanceof RSAPublicKey))
         throw new KeyException("Key not appropriate for " + algId + ".");
       // Verification needs the public key and expects a signature at least one modulus long.
       return ( ( (RSAPublicKey) key).getModulus().bitLength() / 8);
      }
    }
    return sizeOfInput;
  }

  /**
   * Signs data with the stored key named by keyId and writes the signature into the front of the
   * caller's array.
   */
  @Override
  public void signData(String algId, KeyIdentifier keyId, byte[] data, byte[] signature)
      throws NoSuchAlgorithmException, SignatureException, KeyException {
    int i;

    if(!this.isSupported(algId))
      throw new NoSuchAlgorithmException("Signature with " + algId + " not supported.");
    Key key = keys.get(keyId.getKeyId());
    if (key == null)
      throw new KeyException("KeyId " +keyId.toString()+ " not found in DefaultToolbox.");
    // querySize looks the key up again and, for sign/MD5-RSA, throws KeyException unless it is an
    // RSA private key, before any signing happens.
    if (signature.length < this.querySize(algId,keyId,data.length))
      throw new SignatureException("Signature buffer too small.");
    // Other supported ids pass the checks above and return without writing to signature.
    if ("sign/MD5-RSA".equals(algId)) {
      if (key instanceof RSAPublicKey)
        throw new KeyException("Public key " +keyId.toString()+ " not appropriate for " + algId + ".");
      if (!(key instanceof RSAPrivateKey))
        throw new KeyException("Key " +keyId.toString()+ " not appropriate for " + algId + ".");
      int keySize = ( ( (RSAPrivateKey) key).getModulus().bitLength() / 8);
      try {
        byte[] tmpBuffer;
        // MD5RSASign is shared with verifyData, so the lock covers init, update and sign together
        // and keeps concurrent calls from mixing their state.
        synchronized (MD5RSASign) {
          MD5RSASign.initSign( (PrivateKey) key);
          MD5RSASign.update(data);
          tmpBuffer = MD5RSASign.sign();
        }
        // Only tmpBuffer.length bytes are written; bytes of signature beyond that keep their
        // previous contents.
        for (i=tmpBuffer.length -1; i>=0; i--)
          signature[i] = tmpBuffer[i];
      } catch (InvalidKeyException ike) {
        throw new KeyException(ike.getMessage());
      }
    }
  }

  /**
   * Checks a signature over data with the stored public key named by keyId; it returns false for a
   * mismatch, a crypto failure or any supported id other than verify/MD5-RSA.
   */
  @Override
  public boolean verifyData(String algId, KeyIdentifier keyId, byte[] data, byte[] signature)
        throws NoSuchAlgorithmException, SignatureException, KeyException {

    if(!this.isSupported(algId))
      throw new NoSuchAlgorithmException("Signature with " + algId + " not supported.");
    Key key = keys.get(keyId.getKeyId());
    if (key == null)
      throw new KeyException("KeyId " +keyId.toString()+ " not found in DefaultToolbox.");
    // For verify/MD5-RSA, querySize requires an RSA public key and the modulus length in bytes, so
    // a shorter signature array is rejected here.
    if (signature.length < this.querySize(algId,keyId,data.length))
      throw new SignatureException("Signature buffer too small.");
    if ("verify/MD5-RSA".equals(algId)) {
      if (key instanceof RSAPublicKey) {
        int keySize = ( ( (RSAPublicKey) key).getModulus().bitLength() / 8);
        try {
          synchronized (MD5RSASign) {
            MD5RSASign.initVerify( (PublicKey) key);
            MD5RSASign.update(data);
            // The whole signature array is passed to verify, and returning from inside the block
            // releases the lock.
            return MD5RSASign.verify(signature);
          }
        } catch (InvalidKeyException ike) {
          throw new KeyException(ike.getMessage());
        } catch (Exception e) {
          LOGGER.error("DefaultToolbox.verifyData: error in crypto "+e.toString());
          return false;
        }
      }
      if (key instanceof RSAPrivateKey)
        throw new KeyException("Public key " +keyId.toString()+ " not appropriate for " + algId + ".");
      else
        throw new KeyException("Key " +keyId.toString()+ " not appropriate for " + algId + ".");
    }
    return false;
  }

  /**
   * Writes the MD5 of data into the first 16 bytes of digest.
   */
  @Override
  public void digestData(String algId, byte[] data, byte[] digest)
        throws NoSuchAlgorithmException, DigestException {
    byte[] tmpBuffer = null;
    int i;

    try {
      if(!this.isSupported(algId))
        throw new NoSuchAlgorithmException(algId + " not supported.");
      // The empty KeyIdentifier is enough because querySize skips the key lookup for digest ids;
      // KeyException is only caught because querySize declares it, while NoSuchAlgorithmException
      // and DigestException still propagate.
      if (digest.length < this.querySize(algId,new KeyIdentifier(),data.length))
        throw new DigestException("Digest buffer too small to store message digest.");
    } catch (KeyException ke) { // digests need no key
    }
    if ("digest/MD5".equals(algId)) {
      synchronized(MD5Digest) {
        // Resetting first discards any state left in the shared digest by an earlier call that
        // stopped between update and digest.
        MD5Digest.reset();
        MD5Digest.update(data);
        tmpBuffer = MD5Digest.digest();
      }
      for (i = tmpBuffer.length -1; i>=0; i--)
        digest[i] = tmpBuffer[i];
    }
  }

  @Override
  public void encryptData(String algId, KeyIdentifier keyId, byte[] clear,
      byte[] cipher) throws NoSuchAlgorithmException, EncryptionException, KeyException {
    // Looks up the stored key and delegates, so a missing id fails before any buffer check.
    Key key = keys.get(keyId.getKeyId());
    if (key == null)
      throw new KeyException("KeyId " +keyId.toString()+ " not found in DefaultToolbox.");
    this.encryptData(algId,key,clear,cipher);
  }

  @Override
  public void encryptData(String algId, Key key, byte[] clear, byte[] cipher)
      throws NoSuchAlgorithmException, EncryptionException, KeyException {

    byte[] tmpBuffer = null;
    int i;

    if(!this.isSupported(algId))
      throw new NoSuchAlgorithmException("Encryption with " + algId + "not supported.");
    // The size check comes before any cipher work, so an undersized cipher buffer fails with
    // nothing written.
    if(cipher.length < this.querySize(algId, key, clear.length))
      throw new EncryptionException("Cipher text buffer too small.");
    switch (algId) {
      case "encrypt/DES": {
        if (!(key instanceof SecretKey))
          throw new NoSuchAlgorithmException("Key not appropriate for " + algId + ".");
        try {
          // Pads the clear text to a multiple of the encoded key length, 8 for DES, as the
          // NoPadding cipher requires.
          byte[] paddedClear = this.randPad.pad(clear, key.getEncoded().length);
          // The shared cipher is locked from init through doFinal, so another thread cannot
          // re-initialise it mid-operation.
          synchronized (DESCipherEBC) {
            DESCipherEBC.init(Cipher.ENCRYPT_MODE, key);
            tmpBuffer = DESCipherEBC.doFinal(paddedClear);
          }
          for (i = tmpBuffer.length -1; i>=0; i--)
            cipher[i] = tmpBuffer[i];
        } catch (InvalidKeyException ike) {
          throw new KeyException(ike.getMessage());
        } catch (Exception e) {
          // Any other failure, such as a block-size mismatch, is wrapped in EncryptionException
          // with the cause's message.
          throw new EncryptionException("Error 10." + e.getMessage());
        }
        break;
      }
      case "encrypt/DES-CBC": {
        if (!(key instanceof SecretKey))
          throw new NoSuchAlgorithmException("Key not appropriate for " + algId + ".");
        try {
          byte[] paddedClear = randPad.pad(clear, key.getEncoded().length);
          synchronized (DESCipher) {
            // CBC mode starts from DESParam, so decryptData must start from the same IV to recover
            // the first block.
            DESCipher.init(Cipher.ENCRYPT_MODE, key, DESParam);
            tmpBuffer = DESCipher.doFinal(paddedClear);
          }
          for (i = tmpBuffer.length -1; i>=0; i--)
            cipher[i] = tmpBuffer[i];
        } catch (InvalidKeyException ike) {
          throw new KeyException(ike.getMessage());
        } catch (Exception e) {
          throw new EncryptionException("Error 10." + e.getMessage());
        }
        break;
      }
      case "encrypt/3DES-CBC": {
        if (!(key instanceof SecretKey))
          throw new NoSuchAlgorithmException("Key not appropriate for " + algId + ".");
        try {
          // Padding to the 24-byte encoded key length also satisfies the 8-byte block size of
          // triple DES.
          byte[] paddedClear = randPad.pad(clear, key.getEncoded().length);
          synchronized (TripleDESCipher) {
            TripleDESCipher.init(Cipher.ENCRYPT_MODE, key, DESParam);
            tmpBuffer = TripleDESCipher.doFinal(paddedClear);
          }
          for (i = tmpBuffer.length -1; i>=0; i--)
            cipher[i] = tmpBuffer[i];
        } catch (InvalidKeyException ike) {
          throw new KeyException(ike.getMessage());
        } catch (Exception e) {
          throw new EncryptionException("Error 10." + e.getMessage());
        }
        break;
      }
      case "encrypt/RSA": {
        int keySize;
        if (key instanceof RSAPublicKey)
          keySize = ( ( (RSAPublicKey) key).getModulus().bitLength() / 8);
        else if (key instanceof RSAPrivateKey)
          keySize = ( ( (RSAPrivateKey) key).getModulus().bitLength() / 8);
        else
          throw new KeyException("Key not appropriate for " + algId + ".");
        try {
          int j;
          // rsaPad returns a whole number of keySize-byte blocks; the loop below encrypts them one
          // at a time.
          byte[] paddedClear = rsaPad.pad(clear, keySize);
          synchronized (RSACipher) {
            // Initialised once; each doFinal below then processes one block and leaves the cipher
            // ready for the next.
            RSACipher.init(Cipher.ENCRYPT_MODE, key, randGen);
            for (i = 0; i < paddedClear.length / keySize; i++) {
              tmpBuffer = RSACipher.doFinal(paddedClear, i * keySize, keySize);
              // A result shorter than keySize is right-aligned in its keySize-byte slot, so every
              // block occupies exactly keySize bytes at offset i*keySize, which is how decryptData
              // slices the cipher text.
              int offSet = keySize - tmpBuffer.length;
              for (j = 0; j < tmpBuffer.length; j++)
                cipher[i * keySize + j + offSet] = tmpBuffer[j];
            }
          }
        } catch (InvalidKeyException ike) {
          throw new KeyException(ike.getMessage());
        } catch (Exception e) {
          throw new EncryptionException("Error 11." + e.getMessage());
        }
        break;
      }
    } // end of switch
  }

  /**
   * Looks up the stored key and delegates, returning the number of clear bytes written.
   */
  @Override
  public int decryptData(String algId, KeyIdentifier keyId, byte[] cipher, byte[] clear)
     throws NoSuchAlgorithmException, EncryptionException, KeyException {
   Key key = keys.get(keyId.getKeyId());
   if (key == null)
     throw new KeyException("KeyId " +keyId.toString()+ " not found in DefaultToolbox.");
   return this.decryptData(algId,key,cipher,clear);
 }

  /**
   * Decrypts cipher into the front of clear and returns how many clear bytes were written after
   * padding is removed.
   */
  @Override
  public int decryptData(String algId, Key key, byte[] cipher, byte[] clear)
     throws NoSuchAlgorithmException, EncryptionException, KeyException {
   byte[] tmpBuffer = null;
   byte[] unpaddedClear = null;
   int i;

   if (!this.isSupported(algId))
     throw new NoSuchAlgorithmException("decryption with " + algId + "not supported.");
   // For decrypt ids querySize returns the cipher length, so clear must be at least as long as
   // cipher even though fewer bytes may be written.
   if (clear.length < this.querySize(algId, key, cipher.length))
     throw new EncryptionException("Clear text buffer too small.");
   switch (algId) {

     case "decrypt/DES": {
      if (!(key instanceof SecretKey))
         throw new NoSuchAlgorithmException("Key not appropriate for " + algId + ".");
       try {
         synchronized (DESCipherEBC) {
           DESCipherEBC.init(Cipher.DECRYPT_MODE, key);
           tmpBuffer = DESCipherEBC.doFinal(cipher);
         }
         // The unpadded result may be shorter than the decrypted block data; only its bytes are
         // copied and its length is returned at the end.
         unpaddedClear = randPad.unpad(tmpBuffer, 0);
         for (i = 0; i < unpaddedClear.length; i++)
           clear[i] = unpaddedClear[i];
       } catch (InvalidKeyException ike) {
         throw new KeyException(ike.getMessage());
       } catch (Exception e) {
         // Unlike the encrypt path, the cause is kept on the EncryptionException.
         throw new EncryptionException("Error 1B. ", e);
       }
       break;
   }
   case "decrypt/DES-CBC": {
     if (!(key instanceof SecretKey))
        throw new NoSuchAlgorithmException("Key not appropriate for " + algId + ".");
      try {
        synchronized (DESCipher) {
          DESCipher.init(Cipher.DECRYPT_MODE, key,DESParam);
          tmpBuffer = DESCipher.doFinal(cipher);
        }
        unpaddedClear = randPad.unpad(tmpBuffer, 0);
        for (i = 0; i < unpaddedClear.length; i++)
          clear[i] = unpaddedClear[i];
      } catch (InvalidKeyException ike) {
        throw new KeyException(ike.getMessage());
      } catch (Exception e) {
        LOGGER.error("Error",e);
        throw new EncryptionException("Error 1C. " + e.getMessage(),e);
      }
      break;
    }
    case "decrypt/3DES-CBC": {
      if (!(key instanceof SecretKey))
         throw new NoSuchAlgorithmException("Key not appropriate for " + algId + ".");
       try {
         synchronized (TripleDESCipher) {
           TripleDESCipher.init(Cipher.DECRYPT_MODE, key, DESParam);
           tmpBuffer = TripleDESCipher.doFinal(cipher);
         }
         unpaddedClear = randPad.unpad(tmpBuffer, 0);
         for (i = 0; i < unpaddedClear.length; i++)
           clear[i] = unpaddedClear[i];
       } catch (InvalidKeyException ike) {
         throw new KeyException(ike.getMessage());
       } catch (Exception e) {
         LOGGER.error("Error",e);
         throw new EncryptionException("Error 1C. " + e.getMessage(),e);
       }
       break;
     }

   case "decrypt/RSA": {
     int keySize;
     if (key instanceof RSAPublicKey)
       keySize = ( ( (RSAPublicKey) key).getModulus().bitLength() / 8);
     else if (key instanceof RSAPrivateKey)
       keySize = ( ( (RSAPrivateKey) key).getModulus().bitLength() / 8);
     else
       throw new KeyException("Key not appropriate for " + algId + ".");
     try {
       int j;
       // Holds the decrypted blocks at the same offsets they had in cipher before rsaPad removes
       // the formatting.
       byte[] paddedClear = new byte[cipher.length];
       synchronized (RSACipher) {
         RSACipher.init(Cipher.DECRYPT_MODE, key, randGen);
         // Runs cipher.length/keySize blocks in integer division, so bytes after the last whole
         // keySize block are not decrypted.
         for (i = 0; i < cipher.length / keySize; i++) {
           tmpBuffer = RSACipher.doFinal(cipher, i * keySize, keySize);
           // Right-aligns each block result in its keySize slot, mirroring the layout written by
           // encryptData.
           int offSet = keySize - tmpBuffer.length;
           for (j = 0; j < tmpBuffer.length; j++)
             paddedClear[i * keySize + j + offSet] = tmpBuffer[j];
         }
       }
         unpaddedClear = rsaPad.unpad(paddedClear, keySize);
         for (i = 0; i < unpaddedClear.length; i++)
           clear[i] = unpaddedClear[i];
      } catch (InvalidKeyException ike) {
        throw new KeyException(ike.getMessage());
      } catch (Exception e) {
        // unpaddedClear is still null whenever the failure came before unpadding finished, and
        // only then is the cause logged.
        if (unpaddedClear == null)
          LOGGER.error("Error : ",e);
        throw new EncryptionException("Error 2. ",e);
      }
      return unpaddedClear.length;
     }
    // Supported ids that are not decryptions, such as encrypt, digest or sign ids, end here with
    // NoSuchAlgorithmException.
    default:
      throw new NoSuchAlgorithmException(algId + " is not supported.");
    } // end of switch
    // Reached by the DES, DES-CBC and 3DES-CBC cases after their copy loops.
    return unpaddedClear.length;
  }

  @Override
  public boolean isSupported(String algId) {
    // Matching is exact and case-sensitive; a null algId throws NullPointerException from equals.
    for (int i = 0; i < this.numOfAlgs; i++)
      if (algId.equals(this.algIds[i]))
        return true;
    return false;
  }

  /** Method required to generate a secret key according the given algorithm :
   @return the generated key
   */
  @Override
  public synchronized SecretKey generateKey(String algId, boolean store,
                                            KeyIdentifier keyId) throws
      NoSuchAlgorithmException, KeyException {

    LOGGER.info("DT : generate Key "+algId+" "+store);
    SecretKey newKey;
    // Encrypt and decrypt ids share a generator, so a key made for encrypt/DES also serves
    // decrypt/DES; RSA ids are refused here and belong to generateKeyPair.
    switch (algId) {
      case "encrypt/DES":
      case "decrypt/DES":
      case "encrypt/DES-CBC":
      case "decrypt/DES-CBC":
        newKey = DESGen.generateKey();
        break;

      case "encrypt/3DES-CBC":
      case "decrypt/3DES-CBC":
        newKey = TripleDESGen.generateKey();
        break;
      default:
        throw new NoSuchAlgorithmException("Key generation for " + algId + " not supported.");
    }

    // With store false or a null keyId the key is returned without being kept in the map.
    if ( (!store))
      return newKey;
    if (keyId == null)
      return newKey;

    // A set keyId stores the key under the caller's id, replacing any key already there; an unset
    // one receives the random id chosen by addKey(Key).
    if (keyId.isSet())
      this.addKey(newKey, keyId);
    else if (!keyId.isSet())
      keyId.set(this.addKey(newKey).toString());

    return newKey;
  }

  /* method required to compute a key from a string according the given algorithm :
   @return the generated key
   */
  @Override
  public synchronized SecretKey generateKeyFromString(String algId, String text) throws
      NoSuchAlgorithmException, KeyException {

    SecretKey key = null;

    // startsWith also accepts any id that merely begins with these prefixes, while the 3DES ids
    // fall through to the next branch because of the "3".
    if (algId.startsWith("encrypt/DES") || algId.startsWith("encrypt/DES-CBC") ||
        algId.startsWith("decrypt/DES") || algId.startsWith("decrypt/DES-CBC")) {
      int t = 0;
      byte[] key_des = new byte[8];
      for (t = 0; t < 8; t++) {
        key_des[t] = (byte) 0;
      }
      // Each character is cast to a byte, keeping its low 8 bits, and added with wraparound into
      // slot t%8; for "abcdefghi", slot 0 gets 97+105=202, stored as the byte -54.
      for (t = 0; t < text.length(); t++) {
        key_des[t % 8] += (byte) text.charAt(t);
      }
      // The derived key is returned without being stored in the map.
      key = new SecretKeySpec(key_des, "DES");
    }
    if (algId.startsWith("encrypt/3DES-CBC") || algId.startsWith("decrypt/3DES-CBC")) {
      int t = 0;
      byte[] key_des = new byte[24];
      for (t = 0; t < 24; t++) {
        key_des[t] = (byte) 0;
      }
      for (t = 0; t < text.length(); t++) {
        // Same folding as the DES branch but over 24 slots, giving a three-key DESede key.
        key_des[t % 24] += (byte) text.charAt(t);
      }
      key = new SecretKeySpec(key_des, "DESede");
    }
    // null for any id matching neither branch.
    return key;
  }

  /** Method required to generate a pair of keys (private & public)
      according the given algorithm :
   @return the generated key pair object
   */
  @Override
  public synchronized KeyPair generateKeyPair(String algId, boolean store,
                                              KeyIdentifier PbKeyId,
                                              KeyIdentifier PrKeyId) throws
      NoSuchAlgorithmException, KeyException {

    KeyPair newKey = null;

    // The table in isSupported is not consulted, so ids with a size suffix such as
    // "encrypt/RSA/1024" are accepted.
    if (!algId.startsWith("encrypt/RSA") && !algId.startsWith("decrypt/RSA"))
         throw new NoSuchAlgorithmException("Key generation not supported.");
    // The modulus size is the text after the last "RSA/": "encrypt/RSA/1024" gives 1024 and
    // "encrypt/RSA" gives 2048; a non-numeric suffix makes parseInt throw NumberFormatException.
    int pos = algId.lastIndexOf("RSA/"),size;
    if (pos == -1)
      size = this.DEF_RSA_KEY_SIZE;
    else
      size = Integer.parseInt(algId.substring(pos + 4));
    // RSAGen is shared, and this method's lock keeps initialize and generateKeyPair together
    // against the instance's other synchronized methods.
    RSAGen.initialize(size);
    newKey = RSAGen.generateKeyPair();

    if ( (!store))
      return newKey;
    // Both identifiers are required to store anything; with either one null the pair is returned
    // without storing either key.
    if (PbKeyId == null || PrKeyId == null)
      return newKey;

    if (PbKeyId.isSet())
      this.addKey(newKey.getPublic(), PbKeyId);
    else if (!PbKeyId.isSet())
      PbKeyId.set(this.addKey(newKey.getPublic()).toString());

    // The private key is stored like the public one, but getKey will refuse to return it later.
    if (PrKeyId.isSet())
      this.addKey(newKey.getPrivate(), PrKeyId);
    else if (!PrKeyId.isSet())
      PrKeyId.set(this.addKey(newKey.getPrivate()).toString());

    return newKey;
  }

  /** Method required to add a new key to the toolbox
   */
  @Override
  public synchronized void addKey(Key newKey, KeyIdentifier newKeyId) throws
      KeyException {
    // HashMap.put replaces any key already stored under the same id.
    keys.put(newKeyId.getKeyId(), newKey);
  }

  /** Method required to add a new key to the toolbox and generate its
      KeyIdentifier. Returns its KeyId
   */
  @Override
  public synchronized KeyIdentifier addKey(Key newKey) {
    Random rand = new Random();
    KeyIdentifier newKeyId = null;
    boolean done = false;
    while (!done) {
      done = true;
      // The new id is the hexadecimal form of a random long, so it has at most 16 hex digits.
      newKeyId = new KeyIdentifier(Long.toHexString(rand.nextLong()));
      try {
        this.addKey(newKey, newKeyId);
      } catch (KeyException ke) {
        done = false;
      }
    }
    return newKeyId;
  }

  /** Method required to remove a key from the toolbox
   */
  @Override
  public synchronized void removeKey(KeyIdentifier keyId) throws KeyException {
    // Removing an id that holds no key throws KeyException instead of doing nothing.
    Key key = keys.remove(keyId.getKeyId());
    if (key == null)
      throw new KeyException("Key " + keyId.toString() +
                             " not found in object.");
  }

  /** Method required to extract a given key from the toolbox
   */
  @Override
  public synchronized Key getKey(KeyIdentifier keyId) throws KeyException,
      SecurityException {
    Key key = keys.get(keyId.getKeyId());
    if (key == null)
      throw new KeyException("Key " + keyId.toString() +
                             " not found in object.");
     // RSA private keys can be used for signing and decryption inside this class but are never
     // handed out; public and secret keys are returned as stored.
     if (key instanceof RSAPrivateKey)
       throw new SecurityException("The key " + keyId.toString() + " is a RSA private key and cannot be retrieved.");
     return key;
   }
}
