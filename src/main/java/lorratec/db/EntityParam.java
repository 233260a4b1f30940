package lorratec.db;

import com.lorratec.core.EntityType;

import java.util.Calendar;

import lorratec.util.LorratecDBException;

/**
 * 
 * The class <code>EntityParam</code>
 * 
 */
public class EntityParam
{
	/**
	 * the code of entity type
	 * 
	 */
	private int mEntityType = -1;
	
	/**
	 * I
	 */
	private int mEntityI = 0;

	/**
	 * entity name
	 */
	private String mName = null;
	
	/**
	 * the tmAddress
	 */
	private String mTmAddress = null;
		
	/**
	 * the TMS of reference for this entity
	 */
	private String mReferenceTms = null;

	/**
	 * public key
	 */
	private byte[] mPublicKey = null;

	/**
	 * if TMR, the IP address of the client
	 */
	private String mIp = null;
	
    /**
     * if TMR, the port of the client
     */
    private int mPort = 0;

	/**
	 * information for the DB maintenance purpose
	 */
	private Calendar mLastAccessDate = null;
	private Calendar mLastRefreshDate = null;
	private Calendar mActivationDate = null;
	/**
	 * user currently logged in
	 */
	private String mUserLogged = null;


	public static final String PASSWORD = "CHANGE_ME";

	//------------------------------ constructors ---------------------------------

	public EntityParam()
	{
	}

	/**
	 * The argument order (lastAccessDate, lastRefreshDate, userLogged, activationDate) differs
	 * from the field order, so callers must follow this signature.
	 */
	public EntityParam(int entityType, int entityI, String name, String tmAddress,
				       String referenceTms, byte[] publicKey, String ip,
				       int port, Calendar lastAccessDate, Calendar lastRefreshDate,
				       String userLogged, Calendar activationDate)
	{
		mEntityType   	 = entityType;
		mEntityI         = entityI;
		mName            = name;
		mTmAddress       = tmAddress;
		// The array is stored by reference, so later changes to the caller's array show up here.
		mPublicKey		 = publicKey;
		mReferenceTms    = referenceTms;
		mIp              = ip;
		mPort            = port;
		mLastAccessDate  = lastAccessDate;
		mLastRefreshDate = lastRefreshDate;
		mUserLogged      = userLogged;
		mActivationDate  = activationDate;
	}

	//-------------------------- accessors & mutators ----------------------------

	public int getEntityTypeCode()
	{
		// This is the raw code. -1 means it was never set.
		return mEntityType;
	}
	
	/**
	 * Set the type of entity with the code
	 * @param entityType
	 */
	public void setEntityTypeCode(int entityType)
	{
		mEntityType=entityType;
	}

    
	/**
	 * Get the type of entity
	 * @return a string representing the type of entity
	 * @throws IllegalArgumentException
	 */
    public String getEntityType() throws IllegalArgumentException, LorratecDBException
	{
        // Unlike toString, any exception from the type lookup propagates to the caller.
        return EntityType.fromId(mEntityType).getName();
	}
	
    /**
     * Set the type of entity
     * @param entityType a string representing the name of the type of the entity
     * @throws IllegalArgumentException
     */
    public void setEntityType(String entityType) throws IllegalArgumentException, LorratecDBException
    {
        // This stores the id of the named type, so getEntityTypeCode reflects it.
        this.mEntityType = EntityType.fromName(entityType).getId();
    }

	/**
	 * sets the number of the entity
	 * @param entityI number of the entity //in fact internal entity id
	 */
	public void setEntityI(int entityI)
	{
		mEntityI = entityI;
	}

	/**
	 * gets the number of the entity
	 * @return number of the entity //in fact internal entity id
	 */
	public int getEntityI()
	{
		return mEntityI;
	}

	/**
	 * sets the address of the entity
	 * @param tmAddress address of the entity
	 */
	public void setTmAddress(String tmAddress)
	{
		mTmAddress = tmAddress;
	}

	/**
	 * gets the address of the entity
	 * @return the address
	 */
	public String getTmAddress()
	{
		return mTmAddress;
	}

	/**
     * gets the name of the entity
     * @return entity name
     */
    public String getName() {
        return mName;
    }

    /**
     * sets the name of the entity
     * @param name entity name
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
	 * gets the IP of the entity (specific use)
	 * @return the IP
	 */
	public String getIp() {
		return mIp;
	}

