/*
 * Reads and writes presets in the SQL `preset` table, where each row belongs to a default, role or
 * user owner and may be tied to one site. Reads build SQL with MessageFormat and Quote, then map
 * the rows to PresetData in getPresetDataFromSqlCommand, which also closes the statement. Writes
 * end in savePresetData(preset, connectedUser), an insert-or-update on the row, while deletes are
 * soft and set deleted to the current time. The single shared instance holds the database
 * interface and a site condition, and both are set only by initialize. Access-log and audit
 * failures are logged and never stop a write.
 */
package lorratec.generic.userPreferences;

import static lorratec.db.util_2.Quote;
import static lorratec.util.StringUtilities.concatenateStrings;
import static lorratec.util.VectorUtilities.collect;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.core.utils.ObjectDifferencesUtils;
import com.lorratec.log.factory.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.PresetData.PresetDataList;
import lorratec.generic.userPreferences.UserProperty.UserPropertyOwner;
import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;
import lorratec.util.Operation;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;

public final class ServerPresetDataManager {

	private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private static ServerPresetDataManager instance = new ServerPresetDataManager();

	/**
	 * Single shared instance; initialize must run before any query, because until then lorratecSQL
	 * is null and sitePresetCondition is unset.
	 */
	public static ServerPresetDataManager getInstance() {
		return instance;
	}

	/**
	 * Database interface used by every query and update; it stays null until initialize is called.
	 */
	private LorratecDatabaseInterface lorratecSQL;

	public void initialize(LorratecDatabaseInterface lorratecSQL) {
		this.lorratecSQL = lorratecSQL;
		// This condition is read once per initialize call, so a later change to the property is
		// only seen when initialize runs again.
		sitePresetCondition = thisLorratecApplication.getProperties("sitePresetCondition");
	}

	private ServerPresetDataManager() { }

	/**
	 * Returns every live preset of one owner. checkSite normalizes the site first. With a site,
	 * the query unions that site's rows with the rows of 'ALL SITES' or a blank site whose
	 * category+name is not already present for the site, so a site row hides the global row of the
	 * same key. Example: rows A@X, A@ALL SITES and B@ALL SITES give A@X and B@ALL SITES for site
	 * X. With a null site, all sites are returned.
	 */
	Set<PresetData> getPresets(UserPropertyOwner type, String owner, String typeDescription, String site) throws SQLException, NoDBconnectionException {
		site = ServerUserInstancesManager.getInstance().checkSite(site);
		String sqlFormat = "SELECT * FROM `preset` WHERE type= {0} and owner= {1} and deleted=0";
		if (site != null) {
			// MessageFormat turns each doubled quote into one, so the SQL receives 'ALL SITES' and
			// ''.
			sqlFormat = "SELECT * FROM `preset` WHERE type={0} and owner={1} and deleted=0 and (site={2}) "
					+ "UNION "
					+ "SELECT * FROM `preset` WHERE type={0} and owner={1} and deleted=0 and (site =  ''ALL SITES'' or site ='''') AND concat(category,name) NOT IN "
					+ "(SELECT concat(category,name) FROM `preset` WHERE type={0} and owner={1} and deleted=0 and (site={2}));";
		}
		// Quote(site) is passed even when the format has no {2}, because MessageFormat ignores
		// unused arguments.
		String sqlCommand = MessageFormat.format(sqlFormat, type.ordinal(), Quote(owner), Quote(site));
		try {
			return getPresetDataFromSqlCommand(sqlCommand, typeDescription);
		} catch (SQLException | NoDBconnectionException sqle) {
			// The failure is logged with its owner and then rethrown unchanged.
			LOGGER.error("Impossible to find properties for " + type + " " + owner, sqle);
			throw sqle;
		}
	}

