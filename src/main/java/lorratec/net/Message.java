package lorratec.net;

import com.lorratec.log.factory.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.security.KeyIdentifier;
import lorratec.security.SecurityAlgoForSession;
import lorratec.security.SecurityToolbox;
import lorratec.security.SecurityToolboxManager;
import lorratec.security.keyForSession;
import lorratec.util.io.ObjectInputStreamFactoryManager;

/** message class.
  *   A serialization method is proposed (write/readObject)
  */

public class Message implements Serializable, Cloneable {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private static final long serialVersionUID = 5184406347059731601L;    // SerialVersionUID


    /** signed, encryption will be done through PartnerPublicKey **/
    public final static int SEC_SIGN_PK_ENCR =0;
    /** signed, encryption will be done through SessionkeyAlgo **/
    public final static int SEC_SIGN_SK_ENCR =1;
    /** digest will be computed, encryption will be done through SessionkeyAlgo **/
    public final static int SEC_DIGEST_SK_ENCR =2;
    /** encryption will be done through PartnerPublicKey **/
    public final static int SEC_NONE_PK_ENCR =3;
    /** encryption will be done through SessionkeyAlgo **/
    public final static int SEC_NONE_SK_ENCR =4;
    /** no encryption, strong signature **/
    public final static int SEC_SIGN_NONE =5;
    /** Digest will be computed **/
    public final static int SEC_DIGEST_NONE =6;
    /** No security **/
    public final static int SEC_NONE_NONE = 7;

    private final static int SEC_DEFAULT = SEC_DIGEST_SK_ENCR;


    public final static int STAT_OK               = 0; // message and signature verified and checked
    public final static int STAT_UNVERIFIED       =1; // signature not verified (no partner key)
    public final static int STAT_SIGN_FAILED      =2; // signature verification failed
    public final static int STAT_DIGEST_FAILED      =3; // digest verification failed

    // object data
    private Vector data;
    // security
    private int secLvl;
    private int msgStat;

    private String tool;

    //transient data
    private transient byte[] msgSign;
    private transient byte[] msgDigest;
    private transient byte[] msgData;
    private transient boolean validSecInfo; // means we have at least our msgData

    //0 static data: security & security level
    private static SecurityToolbox secTbx;

    //2 keys
    private KeyIdentifier PbKeyId; // my own public Key
    private KeyIdentifier PrKeyId; // my own Private key
    private KeyIdentifier PartnerPbKeyId; // partner's public key
    private KeyIdentifier SessKeyId; // session key

    //3 identifier for the current session
    private String currentSessi = "defaultS";

    private keyForSession kfs = null;
    
    private static String AsymCryptAlg;
    private static String SymCryptAlg;
    private static String SignAlg;
    private static String DigestAlg;
    private static Vector keyBox=null;

    static {
        keyBox = null;
        if (keyBox == null) {
            keyBox = new Vector();
            keyBox.addElement(new Hashtable());
        }
    }

    // no args for externalization
    public Message () {
		data = new Vector();
        secLvl = SEC_DEFAULT; // Default to encrypted reciept
		msgSign = null;
		msgDigest = null;
		msgData = null;
        validSecInfo = false;
    }


   public Message(String ident) {
        this();
        setSession(ident); // current session defined in the KeyForSession
    }

    /** defines the session used for this message. It has to exist in the client pool */
    public void setSession(String identifier) {
            currentSessi = identifier;
    }
    public String getSession(){
        return currentSessi;
    }

    /** set a security level (as negociated between client/server). */
    public synchronized void setSecurityLevel(int level) {
        if (level <= SEC_NONE_NONE) {
            secLvl = level;
        }
    }
    public int getSecurityLevel() {
        return secLvl;
    }


    public int getSecurityStatus() {
        return msgStat;
    }

