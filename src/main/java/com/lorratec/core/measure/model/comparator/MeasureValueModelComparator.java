package com.lorratec.core.measure.model.comparator;

import java.util.Comparator;

import com.lorratec.core.measure.model.MeasureValueModel;

/**
 * Orders the values of a measure: the master value first, then by value type in the order of
 * MeasureValueType, values without type last.
 */
public class MeasureValueModelComparator implements Comparator<MeasureValueModel> {

	@Override
	public int compare(MeasureValueModel first, MeasureValueModel second) {
		if (first.isMasterValue() != second.isMasterValue()) {
			return first.isMasterValue() ? -1 : 1;
		}
		// Equal types tie, and so do two null types. Ties keep their order only under a stable
		// sort such as List.sort.
		if (first.getType() == second.getType()) {
			return 0;
		}
		if (first.getType() == null) {
			return 1;
		}
		if (second.getType() == null) {
			return -1;
		}
		// Enum compareTo follows the declaration order of MeasureValueType, so reordering that
		// enum reorders the values.
		return first.getType().compareTo(second.getType());
	}
}