	/**
	 * Same site shadowing as getPresets, limited to one category, so the shadowing compares name
	 * only.
	 */
	private Set<PresetData> getPresetDataList(UserPropertyOwner type, String ownerId, String category, String typeDescription, String site) throws SQLException, NoDBconnectionException {
		site = ServerUserInstancesManager.getInstance().checkSite(site);
		String sqlFormat = "SELECT * FROM `preset` WHERE type= {0} and owner= {1} and category = {2} and deleted=0";
		if (site != null) {
			sqlFormat = "SELECT * from (SELECT * FROM `preset` WHERE type= {0} and owner= {1} and category = {2} and deleted=0 and (site={3})) MySite "
					+ "UNION "
					+ "SELECT * FROM (SELECT * FROM `preset` WHERE type= {0} and owner= {1} and category = {2} and deleted=0 and (site =  ''ALL SITES'' or site ='''')) AllSites "
					+ "WHERE name NOT IN (SELECT name FROM `preset` WHERE type= {0} and owner= {1} and category = {2} and deleted=0 and (site={3}));";
		}
		String sqlCommand = MessageFormat.format(sqlFormat, type.ordinal(), Quote(ownerId), Quote(category), Quote(site));
		try {
			return getPresetDataFromSqlCommand(sqlCommand, typeDescription);
		} catch (SQLException | NoDBconnectionException sqle) {
			LOGGER.error("Impossible to find presets for " + type + " " + ownerId + category, sqle);
			throw sqle;
		}
	}

	/**
	 * The type column holds an ordinal that indexes UserPropertyOwner.values(), so the enum order
	 * must match the stored numbers, and a number outside the range throws. Rows go into a
	 * HashSet, so their order is lost and rows that PresetData treats as equal collapse into one.
	 * The finally block closes the statement on success and on error.
	 */
	private Set<PresetData> getPresetDataFromSqlCommand(String sqlCommand, String typeDescription) throws SQLException, NoDBconnectionException {
		ResultSet rs = lorratecSQL.executeQuery(sqlCommand);
		try {
			Set<PresetData> presets = new HashSet<>();
			while (rs.next()) {
				String id = rs.getString("uid");
				String name = rs.getString("name");
				String properties = rs.getString("properties");
				String category = rs.getString("category");
				String site = rs.getString("site");
				UserPropertyOwner type = UserPropertyOwner.values()[rs.getInt("type")];
				String owner = rs.getString("owner");
				PresetData result = new PresetData(type, owner, typeDescription, id, name, category, properties, site);
				presets.add(result);
			}
			return presets;
		} finally {
			ServerUserInstancesManager.closeStatementFromRS(rs);
		}
	}

	/**
	 * Layers presets into one UserPreferences: defaults first, then the roles in the reverse of
	 * getRoles order, so the first role is added last, and the user's own presets at the end.
	 */
	public Collection<PresetDataList> getAllUserPresets(UserInstance user, String site) throws SQLException, NoDBconnectionException {
		UserPreferences userPreferences = new UserPreferences();
		userPreferences.addPresets(getDefaultPresets(site));

		List<UserRole> roles = new ArrayList<>(user.getRoles());
		Collections.reverse(roles);
		for (UserRole role : roles) {
			userPreferences.addPresets(getPresets(UserPropertyOwner.ROLE, role.getId(), "Role " + role.getName(), site));
		}
		userPreferences.addPresets(getPresets(UserPropertyOwner.USER, user.getId(), "User " + user.getLogin(), site));
		return userPreferences.getPresets().values();
	}

	/**
	 * A null role skips every query and returns whatever an empty UserPreferences holds.
	 */
	public Collection<PresetDataList> getAllRolePresets(UserRole userRole, String site) throws SQLException, NoDBconnectionException {
		UserPreferences userPreferences = new UserPreferences();
		if (userRole != null) {
			userPreferences.addPresets(getDefaultPresets(site));
			userPreferences.addPresets(getPresets(UserPropertyOwner.ROLE, userRole.getId(), "Role " + userRole.getName(), site));
		}
		return userPreferences.getPresets().values();
	}