	/**
	 * sets the IP of the entity (specific use)
	 * @param ip entity ip adress
	 */
	public void setIp(String ip) {
		this.mIp = ip;
	}

	/**
     * gets the port of the entity (specific use)
     * @return the port
     */
    public int getPort() {
        return mPort;
    }

    /**
     * sets the port of the entity (specific use)
     * @param port entity port
     */
    public void setPort(int port) {
        this.mPort = port;
    }

    /**
	 * gets the last access date (stored in the DB)
	 * (moment when the client accessed the TMS for the last time)
	 * @return the last access date
	 */
	public Calendar getLastAccessDate() {
		return mLastAccessDate;
	}

	/**
	 * sets the last access date
	 * @param lastAccessDate the last access date
	 */
	public void setLastAccessDate(Calendar lastAccessDate) {
		this.mLastAccessDate = lastAccessDate;
	}

	/**
	 * gets the last refresh date (stored in the DB)
	 * @return the last refresh date
	 */
	public Calendar getLastRefreshDate() {
		return mLastRefreshDate;
	}

	/**
	 * sets the last refresh date
	 * @param lastRefreshDate the last refresh date
	 */
	public void setLastRefreshDate(Calendar lastRefreshDate) {
		this.mLastRefreshDate = lastRefreshDate;
	}

	/**
	 * gets the activation date (stored in the DB)
	 * (moment when the entity is activated)
	 * @return the activation date
	 */
	public Calendar getActivationDate() {
		return mActivationDate;
	}

	/**
	 * sets the activation date
	 * @param activationDate the activation date
	 */
	public void setActivationDate(Calendar activationDate) {
		this.mActivationDate = activationDate;
	}

	/**
	 * gets the login of the user Logged
	 * @return the user logged
	 */
	public String getUserLogged() {
		return mUserLogged;
	}

	/**
	 * sets the user logged
	 * @param userLogged the user logged
	 */
	public void setUserLogged(String userLogged) {
		this.mUserLogged = userLogged;
	}

    /**
     * @return the reference TMS
     */
    public String getReferenceTms()
    {
        return mReferenceTms;
    }

    public void setReferenceTms(String referenceTms)
    {
        this.mReferenceTms = referenceTms;
    }

    public byte[] getPublicKey()
    {
        return mPublicKey;
    }

    public void setPublicKey(byte[] publicKey)
    {
        this.mPublicKey = publicKey;
    }    
    
    //------------------------------ Public methods -------------------------------

    /**
     * checks if information locall available is sufficient to call TMS
     * @return true if TMS can be called
     */
    public boolean isCorrect()
    {
        boolean result=true;

        // The default port 0 passes the check, and only negative ports fail. The public key and
        // reference TMS are not checked.
        if ( (getName()==null) || (getTmAddress()==null) || (getIp()==null) || (getPort()<0) )
        {
            result=false;
        }

        return result;
    }    
    
    /**
	 * displays EntityParams in human readable format
	 * @return the formatted string
	 */
	@Override
	public String toString()
	{
		String entType = null;
		try {
			// An unknown id gives a readable label instead of an exception.
			entType = EntityType.fromId(mEntityType).getName();
		} catch (IllegalArgumentException e) {
			entType = "Unknown entity type with id " + mEntityType;
		}
		
		// A type whose name is null is printed as "Entity".
		if (entType == null)
		{
			entType="Entity";
		}

		StringBuilder sb = (new StringBuilder(entType))
			.append(": entityI = ").append(getEntityI())
			.append(", name = [").append(getName())
			.append("], tmAddress = [").append(getTmAddress())
			.append("], ip = [").append(getIp())
			.append("], port = ").append(getPort());

		// Each date has its own try block, so a formatting failure on one date does not drop the
		// others. If formatting throws, the label has already been appended.
		try {
			sb.append(", last Access Date = [").append(util_2.getStringFromCalendar(mLastAccessDate, 0)).append("]");
		} catch (Exception e) {}
		
		try {
			sb.append(", last Refresh Date = [").append(util_2.getStringFromCalendar(mLastRefreshDate, 0)).append("]");
		} catch (Exception e) {}
		
		try {
			sb.append(", Activation Date = [").append(util_2.getStringFromCalendar(mActivationDate, 0)).append("]");
		} catch (Exception e) {}
		
		// The public key and reference TMS are left out of the text.
		sb.append(", user logged = [").append(mUserLogged).append("]");
		
		return sb.toString();
	}
}
