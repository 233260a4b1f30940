package com.lorratec.gui;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.client.MeasureTrackerDisplayerManager;
import com.lorratec.client.MeasureTrackerEvolutionManager;
import com.lorratec.client.MeasureTrackerLesionTypeManager;
import com.lorratec.gui.evolution.EvolutionEntryView;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import lorratec.util.LanguageCommon;

/**
 * Entry View grouping panel. It displays EntryViews according to the configuration made by
 * MeasureTrackerDisplayerManager.
 *
 */
@SuppressWarnings("serial")
public class MeasureTrackerContentPanel extends JPanel {

    /**
     * Keyed by entry; each view's column number is what fillGapsWithEmptyEntries checks to decide
     * which placeholders to hide.
     */
    private Map<MeasureTrackerEntry, EntryView> entryMapping;
    
    /**
     * One hidden placeholder per column, indexed by column number, so index i must stay aligned
     * with column i.
     */
    private List<EntryView> emptyEntries;

    private MeasureTrackerEvolutionManager evolutionManager;
    
    // A GUI component for the non-target label.
    private LesionCategorySeparator nonTargetSeparator;
    
    private MeasureTrackerDisplayerManager displayerManager;
    
    private MeasureTrackerLesionTypeManager lesionTypeManager;

    /**
     * Only one lesion view is selected at a time; selectLesion clears this one before marking a
     * new one.
     */
    private LesionView selectedLesion = null;

    /**
     * Constructor.
     *
     * @param evolutionManager the manager of the evolution line.
     * @param displayerManager the manager of the EntryViews display.
     * @param lesionTypeManager the object that manages the selection of a lesion category (target or non-target).
     */
    public MeasureTrackerContentPanel(MeasureTrackerEvolutionManager evolutionManager,
	    MeasureTrackerDisplayerManager displayerManager,
	    MeasureTrackerLesionTypeManager lesionTypeManager) {

	this.evolutionManager = evolutionManager;
	this.displayerManager = displayerManager;
	this.lesionTypeManager = lesionTypeManager;
	this.entryMapping = new HashMap<MeasureTrackerEntry, EntryView>();
	this.emptyEntries = new ArrayList<EntryView>();

	buildGuiStructure();
    }

    private void buildGuiStructure() {
	this.setLayout(new MeasureTrackerContentLayout(lesionTypeManager));
	this.setOpaque(false);
        
        // Create the non-target separator.
        // Its position is -1 when the current lesion type has no non-target lesion,
        // otherwise the position following the first non-target lesion.
        nonTargetSeparator = new LesionCategorySeparator(LanguageCommon.translate("Non-target")) {
            @Override
            public int getPositionOfFirstLesion() {
                if(!lesionTypeManager.currentLesionTypeContainsNonTargetLesion()) {
                    return -1;
                }                
                int firstNonTargetPosition = MeasureTrackerClient.getInstance().getFirstNonTargetPosition(lesionTypeManager.getCurrentIdentifier());
                // Adds one to a found position so the separator follows the first non-target
                // lesion; -1 passes through unchanged, for example 3 becomes 4.
                if(firstNonTargetPosition != -1) {
                    firstNonTargetPosition++;
                }
                return firstNonTargetPosition;
            }
        };
        add(nonTargetSeparator);
        
	// Placeholders are created for every column up front and start hidden;
	// fillGapsWithEmptyEntries later shows only those whose column has no entry view.
	for (int i = 0; i < displayerManager.getNumberOfColumns(); i++) {
	    // create an empty entry
	    EntryView emptyEntry = new EntryView(null, false, lesionTypeManager);
	    emptyEntry.setColumnNumber(i);
	    emptyEntry.setVisible(false);
	    // Inserting at index i keeps the list aligned with column numbers, which
	    // fillGapsWithEmptyEntries relies on when it reads index i.
	    emptyEntries.add(i, emptyEntry);
	    add(emptyEntry);
	}
	this.revalidate();
    }

    /**
     * Rebuild the panel: reset the entry mappings and the evolution views, then recreate the
     * empty EntryViews and the displayed entries according to the displayer manager.
     *
     * @param numberOfColumns the number of columns (the count is taken from the displayer manager)
     */
    public void setNumberOfColumns(int numberOfColumns) {
	// Everything is torn down, separator included, so buildGuiStructure can re-add it and a fresh
	// set of placeholders sized to the new column count.
	this.removeAll();
	this.entryMapping = new HashMap<MeasureTrackerEntry, EntryView>();
	this.emptyEntries = new ArrayList<EntryView>();

	// The evolution views are reset before buildGuiInformation adds them back to the panel.
	evolutionManager.initDefault();
	evolutionManager.initEvolutionViews();

	buildGuiStructure();
	buildGuiInformation();
    }

