/*
 * Turns a 16-bit value table into a byte colour table of a requested length, stretched over a
 * center/width window. Outputs below the window take the first table value, outputs above it take
 * the last, and all outputs are scaled into 0–255 by the table's minimum and maximum.
 */
package lorratec.om.image;

public class VoiLut {
	private short[] lutData;
	private int firstOffset;
	private int max;
	private int min;

	public VoiLut (short[] data, int firstOffset) {
		lutData = data;
		this.firstOffset = firstOffset;
		init();
	}

	/**
	 * Entries are read as unsigned. Because min starts at 0 and no unsigned value is negative, min
	 * always stays 0.
	 */
	private void init () {
		int min = 0;
		int max = 0;
		for (short aLutData : lutData) {
			min = Math.min(min, aLutData & 0xFFFF);
			max = Math.max(max, aLutData & 0xFFFF);
		}
		this.min = min;
		this.max = max;
	}

	public CBPreset.CBCenterWidth getInitialCenterAndWidth() {
		// Arguments are width then center: the full table length, centred at firstOffset plus half
		// the length.
		return new CBPreset.CBCenterWidth (lutData.length, firstOffset + (lutData.length / 2));
	}

	public byte[] getLutData (int maxOffset, CBPreset.CBCenterWidth window, boolean reverse) {
		if (window == null) {
			window = getInitialCenterAndWidth();
		}
		float shift = min;
		float ponderation = 255.0f / (max - min);
		int firstOffsetOfNew = (int) (window.getCbCenter() - window.getCbWidth() / 2f);
		int lastOffsetOfNew= (int) (window.getCbCenter() + window.getCbWidth() / 2f);
		// Maps output offsets back to table indices. Example: a table of length 100 shown in a
		// window of width 50 gives a ratio of 2, so output firstOffsetOfNew+10 reads lutData[20].
		float widthRatio = (getInitialCenterAndWidth().getCbWidth()) / window.getCbWidth();
		byte[] clut = new byte[maxOffset];
		//lower saturation
		for (int i=0; i<firstOffsetOfNew && i<maxOffset; i++) {
			float value = ponderation * ((lutData[0] & 0xFFFF) - shift);
			clut[i] = (byte) (reverse? 255 - value: value);
		}
		//normal values
		for (int i=Math.max(0, firstOffsetOfNew); i<lastOffsetOfNew && i >= 0 && i<maxOffset; i++) {
			int offsetInInitial = (int) (widthRatio * (i - firstOffsetOfNew));
			float value = ponderation * ((lutData[offsetInInitial] & 0xFFFF) - shift);
			clut[i] = (byte) (reverse? 255 - value: value);
		}
		//higher saturation
		for (int i=Math.max(0, lastOffsetOfNew); i<maxOffset; i++) {
			float value = ponderation * ((lutData[lutData.length - 1] & 0xFFFF) - shift);
			clut[i] = (byte) (reverse? 255 - value: value);
		}
		return clut;
	}
}
