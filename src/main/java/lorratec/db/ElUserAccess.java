/*
 * Records one user's access to an element: TM address, a rights byte array, read state,
 * acknowledgement, access count and last access date. writeToOOS writes a block between the tags
 * "sEUA" and "eEUA". createFromOIS reads it back for versions 4 and 5, and reads an untagged
 * layout for versions 1 to 3. The streaming method decides whether ack, state and count follow the
 * rights, so writer and reader must use the same method. The last access date is not part of
 * either layout.
 */
package lorratec.db;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.Calendar;
import java.util.Vector;

/**User access to an element
 *
 */
public class ElUserAccess extends TMSerialiser
{
  static final long serialVersionUID = 87654321L;


  // ============================================================ 
  // =================== user methods
  // ============================================================ 

  public ElUserAccess()
  {
  }

  public ElUserAccess(String tmAddress)
  {
    setUserTmAddress(tmAddress);
  }

  private String	mTmAddress = null;
  public String		getUserTmAddress()	{ return mTmAddress; }
  public String		getServerTmAddress()
  {
	  	String result = null;
	  	if (mTmAddress != null && !mTmAddress.isEmpty()) {
	  		result = mTmAddress.substring(mTmAddress.indexOf("@")+1);
	  	}
	  	return result;
  }
  public void		setUserTmAddress(String userTmAddress) { mTmAddress = userTmAddress; }
  
  private byte[]	mRights = null;
  public byte[]		getRights()			{ return mRights; }
  public void		setRights(byte[] rights)	{ mRights = rights; }
  
  private byte		mState=0;
  public byte		getState()			{ return mState; }
  public void		setState(byte state)		{ mState = state; }
  
  private byte		mAck=0;
  public byte		getAck()			{ return mAck; }
  public void		setAck(byte ack)		{ mAck = ack; }
  
  private int		mNbAccess=0;
  public int		getNbAccess()			{ return mNbAccess; }
  public void		setNbAccess(int nbAccess)	{ mNbAccess = nbAccess; }
	
  private Calendar	mLastAccessDate=null;
  public Calendar	getLastAccessDate()				{ return mLastAccessDate; }
  public void		setLastAccessDate(Calendar lastAccessDate)	{ mLastAccessDate = lastAccessDate; }
  
  static Vector mStateCodes;
  static Vector mAckCodes;
  
  /**
   * State values for mState, which starts at 0, the value of STATE_UNREAD.
   */
  public static final byte  STATE_UNKNOWN =-1;
  public static final byte  STATE_UNREAD = 0;
  public static final byte  STATE_READ = 1;
  public static final byte  STATE_MODIF = 2;
  
  
  // ============================================================ 
  // =================== Serializable methods
  // ============================================================ 


  public void createFromOIS(ObjectInputStream ois, String version, int streamingMethod) throws Exception
  {
	// The version arrives as text, so a non-numeric value throws NumberFormatException before
	// anything is read.
	int versionInt = Integer.valueOf(version);
    if 		(versionInt==4 || versionInt==5)
    {

    	try {
    		Object obj = null;
    		seek(ois, "sEUA");
    		
    		// get 'hasContents' (1)
    		obj = getNextObject(ois, "eEUA");
    		// Read to keep the stream in step with writeToOOS, which always writes TRUE here; the
    		// address and rights are read whatever it holds.
    		boolean hasContents = (boolean)obj;

    		obj = getNextObject(ois, "eEUA");
    		setUserTmAddress((String)obj);

    		obj = getNextObject(ois, "eEUA");
    		setRights((byte [])obj);

    		// Methods 1 and 2 carry ack, state and access count in this order; with any other
    		// method the block ends after the rights.
    		if (streamingMethod==2 || streamingMethod==1) {

    			// (6)
    			obj = getNextObject(ois, "eEUA");
    			setAck((Byte)obj);

    			// (7)
    			obj = getNextObject(ois, "eEUA");
    			setState((Byte)obj);

    			// (8)
    			obj = getNextObject(ois, "eEUA");
    			setNbAccess((Integer)obj);

    		}
    		// the stream goes on after the end tag of the block
    		seek(ois, "eEUA");
    	} catch (EOFException | OptionalDataException eof) { 
    		/* Already reached the end of stream TAG expected... */
    		throw new ClassNotFoundException("TAG [EUA] not found in input stream");
    	} catch (TMSerialiser.EndTAGException e) {
			// this is not an error (end of input stream)
		}

    }
    else if (versionInt>0 && versionInt<=3)
    {
      // versions 1 to 3
      boolean hasContents = ((Boolean)ois.readObject()).booleanValue();
      setUserTmAddress((String) ois.readObject());
      setRights((byte [])ois.readObject());

      // In versions 1 to 3, only method 1 carries the extra fields.
      if (streamingMethod==1)
      {
        setAck((Byte)ois.readObject());
        setState((Byte)ois.readObject());
        setNbAccess((Integer)ois.readObject());
      }
    }
    else
      throw new Exception("ElUserAccess.createFromOIS: invalid version ["+version+"]");
  }

  /**
   * The argument must not be null. The date is cloned so the copy owns its own Calendar, and the
   * rights go through util_2.cloneByteArray.
   */
  public static ElUserAccess copy(ElUserAccess inputEUA) {
	ElUserAccess eua = new ElUserAccess();
	if (inputEUA.getUserTmAddress() != null)
		eua.setUserTmAddress(inputEUA.getUserTmAddress());
	
	eua.setRights(util_2.cloneByteArray(inputEUA.getRights()));
	eua.setAck(inputEUA.getAck());
	if (inputEUA.getLastAccessDate() != null)
		eua.setLastAccessDate((Calendar)inputEUA.getLastAccessDate().clone());
	eua.setNbAccess(inputEUA.getNbAccess());
	eua.setState(inputEUA.getState());
	return eua;
  }
  public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws Exception
  {
	// (0)
    oos.writeObject(new TMSerialiser.TAG("sEUA"));
    
    // (1)
    oos.writeObject(Boolean.TRUE);
    
    // (2)
    oos.writeObject(mTmAddress);
    
    // (3)
    oos.writeObject(getRights());

    // Uses the same method test and field order as createFromOIS, so both sides agree on which
    // fields the block holds.
    if (streamingMethod==2 || streamingMethod==1) {
	// (6)
    	oos.writeObject(new Byte(getAck()));

    	// (7)
    	oos.writeObject(new Byte(getState()));

    	// (8)
    	oos.writeObject(getNbAccess());
    }
    oos.writeObject(new TMSerialiser.TAG("eEUA"));
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // When an address is set only the user is shown; state, ack, count and date appear only when
    // no address is set.
    if (getUserTmAddress()!=null)
      sb.append("user=[").append(getUserTmAddress()).append("]");
    else
    	sb.append("state=").append(getState()).append(", ack=").append(getAck()).append(", #access=").append(getNbAccess())
    		.append(", last access date=[").append(util_2.getStringFromCalendar(getLastAccessDate(), 0)).append("]").toString();
    return sb.toString();
  }

}
