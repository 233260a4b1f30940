/*
 * Holds a snapshot of a browser's search and of its patient, study and series table selections,
 * and replays it on request. restoreFrozenState looks up the reference browser and, only if it is
 * a BorneGUI, keeps it in bg, registers this object on its event producer and reruns the search. A
 * spotlight search is rerun directly; any other search is run as a preset that also selects the
 * saved tab. When the browser reports that the search finished, eventReceived reapplies the three
 * selections from the top level down. restoreFrozenState must run first, because the handler does
 * nothing while bg is null.
 */
package lorratec.om.image.freezeworkspace.states;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserInterface;
import lorratec.generic.SearchEngine;
import lorratec.generic.SearchModel;
import lorratec.generic.SearchPreset;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class BrowserFrozenState implements FrozenStateRestorable, IEventListener {

	private static final Logger			               LOGGER	      = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_FREEZE_WORKSPACE);
	protected SearchModel                              currentSearch;
	protected int                                      selectedTab;
	/**
	 * Restored first when the search finishes; the studies and series selections are applied only
	 * after the views below it are refreshed.
	 */
	protected lorratec.entity.tmr.LorratecBrowserAbstractTableModel.SelectionState  patientsSelection;
	protected lorratec.entity.tmr.LorratecBrowserAbstractTableModel.SelectionState  studiesSelection;
	protected lorratec.entity.tmr.LorratecBrowserAbstractTableModel.SelectionState  seriesSelection;

	/**
	 * Set only by restoreFrozenState when the reference browser is a BorneGUI; while null,
	 * eventReceived ignores every event.
	 */
	private BorneGUI                                   bg;

	/**
	 * Leaves every field null and the tab at 0; currentSearch must be set before
	 * restoreFrozenState reaches a BorneGUI, since that method dereferences it.
	 */
	public BrowserFrozenState() {
		super();
	}

	public BrowserFrozenState(SearchModel currentSearch, lorratec.entity.tmr.LorratecBrowserAbstractTableModel.SelectionState patients, lorratec.entity.tmr.LorratecBrowserAbstractTableModel.SelectionState studies, lorratec.entity.tmr.LorratecBrowserAbstractTableModel.SelectionState series, int selectedTab) {
		setCurrentSearch(currentSearch);
		setSelectedTab(selectedTab);
		setPatientsSelectionState(patients);
		setStudiesSelectionState(studies);
		setSeriesSelectionState(series);
	}

	public SearchModel getCurrentSearch() {
		return currentSearch;
	}

	public void setCurrentSearch(SearchModel search) {
		this.currentSearch = search;
	}

	/**
	 * Returns the tab index that restoreFrozenState puts into the search preset.
	 */
	public int geTSelectedTab() {
		return selectedTab;
	}

	public void setSelectedTab(int selectedTab) {
		this.selectedTab = selectedTab;
	}

	public lorratec.entity.tmr.LorratecBrowserAbstractTableModel.SelectionState getPatientsSelectionState() {
		return patientsSelection;
	}

	public void setPatientsSelectionState(lorratec.entity.tmr.LorratecBrowserAbstractTableModel.SelectionState patients) {
		this.patientsSelection = patients;
	}

	public lorratec.entity.tmr.LorratecBrowserAbstractTableModel.SelectionState getStudiesSelectionState() {
		return studiesSelection;
	}

	public void setStudiesSelectionState(lorratec.entity.tmr.LorratecBrowserAbstractTableModel.SelectionState studies) {
		this.studiesSelection = studies;
	}

	public lorratec.entity.tmr.LorratecBrowserAbstractTableModel.SelectionState getSeriesSelectionState() {
		return seriesSelection;
	}

	public void setSeriesSelectionState(lorratec.entity.tmr.LorratecBrowserAbstractTableModel.SelectionState series) {
		this.seriesSelection = series;
	}

	@Override
	public void restoreFrozenState() {
		// The log line carries the name and the full multi-line dump built by dumpState.
		LOGGER.info("Restoring frozen state" + getName() + "\n" + dumpState());
		BrowserInterface browser = ViewerManager.getReferenceBrowser();
		// Only a BorneGUI offers the search GUI and table models used here; with any other browser
		// nothing is restored and bg keeps its previous value.
		if (browser != null && browser instanceof BorneGUI) {
			BorneGUI bg = (BorneGUI) browser;
			this.bg = bg;
			// Registered before the search is started, so the listener is in place when the
			// browser reports that the search finished.
			bg.getEventProducer().addEventListener(new WeakEventListener(this));
			// Spotlight searches rerun through find(null) and skip the preset, so selectedTab is
			// not applied on this branch.
			if (currentSearch.isSpotlightSearch()) {
				currentSearch.find(null);
			} else {
				// Any other search model is wrapped into a preset that carries the saved tab
				// index.
				final SearchPreset preset = new SearchPreset(this.currentSearch);
				preset.setTabToSelect(selectedTab);
				bg.getSearchGui().applyPreset(preset, null, false);
			}

		}
	}

	@Override
	public String getName() {
		return "BrowserFrozenState";
	}

	@Override
	public String dumpState() {
		StringBuilder sb = new StringBuilder();
		sb.append("DUMP::").append(getName()).append("\n");
		sb.append("\tSearchModel : ").append(this.currentSearch).append("\n");
		sb.append("\tPatientsSelection : ").append(this.patientsSelection).append("\n");
		sb.append("\tStudiesSelection : ").append(this.studiesSelection).append("\n");
		sb.append("\tSeriesSelection : ").append(this.seriesSelection).append("\n");
		sb.append("\tSelectedTab : ").append(this.selectedTab).append("\n");

		return sb.toString();
	}

	@Override
	public void eventReceived(Event event) {
		// Other event types, and events that arrive before restoreFrozenState has set bg, are
		// ignored.
		if (event instanceof SearchEngine.SearchFinishedEvent && bg != null) {
			// Selections are restored parent first: each update...View call refreshes the next
			// table only after the selection above it is restored, so the studies and series
			// selections apply to the rows that now belong to it.
			this.bg.getPatientsTableModel().restoreSelection(this.patientsSelection);
			this.bg.updateExamsView();
			this.bg.getExamsTableModel().restoreSelection(this.studiesSelection);
			this.bg.updateSeriesView();
			this.bg.getSeriesTableModel().restoreSelection(this.seriesSelection);

			this.bg.getEventProducer().removeEventListener(this);
		}
	}

}
