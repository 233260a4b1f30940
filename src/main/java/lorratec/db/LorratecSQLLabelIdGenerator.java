/*
 * Builds a label id from the lorratecName property: up to three leading characters of the hospital
 * name, then the entity name, a dot and the next counter value from the store. For example,
 * hospital "Central", entity "TM-A-1" and counter 42 give "CenA1.42".
 */
package lorratec.db;

import lorratec.generic.thisLorratecApplication;
import lorratec.profile.entityProfile;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDBException;

public class LorratecSQLLabelIdGenerator implements ServerLabelDAO.LabelIdGenerator
{
	private final LorratecDatabaseStoreInterface lorratecSQL;

	public LorratecSQLLabelIdGenerator(LorratecDatabaseStoreInterface lorratecSQL)
	{
		this.lorratecSQL = lorratecSQL;
	}

	/**
	 * Generates a new labelId for an image
	 * 
	 * @return id
	 * @throws LorratecDBException
	 * @throws NoDBconnectionException
	 */
	@Override
	public String getNextLabelId() throws LorratecDBException, NoDBconnectionException
	{
		String TMSTmAddress = thisLorratecApplication.getProperties("lorratecName");
		String hospital = entityProfile.getHospitalNameFromTmAddress(TMSTmAddress);
		if (hospital == null)
		{
			throw new LorratecDBException("LorratecSQL.labelCreate: impossible to extract hospital name from TMStmAddress [" + TMSTmAddress + "]");
		}
		// Shorter hospital names are kept whole, so "AB" gives the prefix "AB".
		String tmsPrefix = hospital.substring(0, Math.min(3, hospital.length()));
		String entity = entityProfile.getEntityNameFromTmAddress(TMSTmAddress);
		if (entity == null)
		{
			throw new LorratecDBException("LorratecSQL.labelCreate: impossible to extract entity name from TMStmAddress [" + TMSTmAddress + "]");
		}
		// Names starting with TM or tm lose those two letters and all dashes. Other names, e.g.
		// "Lab", are appended unchanged, giving "CenLab".
		if (!entity.startsWith("TM") && !entity.startsWith("tm"))
		{
			tmsPrefix = tmsPrefix + entity;
		} else
		{
			tmsPrefix = tmsPrefix + StringUtilities.replace(entity.substring(2), "-", "");
		}

		String id = tmsPrefix + "." + lorratecSQL.getNextLabelIdCounter();

		return id;
	}
}
