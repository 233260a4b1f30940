/*
 * Fills in missing urlBackup values in the MMel table by asking one configured remote server for
 * them. The constructor reads the server name, min_acquisition_date, an optional URL conversion
 * pair and url_pattern from the action element's attributes. perform selects the elIds acquired on
 * or after that date whose urlBackup is null or empty. It sends them to the remote server through
 * a momo in batches, optionally rewrites each returned URL, and writes it back row by row. A
 * server name that is not in the remote server list only logs an error at construction, and
 * perform then returns false.
 */
package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.db.DBmaintenance;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecSQL;
import lorratec.db.util_2;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.profile.entityProfile;
import lorratec.util.StorageUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;
import lorratec.util.couple;

public class QueryUrlBackupDailyAction extends DailyAction	
{
	private static final Logger LOGGER =
			LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DAILY_ACTIONS);

	/**
	 * Maximum number of elIds sent in one remote query.
	 */
	private final static int NB_ITERATION_BY_PASS=10000;
	
	private RemoteServer remoteServer=null;
	private String minAcquisitionDate=null;
	private String urlConversionSource=null;
	private String urlConversionDestination=null;
	private String urlPattern=null;	
	
	public QueryUrlBackupDailyAction(XmlUtilities xml) throws IllegalArgumentException
	{
		super(xml);
		try
		{
			Node actionNode=findActionNode(xml);
			String server=((Element)actionNode).getAttribute("server");
			// DOM getAttribute returns an empty string for a missing attribute, so the isEmpty
			// test catches an absent server attribute.
			if (server==null || server.isEmpty()) throw new IllegalArgumentException("query_url_backup action must have a 'server' variable correctly defined ([" + server + "] is wrong)");
			remoteServer=RemoteServersList.getInstance().get(server);
			if (remoteServer==null)
				System_Out_Display.addSaveError("query_url_backup action must have a 'server' variable correctly defined ([" + server + "] is not defined in the Remote Servers)");
			minAcquisitionDate=((Element)actionNode).getAttribute("min_acquisition_date");
			if (minAcquisitionDate==null || minAcquisitionDate.isEmpty()) 
				throw new IllegalArgumentException("query_url_backup action must have a correctly defined minimum acquisition date ([" + minAcquisitionDate + "] is wrong)");
			try
			{
				// Parsing here only validates the date; the result is discarded and any failure
				// becomes an IllegalArgumentException.
				util_2.getCalendarFromString(minAcquisitionDate,0);
			}
			catch (Throwable t)
			{
				throw new IllegalArgumentException("query_url_backup action must have a correctly defined minimum acquisition date ([" + minAcquisitionDate + "] is wrong : "+t+")");
			}
			// Absent conversion or pattern attributes come back as empty strings, not null.
			urlConversionSource=((Element)actionNode).getAttribute("url_conversion_source");
			urlConversionDestination=((Element)actionNode).getAttribute("url_conversion_destination"); 
			urlPattern=((Element)actionNode).getAttribute("url_pattern"); 
		}
		catch (IllegalArgumentException iae)
		{
			throw iae;
		}
		catch (XmlUtilities.XMLParsingException e)
		{
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	
	public TableModel getTableModel()
	{
		DefaultTableModel model=(DefaultTableModel)super.getTableModel();
		model.addRow(new String[]{"server",remoteServer.getLorratecName()});
		model.addRow(new String[]{"min acquisition date",minAcquisitionDate});
		// The conversion is shown only when a non-empty source string is set.
		model.addRow(new String[]{"url Conversion",(urlConversionSource!=null && !urlConversionSource.isEmpty())?"\""+urlConversionSource+"\" ==> \""+urlConversionDestination+"\"":"no conversion"});
		model.addRow(new String[]{"request only url/urlBackup like",urlPattern==null?"no restriction":urlPattern});
		return model;
	}
	
	
	@Override
	protected boolean perform() throws Exception
	{
		// A missing database connection throws rather than returning false.
		if (DBmaintenance.getInstance()==null || DBmaintenance.getInstance().getLorratecSQL()==null) 
			throw new NoDBconnectionException();
		
		if (remoteServer==null)
		{
			System_Out_Display.addSaveError("QueryUrlBackupDailyAction("+getName()+"): no correct remote server defined. Aborting");
			return false;
		}
		
		ArrayList<String> listOfElIds=new ArrayList<String>();
		
		LorratecSQL sql=DailyActionManager.getLorratecSQL();
		
		try
		{
			// 1/ on liste les el objects de la bd qui n'ont pas d'urlBackup
			ResultSet rs=sql.executeQuery("SELECT elId FROM MMel WHERE acquisitionDate>="+util_2.Quote(minAcquisitionDate)+" AND (urlBackup IS NULL OR urlBackup='');");
			while (rs.next()) listOfElIds.add(rs.getString("elId"));
			
			if (listOfElIds.isEmpty())
			{
				System_Out_Display.addSaveMsg("QueryUrlBackupDailyAction: no elId missing urlBackup");
				return true;
			}
			
			// 2/ on boucle sur un momo query vers le serveur distant ...
			entityProfile destProfile=entityProfile.findProfile(remoteServer.getLorratecName());
			// The momo connection uses the destination profile's ip, port and login, looked up by
			// the remote server's name.
			momo m=new momo(thisLorratecApplication.getProperties("lorratecName"),
							null,destProfile.getIp(),destProfile.getPort(),destProfile.getLogin());
			
			// 2/ ... en proposant NB_ITERATION_BY_PASS elIds à chaque fois.
			int nbItems=0,nbIter=0;
			// Each couple holds an elId as first and its urlBackup as second.
			List<couple> answer;					// first->elId						second->UrlBackup
			do
			{ 
				ArrayList<String> subList=new ArrayList<String>();
				// Batch nbIter takes indices from nbIter*10000 upward, at most 10000 of them. For
				// example, 25000 elIds give passes over 0–9999, 10000–19999 and 20000–24999.
				for (int i=0;(i<NB_ITERATION_BY_PASS) && ((nbIter*NB_ITERATION_BY_PASS)+i<listOfElIds.size()) ; i++)
					subList.add(listOfElIds.get((nbIter*NB_ITERATION_BY_PASS)+i));
				
				System_Out_Display.addSaveMsg("QueryUrlBackupDailyAction: querying ["+remoteServer.getLorratecName()+"] for "+subList.size()+" urlBackups");
				answer=m.queryUrlBackup(subList,urlPattern);
				
	           // A null answer means the query failed. The whole action stops, leaving the later
	           // batches unqueried. The failure goes to the watchdog when it is enabled, otherwise
	           // to the emergency display.
	           if (answer == null)
	           {
	               String error="QueryUrlBackupDailyAction: impossible to query server ["+ remoteServer+"]";
	               if (WatchdogManager.getInstance().isEnabled())
	               {
		               LOGGER.error(error);
		               WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),"daily_action",
                              "da-"+getName(),error);
		               return false;
	               }
	               else
	               {
	            	   System_Out_Display.addEmergency(error);
	            	   return false;
	               }
	           }
	           
	           // An empty answer is not an error; the loop moves on to the next batch.
	           if (answer.isEmpty())
	           {
	               System_Out_Display.addSaveMsg("QueryUrlBackupDailyAction. Server ["+remoteServer+"]: no backup Url returned. Un coup dans l'eau.");
	               nbIter++;
	           }
	           else
	           {
	        	   System_Out_Display.addSaveMsg("QueryUrlBackupDailyAction: ["+remoteServer.getLorratecName()+"] has returned "+answer.size()+" urlBackups");
					for (couple elIdUrlBackup:answer)
					{
	    					String urlBackup=(String)elIdUrlBackup.getSecond();
	    					if (urlBackup!=null && urlConversionSource!=null && urlConversionDestination!=null)
	    					{	// remplace la première occurrence de urlConversionSource par urlConversionDestination
	    						// (ex. "file:/" ==> "http://" ou "c:\" ==> "d:\")
	    						int startOfFR=urlBackup.indexOf(urlConversionSource);
	    						if (startOfFR!=-1)
	    							urlBackup=urlBackup.substring(0,startOfFR)+urlConversionDestination+urlBackup.substring(startOfFR+urlConversionSource.length());
	    					}
	    					// A null URL is stored as an empty string; any other URL is passed
	    					// through readOnlyzeUrl and quoted. nbItems counts every returned
	    					// couple, whatever the update changes.
	    					sql.executeUpdate("UPDATE MMel SET urlBackup="+(urlBackup==null?"''":util_2.Quote(StorageUtilities.readOnlyzeUrl(urlBackup)))+" WHERE elId="+util_2.Quote((String)elIdUrlBackup.getFirst())+";");
	    					nbItems++;
					}
					nbIter++;
				}
			}
			while (nbIter*NB_ITERATION_BY_PASS<=listOfElIds.size());
			System_Out_Display.addSaveMsg("QueryUrlBackupDailyAction (server ["+remoteServer+"]:" + nbItems + " urlBackup added");
		}
		catch(Throwable t) // regroupe aussi les SQLException
		{
			// SQL and momo errors both end here and make the action fail.
			System_Out_Display.addSaveError(t);
			return false;
		}
		
		return true;
	}
	
}