	public boolean deletePresetData(UserInstance user, PresetData preset, UserInstance connectedUser) throws SQLException, NoDBconnectionException {
		// Matches only a live USER-owned row with this owner and uid. GREATEST(NOW(), previous+1s)
		// makes lastModifDate move forward even when the clock has not advanced since the last
		// change.
		String sqlMessage = "UPDATE preset SET deleted=NOW(), lastModifDate=GREATEST(NOW(), ADDTIME(lastmodifdate,\"00:00:01\")) WHERE type= {0} AND owner={1} AND uid={2} AND deleted=0";
		String sqlCommand = MessageFormat.format(sqlMessage, UserPropertyOwner.USER.ordinal(), Quote(user.getId()), Quote(preset.getId()));
		int res = lorratecSQL.executeUpdate(sqlCommand);
		// The update count decides the result, and only a real change is audited. The audit names
		// connectedUser, while the owner is user.
		if (res > 0) {
			try {
				AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateUserBuilder(connectedUser).withUserPreset(preset.getId(), preset.getName())
						.withAuditorEventType(AuditorEventType.AUDIT_REMOVE_USER_PRESET);
				Auditor.audit(auditorBuilder);
			} catch (Exception ex) {
				// An audit failure is only logged and does not change the returned true.
				LOGGER.error("Impossible to construct the audit element", ex);
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("User " + user.getLogin() + " deleted preset " + preset.getId());
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Presets are saved one by one through the per-user save and with no transaction, so an
	 * exception leaves the presets before it saved.
	 */
	public void savePresetDataList(UserInstance user, PresetDataList list, String site, UserInstance connectedUser) throws SQLException, NoDBconnectionException {
		Collection<PresetData> presets = list.getPresets();
		for (PresetData presetData : presets) {
			savePresetData(user, presetData, site, connectedUser);
		}
	}

	/**
	 * Boolean expression evaluated by setLocalSite; when it is null or empty, setLocalSite leaves
	 * presets unchanged.
	 */
	private String sitePresetCondition = null;


	public void savePresetData(UserInstance user, PresetData preset, String site, UserInstance connectedUser) throws SQLException, NoDBconnectionException {
		// Resolves the site when none is given: the preset's own site, or else the application's
		// siteName property.
		if (StringUtils.isBlank(site)) {
			if (StringUtils.isBlank(preset.getSite()))
				site = thisLorratecApplication.getProperties("siteName");
			else
				site = preset.getSite();
		}
		
		PresetData existing = getPresetData(preset.getId());
		// A row of another user is never this user's preset: it is matched by name instead.
		if (existing == null || (existing.getOwner() == UserPropertyOwner.USER && !StringUtils.equals(existing.getOwnerId(), user.getId()))) {
			// Fallback lookup by category and name, which tries the user, then the roles, then the
			// defaults.
			existing = getPresetData(user, preset.getCategory(), preset.getName(), site);
		} 
		if (existing != null) {
			// Nothing is written when the properties and the site match the found row. The
			// preset's site is compared before any site is assigned below.
			if (preset.getProperties().equals(existing.getProperties()) && StringUtils.equals(preset.getSite(), existing.getSite()))
				return;
		}
		// The saved preset always becomes owned by this user, whatever row it came from.
		preset.setOwner(UserPropertyOwner.USER);
		preset.setOwnerId(user.getId());
		// The id is reused only for this user's own row. For a role, default or other-user row a
		// new id is generated, so the insert creates a user copy and the shared row stays
		// untouched. existing is cleared so the site step treats the preset as new.
		if (existing != null && existing.getOwner() == UserPropertyOwner.USER && StringUtils.equals(existing.getOwnerId(), user.getId()))
			preset.setId(existing.getId());
		else {
			preset.generateId();
			existing = null;
		}
		// A new preset with no site gets the site "home" directly; for any other site,
		// setLocalSite decides, and the site stays empty when the condition fails.
		if (existing == null && (preset.getSite() == null || preset.getSite().isEmpty())) {
			if (site.equals("home"))
				preset.setSite(site);
			else
				setLocalSite(preset, site);
		}
		// A null site is stored as an empty string, which the read queries treat like 'ALL SITES'.
		if (preset.getSite() == null)
			preset.setSite("");
		savePresetData(preset, connectedUser);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("User " + user.getLogin() + " changed preset " + preset.getName());
		}
	}

	// Sets the given site on the preset when the configured site preset condition holds for it
	public void setLocalSite(PresetData preset, String site) {
		// The preset is exposed to the expression under the name "preset" through
		// PresetDataPropertiesAdapter. An invalid expression is logged and leaves the site
		// unchanged.
		if (sitePresetCondition != null && ! sitePresetCondition.isEmpty()) {
			try {
				boolean setSite = new PropertiesObjects("preset", new PresetDataPropertiesAdapter(preset)).getBooleanExpressionValue(sitePresetCondition);
				if (setSite)
					preset.setSite(site);
			} catch (IllegalArgumentException | PropertiesException e) {
				LOGGER.error("Can not check whether preset must be set as site. Condition is " + sitePresetCondition, e);
			}
		}		
	}
	
	public Collection<PresetData> savePresetDataList(final Collection<PresetData> presets, UserInstance connectedUser) throws NoDBconnectionException, SQLException {
		// Saves the whole collection in one transaction and returns the rows as read back after
		// saving.
		return savePresetsData(presets, connectedUser);
	}

	private Set<PresetData> savePresetsData(final Collection<PresetData> presets, UserInstance connectedUser) throws SQLException, NoDBconnectionException {
		Set<PresetData> list = new HashSet<>();
		// succeeded is set only after commit, so any exception from a save or from the commit,
		// checked or not, triggers the rollback in finally.
		boolean succeeded = false;
		try {
			lorratecSQL.startTransaction();
			for (PresetData presetData : presets) {
				list.add(savePresetData(presetData, connectedUser));
			}
			
			if (connectedUser != null) {
				// Access-log errors are caught here so that they do not abort the transaction.
				try {
					for (PresetData presetData : presets) {
						String descr = presetData.getCategory() + " - " + presetData.getName() + "-" + presetData.getId();
						lorratecSQL.addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(), null, 
								"WebAdmin", -1, null, "", "savePresetsData " + descr);
					}
				} catch (SQLException | NoDBconnectionException ex) {
					LOGGER.error("Add access log error", ex);
				}		
			 }	

			
			lorratecSQL.commitTransaction();
			succeeded = true;
		} finally {
			if (!succeeded) {
				lorratecSQL.rollbackTransaction();
			}
		}
		return list;
	}

	public PresetData savePresetData(PresetData preset, UserInstance connectedUser) throws SQLException, NoDBconnectionException {
		// A missing id is generated, so the insert always has a uid.
		if (preset.getId() == null || preset.getId().isEmpty()) {
			preset.generateId();
		}

		// A PresetManager registered for the category may rename the preset from its data. Its
		// failures are logged and the save goes on with the current name.
		PresetManager presetManager = PresetManager.getPresetManager(preset.getCategory());
		if (presetManager != null) {
			try {
				Info newPreset = presetManager.createPresetFromPresetData(preset);
				if (newPreset != null) {
					preset.setName(newPreset.getName());
				}
			} catch (Exception ex) {
				LOGGER.error("Problem while saving preset data", ex);
			}
		}
		
		// The old row is read before the write, so that the audit can tell an add from an update
		// and compute the differences.
		PresetData oldData = getPresetData(preset.getId());
		
		// Carriage returns are removed, so the stored properties use bare newlines and later
		// equality checks do not see line-ending differences.
		preset.setProperties(preset.getProperties().replaceAll("\r", ""));

		// When the insert hits an existing unique key, the same row is updated instead, is revived
		// with deleted=0, and its lastModifDate moves forward by at least one second.
		String sqlMessage = "INSERT INTO preset SET type= {0}, owner={1}, uid={2}, category={3}, name={4}, properties={5}, lastModifDate=NOW(), deleted=0, site={6} "
				+ "ON DUPLICATE KEY UPDATE type= {0}, owner={1},  category={3}, name={4}, properties={5}, lastModifDate=GREATEST(NOW(), ADDTIME(lastmodifdate,\"00:00:01\")), deleted=0, site={6}";
		String sqlCommand = MessageFormat.format(sqlMessage, 
				preset.getOwner().ordinal(),
				Quote(preset.getOwnerId()),
				Quote(preset.getId()),
				Quote(preset.getCategory()),
				Quote(preset.getName()),
				Quote(preset.getProperties()),
				Quote(preset.getSite())
		);
		lorratecSQL.executeUpdate(sqlCommand);
		try {
			// The access log is written even without a connected user, using an empty login.
			String login = connectedUser == null ? "" : connectedUser.getLogin();
			lorratecSQL.addAccessLog(login, null, login, null, "WebAdmin", -1, null, "", "savePresetData : " + preset.getId());
		} catch (SQLException | NoDBconnectionException ex) {
			LOGGER.error("Add access log error", ex);
		}

		if (connectedUser != null) {
			StringBuilder difference = new StringBuilder();
			// A new preset records its full properties as the change, and an existing one records
			// the object differences from the old row.
			if (oldData != null) {
				difference.append(ObjectDifferencesUtils.getDifferences(oldData, preset));
			} else {
				difference.append(preset.getProperties());
			}
			try {
				AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateUserBuilder(connectedUser).withUserPreset(preset.getId(), preset.getName(), difference.toString());
				
				if (oldData == null) {
					auditorBuilder.withAuditorEventType(AuditorEventType.AUDIT_ADD_USER_PRESET);
				} else {
					auditorBuilder.withAuditorEventType(AuditorEventType.AUDIT_UPDATE_USER_PRESET);
				}

				Auditor.audit(auditorBuilder);
			} catch (Exception ex) {
				LOGGER.error("Impossible to construct the audit element", ex);
			}
		}
		
		// Returns the row read back by id, so the caller gets the stored state, including any name
		// the PresetManager set.
		return getPresetData(preset.getId());
	}

	public void deletePresetDataList(final Collection<PresetData> presets, UserInstance connectedUser) throws SQLException, NoDBconnectionException {
		// Thin public wrapper; the delete runs without a transaction.
		deletePresetsData(presets, connectedUser);
	}

	private void deletePresetsData(final Collection<PresetData> presets, UserInstance connectedUser) throws SQLException, NoDBconnectionException {
		// An empty collection returns early, because otherwise the SQL would end in "AND ()",
		// which is invalid.
		if (presets.isEmpty()) {
			return;
		}
		// Unlike deletePresetData, rows are matched by uid alone, whatever their owner or type.
		String sqlMessage = "UPDATE preset SET deleted=NOW(), lastModifDate=GREATEST(NOW(), ADDTIME(lastmodifdate,\"00:00:01\")) WHERE deleted=0 AND (";

		final StringBuffer ids = new StringBuffer("");
		// Each preset becomes a condition "( uid = Quote(id))". The conditions are joined with OR,
		// so presets a and b give "(( uid = Quote(a)) OR ( uid = Quote(b)))".
		List<String> conditions = collect(presets, new Operation<PresetData, String>() {
			@Override
			public String perform(PresetData property) {
				ids.append(property.getId()).append(", ");
				return "( uid = " + Quote(property.getId()) + ")";
			}
		});
		sqlMessage += concatenateStrings(conditions, " OR ");
		sqlMessage += ")";
		lorratecSQL.executeUpdate(sqlMessage);
		// With a connected user, an access-log entry and a REMOVE audit are written for each
		// preset in the collection. An access-log failure stops the remaining log entries but not
		// the audits.
		if (!conditions.isEmpty() && connectedUser != null){
			try {
				for (PresetData presetData : presets) {
					String descr = presetData.getCategory() + " - " + presetData.getName() + "-" + presetData.getId();
					lorratecSQL.addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(), null, 
							"WebAdmin", -1, null,"", "deletePresetsData : " + descr );
				}
			} catch (SQLException | NoDBconnectionException ex) {
				LOGGER.error("Add access log error", ex);
			}	
			
			for (PresetData presetData : presets) {
				try {
					AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateUserBuilder(connectedUser)
							.withUserPreset(presetData.getId(), presetData.getName())
							.withAuditorEventType(AuditorEventType.AUDIT_REMOVE_USER_PRESET);
					Auditor.audit(auditorBuilder);
				} catch (Exception ex) {
					LOGGER.error("Impossible to construct the audit element", ex);
				}
			}
		}

	}

