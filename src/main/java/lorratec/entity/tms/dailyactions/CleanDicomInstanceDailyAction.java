/*
 * Daily action that deletes old rows from the DICOM instance table, keeping a retention period of
 * 30 days unless the action's XML node sets number_of_days_to_store. perform hands that period to
 * the DBmaintenance singleton and reports success only when the returned string is null.
 */
package lorratec.entity.tms.dailyactions;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.db.DBmaintenance;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;

public class CleanDicomInstanceDailyAction extends DailyAction {

	/**
	 * Default retention, kept when the attribute is absent or empty.
	 */
	private int numberOfDaysToStore = 30;

	public CleanDicomInstanceDailyAction(int inputDay, int inputHour, int inputMinutes, int inputRepetition) {
		super("CleanDicomInstance",
			  "Clean the Dicom Instance DB table",
			  "clean_dicom_instance",
			  inputDay, inputHour, inputMinutes, inputRepetition);
	}

	public CleanDicomInstanceDailyAction(XmlUtilities pXML) throws XmlUtilities.XMLParsingException
	{
		super(pXML);

		try
		{
			Node nAction = findActionNode(pXML);

			String sValue = null;
			try {
				// A missing attribute is read back as an empty string rather than null, so
				// an empty value keeps the default.
				sValue = ((Element) nAction).getAttribute("number_of_days_to_store");
			} catch (Exception e) {
				throw new XmlUtilities.XMLParsingException(pXML.getFile(), "One <number_of_days_to_store> must be defined in the action");
			}
			// DOM getAttribute returns an empty string for a missing attribute, so this check
			// keeps the default then; "7" keeps 7 days, while a non-numeric value makes parseInt
			// throw NumberFormatException, an IllegalArgumentException that the rethrow below
			// passes on unchanged.
			if (sValue != null && !sValue.isEmpty())
				this.numberOfDaysToStore = Integer.parseInt(sValue);
		}
		catch (IllegalArgumentException iae)
		{
			throw iae;
		}
		catch (XmlUtilities.XMLParsingException e) 
		{
			// Parsing failures from findActionNode or the lookup above leave the constructor as
			// unchecked exceptions.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	protected boolean perform() throws Exception {
		try {
			String sResult = DBmaintenance.getInstance().cleanDicomInstanceTable(this.numberOfDaysToStore);
			// Any non-null result string is treated as a failure message.
			return sResult == null;
		} catch (Exception e) {
			// Exceptions are logged and turned into a false result instead of propagating.
			System_Out_Display.addSaveError(e, "Impossible to clean the DicomInstance table");
			return false;
		}
	}

}
