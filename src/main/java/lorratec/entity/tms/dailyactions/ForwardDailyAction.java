/*
 * Forwards the documents matched by the action's query to the servers listed in its configuration,
 * and can send an EPR notification for each. The constructor reads one or more server entries and
 * an optional epr_notification element. perform loads document ids and fetches headers in batches
 * of 1000. For each document it builds two recipient lists from the servers, sends community
 * recipients as a tm-community ForwardMessage, sends the rest through the default routing, and
 * then runs label management.
 */
package lorratec.entity.tms.dailyactions;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.db.DocMM;
import lorratec.db.UserIdentification;
import lorratec.db.UserParam;
import lorratec.db.Users;
import lorratec.entity.tmaa.DMManagerProvider;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.om.dm;
import lorratec.om.image.PresentationThumbCtx;
import lorratec.om.image.PresentationThumbStructureFormat;
import lorratec.om.routingDm.routingDm;
import lorratec.om.utils.EprUtils;
import lorratec.service.interfaces.ForwardMessage;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.XmlUtilities;

public class ForwardDailyAction extends DailyActionOnDocument {

	/**
	 * Raw server entries in configuration order. perform sorts each one by whether it contains
	 * "external@", contains any "@", or neither.
	 */
	private List<String> servers;

	private boolean mustPerformEprNotification = false;
	private String thumbPath =null;
	private PresentationThumbCtx thumbCtx = null;

	public ForwardDailyAction(XmlUtilities xml) throws XmlUtilities.XMLParsingException {
		super(xml);
		this.servers = new Vector<String>();
		Node actionNode = findActionNode(xml);
		List<Node> childs= xml.GetChildNodesByTagName((Element) actionNode, "server");
		for(Node child : childs){
			String value = xml.getElementCData((Element) child);
			servers.add(value);
		}
		// A daily action with no server elements is rejected at construction.
		if (servers.isEmpty()){
			throw new IllegalArgumentException("In daily action '"+getName()+ "' at least one server must be specified. "+ (getFile()!=null ? getFile().getPath() : Language.translate("No file") ));
		}

		List<Node> childNodes = xml.GetChildNodesByTagName((Element) actionNode, "epr_notification");
		// The notification is set up only when there is exactly one epr_notification child and its
		// export attribute is exactly "yes"; otherwise no notification is sent.
		if (childNodes.size()==1) {
			Element eprNotification = (Element) childNodes.get(0);
			if ("yes".equals(eprNotification.getAttribute("export")) ) {
				mustPerformEprNotification=true;

				String tp = eprNotification.getAttribute("thumb_path");
				if (tp!=null && !tp.isEmpty()) {
					thumbPath = FileUtilities.convertPathToFileSeparator(tp);
				}

				thumbCtx = new PresentationThumbCtx();
				String format = eprNotification.getAttribute("structure_format");
				StringTokenizer st = new StringTokenizer(format, " ");
				// Only the first space-separated token sets the structure format. An empty
				// structure_format attribute makes nextToken throw NoSuchElementException.
				thumbCtx.setStructureFormat(st.nextToken());

				// If format is STRUCTURE<space>TEMPLATE then give the template full path as templateFileName.
				if(thumbCtx.getStructureFormat() == PresentationThumbStructureFormat.TEMPLATE) {
					// The path is everything after the first nine characters, trimmed, which fits
					// an eight-character structure token followed by one space.
					thumbCtx.setTemplateFilename(VectorUtilities.newVector(FileUtilities.convertPathToFileSeparator(format.substring(9).trim())));
				}
			}
		}
	}

	public List<String> getServers() {
		return this.servers;
	}

