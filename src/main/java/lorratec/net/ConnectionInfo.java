package lorratec.net;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Date;
import java.util.Properties;

import lorratec.generic.userPreferences.UserInstance;

/**
 * Carries the details of one client connection: the source and destination addresses, the time,
 * user and profile names, OS details and extra user properties. Most fields are a plain getter and
 * setter. clientEntity holds the full string "entity" or "entity.version", and three getters cut
 * it at the first dot. Serializable, so an instance can be sent between client and server.
 */
public class ConnectionInfo implements Serializable {
  /**
   * Changing this value makes instances written with the old value unreadable.
   */
  static final long serialVersionUID = 5700570275413392277L;
  private InetAddress from;
  private InetAddress to;
  private Date when;
  private String keyName;
  private String myProfileName;
  private String OSUser;
  private UserInstance userInstance;
  /**
   * Backed by Properties, a Hashtable, so a null name or value passed to addUserProperty throws
   * NullPointerException.
   */
  private Properties userProperties=new Properties();
  private boolean tmHome;
  private String clientEntity;
  private String jarVersion;
  private String osArch;
  private String osName;
  private String siteName;
  private String hostName;
  
  /**
   * Returns the source address, kept in the field from.
   */
  public InetAddress getAddress() { return from;}
  public void setAddress(InetAddress from) { this.from=from;}
  /**
    * Gets the name of the key used to identify the client
  */
  public String getKeyName() { return keyName;}
  public void setKeyName(String keyName) { this.keyName=keyName;}
  /**
    * Gets the name of the MyProfile of the user
  */
  public String getMyProfileName() { return myProfileName;}
  public void setMyProfileName(String myProfileName) { this.myProfileName=myProfileName;}
  /**
    * Gets the OS user of the client
  */
  public String getOSUser() { 
  	return OSUser;
  }
  public void setOSUser(String user) { 
  	OSUser=user;
  }
  /**
   * Returns the destination address, kept in the field to.
   */
  public InetAddress getServer() { return to;}
  public void setServer(InetAddress to) { this.to=to;}
  public Date getWhen() { return when;}
  public void setWhen(Date when) { this.when=when;}
  /**
   * Prints the raw clientEntity string, not the part cut at the dot. There is no separator before
   * ClientEntity.
   */
  public String toString() {
    return "Source: IP=["+getAddress()+"], OSUser=["+getOSUser()+"], MyProfile=["+getMyProfileName()+
      "], keyName=["+getKeyName()+
      "]; Destination=["+getServer()+"]; Date=["+getWhen()+"]"+
      "ClientEntity=["+clientEntity+"]";
  }
  public void setUserInstance(UserInstance user) { userInstance = user; }
  public UserInstance getUserInstance() { return userInstance; }
  public void setTMHome(boolean home) { tmHome = home; }
  public boolean isTMHome() { return tmHome; }
  
  public void setClientEntity(String client) { clientEntity = client; }
  /**
   * Returns the text before the first dot: "entity1.123" gives "entity1". With no dot it returns
   * null, even though getClientEntityVersion would return "entity1".
   */
  public String getClientEntity() { 
  	if (clientEntity == null) return null;
  	int i = clientEntity.indexOf(".");
  	if (i == -1) return null;
  	return clientEntity.substring(0, i); 
  }
  
  /**
   * The client version following the client entity and a dot : entity1.version
   * @return null if there is no dot or the client is not specified
   */
  public String getClientVersion() { 
  	// Cuts at the first dot only, so "entity1.1.2" gives "1.2".
  	if (clientEntity == null) return null;
  	int i = clientEntity.indexOf(".");
  	if (i != -1) {
  		return clientEntity.substring(i+1);
  	}
  	return null; 
  }
  
  /**
   * Full client entity string : entity1 or entity1.123  
   * @return may be null 
   */
  public String getClientEntityVersion() { 
  	return clientEntity; 
  }
  
  public String getJarVersion() {
		return jarVersion;
	}

	public void setJarVersion(String jarVersion) {
		this.jarVersion = jarVersion;
	}

	public void addUserProperty(String propertyName,Object value) { userProperties.put(propertyName, value); }
  public Object getUserProperty(String propertyName) { return userProperties.get(propertyName); }

	public void setOsArch(String arch) {
		this.osArch = arch;
	}
	
	public String getOsArch() {
		return osArch;
	}

	public void setOsName(String name) {
		this.osName = name;
	}
	
	public String getOsName() {
		return osName;
	}

	public void setSiteName(String name) {
		this.siteName = name;
	}
	
	public String getSiteName() {
		return siteName;
	}

	public void setHostName(String name) {
		this.hostName = name;
	}
	
	public String getHostName() {
		return hostName;
	}
}
