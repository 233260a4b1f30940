package com.lorratec.core.measure.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;

/**
 * Measure of a line through two points.
 */
public class LineDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	private static final String SERIAL_TAG_NAME = "LineDataModel";

	private boolean infiniteLine = false;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public LineDataModel(boolean isSaved) {
		super(isSaved, MeasureType.LINE);
	}

	/**
	 * @return whether the line goes on past its two points
	 */
	public boolean isInfiniteLine() {
		return infiniteLine;
	}

	public void setInfiniteLine(boolean infiniteLine) {
		this.infiniteLine = infiniteLine;
	}

	@Override
	public void copy(MeasureDataModel other) {
		super.copy(other);
		// A source of another kind leaves the flag as it was.
		if (other instanceof LineDataModel) {
			LineDataModel source = (LineDataModel) other;
			infiniteLine = source.infiniteLine;
		}
	}

	@Override
	public void writeOos(ObjectOutputStream oos) throws IOException {
		super.writeOos(oos);
		oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
		// Boxed so it goes between the tags as an object; it is read back with a Boolean cast.
		oos.writeObject(Boolean.valueOf(infiniteLine));
		oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));
	}

	@Override
	public void fillFromOIS(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		super.fillFromOIS(ois);
		final String endTag = "e" + SERIAL_TAG_NAME;
		TMSerialiser.seek(ois, "s" + SERIAL_TAG_NAME);
		try {
			// Unboxed on read, so the stored object must be a Boolean and not null.
			infiniteLine = (Boolean) TMSerialiser.getNextObject(ois, endTag);
			// Skips any fields a newer writer appended after the flag.
			TMSerialiser.seek(ois, endTag);
		} catch (TMSerialiser.EndTAGException e) {
			// an older block: the remaining fields keep their values
		}
	}
}
