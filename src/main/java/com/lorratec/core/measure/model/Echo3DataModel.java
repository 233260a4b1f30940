package com.lorratec.core.measure.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.lorratec.core.measure.model.common.Line;

import lorratec.db.TMSerialiser;

/**
 * Measure of an ultrasound measure of kind 3, taken against a reference line.
 */
public class Echo3DataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	private static final String SERIAL_TAG_NAME = "Echo3DataModel";

	private Line refLine = null;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public Echo3DataModel(boolean isSaved) {
		super(isSaved, MeasureType.ECHO3);
	}

	/**
	 * @return the reference line
	 */
	public Line getRefLine() {
		return refLine;
	}

	public void setRefLine(Line refLine) {
		this.refLine = refLine;
	}

	@Override
	public void copy(MeasureDataModel other) {
		super.copy(other);
		// A source of another kind leaves refLine as it was.
		if (other instanceof Echo3DataModel) {
			Echo3DataModel source = (Echo3DataModel) other;
			// The line is copied so that moving it in one measure leaves the other alone; no line
			// stays null.
			refLine = source.refLine != null ? source.refLine.copy() : null;
		}
	}

	@Override
	public void writeOos(ObjectOutputStream oos) throws IOException {
		super.writeOos(oos);
		// This block follows the base block, so fillFromOIS reads the base first and then this
		// block, in the same order.
		oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
		oos.writeObject(refLine);
		oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));
	}

	@Override
	public void fillFromOIS(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		super.fillFromOIS(ois);
		final String endTag = "e" + SERIAL_TAG_NAME;
		TMSerialiser.seek(ois, "s" + SERIAL_TAG_NAME);
		try {
			// A block that ends before this field keeps the current line.
			refLine = (Line) TMSerialiser.getNextObject(ois, endTag);
			// Skips any fields a newer writer appended after the line.
			TMSerialiser.seek(ois, endTag);
		} catch (TMSerialiser.EndTAGException e) {
			// an older block: the remaining fields keep their values
		}
	}
}