    /**
     * Add the EntryViews according to the configuration made by MeasureTrackerDisplayerManager.
     */
    void buildGuiInformation() {
	// add the evolutions
	for (EvolutionEntryView evolutionView : evolutionManager.getEvolutionViews()) {
	    add(evolutionView);
	}

	// add the entries according to their position
	List<MeasureTrackerEntry> entries = displayerManager.getEntriesToDisplay();
	for (MeasureTrackerEntry entry : entries) {
	    displayEntry(entry, true);
	}
	// Runs after all entries are placed, so every column the entries occupy already has its view
	// and only true gaps show a placeholder.
	fillGapsWithEmptyEntries();
    }

    /**
     * Select a lesion view which correspond to the lesion parameter.
     *
     * @param lesion the corresponding measure tracker lesion to the one which is to be selected.
     */
    public void selectLesion(MeasureTrackerLesion lesion) {
	if (lesion != null) {
	    LesionView lesionView = getLesionView(lesion);
            
	    // A lesion with no view leaves the current selection unchanged.
	    if (lesionView != null) {
		if (selectedLesion != null) {
		    selectedLesion.setSelected(false);
		}
		selectedLesion = lesionView;
		selectedLesion.setSelected(true);
	    }
	}
    }

    /**
     * Return the EntryView corresponding to a MeasureTrackerEntry.
     *
     * @param entry the measure tracker entry corresponding to the entry view.
     * @return the entry view.
     */
    public EntryView getCorrespondingEntryView(MeasureTrackerEntry entry) {
	EntryView view = null;

	// An empty or null mapping yields null, the same as an unknown entry.
	if (entryMapping != null && !entryMapping.isEmpty()) {
	    view = entryMapping.get(entry);
	}
	return view;
    }

    /**
     * Add a lesion to the corresponding entry.
     *
     * @param entry the entry where to add the lesion.
     * @param lesion the lesion to add.
     */
    public void addLesion(MeasureTrackerEntry entry, MeasureTrackerLesion lesion) {
	EntryView entryView = entryMapping.get(entry);

	if (entryView == null) {
            entryView = new EntryView(entry, MeasureTrackerClient.getInstance().isEntrySelected(entry), lesionTypeManager);
            
            // The displayer manager's position is used when it has one; otherwise a baseline entry
            // goes to column 0 and any other new entry takes the current mapping size.
            int position = displayerManager.getEntryPosition(entry);
            if (position != -1) {
                entryView.setColumnNumber(position);
            }
            else if (entry.isBaseline()) {
                entryView.setColumnNumber(0);
            }
            else {
                entryView.setColumnNumber(entryMapping.size());
            }
	    entryMapping.put(entry, entryView);
	    add(entryView);
	} 
        entryView.addLesion(lesion);
	entryView.revalidate();
	// A new entry view may now occupy a column whose placeholder was visible, so visibility is
	// recomputed.
	fillGapsWithEmptyEntries();
	revalidate();
    }

    /**
     * Remove the entry or the lesion from the displayed Mtc.
     *
     * @param entry the entry where the lesion belongs.
     * @param lesion the lesion to remove.
     * @param removeEntry indicates if the entry should be removed or not.
     */
    public void removeLesion(MeasureTrackerEntry entry, MeasureTrackerLesion lesion, boolean removeEntry) {
	EntryView entryView = entryMapping.get(entry);

	if (entryView != null) {
	    entryView.removeLesion(lesion);
	    entryView.revalidate();
	    entryView.repaint();
	}

	// The entry view is hidden and dropped from the mapping only after its lesion is removed; a
	// missing view skips both steps.
	if (removeEntry && entryView != null) {
	    entryView.setVisible(false);
	    entryMapping.remove(entry);
	    remove(entryView);
	    revalidate();
	}
	fillGapsWithEmptyEntries();
    }