    /** verifies the signature of a received signed message */
    public boolean verifySignature() {
        if (msgStat != Message.STAT_UNVERIFIED) {
            return msgStat == Message.STAT_OK;
        }

        try {
            kfs = getKeyForSession(currentSessi);
            PartnerPbKeyId = kfs.getPartnerPbKeyId();

            SecurityAlgoForSession securityAlgoForSession = ClientSessionManager.getSecurityAlgoForSession(currentSessi);
            String signatureAlgo = securityAlgoForSession.getSignature();

            if (SecurityToolboxManager.getToolbox().verifyData("verify/" + signatureAlgo, PartnerPbKeyId,msgData,msgSign)){
                msgStat = Message.STAT_OK;
                return true;
            }
            else {
                msgStat =Message.STAT_SIGN_FAILED;
                return false;
            }
        } catch (Throwable e) {
            LOGGER.error("Message.verifySignature: exception in verifying partnerPbKeyId ",e);
            return false;
        }
    }

	public byte[] getMessageBytes(){
		if (!validSecInfo)
            return null;
		if (secLvl == SEC_NONE_NONE)
			return null;

		return msgData;
	}	
	
    /** get the signature byte array (returns null if there is no signature)  */
    public byte[] getSignature() {
        if (!validSecInfo)
            return null;

        switch (secLvl) {
            case SEC_SIGN_PK_ENCR: //signed and PK encrypted
                return msgSign;
            case SEC_SIGN_SK_ENCR: // signed and SK encrypted
                return msgSign;
            case SEC_DIGEST_SK_ENCR : // digest and SK encrypted
                return null;
            case SEC_NONE_PK_ENCR : // PK encrypted but not signed
                return null;
            case SEC_NONE_SK_ENCR :// SK encrypted but not signed
                return null;
            case SEC_SIGN_NONE :  //signed  not  encrypted
                return msgSign;
            case SEC_DIGEST_NONE : // digest, not encrypted
                return null;
            case SEC_NONE_NONE : // NONE at all
                return null;
            default:
                return null;
        }
    }

    /** get the digest byte array (returns null if there is no digest)  */
    public byte[] getDigest() {
        if (!validSecInfo)
            return null;

        switch (secLvl) {
            case  SEC_SIGN_PK_ENCR: //signed and PK encrypted
                return null;
            case SEC_SIGN_SK_ENCR: // signed and SK encrypted
                return null;
            case SEC_DIGEST_SK_ENCR : // digest and SK encrypted
                return msgDigest;
            case SEC_NONE_PK_ENCR : // PK encrypted but not signed
                return null;
            case SEC_NONE_SK_ENCR :// SK encrypted but not signed
                return null;
            case SEC_SIGN_NONE :  //signed  not  encrypted
                return null;
            case SEC_DIGEST_NONE : // digest, not encrypted
                return msgDigest;
            case SEC_NONE_NONE : // NONE at all
                return null;
            default:
                return null;
        }
    }


////////////////////////////////////////////////////////////////
//                   DATA MANIPULATION
////////////////////////////////////////////////////////////////

    /** add object to message */
	public synchronized void put(Object obj) {
        data.addElement(obj);
    }

    /** add object to message at position <position>*/
	public synchronized void insertAt(Object obj, int position) {
	    data.insertElementAt(obj, position);
	}

    /** get object at position <index>*/
	public Object get(int index) throws ArrayIndexOutOfBoundsException {
		return data.elementAt(index);
	}

    /** returns an array containing all the message elements */
	public Object[] getAll() throws NoSuchElementException{
		if (data.isEmpty())
			throw new NoSuchElementException();

		Object[] objs = new Object[data.size()];
		for (int i=0; i<objs.length; i++)
			objs[i] = data.elementAt(i);

		return objs;
	}

	public synchronized Object first() throws ArrayIndexOutOfBoundsException {
		return data.firstElement();
	}

	public Iterator<?> getImmutableIterator() {
		return Collections.unmodifiableList(data).iterator();
	}

	public int size() {
		return data.size();
	}

	public boolean isEmpty() {
		return data.isEmpty();
	}	

	public synchronized void clear() {
		data.removeAllElements();
	}

    public synchronized void removeObject(int index) throws ArrayIndexOutOfBoundsException {
        data.removeElementAt(index);
    }

