/*
 * Keeps the lesion type identifiers present in the current tracker, sorted and extended with ALL
 * when there is more than one, together with the currently selected identifier.
 * computeAvailableIdentifiers compares the new list with the stored one. On any difference it
 * replaces the list and fires ChangeAvailableLesionTypeEvent, and it falls back to a default
 * selection when none is set or the selected identifier has disappeared. Selection changes fire
 * ChangeSelectedLesionTypeEvent. The remaining queries combine the selection with the tracker to
 * decide which positions are shown and whether a global evolution can be computed.
 */
package com.lorratec.client;

import com.lorratec.event.AddNewLesionEvent;
import com.lorratec.event.ChangeAvailableLesionTypeEvent;
import com.lorratec.event.ChangeSelectedLesionTypeEvent;
import com.lorratec.event.RemoveLesionEvent;
import com.lorratec.model.MeasureTrackerDataModel;
import com.lorratec.model.MeasureTrackerLesionTypeIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;

import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;

public class MeasureTrackerLesionTypeManager implements IEventListener
{

	/**
	 * Includes ALL when more than one real identifier exists; getIdentifiers filters ALL out.
	 */
	private List<MeasureTrackerLesionTypeIdentifier> availableIdentifiers = new ArrayList<MeasureTrackerLesionTypeIdentifier>();

	private MeasureTrackerLesionTypeIdentifier currentIdentifier = null;

	private MeasureTrackerDataModel tracker;

	private IEventProducer eventProducer;

	public MeasureTrackerLesionTypeManager(IEventProducer eventProducer)
	{
		this.eventProducer = eventProducer;
	}

	public void selectLesionType(MeasureTrackerLesionTypeIdentifier identifier)
	{
		// The identifiers are compared by reference, so the event fires only when the selection
		// actually changes.
		if (this.currentIdentifier != identifier)
		{
			this.currentIdentifier = identifier;
			this.eventProducer.fireEvent(new ChangeSelectedLesionTypeEvent(this, this.currentIdentifier));
		}
	}

	public void setTracker(MeasureTrackerDataModel tracker)
	{
		this.tracker = tracker;
		// A null tracker gives an empty list, which fires the change event if identifiers were
		// available before.
		this.computeAvailableIdentifiers();
	}

	public void reset()
	{
		this.availableIdentifiers.clear();
		this.currentIdentifier = null;
		this.tracker = null;
	}

	/*********************************************************************************
	 * @see lorratec.util.event.IEventListener#eventReceived(lorratec.util.event.Event)
	 *********************************************************************************/
	@Override
	public void eventReceived(Event<?> event)
	{
		if (event instanceof AddNewLesionEvent)
		{
			this.computeAvailableIdentifiers();
			AddNewLesionEvent anle = (AddNewLesionEvent) event;
			// The list is recomputed first so it already holds the new lesion's type; that type
			// then becomes the selection, overriding any default chosen during the recompute.
			this.selectLesionType(anle.getMeasureTrackerLesion().getLesionTypeIdentifier());
		}
		else if (event instanceof RemoveLesionEvent)
		{
			this.computeAvailableIdentifiers();
		}
	}

	private void computeAvailableIdentifiers()
	{
		List<MeasureTrackerLesionTypeIdentifier> identifiersAvailable = //
			(this.tracker != null) //
				? this.tracker.getLesionTypeIdentifiers() : new ArrayList<MeasureTrackerLesionTypeIdentifier>();

		// ALL is offered only when at least two types exist.
		if (identifiersAvailable.size() > 1)
			identifiersAvailable.add(MeasureTrackerLesionTypeIdentifier.ALL);

		// Subtracting in both directions detects any change. Example: stored [A, B, ALL] and a
		// tracker now holding only A give the new list [A], with B and ALL to remove and nothing
		// to add.
		List<MeasureTrackerLesionTypeIdentifier> identifiersToRemove = ListUtils.subtract(this.availableIdentifiers,
			identifiersAvailable);
		List<MeasureTrackerLesionTypeIdentifier> identifiersToAdd = ListUtils.subtract(identifiersAvailable,
			this.availableIdentifiers);

		// Si des identifiants en plus ou en moins sont à traiter soit liste changée
		if (!identifiersToAdd.isEmpty() || !identifiersToRemove.isEmpty())
		{
			this.availableIdentifiers = identifiersAvailable;
			Collections.sort(this.availableIdentifiers);
			this.eventProducer
				.fireEvent(new ChangeAvailableLesionTypeEvent(this, this.getDisplayedIdentifiers()));
			if (this.currentIdentifier == null)
				this.selectDefaultIdentifier();
		}

		// Continuing the example, a selected B was removed, so the default becomes A.
		if (this.currentIdentifier != null && identifiersToRemove.contains(this.currentIdentifier))
			this.selectDefaultIdentifier();
	}

