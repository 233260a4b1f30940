package lorratec.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.profile.profile;
import lorratec.profile.userProfile;
import lorratec.util.NoCaseHashtable;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;

/**
 * Cache of user params
 */

public final class Users {
	/** each element is a lorratec.db.UserParam object. */
	private static Hashtable mUsers = null;
	/** key is userI, value is associated TM address. */
	private static Map mAddressFromI = null;
	/** key is TM address, value is associated userI. */
	private static NoCaseHashtable mIFromAddress = null;
	private static Map mManagedGroups = null;
	/** a client of database SQL. */
	private static LorratecDatabaseInterface mSql = null;
	/** state : the initialize() function has not been called yet. */
	private static final int NOT_BORN = 0;
	/** state : the initialize() function has been called,
	 * but is not finished yet. */
	private static final int INITIALIZING = 1;
	/** state : the initialize() function has returned with success,
	 * ready to be used. */
	private static final int RUNNING = 2;
	/** state : the close() method has been called,
	 * the class is no longer accessible. */
	private static final int CLOSED = 3;
	/** the current state of the class. */
	private static int state = NOT_BORN;

	/**
	 * Guards registration of UsersInfoGroup so that repeated initialize() calls register it only
	 * once.
	 */
	private static boolean isOnlineInfoRegistered = false;


	/**
	 * Should be called before using this class.
	 * @param sql the SQL interface. Is saved for further use.
	 * @param reload true if the user list must be fully reloaded, else only the users not yet cached will be cached.
	 * @exception NoDBconnectionException if not connected.
	 * @exception LorratecDBException if a read error occurs.
	 */
	public static void initialize(LorratecDatabaseInterface sql, boolean reload)
	throws LorratecDBException, NoDBconnectionException {
		// A second caller waits here, polling every 100 ms, until the running initialize() leaves
		// INITIALIZING. It leaves for RUNNING on success or for NOT_BORN on failure. Interruptions
		// are ignored and the wait goes on.
		while (state == INITIALIZING)
			try {
				Thread.currentThread();
				Thread.sleep(100);
			}
			catch (Exception e) {
				// nothing
			}
		// Only a RUNNING cache without reload is kept as is; NOT_BORN and CLOSED always rebuild.
		if (state == RUNNING && !reload)
			return; // déjà initialisé et pas à recharger
		state = INITIALIZING;

		// 1) save the sql ref
		if (sql != null)
			mSql = sql;
		// 2) initialize lists if necessary
		if (mUsers == null)
			mUsers = new Hashtable();
		if (mAddressFromI == null)
			mAddressFromI = new Hashtable();
		if (mIFromAddress == null)
			mIFromAddress = new NoCaseHashtable();
		if (mManagedGroups == null)
			mManagedGroups = new Hashtable();
		// Existing maps are emptied, so users removed from the database disappear on reload. Until
		// the loop ends, lookups see a partial cache.
		mUsers.clear();
		mAddressFromI.clear();
		mIFromAddress.clear();
		mManagedGroups.clear();

		// 3) fill the users array
		try {
			ResultSet rs = executeQuery("SELECT * FROM User;");
			while (rs.next()) {
				UserParam user = loadOneUserParamFromResultSet(rs);
				// Hashtable rejects null keys and values, so a row with a null tmAddress fails
				// here and the whole load is reported as a LorratecDBException. A later row with
				// the same userI or address overwrites the earlier entry.
				mUsers.put(user.getUserI(), user);
				mAddressFromI.put(user.getUserI(), user.getTmAddress());
				mIFromAddress.put(user.getTmAddress(), user.getUserI());
			}
		}
		catch (NoDBconnectionException nodbe) {
			// Back to NOT_BORN so waiting callers stop looping and the next call retries. The maps
			// keep whatever was loaded before the failure.
			state = NOT_BORN;
			throw new NoDBconnectionException("Users.initialize: " + nodbe.toString());
		}
		catch (Exception|Error e) {
			state = NOT_BORN;
			throw new LorratecDBException("Users.initialize: Unable to read the users and groups lists from the database : "+e.toString());
		}
		System_Out_Display.addSaveMsg("Users loaded into cache");

		state = RUNNING;

		// Register in online statistics
		synchronized(mUsers) {
			if (!isOnlineInfoRegistered) {
				OnlineInfoManager.getOnlineInfoManager().registerOnlineInfoGroup(new UsersInfoGroup());
				isOnlineInfoRegistered = true;
			}
		}
	}

