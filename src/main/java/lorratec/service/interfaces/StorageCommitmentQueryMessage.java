/*
 * Asks for storage checks on a vector of couples, with one flag for whether the elements must
 * exist and another for whether file presence is tested. Slots 0 to 2 follow constructor order.
 */
package lorratec.service.interfaces;

import java.util.Vector;

import lorratec.net.Message;
import lorratec.util.couple;

public class StorageCommitmentQueryMessage extends Message
{
	static final long serialVersionUID = 123456L;

	public StorageCommitmentQueryMessage(String ident, Vector<couple> testsToPerform, boolean mustExist, boolean testFilePresence)
	{
		super(ident);

		put(testsToPerform);
		put(mustExist);
		put(testFilePresence);
	}

	@SuppressWarnings("unchecked")
	public Vector<couple> getTestsToPerform() {if (size() > 0) return (Vector<couple>)get(0); else return null;}
	public boolean mustExist() {if (size() > 1) return (Boolean)get(1); else return false;}
	public boolean testFilePresence() {if (size() > 2) return (Boolean)get(2); else return false;}

} //  StorageCommitmentQueryMessage
