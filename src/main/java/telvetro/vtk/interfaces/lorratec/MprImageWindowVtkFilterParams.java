package telvetro.vtk.interfaces.lorratec;

import java.io.Serializable;
import java.util.Arrays;

/**
 * vtk data parameters used by mpr image window to cache MIP data
 * 
 */
public class MprImageWindowVtkFilterParams implements Serializable, Cloneable {

	/**
	 * Serialized objects carry this id; changing it breaks reading of existing serialized
	 * parameters.
	 */
	private static final long serialVersionUID = 6002434152208983187L;

	public static enum VtkMipMethod {
		MIP_NONE, MIP_MAXIMUM, MIP_MINIMUM, MIP_AVERAGE
	}

	public static enum VtkInterpolationMode {
		INTERPOLATION_CUBIC, INTERPOLATION_LINEAR, INTERPOLATION_NEAREST_NEIGHBOUR
	}

	/**
	 * Interpolation mode used to display image
	 */
	private VtkInterpolationMode interpolationMode = VtkInterpolationMode.INTERPOLATION_LINEAR;

	/**
	 * Is the image window currently used to navigate between slices
	 */
	private boolean isNavigating = false;

	/**
	 * MIP method to use
	 */
	private VtkMipMethod mipMethod = VtkMipMethod.MIP_NONE;

	/**
	 * MIP size to use
	 */
	private int mipSize = 1;

	/**
	 * MIP step to use
	 */
	private double mipStep = 1.0;

	/**
	 * Z position of the MIP
	 */
	private int mipZPosition = 0;

	/**
	 * Z position of the mpr navigation
	 */
	private int navigationZPosition = 0;

	/**
	 * Current reslice axis
	 */
	private double[] resliceAxes;

	/**
	 * Output spacing
	 */
	private double[] outputSpacing;
	
	/**
	 * Does the MIP cover the whole body
	 */
	private boolean mipWholeBody = false;

	/**
	 * @return the interpolationMode
	 */
	public VtkInterpolationMode getInterpolationMode() {
		return interpolationMode;
	}

	/**
	 * set the interpolation mode
	 * 
	 * @param interpolationMode
	 *            the interpolationMode to set
	 */
	public void setInterpolationMode(
			final VtkInterpolationMode interpolationMode) {
		this.interpolationMode = interpolationMode;
	}

	/**
	 * Is the image window currently used to navigate between slices
	 * 
	 * @return
	 */
	public boolean isNavigating() {
		return isNavigating;
	}

	/**
	 * Is the image window currently used to navigate between slices
	 * 
	 * @param isNavigating
	 */
	public void setNavigating(final boolean isNavigating) {
		this.isNavigating = isNavigating;
	}

	public VtkMipMethod getMipMethod() {
		return mipMethod;
	}

	/**
	 * set the MIP method
	 * 
	 * @param mipMethod
	 */
	public void setMipMethod(final VtkMipMethod mipMethod) {
		this.mipMethod = mipMethod;
	}

	public int getMipSize() {
		return mipSize;
	}

	public void setMipSize(final int mipSize) {
		this.mipSize = mipSize;
	}

	public double getMipStep() {
		return mipStep;
	}

	public void setMipStep(final double mipStep) {
		this.mipStep = mipStep;
	}

	/**
	 * Last Z position of the mpr navigation, this a the 'current' Z position of
	 * the mpr window.
	 * 
	 * @return
	 */
	public int getNavigationZPosition() {
		return navigationZPosition;
	}

	/**
	 * Last Z position of the mpr navigation
	 * 
	 * @param navigationZPosition
	 */
	public void setNavigationZPosition(int navigationZPosition) {
		this.navigationZPosition = navigationZPosition;
	}

	/**
	 * Reslice axis launched for MPR.
	 * 
	 * @return
	 */
	public double[] getResliceAxes() {
		return resliceAxes;
	}

	/**
	 * Reslice axis launched for MPR.
	 * 
	 * @param resliceAxes
	 */
	public void setResliceAxes(double[] resliceAxes) {
		// The array is stored as given, not copied; changing it afterwards alters equals and
		// hashCode for any cache key that holds this object.
		this.resliceAxes = resliceAxes;
	}

