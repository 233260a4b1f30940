package lorratec.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;

/**
 * 
 * The class <code>EntityList</code>
 * 
 */
public final class EntityList
{


    //---------------  static and instance vars and flags ------------------------------

    /**
     * cache of the entities, keyed by entity I
     */
     private static Hashtable mEntityList = null;
     
    /**
     *  Table used for performance optimisation to map an entity I to an address
     */
    private static Hashtable mAddressFromI = null;

    /**
     *  Table used for performance optimisation to map an entity address to an I
     */
    private static Hashtable mIFromAddress = null;
     
     /**
      *  Sql statement to access the database
      */
    private static LorratecDatabaseInterface mSql = null;
     
     /**
      *  the result set
      */
    private static ResultSet rs = null;
     
     // ----------------------------- the State Machine -----------------------------
     
    private static final int NOT_BORN     =0;
    private static final int INITIALIZING =1;
    private static final int RUNNING      =2;
    private static final int CLOSED       =3;
    private static volatile int state     =NOT_BORN; //the state itself

    //----------------------------------- LIFE CYCLE ----------------------------------
    
    /**
     * initializes the internal collections using latest info from DB
     *
     * @param sql the SQL interface to the DB
     * @param reload true to reload the cache even if already running
     * @throws LorratecDBException is the databse IO fails 
     * @throws NoDBconnectionException is the databse IO fails because there is no connection with DB
     */
    public static synchronized void initialize(LorratecDatabaseInterface sql, boolean reload)
        throws LorratecDBException, NoDBconnectionException
    {
        // Callers that arrive while another thread is initializing wait on the class lock until
        // that thread has finished.
        while (state == INITIALIZING)
        {try {Thread.sleep(100);}catch(Exception e){}}
        // Once loaded, a further call does nothing unless reload is true.
        if (state == RUNNING && !reload)
        {
            return;
        }
        
        // This is set before the tables are touched, so isRunning and other callers of initialize
        // wait until the load has ended.
        state=INITIALIZING;
        // A null argument keeps the previous interface. If none was ever set, executeQuery creates
        // one on first use.
        if (sql != null) mSql=sql;
        if (mEntityList==null)
        {
            mEntityList=new Hashtable();
        }
        if (mAddressFromI==null)
        {
            mAddressFromI=new Hashtable();
        }
        if (mIFromAddress==null)
        {
            mIFromAddress=new Hashtable();
        }
        // All three tables are emptied together, so the two address maps only refer to entities
        // that are in the cache.
        mEntityList.clear();
        mAddressFromI.clear();
        mIFromAddress.clear();
        
        try
        {
        	rs=executeQuery("SELECT * FROM Entity;");
        	while(rs.next())
        	{
        		EntityParam entity = loadOneEntityParamFromResultSet();
        		String tmAddress = entity.getTmAddress();
        		
        		// All three maps are filled from the same row, keyed by entityI (autoboxed) and by
        		// the exact address string. A later row with the same key replaces the earlier
        		// one.
        		mEntityList.put(entity.getEntityI(), entity);
        		if (tmAddress != null) {
        		mAddressFromI.put(entity.getEntityI(), entity.getTmAddress());
        		mIFromAddress.put(tmAddress, entity.getEntityI());
        		}
        	}
        }
        catch (NoDBconnectionException e)
        {
            // On any failure the state returns to NOT_BORN. Waiting callers stop waiting, getters
            // throw, and the next initialize runs a full load. The tables may be left partly
            // filled.
            state=NOT_BORN;
            throw new NoDBconnectionException("EntityList.initialize: "+e.toString());
        }
        catch (Exception | Error e)
        {
            state=NOT_BORN;
            throw new LorratecDBException("EntityList.initialize: Unable to read from the database : "+e.getMessage());
        }
        // RUNNING is set only after every row has been loaded.
        System_Out_Display.addSaveMsg("Entities loaded into cache");
        state=RUNNING;
    }
    
