package com.lorratec.evolution;

/**
 * Class responsible of the calculation of the volume doubling time for volume oncology data
 */
public final class VolumeDoublingTimeCalculator
{

	/**
	 * Stateless, so one shared instance is enough and is safe to reuse.
	 */
	private static final VolumeDoublingTimeCalculator INSTANCE = new VolumeDoublingTimeCalculator();

	public static VolumeDoublingTimeCalculator getInstance()
	{
		return INSTANCE;
	}

	private VolumeDoublingTimeCalculator()
	{
		// Do nothing
	}

	/**
	 * Computes the doubling time of a growing object. The doubling time is the time needed for the volume of this
	 * object to have doubled between an initial measure (before) and another one (after). The formula used for this
	 * computation is : doubling time = observationInterval * ln 2 / ln (after / before)
	 * @param beforeVolume a positive value representing the volume to be considered as the initial volume
	 * @param afterVolume a value representing the volume to be considered as the final volume. This volume
	 *        represents the volume after the the observation interval, and should be greater than the initial volume
	 * @param observationInterval the time between the initial volume measurement and the final one. This time is
	 *        expressed in number of days, it must be a positive
	 * @return the volume doubling time, in number of days, or 0 if both volumes are equal.
	 * @throws IllegalArgumentException if the initial volume or the observation interval is 0 or less
	 */
	public long calculate(double beforeVolume, double afterVolume, long observationInterval)
	{
		if (beforeVolume <= 0 || observationInterval <= 0)
		{
			throw new IllegalArgumentException(
					"The initial volume and the observation interval must be positive");
		}
		else if (beforeVolume == afterVolume)
		{
			// Equal volumes would divide by ln 1 = 0; 0 is returned instead of infinity.
			return 0L;
		}

		// Example: 100 to 200 over 30 days gives 30 * ln2 / ln2 = 30. Shrinking volumes give a
		// negative time, and a zero final volume gives 0 through division by negative infinity.
		return Math.round(observationInterval * Math.log(2) / Math.log(afterVolume / beforeVolume));
	}
}
