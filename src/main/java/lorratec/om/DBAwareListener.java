/*
 * Callback that takes string arguments, then handles one object given a database interface.
 */
package lorratec.om;

import lorratec.db.LorratecDatabaseInterface;

public interface DBAwareListener {
	public void handleParameters(String[] arguments);

	public boolean handleObject(LorratecDatabaseInterface lorratecDB, Object dbObject);
}
