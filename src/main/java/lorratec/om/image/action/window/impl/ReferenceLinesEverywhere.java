/*
 * Toggle that shows one viewer's reference lines in all views and keeps the same toggle in other
 * compatible viewers in step. The state lives in the RefLinePresenter rather than in the action:
 * getValue reads it, and setValue writes it, mirrors the new value into the other
 * ReferenceLinesEverywhere actions sharing this identity, and asks RefLineManager to redraw. The
 * skipCrossViewersHandling flag keeps that mirroring from re-entering when another action's button
 * model is changed.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.ButtonModel;

import lorratec.awt.actions.Action;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.RefLineManager;
import lorratec.om.image.action.slice.impl.ImageSliceViewerToggleAction;
import lorratec.om.image.toolbar.SingleToolbarManager;
import lorratec.util.Language;

public class ReferenceLinesEverywhere extends ImageSliceViewerToggleAction {
	/**
	 * Set on another instance while its button is being changed from here, so if its setValue runs
	 * it skips syncing and clears the flag.
	 */
	private boolean skipCrossViewersHandling;
	/**
	 * The constructor casts the same object to ImageSliceViewer, so rlp must be both a presenter
	 * and a viewer.
	 */
	private final RefLineManager.RefLinePresenter rlp;

	public ReferenceLinesEverywhere(final RefLineManager.RefLinePresenter rlp) {
		super((ImageSliceViewer) rlp, "ReferenceLinesEverywhere", Language
				.translate("Reference this image in all views"),
				"draw-reference-line_32.png");
		this.rlp = rlp;
	}

	/**
	 * Left empty because the toggle works through setValue.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// unused
	}

	@Override
	public boolean isValid() {
		return super.isValid()
				&& !thisLorratecApplication.isCurrentInstanceTMD();
	}

	@Override
	public boolean isActionEnabled() {
		// Greyed out while reference lines are disabled on the presenter.
		return rlp.isRefLinesEnabled();
	}

	@Override
	public boolean getValue() {
		// Reads as off whenever reference lines are disabled, even if the everywhere flag is still
		// set on the presenter.
		return rlp.getDisplayRefLinesEverywhere() && rlp.isRefLinesEnabled();
	}

	@Override
	public void setValue(boolean newValue) {
		this.getImageSliceViewer().requestFocusInWindow();
		rlp.setDisplayRefLinesEverywhere(newValue);
		// On a mirrored change the flag is consumed here, so the next user click syncs normally
		// again.
		if (!skipCrossViewersHandling) {
			syncCompatibleActionStates(newValue);
			// this updated the referenceLinesEverywhere all views based on the
			// current "DisplayRefLinesEverywhere" state
			RefLineManager.getInstance().updateReference(rlp);
		} else {
			skipCrossViewersHandling = false;
		}
	}

	private void syncCompatibleActionStates(boolean newValue) {
		List<Action> actions = SingleToolbarManager.getInstance()
				.getActionsManager().getActionsByIdentityAndContainer(
						getActionIdentity());
		for (Action action : actions) {
			if (action instanceof ReferenceLinesEverywhere) {
				ReferenceLinesEverywhere referenceLinesEverywhereAction = (ReferenceLinesEverywhere) action;
				// Compatibility is judged from this viewer's study; when it fails, no other toggle
				// is changed.
				if (RefLineManager.getInstance().isCompatible(
						getImageSliceViewer().getDicomStudy())) {
					// Set only while the model is selected, in case a listener calls back into setValue
					// on that action; setSelected itself fires no action, so the flag is cleared after.
					ButtonModel otherModel = referenceLinesEverywhereAction.getButtonModel();
					// Models already in the target state are left alone, which avoids needless
					// selection events.
					if (otherModel.isSelected() != newValue) {
						referenceLinesEverywhereAction.skipCrossViewersHandling = true;
						otherModel.setSelected(newValue);
						referenceLinesEverywhereAction.skipCrossViewersHandling = false;
					}
				}
			}
		}
		RefLineManager.getInstance().updateReference(rlp);
	}

	@Override
	public void onValueChanged() {
		// Pushes the presenter state into the button so it shows the real state after outside
		// changes.
		boolean value = getValue();
		ButtonModel model = getButtonModel();
		setSelected(model, value);
	}
}
