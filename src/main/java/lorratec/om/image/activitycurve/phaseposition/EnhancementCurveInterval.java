package lorratec.om.image.activitycurve.phaseposition;

/**
 * Acquisition time, in seconds, of one image of an enhancement curve. Intervals are ordered and
 * equal by time, so the images of a same time fall into the same phase.
 */
public class EnhancementCurveInterval implements Comparable<EnhancementCurveInterval> {

	private final float time;

	public EnhancementCurveInterval(float time) {
		this.time = time;
	}

	public float getTime() {
		return time;
	}

	@Override
	public int compareTo(EnhancementCurveInterval other) {
		// Float.compare is used in compareTo, equals and hashCode alike. NaN equals NaN and -0.0
		// differs from 0.0, which keeps sorted and hashed collections consistent.
		return Float.compare(time, other.time);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof EnhancementCurveInterval && Float.compare(time, ((EnhancementCurveInterval) obj).time) == 0;
	}

	@Override
	public int hashCode() {
		return Float.hashCode(time);
	}

	@Override
	public String toString() {
		return "EnhancementCurveInterval[" + time + "]";
	}
}