    /**
     * Reload the entities found in the DB but not in cache
     * 
     * @throws LorratecDBException
     * @throws NoDBconnectionException
     */
    public static synchronized void reloadFromDB() throws LorratecDBException, NoDBconnectionException {
	// This adds only rows whose address is not yet mapped. Entries already cached are neither
	// refreshed nor removed.
	try {
	    rs = executeQuery("SELECT * FROM Entity;");
	    while (rs.next()) {
		EntityParam entity = loadOneEntityParamFromResultSet();
		// 0 means not found, and it is also returned when the list is not RUNNING, in which case
		// every row is treated as new. The lookup is case-sensitive.
		if (EntityList.getEntityIFromTmAddress(entity.getTmAddress()) == 0) { // EntityList doesn't have this entity
		    System_Out_Display.addSaveMsg("Entity.reloadFromDB: new entity found in DB: " + entity);

		    mEntityList.put(entity.getEntityI(), entity);
		    if (entity.getTmAddress() != null) {
		    mAddressFromI.put(entity.getEntityI(), entity.getTmAddress());
		    mIFromAddress.put(entity.getTmAddress(), entity.getEntityI());
		    }
		}
	    }
	} catch (NoDBconnectionException e) {
	    // Any failure leaves the list NOT_BORN, so a full initialize is needed before the getters
	    // work again.
	    state = NOT_BORN;
	    throw new NoDBconnectionException("EntityList.initialize: " + e.toString());
	} catch (Exception | Error e) {
	    state = NOT_BORN;
	    throw new LorratecDBException("EntityList.initialize: Unable to read from the database : " + e.getMessage());
	}
    }
    
    /**
     * load values from the result set into a newly created EntityParam
     * 
     * @return a filled EntityParam
     * @throws SQLException
     * @throws NumberFormatException
     */
    private static EntityParam loadOneEntityParamFromResultSet() throws SQLException, NumberFormatException {
	// This reads the current row of the shared rs, so the caller must already have advanced it
	// with next(). Dates are parsed by util_2 with argument 0.
	EntityParam entity = new EntityParam();
	entity.setEntityTypeCode(rs.getInt("entityType"));
	entity.setEntityI(rs.getInt("entityI"));
	entity.setName(rs.getString("name"));
	entity.setTmAddress(rs.getString("tmAddress"));
	entity.setReferenceTms(rs.getString("referenceTMS"));
	entity.setPublicKey(rs.getBytes("publicKey"));
	entity.setIp(rs.getString("ip"));
	entity.setPort(rs.getInt("port"));
	entity.setActivationDate(util_2.getCalendarFromString(rs.getString("activationDate"), 0));
	entity.setLastAccessDate(util_2.getCalendarFromString(rs.getString("lastAccessDate"), 0));
	entity.setUserLogged(rs.getString("userLogged"));
	entity.setLastRefreshDate(util_2.getCalendarFromString(rs.getString("lastRefreshDate"), 0));
	return entity;
    }


    
    /**
     * frees the memories and saves data
     */
    static void close()
    {
        // no need to save something, all data has been sent to DB already
        state=CLOSED;
        // After this, getters throw because the state is CLOSED. initialize can open the list
        // again, and executeQuery recreates the interface when needed.
        mSql=null;
    }
    
    
    /**
     * tells if the EM is in RUNNING state or not
     * @return true if in RUNNING state, false otherwise
     */
    public static boolean isRunning()
    {
        // This blocks while an initialization is in progress, so a false answer reflects a
        // finished attempt.
        while(state==INITIALIZING)
        {try {Thread.sleep(100);}catch(Exception e){}}
        
        return state==RUNNING;
    }
    
    // -------------------------------- Utility stuff -------------------------------
    
    /**
     * get entities parameters  from the database
     * @return Vector entities list recovered from database
     */
    @SuppressWarnings("unchecked")
    public static synchronized Vector getEntitiesParams()
        throws LorratecDBException, NoDBconnectionException
    {
        // This reads the table directly rather than the cache, and it does not update the cache.
        if (state!=RUNNING)
        {
            throw new LorratecDBException("EntityList.getEntitiesParam: EntityList class not initialized");
        }

        Vector v = new Vector();
        EntityParam entity = null;

        try
        {
        	rs=executeQuery("SELECT * FROM Entity;");
        	while(rs.next())
        	{
        		entity=loadOneEntityParamFromResultSet();
        		v.addElement(entity);
        	}
        }
        catch (NoDBconnectionException e)
        {
            throw new NoDBconnectionException("EntityList.getEntitiesParam: "+e.toString());
        }
        catch (Exception | Error e)
        {
            throw new LorratecDBException("EntityList.getEntitiesParam: Unable to read the Entity list from the database : "+e.getMessage());
        }
        
        // An empty table yields null rather than an empty Vector, so callers must test for null.
        if (!v.isEmpty())
        {
            return v;
        }
        else
        {
            return null;
        }
    }