	/**
	 * Chooses ALL when at least two real identifiers exist, otherwise the first available one; an
	 * empty list leaves the selection unchanged.
	 */
	private void selectDefaultIdentifier()
	{
		if (this.isThereMultipleIdentifiers())
			this.selectLesionType(MeasureTrackerLesionTypeIdentifier.ALL);
		else if (!this.availableIdentifiers.isEmpty())
			this.selectLesionType(this.availableIdentifiers.get(0));
	}

	public List<MeasureTrackerLesionTypeIdentifier> getDisplayedIdentifiers()
	{
		// Returns the stored list itself, ALL included.
		return this.availableIdentifiers;
	}

	public List<MeasureTrackerLesionTypeIdentifier> getIdentifiers()
	{
		return this.availableIdentifiers.stream() //
			.filter(id -> id != MeasureTrackerLesionTypeIdentifier.ALL) //
			.collect(Collectors.toList());
	}

	public MeasureTrackerLesionTypeIdentifier getCurrentIdentifier()
	{
		return this.currentIdentifier;
	}

	/**
	 * Counts only non-ALL identifiers and returns as soon as it finds the second.
	 */
	public boolean isThereMultipleIdentifiers()
	{
		boolean firstAlreadyFound = false;
		for (MeasureTrackerLesionTypeIdentifier id : this.availableIdentifiers)
		{
			if (id != MeasureTrackerLesionTypeIdentifier.ALL)
			{
				if (firstAlreadyFound)
					return true;
				firstAlreadyFound = true;
			}
		}
		return false;
	}

	public boolean isGlobalEvolutionAvailable()
	{
		// True for a computable non-ALL selection, or for ALL when ALL is computable and at most
		// one real identifier exists.
		return //
			this.currentIdentifier != null && this.currentIdentifier.isComputable() //
			&& (this.currentIdentifier != MeasureTrackerLesionTypeIdentifier.ALL //
				|| this.currentIdentifier == MeasureTrackerLesionTypeIdentifier.ALL //
					&& !this.isThereMultipleIdentifiers());
	}

	public boolean isLesionAvailable(int position)
	{
		// Requires a tracker. A position is shown when it holds a lesion type and the selection is
		// ALL or that same type.
		MeasureTrackerLesionTypeIdentifier identifier = this.tracker.getLesionTypeIdentifierAtPosition(position);
		return identifier != null //
			&& (this.currentIdentifier == MeasureTrackerLesionTypeIdentifier.ALL //
				|| this.currentIdentifier == identifier);
	}

	public boolean isLineEmpty(int position)
	{
		return tracker.isLineEmpty(position);
	}

	public boolean currentLesionTypeContainsNonTargetLesion()
	{
		if (this.tracker != null)
		{
			// Scans positions 0 through getMaxPosition inclusive and stops at the first shown
			// non-target position.
			for (int i = 0; i <= tracker.getMaxPosition(); i++)
			{
				if (isLesionAvailable(i) && tracker.isNonTargetPosition(i))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Vérifie que le type de lésion à la position spécifié prend en charge le calcul des évolutions.
	 * @param position Position dans l'arbre concerné par la lésion
	 * @return Indique si les évolutions peuvent être calculé pour la mesure à la position spécifiée
	 */
	public boolean isLesionComputable(int position)
	{
		// Throws NullPointerException when no tracker is set.
		MeasureTrackerLesionTypeIdentifier identifier = this.tracker.getLesionTypeIdentifierAtPosition(position);
		return (identifier != null && identifier.isComputable());
	}
}