    /** overrides Object clone()
      * clone operation will result in a new message WITHOUT ANY SECURITY DATA
      * but:
      *  - session identifier will be copied
      *  - security level will be copied
      *  - message elements will be copied (same object references)
     */
    @Override
    public synchronized Object clone() throws CloneNotSupportedException {
        Object clone = super.clone();
        // Now the clone has *other* features identical to ours (e.g. session name...)
        

        //authorised to fill up:
        ((Message)clone).currentSessi = this.currentSessi;
        
        ((Message)clone).data = new Vector();
        ((Message)clone).secLvl = SEC_DEFAULT; // Default to encrypted reciept
		((Message)clone).msgSign = null;
		((Message)clone).msgDigest = null;
		((Message)clone).msgData = null;
        ((Message)clone).validSecInfo = false;

        Object[] objs  = this.getAll();
        ((Message)clone).setSecurityLevel(getSecurityLevel());
        for (int i=0; i<objs.length; i++) {
            ((Message)clone).put(objs[i]);
        }
        return clone;
    }

    public void setSessionUsesOldKeys(boolean usesOldKeys){
        keyForSession kfs = getKeyForSession(currentSessi);
        kfs.setUsesOldKeys(usesOldKeys);
    }
    
    /** method for writing environment externalizable */
    public void writeObj(ObjectOutputStream out) throws Exception {writeObject(out);}
    