	/**
	 * is MIP selected, synonym of mipMethod not MIP_NONE
	 * 
	 * @return true if a MIP is selected.
	 */
	public boolean isMipDisplayed() {
		// MIP_NONE is the only value meaning no MIP, and it is the default.
		return mipMethod != VtkMipMethod.MIP_NONE;
	}

	/**
	 * set the displayed image spacing.
	 * 
	 * @param displayedSpacing
	 */
	public void setOutputSpacing(final double[] displayedSpacing) {
		// Stored as given, not copied; equals and hashCode read it by content.
		outputSpacing = displayedSpacing;
	}

	/**
	 * get the displayed image spacing.
	 * 
	 * @return
	 */
	public double[] getOutputSpacing() {
		return outputSpacing;
	}

	/**
	 * MIP z position (different to the navigation z position due to the current MIP position).
	 * 
	 * @return the current MIP z position
	 */
	public int getMipZPosition() {
		return mipZPosition;
	}

	/**
	 * MIP z position (different to the navigation z position due to the current MIP position).
	 * 
	 * @param mipZPosition the current MIP z position
	 */
	public void setMipZPosition(int mipZPosition) {
		this.mipZPosition = mipZPosition;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result;
		if (obj == null) {
			result = false;
		} else if (!obj.getClass().equals(this.getClass())) {
			result = false;
		} else {
			final MprImageWindowVtkFilterParams param = (MprImageWindowVtkFilterParams) obj;
			// mipWholeBody is left out, so two parameter sets differing only in that flag are
			// equal.
			result = isNavigating == param.isNavigating
					&& interpolationMode == param.interpolationMode
					&& mipMethod == param.mipMethod && mipSize == param.mipSize
					&& mipStep == param.mipStep
					&& mipZPosition == param.mipZPosition
					&& navigationZPosition == param.navigationZPosition
					&& Arrays.equals(outputSpacing, param.outputSpacing)
					&& Arrays.equals(resliceAxes, param.resliceAxes);
		}

		return result;
	}

	@Override
	public int hashCode() {
		// Builds a string from the same fields as equals, mipWholeBody also excluded, and hashes
		// it. interpolationMode and mipMethod must be non-null, or this throws.
		return (((isNavigating ? 1 : 0) + "-" + interpolationMode.ordinal()
				+ "-" + mipMethod.ordinal() + "-" + mipSize + "-" + mipStep
				+ "-" + mipZPosition + "-" + navigationZPosition + "-"
				+ Arrays.hashCode(outputSpacing) + "-" + Arrays
					.hashCode(resliceAxes))).hashCode();
	}

	@Override
	public MprImageWindowVtkFilterParams clone()
			throws CloneNotSupportedException {
		// Arrays are deep-copied so the clone can be used as a stable key while the original keeps
		// changing.
		final MprImageWindowVtkFilterParams clone = (MprImageWindowVtkFilterParams) super
				.clone();
		clone.interpolationMode = interpolationMode;
		clone.isNavigating = isNavigating;
		clone.mipMethod = mipMethod;
		clone.mipSize = mipSize;
		clone.mipStep = mipStep;
		clone.mipZPosition = mipZPosition;
		clone.mipWholeBody = mipWholeBody;
		clone.navigationZPosition = navigationZPosition;
		clone.outputSpacing = outputSpacing == null ? null : outputSpacing.clone();
		clone.resliceAxes = resliceAxes == null ? null : resliceAxes.clone();
		return clone;
	}

	public boolean isMipWholeBody() {
		return mipWholeBody;
	}

	public void setMipWholeBody(boolean mipWholeBody) {
		this.mipWholeBody = mipWholeBody;
	}

	@Override
	public String toString() {
		// getMatrixInfo reads the array length first, so unset reslice axes are shown as null.
		return "VTK filter params: "
				+ String.format("%s MIP: %s %4d (whole: %b) spacing: %s",
						getResliceAxes() == null ? "null" : MatrixTools.getMatrixInfo(getResliceAxes()),
						getMipMethod(), getMipSize(), isMipWholeBody(),
						Arrays.toString(getOutputSpacing()));
	}
}