	/**
	 * Completes the list of users already loaded in database
	 * @throws NoDBconnectionException if an error occurred while connecting to the database.
	 * @throws lorratec.util.LorratecDBException if an error occurred while executing a SQL query.
	 */
	public static void reloadFromDB()
			throws NoDBconnectionException, lorratec.util.LorratecDBException {
		// Adds only rows whose tmAddress is not yet mapped; existing entries are neither updated
		// nor removed. Outside RUNNING, getUserIFromTmAddress() returns 0, so every row is treated
		// as new.
		try {
			ResultSet rs = executeQuery("SELECT * FROM User;");
			while (rs.next()) {
				UserParam user = loadOneUserParamFromResultSet(rs);
				// 0 is the "unknown" value, so a user stored with userI 0 is added again on each
				// call.
				if (getUserIFromTmAddress(user.getTmAddress()) == 0) {
					System_Out_Display.addSaveMsg("Users.reloadFromDB: new user found in DB: " + user);
					mUsers.put(user.getUserI(), user);
					mAddressFromI.put(user.getUserI(), user.getTmAddress());
					mIFromAddress.put(user.getTmAddress(), user.getUserI());
				};
			}
		}
		catch (NoDBconnectionException nodbe) {
			// A failure here also drops the class to NOT_BORN, so the getters refuse to work until
			// initialize() runs again.
			state = NOT_BORN;
			throw new NoDBconnectionException("Users.reloadFromDB: " + nodbe.toString());
		}
		catch (Exception|Error e) {
			state = NOT_BORN;
			throw new LorratecDBException("Users.reloadFromDB: Unable to read the users and groups lists from the database : "+e.toString());
		}
		return;
	}

	/**
	 * Loads an UserParam from a database result set.
	 * @param rs the result set containing the fields
	 * @return the new UserParam
	 */
	private static UserParam loadOneUserParamFromResultSet(ResultSet rs)
	throws SQLException {
		// Column names must match the User table. getUsersParams() and
		// createUserParamFromResultSet() read the same columns, so a schema change must touch all
		// three.
		UserParam user = new UserParam();
		user.setUserI(rs.getInt("userI"));
		user.setName(rs.getString("name"));
		user.setTmAddress(rs.getString("tmAddress"));
		user.setReferenceTms(rs.getString("referenceTMS"));
		user.setPublicKey(rs.getBytes("publicKey"));
		user.setSkillLevelAdmin(rs.getByte("skillLevelAdmin"));
		user.setLanguage(rs.getString("language"));
		return user;
	}

	/**
	 * Closes the current instance. Should be called before a re-initialize().
	 */
	static void close() {
		// The caches are kept, but the getters answer 0 or null, and the methods that check state
		// throw, until initialize() runs again. executeQuery() still recreates an SQL interface on
		// the next query.
		state = CLOSED;
		mSql = null;
	}

	// ///////////////////////////////////////////////////////////////////////
	// SQL interface

