/*
 * Opens the measure management view for a single exam element. That element is either the first
 * one selected in the browser or the first of a list captured at construction, and the constructor
 * used decides which source applies. Both validity and enablement depend on the 'measures.show'
 * property. The action is enabled only when some candidate element's status contains the '[MEASR]'
 * marker.
 */
package lorratec.entity.tmr.actions.measures;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.BrowserExam;
import lorratec.entity.tmr.BrowserTableObject;
import lorratec.entity.tmr.actions.BorneGUIAction;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.MeasureManager;
import lorratec.util.Language;

public class LoadMeasuresAction extends BorneGUIAction {

	private static final long serialVersionUID = 1L;

	private static final String ID = "LoadMeasures";

	private static final String ACTION_NAME = Language.translate("Load measures management");

	private static final String ICON_NAME = "measure-mgt_32.png";

	/**
	 * Elements captured by the two-argument constructor; the list stays empty in selection mode,
	 * or when the given object is null or neither an exam nor an element.
	 */
	private List<basicElHeader> elements = new ArrayList<>();
	private boolean useUserSelection = true;

	public LoadMeasuresAction(BorneGUI browser)	{
		super(browser, ID, ACTION_NAME, ICON_NAME);
		useUserSelection = true;
	}

	public LoadMeasuresAction(BorneGUI browser, BrowserTableObject<?> element) {
		super(browser, ID, ACTION_NAME, ICON_NAME);
		useUserSelection = false;
		if (element != null) {
			// For an exam, the header of every non-null child is taken in order; a single element
			// contributes its own header.
			if (element instanceof BrowserExam) {
				for (BrowserElement h : element.getElements()) {
					if (h != null)
						elements.add(h.getElement());
				}
			}
			else if (element instanceof BrowserElement) {
				elements.add(((BrowserElement) element).getElement());
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		basicElHeader header = null;

		if (useUserSelection) {
			// Only the first selected element is loaded, even when several are selected, so a
			// non-empty selection is required here; isActionEnabled checks for one.
			header = browser.getSelectedBrowserElements().get(0).getElement();
		} 
		else {
			if (!elements.isEmpty())
				header = elements.get(0);
		}

		// In fixed mode with an empty list, header stays null and is passed on unchanged.
		MeasureManager.getInstance().loadMeasureManagerForExam(header);
	}

	@Override
	public boolean isValid() {
		// Hidden whenever 'measures.show' equals NEVER in any letter case, with USER used when the
		// property is unset; in fixed mode the action also needs captured elements.
		return (useUserSelection || (!useUserSelection && elements != null && !elements.isEmpty()))
				&& !"NEVER".equalsIgnoreCase(thisLorratecApplication.getProperties("measures.show", "USER"));
	}

	@Override
	public boolean isActionEnabled() {
		String showMeasureConfigProp = thisLorratecApplication.getProperties("measures.show", "USER");
		if ("NEVER".equalsIgnoreCase(showMeasureConfigProp))
			return false;

		List<basicElHeader> els;
		if (useUserSelection) {
			List<BrowserElement> elements = browser.getSelectedBrowserElements();
			if (elements == null || elements.isEmpty())	{
				return false;
			}
			els = new ArrayList<>();
			for (BrowserElement be : elements) {
				els.add(be.getElement());
			}
		} 
		else {
			if (this.elements == null || this.elements.isEmpty()) {
				return false;
			}

			els = this.elements;
		}

		// The marker check covers every candidate, while actionPerformed loads only the first; a
		// selection of A without the marker and B with it enables the action, and the click then
		// loads A.
		for (basicElHeader h : els) {
			if (h.getStatus() != null && h.getStatus().contains("[MEASR]"))
				return true;
		}

		return false;
	}

	@Override
	public boolean isUsingNewGenerationIcon() {
		return true;
	}

	@Override
	public boolean isToolbarable() {
		return false;
	}
}
