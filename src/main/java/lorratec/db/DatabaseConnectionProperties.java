package lorratec.db;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * How to reach the SQL database, as read from the database configuration files: the JDBC driver
 * class, the server url (such as jdbc:mariadb://host:3306/), the database name and the account.
 */
public class DatabaseConnectionProperties implements Serializable {
	private static final long serialVersionUID = 1L;

	private String driver;

	private String url;

	private String databaseName;

	private String user;

	private String password;

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The JDBC connection string: the url followed by the database name, with the account as url
	 * parameters.
	 */
	public String getConnectionString() {
		// A null url throws NullPointerException here, so the url must be set before the
		// connection string is asked for.
		StringBuilder sb = new StringBuilder(url);
		if (!url.endsWith("/")) {
			sb.append('/');
		}
		sb.append(databaseName);
		// The first parameter opens with '?' and any later one with '&': "?user=a&password=b", or
		// "?password=b" when there is no user.
		char separator = '?';
		if (user != null) {
			// Encoding keeps an '&', '=' or '?' in the account from ending the parameter.
			sb.append(separator).append("user=").append(URLEncoder.encode(user, StandardCharsets.UTF_8));
			separator = '&';
		}
		if (password != null) {
			sb.append(separator).append("password=").append(URLEncoder.encode(password, StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	/**
	 * Never shows the password.
	 */
	@Override
	public String toString() {
		return "database [" + databaseName + "] at [" + url + "] as [" + user + "]";
	}
}
