/*
 * Serves remote user-administration requests: each public handle method takes one request message
 * type listed in the class annotation, reads or writes through server-side singleton managers
 * (user instances, user properties, preset data, database synchronization) or the raw database
 * interface, and returns the filled-in request, a fresh answer message, null, or nothing. Apart
 * from a logger the class holds no state of its own, and every handler fetches the manager it
 * needs with getInstance() on each call, so this class imposes no order on the calls. Most
 * handlers log SQLException and NoDBconnectionException with their cause and rethrow them as a
 * RemoteException whose text points to the server logs. A few handlers let SQL, connection, IO or
 * parsing exceptions reach the caller directly, and the user-group handlers turn
 * LorratecDBException into SQLException.
 */
package lorratec.generic.userPreferences;

import com.lorratec.log.factory.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.DatabaseConnectionProperties;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.LorratecSQL;
import lorratec.db.LorratecSqlHelper;
import lorratec.db.UserParam;
import lorratec.db.Users;
import lorratec.entity.tms.remoteService.GetRemoteTmsInformationMessage;
import lorratec.entity.tms.remoteService.userManagement.DeletePresetsMessage;
import lorratec.entity.tms.remoteService.userManagement.DeleteUserGroupMessage;
import lorratec.entity.tms.remoteService.userManagement.DeleteUserInstanceMessage;
import lorratec.entity.tms.remoteService.userManagement.DeleteUserPropertiesMessage;
import lorratec.entity.tms.remoteService.userManagement.DeleteUserRoleMessage;
import lorratec.entity.tms.remoteService.userManagement.ExportUserPreferencesMessage;
import lorratec.entity.tms.remoteService.userManagement.GetCompleteRoleInfoMessage;
import lorratec.entity.tms.remoteService.userManagement.GetCompleteUserInfoMessage;
import lorratec.entity.tms.remoteService.userManagement.GetDBPropertiesMessage;
import lorratec.entity.tms.remoteService.userManagement.GetDefaultPreferencesMessage;
import lorratec.entity.tms.remoteService.userManagement.GetPresetListMessage;
import lorratec.entity.tms.remoteService.userManagement.GetUserGroupsMessage;
import lorratec.entity.tms.remoteService.userManagement.GetUserInstancePrivateKeyAndProfileMessage;
import lorratec.entity.tms.remoteService.userManagement.GetUserInstancesListMessage;
import lorratec.entity.tms.remoteService.userManagement.GetUserPropertyListMessage;
import lorratec.entity.tms.remoteService.userManagement.GetUserPropertyNameListMessage;
import lorratec.entity.tms.remoteService.userManagement.GetUserRolesListMessage;
import lorratec.entity.tms.remoteService.userManagement.ImportUserPreferencesMessage;
import lorratec.entity.tms.remoteService.userManagement.InvalidUserLoginException;
import lorratec.entity.tms.remoteService.userManagement.ModifyUserInstanceMessage;
import lorratec.entity.tms.remoteService.userManagement.PromoteUserPreferencesMessage;
import lorratec.entity.tms.remoteService.userManagement.SavePresetsMessage;
import lorratec.entity.tms.remoteService.userManagement.SaveRoleInfoAnswerMessage;
import lorratec.entity.tms.remoteService.userManagement.SaveUserGroupMessage;
import lorratec.entity.tms.remoteService.userManagement.SaveUserInfoAnswerMessage;
import lorratec.entity.tms.remoteService.userManagement.SaveUserInfoMessage;
import lorratec.entity.tms.remoteService.userManagement.SaveUserPropertiesMessage;
import lorratec.entity.tms.remoteService.userManagement.SaveUserRoleMessage;
import lorratec.entity.tms.remoteService.userManagement.SynchronizeMessage;
import lorratec.entity.tms.remoteService.userManagement.UnknownUserException;
import lorratec.entity.tms.remoteService.userManagement.UnknownUserGroupException;
import lorratec.entity.tms.remoteService.userManagement.UpdateUserPreferencesFromOtherOwnerMessage;
import lorratec.entity.tms.remoteService.userManagement.UserGroupNameAlreadyUsedException;
import lorratec.entity.tms.remoteService.userManagement.UserLoginAlreadyUsedException;
import lorratec.entity.tms.remoteService.userManagement.VerifyUserPasswordMessage;
import lorratec.generic.MessageClasses;
import lorratec.generic.RemoteService;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.PresetManager;
import lorratec.profile.profile;
import lorratec.util.Condition;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;

