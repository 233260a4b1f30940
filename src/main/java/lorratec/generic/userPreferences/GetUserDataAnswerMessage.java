/*
 * Reply to GetUserDataMessage that carries the user's data in positional slots: 0 preferences, 1
 * user instance, 2 upload flag and 3 default properties. The getters read those slots by index, so
 * the put order in the constructor must stay in step with them.
 */
package lorratec.generic.userPreferences;

import java.util.List;

import lorratec.net.Message;

/**
 * 
 * Cf GetUserDataMessage. Ceci est la réponse.
 */
public class GetUserDataAnswerMessage extends Message
{
   public static enum ErrorMessageType {
      UserNotDefined,
      UserNotYetActive,
      UserNotActive,
      UserNotAllowedForTMHome
   };

   static final long serialVersionUID = 123456L;

	public GetUserDataAnswerMessage (
		String ident,
		UserInstance userInstance,
		UserPreferences userParameters,
		boolean uploadParameters,
		ErrorMessageType errorMessageType,
        List<String> defaultProperties)
	{
		super (ident);
		setSecurityLevel (7);
		// The order of the put calls below fixes the indexes that the getters read; reordering
		// them would break every getter.
		put (userParameters);
		put (userInstance);
		put (uploadParameters);
        put (defaultProperties);
	}
	
	@SuppressWarnings("unchecked")
   public UserPreferences getUserPreferences () { return (UserPreferences) get(0); }
	@SuppressWarnings("unchecked")
   public UserInstance getUserInstance () { return (UserInstance) get(1); }
	
	public boolean isUploadPreferences () { return (Boolean) get(2); }
	
	@SuppressWarnings("unchecked")
   public List<String> getDefaultProperties() {return size() > 3 ? (List<String>) get(3) : null;}
}