    /**
     * Return the lesion view for a lesion.
     *
     * @param lesion a lesion.
     * @return the lesion view representing the lesion.
     */
    public LesionView getLesionView(MeasureTrackerLesion lesion) {

	LesionView lesionView = null;

	// Returns the first entry view that knows the lesion; HashMap order is unspecified, so with
	// duplicates the match found is arbitrary.
	find: for (EntryView entryView : entryMapping.values()) {
	    LesionView tempView = entryView.getCorrespondingLesionView(lesion);
	    if (tempView != null) {
		lesionView = tempView;
		break find;
	    }
	}
	return lesionView;
    }

    /**
     * Return the current selected lesion view.
     *
     * @return the lesion view.
     */
    public LesionView getSelectedLesion() {
	return selectedLesion;
    }

    /**
     * Fill the GUI gaps with empty entries.
     */
    private void fillGapsWithEmptyEntries() {
	for (int i = 0; i < displayerManager.getNumberOfColumns(); i++) {
	    // get a possible entry which currently used the position i
	    boolean isThereAnEntry = false;
	    // A column counts as occupied when any entry view has that column number.
	    for (EntryView view : entryMapping.values()) {
		if (view.getColumnNumber() == i) {
		    isThereAnEntry = true;
		    break;
		}
	    }
	    // Assumes the list holds one placeholder per column; if the column count grew since the
	    // list was built, get(i) throws.
	    EntryView emptyEntry = emptyEntries.get(i);
	    if (emptyEntry != null) {
		emptyEntry.setVisible(!isThereAnEntry);
	    }
	}
	revalidate();
	repaint();
    }

    /**
     * Display or hide the entry.
     *
     * @param entry the entry.
     * @param isDisplayed if the entry is displayed or hidden.
     */
    void displayEntry(MeasureTrackerEntry entry, boolean isDisplayed) {
	if (entry == null) {
	    return;
	} 
        if (isDisplayed) {
	    int position = displayerManager.getEntryPosition(entry);
	    // An entry without a position (-1) is not shown, and an existing view keeps its old
	    // column.
	    if (position != -1) {
                if(entryMapping.get(entry) == null) {
                    EntryView entryView = new EntryView(entry, evolutionManager.isEntrySelected(entry), lesionTypeManager);

                    // Reuses the position looked up above; the two values are the same.
                    entryView.setColumnNumber(displayerManager.getEntryPosition(entry));
                    add(entryView);
                    entryMapping.put(entry, entryView);
                }
                else {
                    EntryView view = entryMapping.get(entry);
                    view.setColumnNumber(position);
                }
		validate();
	    }
	} else {
	    // Hiding drops the view from the mapping, so it is rebuilt with a fresh selection state
	    // when displayed again.
	    if (entryMapping.containsKey(entry)) {
		EntryView view = entryMapping.get(entry);
		entryMapping.remove(entry);
		remove(view);
		revalidate();
	    }
	}
        fillGapsWithEmptyEntries();
    }

    /**
     * This method updates the information of all lesions in the entryMapping.
     */
    public void updateAllLesionsInformation() {
	for (EntryView entry : entryMapping.values()) {
	    entry.updateLesionsInformations();
	}
    }

    /**
     * This method updates the column selectors of all entries.
     */
    public void updateAllColumnSelectors() {
	for (EntryView entry : entryMapping.values()) {
            if(entry != null) {
                entry.refreshSelector();
            }
	}
    }

    /**
     * This method updates the column selector of an entry.
     *
     * @param entry an entry.
     */
    public void updateColumnSelector(MeasureTrackerEntry entry) {
	EntryView view = entryMapping.get(entry);
	if (view != null) {
	    view.refreshSelector();
	}
    }

    /**
     * This method updates all entries targets nature.
     */
    public void updateAllTargetStatus() {
        for (EntryView entry : entryMapping.values()) {
            if (entry != null) {
                // Update the entry accordingly to the new target status.
                entry.updateTargetStatus();
            }
	}
	// Evolutions are recomputed only after every entry has taken its new target status.
	evolutionManager.updateEvolutionInformations();
	evolutionManager.consolidateEvolutions();
	// Forces an immediate layout, since the separator position and column contents may have
	// changed.
	doLayout();
	revalidate();

    }
    
    /**
     * This method updates the displayed lesions according to the selected lesion category.
     */
    public void updateDisplayedLesions() {
        for (EntryView entry : entryMapping.values()) {
            if (entry != null) {
                entry.updateDisplayedLesions();
            }
	}
    }
}