/* Remote service to handle READ and SAVE of all user information (user instances, properties, etc)
 */

@MessageClasses(messageClasses =
	{
		GetUserInstancesListMessage.class,GetUserRolesListMessage.class,
		GetCompleteUserInfoMessage.class, GetRemoteTmsInformationMessage.class,
		SaveUserInfoMessage.class, SaveUserPropertiesMessage.class, DeleteUserPropertiesMessage.class,
		SavePresetsMessage.class, DeletePresetsMessage.class,
		DeleteUserInstanceMessage.class, GetCompleteRoleInfoMessage.class, GetDefaultPreferencesMessage.class,
		DeleteUserRoleMessage.class, SaveUserRoleMessage.class, GetUserGroupsMessage.class, PromoteUserPreferencesMessage.class,
		GetUserInstancePrivateKeyAndProfileMessage.class, SaveUserGroupMessage.class, DeleteUserGroupMessage.class,
		UpdateUserPreferencesFromOtherOwnerMessage.class, SynchronizeMessage.class, VerifyUserPasswordMessage.class,
		ExportUserPreferencesMessage.class, ImportUserPreferencesMessage.class,GetDBPropertiesMessage.class, ModifyUserInstanceMessage.class,
		GetUserPropertyNameListMessage.class, GetUserPropertyListMessage.class, GetPresetListMessage.class	
	})
public class UserAdminRemoteService implements RemoteService 
{
	// Shared default logger and the only field; handlers use it to record the full cause before
	// replacing it with a generic RemoteException.
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	// Fills the request with matching user instances and returns it as the answer. The full list
	// is fetched only when both parameter name and value are null; if just one of them is null the
	// filtered lookup is still used with that null argument, so a name with a null value goes to
	// getUserInstances(name, null).
	public GetUserInstancesListMessage handleGetUserInstancesListMessage(GetUserInstancesListMessage message) throws RemoteException
	{
		try
		{	if (message.getParameterName() == null && message.getParameterValue() == null)
				message.setUsers(ServerUserInstancesManager.getInstance().getAllUserInstances());
			else
				message.setUsers(ServerUserInstancesManager.getInstance().getUserInstances(message.getParameterName(), message.getParameterValue()));
			return message;
		}
		catch (SQLException | NoDBconnectionException e)
		{
			LOGGER.error("Error", e);
			// The cause is only logged, not chained, so the client sees this fixed text; the same
			// pattern repeats in most handlers below.
			throw new RemoteException("SQL Exception: see TMS logs for more details");
		}
	}

	public GetUserRolesListMessage handleGetUserRolesListMessage(GetUserRolesListMessage message) throws RemoteException
	{
		try
		{
			message.setRoles(ServerUserInstancesManager.getInstance().getAllUserRoles());
			return message;
		}
		catch (SQLException | NoDBconnectionException e)
		{
			LOGGER.error("Error", e);
			throw new RemoteException("SQL Exception: see TMS logs for more details");
		}
	}

	// Looks up one user and attaches its preferences, default preferences and digested password. A
	// non-null user id takes precedence over the login. When no user is found the message comes
	// back with a null user instance and the other three fields as they arrived.
	public GetCompleteUserInfoMessage handleGetCompleteUserInfoMessage(GetCompleteUserInfoMessage message) throws RemoteException
	{
		try
		{
			ServerUserInstancesManager usersMgr = ServerUserInstancesManager.getInstance();
			UserInstance userInstance;
			if (message.getUserId() != null)
				userInstance = usersMgr.getUserInstanceFromId(message.getUserId());
			else
				userInstance = usersMgr.getUserInstanceFromLogin(message.getLogin());

			message.setUserInstance(userInstance);
			if (userInstance != null)
			{
				// Preferences are resolved for the site named in the request, not the server's own
				// siteName property used by several handlers further down.
				message.setPreferences(usersMgr.getUserPreferences(userInstance, message.getSite()));
				message.setDefaultPreferences(usersMgr.getUserDefaultPreferences(userInstance, message.getSite()));
				message.setDigestedPassword(usersMgr.getDigestedPassword(userInstance.getLogin()));
			}
			return message;
		}
		catch (SQLException | NoDBconnectionException e)
		{
			LOGGER.error("Error", e);
			throw new RemoteException("SQL Exception: see TMS logs for more details");
		}
	}

