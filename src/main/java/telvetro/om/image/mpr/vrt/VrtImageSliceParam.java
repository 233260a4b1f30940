/*
 * Extends displayed-image parameters with VRT settings: the chosen lookup table, its per-element
 * rendering parameters, a cropping flag with six cropping values, and an MPR id. Choosing a table
 * always replaces the rendering parameters with fresh defaults, so custom parameters must be set
 * after the table. copyTo and clone pass the table, the rendering parameters and the cropping
 * array by reference, so the source and the copy share them.
 */
package telvetro.om.image.mpr.vrt;

import java.util.Arrays;

import lorratec.om.image.DisplayedImageParam;

public class VrtImageSliceParam extends DisplayedImageParam{

	static final boolean DEFAULT_CROPPING_ACTIVE = false;
	
	VrtClut vrtClut;
	VrtClutRenderingParameters clutRenderingParemeters;
	boolean croppingActive = DEFAULT_CROPPING_ACTIVE;
	double[] croppingParams = new double[] {0, 0, 0, 0, 0, 0};
	private String mprId = "";

	public VrtImageSliceParam() {
		// Starts from the manager's first registered table.
		setVrtClut(VrtClutManager.getInstance().getDefaultClut());
	}
	
	public VrtClutRenderingParameters getClutRenderingParemeters() {
		return clutRenderingParemeters;
	}
	
	public void setClutRenderingParemeters(
			VrtClutRenderingParameters clutRenderingParemeters) {
		this.clutRenderingParemeters = clutRenderingParemeters;
	}

	public VrtClut getVrtClut() {
		return vrtClut;
	}
	
	public void setVrtClut(VrtClut vrtClut) {
		this.vrtClut = vrtClut;
		clutRenderingParemeters = new VrtClutRenderingParameters(vrtClut);
	}

	public boolean isCroppingActive() {
		return croppingActive;
	}

	public void setCroppingActive(boolean croppingActive) {
		this.croppingActive = croppingActive;
		// Only this setter fires a change event; the other setters change state without notifying
		// anyone.
		getEventProducer().fireEvent(new VrtImageSliceParamChangedEvent(this));
	}

	public void setCroppingParams(double[] croppingParams) {
		// Stores a copy, so later changes to the caller's array have no effect here.
		this.croppingParams = Arrays.copyOf(croppingParams, croppingParams.length);
	}
	
	public double[] getCroppingParams() {
		// Returns the stored array itself, so writing into it changes this object.
		return croppingParams;
	}
	
	public String getMprId() {
		return mprId;
	}

	public void setMprId(String mprId) {
		this.mprId = mprId;
	}

	@Override
	public void copyTo(DisplayedImageParam sp) {
		super.copyTo(sp);
		// The VRT fields are written only when the target is also a VrtImageSliceParam; other
		// targets get just the base copy.
		if(sp instanceof VrtImageSliceParam) {
			VrtImageSliceParam target = (VrtImageSliceParam) sp;
			target.setMprId(mprId);
			target.vrtClut = vrtClut;
			target.clutRenderingParemeters = clutRenderingParemeters;
			target.croppingActive = croppingActive;
			target.croppingParams = croppingParams;
		}
	}

	@Override
	public DisplayedImageParam clone() throws CloneNotSupportedException {
		VrtImageSliceParam p = (VrtImageSliceParam) super.clone();
		p.setMprId(getMprId());
		p.vrtClut = vrtClut;
		p.clutRenderingParemeters = clutRenderingParemeters;
		p.croppingActive = croppingActive;
		p.croppingParams = croppingParams;
		return p;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(vrtClut);
		return sb.toString();
	}
}
