package com.lorratec.core.measure.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.lorratec.core.measure.model.common.Line;

import lorratec.db.TMSerialiser;

/**
 * Measure of a distance between the two points of a line.
 */
public class DistanceDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Written in the start and end tags and sought on reading, so renaming it makes stored blocks
	 * unfound.
	 */
	private static final String SERIAL_TAG_NAME = "DistanceDataModel";

	private Line line = null;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public DistanceDataModel(boolean isSaved) {
		super(isSaved, MeasureType.DISTANCE);
	}

	/**
	 * @return the measured line
	 */
	public Line getLine() {
		return line;
	}

	public void setLine(Line line) {
		this.line = line;
	}

	@Override
	public void copy(MeasureDataModel other) {
		super.copy(other);
		if (other instanceof DistanceDataModel) {
			DistanceDataModel source = (DistanceDataModel) other;
			// The line is copied, not shared; a source of another class leaves it unchanged.
			line = source.line != null ? source.line.copy() : null;
		}
	}

	@Override
	public void writeOos(ObjectOutputStream oos) throws IOException {
		// The superclass block comes first; fillFromOIS reads in the same order.
		super.writeOos(oos);
		oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
		oos.writeObject(line);
		oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));
	}

	@Override
	public void fillFromOIS(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		super.fillFromOIS(ois);
		final String endTag = "e" + SERIAL_TAG_NAME;
		TMSerialiser.seek(ois, "s" + SERIAL_TAG_NAME);
		try {
			line = (Line) TMSerialiser.getNextObject(ois, endTag);
			TMSerialiser.seek(ois, endTag);
		} catch (TMSerialiser.EndTAGException e) {
			// an older block: the remaining fields keep their values
		}
	}
}