	// Answers a password check for a login; nothing is caught here, so anything thrown by
	// verifyPassword reaches the caller unwrapped.
	public VerifyUserPasswordMessage handleVerifyUserPasswordMessage(VerifyUserPasswordMessage message) throws RemoteException
	{
		ServerUserInstancesManager usersMgr = ServerUserInstancesManager.getInstance();
		// The check runs on the password as received, before it is cleared on the next line, so
		// clearing it does not affect the result.
		message.setResult(usersMgr.verifyPassword(message.getLogin(), message.getPassword()));
		message.setPassword(""); // clear the password before sending the answer back
		return message;
	}

	// Replies with the server's configured lorratecName property as its address; no database is
	// touched.
	public GetRemoteTmsInformationMessage handleGetRemoteTmsInformationMessage(GetRemoteTmsInformationMessage message) throws RemoteException
	{
		message.setTmAdress(thisLorratecApplication.getProperties("lorratecName"));
		return message;
	}

	// Creates or updates a user instance and returns a new answer carrying the saved instance plus
	// its preferences and default preferences for the requested site. Before saving, a missing
	// group login is resolved from the group name.
	public SaveUserInfoAnswerMessage handleSaveUserInfoMessage(SaveUserInfoMessage message) throws RemoteException, UserLoginAlreadyUsedException,
			UnknownUserException, UnknownUserGroupException, InvalidUserLoginException
	{
		try
		{
			ServerUserInstancesManager usersMgr = ServerUserInstancesManager.getInstance();
			// Resolution runs only when the group login is null and a group name is given, so an
			// explicit group login is never overwritten. The first UserParam whose name equals the
			// group name wins, and its tm address, passed through getUserNameOfLogin, becomes the
			// group login.
			if ((message.getUserInstance().getGroupLogin() == null) && (message.getUserInstance().getGroupName() != null))
			{
				try
				{
					List<UserParam> usersParams = Users.getUsersParams();
					for (UserParam userParam : usersParams)
					{
						if (message.getUserInstance().getGroupName().equals(userParam.getName()))
						{
							message.getUserInstance().setGroupLogin(UserParam.getUserNameOfLogin(userParam.getTmAddress()));
							System_Out_Display.addSaveMsg("User " + message.getUserInstance().getLogin() + " use group login "
									+ userParam.getTmAddress() + " for group name " + userParam.getName());
							break;
						}
					}

				}
				catch (LorratecDBException e)
				{
					// A database error during the group lookup is only recorded; the save still
					// proceeds with the group login left null.
					System_Out_Display.addSaveError(e);
				}
			}
			UserInstance userInstance;
			// With deleteKeys set, two empty byte arrays are passed in place of keys; otherwise
			// the generateKeys flag is handed to the manager. Both paths pass true as the last
			// argument.
			if (message.isDeleteKeys())
				userInstance = usersMgr.saveUserInstance(message.getUserInstance(), message.getPassword(), new byte[0], new byte[0],
						message.getConnectedUser(), true);
			else
				userInstance = usersMgr.saveUserInstance(message.getUserInstance(), message.getPassword(), message.isGenerateKeys(), message
						.getConnectedUser(), true);
			// Preferences are read for the instance returned by the save, not the one in the
			// request, so the lookups use whatever the manager stored.
			return new SaveUserInfoAnswerMessage(userInstance, usersMgr.getUserPreferences(userInstance, message.getSite()), usersMgr
					.getUserDefaultPreferences(userInstance, message.getSite()));
		}
		catch (SQLException | NoDBconnectionException e)
		{
			LOGGER.error("Error", e);
			throw new RemoteException("SQL Exception: see TMS logs for more details");
		}
	}

