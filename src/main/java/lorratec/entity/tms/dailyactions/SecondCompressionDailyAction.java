/*
 * Extends recompression so that each recompressed document is sent to another server, with its
 * recipients rewritten to the configured logins on that server. additionalConstructor reads the
 * destination_login elements and requires at least one valid entry. transferDocument tries each
 * inherited destination server in turn, over up to two rounds with 20 seconds between them, and
 * stops at the first server that accepts the document. A successful transfer is written to the
 * recompression-OK logger.
 */
package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.db.DocMM;
import lorratec.db.ElUserAccess;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.entity.tmaa.DMManagerProvider;
import lorratec.entity.tmr.DMManager;
import lorratec.om.dm;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;

public class SecondCompressionDailyAction extends RecompressionDailyAction
{

	private static final Logger RECOMPRESSION_OK_LOGGER =
			LoggerFactory.getInstance().getLogger(LoggerCategory.TM_RECOMPRESSION_OK);

	/**
	 * Bare login names without a host; the host is added for each destination server when sending.
	 */
	protected Vector<String> destinationRecipients;

	protected SecondCompressionDailyAction(XmlUtilities xml) throws IllegalArgumentException,XmlUtilities.XMLParsingException
	{
		super(xml);
		className="SecondCompressionDailyAction";
		logFileRootName="secondCompression";
	}
	
	@Override
	protected void additionalConstructor(XmlUtilities xml) throws IllegalArgumentException, XmlUtilities.XMLParsingException
	{
		destinationRecipients=new Vector<String>();
		Node actionNode=findActionNode(xml);
		Vector childs=xml.GetChildNodesByTagName((Element)actionNode,"destination_login");
		for(int i=0;i<childs.size();i++)
		{
			Node child=(Node)childs.elementAt(i);
			String value=xml.getElementCData((Element)child);
			// A login is rejected if it is null, shorter than two characters or contains "@",
			// because "@server" is appended later.
			if(value==null || value.length()<2 || value.contains("@"))
				throw new IllegalArgumentException("In daily action '"+getName()+"' one destination_login ("+value+") is not correct. "+(getFile()!=null?getFile().getPath():Language.translate("No file")));
			
			destinationRecipients.addElement(value);
		}
		if(destinationRecipients.isEmpty())
		{
			throw new IllegalArgumentException("In daily action '"+getName()+"' at least one destination_login must be specified. "+(getFile()!=null?getFile().getPath():Language.translate("No file")));
		}
	}
	


	@Override
	protected boolean transferDocument(dm newDoc,DocMM doc,Hashtable<String,String> storageDestinationsHash)
	{
		boolean transfertOK=false;
		String serverReachedByTransfer=null;
		// The replaced document's id goes into the "BACKUP:" tag passed with each send.
		String replacedDocId=doc.getId();



		//
		// 1/ on transfère le doc vers le serveur distant
		//
	 
		for (int retry=1;retry<=2 && !transfertOK;retry++)
		{
			// on essaie de transférer le document vers le Tm destinataire.
	 
			for(String destServer : destinationServers)
			{
					 try
					 { 
						 // For every element, the recipients are rebuilt for the current server.
						 // For example, logins "a" and "b" with server "srvX" give "a@srvX" and
						 // "b@srvX". This is redone for each server tried.
						 for(basicElHeader bel:newDoc.getElementsVector())
						 {
							 	Vector<ElUserAccess> newRecipientsList=new Vector<ElUserAccess>();
								for(String login:destinationRecipients)
								{
									ElUserAccess eua=new ElUserAccess();
									eua.setUserTmAddress(login+"@"+destServer);
									newRecipientsList.add(eua);
								}
								bel.setRecipients(newRecipientsList);
						 }
						 // Pending deliveries are reset from the recipients just rewritten.
						 newDoc.recipientsStillToDeliver=newDoc.getAllRecipients();
						 
						 Vector<String> storageDestinations=new Vector<String>();

						// Only the keys of the storage hash are sent as storage destinations; its
						// values are not used.
						if (!storageDestinationsHash.isEmpty())
						{
							Enumeration<String> keys=storageDestinationsHash.keys();
							while (keys.hasMoreElements())
							     storageDestinations.addElement(keys.nextElement());
						}
						DMManager dmManager=DMManagerProvider.getInstance().getDMManager(destServer);

						newDoc.setState(1);
						try
						{
							// Success stops the server loop through break; a false result moves on
							// to the next server.
							if (dmManager.send(newDoc, "BACKUP:"+replacedDocId,storageDestinations))
							{
								transfertOK=true;
								serverReachedByTransfer=destServer;
								break;
							}else
							{
								continue;
							}
						}catch (Throwable t)
						{
							System_Out_Display.addSaveError(t);
							// on redémarre Momo puis on retente l'envoi
							boolean success=dmManager.restartMomo();
							if (success)
							{
								if (dmManager.send(newDoc, "BACKUP:"+replacedDocId,storageDestinations))
								{
									transfertOK=true;
									serverReachedByTransfer=destServer;
									break;
								}else
								{
									continue;
								}
							}else
							{
								continue;
							}

						}
					 }
					catch (Throwable e)
					{
						 // Any other failure for this server, including an exception from the
						 // retry, is logged, and the next server is tried.
						 System_Out_Display.addSaveError(e,className+": transfert KO to server ["+destServer+"]");
					}
			 }
			 // The 20-second wait happens only after a failed first round; an interrupted sleep is
			 // ignored and the second round still runs.
			 if (!transfertOK && retry==1)
			 {
				        System_Out_Display.addSaveError(className+": all destination servers unreachable ("+destinationServers+"). Waiting 20 sec before a second attempt");
				        try {Thread.sleep(20000);} catch (InterruptedException e) {}
			 }
		}
		if (transfertOK)
		{
			String text="document ["+doc.getId()+((doc.getOriginalDocId()!=null)?(" son of ("+doc.getOriginalDocId()+")"):"")+"] recompressed to doc ["+newDoc.getId()+"] ("+newDoc.getName()+") and sent to ["+serverReachedByTransfer+"]";
			RECOMPRESSION_OK_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(),1)+": "+text);
		}
		return transfertOK;
	}
}
