package lorratec.om.image.mammo.condition;

import java.util.Objects;

import lorratec.db.basicElHeader;
import lorratec.om.image.DicomInstance;
import lorratec.util.Archivable;

/**
 * A value that applies to a DICOM instance when its conditions hold, for instance a view name
 * given when a code of the header has a given value.
 *
 * @param <T> the type of the value
 */
public class ConditionalValue<T> {

	private T value;
	private Archivable conditions;

	/**
	 * The conditions are tested with the instance under the names "image" and "dicomImage".
	 *
	 * @return true when conditions are set and hold for the instance
	 */
	public boolean isApplicable(DicomInstance dicomInstance) {
		// Without conditions a value never applies. Only the instance is tested; no header is
		// given.
		return conditions != null && conditions.isToBeArchived((basicElHeader) null, dicomInstance);
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	public Archivable getConditions() {
		return conditions;
	}

	public void setConditions(Archivable conditions) {
		this.conditions = conditions;
	}

	/**
	 * Two conditional values are equal when they hold equal values under the same tests.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ConditionalValue)) {
			return false;
		}
		ConditionalValue<?> that = (ConditionalValue<?>) o;
		// Conditions are compared by their text, not by Archivable equality.
		return Objects.equals(value, that.value)
				&& Objects.equals(conditions == null ? null : conditions.toString(), that.conditions == null ? null : that.conditions.toString());
	}

	@Override
	public int hashCode() {
		// This hashes the same text that equals compares, so equal values hash alike.
		return Objects.hash(value, conditions == null ? null : conditions.toString());
	}

	@Override
	public String toString() {
		return "ConditionalValue[" + value + ", " + conditions + "]";
	}
}
