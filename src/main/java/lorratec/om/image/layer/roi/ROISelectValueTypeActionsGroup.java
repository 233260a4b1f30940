/*
 * Builds a toolbar group for a slice viewer with one toggle for each ROI value type, letting the
 * user choose whether ROIs report min, max or mean. Each toggle reads its state from the shared
 * ROIManager singleton and writes the choice back there when selected. It then switches the
 * viewer's left mouse tool to the action registered as "ROIleft", if that action exists and is a
 * mouse action. The toggles listen for value-type change events, so their enabled state is
 * reevaluated whenever the active type changes.
 */
package lorratec.om.image.layer.roi;

import lorratec.awt.actions.Action;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.action.slice.group.ImageSliceViewerActionGroup;
import lorratec.om.image.action.slice.impl.ImageSliceViewerToggleAction;
import lorratec.om.image.action.slice.impl.ImageWindowMouseAction;
import lorratec.om.image.layer.shortaxis.ShortAxisManager;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class ROISelectValueTypeActionsGroup extends ImageSliceViewerActionGroup {

	public final static String ID = "ROISelectValueTypeActionsGroup";

	private static final String ICON_NAME = "right_angle.gif";

	public final static String ACTION_NAME = "ROI";

	public ROISelectValueTypeActionsGroup(ImageSliceViewer imageSliceViewer) {
        super(imageSliceViewer, ID, null, Language.translate("ROI mode"), ICON_NAME);
		computeActionsList();
	}

	private void computeActionsList() {
		// Clearing first means a second call rebuilds the list instead of adding duplicate
		// toggles. One toggle is added for each enum constant, in declaration order.
		clear();
        for (ROIValueType type : ROIValueType.values()) {
            addAction(new ROISelectValueTypeToggleAction(getImageSliceViewer(), type));
		}
	}

	/**
	 * group always enabled if visible !
	 */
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
        return Language.translate("Types");
    }

    /**
     * Special Toggle action to change the active ROIValueType
     * and set the left mouse tool to the ROI tool.
     */
    public static class ROISelectValueTypeToggleAction extends ImageSliceViewerToggleAction implements IEventListener {

        private final static String ACTION_ID_PREFIX = "ROISelectValueTypeAction";
        /**
         * This prefix is translated once, when the class is initialized, and is not translated
         * again afterwards.
         */
        private final static String ACTION_NAME_PREFIX = Language.translate("ROI") + " : ";

        private ROIValueType mode;

        // Registered on the singleton ROIManager through a WeakEventListener
        // so that the manager keeps no strong reference to this action.
        private final WeakEventListener weakEventListener = new WeakEventListener(this);

        public ROISelectValueTypeToggleAction(ImageSliceViewer imageSliceViewer, ROIValueType mode) {
            // For MEAN the id becomes "ROISelectValueTypeActionMEAN", so each value type has a
            // distinct action id.
            super(imageSliceViewer, ACTION_ID_PREFIX + mode.getId(), ACTION_NAME_PREFIX + mode.getName(), null);
            this.mode = mode;
            // The toggle registers on construction and stays registered until cleanMemory removes
            // it.
            ROIManager.getInstance().getEventProducer().addEventListener(weakEventListener);
        }
        
        @Override
        public void cleanMemory() {
        	super.cleanMemory();
        	ROIManager.getInstance().getEventProducer().removeEventListener(weakEventListener);
        }

        @Override
        public boolean getValue() {
            // A toggle is selected exactly when the manager's active type is its own type, so at
            // most one toggle reads true. None reads true when the active type is null.
            return ROIManager.getInstance().getActivatedROIValueType() == this.mode;
        }

        @Override
        public void setValue(boolean newValue) {
        	// newValue is not consulted. Any call selects this type, saves it as a user parameter
        	// and fires a change event through the manager.
        	ROIManager.getInstance().setCurrentValueType(mode);
        	// Looks up the action named "ROI" + "left", that is "ROIleft". If it is absent or not
        	// a mouse action, only the value type changes.
        	Action act = getImageSliceViewer().getAvailableActionList().getAction(ACTION_NAME + "left");
        	if (act != null && act instanceof ImageWindowMouseAction) {
        		getImageSliceViewer().getMouseToolsManager().setTool(((ImageWindowMouseAction)act).getTool(), MouseToolsManager.ToolSides.LEFT, true);
        	}
        }
        
        @Override
        public void eventReceived(Event<?> event) {
        	// Value-type changes, from ROIManager or the short-axis manager, trigger re-evaluation.
        	if (event instanceof ShortAxisManager.ShortAxisValueTypeChangeEvent
        			|| event instanceof ROIManager.ROIValueTypeChangeEvent) {
        		reevaluateEnabledAction();
        	}
        }
        
        @Override
        public String getToolbarButtonName() {
            return mode.getName();
        }
    }

}
