package lorratec.om.image;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import lorratec.awt.ImageIconManager;
import lorratec.awt.ResizedIcon;
import lorratec.awt.actions.ActionButton;
import lorratec.awt.icon.MouseIconsGenerator;
import lorratec.util.LorratecObservable;

/**
 * Abstract base for Image Toolbar action. It contains info on the action :
 * <ul>
 *   <li>Name</li>
 *   <li>Action help</li>
 *   <li>Action icon name and image</li>
 * </ul>
 *
 * And some methods to handle the action on mouse events.<br>
 *
 * @see MouseToolsManager
 *
 */
public abstract class ActionManager {
	protected String instructions = "";
	protected String displayName = "";
	private String iconName = "";
	private ImageIcon originalIcon = null;

	/**
	 * One icon per mouse side, rebuilt together whenever the original icon changes, so lookups by
	 * side never miss after setIcon.
	 */
	private Map<MouseToolsManager.ToolSides, ImageIcon> iconsCache = new HashMap<>();

	protected String toolName = "";
	protected String longName = null;

	protected Observable observable = new LorratecObservable();

	private final String actionName;

	/**
	 * Help step, starts at 1; selects the "HelpImages/<actionName>_<step>.jpg" image before
	 * falling back to the step-less one.
	 */
	private int step = 1;

	/** Active information status, default to false at construction */
	private boolean isActivated;

	private boolean wheelable;

	/**
	 * Basic constructor taking an internal name
	 *
	 * @param actionName
	 */
	public ActionManager(final String actionName) {
		this.actionName = actionName;
		step = 1;
	}

	/**
	 * @return instructions for the action
	 */
	public String getInstructions() {
		return instructions;
	}

	/**
	 * @return the displayable name for the action
	 */
	public String getName() {
		return this.displayName;
	}

	/**
	 * Set a displayable name for the action
	 * @param name
	 */
	public void setName(String name) {
		this.displayName = name;
	}

	/**
	 * @return the name of the icon for the action
	 */
	public String getIconName() {
		return this.iconName;
	}

	protected void setToolName(String toolName) {
		this.toolName = toolName;
	}

	/**
	 * @return Icon handled by the action
	 */
	public Icon getIcon(boolean smallIcon, MouseToolsManager.ToolSides side) {
		int smallIconHeight = 20;
		// A null side returns the unmodified original; any other side reads the per-side cache,
		// which is empty until setIcon or setIconName has run.
		ImageIcon icon = side == null ? originalIcon : iconsCache.get(side);
		// Icons of 10 pixels or less are returned as is when a small icon is asked for, so tiny
		// icons are never scaled up to 20.
		if(icon != null && smallIcon && icon.getIconHeight() > 10)
			return new ResizedIcon(icon,smallIconHeight);
		else
			return icon;
	}

	/**
	 * Returns the paintable instance of the {@link ActionManager}'s icon used in the toolbar : the final icon image can depend on the action manager's
	 * state and on UIManager configuration. Do not modify the resulting image.
	 *
	 * @param smallIcon the requested icon have to be smaller (if possible)
	 */
	public Icon getIcon(boolean smallIcon) {
		return getIcon(smallIcon, null);
	}

	/**
	 * Set the rescaled icon of the ActionManager on the requested button. Manages UIManager configuration.
	 * @param buttonToUpdate
	 * @param smallIcon the requested icon have to be smaller (if possible)
	 */
	public void setRescaledIcon(JButton buttonToUpdate, boolean smallIcon) {
		int smallIconHeight = 20;
		ImageIcon icon = originalIcon;
		if(icon != null && smallIcon && icon.getIconHeight() > 10) {
			buttonToUpdate.setIcon(new ResizedIcon(icon,smallIconHeight));
		} else if(buttonToUpdate.getParent() != null && buttonToUpdate.getParent() instanceof JComponent) {
			Object iconAutoScaleProperty = ((JComponent)buttonToUpdate.getParent()).getClientProperty("lorratec.toolbar.button.icon.autoscale");
			if ((null != iconAutoScaleProperty) && (iconAutoScaleProperty instanceof Boolean)) {
				final boolean iconAutoScale = ((Boolean)iconAutoScaleProperty).booleanValue();
				if (iconAutoScale) {
					Dimension iconSize = ActionButton.computeIconButtonSize(buttonToUpdate);
					buttonToUpdate.setIcon(ActionButton.rescaleToolbarIcon(icon,iconSize));
				} else {
					buttonToUpdate.setIcon(icon);
				}
			} else {
				buttonToUpdate.setIcon(icon);
			}
		} else {
			buttonToUpdate.setIcon(icon);
		}
	}

	/**
	 * Set the toolbar icon of the ActionManager.
	 *
	 * @param iconName icon name, the icon should be view as a way to display the action in the UI : it's usage depends on the UIManager configuration
	 */
	public void setIconName(String iconName) {
		this.iconName = iconName;
		// Routes through setIcon so the per-side cache is rebuilt along with the name.
		setIcon(ImageIconManager.getInstance().retrieveDefaultIcon(iconName));
	}

	/**
	 * Set the toolbar icon of the ActionManager.
	 * @param icon toolbar icon, the icon should be view as a way to display the action in the UI : it's usage depends on the UIManager configuration
	 */
	public void setIcon(ImageIcon icon) {
		originalIcon = icon;
		// Without a MouseIconsGenerator installed in UIManager, every side shares the original
		// icon.
		Object obj = UIManager.get("Lorratec.Toolbar.MouseIconsGenerator");
		MouseIconsGenerator mig = null;
		if(obj != null && obj instanceof MouseIconsGenerator)
			mig = (MouseIconsGenerator)obj;
		for(MouseToolsManager.ToolSides side : MouseToolsManager.ToolSides.values())
			iconsCache.put(side, mig != null ? mig.generateMouseIcon(side,originalIcon) : originalIcon);
	}