	/**
	 * Return the complete users/groups list.
	 * @throw lorratec.util.LorratecDBException if any error.
	 * @return the list of UserParam object, or null if empty.
	 */
	public static List<UserParam> getUsersParams()
			throws LorratecDBException, NoDBconnectionException {
		// Always reads the database, not mUsers. It fills only the two address maps, and only for
		// keys not yet present, so cached entries are never overwritten.
		if (state != RUNNING)
			throw new LorratecDBException("Users.getUsersParams: Users class has not been initialized");
		// save result in a list
		List<UserParam> users = new ArrayList<>();
		// execute SQL
		ResultSet rs = null;
		try {
			rs = executeQuery("SELECT * FROM User;");
			// compute data
			while (rs.next()) {
				UserParam user = new UserParam();
				user.setUserI(rs.getInt("userI"));
				user.setName(rs.getString("name"));
				user.setTmAddress(rs.getString("tmAddress"));
				user.setReferenceTms(rs.getString("referenceTMS"));
				user.setPublicKey(rs.getBytes("publicKey"));
				user.setSkillLevelAdmin(rs.getByte("skillLevelAdmin"));
				user.setLanguage(rs.getString("language"));
				users.add(user);
				if (mAddressFromI.get(user.getUserI()) == null) {
					mAddressFromI.put(user.getUserI(), user.getTmAddress());
				}
				if (mIFromAddress.get(user.getTmAddress()) == null) {
					mIFromAddress.put(user.getTmAddress(), user.getUserI());
				};
			}
		}
		catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("Users.getUsersParams: " + e.toString());
		}
		catch (Exception|Error e) {
			throw new LorratecDBException("Users.getUsersParams: Unable to read the users and groups lists from the database : "+e.toString());
		}
		finally {
			// An exception raised while closing replaces any exception from the try block.
			try {
				if (rs != null && rs.getStatement() != null)
					rs.getStatement().close();
			} catch (SQLException e1) {
				throw new LorratecDBException("Users.getUsersParams: Unable to close the statement : "+e1.toString());
			}
		}
		// An empty table gives null, not an empty list.
		if (!users.isEmpty())
			return users;
		else
			return null;
	}

	/**
	 * Return one user. First check in the users cache, else ask to the database.
	 * @param userI the user ID.
	 * @return the user with this ID or null.
	 */
	public static synchronized UserParam getUserParams(int userI)
	throws LorratecDBException, NoDBconnectionException {
		// Only this overload is synchronized on the class; the address overload and the other
		// methods are not.
		if (state != RUNNING)
			throw new LorratecDBException("Users.getUsersParams: Users class has not been initialized");
		if (mUsers == null) {
			return null;
		}
		// already in cache ?
		UserParam up = (UserParam) mUsers.get(userI);
		if (up != null)
			return up;
		// else perform a SQL query
		if (mSql == null)
			throw new LorratecDBException("Users.getUsersParams: No more reference to SQL statement in Users");
		try {
			// userI is an int, so concatenating it cannot change the shape of the query.
			ResultSet rs = executeQuery("SELECT * FROM User WHERE userI="+userI+";");
			while (rs.next()) {
				up = createUserParamFromResultSet(rs);
				mUsers.put(up.getUserI(), up);
				if (mAddressFromI.get(up.getUserI()) == null) {
					mAddressFromI.put(up.getUserI(), up.getTmAddress());
				}
				if (mIFromAddress.get(up.getTmAddress()) == null) {
					mIFromAddress.put(up.getTmAddress(), up.getUserI());
				};
			};
			// Returns null when no row matches; with several rows the last one is returned and
			// cached.
			return up;
		}
		catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("Users.getUserParams: " + e.toString());
		}
		catch (Exception|Error e) {
			throw new LorratecDBException("Users.getUserParams: Unable to read the users list from the database : "+e.toString());
		}
	}

	/**
	 * Return one user. First check in the users cache, else ask to the database.
	 * @param tmAddress the TM address of the user.
	 * @return the user with this address or null.
	 */
	public static UserParam getUserParams(String tmAddress)
	throws LorratecDBException, NoDBconnectionException {
		if (state != RUNNING)
			throw new LorratecDBException("Users.getUsersParams: Users class has not been initialized");
		if (mUsers == null || tmAddress == null)
			return null;
		// already in cache ?
		UserParam up = null;
		// Linear case-insensitive scan of the cache. It sits outside the try block, so a cached
		// user with a null address raises an unwrapped NullPointerException.
		Enumeration enumeration = mUsers.elements();
		while (enumeration.hasMoreElements()) {
			up = (UserParam)enumeration.nextElement();
			if (up.getTmAddress().equalsIgnoreCase(tmAddress)) {
				return up;
			}
		}
		// else perform a SQL query
		if (mSql == null) {
			throw new LorratecDBException("Users.getUsersParams: No more reference to SQL statement in Users");
		}
		ResultSet rs = null;
		try {
			up = null;
			rs = executeQuery("SELECT * FROM User WHERE tmAddress=" + util_2.Quote(tmAddress)+ ";");
			// Only the first matching row is used.
			if (rs.next()) {
				up = createUserParamFromResultSet(rs);
				mUsers.put(up.getUserI(), up);
				if (mAddressFromI.get(up.getUserI()) == null) {
					mAddressFromI.put(up.getUserI(), up.getTmAddress());
				}
				if (mIFromAddress.get(up.getTmAddress()) == null) {
					mIFromAddress.put(up.getTmAddress(), up.getUserI());
				};
			}
			else {
				// check if this is a group: group not found in server's database,
				// check if it is present on "personnal disk"
				String name = null;
				// Fallback for a group that is not in the database: "team@srv" gives name "team"
				// and reference TMS "srv". Without "@", indexOf returns -1, so both the name and
				// the reference TMS are the whole address.
				if (tmAddress.contains("@"))
					name = tmAddress.substring(0, tmAddress.indexOf("@"));
				else
					name = tmAddress;
				profile prof = profile.readFromPersonnalDisk(name);
				// This UserParam is not cached and keeps the default userI. The cast throws
				// ClassCastException, wrapped as LorratecDBException, if the profile is not a
				// userProfile.
				if (prof != null) {
					// create an UserParam
					up = new UserParam();
					up.setName(name);
					up.setTmAddress(tmAddress);
					up.setReferenceTms(tmAddress.substring(tmAddress.indexOf("@")+1));
					up.setPublicKey(prof.getPublicKey());
					up.setSkillLevelAdmin((byte)((userProfile)prof).getSkillLevelAdmin());
					up.setLanguage("EN");
				}
				else
					// not found on disk: useless to query DB (if I'm not myself the DB server...)
					if (thisLorratecApplication.getPrivateKeyPath()!=null)
						// throw exception only for real clients
						throw new LorratecDBException("Users.getUserParams: group ["+tmAddress+"] not found");
			}
		} catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("Users.getUserParams: " + e.toString());
		} catch (Exception|Error e) {
			throw new LorratecDBException("Users.getUserParams: Unable to read the group list from the database : "+e.toString());
		} finally {
			try {
				if (rs != null && rs.getStatement() != null)
					rs.getStatement().close();
			} catch (SQLException e1) {
				throw new LorratecDBException("Users.getUserParams: Unable to close the statement : "+e1.toString());
			}
		};
		return up;
	}

	private static UserParam createUserParamFromResultSet(ResultSet rs) throws SQLException {
		UserParam up = new UserParam();
		up.setUserI(rs.getInt("userI"));
		up.setName(rs.getString("name"));
		up.setTmAddress(rs.getString("tmAddress"));
		up.setReferenceTms(rs.getString("referenceTMS"));
		up.setPublicKey(rs.getBytes("publicKey"));
		up.setSkillLevelAdmin(rs.getByte("skillLevelAdmin"));
		up.setLanguage(rs.getString("language"));
		return up;
	}

	/**
	 * Indicates the user ID associated to the given TM address.
	 * @param tmAddress the TM address
	 * @return the user ID, or 0 if there is no user with this TM address, or if the Users cache manager is not yet initialized.
	 */
	public static int getUserIFromTmAddress(String tmAddress) {
		// 0 means both "not found" and "not initialized", so it must never be a real userI.
		if (state != RUNNING || mIFromAddress == null || tmAddress == null)
			return 0;
		Integer userI = (Integer) mIFromAddress.get(tmAddress);
		if (userI == null)
			return 0;
		else
			return userI;
	};

	/**
	 * Indicates the TM address associated to the given user ID.
	 * @param userI the user ID.
	 * @return the TM address of the user, or null.
	 */
	public static String getTmAddressFromUserI(int userI) {
		if (state != RUNNING || mAddressFromI == null)
			return null;
		return (String) mAddressFromI.get(userI);
	};

	/**
	 * Indicates the number of users registered in the cache.
	 * @return the number of users, or 0.
	 */
	public static int getNumberUsers() {
		if (state != RUNNING || mUsers == null)
			return 0;
		return mUsers.size();
	}

	/**
	 * Indicates the current state of the class.
	 * @return the state (NOT_BORN, INITIALIZING, RUNNING, CLOSED),
	 */
	public static int getState() {
		return state;
	}

	/**
	 * A lorratec database wrapper
	 * @param SQLcommand a SQL query
	 * @return the result
	 * @throws SQLException if any SQLException detected
	 */
	private static ResultSet executeQuery(String SQLcommand) throws SQLException, NoDBconnectionException {
		// Created lazily from the lorratecName property whenever no interface is set, including
		// after close() or setmSql(null).
		if (mSql == null)
			mSql = new LorratecSQL(thisLorratecApplication.getProperties("lorratecName"), null);
		return mSql.executeQuery(SQLcommand);
	}

	/**
	 * Indicates if the given login concerns a local user
	 * @param login
	 * @return true if the given login concerns a local user, false else
	 */
	public static boolean isLocalUser(String login) {
		// The comparison is case-sensitive; a missing lorratecName property throws
		// NullPointerException.
		return (thisLorratecApplication.getProperties("lorratecName").equals(UserParam.getServerNameOfLogin(login)));
	}

