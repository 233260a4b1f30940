/*
 * Daily action that takes the document IDs chosen by its DailyActionOnDocument base, loads their
 * headers in batches of 1000, and asks Storage to clean each document whose first element URL
 * starts with "DB:". The delete policy passed along comes from an optional single <delete_policy>
 * child. Documents whose cleaning throws CleanPathException are collected. At the end the
 * watchdog, when enabled, gets a failure or completion notice; otherwise failures become an
 * emergency message. perform reports true even when documents failed.
 */
package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.db.DocMM;
import lorratec.db.Storage;
import lorratec.db.basicElHeader;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;

/**
 * Daily action which cleans up the stored content of the selected documents.
 */
public class CleanUpDocumentsDailyAction extends DailyActionOnDocument{
	private final static Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DAILY_ACTIONS);

	/**
	 * null means no policy; blank CDATA is normalised to null in the constructor.
	 */
	private String deletePolicy = null;
	
	public CleanUpDocumentsDailyAction(XmlUtilities pXML) throws XmlUtilities.XMLParsingException {
		super(pXML);
		Node nAction = findActionNode(pXML);
		Vector<Node> vActionChilds = pXML.GetChildNodesByTagName((Element)nAction,"delete_policy");
		// Zero elements keep the null policy; two or more are rejected.
		if(vActionChilds.size()>1 )
			throw new XmlUtilities.XMLParsingException(pXML.getFile(),"Only one <delete_policy> may be defined in the action");
		if(vActionChilds.size()==1){
			Element child = (Element)vActionChilds.firstElement();
			deletePolicy = pXML.getElementCData(child);
			if(deletePolicy.trim().isEmpty())
				deletePolicy=null;
		}
	}
	
	@Override
	protected boolean perform() throws Exception {
		Vector<String> v = retrieveDocumentIds();
		System_Out_Display.addSaveMsg("Number of documents to Cleanup: "+ (v!=null? v.size():0));
		List<String> docsImpossibleToDelete = new ArrayList<String>();
		if (v!=null)
		{
 
	 		// Batching bounds the number of IDs in each header query.
	 		int MAX_NB_HEADERS_IN_A_TIME = 1000;
			int positionInDocIDList = 0;
			
		 	while( positionInDocIDList < v.size() )
		 	{
		 		// split the id list into chunks
		 		Vector<String> subV = new Vector<String>();
				// With 2,500 IDs the chunks cover indexes 0-999, 1000-1999 and 2000-2499, the last
				// bounded by Math.min.
				for (int split = positionInDocIDList; split < Math.min(v.size(), positionInDocIDList + MAX_NB_HEADERS_IN_A_TIME); split ++) 
				{
					subV.addElement( v.elementAt(split) );
				}
				
				// retrieve the documents --> use SQL
		 		System_Out_Display.addSaveMsg("CleanUpDailyAction: SQL DOC ("
						+ positionInDocIDList + " to " + Math.min(v.size(), positionInDocIDList + MAX_NB_HEADERS_IN_A_TIME) + ")");
				System.out.println("CleanUpDailyAction: SQL DOC ("
						+ positionInDocIDList + " to " + Math.min(v.size(), positionInDocIDList + MAX_NB_HEADERS_IN_A_TIME) + ")");
				// The position advances by a full chunk, so after the last one it passes the list
				// size and ends the loop, e.g. 2000 + 1000 = 3000 > 2500.
				positionInDocIDList = positionInDocIDList + MAX_NB_HEADERS_IN_A_TIME;
		 		
			 	Vector<DocMM> vDocs = retrieveDocumentHeaders(subV);
			 	
				for(int i=0;i<vDocs.size();i++)
				{	DocMM doc = vDocs.elementAt(i);
					
					// only start the delete processing if the first element url starts with DB:
					if(doc.getNumberElements()>0)
					{				
						basicElHeader bel = doc.getFirstElement();
						// A first element URL that does not start with "DB:" is taken to mean the
						// document was cleaned before, so it is only logged.
						if ( (bel!=null) && 
							 (bel.getUrl() != null)&&
							 (bel.getUrl().startsWith("DB:")) ) 
						{
							try {
								Storage.getInstance().cleanDoc(DailyActionManager.getLorratecSQL(), doc,deletePolicy);
							} catch (Storage.CleanPathException e) {
								System_Out_Display.addSaveError(e, "Document = "+doc);
								docsImpossibleToDelete.add(doc.getId());
							}
						}
						else
							System_Out_Display.addSaveMsg("CleanUpDocumentDailyAction: doc [" + doc.getId() + "] was already cleaned before");
					}
				}
		 	}
		}
		
		// Alerting system
		if(!docsImpossibleToDelete.isEmpty())
		{
			String errorMessage = "CleanUpDailyAction("+this.getName()+"): some documents are impossible to cleanup: "+docsImpossibleToDelete;
			
			// With the watchdog enabled, the failure is logged and reported as a failed task under
			// "da-" plus the action name; otherwise only an emergency message is shown.
			if(WatchdogManager.getInstance().isEnabled()){
				LOGGER.error(errorMessage);
				WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "daily_action", "da-"+getName(), errorMessage);
			}else{
				System_Out_Display.addEmergency(errorMessage);
			}
		}
		else
		{
			// A completion notice is sent only when the watchdog is enabled.
			if(WatchdogManager.getInstance().isEnabled())
				WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "daily_action", "da-"+getName(), "Cleanup document DA done");
		}
			
		// Failures are signalled through the alerting above, not through the return value.
		return true;
	}

}