	protected void setInstructions(String s) {
		instructions = s;
	}

	public abstract void move(ImageSlice is, MouseEvent me);

	public abstract void start(ImageSlice is, MouseEvent me);

	public abstract void drag(ImageSlice is, MouseEvent me);

	public abstract void stop(ImageSlice is, MouseEvent me);


	/**
	 * Same as {@link #cancel(lorratec.om.image.ImageSliceViewer, boolean)} with <code>false</code> as second parameter.
	 * @param iw
	 */
	public void cancel(ImageSliceViewer iw) {
		// Passing false marks the cancel as not requested by the user.
		cancel(iw, false);
	}

	public abstract void cancel(ImageSliceViewer iw, boolean toolCancelledByUser);

	/**
	 * This method is called when the mouse wheel state changed (mostly scrolling) ; this event is generated by the mouse wheel
	 *
	 * @param is
	 * @param me
	 */
	public void scroll(ImageSlice is, MouseWheelEvent me) {
	}

	public String toString() {
		return this.getName();
	}

	/**
	 * @return tool name. Default return value is ""
	 */
	public String getToolName() {
		return toolName;
	}

	/**
	 * @return <code>true</code> if this tool can be used as 2D mouse action
	 */
	public boolean is2DAction() {return false;}

	/**
	 * @return <code>true</code> if this tool can be used as 3D mouse action
	 */
	public boolean is3DAction() {
		return false;
	}

	/**
	 * Equality and hashCode use only the display name, so two instances of the same class with the
	 * same name collide in sets and maps; renaming an action held in a hashed collection breaks
	 * its lookup.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ActionManager that = (ActionManager) o;
		// actions are identified by their display name
		return displayName != null ? displayName.equals(that.displayName) : that.displayName == null;
	}

	@Override
	public int hashCode() {
		return displayName != null ? displayName.hashCode() : 0;
	}

	@SuppressWarnings("unused")
	public boolean isActionEnabled(ImageSliceViewer window) {
		return true;
	}

	public Observable getObservable() {
		return observable;
	}


	public void addObserver(final ImageSliceViewer window) {
		// Each call registers a new observer, so adding the same window twice makes it reevaluate
		// twice per notification.
		observable.addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				window.reevaluateConcernedViewersActions();
			}
		});
	}

	public String getToolbarButtonName() {
		return getName();
	}

	/**
	 * @return the associated property number for this action manager
	 */
	public int getPropertyNumber(){
		return -1;
	}

	public boolean isActionValid(ImageSliceViewer viewer) {
		return true;
	}

	/**
	 * @param smallIcon requested icon's size (small of big icon)
	 * @return a menu item showing this action's name and icon
	 */
	public JMenuItem createMenuItem(boolean smallIcon) {
		return new JMenuItem(this.getName(), this.getIcon(smallIcon));
	}

	public KeyStroke getAccelerator() {
		return null;
	}

	public String getActionName() {
		return actionName;
	}

	/**
	 * Falls back to the display name when no long name is set.
	 */
	public String getLongName() {
		String result ;
		if(longName != null) {
			result = longName;
		} else {
			result = getName();
		}
		return result;
	}

	public Image getHelpImage(){
		// Looks for a step-specific image first, e.g. step 2 of "Zoom" gives
		// "HelpImages/Zoom_2.jpg", then "HelpImages/Zoom.jpg"; returns null when neither file
		// exists.
		String fileName = "HelpImages/" + getActionName()+"_"+step+".jpg";
		File f=new File(ImageIconManager.getInstance().getIconPath(fileName).getAbsolutePath());
		if (!f.exists()) {
			fileName = "HelpImages/" + getActionName()+".jpg";
			f=new File(ImageIconManager.getInstance().getIconPath(fileName).getAbsolutePath());
			if (!f.exists()){
				return null;
			}
		}
		// The image is loaded at the height of getHelpImageDimension, 100 by default.
		return ImageIconManager.getInstance().retrieveIconFromName(fileName, (int) (getHelpImageDimension().getHeight())).getImage();
	}

	public Dimension getHelpImageDimension(){
		return new Dimension(100,100);
	}

	protected int getStep() {
		return step;
	}

	protected void setStep(final int step) {
		this.step = step;
	}

	public void deactivate(ImageSliceViewer imageSliceViewer) {
		isActivated = false;
	}

	/**
	 * Updates the mouse buttons of the viewer and marks this action as activated.
	 * @param imageSliceViewer the viewer on which the tool is activated
	 */
	public void activate(ImageSliceViewer imageSliceViewer) {
		// Mouse buttons are updated before the flag is set, so the viewer still sees this action
		// as inactive during the update.
		imageSliceViewer.updateMouseButtons();
		isActivated = true;
	}

	/**
	 * The cursor to displayed on the left mouse cursor position.
	 * The default implementation does nothing (it returns <code>null</code>).
	 * @return the cursor to displayed on the left mouse cursor position or <code>null</code> for no custom cursor.
	 */
	public Cursor getCursor(){
		return null;
	}

	/**
	 * @return true if double-click is allowed for the current tool
	 */
	public boolean allowDoubleClick() {
		return true;
	}

	/**
	 * @return true if the selected tool can be enabled
	 */
	public boolean isEnabled() {
		return true;
	}

	public boolean isActivated() {
		return isActivated;
	}

	public boolean isWheelable() {
		return wheelable;
	}

	public void setWheelable(boolean wheelable) {
		this.wheelable = wheelable;
	}

}