	/**
	 * Builds one category's list in the same layer order as getAllUserPresets: defaults, reversed
	 * roles, then the user.
	 */
	public PresetDataList getPresetDataList(UserInstance user, String category, String site) throws SQLException, NoDBconnectionException {
		site = ServerUserInstancesManager.getInstance().checkSite(site);
		PresetDataList presets = new PresetDataList(category);
		presets.addPresets(getPresetDataList(UserPropertyOwner.DEFAULT, "", category, "Default", site));

		List<UserRole> roles = new ArrayList<>(user.getRoles());
		Collections.reverse(roles);
		for (UserRole role : roles) {
			presets.addPresets(getPresetDataList(UserPropertyOwner.ROLE, role.getId(), category, "Role " + role.getName(), site));
		}

		presets.addPresets(getPresetDataList(UserPropertyOwner.USER, user.getId(), category, "User " + user.getLogin(), site));

		return presets;
	}

	/**
	 * Lookup runs in the opposite order to the list-building methods: the user first, then the
	 * roles in getRoles order, then the defaults. The first match wins. Unlike the list methods,
	 * the site is not passed through checkSite here.
	 */
	public PresetData getPresetData(UserInstance user, String category, String name, String site) throws SQLException, NoDBconnectionException {
		PresetData result = getPresetData(UserPropertyOwner.USER, user.getId(), category, name, "User " + user.getLogin(), site);

		if (result != null) {
			return result;
		}

		for (UserRole role : user.getRoles()) {
			result = getPresetData(UserPropertyOwner.ROLE, role.getId(), category, name, "Role " + role.getName(), site);
			if (result != null) {
				return result;
			}
		}

		result = getPresetData(UserPropertyOwner.DEFAULT, "", category, name, "Default", site);

		return result;
	}

