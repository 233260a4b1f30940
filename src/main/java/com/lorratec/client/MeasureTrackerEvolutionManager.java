/*
 * Keeps a selection of at most two tracker entries and derives a base entry and a target entry by
 * sorting that selection in the entries' natural order. Each selection change rebuilds the
 * EvolutionComputer from the current tracker, base and target, then fires SelectEntryEvent and
 * EvolutionChangedEvent through the producer given to the constructor. Two evolution views,
 * individual and global, share one column and are shown one at a time by display mode. As a
 * listener it follows display changes only after a SelectionInitializedEvent enables it, and
 * reacts to lesion changes by enabling or disabling the switch to the global view.
 */
package com.lorratec.client;

import com.lorratec.event.AddNewLesionEvent;
import com.lorratec.event.DisplayEntryEvent;
import com.lorratec.event.EvolutionChangedEvent;
import com.lorratec.event.RemoveLesionEvent;
import com.lorratec.event.SelectEntryEvent;
import com.lorratec.event.SelectionInitializedEvent;
import com.lorratec.event.TargetLesionEvent;
import com.lorratec.evolution.EvolutionComputer;
import com.lorratec.evolution.EvolutionComputerFactory;
import com.lorratec.gui.evolution.EvolutionEntryView;
import com.lorratec.gui.evolution.EvolutionMode;
import com.lorratec.gui.evolution.GlobalEvolutionEntryView;
import com.lorratec.gui.evolution.IndividualEvolutionEntryView;
import com.lorratec.model.MeasureTrackerDataModel;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;
import lorratec.util.event.WeakEventListener;

public class MeasureTrackerEvolutionManager implements IEventListener
{

	private IEventProducer eventProducer;

	private MeasureTrackerDataModel tracker;

	private EvolutionComputer evoComputer;

	/**
	 * Set only by SelectionInitializedEvent and cleared by reset; while it is false,
	 * DisplayEntryEvents are ignored.
	 */
	private boolean isInitialized = false;

	/**
	 * Holds at most two entries in the order they were selected, so index 0 is the oldest one and
	 * is the one dropped when a third entry is selected.
	 */
	private List<MeasureTrackerEntry> entrySelection;

	private EvolutionMode evolutionMode;

	private List<EvolutionEntryView> evolutionViews;

	private MeasureTrackerLesionTypeManager lesionTypeManager;

	public MeasureTrackerEvolutionManager(IEventProducer eventProducer,
		MeasureTrackerLesionTypeManager lesionTypeManager)
	{
		this.eventProducer = eventProducer;
		this.lesionTypeManager = lesionTypeManager;

		new EvolutionComputerFactory();
		// Runs before tracker and entrySelection are assigned, so getBaseEntry and getTargetEntry
		// see a null selection and the computer starts with a null tracker, base and target.
		this.evoComputer = EvolutionComputerFactory.getManualEvolutionComputer(this.tracker, this.getBaseEntry(),
			this.getTargetEntry());

		this.entrySelection = new ArrayList<MeasureTrackerEntry>();

		this.evolutionViews = new ArrayList<EvolutionEntryView>();
	}

	public void initEvolutionViews()
	{
		evolutionViews.clear();

		// Both views get the same column number, the client's current column count, and only one
		// of them is visible at a time.
		int evolutionPosition = MeasureTrackerClient.getInstance().getNumberOfColumns();

		EvolutionEntryView individualEvolution = new IndividualEvolutionEntryView(this, this.lesionTypeManager);
		individualEvolution.setColumnNumber(evolutionPosition);
		this.evolutionViews.add(individualEvolution);
		MeasureTrackerClient.getInstance().getEventProducer().addEventListener(new WeakEventListener(individualEvolution));

		EvolutionEntryView globalEvolution = new GlobalEvolutionEntryView(this, this.lesionTypeManager);
		globalEvolution.setColumnNumber(evolutionPosition);
		evolutionViews.add(globalEvolution);
		MeasureTrackerClient.getInstance().getEventProducer().addEventListener(new WeakEventListener(globalEvolution));

		// Sets evolutionMode, which setNextDisplayEvolutionMode needs, and leaves visible only the
		// views whose mode is INDIVIDUAL.
		setDisplayEvolutionMode(EvolutionMode.INDIVIDUAL);
	}

	public boolean isEntrySelected(MeasureTrackerEntry entry)
	{
		return this.entrySelection.contains(entry);
	}

