package lorratec.entity.tms.dailyactions;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import lorratec.db.NoDBconnectionException;
import lorratec.db.ServerLabelDAO;
import lorratec.db.LorratecSQL;
import lorratec.db.LorratecSQLLabelIdGenerator;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ConnectionInfo;
import lorratec.om.label.Label;
import lorratec.om.label.LabelUser;
import lorratec.om.label.ServerLabelManager;
import lorratec.profile.profile;
import lorratec.service.interfaces.DmIdentificationList;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.XmlUtilities;

/**
 * Manager responsible of daily action's labels management, including instantiation, processing.
 *
 */
public class DailyActionLabelsManagement {

	public static final String LABELS_MANAGEMENT_SECTION_NAME = "label_management";
	
	public static final String LABEL_ADD_TAG_NAME = "add_label";
	public static final String LABEL_REMOVE_TAG_NAME = "remove_label";
	
	private List<Label> toAdd = new ArrayList<Label>();
	private List<Label> toRemove = new ArrayList<Label>();
	private LorratecSQL lorratecSQL;
	
	public DailyActionLabelsManagement(LorratecSQL sql) {
		lorratecSQL = sql;
	}
	
	/**
	 * Adding the specified label in the list of labels to add for the related document(s) in the daily action execution.<br>
	 * If no public or role label with the specified name exists, a new IllegalArgumentException is thrown.<br>
	 * The inserted label is public label or a label of the role of the principal context.<br>
	 * @param name name of the label to add.
	 */
	public void addLabelToAdd(String name) {
		// Null or empty names are skipped silently, but a non-empty unknown name throws.
		if (name != null && !name.isEmpty()) {
			Label label = getPublicOrRoleLabelByName(name);
			if (label == null)
				throw new IllegalArgumentException("The provided label to add ["+name+"] doesn't exist!");
			// Duplicates are dropped, so a label listed twice is applied once.
			if (!toAdd.contains(label))
				toAdd.add(label);
		}
	}
	
	public List<Label> getLabelsToAdd() {
		return toAdd;
	}
	
	/**
	 * Adding the specified label in the list of labels to remove for the related document(s) in the daily action execution.<br>
	 * If no public or role label with the specified name exists, a new IllegalArgumentException is thrown.<br>
	 * The inserted label is public label or a label of the role of the principal context.<br>
	 * @param name name of the label to remove.
	 */
	public void addLabelToRemove(String name) {
		if (name != null && !name.isEmpty()) {
			Label label = getPublicOrRoleLabelByName(name);
			if (label == null)
				throw new IllegalArgumentException("The provided label to remove ["+name+"] doesn't exist!");
			if (!toRemove.contains(label))
				toRemove.add(label);
		}
	}
	
	public List<Label> getLabelsToRemove() {
		return toRemove;
	}
	
	public void loadConfigFromXmlNode(Element node) throws XmlUtilities.XMLParsingException {
		
		if (node != null) {
			// Only a <label_management> element is accepted; a null node loads nothing.
			if (!node.getNodeName().equals(LABELS_MANAGEMENT_SECTION_NAME))
				throw new XmlUtilities.XMLParsingException("The section <"+node.getNodeName()+"> is not valid for the labels management.");
			
			// Labels to add
			NodeList toAddChilds = node.getElementsByTagName(LABEL_ADD_TAG_NAME);
			if (toAddChilds != null && toAddChilds.getLength() > 0) {
				for (int i=0; i<toAddChilds.getLength(); i++) {
					Element toAdd = (Element)toAddChilds.item(i);
					// An empty tag has no child and is skipped; only the first child node's text
					// is used as the name.
					if (toAdd.getFirstChild() != null) {
						String name = toAdd.getFirstChild().getNodeValue();
						addLabelToAdd(name);
					}
				}
			}
			
			// Labels to remove
			NodeList toRemoveChilds = node.getElementsByTagName(LABEL_REMOVE_TAG_NAME);
			if (toRemoveChilds != null && toRemoveChilds.getLength() > 0) {
				for (int i=0; i<toRemoveChilds.getLength(); i++) {
					Element toRemove = (Element)toRemoveChilds.item(i);
					if (toRemove.getFirstChild() != null) {
						String name = toRemove.getFirstChild().getNodeValue();
						addLabelToRemove(name);
					}
				}
			}
		}
	}
	
	/**
	 * Making the labels processing in the specified list of ID documents.<br>
	 * @param docIds list of documents ID to add and/or remove the labels from.
	 * @throws LorratecDBException exception is thrown if the labels processing failed.
	 * @throws NoDBconnectionException connection to the database is not existing.
	 */
	public void processLabelsManagement(List<String> docIds) throws LorratecDBException, NoDBconnectionException {
		processLabelsManagements(docIds);
	}
	
	/**
	 * Making the labels processing in the specified ID document.<br>
	 * @param docId document ID to add and/or remove the labels to/from.
	 * @throws LorratecDBException exception is thrown if the labels processing failed.
	 * @throws NoDBconnectionException connection to the database is not existing.
	 */
	public void processLabelsManagement(String docId) throws LorratecDBException, NoDBconnectionException {
		List<String> list = new ArrayList<String>();
		list.add(docId);
		processLabelsManagements(list);
	}
	
	/**
	 * Private method to make the labels processing in the specified list of ID documents.<br>
	 * @param docIds list of ID documents to process.
	 * @throws LorratecDBException exception is thrown if the labels processing failed.
	 * @throws NoDBconnectionException connection to the database is not existing.
	 */
	private void processLabelsManagements(List<String> docIds) throws LorratecDBException, NoDBconnectionException {
		// Nothing is sent when there are no labels to change or no documents.
		if ((!toAdd.isEmpty() || !toRemove.isEmpty()) && docIds != null && !docIds.isEmpty()) {
			
			try {
				
				DmIdentificationList dmList = new DmIdentificationList(docIds, thisLorratecApplication.getLorratecName());
				ConnectionInfo info = new ConnectionInfo();
				// Both address and server are set to the local host, since the request comes from
				// this server itself.
				info.setAddress(InetAddress.getLocalHost());
				info.setClientEntity(thisLorratecApplication.getProperties("version"));
				info.setKeyName("DailyAction");
				info.setMyProfileName(null);
				info.setServer(InetAddress.getLocalHost());
				info.setTMHome(false);
				info.setUserInstance(null);
				profile profile = thisLorratecApplication.getApplicationProfile();
				List<LabelUser> labelUserList = LabelUser.createFromSession();
				// Uses the first session label user, or null when the session has none.
				LabelUser labelUser = (labelUserList != null && !labelUserList.isEmpty()) ? (LabelUser)LabelUser.createFromSession().get(0) : null;
				// Adds and removes are passed in one call, with the add and remove lists as
				// configured.
				new ServerLabelDAO(lorratecSQL, new LorratecSQLLabelIdGenerator(lorratecSQL)).addAndRemoveLabels(toAdd, toRemove, dmList, true, info, profile, labelUser);
				
			} catch (UnknownHostException e) {
				System_Out_Display.addSaveError(e, "Error during the labels management processing in the daily action");
			}
		}
	}
	
	/**
	 * Private method getting the label which is reserved for public and role for the specified label name.<br>
	 * Returns null if no label with the specified name exists with the 'public' or 'role' status.<br>
	 * @param name name of the label to search and retrieve.
	 * @return label the label getting the specified name, with the 'public' or 'role' status, and null if nothing exists.
	 */
	private Label getPublicOrRoleLabelByName(String name) {
		return ServerLabelManager.getInstance().getPublicOrRoleLabelByName(name);
	}
}
