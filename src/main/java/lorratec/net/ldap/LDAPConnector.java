package lorratec.net.ldap;

import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * Implemented both by a connector to one server and by a primary/secondary failover wrapper.
 */
public interface LDAPConnector {

	/**
	 * La méthode réalise les requêtes dont le type est déternminé par la configuration
	 * de l'instance. En cas d'échec de la requête, une exception est <i>renvoyé</i> indiquant
	 * la cause d'erreur.
	 * 
	 * @param base la base de recherche (LDAP BaseDN, en général c'est un domaine)
	 * @param filter un filtre de recherche
	 * @param attributes une liste d'attribut à renvoyer/attribute to return
	 * @return une liste des résutats
	 * @throws NamingException  si un erreur survient
	 * @see #nonPaginatedQuery(String, String, List)
	 * @see #paginatedQuery(String, String, List)
	 */
	public List<SearchResult> query(String base, String filter, List<String> attributes) throws NamingException;

	/**
	 * La méthode réalise une requête du type non paginée. En cas d'échec de la requête,
	 * une exception est <i>lancé</i> indiquant la cause d'erreur.
	 * 
	 * @param base la base de recherche (LDAP BaseDN, en général c'est un domaine)
	 * @param filter un filtre de recherche
	 * @param attributes une liste d'attribut à renvoyer/attribute to return
	 * 
	 * @return une liste des résutats
	 * @throws NamingException si un erreur survient
	 * @see #query(String, String, List)
	 */
	public List<SearchResult> nonPaginatedQuery(String base, String filter, List<String> attributes) throws NamingException;

	/**
	 * La méthode réalise une requête du type paginée. En cas d'échec de la requête,
	 * une exception est <i>lancé</i> indiquant la cause d'erreur.
	 * 
	 * @param base la base de recherche (LDAP BaseDN, en général c'est un domaine)
	 * @param filter un filtre de recherche
	 * @param attributes une liste d'attribut à renvoyer/attribute to return
	 * 
	 * @return une liste des résutats
	 * @throws NamingException  if un erreur survient
	 * @see #query(String, String, List)
	 */
	public List<SearchResult> paginatedQuery(String base, String filter, List<String> attributes) throws NamingException;

	/**
	 * Returns false rather than throwing when the bind fails.
	 */
	public boolean checkAuthentication(String login, String password);

	/**
	 * Teste si la connexion avec le serveur LDAP est toujours opérationnelle.
	 * 
	 * @return <b>true</b> si la connexion est opérationnelle, <b>false</b> sinon.
	 */
	public boolean checkConnection();

}