//****************************************************************************************************
//	Inner classes declaration
//****************************************************************************************************

	/**
	 * Definition of the statistics to display on the server console
	 */
	private static class UsersInfoGroup implements IOnlineInfoGroup, IOnlineInfo {

		/** @return The info object that belongs to the group.
		  * Here the group is also the info object.
		  */
		public Vector getOnlineinfos() {
			Vector infos = new Vector();
			infos.addElement(this);
			return infos;
		}

		/** @return The path to display in the monitor
		  */
		public Vector getPath() {
			Vector path = new Vector();
			path.addElement("Lorratec");
			path.addElement("Users");
			return path;
		}

		/** @return The name to display in the monitor */
		public String getName() {return "Users - Groups";}

		/** @return A TableModel containing the info */
		public TableModel getTableModel()
			{
			TableModel model;
			try
				{
				// Queries the database each time the monitor refreshes, and also fills the address
				// maps.
				List<UserParam> usersparams = Users.getUsersParams();
				model = new DefaultReadOnlyTableModel(
										new String[] { "ID", "name", "tmAddress", "referenceTMS", "skillLevelAdmin" },
										0
										);
				for (UserParam userparam : usersparams) {
					String[] data = {
							"" + userparam.getUserI(),
							userparam.getName(),
							userparam.getTmAddress(),
							userparam.getReferenceTms(),
							"" + userparam.getSkillLevelAdmin()
							};
					((DefaultTableModel) model).addRow(data);
				};
				return model;
				}
			catch(NoDBconnectionException e)
				{
				System_Out_Display.addSaveError(e);
				model = new DefaultReadOnlyTableModel(
										new String[] { "Error" },
										0
										);
				String data[] = new String[1];
				data[0] = "Error connecting to database!";
				((DefaultTableModel) model).addRow(data);
				return model;
				}
			catch(LorratecDBException e)
				{
				System_Out_Display.addSaveError(e);
				model = new DefaultReadOnlyTableModel(
										new String[] { "Error" },
										0
										);
				String data[] = new String[1];
				data[0] = "Error accessing the database!";
				((DefaultTableModel) model).addRow(data);
				return model;
				}
			catch(Throwable e)
				{
				System_Out_Display.addSaveError(e);
				return new DefaultReadOnlyTableModel();
				}
			}

		private final int[] columnWidths = new int[] { 8, -1, -1, -1, 20, 20, 20 };
		public int[] getColumnWidth() { return columnWidths; }

		}

	/**
	 * Setter for mSql.
	 * @param sql
	 */
	public static void setmSql(LorratecDatabaseInterface sql) {
		// Does not change state; passing null makes the next query open a new LorratecSQL.
		mSql = sql;
	};

//*************************************************************************
}
