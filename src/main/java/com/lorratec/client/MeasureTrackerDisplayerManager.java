package com.lorratec.client;

import com.lorratec.event.AddNewLesionEvent;
import com.lorratec.event.ChangeBaselineEvent;
import com.lorratec.event.ChangeNumberOfColumnsEvent;
import com.lorratec.event.DisplayEntryEvent;
import com.lorratec.event.RemoveLesionEvent;
import com.lorratec.event.SelectionInitializedEvent;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.MeasureTrackerDataModel;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;
import lorratec.util.thisLorratecApplicationCommon;

/**
 * Defines a class in charge of the management of the display of measure tracker entries to the user (column order,
 * insertion, update, removal, baseline update...).
 */
public class MeasureTrackerDisplayerManager implements IEventListener {
    /**
     * Defines the maximum number of entry column to display.
     */
    public static final int MAX_NUMBER_OF_ENTRIES = 5;

    /**
     * Defines the minimum number of entry column to display.
     */
    public static final int MIN_NUMBER_OF_ENTRIES = 3;

    /** True if the entry position in the table must be forced according to its date, false otherwise */
    public static final boolean FORCE_DISPLAY_IN_ORDER = false;

    /**
     * Defines the property name used to retrieve the number of columns to display.
     */
    private static final String NUMBER_COLUMNS_PROPERTY_NAME = "measureFollowUp.numberOfColumns";

    /**
     * The measure tracker default logger
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE_TRACKER);

    /** Event producer where to fire event related to the sorting and display of entries */
    private IEventProducer eventProducer;

    /** Currently edited and management measure tracker */
    private MeasureTrackerDataModel tracker;

    /** True if the tracker displayed is the last used. */
    private boolean trackerIsLastUsed;

    /** The array of currently displayed entries. */
    private MeasureTrackerEntry[] displayedEntries;

    /** The date comparator used. */
    private DisplayedEntriesComparator displayedComparator;

    /** Manager of entry evolutions */
    private MeasureTrackerEvolutionManager evoManager;

    /** The number of columns to display. */
    private int numberOfColumnsToDisplay;

    /**
     * Creates a new MeasureTrackerDisplayerManager object.
     * 
     * @param eventProducer
     *            The measure tracker event producer.
     * @param evoManager
     *            The measure tracker evolution manager.
     */
    public MeasureTrackerDisplayerManager(IEventProducer eventProducer, MeasureTrackerEvolutionManager evoManager) {
        super();
        this.eventProducer = eventProducer;
        this.evoManager = evoManager;

        // The stored property may lie outside [MIN_NUMBER_OF_ENTRIES; MAX_NUMBER_OF_ENTRIES]; the
        // array is sized by the value clamped by getNumberOfColumns.
        numberOfColumnsToDisplay = thisLorratecApplicationCommon.getIntProperty(NUMBER_COLUMNS_PROPERTY_NAME,
                MIN_NUMBER_OF_ENTRIES);

        // One slot per column; a null slot means an empty column.
        displayedEntries = new MeasureTrackerEntry[getNumberOfColumns()];
        Arrays.fill(displayedEntries, null);

        displayedComparator = new DisplayedEntriesComparator();
        trackerIsLastUsed = false;
    }

    /**
     * Defines the tracker to edit.
     * 
     * @param tracker
     *            The tracker to edit.
     * @param recompute
     *            True if the entries to display to the user must not be the same than the previous edited tracker,
     *            false if they are the same.
     * @param trackerIsLastUsed
     *            Indicates whether the tracker is the last one used by the user.
     */
    public void setTracker(MeasureTrackerDataModel tracker, boolean recompute, boolean trackerIsLastUsed) {
        this.tracker = tracker;
        this.trackerIsLastUsed = trackerIsLastUsed;

        if (recompute) {
            initDefault();
        }
    }

    /**
     * Indicates whether the edited tracker is the last one used by the user.
     * 
     * @return <b>true</b> if the edited tracker is the last one used and false otherwise.
     */
    public boolean isLastUsed() {
        return trackerIsLastUsed;
    }

