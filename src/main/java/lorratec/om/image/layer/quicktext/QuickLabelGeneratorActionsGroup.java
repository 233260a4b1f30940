/*
 * Menu group that lists the quick-label generator actions for either automatic or manual
 * increment, fetched from QuickLabelSequenceManager when the group is built. When there are no
 * generators it holds a single disabled placeholder action, and the group is kept off the toolbar.
 */
package lorratec.om.image.layer.quicktext;

import java.awt.event.ActionEvent;
import java.util.List;

import lorratec.awt.actions.Action;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.group.ImageSliceViewerActionGroup;
import lorratec.util.Language;

/**
 * This class represents an action group that contains actions to add a quick label. See {@link QuickLabelGeneratorAction}.
 * 
 */
public class QuickLabelGeneratorActionsGroup extends ImageSliceViewerActionGroup {

	public static final String ID_AUTO = "QuickLabelGeneratorAutoActionsGroup";
	public static final String ID_MANUAL = "QuickLabelGeneratorManualActionsGroup";
	private static final String NAME_AUTO = Language.translate("Quick text sequence automatic");
	private static final String NAME_MANUAL = Language.translate("Quick text sequence manual");
	private static final String ICON_NAME_AUTO = "text_32.png";
	private static final String ICON_NAME_MANUAL = "text_32.png";

	/**
	 * Fixed at construction; it selects the id, name, icon and toolbar label, and which actions
	 * the manager returns.
	 */
	private boolean isAutoIncrement = false;

	public QuickLabelGeneratorActionsGroup(ImageSliceViewer isv, boolean isAutomaticIncrement) {
		super(isv, isAutomaticIncrement ? ID_AUTO : ID_MANUAL, null, isAutomaticIncrement ? NAME_AUTO : NAME_MANUAL,
				isAutomaticIncrement ? ICON_NAME_AUTO : ICON_NAME_MANUAL);

		this.isAutoIncrement = isAutomaticIncrement;

		// The list is filled only here in this class, so generators added later appear only if
		// computeActionsList runs again.
		computeActionsList();
	}

	/**
	 * Compute actions list
	 */
	private void computeActionsList() {
		// Clearing first makes a recomputation replace the earlier actions instead of appending to
		// them.
		clear();

		List<Action> actions = QuickLabelSequenceManager.getInstance().getQuickLabelSequenceGeneratorActions(getImageSliceViewer(), this.isAutoIncrement);
		if (actions != null && !actions.isEmpty()) {
			addActions(actions);
		} else {
			// A null or an empty list both lead to the placeholder, so the group never ends up
			// empty.
			addAction(new NoAvailableQuickLabelAction());
		}
	}

	@Override
	public boolean isActionEnabled() {
		return true;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public String getToolbarButtonName() {
		return this.isAutoIncrement ? Language.translate("Automatic") : Language.translate("Manual");
	}

	@Override
	public boolean isToolbarable() {
		return false;
	}

	/**
	 * Inner class to add an action if no other action are available
	 */
	private static class NoAvailableQuickLabelAction extends Action {
		private static final long serialVersionUID = 1L;

		public NoAvailableQuickLabelAction() {
			super("NoAvailableQuickLabelAction", "<" + Language.translate("No available quick label") + ">");
		}

		@Override
		public boolean isActionEnabled() {
			// The placeholder is disabled and its actionPerformed does nothing, so it only shows
			// the message.
			return false;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
		}
	}
}
