package lorratec.service.interfaces;

import java.util.Vector;

import lorratec.db.UserIdentification;
import lorratec.net.Message;

/**
 * This message is to ask the TM service to delete the given DOC_ID on the given SERVER.
 */
public class DeleteMessage extends Message {
  
 	static final long serialVersionUID = 123456L;

 	
	/**
	 * Field order is fixed for older readers: login at 2 for compatibility, then flag, sender
	 * name, patient name and full user data at 6; new fields may only be appended.
	 */
	public DeleteMessage(String ident, String id, String server, UserIdentification userIdentification, boolean deleteOnAllServers, 
			String fromLorratecName, String patientName) {
		super(ident);
		put(id);
		put(server);
		put(userIdentification.getUserId()); // needed for backwards compatibility
		put(deleteOnAllServers);
		put(fromLorratecName);
		put(patientName);
		put(userIdentification.getVectorFromData());
		setSecurityLevel(4);
	} // end of DeleteMessage
	

	
	public String getDocId() {
	  return (String)get(0);
	} // end of getDocId   
 
	public String getServerName() {
	  return (String)get(1);	  
	} // end of getServerName  
	
	private String getUserLogin() {
	  return (String)get(2);	  
	} // end of getUserLogin  	

	/**
	 * Older messages with fewer than four fields default to deleting on this server only.
	 */
	public boolean getDeleteOnAllServers() {
	  if (size() >= 4) {
	    return ((Boolean)get(3)).booleanValue();
	  }
	  else {
	    return false;
	  }
	}  // end of getDeleteOnAllServers 
	
	public String getFromLorratecName() {
	  if (size() >= 5) {
	    return (String)get(4);
	  }
	  else {
	    return null; // for backward compatibility with messages without this field
	  }
	}  // end of getFromLorratecName   

	
	/**
	 * A missing or null patient name becomes "Unknown".
	 */
	public String getPatientName() {
	  if (size() >= 6) {
		  if ((String)get(5) != null)
		    return (String)get(5);
		  else
			  return "Unknown";
	  } else {
	    return "Unknown"; // for backward compatibility with messages without this field
	  }
	}  // end of getPatientName  

	/**
	 * With the full user data at index 6 it is rebuilt from that vector; otherwise only the login
	 * from index 2 is used.
	 */
	public UserIdentification getUserIdentification() {
	  if (size() > 6) { // new versions
		 return  UserIdentification.buildObjectFromVector((Vector)get(6));
	  }
	  else { // old versions
		  return new UserIdentification(getUserLogin());
	  }
	}
} // end of class DeleteMessage
