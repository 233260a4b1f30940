/*
 * Daily action whose run delegates entirely to the DBmaintenance singleton's cleanPaths and then
 * reports success. It is built either from explicit schedule values, which fix its name and key,
 * or from XML configuration.
 */
package lorratec.entity.tms.dailyactions;

import lorratec.db.DBmaintenance;
import lorratec.util.XmlUtilities;

public class CheckStorageOccupationDailyAction extends DailyAction {

	public CheckStorageOccupationDailyAction(	String description, int inputDay, int inputHour, int inputMinutes, int inputRepetition) {
		super("checkStoragePathOccupation", 
				description, 
				"check_storage_occupation", 
				inputDay , inputHour , inputMinutes , inputRepetition);
	} // CheckStorageOccupationDailyAction constructor

	public CheckStorageOccupationDailyAction(XmlUtilities xml) throws XmlUtilities.XMLParsingException {
		super(xml);
	}
	
	@Override
	protected boolean perform() throws Exception {
		DBmaintenance.getInstance().cleanPaths();	
		return true;
	}
}
