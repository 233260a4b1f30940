package lorratec.notes.tmr.gui.messages;

import java.util.List;

import lorratec.generic.userPreferences.UserInstance;

/**
 * Owner of a recipient selection that recipient views use to remove entries.
 */
public interface RecipientsManager
{

// Public Methods
// ///////////////////////////////////////////////////////////////////////////

	/** Add a new recipient. */
	void addRecipient(UserInstance recipient);

	/** Remove the recipient. */
	void removeRecipient(UserInstance recipient);
	
	/** Return the list of all selected recipients. */
	List<UserInstance> getSelectedRecipients();
	

}
