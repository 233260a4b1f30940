/*
 * Deletion callback set up from LorratecProperties, told of deletions by ID string or dm.
 */
package lorratec.om;

import lorratec.util.LorratecProperties;

public interface DeleteListener {
	public boolean handleParameters(LorratecProperties lorratecHeader);
	public boolean handleDeleted(String deletedID);
	public boolean handleDeleted(dm deletedPatient);
}
