/*
 * Runs the database property coherency check and reports its result. Any exception is saved as an
 * error and turns the result into false. A completion message is saved in both cases.
 */
package lorratec.entity.tms.dailyactions;

import lorratec.db.DBmaintenance;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;

/**
 * A daily action that checks the coherency of the database properties.
 */


public class CheckDatabasePropertiesCoherencyDailyAction extends DailyAction
{
  protected CheckDatabasePropertiesCoherencyDailyAction(XmlUtilities xml) throws XmlUtilities.XMLParsingException
  {
    super(xml);
  }

  protected boolean perform() throws Exception
  {
    try
    {
    	return DBmaintenance.getInstance().checkDatabasePropertiesCoherency();
    }
    catch (Exception e)
    {
		System_Out_Display.addSaveError(e, "Impossible to check database properties coherency");
		return false;
	}
    finally
    {
    	System_Out_Display.addSaveMsg("CheckDatabasePropertiesCoherencyDailyAction finished");
    }
  }
}
