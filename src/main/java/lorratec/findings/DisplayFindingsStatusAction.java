/*
 * Shows, through its icon and tooltip, the most urgent findings status carried by a selected
 * patient, exam or element. The constructor scans the element headers once and records the winner;
 * isValid, isActionEnabled and getTooltip read that value, and clicking does nothing.
 */
package lorratec.findings;

import java.awt.event.ActionEvent;

import org.apache.commons.lang3.StringUtils;

import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.BrowserExam;
import lorratec.entity.tmr.BrowserPatient;
import lorratec.entity.tmr.BrowserTableObject;
import lorratec.entity.tmr.actions.BorneGUIAction;
import lorratec.util.Language;

public class DisplayFindingsStatusAction extends BorneGUIAction {

	public static final String ID = "showFindingsStatus";
	private static final String ACTION_NAME = Language.translate("Findings status");
	
	/**
	 * Null when no scanned header carries a findings code, which makes the action invalid and
	 * disabled and empties the tooltip.
	 */
	private FindingsStatus currentFindingsStatus = null;

	public DisplayFindingsStatusAction(BorneGUI browser, BrowserTableObject<?> element) {
		super(browser, ID, ACTION_NAME);
		
		// A patient or exam contributes each of its elements, a single element only itself; any
		// other table object, or null, leaves the status null.
		if (element != null) {
			if (element instanceof BrowserPatient) {
				BrowserPatient bp = (BrowserPatient)element;
				if (bp != null && !bp.getElements().isEmpty()) {
					for (BrowserElement el : bp.getElements()) {
						checkFindings(el.getElement());
					}
				}
			} else if (element instanceof BrowserExam) {
				for (BrowserElement h : element.getElements()) {
					if(h != null) {
						checkFindings(h.getElement());
					}
				}
			} else if (element instanceof BrowserElement) {
				checkFindings(((BrowserElement) element).getElement());
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Nothing
	}
	
	@Override
	public boolean isValid() {
		return currentFindingsStatus != null;
	}
	
	@Override
	public boolean isActionEnabled() {
		return currentFindingsStatus != null;
	}

	@Override
	public boolean isUsingNewGenerationIcon() {
		return true;
	}
	
	@Override
	public boolean isToolbarable(){
		return false;
	}
	
	@Override
	public String  getTooltip() {
		return currentFindingsStatus != null ? Language.translate("Findings") + " : " + currentFindingsStatus.getDescription() : ""; 
	}

	/**
	 * For one header, only the first constant in declaration order whose bracketed code appears in
	 * the status string is weighed: it replaces the recorded status, and the icon, only if its
	 * priority is higher. Example: a [FDVAL] header then a [FDNEW] header records VALIDATED (1),
	 * then NEW (3), giving the yellow icon.
	 */
	private void checkFindings(basicElHeader beh) {
		if(beh == null || StringUtils.isEmpty(beh.getStatus())) return;

		for (FindingsStatus fs : FindingsStatus.values()) {
			if(beh.getStatus().contains(fs.getElmmStatus())) {
				if(currentFindingsStatus == null || currentFindingsStatus.getPriority() < fs.getPriority()) {
					currentFindingsStatus = fs;
					setIconName(fs.getIconName());
					return;
				} else if (currentFindingsStatus != null && currentFindingsStatus.getPriority() >= fs.getPriority()) {
					return;
				}
			}
		}
	}
}
