/*
 * Imports user accounts with their properties and presets from profile, key and config files into
 * the database. Each public load method resets the collected state, asks for input through a file
 * chooser and then runs loadFromDirectory on a new thread. loadFromDirectory loads default presets
 * from a "presets" folder, then loads each user into the maps keyed by login. In whole-directory
 * mode it then promotes presets and properties shared by every user to DEFAULT, and those shared
 * by every user of a group to that ROLE. Last it saves the default presets and each user's
 * preferences.
 */
package lorratec.generic.userPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import lorratec.db.Correspondancies;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.LorratecSQL;
import lorratec.db.UserParam;
import lorratec.db.Users;
import lorratec.entity.tms.remoteService.userManagement.UserLoginAlreadyUsedException;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ClientPresetDataManager;
import lorratec.om.image.PresetManager;
import lorratec.profile.profile;
import lorratec.util.DefaultProgressModel;
import lorratec.util.FileUtilities;
import lorratec.util.ProgressModel;
import lorratec.util.ProgressModelManager;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;

/**
 * 
 * Call this class to load and save user properties and keys from a directory.
 *
 */
public class UserInstanceLoader {
	
	/**
	 * Presets read from the "presets" folder, all with owner DEFAULT and an empty owner id;
	 * extractDefaultPresets compares user presets against them and saveDefaultPresets stores them.
	 */
	private UserPreferences defaultPresets = null;
	/**
	 * Maps a group name (the login stored inside a profile) to the logins of the users loaded with
	 * it; promoteGroupPresets and promoteGroupProperties go through it.
	 */
	private Map<String, Set<String>> groupsUsers = new HashMap<String, Set<String>>();
	/**
	 * Every user that createUserInstance accepted, whether found in the database or newly saved;
	 * its keys decide which users are saved at the end of a run.
	 */
	private Map<String, UserInstance> allUserInstances = new HashMap<String, UserInstance>();	
	/**
	 * Holds an entry for every accepted user, even one with no presets or properties; its keys are
	 * the user list for promotion to DEFAULT.
	 */
	private Map<String, UserPreferences> allUserPreferences = new HashMap<String, UserPreferences>();
	/**
	 * Only users with a non-empty property collection get an entry, so promotion ignores users
	 * without properties instead of treating them as a mismatch.
	 */
	private Map<String, Collection<UserProperty>> allUserProperties = new HashMap<String, Collection<UserProperty>>();
	/**
	 * Only users with non-empty presets get an entry; promotePresets and getPresetDataOfAllUsers
	 * skip logins missing from this map.
	 */
	private Map<String, Map<String, PresetData.PresetDataList>> allUserPresets = new HashMap<String, Map<String,PresetData.PresetDataList>>();
	
	/**
	 * Chosen anew at the start of each loadFromDirectory run.
	 */
	private ProgressModel progressModel; 
	
	/**
	 * Used only to read the TMS address when checking whether a new user is an administrator.
	 */
	private final LorratecSQL lorratecSQL;
	
	/**
	 * Each call builds a separate loader, so loaders obtained this way share no collected state.
	 */
	public static UserInstanceLoader getInstance(LorratecDatabaseInterface lorratecSQL) {
		return new UserInstanceLoader(lorratecSQL);
	}
	
	private UserInstanceLoader (LorratecDatabaseInterface lorratecSQL) {
		// The cast fails if the interface given is not a LorratecSQL.
		this.lorratecSQL = (LorratecSQL)lorratecSQL;
	}
	
	
	/**
	 * Both public load methods call this first, so a run never mixes in users, groups or defaults
	 * from an earlier run of the same loader.
	 */
	private void init() {
		defaultPresets = null;
		groupsUsers.clear();
		allUserInstances.clear();
		allUserPreferences.clear();
		allUserProperties.clear();
		allUserPresets.clear();
	}
	