	/**
	 * Uses the same site-shadowing query as getPresets for one category and name. When several
	 * rows match, for example with a null site and the name at several sites, the one returned
	 * comes from HashSet iteration and is not specified.
	 */
	private PresetData getPresetData(UserPropertyOwner owner, String ownerId, String category, String name, String typeDescription, String site) throws SQLException, NoDBconnectionException {
		String sqlFormat = "SELECT * FROM `preset` WHERE type= {0} and owner= {1} and category = {2} and name = {3} and deleted=0";
		if (site != null)
			sqlFormat = "SELECT * from (SELECT * FROM `preset` WHERE type= {0} and owner= {1} and category = {2} and name = {3} and deleted=0 and (site={4})) MySite "
					+ "UNION "
					+ "SELECT * FROM (SELECT * FROM `preset` WHERE type= {0} and owner= {1} and category = {2} and name = {3} and deleted=0 and (site =  ''ALL SITES'' or site ='''')) AllSites "
					+ "WHERE name NOT IN (SELECT name FROM `preset` WHERE type= {0} and owner= {1} and category = {2} and name = {3} and deleted=0 and (site={4}));";
		String sqlCommand = MessageFormat.format(sqlFormat, owner.ordinal(), Quote(ownerId), Quote(category), Quote(name), Quote(site));
		try {
			Set<PresetData> presets = getPresetDataFromSqlCommand(sqlCommand, typeDescription);
			if (presets.isEmpty()) {
				return null;
			} else {
				return presets.iterator().next();
			}
		} catch (SQLException | NoDBconnectionException sqle) {
			LOGGER.error("Impossible to find presets for " + owner + " " + ownerId, sqle);
			throw sqle;
		}
	}

