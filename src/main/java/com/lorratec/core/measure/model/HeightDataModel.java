package com.lorratec.core.measure.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;

/**
 * Measure of a height from a base line.
 */
public class HeightDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	private static final String SERIAL_TAG_NAME = "HeightDataModel";

	private boolean imageRotated = false;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public HeightDataModel(boolean isSaved) {
		super(isSaved, MeasureType.HEIGHT);
	}

	/**
	 * @return whether the image was rotated when the height was drawn
	 */
	public boolean isImageRotated() {
		return imageRotated;
	}

	public void setImageRotated(boolean imageRotated) {
		this.imageRotated = imageRotated;
	}

	@Override
	public void copy(MeasureDataModel other) {
		super.copy(other);
		// A source of another kind leaves the flag as it was.
		if (other instanceof HeightDataModel) {
			HeightDataModel source = (HeightDataModel) other;
			imageRotated = source.imageRotated;
		}
	}

	@Override
	public void writeOos(ObjectOutputStream oos) throws IOException {
		super.writeOos(oos);
		oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
		// Boxed so it goes between the tags as an object; it is read back with a Boolean cast.
		oos.writeObject(Boolean.valueOf(imageRotated));
		oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));
	}

	@Override
	public void fillFromOIS(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		super.fillFromOIS(ois);
		final String endTag = "e" + SERIAL_TAG_NAME;
		TMSerialiser.seek(ois, "s" + SERIAL_TAG_NAME);
		try {
			// Unboxed on read, so the stored object must be a Boolean and not null.
			imageRotated = (Boolean) TMSerialiser.getNextObject(ois, endTag);
			// Skips any fields a newer writer appended after the flag.
			TMSerialiser.seek(ois, endTag);
		} catch (TMSerialiser.EndTAGException e) {
			// an older block: the remaining fields keep their values
		}
	}
}
