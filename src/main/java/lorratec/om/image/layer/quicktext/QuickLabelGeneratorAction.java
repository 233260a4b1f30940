/*
 * Toggle action that makes one quick-label generator the current one and puts the matching mouse
 * tool on the left button of an image slice viewer, in automatic or manual increment mode.
 * getValue reports the action as selected when the left tool's action name matches the mode's id
 * prefix and the manager's current generator has this generator's name. Both constructors register
 * a weak listener on the manager's event producer, and cleanMemory removes it.
 */
package lorratec.om.image.layer.quicktext;

import lorratec.awt.actions.Action;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.action.slice.impl.ImageSliceViewerToggleAction;
import lorratec.om.image.action.slice.impl.ImageWindowMouseAction;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

/**
 * This class is an action that can be used to add a quick label to the image. See {@link QuickLabelSequenceGenerator}.
 * 
 */
public class QuickLabelGeneratorAction extends ImageSliceViewerToggleAction implements IEventListener {

	private static final String ACTION_ID_PREFIX_AUTO = "ToolsQuickLabelAuto";
	private static final String ACTION_ID_PREFIX_MANUAL = "ToolsQuickLabelManual";
	private static final String ACTION_NAME_PREFIX_AUTO = " (" + Language.translate("Automatic") + ")";
	private static final String ACTION_NAME_PREFIX_MANUAL = " (" + Language.translate("Manual") + ")";
	private static final String ACTION_NAME_PREFIX = " : " + Language.translate("Quick text");
	private static final String ICON_NAME_AUTO = "text_inc_32.png";
	private static final String ICON_NAME_MANUAL = "text_32.png";

	private QuickLabelSequenceGenerator generator;
	private boolean isAutomaticIncrement = false;

	/**
	 * A single wrapper is created per action, because the same object must be passed to
	 * removeEventListener in cleanMemory.
	 */
	private final WeakEventListener weakEventListener = new WeakEventListener(this);

	public QuickLabelGeneratorAction(ImageSliceViewer isv, QuickLabelSequenceGenerator generator, boolean isAutomaticIncrement) {
		// The id is the mode prefix plus the generator name with non-word characters removed, so
		// "Left knee-2" becomes "ToolsQuickLabelAutoLeftknee2". The display name adds the
		// translated " (Automatic)" or " (Manual)".
		super(isv, (isAutomaticIncrement ? ACTION_ID_PREFIX_AUTO : ACTION_ID_PREFIX_MANUAL) + generator.getName().replaceAll("\\W", ""),
				generator.getName() + (isAutomaticIncrement ? ACTION_NAME_PREFIX_AUTO : ACTION_NAME_PREFIX_MANUAL),
				isAutomaticIncrement ? ICON_NAME_AUTO : ICON_NAME_MANUAL);
		this.generator = generator;
		this.isAutomaticIncrement = isAutomaticIncrement;
		QuickLabelSequenceManager.getInstance().getEventProducer().addEventListener(weakEventListener);
	}

	@Override
	public void cleanMemory() {
		super.cleanMemory();
		QuickLabelSequenceManager.getInstance().getEventProducer().removeEventListener(weakEventListener);
	}

	public QuickLabelGeneratorAction(ImageSliceViewer isv, QuickLabelSequenceGenerator generator) {
		// This constructor always uses manual mode, and its display name ends with " : Quick text"
		// instead of a mode suffix.
		super(isv, ACTION_ID_PREFIX_MANUAL + generator.getName().replaceAll("\\W", ""), generator.getName() + ACTION_NAME_PREFIX, ICON_NAME_MANUAL);
		this.generator = generator;
		this.isAutomaticIncrement = false;
		QuickLabelSequenceManager.getInstance().getEventProducer().addEventListener(weakEventListener);
	}

	@Override
	public void eventReceived(Event<?> event) {
	}

	@Override
	public boolean getValue() {
		// is our generator the current sequence generator?
		String actionName = getImageSliceViewer() != null
				&& getImageSliceViewer().getMouseToolsManager() != null
				&& getImageSliceViewer().getMouseToolsManager().getTool(MouseToolsManager.ToolSides.LEFT) != null
				&& getImageSliceViewer().getMouseToolsManager().getTool(MouseToolsManager.ToolSides.LEFT).getTool() != null 
				? getImageSliceViewer().getMouseToolsManager().getTool(MouseToolsManager.ToolSides.LEFT).getTool().getActionName() : null;
		// The comparison uses ACTION_ID_PREFIX_MANUAL when this action is automatic and the auto
		// prefix otherwise, the same choice setValue makes for actId. After that, the action
		// counts as selected only if the current generator's name equals this generator's name.
		if (actionName != null && actionName.equals(isAutomaticIncrement ? ACTION_ID_PREFIX_MANUAL : ACTION_ID_PREFIX_AUTO)) {
			String currentGenerator = QuickLabelSequenceManager.getInstance().getCurrentSequenceGeneratorName();
			if (currentGenerator != null && generator != null && currentGenerator.equals(generator.getName())) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	@Override
	public void setValue(boolean newValue) {
		// newValue is never read, so toggling on and toggling off both install generator.getCopy()
		// as the current generator.
		QuickLabelSequenceManager.getInstance().setCurrentSequenceGenerator(generator.getCopy());

		// set left mouse action
		String actId = isAutomaticIncrement ? ACTION_ID_PREFIX_MANUAL : ACTION_ID_PREFIX_AUTO;
		// The tool action is looked up as the chosen prefix plus "left". If it is missing or is
		// not an ImageWindowMouseAction, the generator is still set but the left mouse tool stays
		// unchanged.
		Action act = getImageSliceViewer().getAvailableActionList().getAction(actId + "left");
		if (act != null && act instanceof ImageWindowMouseAction) {
			getImageSliceViewer().getMouseToolsManager().setTool(((ImageWindowMouseAction) act).getTool(), MouseToolsManager.ToolSides.LEFT, true);
		}
	}
}