	PresetData getPresetData(String id) throws SQLException, NoDBconnectionException {
		// A null or empty id returns null without querying the database.
		if (id == null || id.isEmpty()) {
			return null;
		}
		String sqlFormat = "SELECT * FROM `preset` WHERE uid = {0} and deleted=0";
		String sqlCommand = MessageFormat.format(sqlFormat, Quote(id));
		try {
			// Rows read by id carry an empty type description.
			Set<PresetData> list = getPresetDataFromSqlCommand(sqlCommand, "");
			if (list.isEmpty()) {
				return null;
			} else {
				return list.iterator().next();
			}
		} catch (SQLException | NoDBconnectionException sqle) {
			LOGGER.error("Impossible to find presets " + id, sqle);
			throw sqle;
		}
	}	
	
	/**
	 * Runs the same shadowing query but keeps only a row whose site equals the given one, ignoring
	 * case. With site X, a preset that exists only under ALL SITES gives null. A null site matches
	 * only rows whose site column is SQL NULL.
	 */
	PresetData getPresetDataFromName(UserPropertyOwner owner, String ownerId, String category, String name, String site) throws SQLException, NoDBconnectionException {
		String sqlFormat = "SELECT * FROM `preset` WHERE type= {0} and owner = {1} and category = {2} and name = {3} and deleted=0";
		if (site != null)
			sqlFormat = "SELECT * from (SELECT * FROM `preset` WHERE type= {0} and owner= {1} and category = {2} and name = {3} and deleted=0 and (site={4})) MySite "
					+ "UNION "
					+ "SELECT * FROM (SELECT * FROM `preset` WHERE type= {0} and owner= {1} and category = {2} and name = {3} and deleted=0 and (site =  ''ALL SITES'' or site ='''')) AllSites "
					+ "WHERE name NOT IN (SELECT name FROM `preset` WHERE type= {0} and owner= {1} and category = {2} and name = {3} and deleted=0 and (site={4}));";
		String sqlCommand = MessageFormat.format(sqlFormat, owner.ordinal(), Quote(ownerId), Quote(category), Quote(name), Quote(site));
		try {
			Set<PresetData> list = getPresetDataFromSqlCommand(sqlCommand, "");
			if (list.isEmpty()) {
				return null;
			} else {
				PresetData ret = null;
				for (PresetData pd : list) {
					if (((site == null) && (pd.getSite() == null)) || ((site != null) && (pd.getSite() != null) && (site.equalsIgnoreCase(pd.getSite())))) {
						ret = pd;
						break;
					}
				}
				return ret;
			}
		} catch (SQLException | NoDBconnectionException sqle) {
			LOGGER.error("Impossible to find presets " + category + " : " + name, sqle);
			throw sqle;
		}
	}

