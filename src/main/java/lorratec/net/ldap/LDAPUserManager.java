package lorratec.net.ldap;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;

import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserInstance;

public class LDAPUserManager
{

	private static LDAPUserManager instance;
	private static boolean isOnlineInfoRegistered = false;

	private List<String> userAttributes;

	// LDAP
	private LDAPUserConfig config = new LDAPUserConfig();
	private LDAPConnector connector;

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_LDAP);


	private LDAPUserManager()
	{
		// Create lists
		this.createAttributesLists();

		this.createLDAPConnector();

		// Create the online info for the LDAP synchronisation (only once for the lorratec
		// instance)
		synchronized (this)
		{
			if (!isOnlineInfoRegistered)
			{
				// Configuration
				IOnlineInfo ldapConfig = new LDAPOnlineInfoConfig();
				OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(ldapConfig);
				OnlineInfoManager.getOnlineInfoManager().notifyTreeChanged(ldapConfig.getPath());

				// Sync
				IOnlineInfo ldapSync = new LDAPOnlineInfoListingUser();
				OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(ldapSync);
				OnlineInfoManager.getOnlineInfoManager().notifyTreeChanged(ldapSync.getPath());

				isOnlineInfoRegistered = true;
			}
		}
	}


	public static LDAPUserManager getInstance()
	{
		if (instance == null)
		{
			instance = new LDAPUserManager();
		}

		return instance;
	}


	public static void reset()
	{
		instance = null;
	}


	public boolean isEnabled()
	{
		return (this.config != null && this.config.isEnabled());
	}


	public LDAPUserConfig getLDAPConfig()
	{
		return this.config;
	}


	/**
	 * Return the list of the Lorratec users using the config
	 * 
	 * @return
	 * @throws LDAPException
	 */
	public List<LDAPUser> getAllLorratecUserInLDAP() throws LDAPException
	{
		List<LDAPUser> users = new ArrayList<LDAPUser>();

		if (this.config != null)
		{
			if (this.connector != null)
			{
				LOGGER.debug("LDAP : Retrieving all the TM users available in the LDAP server.");

				for (LDAPUserConfigGroup group : this.config.getGroups())
				{
					List<String> usersDN = new ArrayList<>();
					int nbUserInGroup = 0;

					try
					{
						usersDN = this.getAllLorratecUserDNInLDAP(group);

						String filter = "(" + this.config.getUserAttributeLogin() + "=*)";
						if (this.config.getUserEnableFilter() != null && !this.config.getUserEnableFilter().isEmpty())
						{
							filter = "(&" + filter + this.config.getUserEnableFilter() + ")";
						}

						// a second non-paginated request is done, in order to retrieve useful
						// information for all users
						for (String dn : usersDN)
						{
							List<SearchResult> userResults = this.connector.nonPaginatedQuery(dn, filter, this.userAttributes);
							if (userResults != null && userResults.size() == 1) // Check there is one and only one result
							{
								Attributes atts = userResults.get(0).getAttributes();
								String name = null;
								Attribute attName = atts.get(this.config.getUserAttributeName());
								if (attName != null)
									name = (String) attName.get();

								String login = null;
								Attribute attLogin = atts.get(this.config.getUserAttributeLogin());
								if (attLogin != null)
									login = (String) attLogin.get();

								String mail = null;
								Attribute attMail = atts.get(this.config.getUserAttributeMail());
								if (attMail != null)
									mail = (String) attMail.get();

								// Check if login already listed, in this case we override
								// the group and the roles
								final String userLogin = login;
								Optional<LDAPUser> result = users.stream().filter(u -> userLogin.equalsIgnoreCase(u.getLogin())).findFirst();
								if (result.isPresent())
								{
									LDAPUser user = result.get();
									user.setLorratecGroup(group.getLorratecGroup());
									user.removePreferenceRole();
									user.addLorratecRole(group.getLorratecRoles());
								} else
								{
									LDAPUser user = new LDAPUser(login, name, mail, group.getLorratecGroup(), group.getLorratecRoles());
									users.add(user);
								}

								nbUserInGroup++;
							} else if (userResults != null && !userResults.isEmpty())
							{
								LOGGER.warn("LDAP : No more than one result is expected for the DN [" + dn + "]. The DN is skipped!");
							} else
							{
								LOGGER.warn("LDAP : No result found for the DN [" + dn + "]. The DN is skipped!");
							}
						}
					} catch (NamingException e)
					{
						LOGGER.error("LDAP : Error occured during the processing of the query", e);
						throw new LDAPException(e);
					}

					LOGGER.debug("LDAP : " + nbUserInGroup + " users(s) retrieved from the group [" + group.getLorratecGroup() + "].");
				}
			} else
			{
				LOGGER.error("LDAP : Unable to retrieve all TM users because the connector is not initialized!");
				throw new LDAPException(new NamingException("LDAP connector is not initialized"));
			}
		} else
		{
			LOGGER.error("LDAP : Unable to retrieve all TM users because the config is not initialized!");
		}

		return users;
	}


	/**
	 * Return the list of the DN of the Lorratec users in the group
	 * 
	 * @param group
	 * @return
	 * @throws LDAPException
	 */
	public List<String> getAllLorratecUserDNInLDAP(LDAPUserConfigGroup group) throws LDAPException
	{
		if (this.config == null)
		{
			LOGGER.error("LDAP : Unable to retrieve all TM users because the connector is not initialized!");
			return new ArrayList<>();
		}

		if (group == null || !group.isValid())
		{
			LOGGER.error("LDAP : The provided group to process [" + (group != null ? group.getLorratecGroup() : null) + "] is not valid and is skipped!");
			return new ArrayList<>();
		}

		List<String> usersDN = new ArrayList<>();

		if (group.getQueryMode() == LDAPUserConfigGroup.LDAPQueryMode.GROUPS_QUERY)
		{
			LOGGER.debug("LDAP : Retrieving all the TM users for the group [" + group.getLorratecGroup() + "] using the groups query [" + group.getGroupsQuery() + "]");

			try
			{
				// Use the range mechanism
				int limitSize = this.config.getMultivaluedAttributesLimit();
				int counter = 0;
				boolean mustContinue = false;
				do
				{
					int lowerLimit = counter * limitSize;
					int upperLimit = lowerLimit + limitSize - 1;
					String attToReturn = this.config.getGroupAttributeMember() + ";range=" + lowerLimit + "-" + upperLimit;

					List<String> returnedAtt = new ArrayList<>();
					returnedAtt.add(attToReturn);

					List<SearchResult> membersResults = this.connector.query(group.getSearchBase(), group.getGroupsQuery(), returnedAtt);

					// Retrieve DN found
					int subQueryCounter = 0;
					for (SearchResult result : membersResults)
					{
						Attributes atts = result.getAttributes();
						if (atts != null)
						{
							Enumeration attsEnum = atts.getAll();
							while (attsEnum.hasMoreElements())
							{
								Enumeration attEnum = ((Attribute) attsEnum.nextElement()).getAll();
								while (attEnum.hasMoreElements())
								{
									String dn = (String) attEnum.nextElement();
									usersDN.add(dn);
									subQueryCounter++;
								}
							}
						}
					}
					// A full range was returned, so more members may remain: query the next range
					mustContinue = subQueryCounter >= limitSize;
					counter++;
				} while (mustContinue);
			} catch (NamingException e)
			{
				LOGGER.error("LDAP : Error occured during the processing of the query", e);
				throw new LDAPException(e);
			}
		} else if (group.getQueryMode() == LDAPUserConfigGroup.LDAPQueryMode.USERS_QUERY)
		{
			try
			{
				List<SearchResult> membersResults = this.connector.paginatedQuery(group.getSearchBase(), group.getUsersQuery(), this.userAttributes);

				// Retrieve DN found
				for (SearchResult result : membersResults)
				{
					if (result != null)
					{
						usersDN.add(result.getNameInNamespace());
					}
				}
			} catch (NamingException e)
			{
				LOGGER.error("LDAP : Error occured during the processing of the query", e);
				throw new LDAPException(e);
			}
		}

		return usersDN;
	}


	/**
	 * Return the DN of the user from his login
	 * 
	 * @param login
	 * @return
	 * @throws LDAPException
	 */
	public String getDNFromLogin(String login) throws LDAPException
	{
		if (this.config != null)
		{
			if (this.connector != null)
			{
				try
				{
					List<String> attReturned = new ArrayList<>();
					attReturned.add(this.config.getUserAttributeDN());

					String filter = this.config.getUserDNQuery();
					filter = filter.replaceAll("\\{\\$login\\$\\}", Matcher.quoteReplacement(escapeLDAPFilterValue(login)));

					List<SearchResult> results = this.connector.nonPaginatedQuery(this.config.getDefaultSearchBase(), filter, attReturned);

					for (SearchResult result : results)
					{
						Attributes atts = result.getAttributes();
						if (atts != null)
						{
							Enumeration attsEnum = atts.getAll();
							while (attsEnum.hasMoreElements())
							{
								Enumeration attEnum = ((Attribute) attsEnum.nextElement()).getAll();
								while (attEnum.hasMoreElements())
								{
									return (String) attEnum.nextElement();
								}
							}
						}
					}
				} catch (NamingException e)
				{
					LOGGER.error("LDAP : Error occured during the processing of the query", e);
					throw new LDAPException(e);
				}
			} else
			{
				LOGGER.error("LDAP : Unable to retrieve all TM users because the connector is not initialized!");
			}
		} else
		{
			LOGGER.error("LDAP : Unable to retrieve all TM users because the config is not initialized!");
		}

		return null;
	}


	/**
	 * Escape the special characters of a value inserted in an LDAP search filter
	 * 
	 * @param value
	 * @return
	 */
	private static String escapeLDAPFilterValue(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray())
		{
			switch (c)
			{
				case '\\':
					sb.append("\\5c");
					break;
				case '*':
					sb.append("\\2a");
					break;
				case '(':
					sb.append("\\28");
					break;
				case ')':
					sb.append("\\29");
					break;
				case '\u0000':
					sb.append("\\00");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * Create the LDAPServer object using the config
	 */
	private void createLDAPConnector()
	{
		// If Disabled -> no creation
		if (!this.config.isEnabled())
		{
			LOGGER.info("LDAP : The user management using LDAP integration is disabled.");
			return;
		}

		// Create the primary and if necessary, the secondary
		if (this.config != null)
		{
			LDAPConnector primary = null, secondary = null;

			// Create the primary one
			if (this.config.isPrimaryServerDefined())
			{
				String url = this.config.getPrimaryServerURL();
				String authMode = this.config.getPrimaryServerAuthMode();
				String login = this.config.getPrimaryServerLogin();
				String pwd = this.config.getPrimaryServerPassword();
				String referral = this.config.getPrimaryServerReferral();
				primary = new LDAPConnectorUnique("primary", url, login, pwd, referral,authMode);
			} else
			{
				LOGGER.error("LDAP : No primary server defined in the LDAP user management config file!");
				return;
			}

			// Create the secondary one
			if (this.config.isSecondarySerberDefined())
			{
				if (this.config.getPrimaryServerURL().equalsIgnoreCase(this.config.getSecondaryServerURL()))
				{
					LOGGER.warn("LDAP : The secondary server cannot be the same that the primary. It will not be initialized!");
				} else
				{
					String url = this.config.getSecondaryServerURL();
					String authMode = this.config.getSecondaryServerAuthMode();
					String login = this.config.getSecondaryServerLogin();
					String pwd = this.config.getSecondaryServerPassword();
					String referral = this.config.getSecondaryServerReferral();
					secondary = new LDAPConnectorUnique("secondary", url, login, pwd, referral,authMode);
				}
			}

			if (secondary != null)
			{
				this.connector = new LDAPConnectorWithSecondary(primary, secondary, this.config.getRetryErrorTimeout());
			} else
			{
				this.connector = primary;
			}
		} else
		{
			LOGGER.error("LDAP : Unable to create the connector before the initialization of the config!");
		}
	}


	/**
	 * Try to authenticate the user on the LDAP server
	 * 
	 * @param login
	 * @param password
	 * @return
	 */
	public boolean checkAuthentication(String login, String password)
	{
		if (this.config != null && this.connector != null)
		{
			return this.connector.checkAuthentication(login, password);
		} else
		{
			LOGGER.error("LDAP  : Unable to check the authentication of the user [" + login + "] because the connector is not initialized!");
			return false;
		}
	}


	/**
	 * Synchronize the LORRATEC users with the LDAP.
	 */
	public boolean synchronizeLorratecUsers()
	{
		if (this.config != null && this.config.isEnabled())
		{
			try
			{
				LOGGER.info("LDAP : Synchronizing the lorratec users using the configured LDAP integration.");
				// Get the currents TM users
				List<UserInstance> currentLorratecUsers = ServerUserInstancesManager.getInstance().getAllUserInstances();

				// Get all Lorratec users in the LDAP TM group
				List<LDAPUser> membersOfLDAPLorratecGroup = LDAPUserManager.getInstance().getAllLorratecUserInLDAP();

				// For each members, we create the user (if new) or re-activate the inactive account
				for (LDAPUser ldapUser : membersOfLDAPLorratecGroup)
				{
					LDAPUserManager.getInstance().createNewLorratecUserFromLDAPorReEnableIt(ldapUser);
				}

				// For the users that must be disabled
				for (UserInstance lorratecUser : currentLorratecUsers)
				{
					if (lorratecUser != null && lorratecUser.getLogin() != null)
					{
						if (!this.ldapUserListContainsThisLogin(membersOfLDAPLorratecGroup, lorratecUser))
						{
							if (!this.isLoginBypassed(lorratecUser.getLogin()))
							{
								LDAPUserManager.disableLorratecUser(lorratecUser.getLogin());
							}
						}
					}
				}

				LOGGER.info("LDAP : User synchronization using configured LDAP integration performed successfully!");
				return true;
			} catch (Exception e)
			{
				LOGGER.error("LDAP : An error occurs during the users synchronization!", e);
				return false;
			}
		} else
		{
			LOGGER.warn("LDAP : Unable to synchronize the lorratec users because the LDAP user management integration is disabled.");
			return false;
		}
	}


	private boolean ldapUserListContainsThisLogin(List<LDAPUser> ldapUsers, UserInstance lorratecUser)
	{
		if (lorratecUser != null && lorratecUser.getLogin() != null)
		{
			for (LDAPUser ldapUser : ldapUsers)
			{
				if (ldapUser != null && ldapUser.getLogin().equalsIgnoreCase(lorratecUser.getLogin()))
				{
					return true;
				}
			}
			return false;
		} else
		{
			return false;
		}
	}


	/**
	 * Return true if the login must be bypassed
	 * 
	 * @param lorratecLogin
	 * @return
	 */
	public boolean isLoginBypassed(String lorratecLogin)
	{
		if (this.config != null)
		{
			// dont compare the login with those beginning with the "lorratec_" prefix, particularly
			// the system user lorratec_admin
			if (lorratecLogin.startsWith("lorratec_") || this.config.isLoginBypassed(lorratecLogin))
				return true;
			else
				return false;
		} else
		{
			LOGGER.error("LDAP : Unable to check if the provided login must be bypassed because the config is not initialized!");
			return false;
		}
	}


	/**
	 * Return the LDAP login depending on the lorratec login and the configuration
	 * 
	 * @param lorratecLogin
	 * @return
	 */
	public String lorratecToLDAPLogin(String lorratecLogin)
	{
		if (this.config != null)
		{
			// Get the username template
			String template = this.config.getUsernameTemplate();
			if (template == null || template.isEmpty())
			{
				return lorratecLogin;
			} else
			{
				// Lorratec User
				String ldapLogin = template;

				// DN
				if (ldapLogin.contains("{$dn$}"))
				{
					// We have to retrieve the DN of the user in order to create the LDAP login
					String dn = null;
					try
					{
						dn = this.getDNFromLogin(lorratecLogin);
					} catch (LDAPException e)
					{
						LOGGER.error("LDAP : connection error", e);
					}
					ldapLogin = ldapLogin.replaceAll("\\{\\$dn\\$\\}", Matcher.quoteReplacement(dn != null ? dn : "-unavailableDN-"));
				}

				// Login
				ldapLogin = ldapLogin.replaceAll("\\{\\$login\\$\\}", Matcher.quoteReplacement(lorratecLogin));
				return ldapLogin;
			}
		} else
		{
			LOGGER.error("LDAP : Unable to transform the lorratec login into the LDAP format because the config is not initialized!");
			return lorratecLogin;
		}
	}


	/**
	 * Create a new TM user on the server or re-enable the user
	 * 
	 * @param ldapUser
	 */
	public void createNewLorratecUserFromLDAPorReEnableIt(LDAPUser ldapUser)
	{
		if (ldapUser == null)
			return;
		try
		{
			UserInstance user = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(ldapUser.getLogin());

			boolean isMultiGroupConfig = this.config.getGroups() != null && this.config.getGroups().size() > 1;

			// Already exist
			if (user != null)
			{
				// Making active and update the name and the mail to keep up-to-date!
				user.setStatus(UserInstance.UserInstanceStatus.Active);
				user.setName(ldapUser.getName());
				user.setMail(ldapUser.getMail());
				// Update the mgt group info: set it only if there are several mgt group
				if (ldapUser.getLorratecGroup() != null && isMultiGroupConfig)
					user.setGroupLogin(ldapUser.getLorratecGroup());
				// Update also the roles 
				user = this.manageUserRoles(ldapUser, user);
				// Save it on the server
				ServerUserInstancesManager.getInstance().saveUserInstance(user, null, null, null, null, false);
				LOGGER.debug("LDAP : Update the information of the active user : " + ldapUser);
			}
			// New user
			// Must be create on the server
			else
			{
				UserInstance newUser = new UserInstance("", null, ldapUser.getLogin(), UserInstance.UserInstanceStatus.Active, UserInstance.TMHomeUserStatus.NotAllowed, false);
				newUser.setName(ldapUser.getName());
				newUser.setMail(ldapUser.getMail());
				// Set the mgt group info when provided
				if (ldapUser.getLorratecGroup() != null)
					newUser.setGroupLogin(ldapUser.getLorratecGroup());
				// Update also the roles
				if (ldapUser.getLorratecRoles() != null)
					newUser.setRoles(ldapUser.getLorratecRoles());
				
				newUser.setComment("created by LDAP synchronisation");
				// Save it
				ServerUserInstancesManager.getInstance().saveUserInstance(newUser, null, null, null, null, false);
				LOGGER.debug("LDAP : New user created : " + ldapUser);
			}
		} catch (Exception e)
		{
			LOGGER.error("LDAP : A problem occured during the creation or the reactivation of the user [" + ldapUser.getLogin() + "]", e);
		}
	}


	/**
	 * Deactivate the user
	 * 
	 * @param login the TM login of the user
	 */
	public static void disableLorratecUser(String login)
	{
		try
		{
			// Retrieve the user
			UserInstance user = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(login);

			// If exist, disabled the user: modify the status
			if (user != null)
			{
				user.setStatus(UserInstance.UserInstanceStatus.Inactive);
				// Save it on the server
				ServerUserInstancesManager.getInstance().saveUserInstance(user, null, null, null, null, false);
				LOGGER.debug("LDAP : The user [" + login + "] is disabled.");
			} else
			{
				LOGGER.error("LDAP : The user [" + login + "] to deactivate doesn't exist!");
			}
		} catch (Exception e)
		{
			LOGGER.error("LDAP : A problem occured during the deactivation of the user [" + login + "]", e);
		}

	}


	/**
	 * Create the list of the attributes that will be returned for the request
	 */
	private void createAttributesLists()
	{
		// Create the list of the attributes to return for the requires
		if (this.config != null)
		{
			// User
			this.userAttributes = new ArrayList<>();
			this.userAttributes.add(this.config.getUserAttributeLogin());
			this.userAttributes.add(this.config.getUserAttributeName());
			this.userAttributes.add(this.config.getUserAttributeMail());
			this.userAttributes.add(this.config.getUserAttributeDN());
		}
	}


	/**
	 * Update the roles of the user (if there a role provided in the parameter object)
	 * 
	 * @param ldapUser
	 * @param tmUser
	 */
	private UserInstance manageUserRoles(LDAPUser ldapUser, UserInstance tmUser)
	{
		if (ldapUser.getLorratecRoles() != null && !ldapUser.getLorratecRoles().isEmpty())
		{
			if (this.config.isOverrideAllRoles())
			{
				tmUser.setRoles(ldapUser.getLorratecRoles());
			} else
			{
				tmUser.removeNonManuallyAddedRoles();
				tmUser.addRoles(ldapUser.getLorratecRoles());
			}
		}
		return tmUser;
	}

}
