package com.lorratec.core.measure.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;

/**
 * Measure of a quick label.
 */
public class QuickLabelDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	private static final String SERIAL_TAG_NAME = "QuickLabelDataModel";

	/**
	 * 1.0 leaves the font size as it is; this default stays for older blocks and for copies from
	 * another kind.
	 */
	private double fontSizeFactor = 1.0;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public QuickLabelDataModel(boolean isSaved) {
		super(isSaved, MeasureType.QUICK_LABEL);
	}

	/**
	 * @return the factor applied to the label font size
	 */
	public double getFontSizeFactor() {
		return fontSizeFactor;
	}

	public void setFontSizeFactor(double fontSizeFactor) {
		this.fontSizeFactor = fontSizeFactor;
	}

	@Override
	public void copy(MeasureDataModel other) {
		super.copy(other);
		// super.copy runs first; a source of another kind leaves the factor unchanged.
		if (other instanceof QuickLabelDataModel) {
			QuickLabelDataModel source = (QuickLabelDataModel) other;
			fontSizeFactor = source.fontSizeFactor;
		}
	}

	@Override
	public void writeOos(ObjectOutputStream oos) throws IOException {
		// The base block comes first here and in fillFromOIS; the two orders must stay the same.
		super.writeOos(oos);
		oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
		// Written as a boxed Double because fillFromOIS casts it back to Double; writing a Float
		// or another type makes reading throw ClassCastException.
		oos.writeObject(Double.valueOf(fontSizeFactor));
		oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));
	}

	@Override
	public void fillFromOIS(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		super.fillFromOIS(ois);
		final String endTag = "e" + SERIAL_TAG_NAME;
		TMSerialiser.seek(ois, "s" + SERIAL_TAG_NAME);
		try {
			// Passing the end tag makes a block that ends before the factor raise EndTAGException.
			fontSizeFactor = (Double) TMSerialiser.getNextObject(ois, endTag);
			TMSerialiser.seek(ois, endTag);
		} catch (TMSerialiser.EndTAGException e) {
			// an older block: the remaining fields keep their values
		}
	}
}