	// Deletes the given properties, then builds a reply list that matches the request one-to-one
	// by index: for each deleted property it re-reads the property of the same name for its owner
	// and site.
	public DeleteUserPropertiesMessage handleDeleteUserPropertiesMessage(DeleteUserPropertiesMessage message) throws RemoteException
	{
		try
		{
			ServerUserPropertyManager propertyManager = ServerUserPropertyManager.getInstance();
			ServerUserInstancesManager userMgr = ServerUserInstancesManager.getInstance();
			// Deletion must happen before the re-reads below; reversing the order would return the
			// values that are about to be deleted.
			propertyManager.deleteUserProperties(message.getProperties(), message.getConnectedUser());
			List<UserProperty> deletedProperties = new ArrayList<UserProperty>();
			for (UserProperty userProperty : message.getProperties())
			{
				switch (userProperty.getOwner())
				{
					case USER:
						// return the (up to date) property of the user
						deletedProperties.add(propertyManager.getUserProperty(userMgr.getUserInstanceFromId(userProperty.getOwnerId()), userProperty
								.getName(), message.getSite()));
						break;
					case ROLE:
						// return the (up to date) property of the role
						deletedProperties.add(propertyManager.getRoleProperty(userMgr.getRole(userProperty.getOwnerId()), userProperty.getName(),
								message.getSite()));
						break;
					// Owners other than USER and ROLE still get a null entry so positions stay
					// aligned with the request, e.g. three inputs owned by USER, another owner and
					// ROLE give [property, null, property].
					default:
						deletedProperties.add(null);
						break;
				}
			}
			return new DeleteUserPropertiesMessage(deletedProperties);
		}
		catch (SQLException | NoDBconnectionException e)
		{
			LOGGER.error("Error", e);
			throw new RemoteException("SQL Exception: see TMS logs for more details");
		}
	}

	// Saves the properties and wraps the collection returned by the manager in a new message
	// rather than echoing the request.
	public SaveUserPropertiesMessage handleSaveUserPropertiesMessage(SaveUserPropertiesMessage message) throws RemoteException
	{
		try
		{
			ServerUserPropertyManager propertyManager = ServerUserPropertyManager.getInstance();
			return new SaveUserPropertiesMessage(propertyManager.saveUserProperties(message.getProperties(), message.getConnectedUser()));
		}
		catch (SQLException | NoDBconnectionException e)
		{
			LOGGER.error("Error", e);
			throw new RemoteException("SQL Exception: see TMS logs for more details");
		}
	}

	// Deletes a user instance by id on behalf of the connected user; nothing is returned to the
	// caller.
	public void handleDeleteUserInstanceMessage(DeleteUserInstanceMessage message) throws RemoteException
	{
		try
		{
			ServerUserInstancesManager usersMgr = ServerUserInstancesManager.getInstance();
			usersMgr.deleteUserInstance(message.getUserInstanceId(), message.getConnectedUser());
		}
		catch (SQLException | NoDBconnectionException e)
		{
			LOGGER.error("Error", e);
			throw new RemoteException("SQL Exception: see TMS logs for more details");
		}
	}

	// Changes only the status of the given user instance, on behalf of the connected user.
	public void handleModifyUserInstanceMessage(ModifyUserInstanceMessage message) throws RemoteException
	{
		try
		{
			ServerUserInstancesManager usersMgr = ServerUserInstancesManager.getInstance();
			usersMgr.changeUserStatus(message.getUserInstanceId(), message.getStatus(), message.getConnectedUser());
		}
		catch (SQLException | NoDBconnectionException e)
		{
			LOGGER.error("Error", e);
			throw new RemoteException("SQL Exception: see TMS logs for more details");
		}
	}

	// Collects one property per user listed in the request, all with the same property name,
	// keeping the request's user order. The site comes from the server's siteName property rather
	// than the request. Unlike most handlers, the RemoteException here carries the original
	// exception message.
	public GetUserPropertyListMessage handleGetUserPropertyListMessage (GetUserPropertyListMessage message) throws RemoteException
	{
		try
		{
		 ServerUserPropertyManager propertyManager = ServerUserPropertyManager.getInstance();
		 List<UserProperty> properties = new ArrayList<UserProperty>();
		 for (UserInstance user : message.getUserInstance())
		 {
			UserProperty userProperty = propertyManager.getUserProperty(user, message.getParameterName(), thisLorratecApplication.getProperties("siteName"));
			properties.add(userProperty);
		 }
		 message.setUserProperty(properties);
		 return message;
		}
		catch (SQLException | NoDBconnectionException e) {
			LOGGER.error("Error", e);
			throw new RemoteException(e.getMessage());
		}
	}
	
