/*
 * Action with no click behaviour that shows a series' TM-Community send status as an icon, with
 * the colour legend as its name. The constructor keeps the row's element header and reads the
 * status of the document's first element. getIconName maps that status to an icon file, and
 * getIcon loads it into the action identity. The package-private constructor lets the study
 * subclass fill the element list itself.
 */
package lorratec.entity.tmr.actions.community;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;

import org.apache.commons.collections4.CollectionUtils;

import lorratec.awt.ImageIconManager;
import lorratec.community.enums.CommunityStatus;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.BrowserTableObject;
import lorratec.entity.tmr.actions.BorneGUIAction;
import lorratec.util.Language;

public class CommunityStatusAction extends BorneGUIAction {
	
	private static final long serialVersionUID = -193873684950924463L;
	
	private static final String ACTION_ID = "CommunityStatus";
	
	private static final String ACTION_NAME = Language.translate("Display Community send status") + "\n"
			+ Language.translate("orange = in progress") + "\n"
			+ Language.translate("green = correctly sent") + "\n"
			+ Language.translate("red = problem during sending");

	/**
	 * Icon name
	 */
	static final String IN_PROGRESS_ICON_NAME = "community-in-progress_16.png";
	static final String ACK_ICON_NAME = "community-ack_16.png";
	static final String TIMEOUT_ICON_NAME = "community-nack_16.png";
	
	private CommunityStatus communityStatus;
	
	/**
	 * Shared with CommunityStatusStudyAction, which adds headers through getElements.
	 */
	private List<basicElHeader> elements = new ArrayList<>();
	
	public CommunityStatusAction(BorneGUI browser, BrowserTableObject<?> element) {
		super(browser, ACTION_ID, ACTION_NAME, ACK_ICON_NAME);
		
		// Only BrowserElement rows are handled; for null or any other row, elements stays empty
		// and the status stays null, so isValid is false and getIconName returns "".
		if (element != null && element instanceof BrowserElement) {
			elements.add(((BrowserElement) element).getElement());
			
			// The icon status is read from the document's first element, not from the header
			// stored above.
			communityStatus = ((BrowserElement) element).getDoc().getFirstElement().getCommunityStatus();
		}

	}

	CommunityStatusAction(BorneGUI browser) {
		this(browser, null);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// nothing
	}
	
	@Override
	public Icon getIcon() {
		// When the identity already has an icon, it is replaced by the default icon for the
		// current getIconName and also stored as SMALL_ICON.
		if (getActionIdentity().getIcon() != null) {
			// Retrieve icon
			Icon icon = ImageIconManager.getInstance().retrieveDefaultIcon(this.getIconName());
			// Set icon
			putValue(Action.SMALL_ICON, icon);
			getActionIdentity().setIcon(icon);
		}
		return getActionIdentity().getIcon();
	}
	
	@Override
	public boolean isValid() {
		// Returns true as soon as one header has a non-null status; an empty list gives false.
		if (CollectionUtils.isNotEmpty(elements)) {
			for (basicElHeader element : elements) {
				if (element.getCommunityStatus() != null) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	@Override
	public String getIconName() {
		// With no captured status the name is empty; IN_PROGRESS and TIMEOUT map to their own
		// icons, and every other status falls through to the ack icon.
		if (communityStatus == null) {
			return "";
		}
		if (communityStatus == CommunityStatus.IN_PROGRESS) {
			return IN_PROGRESS_ICON_NAME;
		}
		if (communityStatus == CommunityStatus.TIMEOUT) {
			return TIMEOUT_ICON_NAME;
		}
		return ACK_ICON_NAME;
	}
	
	@Override
	public boolean isUsingNewGenerationIcon() {
		return true;
	}
	
	@Override
	public boolean isToolbarable() {
		return false;
	}

	public List<basicElHeader> getElements() {
		return elements;
	}
	
}