	/**
	 * True for a whole-directory import and false for chosen files; it controls both the removal
	 * of user presets equal to a default preset and the promotion of shared items.
	 */
	private boolean extractCommon = true;
	/**
	 * Returns at once when the dialog is cancelled; otherwise the import runs on its own thread,
	 * so this method returns before any user is loaded.
	 */
	public void loadAllUserPreferences() {
		init();
		extractCommon  = true;
		
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY );
		chooser.setDialogTitle("Please choose the directory containing the user keys and profiles");
		chooser.setMultiSelectionEnabled(false);
		if (chooser.showOpenDialog(thisLorratecApplication.getReferenceFrame())==JFileChooser.APPROVE_OPTION) {
			final File dir = chooser.getSelectedFile();
			if (dir == null) return;


			Runnable r = new Runnable() {

				@Override
				public void run() {
					// File.listFiles returns null when the path is not a readable directory;
					// loadFromDirectory treats null like an empty list.
					File[] filesProfile = dir.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							// The suffix match is case-sensitive, so a file ending in ".PROFILE"
							// is not imported.
							return name.endsWith(".profile");
						}			
					});

					loadFromDirectory(filesProfile);	
				}
			};

			new Thread(r, "UserInstanceLoader").start();
		}
	}
	
	
	/**
	 * Lets the user pick individual profiles; since extractCommon is false, each user keeps all
	 * its presets and properties and nothing is promoted.
	 */
	public void loadSomeUserPreferences() {
		init();
		extractCommon  = false;

		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY );
		chooser.setFileFilter(new FileFilter() {
			
			@Override
			public boolean accept(File f) {
				// Directories are accepted so that the chooser can navigate into them.
				return  f.isDirectory () ||  f.getName().endsWith(".profile");
			}

			@Override
			public String getDescription() {
				return "User profiles";
			}
		});
		chooser.setDialogTitle("Please choose the .profile files of the users");
		chooser.setMultiSelectionEnabled(true);
		if (chooser.showOpenDialog(thisLorratecApplication.getReferenceFrame())==JFileChooser.APPROVE_OPTION) {
			// The selected profiles may come from different directories; each user's key and
			// config are looked up beside its own profile.
			final File[] users = chooser.getSelectedFiles();

			Runnable r = new Runnable() {

				@Override
				public void run() {
					loadFromDirectory(users);
				}
			};
			
			new Thread(r, "UserInstanceLoader").start();
		}
	}

	
	
	/**
	 * Returns false when there is nothing to import or when saving a user fails; a user that fails
	 * to load does not stop the run.
	 */
	private boolean loadFromDirectory(File[] filesProfile) {
		if (filesProfile == null || filesProfile.length == 0) {
			System_Out_Display.addSaveMsg("UserInstanceLoader.loadFromDirectory: nothing to import");
			return false;
		}
		ProgressModelManager progressModelManager = thisLorratecApplication.getProgressModelManager();
		// progressModel is taken from the manager when one exists; without one, a local model
		// that nobody displays is used.
		if (progressModelManager != null) {
			ProgressModelManager.ProgressModelObject progressModelObject = progressModelManager.getProgressModelMap().get("UserInstanceLoader");
			if (progressModelObject != null) {
				progressModel = progressModelObject.getProgressModel();
			} else {
				progressModel = new DefaultProgressModel();
				progressModelManager.addProgressModel("UserInstanceLoader", progressModel, "User instance loader");
			}
		} else {
			progressModel = new DefaultProgressModel();
		}
		
		progressModel.setMessage("Loading default presets");
		// Defaults come only from the folder beside the first file. For example, with
		// /data/users/a.profile first, they are read from /data/users/presets, even when other
		// chosen profiles sit elsewhere.
		loadDefaultPresets(filesProfile[0].getParentFile());
		
		progressModel.setMessage("Loading users");
		progressModel.setMinimum(0);
		progressModel.setMaximum(filesProfile.length);
		progressModel.setValue(0);
		for (File fileProfile : filesProfile) {
			// The value is raised before each user loads, so it reaches the maximum (the number of
			// files) as the last user starts.
			progressModel.setValue(progressModel.getValue()+1);
			
			// A false result only means that user is absent from the maps, so it is neither
			// promoted nor saved.
			loadUser(fileProfile);		
		}
		if (extractCommon) {
			progressModel.setMessage("Extracting common presets");
			// DEFAULT promotion runs before group promotion and removes the promoted items from
			// every user, so groups only get what is left. For example, with a and b in group G1
			// and c in G2, X=1 held by all three goes to DEFAULT, and Y=2 held by a and b goes to
			// ROLE G1.
			promotePresets(new ArrayList<String>(allUserPreferences.keySet()),  UserProperty.UserPropertyOwner.DEFAULT, "");
			promoteGroupPresets();
			progressModel.setMessage("Extracting common properties");
			promoteProperties(new ArrayList<String>(allUserPreferences.keySet()), UserProperty.UserPropertyOwner.DEFAULT, "");
			promoteGroupProperties();
		}
		
		progressModel.setMessage("Saving default presets");
		// Runs after promotion and extraction, which only remove presets from users and never
		// touch the defaults.
		saveDefaultPresets();
		
		progressModel.setMessage("Saving users");
		Set<String> logins = allUserInstances.keySet();
		progressModel.setMinimum(0);
		progressModel.setMaximum(logins.size());
		progressModel.setValue(0);
		// The first database error returns false, so the users after it in the key set are not
		// saved.
		for (String login : logins) {
			progressModel.setValue(progressModel.getValue()+1);
			try {
				System_Out_Display.addSaveMsg("UserInstanceLoader.loadUser: saving user " + login);
				ServerUserInstancesManager.getInstance().saveUserPreferences(allUserInstances.get(login), allUserPreferences.get(login), "", null);
			} catch (SQLException e) {
				System_Out_Display.addSaveError(e);
				return false;
			} catch (NoDBconnectionException e) {
				System_Out_Display.addSaveError(e);
				return false;
			}
		}
		progressModel.setMessage("Done");
		return true;
	}
	
	
	/**
	 * A failure to read roles for one group is logged and the loop goes on with the next group.
	 */
	private void promoteGroupPresets() {
		Set<String> groups = groupsUsers.keySet();
		for (String group : groups) {
			System_Out_Display.addSaveMsg("UserInstanceLoader: promoting presets to ROLE " + group);
			Set<String> users = groupsUsers.get(group);
			
			try {
				// getUserRole returns null when no role has the name; the group is then skipped.
				UserRole userRole = getUserRole(group);
				if (userRole == null) continue;
				promotePresets(new ArrayList<String>(users), UserProperty.UserPropertyOwner.ROLE, userRole.getId());
			} catch (SQLException  | NoDBconnectionException  e) {
				System_Out_Display.addSaveError(e);
			}
		}
	}


	/**
	 * The reference is the first listed user that has presets (order follows the HashSet of a
	 * group), and only its categories are examined. A preset moves when every user with presets
	 * holds one of equal name and equal properties in that category; it is saved once under the
	 * given owner and removed from each of those users.
	 */
	private void promotePresets(List<String> users, UserProperty.UserPropertyOwner owner, String ownerId) {
		Map<String, PresetData.PresetDataList> firstUserPresets = null;
		int i = 0;
		while (firstUserPresets == null && i < users.size()) {
			String firstUser = users.get(i++);
			firstUserPresets = allUserPresets.get(firstUser);
		}
		// No listed user has presets, so there is nothing to compare.
		if (firstUserPresets == null) return;
		
		Set<String> categories = firstUserPresets.keySet();
		for (String cat : categories) {
			List<PresetData> toMove = new ArrayList<PresetData>();
			
			// get the list of presets of the current category for the first user
			List<PresetData> presetsOfCatForFirstUser = firstUserPresets.get(cat).getPresets();

			// get the list of presets of the current category of all users
			List<List<PresetData>> presetsOfCatForAllUsers = getPresetDataOfAllUsers(users, cat);
			
			for (final PresetData presetDataForFirstUser : presetsOfCatForFirstUser) {
				boolean sameForAllUsers = true;
				for (List<PresetData> presetsOfOtherUser : presetsOfCatForAllUsers) {
					final PresetData same = IterableUtils.find(presetsOfOtherUser, new Predicate<PresetData>() {

						@Override
						public boolean evaluate(PresetData object) {
							return object.getName().equals(presetDataForFirstUser.getName())
									&& object.getProperties().equals(presetDataForFirstUser.getProperties());
						}
						
					});					
					
					if (same == null) {
						// there is no same preset
						sameForAllUsers = false;
						break;
					}
				} // for (List<PresetData> presetsOfOtherUser : presetsOfCatForAllUsers)
				
				if (sameForAllUsers) {
					// the preset exists for all users
					toMove.add(presetDataForFirstUser);
				}
			} // for (PresetData presetDataForFirstUser : presetsOfCatForFirstUser)

			for (PresetData presetData : toMove) {
				try {
					// The copy carries the new owner, while the user-owned originals stay in each
					// list until the removal below.
					PresetData presetDataToMove = presetData.copy();
					presetDataToMove.setOwner(owner);
					presetDataToMove.setOwnerId(ownerId);
					checkSite(presetDataToMove);
					ServerPresetDataManager.getInstance().savePresetData(presetDataToMove, null);
					
					// now remove the preset for all users
					for (String user : users) {
						Map<String, PresetData.PresetDataList> userPresets = allUserPresets.get(user);
						if (userPresets == null) continue;
						// A preset is moved only when every user with presets has it, so this
						// user has this category.
						PresetData.PresetDataList presetDataList = userPresets.get(cat);
						
			
						final PresetData same = IterableUtils.find(presetDataList.getPresets(), new Predicate<PresetData>() {

							@Override
							public boolean evaluate(PresetData object) {
								return object.getName().equals(presetDataToMove.getName())
										&& object.getProperties().equals(presetDataToMove.getProperties());
							}
							
						});						

						if (same != null) {
							presetDataList.removePreset(same);
						}
					}
				} catch (SQLException | NoDBconnectionException e) {
					// When the save fails, the removal is skipped, so each user keeps the preset
					// and the next preset is still tried.
					System_Out_Display.addSaveError(e);
				}
			}			
		}
	}
	
	/**
	 * An empty or null site is filled from the "siteName" application property; if it is still
	 * null, the site becomes an empty string, so it is never null afterwards.
	 */
	private static void checkSite(PresetData preset) {
		String site = thisLorratecApplication.getProperties("siteName");
		if (preset.getSite() == null || preset.getSite().isEmpty()) {
			ServerPresetDataManager.getInstance().setLocalSite(preset, site);
		}
		
		if (preset.getSite() == null) {
			preset.setSite("");
		}
	}




	private void promoteGroupProperties() {
		Set<String> groups = groupsUsers.keySet();
		for (String group : groups) {
			System_Out_Display.addSaveMsg("UserInstanceLoader: promoting properties to ROLE " + group);
			Set<String> users = groupsUsers.get(group);
			
			try {
				UserRole userRole = getUserRole(group);
				if (userRole == null) continue;
				promoteProperties(new ArrayList<String>(users), UserProperty.UserPropertyOwner.ROLE, userRole.getId());
			} catch (SQLException | NoDBconnectionException  e) {
				System_Out_Display.addSaveError(e);
			}
		}
	}


	/**
	 * Works like promotePresets, but over one flat collection and matching on name and value. For
	 * example, if every user with properties has "lang"="fr", that property is saved once with the
	 * new owner and each of those users loses its "lang" entry.
	 */
	private void promoteProperties(List<String> users, UserProperty.UserPropertyOwner owner, String ownerId) {
		Collection<UserProperty> firstUserProperties = null;
		int i = 0;
		while (firstUserProperties == null && i < users.size()) {
			String firstUser = users.get(i++);
			firstUserProperties = allUserProperties.get(firstUser);
		}
		if (firstUserProperties == null) return;
		
		List<UserProperty> toMove = new ArrayList<UserProperty>();
		for (final UserProperty propertyForFirstUser : firstUserProperties) {
			boolean sameForAllUsers = true;
			for (String user : users) {
				Collection<UserProperty> propertiesOfOtherUser = allUserProperties.get(user);
				// Users without properties neither match nor block a promotion.
				if (propertiesOfOtherUser == null) continue;
				
				final UserProperty same = IterableUtils.find(propertiesOfOtherUser, new Predicate<UserProperty>() {

					@Override
					public boolean evaluate(UserProperty object) {
						return object.getName().equals(propertyForFirstUser.getName())
								&& object.getValue().equals(propertyForFirstUser.getValue());
					}
					
				});
				
				if (same == null) {
					sameForAllUsers = false;
					break;
				}
			}
			if (sameForAllUsers) {
				toMove.add(propertyForFirstUser);
			}
		}
		
		for (UserProperty property : toMove) {
			try {
				UserProperty propertyToMove = property.copy();
				propertyToMove.setOwner(owner);
				propertyToMove.setOwnerId(ownerId);
				checkSite(propertyToMove);
				ServerUserPropertyManager.getInstance().saveUserProperty(propertyToMove, null);
				// The removal matches names ignoring case and looks at every user in the list, not
				// only those that matched.
				for (String user : users) {
					Collection<UserProperty> properties = allUserProperties.get(user);
					if (properties == null) continue;
					UserProperty toRemove = null;
					for (UserProperty prop : properties) {
						// No break, so when several names match, the last one in iteration order
						// is removed.
						if (prop.getName().equalsIgnoreCase(propertyToMove.getName())) toRemove = prop;
					}
					if (toRemove != null) properties.remove(toRemove);
				}
			} catch (SQLException | NoDBconnectionException  e) {
				System_Out_Display.addSaveError(e);
			}
		}
	}


	/**
	 * Same site rule as the preset overload: fill from "siteName" when empty, then replace a
	 * remaining null with an empty string.
	 */
	private void checkSite(UserProperty prop) {
		String site = thisLorratecApplication.getProperties("siteName");
		if (prop.getSite() == null || prop.getSite().isEmpty()) {
			ServerUserPropertyManager.getInstance().setLocalSite(prop, site);
		}
		
		if (prop.getSite() == null) {
			prop.setSite("");
		}
	}


	/**
	 * Collects each user's presets of one category and skips users without presets. A user who has
	 * presets but none in this category gives an empty list.
	 */
	private List<List<PresetData>> getPresetDataOfAllUsers(List<String> users, String cat) {
		List<List<PresetData>> result = new ArrayList<List<PresetData>>();
		for (String user : users) {
			Map<String, PresetData.PresetDataList> userPresets = allUserPresets.get(user);
			if (userPresets == null) continue;

			PresetData.PresetDataList presetDataList = userPresets.get(cat);
			result.add(presetDataList == null ? new ArrayList<PresetData>() : presetDataList.getPresets());
		}
		return result;
	}
	
	
	/**
	 * Always returns true; if the "presets" folder is missing, loadPresets logs it and the
	 * defaults stay empty, so extraction removes nothing.
	 */
	private boolean loadDefaultPresets(File dir) {
		defaultPresets = new UserPreferences();
		loadPresets(defaultPresets, new File(dir, "presets"));
		Map<String, PresetData.PresetDataList> presets = defaultPresets.getPresets();
		Set<String> categories = presets.keySet();
		for (String cat : categories) {
			PresetData.PresetDataList presetDataList = presets.get(cat);
			Collection<PresetData> presetsForCat = presetDataList.getPresets();
			for (PresetData presetData : presetsForCat) {
				presetData.setOwner(UserProperty.UserPropertyOwner.DEFAULT);
				presetData.setOwnerId("");
			}
		}

		return true;
	}
	
	
	/**
	 * Stops at the first database error and returns false, leaving the remaining defaults unsaved.
	 */
	private boolean saveDefaultPresets() {
		Map<String, PresetData.PresetDataList> presets = defaultPresets.getPresets();
		Set<String> categories = presets.keySet();
		for (String cat : categories) {
			PresetData.PresetDataList presetDataList = presets.get(cat);
			try {
				List<PresetData> presetsOfCat = presetDataList.getPresets();
				for (PresetData preset : presetsOfCat) {
					checkSite(preset);
					ServerPresetDataManager.getInstance().savePresetData(preset, null);
				}
			} catch (NoDBconnectionException e) {
				System_Out_Display.addSaveError(e);
				return false;
			} catch (SQLException e) {
				System_Out_Display.addSaveError(e);
				return false;
			}
		}
		return true;
	}


	/**
	 * The login comes from the profile file name through getBaseFileName, and the key must be a
	 * file named login plus ".key" in the same directory; without it the user is skipped.
	 */
	private boolean loadUser(File fileProfile) {
		File dir = fileProfile.getParentFile();
		String login = FileUtilities.getBaseFileName(fileProfile); 
		System_Out_Display.addSaveMsg("UserInstanceLoader.loadUser: loading user " + login);
		File fileKey = new File(dir, login + ".key");
		byte[] keyBytes;
		try {
			keyBytes = FileUtilities.getBytes(fileKey);
		} catch (FileNotFoundException e) {
			System_Out_Display.addSaveError("Profile " + fileProfile.getName() + " has no key --> it will not be loaded");
			return false;
		} catch (IOException e) {
			System_Out_Display.addSaveError(e, "Error loading key for profile " + fileProfile.getName() + " --> it will not be loaded");
			return false;
		}
		// The public key read from the profile is stored together with the key file bytes when a
		// new user is created.
		profile userProfile = profile.readFromSpecificFile(fileProfile.getAbsolutePath());
		byte[] profileBytes = userProfile.getPublicKey();
		
		// check if the user exists
		return createUserInstance(dir, login, userProfile, profileBytes, keyBytes);
	}


	/**
	 * The group is the login stored inside the profile, not the file-derived login. A user already
	 * in the database is reused unchanged (roles, name and keys are not updated), but its
	 * preferences are still loaded and collected.
	 */
	private boolean createUserInstance(File dir, String login, profile userProfile, byte[] profileBytes, byte[] keyBytes) {
		String groupName = userProfile.getLogin();
		try {
			UserPreferences userPreferences = loadUserPreferences(dir, login);
			ServerUserInstancesManager manager = ServerUserInstancesManager.getInstance();

			UserInstance userInstance = manager.getUserInstanceFromLogin(login);	
			if (userInstance == null) {
				try {
					// The empty id marks an instance not yet stored; saveUserInstance below
					// returns the stored one.
					userInstance = new UserInstance("", groupName, login, UserInstance.UserInstanceStatus.Active, UserInstance.TMHomeUserStatus.NotAllowed, true);
				} catch (UserInstance.InvalidUserLogin e) {
					System_Out_Display.addSaveError(e);
					return false;
				}
				// check if group exists
				UserRole userRole = getUserRole(groupName);
				
				// if not, then create
				if (userRole == null) {
					userRole = manager.saveNewUserRole(
							new UserRole("", groupName, "Role for " + groupName + " users", 
									true, false), null);
				}

				List<UserRole> roles = VectorUtilities.newVector(userRole);
				try {
					// If the parameters cannot be read, the error is logged and the user keeps
					// only its group role.
					String tmAddress = UserParam.normalizeUserLoginName(groupName, lorratecSQL.getTmsAddress());
					boolean isAdmin = Users.getUserParams(tmAddress).getSkillLevelAdmin() == Correspondancies.getIFromSkillLevelAdmin("Admin");
					if (isAdmin) {
						// if the user is ADMIN then we link it to the VIEW_ALL_DOCS group and to the appropriate roles 
						roles.add(manager.getRole(UserRole.PredefinedRole.DeleteInDbRole.getId()));
						roles.add(manager.getRole(UserRole.PredefinedRole.ReportStatusAdministrator.getId()));
						roles.add(manager.getRole(UserRole.PredefinedRole.PublicLabelAdministrator.getId()));
						userInstance.setGroupLogin("VIEW_ALL_DOCS");
					}
				} catch (IllegalArgumentException | LorratecDBException e) {
					System_Out_Display.addSaveError(e);
				}
				userInstance.setRoles(roles);

				// The user's display name is taken from the "defaultReportDoctor" property when
				// that property is present.
				UserProperty nameProp = userPreferences.getProperty("defaultReportDoctor");
				if (nameProp != null) {
					userInstance.setName(nameProp.getValue());
				}
				userInstance = manager.saveUserInstance(userInstance, null, keyBytes, profileBytes, null, false);
			}

			allUserInstances.put(login, userInstance);
			allUserPreferences.put(login, userPreferences);
			
			// Only non-empty presets and properties take part in promotion; the preferences are
			// stored either way for saving.
			if (!userPreferences.isEmptyPresets()) allUserPresets.put(login, userPreferences.getPresets());
			if (!userPreferences.isEmptyProperties()) allUserProperties.put(login, userPreferences.getProperties());
			// Existing users are also recorded under their group, so they take part in group
			// promotion.
			Set<String> usersOfGroup = groupsUsers.get(groupName);
			if (usersOfGroup == null) {
				usersOfGroup = new HashSet<String>();
				groupsUsers.put(groupName, usersOfGroup);
			}
			usersOfGroup.add(login);

			return true;
		} catch (UserLoginAlreadyUsedException e) {
			System_Out_Display.addSaveError(e);
			return false;
		} catch (SQLException e) {
			System_Out_Display.addSaveError(e);
			return false;
		} catch (NoDBconnectionException e) {
			System_Out_Display.addSaveError(e);
			return false;

		}
	}


	/**
	 * Reads all roles on every call and compares names ignoring case; returns null when no role
	 * matches.
	 */
	private UserRole getUserRole(final String groupName) throws SQLException, NoDBconnectionException {
		List<UserRole> userRoles = ServerUserInstancesManager.getInstance().getAllUserRoles();
		UserRole userRole = IterableUtils.find(userRoles, new Predicate<UserRole>() {

			@Override
			public boolean evaluate(UserRole object) {
				return object.getName().equalsIgnoreCase(groupName);
			}
			
		});
		return userRole;
	}


	/**
	 * The preset folder is userPresetPath, or localPresetPath when that is empty. When both are
	 * empty, or the config file could not be read, the preferences hold properties only.
	 */
	private UserPreferences loadUserPreferences(File dir, String login) {
		UserPreferences prefs = new UserPreferences();
		
		LorratecProperties properties = loadUserProperties(dir, login, prefs);
		if (properties != null) {
			String userPath = properties.getProperty("userPresetPath");
			if (userPath == null || userPath.isEmpty()) {
				userPath = properties.getProperty("localPresetPath");		
			} 
			if (userPath != null && !userPath.isEmpty()) {
				loadPresets(prefs, new File(userPath));
				
				if (extractCommon) extractDefaultPresets(prefs);
			}
		}

		return prefs;
	}
	

	/**
	 * Returns empty properties when the config file is absent and null when reading it fails. Each
	 * entry becomes a USER-owned property with an empty id.
	 */
	private LorratecProperties loadUserProperties(File dir, String login, UserPreferences prefs) {
		LorratecProperties properties = new LorratecProperties();
		String filePropertiesName = login + ".user.lorratec.cfg";
		if (!new File(dir, filePropertiesName).exists()) return properties;
		try {
			properties.includeThisFile(filePropertiesName, dir.getAbsolutePath(), true, "=");
		} catch (IOException e) {
			System_Out_Display.addSaveError(e, "Could not load user properties file for " + login);
			return null;
		}
		Set<String> propertyNames = properties.getAllPropertyNames();
		for (String propertyName : propertyNames) {
			UserProperty userProperty = new UserProperty("", propertyName, properties.getProperty(propertyName), properties.getPropertyComment(propertyName), 
					UserProperty.UserPropertyOwner.USER, "" , thisLorratecApplication.class.getSimpleName() , "");
			checkSite(userProperty);
			prefs.getProperties().add(userProperty);
		}
		return properties;
	}
	
	/**
	 * Loads the preset managers from the path, transfers their presets into prefs and then cleans
	 * each manager. Every resulting preset gets the site rule.
	 */
	private  static void loadPresets(UserPreferences prefs, File path) {
		if (!path.exists()) {
			System_Out_Display.addSaveError("Preset path not found: no presets will be imported. " + path.getAbsolutePath());
			return;
		}
		PresetManager.loadPresetManagersFromFiles(path);
		
		List<PresetManager> managers = ClientPresetDataManager.getInstance().saveIntoUserPreferences(prefs, true);
		// clean empties the shared list of managers that saveIntoUserPreferences returned, so this
		// goes through a copy of it.
		for (PresetManager presetManager : new ArrayList<PresetManager>(managers)) {
			presetManager.clean();
		}
		
		for (PresetData.PresetDataList presetDataList : prefs.getPresets().values()) {
			List<PresetData> presets = presetDataList.getPresets();
			for (PresetData presetData : presets) {
				checkSite(presetData);
			}
		}

	}
	
	/**
	 * Drops each user preset whose name and properties equal a default preset of the same
	 * category; categories without defaults are left alone. For example, a user's "Bone" preset
	 * equal to the default "Bone" is removed and comes back only through the saved default.
	 */
	private void extractDefaultPresets(final UserPreferences prefs) {
		Map<String, PresetData.PresetDataList> presets = prefs.getPresets();
		Set<String> categories = presets.keySet();
		for (String cat : categories) {
			List<PresetData> presetsOfCat = presets.get(cat).getPresets();
			for (final PresetData presetData : new ArrayList<PresetData>(presetsOfCat)) {
				PresetData.PresetDataList defaultPresetsOfCat = 
						defaultPresets.getPresets().get(cat);
				if (defaultPresetsOfCat != null) {
					final PresetData same = IterableUtils.find(defaultPresetsOfCat.getPresets(), new Predicate<PresetData>() {

						@Override
						public boolean evaluate(PresetData object) {
							return object.getName().equals(presetData.getName())
									&& object.getProperties().equals(presetData.getProperties());
						}
					});

					// The loop runs over a copy, so removing from the user's list does not affect
					// the iteration.
					if (same != null) {
						prefs.getPresets().get(cat).removePreset(presetData);
					}

				}
			}
		}
	}

}
