/*
 * Holds the change between a base and a target measurement: a percent value, an absolute value and
 * a doubling time in days, with value-based equality and hashing over all five fields. The copy
 * constructor and the setters store the given measure references as they are. Custom Java
 * serialization writes a start tag, the five fields in a fixed order and an end tag. readObject
 * seeks the start tag and reads the fields back in that same order, so the two methods must change
 * together.
 */
package com.lorratec.model;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

import org.slf4j.Logger;

import lorratec.db.TMSerialiser;

public class MeasureEvolution extends TMSerialiser{

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE_TRACKER);

	private static final long serialVersionUID = -3100921624304251161L;

	/**
	 * Prefixed with "s" and "e" to form the start and end tags, so moving or renaming the class
	 * changes the tag text, and tags in earlier streams no longer match.
	 */
	private static final String serialTagName = MeasureEvolution.class.getName();

	private MeasureDataModel baseMeasure;

	private MeasureDataModel targetMeasure;

	private double valuePercent;

	private double valueAbsolute;

	private double doublingTimeDays;

	public MeasureEvolution() {
		super();
	}

	/**
	 * Takes the fields' references directly, so the copy shares the same base and target measure
	 * objects with the source; a null argument throws NullPointerException.
	 */
	public MeasureEvolution(MeasureEvolution measureEvolution) {
		this.baseMeasure = measureEvolution.getBaseMeasure();
		this.targetMeasure = measureEvolution.getTargetMeasure();
		this.valuePercent = measureEvolution.getValuePercent();
		this.valueAbsolute = measureEvolution.getValueAbsolute();
		this.doublingTimeDays = measureEvolution.getDoublingTimeDays();
	}

	public MeasureDataModel getBaseMeasure() {
		return baseMeasure;
	}

	public MeasureDataModel getTargetMeasure() {
		return targetMeasure;
	}

	public double getValuePercent() {
		return valuePercent;
	}

	public void setBaseMeasure(MeasureDataModel baseMeasure) {
		this.baseMeasure = baseMeasure;
	}

	public void setTargetMeasure(MeasureDataModel targetMeasure) {
		this.targetMeasure = targetMeasure;
	}

	public void setValuePercent(double valuePercent) {
		this.valuePercent = valuePercent;
	}

	public double getValueAbsolute() {
		return valueAbsolute;
	}

	public void setValueAbsolute(double valueAbsolute) {
		this.valueAbsolute = valueAbsolute;
	}

	public double getDoublingTimeDays() {
		return doublingTimeDays;
	}

	public void setDoublingTimeDays(double doublingTimeDays) {
		this.doublingTimeDays = doublingTimeDays;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MeasureEvolution that = (MeasureEvolution) o;

		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching
		// Double.doubleToLongBits in hashCode, so equal instances always get equal hashes.
		if (Double.compare(that.valuePercent, valuePercent) != 0) return false;
		if (Double.compare(that.valueAbsolute, valueAbsolute) != 0) return false;
		if (Double.compare(that.doublingTimeDays, doublingTimeDays) != 0) return false;
		if (baseMeasure != null ? !baseMeasure.equals(that.baseMeasure) : that.baseMeasure != null) return false;
		return targetMeasure != null ? targetMeasure.equals(that.targetMeasure) : that.targetMeasure == null;
	}

	@Override
	public int hashCode() {
		int result;
		long temp;
		result = baseMeasure != null ? baseMeasure.hashCode() : 0;
		result = 31 * result + (targetMeasure != null ? targetMeasure.hashCode() : 0);
		temp = Double.doubleToLongBits(valuePercent);
		// Folds the 64 bits into an int the same way Double.hashCode does.
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(valueAbsolute);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(doublingTimeDays);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	// SERIALIZATION METHODS

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		seek(ois, "s" + serialTagName);
		String serialTag = "e" + serialTagName;
		try {
			baseMeasure = (MeasureDataModel) getNextObject(ois, serialTag);
			targetMeasure = (MeasureDataModel) getNextObject(ois, serialTag);

			// The values come back as Double objects because writeObject boxed them; the cast
			// unboxes them, and a null or non-Double object throws and ends up in the generic
			// catch below.
			valuePercent = (double) getNextObject(ois, serialTag);
			valueAbsolute = (double) getNextObject(ois, serialTag);
			doublingTimeDays = (double) getNextObject(ois, serialTag);
		} catch (EOFException e) {
			throw new ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
		} catch (OptionalDataException e) {
			throw new ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
		} catch (Exception e) {
			LOGGER.error("Error while deserializing: " + serialTagName, e);
		}
		seek(ois, serialTag);
	}


	private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
		oos.writeObject(new TMSerialiser.TAG("s" + serialTagName));

		oos.writeObject(baseMeasure);
		oos.writeObject(targetMeasure);

		oos.writeObject(valuePercent);
		oos.writeObject(valueAbsolute);
		oos.writeObject(doublingTimeDays);

		oos.writeObject(new TMSerialiser.TAG("e" + serialTagName));
	}

}