    /**
     * get an entity parameters for a given entity number from the mEntityList
     * @param entityI number of the entity
     * @return EntityParams the wanted entity parameters
     * @see EntityParam
     */
    public static synchronized EntityParam getEntityParams(int entityI)
        throws LorratecDBException, NoDBconnectionException
    {
        if (state!=RUNNING)
        {
            throw new LorratecDBException("EntityList.getEntityParams: EntityList class not initialized");
        }

        if(mEntityList==null)
        {
            return null;
        }

        EntityParam ep = (EntityParam)mEntityList.get(entityI);
        if (ep != null) 
        {
            return ep;
        }
        else
        {
            if (mSql!=null)
            {
                // On a cache miss this runs a single-row query. The result is cached in
                // mEntityList only, not in the address maps, and it is null when no row matches.
                return LoadFromDBIntoCache(entityI);
            }
            else
            {
                throw new LorratecDBException("EntityList.getEntityParams: No more reference to SQL statement in entity");
            }
        }
    }

    
    /**
     * get an entity parameter for a given entity address from the mEntityList
     * @param tmAddress address of the entity
     * @return entityParams the wanted entity parameters 
     * @see EntityParam
     */
    public static synchronized EntityParam getEntityParams(String tmAddress)
        throws LorratecDBException, NoDBconnectionException
    {
        if(state!=RUNNING)
        {
            throw new LorratecDBException("EntityList.getEntityParams: EntityList class not initialized");
        }

        EntityParam ep = null;

        // A null address returns null instead of throwing.
        if(mEntityList==null || tmAddress==null)
        {
            return null;
        }

        // look for the entity param in cache (address compared ignoring case)
        Enumeration enumeration = mEntityList.elements();
        // Every cached entity is scanned because the match ignores case, unlike
        // getEntityIFromTmAddress, which is exact.
        while (enumeration.hasMoreElements())
        {
            ep = (EntityParam)enumeration.nextElement();
            if (ep.getTmAddress()!=null && ep.getTmAddress().equalsIgnoreCase(tmAddress))
            {
                return ep;
            }
        }
        
        // That tmAddress wasnt found in cache, look further in DB
        if (mSql!=null)
        {
            return LoadFromDBIntoCache(tmAddress);
        }
        else
        {
            throw new LorratecDBException("EntityList.getEntityParams: No more reference to SQL statement in entity");
        }
    }

    /**
     * dumpsEntities parameters to an human readable format
     * @return the string containing the dump
     */
    @SuppressWarnings("unchecked")
    public static String dump()
        throws LorratecDBException, NoDBconnectionException
    {
        if (state!=RUNNING)
        {
            return "EntityList.dump: EntityList class not initialized";
        }

        if (mEntityList==null)
        {
            return("EntityList.dump: mEntityList == null");
        }

        String dumpedEL = "";

        Enumeration enumeration = mEntityList.elements();

        while (enumeration.hasMoreElements())
        {
            // This produces one line per entity, in Hashtable iteration order, which is
            // unspecified.
            dumpedEL = dumpedEL+enumeration.nextElement()+"\n";
        }

        return dumpedEL;
    }

    
    /**
     * Load an entity from the database into the mEntityList
     * @param entityI number of the entity to load
     */
    @SuppressWarnings("unchecked")
    private static EntityParam LoadFromDBIntoCache(int entityI)
        throws LorratecDBException, NoDBconnectionException
    {
        EntityParam entity = null;

        try
        {
        	// Only the first matching row is used, and only mEntityList is updated.
        	rs=executeQuery("SELECT * FROM Entity WHERE entityI="+entityI+";");
        	if(rs.next())
        	{
        		entity=loadOneEntityParamFromResultSet();
        		mEntityList.put(entity.getEntityI(),entity);
        	}
    	}
    	catch (NoDBconnectionException e)
    	{
    	    throw new NoDBconnectionException("EntityList.LoadFromDBintoCache: "+e.toString());
        }
        catch (Exception e)
        {
        	throw new LorratecDBException("EntityList.LoadFromDBIntoCache: Unable to read the Entity list from the database : "+e.getMessage());
        }
        catch (Error e)
        {
            throw new LorratecDBException("EntityList.LoadFromDBIntoCacheUnable to read the Entity list from the database : "+e.getMessage());
        }
        return entity;
    }

