package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerDataModel;

import java.awt.event.ActionEvent;
import java.util.List;

import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.BrowserExam;
import lorratec.entity.tmr.BrowserPatient;
import lorratec.entity.tmr.BrowserTableObject;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.actions.BorneGUIAction;
import lorratec.util.LanguageCommon;

/**
 * Ask the {@link MeasureTrackerClient} to load one of the available measure
 * follow up for the selected patient
 */
public class LoadMeasureTrackerForPatient extends BorneGUIAction {
	// identity
	private static final String ID = "LoadMeasureTrackerFromBrowser";
	/**
	 * Translated once when the class loads, so a later language change does not relabel it.
	 */
	private static final String ACTION_NAME = LanguageCommon.translate("Load a Measure Follow-Up");
	private static final String ICON_NAME = "mt_32.png";

	// patient information
	private Patient patient = null;
	private BrowserPatient browserPatient = null;
	private String serverName = null;

	/**
	 * Default constructor
	 * 
	 * @param browser : the {@link BorneGUI} containing the patient.
	 * @param element : the {@link BrowserTableObject} on which the action was
	 *                linked
	 */
	public LoadMeasureTrackerForPatient(BorneGUI browser, BrowserTableObject element) {
		super(browser, ID, ACTION_NAME, ICON_NAME);
		// Goes up the tree to the patient: an exam's parent is the patient, and an element's
		// grandparent is the patient.
		if (element != null) {
			if (element instanceof BrowserPatient) {
				browserPatient = (BrowserPatient) element;
			} else if (element instanceof BrowserExam) {
				browserPatient = ((BrowserExam) element).getParent();
			} else if (element instanceof BrowserElement) {
				browserPatient = ((BrowserElement) element).getParent().getParent();
			}
		}
		// An element of any other type leaves patient null, which makes the action invalid and
		// disabled.
		if (browserPatient != null) {
			patient = browserPatient.getPatient();
			serverName = MeasureTrackerActionUtilities.getServerNameForBrowserPatient(browserPatient);
		}
	}

	/**
	 * Load the measure followup of the patient, or let the user choose one when
	 * several are available
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		// Checked again at click time because the connection may have dropped since the menu was
		// enabled.
		if (patient == null || !DMManager.getBrowserDMManager().isCurrentlyConnected()) {
			return;
		}

		// verify if measuretracker client is already open for this patient
		if (MeasureTrackerClient.getInstance().getPatient() != null
				&& MeasureTrackerClient.getInstance().getWindow() != null) {
			// For the patient already loaded, the window is brought to the front instead of
			// loading again.
			if (patient.equals(MeasureTrackerClient.getInstance().getPatient())) {
				MeasureTrackerClient.getInstance().toFrontWindow();
				return;
			}
			// Another patient is open; the user may cancel here, and then nothing is loaded.
			boolean canContinue = MeasureTrackerClient.getInstance().askActionBeforeClosing(getBrowser(), false,
					null);
			if (!canContinue) {
				return;
			}
		}

		// find measureTrackers
		List<MeasureTrackerDataModel> measureTrackerDataModelList = MeasureTrackerClient.getInstance()
				.loadListSumUpMeasureTracker(patient, serverName);

		// A null or empty list does nothing, with no message.
		if (measureTrackerDataModelList != null) {

			// only one available, so we load it
			if (measureTrackerDataModelList.size() == 1) {
				MeasureTrackerClient.getInstance().loadSpecificMeasureTracker(measureTrackerDataModelList.get(0),
						serverName);
			}

			// some are available so we display a actionGroup to let the user
			// choose what he want to load
			if (measureTrackerDataModelList.size() > 1) {
				// The group's placeholder is removed and its list kept as built here, not rebuilt
				// from the browser selection, which may hold other patients.
				LoadMeasureTrackerFromBrowserActionGroup loadMeasureTrackerFromBrowserActionGroup = new LoadMeasureTrackerFromBrowserActionGroup(
						getBrowser()) {
					{
						clear();
					}

					@Override
					protected void recomputeSubActionList() {
					}
				};

				for (MeasureTrackerDataModel measureTrackerDataModel : measureTrackerDataModelList) {
					loadMeasureTrackerFromBrowserActionGroup.addAction(
							new LoadSpecificMeasureTrackerAction(measureTrackerDataModel, serverName));
				}

				loadMeasureTrackerFromBrowserActionGroup.actionPerformed(evt);
			}
		}
	}

	/**
	 * Check if the action can be created and used.
	 * 
	 * @return <code>true</code> if measure follow up is allowed and a patient is
	 *         known.
	 */
	@Override
	public boolean isValid() {
		return MeasureTrackerClient.getInstance().isMeasureTrackerAllowed() && patient != null;
	}

	/**
	 * Check if the display action is available. It need a connected DM and the
	 * measure followup to be found in the selected patient
	 */
	@Override
	public boolean isActionEnabled() {
		// Uses the patient fixed at construction, not the current selection, unlike the action
		// groups.
		if (patient == null || !DMManager.getBrowserDMManager().isCurrentlyConnected()) {
			return false;
		}

		List<basicElHeader> elements = MeasureTrackerActionUtilities.getElementsFromBrowserPatient(browserPatient);
		return MeasureTrackerActionUtilities.checkMeasureTrackerAvailability(elements);
	}

	@Override
	public boolean isUsingNewGenerationIcon() {
		return true;
	}
}