	// Same shape as the property list: one PresetData per requested user for the given category
	// and name, in request order, at the server's own site, with the original error message passed
	// on.
	public GetPresetListMessage handleGetPresetListMessage(GetPresetListMessage message) throws RemoteException
	{
		try
		{
		 ServerPresetDataManager presetyManager = ServerPresetDataManager.getInstance();
		 List<PresetData> presets = new ArrayList<PresetData>();
		 for (UserInstance user : message.getUserInstance())
		 {	
			PresetData preset = presetyManager.getPresetData(user, message.getPresetCategory(), message.getPresetName(), thisLorratecApplication.getProperties("siteName"));
			presets.add(preset);
		 }
		 message.setPresets(presets);
		 return message;
		}
		catch (SQLException | NoDBconnectionException e) {
			LOGGER.error("Error", e);
			throw new RemoteException(e.getMessage());
		}
	}
	
	// Returns the names of all known properties; errors carry the original message text.
	public GetUserPropertyNameListMessage handleGetUserPropertyNameListMessage(GetUserPropertyNameListMessage message) throws RemoteException
	{
		try
		{
		 ServerUserPropertyManager mgr = ServerUserPropertyManager.getInstance();
		 message.setProperties( (mgr.getAllPropertiesName()) );
		 return message;
		}
		catch (SQLException | NoDBconnectionException e) {
			LOGGER.error("Error", e);
			throw new RemoteException(e.getMessage());
		}
	}
	
	// Returns the role with its preferences for the request's site; the default preferences
	// attached are the general site defaults, not taken from the role.
	public Object handleGetCompleteRoleInfoMessage(GetCompleteRoleInfoMessage message) throws RemoteException
	{
		try
		{
			ServerUserInstancesManager usersMgr = ServerUserInstancesManager.getInstance();
			UserRole userRole = usersMgr.getRole(message.getRoleId());
			message.setUserRole(userRole);
			message.setPreferences(usersMgr.getRolePreferences(userRole, message.getSite()));
			message.setDefaultPreferences(usersMgr.getDefaultPreferences(message.getSite()));
			return message;
		}
		catch (SQLException | NoDBconnectionException e)
		{
			LOGGER.error("Error", e);
			throw new RemoteException("SQL Exception: see TMS logs for more details");
		}
	}

	// Answers with a fresh message holding only the site default preferences; the request object
	// is not reused.
	public Object handleGetDefaultPreferencesMessage(GetDefaultPreferencesMessage message) throws RemoteException
	{
		try
		{
			ServerUserInstancesManager usersMgr = ServerUserInstancesManager.getInstance();
			GetDefaultPreferencesMessage answer = new GetDefaultPreferencesMessage();
			answer.setPreferences(usersMgr.getDefaultPreferences(message.getSite()));
			return answer;
		}
		catch (SQLException | NoDBconnectionException e)
		{
			LOGGER.error("Error", e);
			throw new RemoteException("SQL Exception: see TMS logs for more details");
		}
	}

	// A role with a null or empty id is treated as new and created; any other id modifies the
	// existing role. The answer bundles the resulting role with role preferences and the site
	// defaults.
	public SaveRoleInfoAnswerMessage handleSaveUserRoleMessage(SaveUserRoleMessage message) throws UserGroupNameAlreadyUsedException,
			RemoteException
	{
		try
		{
			ServerUserInstancesManager usersMgr = ServerUserInstancesManager.getInstance();
			UserRole userRole = message.getUserRole();
			UserRole newUserRole;
			if ((userRole.getId() == null) || userRole.getId().isEmpty())
				newUserRole = usersMgr.saveNewUserRole(userRole, message.getConnectedUser());
			else
				newUserRole = usersMgr.modifyUserRole(userRole, message.getConnectedUser());

			SaveRoleInfoAnswerMessage answer = new SaveRoleInfoAnswerMessage(newUserRole, usersMgr.getRolePreferences(userRole, message.getSite()), usersMgr
					.getDefaultPreferences(message.getSite()));
			return answer;
		}
		catch (SQLException | NoDBconnectionException e)
		{
			LOGGER.error("Error", e);
			throw new RemoteException("SQL Exception: see TMS logs for more details");
		}
	}

