/*
 * Optimises the main database tables and, when a worklist database server instance exists, that
 * server's tables as well. The result is true only if neither step reports a problem. For the main
 * database, success means a null result. For the worklist server, failure means a non-null,
 * non-empty result string, which is also logged. Any exception is logged and turns the result into
 * false.
 */
package lorratec.entity.tms.dailyactions;

import lorratec.db.DBmaintenance;
import lorratec.net.WorklistDbServer;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;

public class OptimiseTablesDailyAction extends DailyAction
{
	private boolean onlyAnalyze=false; // TODO: gérer une variable dans l'action et afficher une éventuelle erreur dans getTableModel
	
	public OptimiseTablesDailyAction(int inputDay,int inputHour,
	                                 int inputMinutes,int inputRepetition)
	{
		super("optimiseTables","Optimises the DB tables","optimise_tables",inputDay,inputHour,inputMinutes,inputRepetition);
	}

	public OptimiseTablesDailyAction(XmlUtilities xml) throws XmlUtilities.XMLParsingException
		 
	{
		super(xml); 
	}

	protected boolean perform()	throws Exception
	{
		try
		{ 
			String res;
			boolean success;
			res=DBmaintenance.getInstance().optimizeTables(DBmaintenance.getInstance().getLorratecSQL(),"DB");
			// Any non-null string here, even an empty one, counts as failure for the main
			// database.
			success=(res==null);
			
			if (WorklistDbServer.getInstance()!=null)
			{
				res=WorklistDbServer.getInstance().optimizeTables(onlyAnalyze); 
				if (res!=null && !res.isEmpty())
				{
					success=false;
					System_Out_Display.addSaveError("Impossible to optimize worklist database : "+res);
				}
			}
			
			return success; 
		}
		catch (Exception e)
		{
			System_Out_Display.addSaveError(e,"Impossible to optimise the tables");
		}
		return false;
}

}
