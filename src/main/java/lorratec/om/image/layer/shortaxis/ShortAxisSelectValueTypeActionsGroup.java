/*
 * Builds a toolbar group with one toggle per short-axis value type, all bound to the shared
 * ShortAxisManager. Activating a toggle stores its type in the manager and switches the viewer's
 * left mouse tool to the action registered as ShortAxisleft. The manager's change event then makes
 * every toggle re-evaluate, and getValue reports whether a toggle's type is the current one.
 * Toggles subscribe through a wrapper listener and unsubscribe in cleanMemory.
 */
package lorratec.om.image.layer.shortaxis;

import lorratec.awt.actions.Action;
import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.action.slice.group.ImageSliceViewerActionGroup;
import lorratec.om.image.action.slice.impl.ImageSliceViewerToggleAction;
import lorratec.om.image.action.slice.impl.ImageWindowMouseAction;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class ShortAxisSelectValueTypeActionsGroup  extends ImageSliceViewerActionGroup {

	public static final String ID = "ShortAxisSelectValueTypeActionsGroup";
	private static final String	ICON_NAME	= "right_angle.gif";
	
	public ShortAxisSelectValueTypeActionsGroup(ImageSliceViewer _oIsv) {
		super(_oIsv, ID, null, Language.translate("Short axis mode"), ICON_NAME);
		computeActionsList();
		
	}
	
	/**
	 * Clearing first keeps a rebuild from duplicating toggles; they appear in the enum's
	 * declaration order.
	 */
	private void computeActionsList() {
		clear();
		for (ShortAxisValueType rsType : ShortAxisValueType.values()) {
			addAction(new ShortAxisSelectValueTypeToggleAction(getImageSliceViewer(), rsType));
		}
	}

	@Override
	public boolean isActionEnabled() {
		return true;
	}

	@Override
	public boolean isValid() {
		return tmr.isTmrHE();
	}

	@Override
	public String getToolbarButtonName() {
		return Language.translate("Types");
	}

	
	public static class ShortAxisSelectValueTypeToggleAction extends ImageSliceViewerToggleAction implements IEventListener {
		private static final String ACTION_ID_PREFIX = "ShortAxisSelectValueTypeAction";
		private static final String ACTION_NAME_PREFIX = Language.translate("Short axis") + " : ";
		
		/**
		 * Registration and removal must use the same wrapper instance, so it is kept as a field.
		 */
		private final WeakEventListener weakEventListener = new WeakEventListener(this);
		
		private ShortAxisValueType mode;
		
		public ShortAxisSelectValueTypeToggleAction(ImageSliceViewer _oIsv, ShortAxisValueType _rsType) {
			super(_oIsv, ACTION_ID_PREFIX + _rsType.getId(), ACTION_NAME_PREFIX + _rsType.getName(), null);
			this.mode = _rsType;
			
			ShortAxisManager.getInstance().getEventProducer().addEventListener(weakEventListener);
		}
		
		@Override
		public void cleanMemory() {
			super.cleanMemory();
			ShortAxisManager.getInstance().getEventProducer().removeEventListener(weakEventListener);
		}
		
		
		@Override
		public boolean isValid() {
			return tmr.isTmrHE();
		}

		@Override
		public boolean getValue() {
			return ShortAxisManager.getInstance().getCurrentValueType() == mode;
		}

		/**
		 * The boolean is ignored: any activation selects this toggle's type, and the other toggles
		 * then read false from getValue because the manager holds a different type.
		 */
		@Override
		public void setValue(boolean _bEnable) {
			ShortAxisManager.getInstance().setCurrentValueType(mode);
			// The left tool changes only when the viewer has a ShortAxisleft action that is a
			// mouse action; otherwise only the type changes.
			Action act = getImageSliceViewer().getAvailableActionList().getAction("ShortAxisleft");
			if (act !=  null && act instanceof ImageWindowMouseAction) {
				getImageSliceViewer().getMouseToolsManager().setTool(((ImageWindowMouseAction)act).getTool(), MouseToolsManager.ToolSides.LEFT, true);
			}
			
		}

		@Override
		public void eventReceived(Event<?> _oEvent) {
			if (_oEvent instanceof ShortAxisManager.ShortAxisValueTypeChangeEvent) {
				reevaluateEnabledAction();	
			}
			
		}
		@Override
		public String getToolbarButtonName() {
			return mode.getName();
		}
		
	}
	
}
