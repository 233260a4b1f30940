/*
 * Toggle bound to one fixed matrix dimension; each instance is on when the window's matrix
 * dimension equals its own, and turning it on applies that dimension to the window.
 */
package lorratec.om.image.action.window.impl;

import java.awt.Dimension;

import lorratec.om.image.ImageWindow;

public class SpecificMatrixAction extends ImageWindowToggleAction {

	private final Dimension dimension;

	public SpecificMatrixAction(ImageWindow iw, String id, String name,
			Dimension dimension) {
		// The identity is "SetMatrix" plus id, and the icon file name is id plus ".gif".
		super(iw, "SetMatrix" + id, name, id + ".gif");
		this.dimension = dimension;
	}

	@Override
	public boolean getValue() {
		// Instances with distinct dimensions cannot both read as on, since only one can equal the
		// current dimension.
		return dimension.equals(getImageWindow().getImageWindowParam()
				.getMatrixDimension());
	}

	@Override
	public void setValue(boolean newValue) {
		// Turning off does nothing; the state only changes when another dimension is picked.
		if (newValue) {
			getImageWindow().getImageWindowParam()
					.setMatrixDimension(dimension);
			// Automatic matrix optimisation is switched off so the chosen size is kept.
			getImageWindow().getImageWindowParam().setOptimizeMatrixDim(false);
			// Called after both parameters are set, so the window applies the new size with
			// optimisation off.
			getImageWindow().applyMatrixDimensionModification();
		}
	}

	@Override
	public boolean isValid() {
		// The null check comes first, so a missing window hides the action instead of failing.
		return !(getImageWindow() == null || getImageWindow().isOrthoWindow());
	}

	@Override
	public boolean isActionEnabled() {
		// Greyed out while the window does not allow changing the matrix dimension.
		return getImageWindow().isMatrixDimEnabled();
	}
}