	public void initDefault()
	{
		this.unselectAll();

		List<MeasureTrackerEntry> entries = MeasureTrackerClient.getInstance().getEntries();

		// With entries [A, B, C] the loop selects C, then B; with fewer than two entries nothing
		// is selected.
		if (entries != null)
			if (entries.size() >= 2)
				for (int i = 0; i < 2; i++)
					this.selectEntry(entries.get(entries.size() - 1 - i));

		// Needed because when fewer than two entries exist selectEntry is never called, and the
		// computer would otherwise keep the previous tracker and selection.
		new EvolutionComputerFactory();
		this.evoComputer = EvolutionComputerFactory.getManualEvolutionComputer(this.tracker, this.getBaseEntry(),
			this.getTargetEntry());
	}

	/**
	 * Toggles the entry: a selected entry is deselected; otherwise it is added, dropping the
	 * oldest selected entry first when two are already selected. With selection [C, B], selecting
	 * A drops C and leaves [B, A]; base and target then come from sorted order, not from this list
	 * order.
	 */
	public void selectEntry(MeasureTrackerEntry entry)
	{
		// On désélectionne la mesure si elle était déja sélectionnée
		if (this.isEntrySelected(entry))
		{
			this.entrySelection.remove(entry);
			this.eventProducer.fireEvent(new SelectEntryEvent(this, entry, false));
		}
		// Si elle ne l'était pas on la sélectionne
		else
		{
			// Si deja deux vues selectionnées
			if (this.entrySelection.size() == 2)
			{
				// On en enlève une pour rester à deux
				MeasureTrackerEntry removedEntry = this.entrySelection.remove(0);
				this.eventProducer.fireEvent(new SelectEntryEvent(this, removedEntry, false));
			}
			this.entrySelection.add(entry);
			this.eventProducer.fireEvent(new SelectEntryEvent(this, entry, true));
		}
		// Rebuilt after every toggle so getEvolutionComputer matches the current base and target;
		// the event below reports availability, which needs a tracker and two selected entries.
		this.evoComputer = EvolutionComputerFactory.getManualEvolutionComputer(this.tracker, this.getBaseEntry(),
			this.getTargetEntry());

		this.eventProducer.fireEvent(new EvolutionChangedEvent(this, this.isEvolutionAvailable(), this.getBaseEntry(),
			this.getTargetEntry()));
	}

	public void unselectEntry(MeasureTrackerEntry entry)
	{
		if (this.entrySelection.contains(entry))
		{
			this.entrySelection.remove(entry);
			this.eventProducer.fireEvent(new SelectEntryEvent(this, entry, false));
			this.evoComputer = EvolutionComputerFactory.getManualEvolutionComputer(this.tracker, this.getBaseEntry(),
				this.getTargetEntry());

			// Sent as unavailable with no entries because, with at most two selected, at most one
			// remains after a removal.
			this.eventProducer.fireEvent(new EvolutionChangedEvent(this, false, null, null));
		}
	}

	/**
	 * Fires a deselection event for each entry before clearing, but neither rebuilds the computer
	 * nor fires EvolutionChangedEvent.
	 */
	public void unselectAll()
	{
		for (MeasureTrackerEntry entry : this.entrySelection)
			this.eventProducer.fireEvent(new SelectEntryEvent(this, entry, false));
		this.entrySelection.clear();
	}

	public MeasureTrackerEntry getBaseEntry()
	{
		if (this.entrySelection == null || this.entrySelection.isEmpty())
			return null;

		// Sorting a copy keeps entrySelection in selection order, which selectEntry relies on to
		// drop the oldest entry; with one selected entry, that entry is the base.
		List<MeasureTrackerEntry> sortedList = new ArrayList<MeasureTrackerEntry>(this.entrySelection);
		Collections.sort(sortedList);

		return sortedList.get(0);
	}

	public MeasureTrackerEntry getTargetEntry()
	{
		// Null unless exactly two entries are selected; the target is the larger of the two in
		// natural order.
		if (this.entrySelection == null || this.entrySelection.size() != 2)
			return null;

		List<MeasureTrackerEntry> sortedList = new ArrayList<MeasureTrackerEntry>(this.entrySelection);
		Collections.sort(sortedList);

		return sortedList.get(1);
	}

	public boolean isEvolutionAvailable()
	{
		return this.tracker != null && this.entrySelection != null && this.entrySelection.size() == 2;
	}

	public boolean isGlobalEvolutionAvailable()
	{
		return this.tracker != null && this.lesionTypeManager.isGlobalEvolutionAvailable();
	}