	// Deletes the role carried in the message on behalf of the connected user.
	public void handleDeleteUserRoleMessage(DeleteUserRoleMessage message) throws RemoteException
	{
		try
		{
			ServerUserInstancesManager usersMgr = ServerUserInstancesManager.getInstance();
			UserRole userRole = message.getUserRole();
			usersMgr.deleteUserRole(userRole, message.getConnectedUser());
		}
		catch (SQLException | NoDBconnectionException e)
		{
			LOGGER.error("Error", e);
			throw new RemoteException("SQL Exception: see TMS logs for more details");
		}
	}

	// Saves a batch of presets and returns a new message holding the collection the manager
	// reports as modified.
	public Object handleSavePresetsMessage(SavePresetsMessage message) throws RemoteException
	{
		try
		{
			ServerPresetDataManager usersMgr = ServerPresetDataManager.getInstance();
			Collection<PresetData> modified = usersMgr.savePresetDataList(message.getPresets(), message.getConnectedUser());
			return new SavePresetsMessage(modified);
		}
		catch (SQLException | NoDBconnectionException e)
		{
			LOGGER.error("Error", e);
			throw new RemoteException("SQL Exception: see TMS logs for more details");
		}
	}

	// Deletes a batch of presets; the reply is null on success.
	public Object handleDeletePresetsMessage(DeletePresetsMessage message) throws RemoteException
	{
		try
		{
			ServerPresetDataManager usersMgr = ServerPresetDataManager.getInstance();
			usersMgr.deletePresetDataList(message.getPresets(), message.getConnectedUser());
			return null;
		}
		catch (SQLException | NoDBconnectionException e)
		{
			LOGGER.error("Error", e);
			throw new RemoteException("SQL Exception: see TMS logs for more details");
		}
	}

	// Answers with the users that can serve as groups, read through Users.getUsersParams rather
	// than the user-instances manager.
	public Object handleGetUserGroupsMessage(GetUserGroupsMessage message) throws RemoteException
	{
		try
		{
			List<UserParam> usersParams = Users.getUsersParams();

			// Only local users with a public key, or VIEW_ALL_DOCS, are valid groups
			Vector<UserParam> localUsers = VectorUtilities.collect(usersParams, new Condition<UserParam>() {
				@Override
				public boolean test(UserParam object)
				{
					// For example, a non-local user with a public key is rejected, a local one
					// without a key is rejected, and the entry named VIEW_ALL_DOCS passes whatever
					// its key or address.
					return (object.getPublicKey() != null && Users.isLocalUser(object.getTmAddress())) || "VIEW_ALL_DOCS".equals(object.getName());
				}
			});
			message.setUserParams(localUsers);
			return message;
		}
		catch (LorratecDBException e)
		{
			// Database and connection errors get distinct messages so the client can tell the two
			// apart.
			LOGGER.error("Error", e);
			throw new RemoteException("DB exception occurs : see TMS logs for more details");
		}
		catch (NoDBconnectionException e2)
		{
			LOGGER.error("Error", e2);
			throw new RemoteException("Connection problem : see TMS logs for more details");
		}
	}

	// Promotes properties and presets to the given owner; each part runs only when present in the
	// request, so a request carrying only presets skips the property manager. The promoted results
	// are stored back on the same message.
	public Object handlePromoteUserPreferencesMessage(PromoteUserPreferencesMessage message) throws RemoteException
	{
		try
		{
			ServerUserPropertyManager mgr = ServerUserPropertyManager.getInstance();
			if (message.getProperties() != null)
				message.setPromotedProperties(mgr.promoteUserProperties(message.getProperties(), message.getOwner(), message.getOwnerId(), message.getConnectedUser()));
			ServerPresetDataManager mgr2 = ServerPresetDataManager.getInstance();
			if (message.getPresets() != null)
				message.setPromotedPresetData(mgr2.promotePresetData(message.getPresets(), message.getOwner(), message.getOwnerId(), message.getConnectedUser()));
			return message;
		}
		catch (SQLException | NoDBconnectionException e)
		{
			LOGGER.error("Error", e);
			throw new RemoteException("SQL Exception: see TMS logs for more details");
		}
	}