	/**
	 * Same layering as getAllUserPresets but without the user's own presets, so it yields what the
	 * user inherits from defaults and roles.
	 */
	public Collection<PresetDataList> getUserDefaultPresets(UserInstance user, String site) throws SQLException, NoDBconnectionException {
		UserPreferences userPreferences = new UserPreferences();

		userPreferences.addPresets(getDefaultPresets(site));
		
		List<UserRole> roles = new ArrayList<>(user.getRoles());
		Collections.reverse(roles);
		for (UserRole role : roles) {
			userPreferences.addPresets(getPresets(UserPropertyOwner.ROLE, role.getId(), "Role " + role.getName(), site));
		}
		
		return userPreferences.getPresets().values();
	}


	/**
	 * Default presets use owner type DEFAULT, an empty owner id and the description "Default".
	 */
	public Collection<PresetData> getDefaultPresets(String site) throws SQLException, NoDBconnectionException {
		return getPresets(UserPropertyOwner.DEFAULT, "", "Default", site);
	}

	// =================================================================================================================
	// ADMIN functions
	// =================================================================================================================

	public Collection<PresetData> promotePresetData(Collection<PresetData> presets, UserPropertyOwner owner, String ownerId, UserInstance connectedUser) throws SQLException, NoDBconnectionException {
		// Moves presets to another owner. When the target already has the same category, name and
		// exact site, the source's properties are copied into that row and the source is deleted.
		// Otherwise the source itself is reassigned and keeps its uid, so the upsert moves the row
		// to the new owner.
		Collection<PresetData> presetsToSave = new ArrayList<>();

		Collection<PresetData> presetsToRemove = new ArrayList<>();

		for (PresetData presetToPromote : presets) {
			// getPresetDataFromName needs an exact site match, so a target row with a different
			// site does not count as existing.
			PresetData existingPreset = getPresetDataFromName(owner, ownerId, presetToPromote.getCategory(), presetToPromote.getName(), presetToPromote.getSite());
			if (existingPreset != null) {
				existingPreset.setProperties(presetToPromote.getProperties());
				presetsToSave.add(existingPreset);
				presetsToRemove.add(presetToPromote);
			} else {
				presetToPromote.setOwner(owner);
				presetToPromote.setOwnerId(ownerId);
				presetsToSave.add(presetToPromote);
			}
		}

		// Deletion runs before, and outside, the save transaction, so a save that fails and rolls
		// back does not restore the deleted sources.
		deletePresetsData(presetsToRemove, connectedUser);
		if (connectedUser != null) {
			try {
				for (PresetData presetData : presetsToSave) {
					String descr = presetData.getCategory() + " - " + presetData.getName() + "-" + presetData.getId();
					lorratecSQL.addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(), null,
							"WebAdmin", -1, null, "", "promotePresetData " + descr);
				}
			} catch (SQLException | NoDBconnectionException ex) {
				LOGGER.error("Add access log error", ex);
			}
		}

