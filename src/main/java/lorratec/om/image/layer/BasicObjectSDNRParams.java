/*
 * Adds the surface display flag and the last computed SDNR to the label parameters, and copies
 * both.
 */
package lorratec.om.image.layer;

/**
 * Parameters of an SDNR label: whether the surfaces of the two regions are shown, and the last
 * SDNR computed.
 */
public class BasicObjectSDNRParams extends BasicObjectLabelParams {

	private static final long serialVersionUID = 20100401191512L;

	private boolean displaySurfaces = false;
	/**
	 * Stays NaN until a value is computed; the SDNR label also stores NaN when it cannot compute
	 * one.
	 */
	private double sdnrValue = Double.NaN;

	@Override
	public BasicObjectSDNRParams createNewBasicObjectParams() {
		return new BasicObjectSDNRParams();
	}

	@Override
	protected BasicObjectSDNRParams getCopy(ComplexObject objectOverlay) {
		BasicObjectSDNRParams copy = (BasicObjectSDNRParams) super.getCopy(objectOverlay);
		copy.setDisplaySurfaces(displaySurfaces);
		copy.setSdnrValue(sdnrValue);
		return copy;
	}

	public boolean isDisplaySurfaces() {
		return displaySurfaces;
	}

	public void setDisplaySurfaces(boolean displaySurfaces) {
		this.displaySurfaces = displaySurfaces;
		setChanged(true);
	}

	public double getSdnrValue() {
		return sdnrValue;
	}

	/**
	 * Unlike setDisplaySurfaces, this setter leaves the changed flag untouched.
	 */
	public void setSdnrValue(double sdnrValue) {
		this.sdnrValue = sdnrValue;
	}
}
