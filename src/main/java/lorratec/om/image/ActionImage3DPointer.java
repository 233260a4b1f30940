package lorratec.om.image;

import javax.swing.KeyStroke;

import lorratec.util.Language;

/**
 * Specialization of the {@link MousePointer} action to drive the 3D Ortho orientation.
 */
public class ActionImage3DPointer extends MousePointer {

	/** The identifier of the action */
	public static final String ID = "OrthoPointer";

	/** The name of the parameter for the 3D pointer window. */
	public static final String NAME = "3dpointer";

	/**
	 * Default constructor ands initialization of the icon, etc.
	 */
	public ActionImage3DPointer() {
		// The property name selects the 3D pointer window parameter.
		super(ID, Language.translate("OrthoPointer"), "orthoPointer.gif", NAME);
	}

	/**
	 * Get the property number for displaying described property.
	 * @return the property number for displaying described property
	 */
	public int getPropertyNumber() {
		return 17;
	}

	/**
	 * Indicates if this action is valid on the given image slice viewer.
	 * The Ortho pointing is only valid on ortho views.
	 * @param viewer The viewer on which we ask about validity
	 * @return true if this action is valid on the given image slice viewer, false otherwise
	 */
	@Override
    public boolean isActionValid(ImageSliceViewer viewer) {
		// Both the window type and its runtime support are required.
		return (viewer instanceof OrthoPointerWindow) && viewer.isWindowSupportingOrthoPointer();
	}

	/**
	 * Gets the keyboard shortcuts. 
	 * @return the keyboard shortcut to activate the action
	 * @see javax.swing.JMenuItem#setAccelerator(javax.swing.KeyStroke)
	 */
	@Override
    public KeyStroke getAccelerator() {
		return KeyStroke.getKeyStroke('P', 0);
	}
}