	/**
	 * When recompute is true, initDefault reselects the last two entries and rebuilds the computer
	 * for the new tracker.
	 */
	public void setTracker(MeasureTrackerDataModel tracker, boolean recompute)
	{
		this.tracker = tracker;
		if (recompute)
			this.initDefault();
	}

	public EvolutionComputer getEvolutionComputer()
	{
		return evoComputer;
	}

	public List<EvolutionEntryView> getEvolutionViews()
	{
		return evolutionViews;
	}

	public void setDisplayEvolutionMode(EvolutionMode evolutionMode)
	{
		this.evolutionMode = evolutionMode;

		for (EvolutionEntryView view : this.evolutionViews)
		{
			view.setVisible(view.getEvolutionMode() == evolutionMode);
		}
	}

	public void setNextDisplayEvolutionMode()
	{
		// Throws NullPointerException if no mode has been set yet, as happens before
		// initEvolutionViews.
		setDisplayEvolutionMode(this.evolutionMode.getNext());
	}

	public String getMeasureUnit(int position)
	{
		String unit = null;
		if (this.tracker != null)
		{
			// There is no break, so the last entry with a computable lesion at this position
			// supplies the master unit; the result is null when no entry has one or no tracker is
			// set.
			for (MeasureTrackerEntry entry : tracker.getEntries())
			{
				MeasureTrackerLesion lesion = entry.getLesionAtPosition(position);
				if (lesion != null && lesion.getLesionTypeIdentifier().isComputable())
					unit = lesion.getMeasure().getMasterUnit();
			}
		}
		return unit;
	}

	public String getGlobalUnit()
	{
		String unit = null;
		if (this.tracker != null && this.isGlobalEvolutionAvailable())
		{
			// Uses the unit of the first lesion of the first entry that has any lesions.
			for (MeasureTrackerEntry entry : tracker.getEntries())
			{
				List<MeasureTrackerLesion> lesions = entry.getLesions();
				if (lesions != null && !lesions.isEmpty())
				{
					unit = lesions.get(0).getMeasure().getUnit();
					break;
				}
			}
		}
		return unit;
	}

	public int getMaxEvolutionPosition()
	{
		// Requires a tracker; with none set this throws NullPointerException.
		return tracker.getMaxPosition();
	}

	public void updateEvolutionInformations()
	{
		for (EvolutionEntryView view : evolutionViews)
			view.updateEvolutionInformations();
	}

	public void consolidateEvolutions()
	{
		for (EvolutionEntryView view : evolutionViews)
			view.consolidateEvolutions();
	}

	/**
	 * Leaves evoComputer and evolutionMode unchanged. Afterwards initEvolutionViews must rebuild
	 * the views, and display events stay ignored until a new SelectionInitializedEvent arrives.
	 */
	public void reset()
	{
		entrySelection.clear();
		evolutionViews.clear();

		tracker = null;

		isInitialized = false;
	}

	/*********************************************************************************
	 * @see lorratec.util.event.IEventListener#eventReceived(lorratec.util.event.Event)
	 *********************************************************************************/
	@Override
	public void eventReceived(Event event)
	{
		if (event instanceof DisplayEntryEvent)
		{
			DisplayEntryEvent dee = (DisplayEntryEvent) event;

			if (this.isInitialized)
			{
				// A hidden entry is deselected. A shown entry goes to selectEntry only when the
				// event demands it or fewer than two entries are selected, so an existing pair is
				// never displaced unless forced.
				if (!dee.isDisplayed())
					this.unselectEntry(dee.getEntry());
				else if (dee.mustBeSelected() || this.entrySelection.size() < 2)
					this.selectEntry(dee.getEntry());
			}
		}
		else if (event instanceof SelectionInitializedEvent)
		{
			SelectionInitializedEvent sie = (SelectionInitializedEvent) event;
			this.isInitialized = sie.isInitialized();

			if (sie.isInitialized())
				this.initDefault();
		}
		else if (event instanceof AddNewLesionEvent || event instanceof RemoveLesionEvent
			|| event instanceof TargetLesionEvent)
		{
			// After a lesion change, every view's mode switch follows global availability, and the
			// display falls back to the individual view when the global one is not available.
			boolean isGlobalEvoAvailable = this.isGlobalEvolutionAvailable();

			if (this.evolutionViews != null && !this.evolutionViews.isEmpty())
			{
				for (EvolutionEntryView evo : this.evolutionViews)
					evo.enableSwitchEvolutionMode(isGlobalEvoAvailable);

				if (!isGlobalEvoAvailable)
					this.setDisplayEvolutionMode(EvolutionMode.INDIVIDUAL);
			}
		}
	}
}