    private void writeObject(ObjectOutputStream out) throws Exception {

        ByteArrayOutputStream byteStr = null;
        ObjectOutputStream objStr = null;
        byte[] dataBytes = null;
        byte[] cryptBytes = null;
        byte[] signBytes = null;
        byte[] digestBytes = null;
        byte[] tmpBytes = null;

        SecurityToolbox secTbx = SecurityToolboxManager.getToolbox();
        validSecInfo = false; // reinit
        
        try {
            String asymetricCryptoAlgo = null;
            String symetricCryptoAlgo = null;
            String signatureAlgo = null;
            String digestAlgo = null;

            // serialize the message object 
            // except if SEC_NONE
            if (secLvl != SEC_NONE_NONE) {
                byteStr = new ByteArrayOutputStream();
                objStr = new ObjectOutputStream(byteStr);
                objStr.writeObject(data);
                objStr.flush();
                dataBytes = byteStr.toByteArray();

                kfs = getKeyForSession(currentSessi);
                PrKeyId = kfs.getPrKeyId();
                PbKeyId = kfs.getPbKeyId();
                SessKeyId = kfs.getSessKeyId();
                PartnerPbKeyId = kfs.getPartnerPbKeyId();
                if (PartnerPbKeyId == null && (secLvl == SEC_SIGN_PK_ENCR || secLvl == SEC_NONE_PK_ENCR)){
                    secLvl = SEC_NONE_NONE;}



                SecurityAlgoForSession securityAlgoForSession =
                    ClientSessionManager.getSecurityAlgoForSession(currentSessi);
                asymetricCryptoAlgo = securityAlgoForSession.getAsymetricCrypto();
                symetricCryptoAlgo = securityAlgoForSession.getSymetricCrypto();
                signatureAlgo = securityAlgoForSession.getSignature();
                digestAlgo = securityAlgoForSession.getMessageDigest();

            }

            switch (secLvl) {
                case SEC_SIGN_PK_ENCR: //signed and PK encrypted

                    // compute the signature of the message
                    int size = secTbx.querySize("sign/" + signatureAlgo,
                        PrKeyId, dataBytes.length);
                    signBytes = new byte[size];
                    secTbx.signData("sign/" + signatureAlgo, PrKeyId, dataBytes, signBytes);

                    // put crypted dataBytes in the output stream
                    byteStr = new ByteArrayOutputStream();
                    objStr = new ObjectOutputStream(byteStr);
                    objStr.writeObject(dataBytes);
                    objStr.writeObject(signBytes);
                    objStr.flush();
                    tmpBytes = byteStr.toByteArray();

                    size = secTbx.querySize("encrypt/" + asymetricCryptoAlgo,
                        PartnerPbKeyId, tmpBytes.length);
                    cryptBytes = new byte[size];
                    secTbx.encryptData("encrypt/" + asymetricCryptoAlgo, PartnerPbKeyId,
                        tmpBytes, cryptBytes);

                    out.writeInt(secLvl);
                    out.writeObject(currentSessi); // id of the client pool
                    out.writeObject(cryptBytes);
                    
                    break;

                case SEC_SIGN_SK_ENCR: // signed and SK encrypted

                    // compute the signature of the message
                    size = secTbx.querySize("sign/" + signatureAlgo,
                        PrKeyId, dataBytes.length);
                    signBytes = new byte[size];
                    secTbx.signData("sign/" + signatureAlgo, PrKeyId, dataBytes, signBytes);

                    // put crypted dataBytes in the output stream
                    byteStr = new ByteArrayOutputStream();
                    objStr = new ObjectOutputStream(byteStr);
                    objStr.writeObject(dataBytes);
                    objStr.writeObject(signBytes);
                    objStr.flush();
                    tmpBytes = byteStr.toByteArray();

                    size = secTbx.querySize("encrypt/" + symetricCryptoAlgo,
                        SessKeyId, tmpBytes.length);
                    cryptBytes = new byte[size];
                    secTbx.encryptData("encrypt/" + symetricCryptoAlgo, SessKeyId,
                        tmpBytes, cryptBytes);

                    out.writeInt(secLvl);
                    out.writeObject(currentSessi); // id of the client pool
                    out.writeObject(cryptBytes);

                    break;

                case SEC_DIGEST_SK_ENCR : // digest & SK encrypted

                    // compute the digest of the message
                    size = secTbx.querySize("digest/" + digestAlgo,
                        new KeyIdentifier(), dataBytes.length);
                    digestBytes = new byte[size];
                    secTbx.digestData("digest/" + digestAlgo, dataBytes, digestBytes);

                    // put crypted dataBytes in the output stream
                    byteStr = new ByteArrayOutputStream();
                    objStr = new ObjectOutputStream(byteStr);
                    objStr.writeObject(dataBytes);
                    objStr.writeObject(digestBytes);
                    objStr.flush();
                    tmpBytes = byteStr.toByteArray();

                    size = secTbx.querySize("encrypt/" + symetricCryptoAlgo,
                        SessKeyId, tmpBytes.length);
                    cryptBytes = new byte[size];
                    secTbx.encryptData("encrypt/" + symetricCryptoAlgo, SessKeyId,
                        tmpBytes, cryptBytes);

                    out.writeInt(secLvl);
                    out.writeObject(currentSessi); // id of the client pool
                    out.writeObject(cryptBytes);

                    break;

                case SEC_NONE_PK_ENCR : // PK encrypted but not signed

                    size = secTbx.querySize("encrypt/" + asymetricCryptoAlgo,
                        PartnerPbKeyId, dataBytes.length);
                    cryptBytes = new byte[size];
                    secTbx.encryptData("encrypt/" + asymetricCryptoAlgo, PartnerPbKeyId,
                        dataBytes, cryptBytes);

                    out.writeInt(secLvl);
                    out.writeObject(currentSessi); // id of the client pool
                    out.writeObject(cryptBytes);

                    break;

                case SEC_NONE_SK_ENCR :// SK encrypted but not signed

                    size = secTbx.querySize("encrypt/" + symetricCryptoAlgo,
                        SessKeyId, dataBytes.length);
                    cryptBytes = new byte[size];
                    secTbx.encryptData("encrypt/" + symetricCryptoAlgo, SessKeyId,
                        dataBytes, cryptBytes);

                    out.writeInt(secLvl);
                    out.writeObject(currentSessi); // id of the client pool
                    out.writeObject(cryptBytes);

                    break;

                case SEC_SIGN_NONE :  //signed  not  encrypted

                    // compute the signature of the message
                    size = secTbx.querySize("sign/" + signatureAlgo, PrKeyId, dataBytes.length);
                    signBytes = new byte[size];
                    secTbx.signData("sign/" + signatureAlgo, PrKeyId, dataBytes, signBytes);

                    out.writeInt(secLvl);
                    out.writeObject(currentSessi); // id of the client pool
                    out.writeObject(dataBytes);
                    out.writeObject(signBytes);

                    // no encryption

                    break;

                case SEC_DIGEST_NONE : // digest, not encrypted

                    // compute the digest of the message
                    size = secTbx.querySize("digest/" + digestAlgo, new KeyIdentifier(),
                        dataBytes.length);
                    digestBytes = new byte[size];
                    secTbx.digestData("digest/" + digestAlgo, dataBytes, digestBytes);

                    out.writeInt(secLvl);
                    out.writeObject(currentSessi); // id of the client pool
                    out.writeObject(dataBytes);
                    out.writeObject(digestBytes);

                    // no encryption

                    break;

                case SEC_NONE_NONE : // NONE at all
                	out.writeInt(secLvl);
                    out.writeObject(currentSessi); // id of the client pool
                    out.writeObject(data);
                    // nothing else
                       break;

                 default :
                    LOGGER.error("Error in writeObjet: Unsupported encryption algorithm");
            } // end switch(secLvl) - crypting phase
        } catch (Throwable e) {
            LOGGER.error("Error writing the Message (" +Thread.currentThread().getName()+ ")", e);
            throw new Exception("Failed to write message",e);
        } finally {
            if (objStr != null) {
                try {
                    objStr.close();
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(),e);
                }
            }

            if (byteStr != null) {
                try {
                    byteStr.close();
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(),e);
                }
            }
        }
    } // end writeObject method

    /** method for reading environment externalizable */
    public void readObj(ObjectInputStream in) {readObject(in);}
    
    private void readObject(ObjectInputStream in) {
        ByteArrayInputStream byteStr = null;
        ObjectInputStream objStr = null;
        byte[] dataBytes = null;
        byte[] cryptBytes = null;
        byte[] signBytes = null;
        byte[] digestBytes = null;
        byte[] tmpBytes = null;

        SecurityToolbox secTbx = SecurityToolboxManager.getToolbox();
        msgStat = Message.STAT_OK; // default at reading time

        try {
            ObjectInputStreamFactoryManager.ObjectInputStreamFactory objectInputStreamFactory = ObjectInputStreamFactoryManager.getInstance().getFactory();
            secLvl = in.readInt();
            currentSessi = (String) in.readObject();

            String asymetricCryptoAlgo = null;
            String symetricCryptoAlgo = null;
            String signatureAlgo = null;
            String digestAlgo = null;

            // get the keys and security algo earlier for encrypted messages
            if (secLvl != SEC_NONE_NONE) {

                kfs = getKeyForSession(currentSessi);
                if (kfs == null) {
                    throw new KeySessionException(currentSessi, getClass().getName());
                }

                PrKeyId = kfs.getPrKeyId();
                PbKeyId = kfs.getPbKeyId();
                SessKeyId = kfs.getSessKeyId();
                PartnerPbKeyId = kfs.getPartnerPbKeyId();


                SecurityAlgoForSession securityAlgoForSession = ClientSessionManager.getSecurityAlgoForSession(currentSessi);
                asymetricCryptoAlgo = securityAlgoForSession.getAsymetricCrypto();
                symetricCryptoAlgo = securityAlgoForSession.getSymetricCrypto();
                signatureAlgo = securityAlgoForSession.getSignature();
                digestAlgo = securityAlgoForSession.getMessageDigest();

            }

            switch (secLvl) {
                case SEC_SIGN_PK_ENCR: //signed and PK encrypted

                    try {
                        cryptBytes = (byte[]) in.readObject();

                        int size = secTbx.querySize("decrypt/" + asymetricCryptoAlgo,
                            PrKeyId, cryptBytes.length);
                        tmpBytes = new byte[size];
                        size = secTbx.decryptData("decrypt/" + asymetricCryptoAlgo, PrKeyId,
                            cryptBytes, tmpBytes);
                        byteStr = new ByteArrayInputStream(tmpBytes, 0, size);
                        objStr = objectInputStreamFactory.newObjectInputStream(byteStr);
                    } catch (Exception e) {
                        // retry with the previous private key
                        int size = secTbx.querySize("decrypt/" + asymetricCryptoAlgo,
                            new  KeyIdentifier((PrKeyId.toString())+".old"), cryptBytes.length);
                        tmpBytes = new byte[size];
                        size = secTbx.decryptData("decrypt/" + asymetricCryptoAlgo,
                            new  KeyIdentifier((PrKeyId.toString())+".old"), cryptBytes,
                            tmpBytes); //private key
                        byteStr = new ByteArrayInputStream(tmpBytes, 0, size);
                        objStr = objectInputStreamFactory.newObjectInputStream(byteStr);
                        kfs.setUsesOldKeys(true);
                    }

                    dataBytes = (byte[]) objStr.readObject();
                    signBytes = (byte[]) objStr.readObject();

                    if (PartnerPbKeyId == null) { // skipping signature verification
                        msgStat = Message.STAT_UNVERIFIED;
                    } else { // perform signature verification
                        if (!secTbx.verifyData("verify/" + signatureAlgo, PartnerPbKeyId,
                            dataBytes, signBytes)) {
                            msgStat = Message.STAT_SIGN_FAILED;
                        }
                    }

                    byteStr = new ByteArrayInputStream(dataBytes);
                    objStr = objectInputStreamFactory.newObjectInputStream(byteStr);
                    data = (Vector) objStr.readObject();
                    msgData = dataBytes;
                    msgSign = signBytes;
                    validSecInfo =true;

                    break;

                case SEC_SIGN_SK_ENCR: // signed and SK encrypted
                    cryptBytes = (byte[]) in.readObject();

                    int size = secTbx.querySize("decrypt/" + symetricCryptoAlgo,
                        SessKeyId, cryptBytes.length);
                    tmpBytes = new byte[size];
                    size = secTbx.decryptData("decrypt/" + symetricCryptoAlgo, SessKeyId,
                        cryptBytes, tmpBytes);
                    byteStr = new ByteArrayInputStream(tmpBytes, 0, size);

                    objStr = objectInputStreamFactory.newObjectInputStream(byteStr);
                    dataBytes = (byte[]) objStr.readObject();
                    signBytes= (byte[]) objStr.readObject();

                    if (PartnerPbKeyId == null) { // skipping signature verification
                        msgStat = Message.STAT_UNVERIFIED;
                    } else { // perform signature verification
                        if (!secTbx.verifyData("verify/" + signatureAlgo, PartnerPbKeyId,
                            dataBytes, signBytes)) {
                            msgStat =Message.STAT_SIGN_FAILED;
                        }
                    }

                    byteStr = new ByteArrayInputStream(dataBytes);
                    objStr = objectInputStreamFactory.newObjectInputStream(byteStr);
                    data = (Vector) objStr.readObject();
                    msgData = dataBytes;
                    msgSign = signBytes;
                    validSecInfo =true;

                    break;

                case SEC_DIGEST_SK_ENCR : // digest & SK encrypted
                    cryptBytes = (byte[]) in.readObject();

                    size = secTbx.querySize("decrypt/" + symetricCryptoAlgo, SessKeyId,
                        cryptBytes.length);
                    tmpBytes = new byte[size];
                    size = secTbx.decryptData("decrypt/" + symetricCryptoAlgo, SessKeyId,
                        cryptBytes, tmpBytes);
                    byteStr = new ByteArrayInputStream(tmpBytes, 0, size);

                    objStr = objectInputStreamFactory.newObjectInputStream(byteStr);
                    dataBytes = (byte[]) objStr.readObject();
                    digestBytes = (byte[]) objStr.readObject();

                    // compute the digest, compare with the received one
                    size = secTbx.querySize("digest/" + digestAlgo,
                        new KeyIdentifier(), dataBytes.length);
                    tmpBytes = new byte[size];
                    secTbx.digestData("digest/" + digestAlgo, dataBytes, tmpBytes);
                    if (!compareBuffs(digestBytes, tmpBytes)) // digest failure if different
                        msgStat = Message.STAT_DIGEST_FAILED;

                    byteStr = new ByteArrayInputStream(dataBytes);
                    objStr = objectInputStreamFactory.newObjectInputStream(byteStr);
                    data = (Vector) objStr.readObject();
                    msgData = dataBytes;
                    msgDigest = digestBytes;
                    validSecInfo =true;

                    break;

                case SEC_NONE_PK_ENCR : // PK encrypted but not signed

                    cryptBytes = (byte[]) in.readObject();

                    size = secTbx.querySize("decrypt/" + asymetricCryptoAlgo,
                        PrKeyId, cryptBytes.length);
                    dataBytes = new byte[size];
                    size = secTbx.decryptData("decrypt/" + asymetricCryptoAlgo, PrKeyId,
                        cryptBytes, dataBytes); //private key

                    byteStr = new ByteArrayInputStream(dataBytes, 0, size);

                    objStr = objectInputStreamFactory.newObjectInputStream(byteStr);
                    data = (Vector) objStr.readObject();
                    msgData = dataBytes;
                    validSecInfo = true;

                    break;

                case SEC_NONE_SK_ENCR :// SK encrypted but not signed

                    cryptBytes = (byte[]) in.readObject();

                    size = secTbx.querySize("decrypt/" + symetricCryptoAlgo, SessKeyId,
                        cryptBytes.length);
                    dataBytes = new byte[size];
                    size = secTbx.decryptData("decrypt/" + symetricCryptoAlgo, SessKeyId,
                        cryptBytes, dataBytes);
                    byteStr = new ByteArrayInputStream(dataBytes, 0, size);

                    objStr = objectInputStreamFactory.newObjectInputStream(byteStr);
                    data = (Vector) objStr.readObject();
                    msgData = dataBytes;
                    validSecInfo =true;

                    break;

                case SEC_SIGN_NONE :  //signed  not  encrypted
                    dataBytes = (byte[]) in.readObject();
                    signBytes= (byte[]) in.readObject();

                    if (PartnerPbKeyId == null) { // skipping signature verification
                        msgStat = Message.STAT_UNVERIFIED;
                    } else { // perform signature verification
                        if (!secTbx.verifyData("verify/" + signatureAlgo, PartnerPbKeyId,
                            dataBytes, signBytes)) {
                            msgStat =Message.STAT_SIGN_FAILED;
                        }
                    }

                    byteStr = new ByteArrayInputStream(dataBytes);
                    objStr = objectInputStreamFactory.newObjectInputStream(byteStr);
                    data = (Vector) objStr.readObject();
                    msgData = dataBytes;
                    msgSign = signBytes;
                    validSecInfo =true;

                    break;

                case SEC_DIGEST_NONE : // digest, not encrypted

                    dataBytes = (byte[]) in.readObject();
                    digestBytes = (byte[]) in.readObject();

                    // compute the digest, compare with the received one
                    size = secTbx.querySize("digest/" + digestAlgo,
                        new KeyIdentifier(), dataBytes.length);
                    tmpBytes = new byte[size];
                    secTbx.digestData("digest/" + digestAlgo, dataBytes, tmpBytes);
                    if (!compareBuffs(digestBytes, tmpBytes)) // digest failure if different
                         msgStat = Message.STAT_DIGEST_FAILED;

                    byteStr = new ByteArrayInputStream(dataBytes);
                    objStr = objectInputStreamFactory.newObjectInputStream(byteStr);
                    data = (Vector) objStr.readObject();
                    msgData = dataBytes;
                    msgDigest = digestBytes;
                    validSecInfo =true;

                    break;

                case SEC_NONE_NONE : // NONE at all
                    data = (Vector) in.readObject();
                    break;
             } //end switch(secLvl)
        } catch (Throwable e) {
            if (e instanceof KeySessionException && !LOGGER.isDebugEnabled()) {
                LOGGER.error("Error in readObject (" +Thread.currentThread().getName()+ "). Session [" + currentSessi +"], className ["+getClass().getName()+"] ");
            } else {
                LOGGER.error("Error in readObject (" +Thread.currentThread().getName()+ "): ", e);
            }
            if (kfs != null) { kfs.dump(); } // Dump the key session

            throw new IllegalArgumentException("Error while reading message",e);

        } finally {
            if (objStr != null) {
                try {
                    objStr.close();
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(),e);
                }
            }

            if (byteStr != null) {
                try {
                    byteStr.close();
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(),e);
                }
            }
        }
    } // end readObject method

    private boolean compareBuffs(byte[] buff1, byte[] buff2) {
        if (buff1.length != buff2.length) return false;
        for (int i=0; i< buff1.length; i++)
            if (buff1[i] != buff2[i])
                return false;

        return true;
    }

    /** method for storing keyForSession Objects in the key box */
    public static void addKeyForSession(keyForSession kfs) {
        ((Hashtable) keyBox.firstElement()).put(kfs.getIdentifier(), kfs);
    }

    /** get the keys for the given session id */
    public static keyForSession getKeyForSession(String numsess) {
        Hashtable hash = (Hashtable) keyBox.firstElement();

        keyForSession k = (keyForSession) hash.get(numsess);

        if (k == null){
            LOGGER.error("Impossible to find session key " + numsess);
        }

        return k;

    }

    /** removes the keys of the given session id from the key box
    and removes the partner public key and the session key from the security toolbox */
    public static void removeSession(String numsess){

        Hashtable hash = (Hashtable) keyBox.firstElement();

        keyForSession k = (keyForSession) hash.get(numsess);

        if (k != null ) { // our key has to be in our hashtable

            // first we delete the entry using the ID
            hash.remove(numsess);

            try {

                // then we delete the partner public key
                SecurityToolboxManager.getToolbox().removeKey(k.getPartnerPbKeyId());

                // finally we delete the session key
                SecurityToolboxManager.getToolbox().removeKey(k.getSessKeyId());
                } catch (Throwable ef) {

                 LOGGER.error("Security Toolbox Error " + ef.toString(),numsess);

                }

         }
    }

    /**
      * To compute the digest of a message in a secure context 
     */
    public byte[] computeDigest(){
        ByteArrayOutputStream byteStr = null;
        ObjectOutputStream objStr = null;
        byte[] dataBytes = null;
        byte[] digestBytes = null;
        try{
            // 1- Getting the right algorithm
            String digestAlgo = null;

            SecurityAlgoForSession securityAlgoForSession = ClientSessionManager.getSecurityAlgoForSession(currentSessi);
            digestAlgo = securityAlgoForSession.getMessageDigest();

            // 2- Getting the data for compute the digest
            byteStr = new ByteArrayOutputStream();
            objStr = new ObjectOutputStream(byteStr);
            objStr.writeObject(data);
            objStr.flush();
            dataBytes = byteStr.toByteArray();
            // 3- Computing the digest
            int size = SecurityToolboxManager.getToolbox().querySize("digest/" + digestAlgo, new KeyIdentifier(), dataBytes.length);
            digestBytes = new byte[size];
            SecurityToolboxManager.getToolbox().digestData("digest/" + digestAlgo, dataBytes, digestBytes);
            // 4- Freeing buffers
            try {
                objStr.close();
            } catch (Exception e) {
                LOGGER.error(e.getMessage(),e);
            }

            try {
                byteStr.close();
            } catch (Exception e) {
                LOGGER.error(e.getMessage(),e);
            }
            return digestBytes;
        }catch(Throwable e){
            try {
                objStr.close();
            } catch (Exception ee) {
                LOGGER.error(ee.getMessage(),ee);
            }

            try {
                byteStr.close();
            } catch (Exception ee) {
                LOGGER.error(ee.getMessage(),ee);
            }
            LOGGER.error("Error while computing Digest " + e.toString(),e);
        }
        return null;
    }
    /** default implementation: the message is taken into account
      * for the connection timeout
      */
    public boolean isTakenIntoAccountForConnectionTimeout() {
        return true;
    }
}
