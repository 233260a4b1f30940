package com.lorratec.core.measure.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;

/**
 * Measure of a polyline through its points.
 */
public class PolylineDataModel extends MeasureDataModel {
	private static final long serialVersionUID = 1L;

	private static final String SERIAL_TAG_NAME = "PolylineDataModel";

	/**
	 * This default stays when an older block holds no flag and when copying from another kind.
	 */
	private boolean closePolyline = false;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public PolylineDataModel(boolean isSaved) {
		super(isSaved, MeasureType.POLYLINE);
	}

	/**
	 * @return whether the last point is joined to the first
	 */
	public boolean isClosePolyline() {
		return closePolyline;
	}

	public void setClosePolyline(boolean closePolyline) {
		this.closePolyline = closePolyline;
	}

	@Override
	public void copy(MeasureDataModel other) {
		super.copy(other);
		// super.copy runs first; a source of another kind leaves closePolyline unchanged.
		if (other instanceof PolylineDataModel) {
			PolylineDataModel source = (PolylineDataModel) other;
			closePolyline = source.closePolyline;
		}
	}

	@Override
	public void writeOos(ObjectOutputStream oos) throws IOException {
		// The base block is written before this one and fillFromOIS reads them in the same order,
		// so both sides must keep that order.
		super.writeOos(oos);
		oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
		// Written as a boxed Boolean because fillFromOIS casts it back to Boolean; another type
		// makes reading throw ClassCastException.
		oos.writeObject(Boolean.valueOf(closePolyline));
		oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));
	}

	@Override
	public void fillFromOIS(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		super.fillFromOIS(ois);
		final String endTag = "e" + SERIAL_TAG_NAME;
		TMSerialiser.seek(ois, "s" + SERIAL_TAG_NAME);
		try {
			// Passing the end tag makes a block that ends before the flag raise EndTAGException
			// instead of giving a value.
			closePolyline = (Boolean) TMSerialiser.getNextObject(ois, endTag);
			// Moves past the end tag, so the next block is read from its start even when this
			// block holds more objects.
			TMSerialiser.seek(ois, endTag);
		} catch (TMSerialiser.EndTAGException e) {
			// an older block: the remaining fields keep their values
		}
	}
}