    /**
     * Load an entity from the database into the mEntityList
     * @param tmAddress address of the entity to load
     */
    @SuppressWarnings("unchecked")
    private static EntityParam LoadFromDBIntoCache(String tmAddress)
        throws LorratecDBException, NoDBconnectionException
    {
        EntityParam entity = null;

        try
        {
        	// quotes are doubled so the address cannot break out of the SQL literal
        	rs=executeQuery("SELECT * FROM Entity WHERE tmAddress='"+tmAddress.replace("'", "''")+"';");
        	// Every matching row is cached and the last one is returned. The address maps are left
        	// unchanged.
        	while (rs.next())
        	{
	            entity = new EntityParam();
	            entity.setEntityTypeCode(rs.getInt("entityType"));
	            entity.setEntityI(rs.getInt("entityI"));
	            entity.setName(rs.getString("name"));
	            entity.setTmAddress(rs.getString("tmAddress"));
	            entity.setReferenceTms(rs.getString("referenceTMS"));
	            entity.setPublicKey(rs.getBytes("publicKey"));
	            entity.setIp(rs.getString("ip"));
	            entity.setPort(rs.getInt("port"));
	            entity.setActivationDate(util_2.getCalendarFromString(rs.getString("activationDate"), 0));
	            entity.setLastAccessDate(util_2.getCalendarFromString(rs.getString("lastAccessDate"), 0));
	            entity.setUserLogged(rs.getString("userLogged"));
	            entity.setLastRefreshDate(util_2.getCalendarFromString(rs.getString("lastRefreshDate"), 0));
	
	            mEntityList.put(entity.getEntityI(),entity);
        	}
        }
        catch (NoDBconnectionException e)
        {
            throw new NoDBconnectionException("EntityList.LoadFromDB: "+e.toString());
        }
        catch (Exception | Error e)
        {
            throw new LorratecDBException("EntityList.LoadFromDBIntoCacheUnable to read the Entity from the database : "+e.getMessage());
        }
        finally
        {
            // The statement behind rs is closed here, whether the query succeeded or failed.
            try
            {
                // close the statement
                if (rs!=null && rs.getStatement()!=null)
                {
                    rs.getStatement().close();
                }
            }
            catch (SQLException e) {}
        }
        return entity;
    }

    /**
     * returns an entity's I given its address
     * 
     * @param tmAddress the TM network address of the entity
     * @return the I of the entity or 0 if not found
     */
    public static int getEntityIFromTmAddress(String tmAddress)
    {
        // 0 is returned both for not running and for not found, so callers cannot tell the two
        // apart.
        if (state!=RUNNING || mIFromAddress==null || tmAddress==null)
        {
            return 0;
        }
        
        // This is an exact, case-sensitive key match.
        Integer I = (Integer) mIFromAddress.get(tmAddress);
        if (I==null)
        {
            return 0;
        }
        else
        {
            return I;
        }
    }
    
    /**
     * returns an entity's address given its I
     * 
     * @param entityI the I of the entity
     * @return the address or null if not found
     */
    public static String getTmAddressFromEntityI(int entityI)
    {
        if (state!=RUNNING || mAddressFromI==null)
        {
            return null;
        }
        
        return (String)mAddressFromI.get(entityI);
    }
    
//----------------------------- internal and private methods ---------------------
    
    /**
     * executes a statement
     * 
     * @param SQLcommand the SQL string to execute
     * @return the resultset
     * @throws Exception
     * @throws NoDBconnectionException
     */
    private static ResultSet executeQuery (String SQLcommand)
        throws Exception, NoDBconnectionException
    {
        // The interface is created lazily from the lorratecName property, including after close()
        // has cleared it.
        if (mSql==null)
        {
            mSql=new LorratecSQL(thisLorratecApplication.getProperties("lorratecName"), null);
        }
        
        ResultSet thisResultSet=null;
        
        try
        {
            // Failures are logged before being rethrown unchanged.
            thisResultSet=mSql.executeQuery(SQLcommand);
        }
        catch (SQLException | NoDBconnectionException se)
        {
            System_Out_Display.addSaveMsg("EntityList.executeQuery:"+se);
            throw se;
        }
        return thisResultSet;
    }

}