	@Override
	protected boolean perform() throws Exception {
		List<String> docIds = retrieveDocumentIds();

		int MAX_NB_HEADERS_IN_A_TIME = 1000;

		// A null id list is logged and counted as success with nothing to forward.
		if (docIds==null) {
			System_Out_Display.addSaveError("ForwardDailyAction: retrieveDocumentsHeaders returned no answer (null) ==> no documents to forward");
			return true;
		}

		int positionInDocIDList = 0;
		while (positionInDocIDList < docIds.size() ) {

			// Fill the partialDocIdList
			Vector partialDocIdList = new Vector();
			// Each batch holds at most 1000 ids. With 2500 ids the batches cover 0 to 1000, 1000
			// to 2000 and 2000 to 2500, upper bounds exclusive.
			for (int split=positionInDocIDList;split < Math.min(docIds.size(),positionInDocIDList+MAX_NB_HEADERS_IN_A_TIME);split++) {
				partialDocIdList.addElement(docIds.get(split));
			}
			System_Out_Display.addSaveMsg("ForwardDailyAction: SQL DOC ("+positionInDocIDList+" to "+Math.min(docIds.size(),positionInDocIDList+MAX_NB_HEADERS_IN_A_TIME)+")");
			System.out.println("ForwardDailyAction: SQL DOC ("+positionInDocIDList+" to "+Math.min(docIds.size(),positionInDocIDList+MAX_NB_HEADERS_IN_A_TIME)+")");
			positionInDocIDList += MAX_NB_HEADERS_IN_A_TIME;

			List<DocMM> docs = retrieveDocumentHeaders(partialDocIdList);
			for (final DocMM doc1 : docs) {

				dm doc = new dm();
				doc.copyFrom(doc1);

				Vector recipients = doc.getAllRecipients();

				// Both lists are rebuilt for each document, so recipients never carry over from
				// one document to the next.
				Vector genericRecipients = new Vector();
				Vector communityRecipients = new Vector();
				boolean isTMCommunity = false;

				for(String server : servers){

					isTMCommunity = server.contains("external@");

					if(isTMCommunity){
						communityRecipients.addElement(server);
					}else{
						boolean completeAddress = server.contains("@");
						if(!completeAddress){
							// A bare server name maps each local recipient of the document onto
							// that server; recipients that are not local are left out for this
							// server.
							RemoteServer remoteServer = RemoteServersList.getInstance().get(server);

							for (int k=0;k<recipients.size();k++) {
								String recipient = (String)recipients.elementAt(k);
								if (Users.isLocalUser(recipient)) {
									String user = UserParam.getUserNameOfLogin(recipient);
									String newUser;
									if (remoteServer==null) {
										// With no registered remote server, the login is resolved
										// to a user name and suffixed, so a local recipient
										// forwarded to server "siteB" becomes "<name>@siteB".
										newUser = UserParam.getUserNameOfLogin(user) + "@" + server;
									}
									else {
										newUser = remoteServer.computeRemoteUser(new UserIdentification(user)).getUserId();
									}
									genericRecipients.addElement(newUser);
								}
							}
						} else {
							// An entry with "@" but without "external@" is used verbatim as a
							// recipient.
							genericRecipients.addElement(server);
						}
					}
				}

				//EPR notification
				if (this.mustPerformEprNotification) {
					EprUtils.notifyToEPR(doc, this.thumbCtx, this.thumbPath);
				}

				// The community message is built before recipientsStillToDeliver is overwritten
				// with the generic list. It is only sent when a default DM manager exists;
				// otherwise it is skipped without a message.
				if (!communityRecipients.isEmpty()){
					doc.recipientsStillToDeliver = communityRecipients;
					ForwardMessage message = new ForwardMessage("tm-community", doc, true);
					if (DMManagerProvider.getInstance().getDefaultDMManager() != null) {
						DMManagerProvider.getInstance().getDefaultDMManager().sendMessage(message);
					}
				}
				if (!genericRecipients.isEmpty()){
					doc.recipientsStillToDeliver = genericRecipients;
					routingDm.getDefaultRoutingDm().forwardDm(doc, false, false, null, null);
				}
				//execute the label management
				this.processLabelManagementOnDocument(doc.getId());
			}
		}
		return true;
	}
}