		// All the target rows are saved in one transaction, and the result is the rows read back.
		return savePresetsData(presetsToSave, connectedUser);
	}
	

	public Collection<PresetData> updateAllOwnerPresetsWithOtherOwnerPresets(UserPropertyOwner fromOwner, String fromOwnerId, UserPropertyOwner toOwner, String toOwnerId, UserInstance connectedUser) throws SQLException, NoDBconnectionException {
		// Reads every preset of the source owner for UserPreferences.SITE_ALL, as normalized by
		// checkSite. The empty description is left on the moved rows.
		Set<PresetData> presets = getPresets(fromOwner, fromOwnerId, "", UserPreferences.SITE_ALL);
		Collection<PresetData> datas = promotePresetData(presets, toOwner, toOwnerId, connectedUser);
		if (connectedUser != null) {
			try {
				for (PresetData presetData : presets) {
					String descr = presetData.getCategory() + " - " + presetData.getName() + "-" + presetData.getId();
					lorratecSQL.addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(), null,
							"WebAdmin", -1, null, "", "updateAllOwnerPresetsWithOtherOwnerPresets" + descr + "to" + toOwnerId);
				}
			} catch (SQLException | NoDBconnectionException ex) {
				LOGGER.error("Add access log error", ex);
			}
			// Besides the audits written by the promotion, each source preset gets an extra
			// access-log entry and an UPDATE audit, under its id and name as read before the move.
			for (PresetData presetData : presets) {
				try {
					AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateUserBuilder(connectedUser)
							.withUserPreset(presetData.getId(), presetData.getName())
							.withAuditorEventType(AuditorEventType.AUDIT_UPDATE_USER_PRESET);
					Auditor.audit(auditorBuilder);
				} catch (Exception ex) {
					LOGGER.error("Impossible to construct the audit element", ex);
				}
			}
		}
		return datas;
	}

}