	// Copies one owner's properties and then presets onto another owner, storing both updated
	// collections on the message that is returned.
	public Object handleUpdateUserPreferencesFromOtherOwnerMessage(UpdateUserPreferencesFromOtherOwnerMessage msg) throws RemoteException
	{

		try
		{
			ServerUserPropertyManager mgr = ServerUserPropertyManager.getInstance();

			msg.setUpdatedProperties(mgr.updateAllOwnerPropertiesWithOtherOwnerProperties(msg.getFromOwner(), msg.getFromOwnerId(), msg.getToOwner(), msg
					.getToOwnerId(), msg.getConnectedUser()));
			ServerPresetDataManager mgr2 = ServerPresetDataManager.getInstance();
			msg.setUpdatedPresets(mgr2.updateAllOwnerPresetsWithOtherOwnerPresets(msg.getFromOwner(), msg.getFromOwnerId(), msg.getToOwner(), msg
					.getToOwnerId(), msg.getConnectedUser()));
			return msg;
		}
		catch (SQLException | NoDBconnectionException e)
		{
			LOGGER.error("Error", e);
			throw new RemoteException("SQL Exception: see TMS logs for more details");
		}
	}

	// Returns the user's private key and serialized profile. Checked exceptions are not wrapped as
	// RemoteException here; only IOException is caught, recorded and rethrown unchanged.
	public GetUserInstancePrivateKeyAndProfileMessage handleGetUserInstancePrivateKeyAndProfileMessage(GetUserInstancePrivateKeyAndProfileMessage message)
			throws SQLException, NoDBconnectionException, UnknownUserException, IOException
	{

		try
		{
			ServerUserInstancesManager mgr = ServerUserInstancesManager.getInstance();
			// The key is fetched before the user lookup, so for an unknown id the key call still
			// runs before UnknownUserException is thrown.
			message.setPrivateKey(mgr.getPrivateKey(message.getUserInstanceId()));
			UserInstance user = mgr.getUserInstanceFromId(message.getUserInstanceId());
			if (user == null)
			{
				throw new UnknownUserException(message.getUserInstanceId());
			}
			else
			{
				profile userProfile = mgr.getProfile(user);
				byte[] bytes = userProfile.getBytes();
				message.setProfile(bytes);
			}

			return message;
		}
		catch (IOException e)
		{
			System_Out_Display.addSaveError(e);
			throw e;
		}
	}

	// Creates or updates a user group entry, only when the database interface is a LorratecSQL;
	// with any other interface the message is returned untouched and nothing is saved.
	public Object handleSaveUserGroupMessage(SaveUserGroupMessage msg) throws SQLException, NoDBconnectionException
	{
		LorratecDatabaseInterface dbInterface = ServerUserInstancesManager.getInstance().getDbInterface();
		if (dbInterface instanceof LorratecSQL)
		{
			try
			{
				UserParam userParam = msg.getUserParam();
				// The tm address is normalized against the server's lorratecName before either
				// create or modify, and the normalized UserParam is put back on the message so the
				// client sees the stored form.
				userParam.setTmAddress(UserParam.normalizeUserLoginName(userParam.getTmAddress(), thisLorratecApplication.getProperties("lorratecName")));
				if (msg.isCreate())
				{
					// placeholder public key for a user group
					userParam.setPublicKey(new byte[] { 0 });
					LorratecSqlHelper.addUser((LorratecSQL) dbInterface, userParam, false, msg.getConnectedUser());
				}
				else
				{
					((LorratecSQL) dbInterface).modifyUserAddressAndName(userParam, msg.getConnectedUser());
				}
				msg.setUserParam(userParam);
			}
			catch (LorratecDBException e)
			{
				// LorratecDBException is recorded and turned into a SQLException carrying only its
				// message, matching the declared throws clause.
				System_Out_Display.addSaveError(e);
				throw new SQLException(e.getMessage());
			}
		}
		return msg;
	}

