package com.lorratec.evolution;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.model.MeasureTrackerDataModel;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesion;
import com.lorratec.model.MeasureTrackerLesionTypeIdentifier;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class designed to compute evolution on {@link MeasureTrackerDataModel}.<br>
 * <br>
 * This class is able to compute evolution between two {@link MeasureTrackerEntry}s on
 * {@link MeasureTrackerLesion}s. It performs individual and global evolution on the {@link MeasureTrackerDataModel}
 * defined at the construction. The evolution methods use internal methods to provide results. Those methods are
 * overriden by children classes to ensure different evolution modes. <br>
 * <br>
 * Note :<br>
 * Each evolution computed in this class is dependent to the associated protocol. A call to getEvolution cannot be done
 * successfully without understanding the underlying protocol. It's better to use the evolution methods if the protocol
 * differs from the {@link ProtocolMode#FREE} protocol.<br>
 */
public abstract class EvolutionComputer
{
	// The tracker used to compute the evolution.
	MeasureTrackerDataModel	tracker;

	/**
	 * {@link EvolutionComputer} constructor. The {@link MeasureTrackerDataModel} evolutions will be computed with this
	 * {@link MeasureTrackerDataModel}.
	 * @param tracker The {@link MeasureTrackerDataModel} on wich evolutions will be computed.
	 */
	public EvolutionComputer(MeasureTrackerDataModel tracker)
	{
		setMeasureTracker(tracker);
	}

	/**
	 * Change the {@link MeasureTrackerDataModel} used to compute evolutions.
	 * @param tracker The {@link MeasureTrackerDataModel} on wich evolutions will be computed. Can be null but
	 *        evolutions will be unavailable.
	 */
	public void setMeasureTracker(MeasureTrackerDataModel tracker)
	{
		this.tracker = tracker;
	}

	/**
	 * @return The actual {@link MeasureTrackerDataModel} used to compute evolutions.
	 */
	public MeasureTrackerDataModel getMeasureTracker()
	{
		return tracker;
	}

	/**
	 * Returns the {@link MeasureTrackerEntry} a supposed to be base for the evolution computing.
	 * @param identifier The {@link MeasureTrackerLesionTypeIdentifier} on which we want to get the base entry. The
	 *        returned {@link MeasureTrackerEntry} should contain {@link MeasureTrackerLesion}s sharing this
	 *        {@link MeasureTrackerLesionTypeIdentifier}. This parameter is not used for {@link ProtocolMode#FREE}
	 *        protocols but can be useful for {@link ProtocolMode#RECIST}s or {@link ProtocolMode#MCOG}s.
	 * @return The base {@link MeasureTrackerEntry}.
	 */
	public abstract MeasureTrackerEntry getBaseEntry(MeasureTrackerLesionTypeIdentifier identifier);

	/**
	 * Returns the compared {@link MeasureTrackerEntry}.
	 * @return The compared {@link MeasureTrackerEntry}.
	 */
	public abstract MeasureTrackerEntry getComparedEntry();

	/**
	 * @param lesionPosition The lesion position on wich we want to get the evolution capacity.
	 * @param identifier The {@link MeasureTrackerLesionTypeIdentifier} on which we want to get the evolution
	 *        capacity. Tells if both establed base and target {@link MeasureTrackerEntry}s are handling the same type
	 *        of {@link MeasureTrackerLesion}s.
	 * @return Indicates if the individual evolution can be performed on the lesion at the provided position according
	 *         to the base and target definition.
	 */
	public boolean isIndividualEvolutionAvailable(int lesionPosition,
			MeasureTrackerLesionTypeIdentifier identifier)
	{
		// Checks run cheapest first and each later one relies on the earlier ones, so the null
		// checks must stay before the equals call.
		if (!identifier.isComputable())
			return false;

		if (getBaseEntry(identifier) == null || getComparedEntry() == null)
			return false;
		// Comparing an entry with itself would give a zero evolution, so it is reported as
		// unavailable.
		if (getBaseEntry(identifier).equals(getComparedEntry()))
			return false;

		if (!getBaseEntry(identifier).isLesionPositionExisting(lesionPosition, identifier))
			return false;
		if (!getComparedEntry().isLesionPositionExisting(lesionPosition, identifier))
			return false;

		return true;
	}

	/**
	 * Check if the global evolution is available for this type of identifier.
	 * @return Indicates if the global evolution can be performed according to the base and target definition.
	 */
	public boolean isGlobalEvolutionAvailable(MeasureTrackerLesionTypeIdentifier identifier)
	{
		if (identifier == null)
			return false;

		if (!identifier.isComputable())
			return false;

		// The isComputable test repeats the one above and is harmless; an empty entry list also
		// makes the global evolution unavailable.
		if (!identifier.isComputable() || getBaseEntry(identifier) == null || getComparedEntry() == null
				|| tracker == null || tracker.getEntries().isEmpty()) return false;

		// An evolution between an entry and itself is not available.
		if (getBaseEntry(identifier).equals(getComparedEntry())) return false;

		return true;
	}

	/**
	 * @return the result whether we can compute on either protocols or not.
	 */
	public boolean isBaseAndTargetDefined(MeasureTrackerLesionTypeIdentifier identifier)
	{
		return getBaseEntry(identifier) != null && getComparedEntry() != null;
	}

	/**
	 * Returns the individual evolution on the provided lesion position from the base entry to the compared entry.
	 * @param lesionPosition The lesion position on wich we want to get the evolution.
	 * @return The individual evolution.
	 */
	public double getIndividualEvolution(int lesionPosition,
			MeasureTrackerLesionTypeIdentifier identifier)
	{
		double result;

		if (isIndividualEvolutionAvailable(lesionPosition, identifier))
		{

			// The initial values to compare
			MeasureDataModel mb = getBaseEntry(identifier).getLesionAtPosition(lesionPosition)
					.getMeasure();

			// The final measure to compare
			MeasureDataModel mc = getComparedEntry().getLesionAtPosition(lesionPosition)
					.getMeasure();

			result = mb.getEvolution(mc);
		}
		else
			throw new IllegalArgumentException("The position [" + lesionPosition
					+ "] doesn't contain values to compare for the evolution");

		// Truncates toward zero to two decimals, not rounding: 12.349 gives 12.34 and -12.349
		// gives -12.34.
		return (int) (result * 100) / 100.0;
	}

	/**
	 * Returns the absolute individual evolution on the provided lesion position from the base entry to the compared
	 * entry.
	 * @param lesionPosition The lesion position on wich we want to get the evolution.
	 * @return The absolute individual evolution.
	 */
	public double getAbsoluteIndividualEvolution(int lesionPosition,
			MeasureTrackerLesionTypeIdentifier identifier)
	{
		double result;

		if (isIndividualEvolutionAvailable(lesionPosition, identifier))
		{

			// The initial values to compare
			MeasureDataModel mb = getBaseEntry(identifier).getLesionAtPosition(lesionPosition)
					.getMeasure();

			// The final measure to compare
			MeasureDataModel mc = getComparedEntry().getLesionAtPosition(lesionPosition)
					.getMeasure();

			// Signed difference in the measure's main unit, compared minus base, so shrinking
			// gives a negative value.
			result = mc.getMainDoubleValue() - mb.getMainDoubleValue();
		}
		else
		{
			throw new IllegalArgumentException("The position [" + lesionPosition
					+ "] doesn't contain values to compare for the evolution");
		}

		return (int) (result * 100) / 100.0;
	}

	/**
	 * Returns the doubling time for the given lesion, expressed in number of days. The doubling time is calculated
	 * between the volume base entry and the compared entry.
	 * @param lesionPosition The lesion position on which we want to get the doubling time.
	 * @return The doubling time.
	 * @throws IllegalArgumentException If the lesion at this position cannot have it's doubling time computed.
	 */
	public long computeVolumeDoublingtime(int lesionPosition)
	{
		// The base is taken for VOLUME while the compared entry ignores the identifier; callers
		// must ensure both entries hold a lesion at this position, or a NullPointerException
		// follows.
		MeasureTrackerEntry initialVolumeEntry = getBaseEntry(MeasureTrackerLesionTypeIdentifier.VOLUME);
		double initialVolumeValue = initialVolumeEntry.getLesionAtPosition(lesionPosition).getMeasure()
				.getMasterValueModel().getDoubleValue();
		LocalDate initialVolumeDate = LocalDateTime
				.ofInstant(initialVolumeEntry.getEntryDate().getTime().toInstant(), ZoneId.systemDefault()).toLocalDate();

		MeasureTrackerEntry finalVolumeEntry = getComparedEntry();
		double finalVolumeValue = finalVolumeEntry.getLesionAtPosition(lesionPosition).getMeasure()
				.getMasterValueModel().getDoubleValue();
		LocalDate finalVolumeDate = LocalDateTime
				.ofInstant(finalVolumeEntry.getEntryDate().getTime().toInstant(), ZoneId.systemDefault()).toLocalDate();
		// Whole calendar days in the system time zone; entries on the same day give 0, which the
		// calculator rejects.
		long observationInterval = ChronoUnit.DAYS.between(initialVolumeDate, finalVolumeDate);
		return VolumeDoublingTimeCalculator.getInstance()
				.calculate(initialVolumeValue, finalVolumeValue, observationInterval);
	}

	/**
	 * Returns the global evolution of the lesions sharing the same identifier from the provided base entry to the
	 * provided target entry.
	 * @param identifier The {@link MeasureTrackerLesionTypeIdentifier} on which we want to get the evolution. We don't
	 *        want to sum values of different kind of lesions (volume vs diameter for example).
	 * @return The global evolution.
	 * @throws IllegalArgumentException If the base entry or the compared entry is null.
	 */
	public double getGlobalEvolution(MeasureTrackerLesionTypeIdentifier identifier)
	{
		return getGlobalEvolution(getComparedEntry(), identifier);
	}

	/**
	 * Returns the global evolution of the lesions sharing the same identifier from the provided base entry to the
	 * provided target entry.
	 * @param identifier The {@link MeasureTrackerLesionTypeIdentifier} on which we want to get the evolution. We don't
	 *        want to sum values of different kind of lesions (volume vs diameter for example).
	 * @param isTarget Indicates if the lesions considered in the global evolution are taregets or non targets.
	 * @return The global evolution.
	 * @throws IllegalArgumentException If the base entry or the compared entry is null.
	 */
	public double getGlobalEvolution(MeasureTrackerLesionTypeIdentifier identifier, boolean isTarget)
	{
		return getGlobalEvolution(getComparedEntry(), identifier, isTarget);
	}

	/**
	 * Returns the global evolution of the lesions sharing the same identifier from the provided base entry to the
	 * provided target entry.
	 * @param targetEntry The target measureTrackerEntry. This parameter can just be used to provide an alternative
	 *        target to {@link EvolutionComputer#getComparedEntry()}.
	 * @param identifier The {@link MeasureTrackerLesionTypeIdentifier} on which we want to get the evolution. We don't
	 *        want to sum values of different kind of lesions (volume vs diameter for example).
	 * @return The global evolution.
	 * @throws IllegalArgumentException If the base entry or the target entry is null.
	 */
	public double getGlobalEvolution(MeasureTrackerEntry targetEntry,
			MeasureTrackerLesionTypeIdentifier identifier)
	{
		return getGlobalEvolution(targetEntry, identifier, true);
	}

	/**
	 * Returns the global evolution of the lesions sharing the same identifier from the provided base entry to the
	 * provided target entry.
	 * @param targetEntry The target measureTrackerEntry. This parameter can just be used to provide an alternative
	 *        target to {@link EvolutionComputer#getComparedEntry()}.
	 * @param identifier The {@link MeasureTrackerLesionTypeIdentifier} on which we want to get the evolution. We don't
	 *        want to sum values of different kind of lesions (volume vs diameter for example).
	 * @param isTarget Indicates if the lesions considered in the global evolution are taregets or non targets.
	 * @return The global evolution.
	 * @throws IllegalArgumentException If the base entry or the target entry is null.
	 */
	public double getGlobalEvolution(MeasureTrackerEntry targetEntry,
			MeasureTrackerLesionTypeIdentifier identifier, boolean isTarget)
	{
		MeasureTrackerEntry baseEntry = getBaseEntry(identifier);
		if (targetEntry == null || baseEntry == null) throw new IllegalArgumentException(
				"The base entry and the target entry cannot be null!");

		// The length sum of the base
		double lengthSum = computeEntryMeasuresSum(baseEntry, identifier, isTarget);

		// The length sum of the compared
		double comparedSum = computeEntryMeasuresSum(targetEntry, identifier, isTarget);

		// Percentage change: a base sum of 50 and compared sum of 40 give -20.0. A zero base sum
		// yields infinity or NaN instead of an exception.
		double evo = ((comparedSum - lengthSum) * 100) / lengthSum;

		return (int) (evo * 100) / 100.0;
	}

	/**
	 * Returns the absolute global evolution of the lesions sharing the same identifier from the provided base entry to
	 * the provided target entry.
	 * @param identifier The {@link MeasureTrackerLesionTypeIdentifier} on which we want to get the evolution. We don't
	 *        want to sum values of different kind of lesions (volume vs diameter for example).
	 * @return The absolute global evolution.
	 * @throws IllegalArgumentException If the base entry or the compared entry is not defined.
	 */
	public double getAbsoluteGlobalEvolution(MeasureTrackerLesionTypeIdentifier identifier)
	{
		if (isBaseAndTargetDefined(identifier))
		{

			// The length sum of the base
			double lengthSum = computeEntryMeasuresSum(getBaseEntry(identifier), identifier);

			// The length sum of the compared
			double comparedSum = computeEntryMeasuresSum(getComparedEntry(), identifier);

			double evo = comparedSum - lengthSum;
			return (int) (evo * 100) / 100.0;
		}
		throw new IllegalArgumentException("The global evolutions not available!");
	}

	/**
	 * Compute the measures contained in the provided {@link MeasureTrackerEntry}. This is done by summing all the
	 * values for the lesions carrying the identifier parameter.
	 * @param entry The entry on which will be computed the sums.
	 * @param identifier The {@link MeasureTrackerLesionTypeIdentifier} on which we want to get the evolution. We don't
	 *        want to sum values of different kind of lesions (volume vs diameter for example).
	 * @return The measures contained in the provided {@link MeasureTrackerEntry}.
	 */
	public double computeEntryMeasuresSum(MeasureTrackerEntry entry,
			MeasureTrackerLesionTypeIdentifier identifier)
	{
		return computeEntryMeasuresSum(entry, identifier, true);
	}

	/**
	 * Compute the measures contained in the provided {@link MeasureTrackerEntry}. This is done by summing all the
	 * values for the lesions carrying the identifier parameter.
	 * @param entry The entry on which will be computed the sums.
	 * @param identifier The {@link MeasureTrackerLesionTypeIdentifier} on which we want to get the evolution. We don't
	 *        want to sum values of different kind of lesions (volume vs diameter for example).
	 * @param isTarget Indicates if the lesions considered in the sum are targets or non targets.
	 * @return The measures contained in the provided {@link MeasureTrackerEntry}.
	 */
	public double computeEntryMeasuresSum(MeasureTrackerEntry entry,
			MeasureTrackerLesionTypeIdentifier identifier, boolean isTarget)
	{
		double result = 0;
		if (entry != null)
		{
			for (MeasureTrackerLesion lesion : entry.getLesionsByIdentifier(identifier))
			{
				// Lesions that are null, of the other target status, or not computable are
				// skipped, so an entry with none of them sums to 0.
				if (lesion != null && lesion.isTarget() == isTarget
						&& lesion.getLesionTypeIdentifier() != null
						&& lesion.getLesionTypeIdentifier().isComputable()) result += lesion.getMeasure()
								.getMainDoubleValue();
			}
		}

		// The sum itself is truncated to two decimals before any evolution is derived from it.
		return (int) (result * 100) / 100.0;
	}

	/**
	 * The nadir {@link MeasureTrackerEntry} is the optimal {@link MeasureTrackerEntry}. It is the {@link MeasureTrackerEntry}
	 * on which the sum of the values (diameters, volumes or areas) for all the target lesions defined is at its lowest
	 * value (nadir).
	 * @param identifier The {@link MeasureTrackerLesionTypeIdentifier} on which we want to get the evolution. We don't
	 *        want to sum values of different kind of lesions (volume vs diameter for example).
	 * @return The nadir {@link MeasureTrackerEntry}.
	 */
	public MeasureTrackerEntry computeNadir(MeasureTrackerLesionTypeIdentifier identifier)
	{
		double nadirSum = Double.MAX_VALUE;
		MeasureTrackerEntry nadir = null;

		// This copy is sorted but never read; a null tracker gives an empty copy.
		List<MeasureTrackerEntry> sortedL = tracker == null ? new ArrayList<MeasureTrackerEntry>()
				: new ArrayList<MeasureTrackerEntry>(tracker.getEntries());
		Collections.sort(sortedL);

		if (tracker != null && tracker.getEntries() != null) for (MeasureTrackerEntry entry : getRelatedEntries())
		{
			// case where the users don't have lesions for the provided identifier in this entry
			if (entry.getLesionsByIdentifier(identifier).isEmpty()) continue;

			double sum = computeEntryMeasuresSum(entry, identifier);
			// Strict comparison keeps the earliest entry in sorted order when sums tie; null is
			// returned when no entry has matching lesions.
			if (sum < nadirSum)
			{
				nadirSum = sum;
				nadir = entry;
			}
		}

		return nadir;
	}

	/**
	 * Some evolutions need to well know on which {@link MeasureTrackerEntry}s are executed. We recommand to give those
	 * entries in the right order.
	 * @return The relevant {@link MeasureTrackerEntry}s to use for the evolution methods.
	 */
	public List<MeasureTrackerEntry> getRelatedEntries()
	{
		// Sorts a copy so the tracker's own list order is left untouched; ordering comes from the
		// entries' natural order.
		List<MeasureTrackerEntry> entries = new ArrayList<MeasureTrackerEntry>(tracker.getEntries());
		Collections.sort(entries);

		return entries;
	}

	/**
	 * @return The last lesion position for the related entries.
	 */
	public int getMaxLesionPosition()
	{
		int max = 0;

		// Find the max size of lesions
		// This will be usefull to deal with several entries having different sizes
		for (MeasureTrackerEntry entry : getRelatedEntries())
			if (entry.getMaxPosition() > max) max = entry.getMaxPosition();

		return max;
	}

	/**
	 * Gets the unit value of the lesion at the provided position.
	 * @return the unit value.
	 */
	public String getMeasureUnit(int position)
	{
		String unit = null;

		// Later entries overwrite earlier ones, so the unit of the last entry holding this
		// position wins.
		if (tracker != null) for (MeasureTrackerEntry entry : tracker.getEntries())
		{
			MeasureTrackerLesion lesion = entry.getLesionAtPosition(position);
			if (lesion != null) unit = lesion.getMeasure().getMasterUnit();

		}
		return unit;
	}

	/**
	 * Gets the unit value of the lesion corresponding to the provided identifier.
	 * @return the unit value.
	 */
	public String getGlobalUnit(MeasureTrackerLesionTypeIdentifier identifier)
	{
		String unit = null;
		if (tracker == null) return unit;
		List<MeasureTrackerLesion> lesions;
		for (MeasureTrackerEntry entry : tracker.getEntries())
		{
			lesions = entry.getLesionsByIdentifier(identifier);
			// Unlike getMeasureUnit, the first entry with a measured lesion of this type decides
			// and the loop stops there.
			if (lesions != null && !lesions.isEmpty() && lesions.get(0).getMeasure() != null)
			{
				unit = lesions.get(0).getMeasure().getUnit();
				break;
			}
		}
		return unit;
	}

}