    /**
     * Returns the entries that currently must be displayed in the dialog.
     * 
     * @return The entries that currently must be displayed in the dialog.
     */
    public List<MeasureTrackerEntry> getEntriesToDisplay() {
        List<MeasureTrackerEntry> result = new ArrayList<MeasureTrackerEntry>();
        for (MeasureTrackerEntry entry : displayedEntries) {
            if (entry != null) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Returns the position of the passed entry among the currently displayed entries.
     * 
     * @param entry
     *            An entry.
     * @return The position of the passed entry among the currently displayed entries. If the entry is not displayed,
     *         -1 is returned.
     */
    public int getEntryPosition(MeasureTrackerEntry entry) {
        int position = -1;

        for (int i = 0; i < displayedEntries.length; i++) {
            if (displayedEntries[i] == entry) {
                position = i;
                break;
            }
        }

        return position;
    }

    /**
     * Returns the number of follow up columns to display simultaneously in the follow up entries table.
     * 
     * @return The number of follow up columns to display simultaneously in the follow up entries table.
     */
    public int getNumberOfColumns() {
        // Clamps the configured count into [3;5]: for example 7 gives 5 and 1 gives 3. This result
        // can differ from the length of displayedEntries.
        return Math.min(Math.max(numberOfColumnsToDisplay, MIN_NUMBER_OF_ENTRIES), MAX_NUMBER_OF_ENTRIES);
    }

    /**
     * Defines the number of columns to display in the measure entries table.
     * 
     * @param numberOfColumnsToDisplay
     *            The number of columns to display in the measure entries table.
     */
    public void setNumberOfColumns(int numberOfColumnsToDisplay) {
        if (numberOfColumnsToDisplay != this.numberOfColumnsToDisplay) {
            // Entries in the columns that are kept carry over; when the count grows, the new
            // columns start empty.
            MeasureTrackerEntry[] dispEntries = new MeasureTrackerEntry[numberOfColumnsToDisplay];
            for (int i = 0; i < Math.min(displayedEntries.length, numberOfColumnsToDisplay); i++) {
                dispEntries[i] = displayedEntries[i];
            }
            displayedEntries = dispEntries;
            // When the count shrinks, initDefault runs once the new count is stored, so it
            // rebuilds the selection in the truncated array using the clamped new count.
            boolean shrinks = numberOfColumnsToDisplay < this.numberOfColumnsToDisplay;
            this.numberOfColumnsToDisplay = numberOfColumnsToDisplay;
            if (shrinks) {
                initDefault();
            }

            try {
                thisLorratecApplicationCommon.setProperty(NUMBER_COLUMNS_PROPERTY_NAME,
                        Integer.toString(numberOfColumnsToDisplay));
                thisLorratecApplication.saveThisParameter(NUMBER_COLUMNS_PROPERTY_NAME);
            } catch (IOException e) {
                LOGGER.error("Unable to save the number of displayed columns in the user properties", e);
            }
            // The event is fired even when saving the property fails, so the display still follows
            // the new count.
            eventProducer.fireEvent(new ChangeNumberOfColumnsEvent(numberOfColumnsToDisplay, MeasureTrackerClient
                    .getInstance()));
        }
    }

    /**
     * Initializes the displayer manager to the its default state where selected entries are the baseline and the
     * latest entries that fit in the remaining columns.
     */
    public void initDefault() {
        // SelectionInitializedEvent(false) and SelectionInitializedEvent(true) surround the
        // rebuild, so listeners can tell the intermediate display events apart from the final
        // selection.
        eventProducer.fireEvent(new SelectionInitializedEvent(this, false));
        undisplayAll();

        if (tracker != null) {
            List<MeasureTrackerEntry> availableEntries = tracker.getEntries();
            if (availableEntries != null && !availableEntries.isEmpty()) {
                for (MeasureTrackerEntry entry : availableEntries) {
                    // Only the first entry flagged as baseline is used; it is placed before the
                    // latest entries.
                    if (entry.isBaseline()) {
                        addDisplayedEntry(entry);
                        break;
                    }
                }

                // Put the latest entries to the display space.
                for (int i = getNumberOfColumns() - 1; i >= 0; i--) {
                    // Picks the last columns-1 entries of the list. For 5 entries and 3 columns, i
                    // = 2, 1, 0 gives positions 3, 4 and 5; 5 is out of range, so entries 3 and 4
                    // are added after the baseline. Index 0 is skipped because the baseline takes
                    // it.
                    int position = availableEntries.size() - i;
                    if (position > 0 && position <= availableEntries.size() - 1) { // baseline occupy the first position
                        MeasureTrackerEntry entry = availableEntries.get(position);
                        // An entry that is already displayed, such as the baseline, is not added
                        // twice.
                        if (entry != null && !isEntryDisplayed(entry)) {
                            addDisplayedEntry(entry);
                        }
                    }
                }
            }

            // The comparator places null slots last, so entries move to the left in their natural
            // order before the display events are fired.
            Arrays.sort(displayedEntries, displayedComparator);

            for (MeasureTrackerEntry entry : displayedEntries) {
                // Null slots are also sent as display events.
                eventProducer.fireEvent(new DisplayEntryEvent(this, entry, true, false));
            }
        }

        eventProducer.fireEvent(new SelectionInitializedEvent(this, true));
    }

    /**
     * Undisplays all entries from the measure tracker dialog.
     */
    private void undisplayAll() {
        for (MeasureTrackerEntry entry : displayedEntries) {
            // The hide events are sent before the slots are cleared, because the entries are
            // needed to build the events.
            eventProducer.fireEvent(new DisplayEntryEvent(this, entry, false, false));
        }

        Arrays.fill(displayedEntries, null);
    }

    /**
     * Displays the passed measure tracker entry at the passed position.
     * 
     * @param entry
     *            The measure tracker entry to display at the passed position.
     * @param position
     *            The position (column index) where to display the entry.
     */
    private void displayEntryAtPosition(MeasureTrackerEntry entry, int position) {
        if (entry == null) {
            throw new IllegalArgumentException("The measure tracker entry to display cannot be null!");
        } else if (position < 0 || position > getNumberOfColumns() - 1) {
            throw new IllegalArgumentException("The position [" + position
                    + "] to display the provided entry is out of range [0;" + (getNumberOfColumns() - 1) + "]!");
        } else {
            // Redisplaying the same entry at its own position does nothing. An entry already in
            // the column is hidden first, so only one entry is shown per column.
            if (displayedEntries[position] != null) {
                if (displayedEntries[position] == entry) {
                    return;
                }
                eventProducer.fireEvent(new DisplayEntryEvent(this, displayedEntries[position], false, false));
            }

            displayedEntries[position] = entry;
            eventProducer.fireEvent(new DisplayEntryEvent(this, displayedEntries[position], true, false));
        }
    }

    /**
     * Displays the baseline entry of the currently edited tracker (if a baseline entry if defined) in the first column.
     */
    @SuppressWarnings("unused")
    private void displayBaseline() {
        // The tracker must be set; this method does not check it for null.
        List<MeasureTrackerEntry> availableEntries = tracker.getEntries();

        MeasureTrackerEntry baseline = null;
        if (availableEntries != null && !availableEntries.isEmpty()) {
            for (MeasureTrackerEntry entry : availableEntries) {
                if (entry.isBaseline()) {
                    baseline = entry;
                    break;
                }
            }
        }

        if (baseline != null) {
            displayEntryAtPosition(baseline, 0);
        }
    }

    /**
     * Updates the follow-up table when a new measure is added to the passed lesion. This updates the measures displayed
     * to the user, and the evolutions diagrams. The full table is reloaded only if the number of displayed entries does
     * not allow to display properly the new entry.
     * 
     * @param lesion
     *            A follow-up lesion where a measure is added.
     * @param entry
     *            The entry related to the lesion whose tab data model is now displayed in order to fill the entry
     *            column.
     * @param isNewEntry
     *            Indicates whether the added entry is the latest one or if it already exist in the measure tracker.
     */
    public void newLesionAdded(MeasureTrackerLesion lesion, MeasureTrackerEntry entry, boolean isNewEntry) {
        if (isNewEntry) {
            // A baseline entry is placed this way only when it is the tracker's sole entry;
            // otherwise a new baseline entry is left to the baseline-change handling.
            if (!entry.isBaseline() || (entry.isBaseline() && tracker.getEntries().size() <= 1)) {
                if (isThereAvailableSlot()) {
                    // Adds the entry to the first available position and
                    // resort the displayed entries

                    addDisplayedEntry(entry);
                    // This snapshot lets only columns whose entry moved during the sort be
                    // redisplayed; the new entry itself gets one event, marked as selected.
                    MeasureTrackerEntry[] beforeSortDisplayedEntry = Arrays.copyOf(displayedEntries,
                            displayedEntries.length);
                    Arrays.sort(displayedEntries, displayedComparator);

                    for (int i = 0; i < displayedEntries.length; i++) {
                        // The display of only modified entries is triggered
                        if (displayedEntries[i] != entry && displayedEntries[i] != beforeSortDisplayedEntry[i]) {
                            eventProducer.fireEvent(new DisplayEntryEvent(this, displayedEntries[i], true,
                                    evoManager.isEntrySelected(displayedEntries[i])));
                        }
                    }
                    eventProducer.fireEvent(new DisplayEntryEvent(this, entry, true, true));
                } else {
                    // When every column is full, the whole selection is rebuilt instead of
                    // dropping an entry.
                    initDefault();
                }
            }
        } else {
            if (!isEntryDisplayed(entry)) {
                // An existing entry that is not on screen replaces whatever is in the last column.
                displayEntryAtPosition(entry, getNumberOfColumns() - 1);
            }
        }
    }

    /**
     * Updates the follow-up table when an old measure entry is removed by reinitializing the displayed entries.
     * 
     * @param entry
     *            The removed entry.
     */
    public void oldEntryRemoved(MeasureTrackerEntry entry) {
        initDefault();
    }

    /**
     * Replaces a displayed entry at the passed position by another one.
     * 
     * @param entry
     *            The entry to display in the dialog.
     * @param column
     *            The column position where to display the entry.
     */
    public void selectEntryToDisplay(MeasureTrackerEntry entry, int column) {
        if (column >= 0 && column < getNumberOfColumns()) {
            boolean isSelected = false;

            // The replaced entry's selection state is passed on to the entry that takes its
            // column.
            MeasureTrackerEntry removedEntry = displayedEntries[column];
            if (removedEntry != null) {
                isSelected = MeasureTrackerClient.getInstance().getEvolutionManager().isEntrySelected(removedEntry);
                removeDisplayedEntry(removedEntry);
                eventProducer.fireEvent(new DisplayEntryEvent(this, removedEntry, false, false));
            }

            // When the entry is already shown elsewhere, that column is emptied, so the entry
            // never appears twice.
            int position = getEntryPosition(entry);
            if (position != -1) {
                displayedEntries[position] = null;
                eventProducer.fireEvent(new DisplayEntryEvent(this, entry, false, false));
            }

            displayedEntries[column] = entry;
            eventProducer.fireEvent(new DisplayEntryEvent(this, entry, true, isSelected));
        } else {
            throw new IllegalArgumentException("The provided position [" + column
                    + "] is out of range (must be in the range [0;" + (getNumberOfColumns() - 1) + "]");
        }
    }

    /**
     * Indicates whether the passed entry is displayed in the measure tracker table.
     * 
     * @param entry
     *            A measure tracker entry to check for its display.
     * @return <b>true</b> if the passed entry is displayed and false otherwise.
     */
    public boolean isEntryDisplayed(MeasureTrackerEntry entry) {
        boolean found = false;
        for (MeasureTrackerEntry currentEntry : displayedEntries) {
            // Matching is by reference, not by equals, like the other lookups in this class.
            if (currentEntry != null && currentEntry == entry) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Returns true if there is a slot where to display a new entry.
     * 
     * @return True if there is a slot where to display a new entry.
     */
    public boolean isThereAvailableSlot() {
        for (MeasureTrackerEntry currentEntry : displayedEntries) {
            if (currentEntry == null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resets the displayer manager state.
     */
    public void reset() {
        tracker = null;
        // No hide events are fired here, unlike in undisplayAll.
        Arrays.fill(displayedEntries, null);
    }

    /**
     * Removes a displayed entry if it exists.
     * 
     * @param entry
     *            The entry to remove from the currently displayed entries.
     */
    private void removeDisplayedEntry(MeasureTrackerEntry entry) {
        for (int i = 0; i < displayedEntries.length; i++) {
            if (displayedEntries[i] == entry) {
                displayedEntries[i] = null;
                break;
            }
        }
    }

    /**
     * Adds an entry to the first available position in the displayed entries.
     * 
     * @param entry
     *            The entry to add.
     */
    private void addDisplayedEntry(MeasureTrackerEntry entry) {
        for (int i = 0; i < displayedEntries.length; i++) {
            if (displayedEntries[i] == null) {
                displayedEntries[i] = entry;
                break;
            }
        }
    }

    /**
     * Called when the baseline of the measure tracker was changed. Reinitializes the displayed entries.
     * 
     * @param newBaseline
     *            The new baseline that was set.
     */
    private void changeBaseline(@SuppressWarnings("unused") MeasureTrackerEntry newBaseline) {
        initDefault();
    }

    /**
     * Indicates whether the passed entry is at the good position compared to the other entries. The position is
     * specified as a column index.
     * 
     * @param entry
     *            The entry to check.
     * @param position
     *            The position of the entry in the following means: the previous entry must be before it and the
     *            following entry must be after it.
     * @return <b>true</b> if the order of the entries fits the condition and <b>false</b> otherwise.
     */
    public boolean isSortedPosition(MeasureTrackerEntry entry, int position) {
        boolean isOrederRespected = true;

        if (entry == null || (position < 0 || position >= getNumberOfColumns())) {
            isOrederRespected = false;
        } else {
            if (position - 1 >= 0) { // There is a previous column
                // The previous column is not empty
                if (displayedEntries[position - 1] != null && displayedEntries[position - 1] != entry) {
                    // Both neighbours are compared by strict before/after, so an entry with the
                    // same date as a neighbour counts as out of order. Empty neighbours and the
                    // entry's own slot are ignored.
                    isOrederRespected &= displayedEntries[position - 1].getEntryDate().before(entry.getEntryDate());
                }
            }
            if (position + 1 < getNumberOfColumns()) { // There is a next entry
                if (displayedEntries[position + 1] != null && displayedEntries[position + 1] != entry) {
                    isOrederRespected &= displayedEntries[position + 1].getEntryDate().after(entry.getEntryDate());
                }
            }
        }

        return isOrederRespected;
    }

    /**
     * {@inheritDoc}
     * 
     * @see lorratec.util.event.IEventListener#eventReceived(lorratec.util.event.Event)
     */
    @Override
    public void eventReceived(Event event) {
        if (event instanceof AddNewLesionEvent) {
            AddNewLesionEvent ale = (AddNewLesionEvent) event;
            newLesionAdded(ale.getMeasureTrackerLesion(), ale.getMeasureTrackerEntry(), ale.isNewEntry());
        } else if (event instanceof RemoveLesionEvent) {
            RemoveLesionEvent rle = (RemoveLesionEvent) event;
            if (rle.isMeasureTrackerEntryRemoved()) {
                oldEntryRemoved(rle.getMeasureTrackerEntry());
            }
        } else if (event instanceof ChangeBaselineEvent) {
            ChangeBaselineEvent cbe = (ChangeBaselineEvent) event;
            changeBaseline(cbe.getMeasureTrackerEntry());
        }
    }

    /**
     * Defines a comparator of measure tracker entries adapted to the authorized tracker entries configurations that
     * enables to compare the entry of the displayed columns.
     */
    private class DisplayedEntriesComparator implements Comparator<MeasureTrackerEntry> {
        /**
         * {@inheritDoc}
         * 
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(MeasureTrackerEntry o1, MeasureTrackerEntry o2) {
            // Any null gives 1, including when both are null, so nulls sort after entries; the
            // ordering is not symmetric for nulls.
            int comparison = 1;

            if (!(o1 == null || o2 == null)) {
                comparison = o1.compareTo(o2);
            }

            return comparison;
        }
    }
}