	// Removes a group by its tm address, again only for a LorratecSQL interface; with other
	// interfaces this returns the request and does nothing.
	public Object handleDeleteUserGroupMessage(DeleteUserGroupMessage msg) throws NoDBconnectionException, SQLException
	{
		LorratecDatabaseInterface dbInterface = ServerUserInstancesManager.getInstance().getDbInterface();
		if (dbInterface instanceof LorratecSQL)
		{
			try
			{
				((LorratecSQL) dbInterface).removeUser(msg.getUserParam().getTmAddress(), msg.getConnectedUser());
			}
			catch (LorratecDBException e)
			{
				System_Out_Display.addSaveError(e);
				throw new SQLException(e.getMessage());
			}
		}
		return msg;
	}

	// Returns the connection properties of the LorratecSQL database; any other interface type is
	// reported as NoDBconnectionException, unlike the group handlers, which skip it without error.
	public Object handleGetDBPropertiesMessage(GetDBPropertiesMessage msg) throws NoDBconnectionException
	{
		 LorratecDatabaseInterface dbInterface = ServerUserInstancesManager.getInstance().getDbInterface();
		 if (dbInterface instanceof LorratecSQL)
		 {
			 LorratecSQL db = (LorratecSQL) dbInterface;
			 DatabaseConnectionProperties dbProps = db.getConnectionInfo();
			 msg.setDBProperties(dbProps);
		 }
		 else
			 throw new NoDBconnectionException("No database connection!");
		 return msg;
	}


	// Triggers a user database synchronization; no field of the message is read and nothing is
	// returned.
	public void handleSynchronizeMessage(SynchronizeMessage message) throws RemoteException
	{
		UserDBSynchronization.getInstance().synchronize();
	}

	// Exports one user's properties and presets for the server's site as a ZIP built in memory,
	// returning its bytes in the message.
	public Object handleExportUserPreferencesMessage(ExportUserPreferencesMessage message) throws IOException, SQLException, NoDBconnectionException
	{
		UserPreferences userPreferences = new UserPreferences();
		String siteName = thisLorratecApplication.getProperties("siteName");
		UserInstance userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(message.getUserLogin());
		ServerPresetDataManager presetDataManager = ServerPresetDataManager.getInstance();
		ServerUserPropertyManager propertyManager = ServerUserPropertyManager.getInstance();

		userPreferences.addProperties(propertyManager.getAllUserProperties(userInstance, siteName));
		userPreferences.addPresets(presetDataManager.getAllUserPresets(userInstance, siteName));

		//
		// Generate ZIP file as byte array stream
		//
		PresetManager.reloadPresetManagersFromFiles();
		// The preset managers are reloaded from files just before this, so the extension mapping
		// handed to the ZIP builder reflects the files as they are now.
		ZipUserPreferences zip = new ZipUserPreferences(userPreferences, PresetManager.getExtensionMapping());
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		zip.generateZip(os);
		message.setDatas(os.toByteArray());

		// Closing a ByteArrayOutputStream has no effect, so doing it after toByteArray loses
		// nothing.
		os.close();
		return message;
	}

	// Rebuilds preferences from the ZIP bytes in the message and stores them for the user at the
	// server's site, echoing the parsed preferences back.
	public Object handleImportUserPreferencesMessage(ImportUserPreferencesMessage message) throws IOException, SQLException, NoDBconnectionException,
			ConfigurationFileCommon.ParsingException
	{
		UserPreferences userPreferences = new UserPreferences();
		String siteName = thisLorratecApplication.getProperties("siteName");
		// The user is looked up by login before parsing and later handed to saveUserPreferences
		// together with a null final argument.
		UserInstance userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(message.getUserLogin());

		//
		// Generate UserPreferences object from ZIP stream
		//

		final UnzipUserPreferences unzip = new UnzipUserPreferences(new ByteArrayInputStream(message.getDatas()), siteName);
		// The UserPreferences created at the start is replaced here by the unzipped result.
		userPreferences = unzip.getUserPreferences();

		//
		// Store preferences in database
		//
		ServerUserInstancesManager.getInstance().saveUserPreferences(userInstance, userPreferences, siteName, null);
		message.setUserpreferences(userPreferences);

		return message;
	}
}
