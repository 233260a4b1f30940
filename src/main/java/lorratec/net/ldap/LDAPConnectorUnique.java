package lorratec.net.ldap;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.slf4j.Logger;

/**
 * Holds a single cached LdapContext that is bound with the configured account and rebuilt whenever
 * isConnected fails.
 */
public class LDAPConnectorUnique implements LDAPConnector {
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_LDAP);
	/**
	 * This is the JDK's own LDAP provider; createNewLdapContext also sets a property specific to
	 * that provider.
	 */
	private String initialContextFactory = "com.sun.jndi.ldap.LdapCtxFactory";
	private String serverURL = "";
	private String referral = "follow";
	private String authenticationMode = "simple";
	private String authUser;
	private String authPassword;
	private String name;
	private LdapContext context = null;
	private boolean usePagination = false;
	private int pageSize = 500;

	/**
	 * This constructor keeps the default referral "follow" and auth mode "simple"; the public
	 * constructor validates and overrides both.
	 */
	private LDAPConnectorUnique(String name, String url, String login, String pwd) {
		setName(name);
		setServerURL(url);
		setAuthenticationUser(login);
		setAuthenticationPassword(pwd);
		LOGGER.debug("LDAP : Creation new connector called " + name + " to connect " + url + " using the login [" + login + "]");
	}

	public LDAPConnectorUnique(String name, String url, String login, String pwd, String referralMode, String authMode) {
		this(name, url, login, pwd);
		setReferral(referralMode);
		setAuthenticationMode(authMode);
	}

	void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Définit les paramètres de connexion. Exemple : "ldap://ldap.example:1389/"
	 * 
	 * @param url querry String
	 * @see #getServerURL()
	 */
	void setServerURL(String url) {
		this.serverURL = url;
	}

	/**
	 * Renvoie l'URL utilisé pour se connecté au serveur LDAP
	 * 
	 * @return la chaine des paramètres de connexion.
	 * @see #setServerURL(String)
	 */
	public String getServerURL() {
		return serverURL;
	}

	/**
	 * Défini le mode d'héritage. Valeurs possibles : follow, ignore, throw (voir
	 * JNDI)
	 * 
	 * @param referral mode d'héritage
	 * @throws IllegalArgumentException si le mode est différent de 'follow',
	 *         'ignore' ou 'throw'.
	 * @see #getReferral()
	 */
	void setReferral(String referral) {
		// The check ignores case, but the stored value is lowercased so that
		// createNewLdapContext's "none".equals comparison matches.
		if (referral == null || (!"follow".equalsIgnoreCase(referral) && !"ignore".equalsIgnoreCase(referral) && !"throw".equalsIgnoreCase(referral))) {
			throw new IllegalArgumentException("The prodived referral mode [" + referral + "] is not valid! Only 'follow', 'ignore' or 'throw' is admitted.");
		}

		this.referral = referral.toLowerCase();
	}

	/**
	 * Renvoie le mode d'héritage en cours d'utilisation
	 * 
	 * @return le mode d'héritage
	 * @see #setReferral(String)
	 */
	public String getReferral() {
		return referral;
	}

	/**
	 * Défini le mode d'authentification utiliser. Valeurs possibles : none,
	 * simple, strong
	 * 
	 * @param mode mode d'autrhentification.
	 * @throws IllegalArgumentException si le mode est différent de 'none',
	 *         'simple' ou 'strong'.
	 * @see #getAuthenticationMode()
	 */
	void setAuthenticationMode(String mode) {
		// A null or unknown mode is rejected here, before any context is created.
		if (mode == null || (!"none".equalsIgnoreCase(mode) && !"simple".equalsIgnoreCase(mode) && !"strong".equalsIgnoreCase(mode))) {
			throw new IllegalArgumentException("The prodived authentication mode [" + mode + "] is not valid! Only 'none', 'simple' or 'strong' is admitted.");
		}
		authenticationMode = mode.toLowerCase();
	}

	/**
	 * Renvoie le mode d'authentification utilisé
	 * 
	 * @return le mode d'authentification
	 * @see #setAuthenticationMode(String)
	 */
	public String getAuthenticationMode() {
		return authenticationMode;
	}

	/**
	 * Défini le login utilisé à fin d'authentification
	 * 
	 * @param user login
	 * @see #getAuthenticationUser()
	 */
	void setAuthenticationUser(String user) {

		authUser = user;
	}

	/**
	 * Renvoie le user name utilisé à des fins d'authentification
	 * 
	 * @return user name
	 * @see #setAuthenticationUser(String)
	 */
	public String getAuthenticationUser() {
		return authUser;
	}

	/**
	 * Défini le mot de passe utilisé à fin d'authentification
	 * 
	 * @param pwd mot de passe
	 * @see #isAuthenticationPasswordDefined()
	 */
	void setAuthenticationPassword(String pwd) {
		authPassword = pwd;
	}

	/**
	 * Indique si le mot de passe est défini ou pas
	 * 
	 * @return <b>true</b> si un mot de passe est défini, <b>false</b> sinon.
	 * @see #setAuthenticationPassword(String)
	 */
	public boolean isAuthenticationPasswordDefined() {
		// An empty password counts as undefined, matching the rule in createNewLdapContext that
		// allows an empty password only for the configured account in "none" mode.
		return authPassword != null && !authPassword.isEmpty();
	}

	/**
	 * Défini si le pagination est utilisé pour les requêtes LDAP/
	 * 
	 * @param pagination flag
	 * @see #isUsingPagination()
	 */
	public void setUsingPagination(boolean pagination) {
		this.usePagination = pagination;
	}

	/**
	 * Indique si le mécanisme de pagination des requêtes est utilisé ou pas.
	 * 
	 * @return <b>true</b> si la pagination est utilisé, <b>false</b> sinon.
	 * @see #setUsingPagination(boolean)
	 */
	public boolean isUsingPagination() {
		return usePagination;
	}

	/**
	 * Définit la taille de chaque page lors de requêtes paginées.
	 * 
	 * @param size taille des pages
	 * @see #getPageSize()
	 */
	public void setPageSize(int size) {
		this.pageSize = size;
	}

	/**
	 * Renvoie la taille des pages utilisées pour la pagination lors des
	 * requêtes. (si pagination)
	 * 
	 * @return taille des pages
	 * @see #setPageSize(int)
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Either branch may throw NamingException; the list allocated first is always replaced.
	 */
	@Override
	public List<SearchResult> query(String base, String filter, List<String> attributes) throws NamingException {
		List<SearchResult> results = new ArrayList<SearchResult>();

		if (this.usePagination) {
			results = paginatedQuery(base, filter, attributes);
		}
		else {
			results = nonPaginatedQuery(base, filter, attributes);
		}
		return results;
	}

	@Override
	public List<SearchResult> nonPaginatedQuery(String base, String filter, List<String> attributes) throws NamingException {
		LOGGER.debug("LDAP : Performing query without pagination (base=" + base + ", filter=" + filter + ", attributes=" + dumpListOfAttToReturn(attributes) + ").");
		List<SearchResult> results = new ArrayList<SearchResult>();
		// create search controls [SUBTREE]
		SearchControls searchCtls = new SearchControls();
		searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// Zero means no limit here, so large directories are read completely, with no limit on
		// time or result count.
		searchCtls.setTimeLimit(0);
		searchCtls.setCountLimit(0);
		// A null or empty list leaves the returning attributes unset, so every attribute is
		// returned.
		if (attributes != null && !attributes.isEmpty()) {
			searchCtls.setReturningAttributes(attributes.toArray(new String[attributes.size()]));
		}
		// perform query
		LdapContext ctx = getLdapContext();
		ctx.setRequestControls(null);
		NamingEnumeration<SearchResult> answer = ctx.search(base, filter, searchCtls);

		// on parcourt le résultat et on collecte chaque entrée
		while (answer.hasMoreElements()) {
			results.add(answer.next());
		}

		return results;

	}

	@Override
	public List<SearchResult> paginatedQuery(String base, String filter, List<String> attributes) throws NamingException {
		LOGGER.debug("LDAP : Performing query using pagination (base='" + base + "', filter='" + filter + "', pageSize=" + pageSize + ", attributes=" + dumpListOfAttToReturn(attributes) + ").");
		// la liste des résultats de la requête
		List<SearchResult> results = new ArrayList<SearchResult>();

		// les paramètres de la recherche
		SearchControls searchCtls = new SearchControls();
		searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		searchCtls.setTimeLimit(0);
		searchCtls.setCountLimit(0);
		if (attributes != null && !attributes.isEmpty()) {
			searchCtls.setReturningAttributes(attributes.toArray(new String[attributes.size()]));
		}
		// perform query
		LdapContext ctx = getLdapContext();

		// activation du contrôle de la pagination des réponses
		byte[] cookie = null;
		try {
			// The first page is requested as non-critical, so a server without paging support can
			// still answer in one go.
			ctx.setRequestControls(new Control[] { new PagedResultsControl(pageSize, false) });
		}
		catch (IOException e) {
			LOGGER.error("LDAP : Error during the initalization of the pagination control.", e);
			throw new NamingException("Error during the definition of the pagination control : " + e.getMessage());
		}

		// Each search sends the current request control, and the loop stops when the server
		// returns no cookie. If no PagedResultsResponseControl comes back, cookie keeps its last
		// value.
		do {

			// execute search
			NamingEnumeration<SearchResult> answer = ctx.search(base, filter, searchCtls);
			// Parse entries
			while (answer != null && answer.hasMore()) {
				results.add(answer.next());
			}

			// Examine response controls in order to get the pagination
			// information.
			Control[] controls = ctx.getResponseControls();
			if (controls != null) {
				for (int i = 0; i < controls.length; i++) {
					if (controls[i] instanceof PagedResultsResponseControl) {
						PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
						cookie = prrc.getCookie();
					}
				}
			}

			// Indication du cookie de la 'page' suivante LDAP à la requête de
			// recherche
			try {
				// This control is left on the shared cached context; nonPaginatedQuery clears it
				// before its own search.
				ctx.setRequestControls(new Control[] { new PagedResultsControl(pageSize, cookie, Control.CRITICAL) });
			}
			catch (IOException e) {
				LOGGER.error("LDAP : Error during the update of the pagination control.");
				throw new NamingException("Error during the update of the pagination control : " + e.getMessage());
			}
		}
		while (cookie != null);

		return results;
	}

	@Override
	public boolean checkAuthentication(String user, String password) {
		// Binding with the given credentials is the test; the context that is created is never
		// stored and is closed once the bind has succeeded.
		boolean pass = false;
		try {
			LdapContext ctx = createNewLdapContext(user, password);
			if (ctx != null) {
				pass = true;
				try {
					ctx.close();
				}
				catch (NamingException e) {
					LOGGER.debug("NamingException ", e);
				}
			}
		}
		catch (NamingException e) {
			LOGGER.debug("NamingException ", e);
			pass = false;
		}
		finally {
			if (!pass) {
				LOGGER.debug("LDAP : Authentication failed for the login [" + user + "].");
			}

		}
		return pass;
	}

	@Override
	public boolean checkConnection() {
		// This re-binds with the configured account instead of probing the cached context.
		return checkAuthentication(authUser, authPassword);
	}

	private String dumpListOfAttToReturn(List<String> listOfAtt) {
		StringBuilder sb = new StringBuilder();
		if (listOfAtt != null && !listOfAtt.isEmpty()) {
			for (String att : listOfAtt) {
				sb.append(att).append(";");
			}
		}
		else {
			sb.append("-all-");
		}
		return sb.toString();
	}

	private LdapContext getLdapContext() throws NamingException {
		// When context is null the short-circuit skips isConnected, which would otherwise
		// dereference null.
		if (context == null || !isConnected())
			context = createNewLdapContext(authUser, authPassword);
		return context;
	}

	private LdapContext createNewLdapContext(String login, String password) throws NamingException {
		LdapContext dirContext = null;
		Hashtable<String, String> environment = new Hashtable<String, String>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
		environment.put(Context.PROVIDER_URL, serverURL);
		environment.put(Context.REFERRAL, referral);
		// In "none" mode only the configured account (the very authUser/authPassword that
		// getLdapContext and checkConnection pass) binds anonymously; any other login is bound with
		// "simple", so that its password is checked.
		String mode = "none".equals(authenticationMode) && (login != authUser || password != authPassword) ? "simple" : authenticationMode;
		environment.put(Context.SECURITY_AUTHENTICATION, mode);
		// Hashtable refuse les valeurs nulles
		if (login != null) {
			environment.put(Context.SECURITY_PRINCIPAL, login);
		}
		if (password != null) {
			environment.put(Context.SECURITY_CREDENTIALS, password);
		}

		// Désactivation du pooling de connexions
		environment.put("com.sun.jndi.ldap.connect.pool","false");

		// An empty password is refused unless the bind is anonymous; sent as it is, it could amount
		// to an unauthenticated bind.
		if ((password != null && !password.isEmpty()) || "none".equals(mode)) {
			dirContext = new InitialLdapContext(environment,null);
			LOGGER.debug("LDAP : New context create with the following parameters (name=" + name + ", referral=" + referral + ", auth.mode=" + authenticationMode + ").");
		}
		else {
			String msg = "The password cannot be empty with an authentication mode different to 'none'";
			LOGGER.error("LDAP : " + msg);
			throw new AuthenticationException(msg);
		}

		return dirContext;
	}

	public String toString() {
		return name;
	}

	/**
	 * This calls lookup on an empty name as a cheap round trip. It assumes context is not null.
	 */
	public boolean isConnected() {
		try {
			context.lookup("");
			return true;
		}
		catch (NamingException ex) {
			return false;
		}
	}
}
