package com.lorratec.client;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.event.AddNewLesionEvent;
import com.lorratec.event.ChangeBaselineEvent;
import com.lorratec.event.ChangeNadirEvent;
import com.lorratec.event.ChangeVisibilityModeEvent;
import com.lorratec.event.DeleteTrackerEvent;
import com.lorratec.event.EditLesionNameEvent;
import com.lorratec.event.FinishTrackerEvent;
import com.lorratec.event.GenerateReportEvent;
import com.lorratec.event.ManageTargetLinesEvent;
import com.lorratec.event.MoveLeftRightEvent;
import com.lorratec.event.MoveUpDownEvent;
import com.lorratec.event.RemoveLesionEvent;
import com.lorratec.event.SaveTrackerEvent;
import com.lorratec.event.SelectLesionEvent;
import com.lorratec.event.TargetLesionEvent;
import com.lorratec.event.TrackerLoadingEvent;
import com.lorratec.exception.MeasureTrackerReportException;
import com.lorratec.gui.MeasureTrackerWindow;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.message.DeleteMeasureTrackersMessage;
import com.lorratec.message.LoadMeasureTrackerMessage;
import com.lorratec.message.LoadSpecificMeasureTrackerMessage;
import com.lorratec.message.LoadSumUpMeasureTrackerMessage;
import com.lorratec.message.SaveMeasureEvolutionMessage;
import com.lorratec.message.SaveMeasureTrackerMessage;
import com.lorratec.model.MeasureEvolution;
import com.lorratec.model.MeasureTrackerDataModel;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesion;
import com.lorratec.model.MeasureTrackerLesionTypeIdentifier;
import com.lorratec.model.MeasureTrackerProtocol;
import com.lorratec.model.MeasureTrackerVisibilityMode;
import com.lorratec.report.MeasureTrackerReportGenerator;
import com.lorratec.report.MeasureTrackerReportGeneratorFactory;
import com.lorratec.report.ReportType;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.net.SocketException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.AbstractFrame;
import lorratec.awt.ListChoiceDialog;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.MeasureManager;
import lorratec.measure.tmr.events.MeasuresRemovedFromTrackerEvent;
import lorratec.measure.tmr.management.controller.MeasureManagementController;
import lorratec.measure.tmr.management.model.MeasureManagementModel;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.SilentCheckForHistoryManager;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.freezeworkspace.Freezable;
import lorratec.om.image.freezeworkspace.states.FrozenStateRestorable;
import lorratec.om.image.layer.ComplexObject;
import lorratec.util.DebugTools;
import lorratec.util.Language;
import lorratec.util.LanguageCommon;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecDialogCommon;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.IEventProducer;

/**
 * Centralizes all the different actions occurring during a tracker lifecycle. States changes inside the tracker data model need to be done through this Singleton class.
 */
public final class MeasureTrackerClient implements Freezable {


	/** The property name used to configure the Measure Tracker permission. */
	private static final String USE_PERMISSION_PROPERTY_NAME = "measureTrackerPermission";

	/** The property name used to configure the Measure Tracker Delete permission. */
	private static final String DELETE_PERMISSION_NAME = "measureFollowUp.permission.delete";

	/** The property name used to configure the Measure Tracker Management permission. */
	private static final String MANAGE_PERMISSION_NAME = "measureFollowUp.permission.management";

	// Generate and save the report at the same time
	private static final String GENERATE_AND_SAVE_PROPERTY_NAME = "measureFollowUp.GenerateAndSave";
	private static final boolean GENERATE_AND_SAVE__DEFAULT_VALUE = true;
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE_TRACKER);

	private static MeasureTrackerClient instance;

	private MeasureTrackerDataModel model;
	private MeasureTrackerWindow window;
	private IEventProducer eventProducer = new DefaultEventProducer();
	private MeasureTrackerEvolutionManager evoManager;
	private MeasureTrackerDisplayerManager displayerManager;
	private MeasureTrackerLesionTypeManager lesionTypeManager;
	private MeasureTrackerSumUpCache sumUpCache;
	private MeasureTrackerConsistencyChecker consistencyChecker;

	private MeasureTrackerClient() {
		lesionTypeManager = new MeasureTrackerLesionTypeManager(eventProducer);
		eventProducer.addEventListener(lesionTypeManager);
		evoManager = new MeasureTrackerEvolutionManager(eventProducer, lesionTypeManager);
		eventProducer.addEventListener(evoManager);
		displayerManager = new MeasureTrackerDisplayerManager(eventProducer, evoManager);
		eventProducer.addEventListener(displayerManager);
		sumUpCache = new MeasureTrackerSumUpCache();
		eventProducer.addEventListener(sumUpCache);

		consistencyChecker = new MeasureTrackerConsistencyChecker();
		eventProducer.addEventListener(consistencyChecker);

		eventProducer.addEventListener(MeasureManager.getInstance());
	}

	/**
	 * Returns the singleton instance of the Measure Tracker client
	 * @return the singleton instance of the Measure Tracker client
	 */
	public static MeasureTrackerClient getInstance() {
		// Lazy creation is not synchronized, so the first call must come from one thread; listener
		// registration order in the constructor sets the order events reach the managers.
		if (instance == null) {
			instance = new MeasureTrackerClient();
		}
		return instance;
	}

	/**
	 * Asks privacy mode when creating a new measure follow-up
	 * @param parent the parent window
	 * @return the {@link MeasureTrackerVisibilityMode} chosen by the user, or <code>null</code> if canceled
	 */
	public static MeasureTrackerVisibilityMode askForMeasureTrackerVisibilityMode(Window parent) {
		String title = Language.translate("Ask for measure follow-up mode");
		String msg = Language.translate("Which mode do you want to use ?");
		String but1 = MeasureTrackerVisibilityMode.PUBLIC.getLabel();
		String but2 = MeasureTrackerVisibilityMode.PRIVATE.getLabel();
		String but3 = Language.translate("Cancel");

		int result = LorratecDialogCommon.dialog(title, msg, but1, but2, but3, parent, LorratecDialogCommon.ICON_QUESTION);

		switch (result) {
			case 0:
				return MeasureTrackerVisibilityMode.PUBLIC;
			case 1:
				return MeasureTrackerVisibilityMode.PRIVATE;
			default:
				return null;
		}
	}

	/**
	 * Asks user if it wants to use an existing measure tracker or new one.
	 * @param parent parent window
	 * @return the result value asked
	 */
	public static int askForNewOrExistMeasureTracker(Window parent) {
		String title = Language.translate("Ask for a new or an existing measure follow-up");
		String msg = Language.translate("Do you want to use a new or an existing measure tracker?");
		String but1 = Language.translate("Existing");
		String but2 = Language.translate("New");
		String but3 = Language.translate("Cancel");

		return LorratecDialogCommon.dialog(title, msg, but1, but2, but3, parent, LorratecDialogCommon.ICON_QUESTION);
	}

	/**
	 * Asks user to choose one existing measure tracker.
	 * @param parent the parent
	 * @param measureTrackerDataModelList the list of available measure tracker
	 * @return the selected measure tracker or null if canceled or not exist
	 */
	public static MeasureTrackerDataModel askForExistMeasureTracker(Frame parent, List<MeasureTrackerDataModel> measureTrackerDataModelList) {
		if (measureTrackerDataModelList == null || measureTrackerDataModelList.isEmpty()) {
			return null;
		}

		String[] nameArray = new String[measureTrackerDataModelList.size()];
		for (int i = 0; i < measureTrackerDataModelList.size(); i++) {
			MeasureTrackerDataModel measureTrackerDataModel = measureTrackerDataModelList.get(i);
			nameArray[i] = measureTrackerDataModel.getDisplayName(false);
		}

		ListChoiceDialog dialog = new ListChoiceDialog(parent, Language.translate("Which measure tracker do you want to use?"));
		dialog.setChoices(nameArray);
		dialog.setVisible(true);
		int result = dialog.getResultCode();
		// -1 means nothing was selected even after OK.
		if (result == ListChoiceDialog.RESULT_OK) {
			int selectedIndex = dialog.getSelectedIndex();
			if (selectedIndex != -1) {
				return measureTrackerDataModelList.get(selectedIndex);
			}
		}

		return null;
	}

	/**
	 * Filters out the measure follow-up that can be added a new study<br/>
	 * ie: A finished measure follow-up cannot be
	 * @param measureTrackerDataModelList the measure follow-up that are available for the current study
	 * @return a list of measure follow-up that can be added a new study, or null if the provided list is null
	 */
	public static List<MeasureTrackerDataModel> getAllAddableMeasureTracker(List<MeasureTrackerDataModel> measureTrackerDataModelList) {
		if (measureTrackerDataModelList == null) {
			return null;
		}

		if (measureTrackerDataModelList.isEmpty()) {
			return new ArrayList<>();
		}

		List<MeasureTrackerDataModel> result = new ArrayList<>();

		for (MeasureTrackerDataModel measureTrackerDataModel : measureTrackerDataModelList) {
			if (measureTrackerDataModel.isFinished()) {
				continue;
			}

			result.add(measureTrackerDataModel);
		}

		return result;
	}

	/**
	 * @return the window
	 */
	public MeasureTrackerWindow getWindow() {
		return window;
	}

	/**
	 * Is Measure Tracker allowed
	 * @return true if it's allowed, false otherwise
	 */
	public boolean isMeasureTrackerAllowed() {
		return (thisLorratecApplication.getBooleanProperty(USE_PERMISSION_PROPERTY_NAME, true) && !thisLorratecApplication.isReadOnlyFileSystem() && !tmr.isStandAlone()
				&& tmr.isTmrHE());
	}

	/**
	 * Is Delete measure tracker allowed
	 * @return true if it's allowed, false otherwise
	 */
	public boolean isDeleteMeasureTrackerAllowed() {
		return isMeasureTrackerAllowed() && thisLorratecApplication.getBooleanProperty(DELETE_PERMISSION_NAME, false);
	}

	/**
	 * Is Measure management allowed
	 * @return true if it's allowed, false otherwise
	 */
	public boolean isManagementMeasureTrackerAllowed() {
		return isMeasureTrackerAllowed() && thisLorratecApplication.getBooleanProperty(MANAGE_PERMISSION_NAME, false);
	}

	/**
	 * Indicates this application saves the report after report generation
	 * @return true if Measure tracker permission is TRUE and
	 *         the saving report mode is TRUE
	 */
	public boolean isSavingAfterReportGeneration() {
		return (isMeasureTrackerAllowed() && thisLorratecApplication.getBooleanProperty(MeasureTrackerClient.GENERATE_AND_SAVE_PROPERTY_NAME,
				MeasureTrackerClient.GENERATE_AND_SAVE__DEFAULT_VALUE));
	}

	/**
	 * @return the eventProducer
	 */
	public IEventProducer getEventProducer() {
		return eventProducer;
	}

	/**
	 * @return the evoManager
	 */
	public MeasureTrackerEvolutionManager getEvolutionManager() {
		return evoManager;
	}

	/**
	 * @return the displayerManager
	 */
	public MeasureTrackerDisplayerManager getDisplayerManager() {
		return displayerManager;
	}

	/**
	 * @return the lesionTypeManager
	 */
	public MeasureTrackerLesionTypeManager getLesionTypeManager() {
		return lesionTypeManager;
	}

	/**
	 * Returns the patient of the current measure tracker
	 * @return the patient of the current measure tracker
	 */
	public Patient getPatient() {
		if (model != null) {
			return model.getPatient();
		}
		return null;
	}

	public MeasureTrackerDataModel getModel() {
		return model;
	}

	/**
	 * Returns the beginning date of the current measure tracker
	 * @return the beginning date of the current measure tracker
	 */
	public Calendar getBeginDate() {
		if (model != null) {
			return model.getBeginDate();
		}
		return null;
	}

	/**
	 * Returns the ending date of the current measure tracker
	 * @return the ending date of the current measure tracker
	 */
	public Calendar getCloseDate() {
		if (model != null) {
			return model.getEndDate();
		}
		return null;
	}

	public boolean isMeasureTrackerClosed() {
		return (model != null && model.getEndDate() != null);
	}

	/**
	 * Returns the description of the loaded measure tracker
	 * @return the description, or null if no measure tracker is loaded
	 */
	public String getDescription() {
		if (model != null) {
			return model.getDescription();
		}
		return null;
	}

	/**
	 * Sets the description
	 * @param description the new description
	 */
	public void setDescription(String description) {
		// Finished trackers are read-only; the description is silently kept.
		if (model != null && !model.isFinished()) {
			model.setDescription(description);
		}
	}

	/**
	 * Returns the UserInstanceID that created the measure tracker
	 * @return the UserInstanceID that created the measure tracker
	 */
	public String getUserInstanceUID() {
		return model.getUserInstanceUID();
	}

	/**
	 * Returns the UserInstanceID that created the measure tracker
	 * @return the UserInstanceID that created the measure tracker
	 */
	public String getUserInstanceUID(MeasureTrackerDataModel measureTrackerDataModel) {
		return measureTrackerDataModel.getUserInstanceUID();
	}

	/**
	 * Returns the UserInstanceName that created the measure tracker
	 * @return the UserInstanceName that created the measure tracker
	 */
	public String getUserInstanceName() {
		return model.getUserInstanceName();
	}

	/**
	 * Returns the MeasureTrackerVisibilityMode of the current measure tracker.
	 * @return the MeasureTrackerVisibilityMode of the current measure tracker or <code>null</code> if there is none.
	 */
	public MeasureTrackerVisibilityMode getMeasureTrackerVisibilityMode() {
		return model == null ? null : model.getTrackerVisibilityMode();
	}

	/**
	 * 
	 * Switch measure tracker to the other visibility mode, and notify the listeners
	 */
	public void switchMeasureTrackerVisibilityMode() {
		if (model != null) {
			// A null visibility mode throws here; the change event fires even when no tracker is
			// loaded.
			switch (model.getTrackerVisibilityMode()) {
				case PUBLIC:
					model.setTrackerVisibilityMode(MeasureTrackerVisibilityMode.PRIVATE);
					break;
				case PRIVATE:
					model.setTrackerVisibilityMode(MeasureTrackerVisibilityMode.PUBLIC);
					break;
				default:
					LOGGER.warn("MeasureTrackerVisibilityMode." + model.getTrackerVisibilityMode() + " is unknown.");
			}
		}

		eventProducer.fireEvent(new ChangeVisibilityModeEvent(this));
	}

	/**
	 * Sets the number of columns for all displayers
	 * @param numberOfColumns
	 */
	public void setNumberOfColumns(int numberOfColumns) {
		displayerManager.setNumberOfColumns(numberOfColumns);
	}

	/**
	 * Returns the number of columns
	 * @return
	 */
	public int getNumberOfColumns() {
		return displayerManager.getNumberOfColumns();
	}

	/**
	 * Returns the entries of the current measure tracker
	 * @return the entries of the current measure tracker
	 */
	public List<MeasureTrackerEntry> getEntries() {
		// Returns a copy so callers can't change the model's list; null, not empty, when there are
		// no entries.
		if (model != null && model.getEntries() != null && !model.getEntries().isEmpty()) {
			return new ArrayList<>(model.getEntries());
		}
		return null;
	}

	/**
	 * Returns the baseline of the current measure tracker
	 * @return the baseline of the current measure tracker
	 */
	public MeasureTrackerEntry getBaseline() {
		if (model != null) {
			return model.getBaselineEntry();
		}
		return null;
	}

	/**
	 * Returns the nadir of the current measure tracker
	 * @return the nadir of the current measure tracker
	 */
	public MeasureTrackerEntry getNadir(MeasureTrackerLesionTypeIdentifier identifier) {
		if (model != null) {
			return model.getNadirEntry(identifier);
		}
		return null;
	}

	/**
	 * Returns the entry containing the provided lesion
	 * @param lesion the lesion to search
	 * @return the entry
	 */
	public MeasureTrackerEntry getEntryContainingLesion(MeasureTrackerLesion lesion) {
		MeasureTrackerEntry entry = null;
		if (lesion != null && model != null) {
			entry = model.getEntryContainingLesion(lesion);
		}

		return entry;
	}

	/**
	 * Returns the name of the lesion at the requested position
	 * @param position the position of the lesion
	 * @return the name of the lesion at the requested position
	 */
	public String getLesionNameAtPosition(int position) {
		String name = null;
		if (model != null) {
			name = model.getLesionNameAtPosition(position);
		}
		return name;
	}

	/**
	 * Returns the type of the lesion at the requested position
	 * @param position the position of the lesion
	 * @return the type of the lesion at the requested position
	 */
	public MeasureTrackerLesionTypeIdentifier getLesionTypeAtPosition(int position) {
		if (model != null) {
			return model.getLesionTypeAtPosition(position);
		}
		return null;
	}

	/**
	 * Returns the last line of the array of lines (ie: targets and non-targets)
	 * @return the last line of the array of lines
	 */
	public int getMaxPosition() {
		int maxPosition = -1;
		if (model != null) {
			maxPosition = model.getMaxPosition();
		}
		return maxPosition;
	}

	/**
	 * Returns true if the lesion can be moved up
	 * @param lesion the lesion to move
	 * @return true if the lesion can be moved up
	 */
	public boolean isMoveUpLesionAvailable(MeasureTrackerLesion lesion) {
		return (model != null && !model.isFinished() && model.isMoveUpLesionAvailable(lesion));
	}

	/**
	 * Moves up the lesion
	 * @param lesion the lesion to move up
	 */
	public void moveUpLesion(MeasureTrackerLesion lesion) {
		if (model != null) {
			MeasureTrackerEntry entry = model.moveUpLesion(lesion);
			if (entry != null) {
				selectLesion(lesion);
				LOGGER.debug("Measure tracker moving down lesion [" + lesion + "]");
				eventProducer.fireEvent(new MoveUpDownEvent(this, entry, lesion));
				// Moving up may change which lines are targets, so the nadir is recomputed; moving
				// down does not recompute it.
				computeNadir();
				manageNonTargetLines();
			}
		}
	}

	/**
	 * Returns true if the lesion can be moved down
	 * @param lesion the lesion to move
	 * @return true if the lesion can be moved down
	 */
	public boolean isMoveDownLesionAvailable(MeasureTrackerLesion lesion) {
		return (model != null && !model.isFinished() && model.isMoveDownLesionAvailable(lesion));
	}

	/**
	 * Moves down the lesion
	 * @param lesion the lesion to move down
	 */
	public void moveDownLesion(MeasureTrackerLesion lesion) {
		if (model != null) {
			MeasureTrackerEntry entry = model.moveDownLesion(lesion);
			if (entry != null) {
				selectLesion(lesion);
				LOGGER.debug("Measure tracker moving up lesion [" + lesion + "]");
				eventProducer.fireEvent(new MoveUpDownEvent(this, entry, lesion));
				manageNonTargetLines();
			}
		}
	}

	/**
	 * Returns true if the lesion can be moved left (ie: move to the previous entry)
	 * @param lesion the lesion to move
	 * @return true if the lesion can be moved left (ie: move to the previous entry)
	 */
	public boolean isMoveLeftLesionAvailable(MeasureTrackerLesion lesion) {
		return (model != null && !model.isFinished() && model.isMoveLeftLesionAvailable(lesion));
	}

	/**
	 * Moves left (ie: move to the previous entry) the lesion
	 * @param lesion the lesion to move left
	 */
	public void moveLeftLesion(MeasureTrackerLesion lesion) {
		if (model != null) {
			MeasureTrackerEntry oldEntry = model.getEntryContainingLesion(lesion);
			MeasureTrackerEntry newEntry = model.moveLeftLesion(lesion);

			if (newEntry != null) {
				LOGGER.debug("Measure tracker moving left lesion [" + lesion + "] to the entry[" + newEntry + "]");
				// The old entry is captured before the move so the event can say whether it became
				// empty and was left behind.
				eventProducer.fireEvent(new MoveLeftRightEvent(this, oldEntry, newEntry, lesion, (oldEntry.getLesions().isEmpty())));
				selectLesion(lesion);
				manageNonTargetLines();
			}
		}
	}

	/**
	 * Returns true if the lesion can be moved right (ie: move to the next entry)
	 * @param lesion the lesion to move
	 * @return true if the lesion can be moved right (ie: move to the next entry)
	 */
	public boolean isMoveRightLesionAvailable(MeasureTrackerLesion lesion) {
		return (model != null && !model.isFinished() && model.isMoveRightLesionAvailable(lesion));
	}

	/**
	 * Moves right (ie: move to the next entry) the lesion
	 * @param lesion the lesion to move right
	 */
	public void moveRightLesion(MeasureTrackerLesion lesion) {
		if (model != null) {
			MeasureTrackerEntry oldEntry = model.getEntryContainingLesion(lesion);
			MeasureTrackerEntry newEntry = model.moveRightLesion(lesion);

			if (newEntry != null) {
				LOGGER.debug("Measure tracker moving right lesion [" + lesion + "] to the entry[" + newEntry + "]");
				eventProducer.fireEvent(new MoveLeftRightEvent(this, oldEntry, newEntry, lesion, (oldEntry.getLesions().isEmpty())));
				selectLesion(lesion);
				manageNonTargetLines();
			}
		}
	}

	/**
	 * Retrieve specifically a measure tracker previously built through a list sum up
	 * @param tracker the measure tracker data model sum up
	 * @param serverName the name of the server
	 * @return the started thread loading the full MeasureTrackerDataModel (with all the entries and lesions)
	 */
	public Thread loadSpecificMeasureTracker(final MeasureTrackerDataModel tracker, final String serverName) {
		if (tracker == null) {
			throw new IllegalArgumentException("The provided measure tracker data model sum up cannot be null !");
		}

		reset();
		eventProducer.fireEvent(new TrackerLoadingEvent(this, false, false));
		displayWindow();

		// Loading runs off the calling thread because the server round trip blocks; the window is
		// already shown with a loading event so the user sees progress. The returned thread lets a
		// caller join on completion.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					LoadSpecificMeasureTrackerMessage msg = new LoadSpecificMeasureTrackerMessage(tracker, true, serverName);

					Message answer = null;
					boolean retrySendMessage = false;
					try {
						answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
					} catch (SocketException | RemoteException e) {
						retrySendMessage = true;
					}
					if (retrySendMessage) {
						LOGGER.warn("Something went wrong while sending LoadSpecificMeasureTrackerMessage to the server. A new attempt is starting...");
						DMManager.getBrowserDMManager().restartMomo();
						answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
					}

					// Any other answer type, including null, is silently ignored and no loaded
					// event fires.
					if (answer instanceof LoadSpecificMeasureTrackerMessage) {
						LoadSpecificMeasureTrackerMessage ans = (LoadSpecificMeasureTrackerMessage) answer;
						MeasureTrackerDataModel model = ans.getMeasureTrackerDataModel();
						// The server name is set on the received model before it becomes current,
						// so later saves and lookups use the server it was loaded from.
						model.setServerName(serverName);
						setMeasureTrackerDataModel(ans.getMeasureTrackerDataModel(), true);

						LOGGER.debug("Measure tracker loading specific tracker [" + tracker.getId() + "]");

						// Nadir is computed after setMeasureTrackerDataModel so the evolution
						// computer works on the newly installed tracker.
						loadPatientHistory();
						computeNadir();
						eventProducer.fireEvent(new TrackerLoadingEvent(MeasureTrackerClient.this, true, false));
					}
				} catch (Exception e) {
					LOGGER.error("Error during the retrieve of the last working measure tracker", e);
					// The loaded event with its error flag set lets listeners end the loading
					// state even on failure.
					eventProducer.fireEvent(new TrackerLoadingEvent(MeasureTrackerClient.this, true, true));
				}
			}
		});
		thread.start();

		return thread;
	}

	/**
	 * Load a new measure tracker for the patient of the viewer
	 * @param imageSliceViewer image slice Viewer to get the patient
	 * @param measureTrackerVisibilityMode The {@link MeasureTrackerVisibilityMode} for the measure follow-up creation
	 */
	public void loadNewMeasureTracker(final ImageSliceViewer imageSliceViewer,
			final MeasureTrackerVisibilityMode measureTrackerVisibilityMode) {
		reset();
		DisplayedImage displayedImage = imageSliceViewer.getDisplayedImages().get(0);
		dicomStudy ds = displayedImage.getDicomImage().getRealDicomStudy();
		String serverName = ds.getContainerTms();
		setMeasureTrackerDataModel(createNewMeasureTrackerForPatient(ds.getPatient(), serverName, measureTrackerVisibilityMode), true);
	}

	/**
	 * Retrieve a list of sum up measure tracker for an administrator client
	 * @param patient the requested patient
	 * @param serverName the name of the server
	 * @return the list of sum up measure tracker
	 */
	public List<MeasureTrackerDataModel> loadListSumUpMeasureTrackerForAdmin(Patient patient, String serverName) {
		try {
			LoadSumUpMeasureTrackerMessage msg = new LoadSumUpMeasureTrackerMessage(patient, true, null, serverName);

			Message answer = null;
			boolean retrySendMessage = false;
			try {
				answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
			} catch (SocketException | RemoteException e) {
				retrySendMessage = true;
			}
			if (retrySendMessage) {
				LOGGER.warn("Something went wrong while sending LoadSumUpMeasureTrackerMessage to the server. A new attempt is starting...");
				DMManager.getBrowserDMManager().restartMomo();
				answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
			}

			if (answer instanceof LoadSumUpMeasureTrackerMessage) {
				LoadSumUpMeasureTrackerMessage ans = (LoadSumUpMeasureTrackerMessage) answer;
				return ans.getMeasureTrackerDataModels();
			}
		} catch (Exception e) {
			LOGGER.error("Error during the retrieve of all the measure tracker from patient", e);
		}

		return new ArrayList<>();
	}

	/**
	 * Retrieve a list of sum up measure tracker for a user client
	 * @param patient the requested patient
	 * @param serverName the name of the server
	 * @return the list of sum up measure tracker
	 */
	public List<MeasureTrackerDataModel> loadListSumUpMeasureTracker(Patient patient, String serverName) {

		return sumUpCache.getListSumUpMeasureTracker(patient, serverName);
	}

	/**
	 * Returns the last used measure tracker of the provided patient
	 * @return the last used measure tracker, or null if none
	 */
	public MeasureTrackerDataModel getLastUsedMeasureTracker(Patient patient) {
		return sumUpCache.getLastUsedMeasureTracker(patient);
	}

	/**
	 * Adds a new lesion to the measure tracker
	 * @param lesion the new lesion to add
	 * @param viewer the viewer
	 */
	public void addLesion(final MeasureTrackerLesion lesion, Viewer viewer) {
		final DisplayedImage displayedImage = ((ImageSliceViewer) viewer).getDisplayedImages().get(0);

		final dicomStudy ds = displayedImage.getDicomImage().getRealDicomStudy();

		if (lesion == null || ds == null)
			return;

		if (model == null) {
			LOGGER.warn("MeasureTracker is null");
			return;
		}

		if (model.isFinished()) {
			LOGGER.warn("MeasureTracker is finalized");
			return;
		}

		if (!ds.getPatient().equals(model.getPatient())) {
			LOGGER.warn("MeasureTracker has wrong patient");
			return;
		}

		// Validation runs on the caller's thread, while the model changes and UI run on the Swing
		// event thread, where the window is created and shown first.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				try {
					displayWindow();
					MeasureTrackerEntry entry = model.getLastEntry();
					boolean isNewEntry = false;

					// Reuse the last entry when it is for the same study, otherwise look up any
					// existing entry for the study before creating one, so each study maps to one
					// entry.
					if (entry == null || !entry.isSameStudy(ds)) {
						entry = model.getCorrespondingEntry(ds);
						if (entry == null)
						{
							// A new entry is keyed on the study and the element id of the
							// measure's first slice, so the measure must have at least one slice.
							entry = model.createNewEntry(ds, lesion.getMeasure().getSlices().get(0).getElId());
							// A study dated before the current baseline is offered as the new
							// baseline; the user may decline in the confirmation dialog.
							if (model.getBaselineEntry() != null && entry.getEntryDate().before(model.getBaselineEntry().getEntryDate())) {
								setBaselineEntry(entry);
							}
							isNewEntry = true;
						}
					}

					if (entry.containsMeasure(lesion)) {
						LOGGER.warn("Measure tracker unable to add lesion because it is already present!");
						String title = Language.translate("Warning");
						String msg = Language.translate("The selected lesion cannot be added to the measure tracker because it's already present!");
						LorratecDialog.errorDialog(viewer, title, msg);
						return;
					}

					LOGGER.debug("Measure tracker adding lesion");

					// hide the measure set for measure follow-up purpose
					MeasureManagementController measureManagementController = MeasureManager.getInstance().getController();
					MeasureManagementModel measureManagementModel = measureManagementController == null ? null : measureManagementController.getModel();

					ComplexObject obj = measureManagementModel == null ? null : measureManagementModel.getObjectFromMeasure(lesion.getMeasure());
					if (obj != null) {
						// The measure is disabled in the measure manager view because the tracker
						// now shows it.
						obj.setEnabled(false);
					}

					// -1 marks a lesion without a position; it gets the next position the model
					// assigns for this entry.
					if (lesion.getPosition() == -1) {
						int maxPos = model.getNewLesionPosition(entry, lesion);
						lesion.setPosition(maxPos);
					}

					// Renaming happens before the lesion is stored, so the name used by listeners
					// of the add event is the final one.
					model.renameAutomaticallyLesion(lesion);
					entry.addLesion(lesion);
					model.addNewLesion(lesion);
					eventProducer.fireEvent(new AddNewLesionEvent(MeasureTrackerClient.this, entry, lesion, isNewEntry));
					manageNonTargetLines();
					computeNadir();
					selectLesion(lesion);
				} catch (Exception e) {
					LOGGER.error("Error while adding a lesion to the measures follow-up", e);
				}
			}
		});
	}

	/**
	 * Removes the lesion from the measure tracker
	 * @param lesion the lesion to remove
	 */
	public void removeLesion(MeasureTrackerLesion lesion) {
		if (model != null) {
			String title = Language.translate("Confirmation");
			String msg = Language.translate("Are you sure that you want remove this lesion ?");
			boolean confirmation = LorratecDialogCommon.okCancelDialog(title, msg, window, LorratecDialogCommon.ICON_INFORMATION);
			if (confirmation) {
				MeasureTrackerEntry entry = model.removeLesion(lesion);
				if (entry != null) {
					LOGGER.debug("Measure tracker removing lesion");
					// Removing the last lesion of an entry also removes the entry; listeners are
					// told so they can drop its column.
					boolean removeEntry = (!model.getEntries().contains(entry));
					eventProducer.fireEvent(new RemoveLesionEvent(this, entry, lesion, removeEntry));
					// Only measures never saved with the tracker are announced as removed and
					// shown again in the measure manager; saved ones stay in the tracker's removed
					// list until the next save.
					if (model.getUnsavedMeasures().contains(lesion.getMeasure())) {
						// this measure will not be displayed anymore till next refresh
						List<MeasureDataModel> removedMeasure = new ArrayList<>();
						removedMeasure.add(lesion.getMeasure());
						eventProducer.fireEvent(new MeasuresRemovedFromTrackerEvent(removedMeasure));
						// shows back the measure that has been removed from tracker, as it will not be displayed anymore
						MeasureManagementController measureManagementController = MeasureManager.getInstance().getController();
						MeasureManagementModel measureManagementModel = measureManagementController == null ? null : measureManagementController.getModel();

						ComplexObject obj = measureManagementModel == null ? null : measureManagementModel.getObjectFromMeasure(lesion.getMeasure());
						if (obj != null) {
							obj.setEnabled(true);
						}
					}

					computeNadir();
					manageNonTargetLines();
				}
			}
		}
	}

	/**
	 * Targets/un-targets the lesion
	 * @param lesion the lesion to target or un-target
	 * @param isTarget true if it's a target, false otherwise
	 */
	public void targetLesion(MeasureTrackerLesion lesion, boolean isTarget) {
		if (lesion != null && lesion.isTarget() != isTarget) {
			model.targetLesion(lesion, isTarget);
			selectLesion(lesion);
			manageNonTargetLines();
			computeNadir();
			eventProducer.fireEvent(new TargetLesionEvent(MeasureTrackerClient.getInstance(), lesion, isTarget));
		}
	}

	/**
	 * Sets the lesion as the selected one
	 * @param lesion the selected lesion
	 */
	public void selectLesion(MeasureTrackerLesion lesion) {
		if (model != null) {
			eventProducer.fireEvent(new SelectLesionEvent(this, lesion));
		}
	}

	void manageNonTargetLines() {
		if (model != null) {
			int firstNonTargetLine = model.getFirstNonTargetPosition();
			int lastTargetLine = model.getLastTargetPosition();

			// -1 means there are no non-target lines, so nothing needs aligning; the event still
			// fires so views refresh.
			if (firstNonTargetLine != -1) {
				// Targets must occupy the lines above non-targets with exactly one step between
				// the last target and the first non-target: a gap below 1 means they overlap and
				// non-targets are pushed down, a gap above 1 leaves empty lines that are pulled
				// up. Example: last target 4, first non-target 4 gives gap 0, so one shift down
				// makes it 5.
				if ((firstNonTargetLine - lastTargetLine) < 1) {
					while ((firstNonTargetLine - lastTargetLine) < 1) {
						model.shiftDownAllLine(firstNonTargetLine, true);
						firstNonTargetLine++;
					}
				} else {
					while ((firstNonTargetLine - lastTargetLine) > 1) {
						model.shiftUpAllLine(firstNonTargetLine);
						firstNonTargetLine--;
					}
				}
			}

			eventProducer.fireEvent(new ManageTargetLinesEvent(this));
		}
	}

	private void computeNadir() {
		if (model != null) {
			for (MeasureTrackerLesionTypeIdentifier identifier : lesionTypeManager.getIdentifiers()) {
				// Only computable lesion types have a nadir; the others keep whatever flags they
				// have.
				if (identifier.isComputable()) {
					MeasureTrackerEntry lastNadir = model.getNadirEntry(identifier);
					MeasureTrackerEntry newNadir = evoManager.getEvolutionComputer().computeNadir(identifier);
					// Identity comparison: a nadir that moved to another entry is cleared on the
					// old one before being set on the new one, and nothing fires when it stays on
					// the same entry.
					if (lastNadir != null && lastNadir != newNadir) {
						lastNadir.setNadir(identifier, false);
						eventProducer.fireEvent(new ChangeNadirEvent(this, lastNadir));
					}
					if (newNadir != null && newNadir != lastNadir) {
						newNadir.setNadir(identifier, true);
						eventProducer.fireEvent(new ChangeNadirEvent(this, newNadir));
					}
				}
			}
		}
	}

	/**
	 * Returns true if the position is a non-target position
	 * @param position the position to check
	 * @return true if the position is a non-target position
	 */
	public boolean isNonTargetPosition(int position) {
		return (model != null && model.isNonTargetPosition(position));
	}

	/**
	 * Sets the new name to the lesion
	 * @param lesion the lesion to rename
	 * @param newName the new name of the lesion
	 */
	public void editLesionName(MeasureTrackerLesion lesion, String newName) {
		if (model != null && lesion != null && !lesion.getName().equals(newName)) {
			boolean isThereAnError = false;
			String title = null;
			String message = null;
			if (newName == null || newName.isEmpty()) {
				isThereAnError = true;
				title = Language.translate("Error");
				message = Language.translate("The name of a lesion cannot be empty !");
			} else if (model.checkIfLesionNameAlreadyExists(newName)) {
				isThereAnError = true;
				title = Language.translate("Error");
				message = Language.translateMessage("The name \"{0}\" is already used by another lesion !", newName);
			}

			if (isThereAnError) {
				LorratecDialog.errorDialog(window, title, message);
			} else {
				try {
					model.editLesionName(lesion, newName);
					eventProducer.fireEvent(new EditLesionNameEvent(this, lesion, newName));
				} catch (IllegalArgumentException e) {
					LOGGER.error("Error during the edition of a lesion name", e);
				}
			}
			selectLesion(lesion);
		}
	}

	/**
	 * Finishes the measure tracker
	 */
	public void finishMeasureTracker() {
		if (model != null) {
			String title = Language.translate("Warning");
			String msg = Language.translate("Are you sure that you want finish this measure follow-up? This action cannot be undone!");
			LorratecDialogCommon td = new LorratecDialogCommon(title, msg, window, Dialog.ModalityType.APPLICATION_MODAL);
			td.setButtons(Language.translate("OK"), Language.translate("Cancel"));
			td.setIcon(LorratecDialogCommon.ICON_WARNING);
			td.setDefaultButton(1);
			td.setForced(true);
			td.setVisible(true);
			// 0 is the OK button; closing the dialog or Cancel leaves the tracker open. Cancel is
			// the default button so Enter does not finish it by accident.
			if (td.getResult() != 0) {
				return;
			}

			LOGGER.debug("Measure tracker finishing current tracker");
			// The end date is set before the event and save so both see the tracker as finished;
			// the save completes before reset closes the window and clears this model.
			model.setEndDateNow();
			eventProducer.fireEvent(new FinishTrackerEvent(model, true));
			saveSync();
			reset();
		}
	}

	/**
	 * @return the isCurrentMeasureTrackerFinished
	 */
	public boolean isCurrentMeasureTrackerFinished() {
		return (model != null && model.isFinished());
	}

	/**
	 * Generates the report for the current measure tracker
	 */
	public void generateReport() {
		/** 
		 * Do not allow report generation in case of inconsistencies in current tracker.
		 */
		if (!isConsistent()) {
			return;
		}

		// The start event fires on the caller's thread; the end event is fired by both
		// generateReportSync and the thread here, so listeners may receive it twice.
		eventProducer.fireEvent(new GenerateReportEvent(this, false));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				generateReportSync();
				eventProducer.fireEvent(new GenerateReportEvent(MeasureTrackerClient.getInstance(), true));
			}
		});
		thread.start();
	}

	/**
	 * Generates the report for the current measure tracker and saves the measure tracker
	 */
	public void generateReportAndSave() {
		// The report and save run on separate threads with no ordering between them.
		generateReport();
		save();
	}

	/**
	 * Retrieves the default report generator
	 * @return the report generator with the current report data
	 */
	public MeasureTrackerReportGenerator getDefaultReportGenerator() {
		return MeasureTrackerReportGeneratorFactory.getReportGenerator(model);
	}

	void generateReportSync() {
		// Without a baseline no report is made and no end event fires from here.
		if (model.getBaselineEntry() == null) {
			String title = Language.translate("Warning");
			String msg = Language.translate("No valid baseline defined. Please, select a study as baseline before generating a report!");
			LorratecDialogCommon.okDialog(title, msg, getWindow(), LorratecDialogCommon.ICON_WARNING);
			return;
		}

		MeasureTrackerReportGenerator reportGenerator = this.getDefaultReportGenerator();
		boolean success = false;
		if (reportGenerator != null) {
			try {
				success = reportGenerator.sendReport();
			} catch (MeasureTrackerReportException e) {
				LOGGER.error("Unable to generate the measure tracker report", e);
				// success = false, which is handled next
			}

			eventProducer.fireEvent(new GenerateReportEvent(this, true));

			if (!success) {
				String title = LanguageCommon.translate("Error");
				String msg = LanguageCommon.translate("An error occurs during the report generation!");
				LorratecDialogCommon.okDialog(title, msg, getWindow(), LorratecDialogCommon.ICON_ERROR);
			}
		}
	}

	/**
	 * Saves the current measure tracker
	 */
	public void save() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				saveSync();
			}
		});
		thread.start();
	}

	/**
	 * Saves the current evolution inside the registry database
	 */
	public void saveEvolutionInRegistry(final MeasureEvolution measureEvolution) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				saveEvolutionInRegistrySync(measureEvolution);
			}
		});
		thread.start();
	}

	/**
	 * Saves the current evolution inside the registry database
	 */
	public void saveEvolutionInRegistrySync(final MeasureEvolution measureEvolution) {
		boolean isThereAnError = false;
		try {
			eventProducer.fireEvent(new SaveTrackerEvent(model, false, false));

			LOGGER.debug("Measure tracker saving current evolution into annotation registry database (TDB)");
			SaveMeasureEvolutionMessage message = new SaveMeasureEvolutionMessage(measureEvolution, true);

			Message answer = null;
			boolean retrySendMessage = false;
			try {
				answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(message);
			} catch (SocketException | RemoteException e) {
				retrySendMessage = true;
			}
			if (retrySendMessage) {
				LOGGER.warn("Something went wrong while sending SaveMeasureEvolutionMessage to the server. A new attempt is starting...");
				DMManager.getBrowserDMManager().restartMomo();
				answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(message);
			}

			// An empty or null answer ends the save early; the finally block still reports
			// completion without an error.
			if (answer == null || answer.isEmpty()) {
				return;
			}

			// A server error message is only logged and is not reported as an error to listeners.
			if (answer.first() instanceof ErrorMessage) {
				ErrorMessage errorMessage = (ErrorMessage) answer.first();
				LOGGER.error("Measure evolution save error message returned from the server: " + errorMessage.getMessage());
			}
		} catch (Exception e) {
			LOGGER.error("Error during measure evolution save", e);
			isThereAnError = true;
		} finally {
			eventProducer.fireEvent(new SaveTrackerEvent(model, true, isThereAnError));
		}
	}

	/**
	 * Saves the current measure tracker
	 */
	public void saveSync() {
		boolean isThereAnError = false;
		boolean isSaved = false;
		try {
			// When the checker reports inconsistencies, isConsistent already shows its own
			// message, so nothing is saved and the finally block still reports the end of the
			// save.
			if (isConsistent()) {
				// Saving needs a baseline; with measures present the user must pick one, with none
				// the tracker would be empty, and either way nothing is sent to the server.
				if (model.getBaselineEntry() == null) {
					String msg = "";

					if (!model.getAllMeasures().isEmpty()) {
						LOGGER.warn("Trying to save measure tracker without any baseline. The user must define one before saving it");
						msg = Language
								.translate("No valid baseline defined. Please, select a study as baseline before saving it!");
					} else {
						LOGGER.warn("Trying to save an empty measure tracker.");
						msg = Language
								.translate("You must add at least one measurement to this table. Because this report has already been saved in the database, you can not leave this report empty.");
					}

					String title = Language.translate("Warning");
					LorratecDialogCommon.okDialog(title, msg, getWindow(), LorratecDialogCommon.ICON_WARNING);
					return;
				}

				eventProducer.fireEvent(new SaveTrackerEvent(model, false, false));

				LOGGER.debug("Measure tracker saving current tracker '" + model.getId() + "' with privacy mode '" + model.getTrackerVisibilityMode().name() + "'");
				SaveMeasureTrackerMessage msg = new SaveMeasureTrackerMessage(model, true,
						thisLorratecApplication.getCurrentUserInstance().getId());

				SaveMeasureTrackerMessage answer = null;
				boolean retrySendMessage = false;
				try {
					answer = (SaveMeasureTrackerMessage) DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
				} catch (SocketException | RemoteException e) {
					retrySendMessage = true;
				}
				if (retrySendMessage) {
					LOGGER.warn("Something went wrong while sending SaveMeasureTrackerMessage to the server. A new attempt is starting...");
					DMManager.getBrowserDMManager().restartMomo();
					answer = (SaveMeasureTrackerMessage) DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
				}

				isSaved = true;
				// log PRIVATE or PUBLIC
				MeasureTrackerVisibilityMode serverMeasureTrackerVisibilityMode = answer.getMeasureTrackerDataModel().getTrackerVisibilityMode();

				if (model.getTrackerVisibilityMode() != serverMeasureTrackerVisibilityMode) {
					LOGGER.warn("Measure tracker requested to save current tracker '" + model.getId() + "' with privacy mode '" + model.getTrackerVisibilityMode().name() + "' and the server saved it with privacy mode '" + serverMeasureTrackerVisibilityMode + "'");
				}

				// The answer's patient is compared before merging so a reply for a different
				// patient never overwrites the loaded tracker; model may also have been nulled by
				// a concurrent reset, hence the null check.
				if (model != null && model.getPatient().equals(answer.getMeasureTrackerDataModel().getPatient())) {
					// Merge the server's view into the same instance, then re-push it to the
					// managers with recompute false so their caches see the update without
					// recomputing evolutions.
					model.update(answer.getMeasureTrackerDataModel());
					// the model has been updated, so the managers must reload it
					setMeasureTrackerDataModel(model, false);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error during the saving of the current measure tracker", e);
			isThereAnError = true;
		} finally {
			// The end event always fires, even after an early return for a missing baseline, so
			// listeners that saw a start event are never left waiting; note the early return fires
			// no start event.
			eventProducer.fireEvent(new SaveTrackerEvent(model, true, isThereAnError));
			// New-lesion bookkeeping is cleared only after a save that reached the server and raised
			// nothing, so a failed or skipped save keeps the lesions marked as unsaved for a later
			// retry or discard.
			if (isSaved && !isThereAnError && model != null) {
				model.cleanNewLesionList();
				if (model.getMeasuresToRemoved() != null) {
					eventProducer.fireEvent(new MeasuresRemovedFromTrackerEvent(model.getMeasuresToRemoved()));
				}
			}
		}
	}

	/**
	 * Discard the current tracker
	 * @param parent the parent window
	 */
	public void discard(Window parent) {
		if (model != null && model.getUnsavedMeasures() != null) {
			eventProducer.fireEvent(new MeasuresRemovedFromTrackerEvent(model.getUnsavedMeasures()));
		}
		reset();
	}

	/**
	 * Asks the user what to do with a measure tracker that could be lost
	 * @param parent the parent window
	 * @param isAsync unused: the measure tracker is always saved before it is closed
	 * @param message the message to override the current one (can be null)
	 * @return true if the tracker can be opened, false otherwise
	 */
	public boolean askActionBeforeClosing(Window parent, boolean isAsync, String message) {
		String title = Language.translate("Warning");
		String msg = (message != null) ? message : Language.translate("There is another measure follow-up open at this time. What would you like to do with it ?");
		String but1 = Language.translate("Save and close");
		String but2 = Language.translate("Close without saving");
		String but3 = Language.translate("Cancel");

		int result = LorratecDialogCommon.dialog(title, msg, but1, but2, but3, parent, LorratecDialogCommon.ICON_WARNING);

		switch (result) {
			case 0:
				// The save must complete before reset clears the model, so it never runs asynchronously.
				saveSync();
				reset();
				return true;
			case 1:
				discard(parent);
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns the current working measure tracker for the provided patient
	 * @param userInstanceUID the user instance id
	 * @param patient the patient
	 * @param onlyLastWorking true if the method is used to load the last working tracker, false otherwise
	 * @param serverName the name of the server
	 * @return the current working measure tracker or null
	 */
	MeasureTrackerDataModel getWorkingMeasureTrackerForPatient(String userInstanceUID, Patient patient, boolean onlyLastWorking, String serverName) {
		// Both arguments are required; an empty user instance id is rejected like a null one.
		if (userInstanceUID == null || userInstanceUID.isEmpty()) {
			throw new IllegalArgumentException("The provided userInstanceUID cannot be null !");
		}

		if (patient == null) {
			throw new IllegalArgumentException("The provided patient cannot be null !");
		}

		try {
			LoadMeasureTrackerMessage msg = new LoadMeasureTrackerMessage(patient, true, null, serverName, userInstanceUID);
			Message answer = null;
			boolean retrySendMessage = false;

			try {
				answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
			} catch (SocketException | RemoteException e) {
				retrySendMessage = true;
			}

			if (retrySendMessage) {
				LOGGER.warn("Something went wrong while sending LoadMeasureTrackerMessage to the server. A new attempt is starting...");
				DMManager.getBrowserDMManager().restartMomo();
				answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
			}

			if (answer instanceof LoadMeasureTrackerMessage) {
				LOGGER.debug("Measure tracker loading last available working tracker");
				LoadMeasureTrackerMessage lmtm = (LoadMeasureTrackerMessage) answer;
				// With onlyLastWorking, a finished tracker counts as no working tracker.
				if (onlyLastWorking && (lmtm.getMeasureTrackerDataModel() == null || lmtm.getMeasureTrackerDataModel().isFinished())) {
					return null;
				}
				return lmtm.getMeasureTrackerDataModel();
			}
		} catch (Exception e) {
			LOGGER.error("Error during the retrieve of the last working measure tracker", e);
		}

		return null;
	}

	private void setMeasureTrackerDataModel(MeasureTrackerDataModel model, boolean recompute) {
		this.model = model;
		this.evoManager.setTracker(model, recompute);
		// Works out whether this tracker is the patient's last used one, which the displayer
		// manager needs; the model must not be null here.
		MeasureTrackerDataModel lastUsedMeasureTracker = this.getLastUsedMeasureTracker(model.getPatient());
		boolean modelIsLastUsed = false;
		if (lastUsedMeasureTracker != null) {
			modelIsLastUsed = model.equals(lastUsedMeasureTracker);
		}
		this.displayerManager.setTracker(model, recompute, modelIsLastUsed);
		this.lesionTypeManager.setTracker(model);
	}

	/**
	 * Sets the entry as the selected one
	 * @param entry the entry to select
	 */
	public void selectEntry(MeasureTrackerEntry entry) {
		evoManager.selectEntry(entry);
	}

	/**
	 * Sets a {@link MeasureTrackerLesionTypeIdentifier} as the selected one
	 * @param identifier the identifier to select
	 */
	public void selectLesionType(MeasureTrackerLesionTypeIdentifier identifier) {
		lesionTypeManager.selectLesionType(identifier);
	}

	/**
	 * Sets the baseline entry
	 * @param entry the new entry
	 */
	public void setBaselineEntry(MeasureTrackerEntry entry) {
		if (model != null) {
			String title = Language.translate("Warning");
			String msg = Language.translate("Are you sure that you want change the baseline ?");
			boolean confirmation = LorratecDialogCommon.okCancelDialog(title, msg, window, LorratecDialogCommon.ICON_QUESTION);
			if (!confirmation) {
				return;
			}
			model.setBaselineEntry(entry);
			eventProducer.fireEvent(new ChangeBaselineEvent(this, entry));
		}
	}

	/**
	 * Returns true if a measure tracker is loaded, false if not
	 * @return true if a measure tracker is loaded, false if not
	 */
	public boolean isMeasureTrackerLoaded() {
		return (model != null);
	}

	/**
	 * Returns true if the entry is the selected one, false otherwise
	 * @return true if the entry is the selected one, false otherwise
	 */
	public boolean isEntrySelected(MeasureTrackerEntry entry) {
		return evoManager.isEntrySelected(entry);
	}

	/**
	 * Return true if the measure can be used in Measure Tracker.
	 * @param measure The given measure.
	 * @return true if the measure can be used in Measure Tracker, false otherwise.
	 */
	public boolean isMeasureAcceptable(MeasureDataModel measure) {
		switch (measure.getType()) {
			case ANGLE:
			case CIRCLE:
			case COBB_ANGLE:
			case DISTANCE:
			case ELLIPSE:
			case HEIGHT:
			case HOUNSFIELD:
			case DOSE_POINTER:
			case LABEL_TEXT:
			case LINE:
			case POLYLINE:
			case QUICK_LABEL:
			case RECTANGLE:
			case RIGHT_ANGLE:
			case ROI_CIRCLE:
			case ROI_POLY:
			case ROI_RECTANGLE:
			case SEGMENT:
			case SHORT_AXIS:
			case SUV:
			case VOLUME_MASK:
				return true;
			case VOLUME:
				// Volume measures are accepted only in prototype builds.
				return thisLorratecApplication.isPrototype();
			default:
				return false;
		}
	}

	/**
	 * Displays an entry into the Nth viewer (number of columns)
	 * @param entry the entry to display
	 * @param column the position
	 */
	public void displayEntry(MeasureTrackerEntry entry, int column) {
		// A column out of sort order needs user confirmation.
		if (!displayerManager.isSortedPosition(entry, column)) {
			String title = Language.translate("Warning");
			String msg = Language.translate("If you decide to display the study at this position, the sorting will not be respected!");
			boolean confirmation = LorratecDialogCommon.okCancelDialog(title, msg, window, LorratecDialogCommon.ICON_QUESTION);
			if (!confirmation) {
				return;
			}
		}

		displayerManager.selectEntryToDisplay(entry, column);
	}

	/**
	 * @return the first non-target position, or -1 if no measure tracker is loaded
	 */
	public int getFirstNonTargetPosition(MeasureTrackerLesionTypeIdentifier lesionType) {
		int firstPosition = -1;
		if (model != null) {
			if (lesionType == null || lesionType == MeasureTrackerLesionTypeIdentifier.ALL) {
				firstPosition = model.getFirstNonTargetPosition();
			} else {
				firstPosition = model.getFirstNonTargetPosition(lesionType);
			}
		}
		return firstPosition;
	}

	/**
	 * Create a new measure tracker for the provided patient with a given server name and measureTrackerVisibilityMode
	 * 
	 * @param patient the provided patient
	 * @param serverName the name of the server
	 * @param measureTrackerVisibilityMode The Visibility mode of the measure tracker
	 * @return the created measure tracker for the provided patient
	 */
	private MeasureTrackerDataModel createNewMeasureTrackerForPatient(Patient patient, String serverName, MeasureTrackerVisibilityMode measureTrackerVisibilityMode) {
		if (patient == null) {
			throw new IllegalArgumentException("The provided patient cannot be null !");
		}

		if (measureTrackerVisibilityMode == null) {
			throw new IllegalArgumentException("The provided measureTrackerVisibilityMode cannot be null !");
		}

		LOGGER.debug("Measure tracker creating new tracker");
		MeasureTrackerDataModel model = new MeasureTrackerDataModel();
		model.setBeginDate(Calendar.getInstance());
		model.setPatient(patient);
		model.setProtocol(MeasureTrackerProtocol.FREE);
		model.setServerName(serverName);
		model.setUserInstance(thisLorratecApplication.getCurrentUserInstance());
		model.setTrackerVisibilityMode(measureTrackerVisibilityMode);

		return model;
	}

	/**
	 * Create a new measure tracker for the provided patient with a given server name and with a default visibility mode
	 * 
	 * @param patient the provided patient
	 * @param serverName the name of the server
	 * @return the created measure tracker for the provided patient
	 */
	private MeasureTrackerDataModel createNewMeasureTrackerForPatient(Patient patient, String serverName) {
		MeasureTrackerVisibilityMode mode = MeasureTrackerVisibilityMode.getMeasureTrackerVisibilityUserProperty();
		return createNewMeasureTrackerForPatient(patient, serverName, mode);
	}

	public void exportReport(final ReportType reportType) {
		LOGGER.debug("Exporting report");
		if (model.getBaselineEntry() == null) {
			String title = Language.translate("Warning");
			String msg = Language.translate("No valid baseline defined. Please, select a study as baseline before generating a report!");
			LorratecDialogCommon.okDialog(title, msg, getWindow(), LorratecDialogCommon.ICON_WARNING);
			return;
		}

		/** 
		 * Do not allow report export in case of inconsistencies in current tracker.
		 */
		if (!isConsistent()) {
			return;
		}

		eventProducer.fireEvent(new GenerateReportEvent(this, false));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				MeasureTrackerReportGenerator reportGenerator = getDefaultReportGenerator();
				boolean success = false;
				if (reportGenerator != null) {
					try {
						success = reportGenerator.exportReport(reportType);
					} catch (MeasureTrackerReportException e) {
						LOGGER.error("Unable to export the measure tracker report", e);
						// success = false, which is handled next
					}

					eventProducer.fireEvent(new GenerateReportEvent(MeasureTrackerClient.getInstance(), true));

					if (!success) {
						String title = LanguageCommon.translate("Error");
						String msg = LanguageCommon.translate("An error occurs during the report generation!");
						LorratecDialogCommon.okDialog(title, msg, getWindow(), LorratecDialogCommon.ICON_ERROR);
					}
				}
			}
		});
		thread.start();
	}

	private void loadPatientHistory() {
		LOGGER.debug("Measure tracker load patient history");
		List<DocMM> series = ((BorneGUI) thisLorratecApplication.getReferenceFrame()).getSelectedDocMMs();
		if (series != null && !series.isEmpty()) {
			String logTracer = "Measure Tracker ( " + DebugTools.getTimeStamp(System.currentTimeMillis()) + " )";
			LOGGER.info("History search for doc [ {} ] with action [ {} ]", series.get(0).getAllElementIDs(), logTracer);
			SilentCheckForHistoryManager.getInstance().getNumberOfStudiesForEachLevel(thisLorratecApplication.getReferenceFrame(),
					series.get(0), logTracer);
		}
	}

	public List<DocMM> getConcernedDocMM() {
		List<DocMM> results = null;

		if (model != null) {
			List<String> elIds = model.getContainedElIds();
			if (elIds != null && !elIds.isEmpty()) {
				for (String elId : elIds) {
					ElMM elmm = ((BorneGUI) thisLorratecApplication.getReferenceFrame()).getElMMfromElId(elId);

					if (elmm != null) {
						DocMM copy = new dm();
						copy.copyFrom(elmm.getDmRef());
						if (results == null) {
							results = new ArrayList<>();
						}
						results.add(copy);
					}
				}
			}
		}

		return results;
	}

	private void displayWindow() {
		if (window == null) {
			window = new MeasureTrackerWindow(evoManager, displayerManager, lesionTypeManager);
		}
		LOGGER.debug("Measure tracker display window");
		window.setVisible(true);
		window.toFront();
	}

	/**
	 * Bring the window to the front
	 */
	public void toFrontWindow() {
		if (window != null) {
			window.toFront();
		}
	}

	/**
	 * Closes the window or asks a question to the user
	 */
	public void closeWindow() {
		if (model != null && window != null && !model.isFinished() && window.isThereAChange()) {
			askActionBeforeClosing(window, false, Language.translate("What do you want to do with this measure follow-up before closing?"));
		} else {
			reset();
		}
	}

	/**
	 * Clear the cache of sum up follow-up and call reset
	 */
	public void resetAndClearCache() {
		reset();
		sumUpCache.reset();
	}

	/**
	 * Resets the window and the measure tracker
	 */
	public void reset() {
		LOGGER.debug("Measure tracker reset client");
		// Listeners are removed before the window is disposed and set to null so a closed window
		// receives no further events.
		eventProducer.removeEventListener(window);
		if (window != null) {
			// The window bounds are stored before dispose so the next window reopens at the same
			// place.
			AbstractFrame.saveBoundsInpreferences(window, window.getClass(), thisLorratecApplication.getProperties("lorratecName"));
			window.dispose();
		}
		window = null;

		model = null;
		evoManager.reset();
		displayerManager.reset();
		lesionTypeManager.reset();

		consistencyChecker.reset();
	}

	/**
	 * @return the removedMeasures
	 */
	public List<MeasureDataModel> getRemovedMeasures() {
		return model.getMeasuresToRemoved();
	}

	/**
	 * Deletes all the measures trackers of the provided patient
	 * @param patient the patient
	 * @param window the parent frame
	 */
	public void deleteAllMeasureTrackers(final Patient patient, final Frame window) {
		if (patient == null)
			return;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// A null server name is passed as is to the sum-up cache.
				List<MeasureTrackerDataModel> trackers = loadListSumUpMeasureTracker(patient, null);
				deleteSync(trackers, window);
			}
		});
		thread.start();
	}

	/**
	 * Deletes the provided measure trackers
	 * @param tracker the provided measure tracker to delete
	 * @param window the parent frame
	 */
	public void deleteMeasureTracker(final MeasureTrackerDataModel tracker, final Frame window) {
		final List<MeasureTrackerDataModel> trackers = new ArrayList<>();
		if (tracker != null && !StringUtils.isEmpty(tracker.getId())) {
			trackers.add(tracker);
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				deleteSync(trackers, window);
			}
		});
		thread.start();
	}

	/**
	 * Deletes the provided measure trackers
	 * @param trackers the list of provided measure trackers to delete
	 * @param window the parent frame
	 */
	void deleteSync(List<MeasureTrackerDataModel> trackers, Frame window) {
		try {
			LOGGER.debug("Measure tracker delete provided list of measure trackers");

			// An empty list also comes from deleteMeasureTracker when the tracker is null or has
			// no id, i.e. was never saved.
			if (trackers == null || trackers.isEmpty()) {
				LOGGER.debug("Measure tracker unable to delete an empty list of measure trackers");
				if (window != null) {
					String title = Language.translate("Warning");
					String msg = Language.translate("There is no measure follow-up to delete.");
					LorratecDialogCommon.okDialog(title, msg, window, LorratecDialogCommon.ICON_WARNING);
				}
				return;
			}

			boolean deleteMeasures = false;
			if (window != null) {
				String title = Language.translate("Confirmation");
				String msg = Language.translate("Would you like to delete the related measures?");
				int result = LorratecDialogCommon.dialog(title, msg, Language.translate("Yes"), Language.translate("No"),
						Language.translate("Cancel"), window, LorratecDialogCommon.ICON_QUESTION);
				switch (result) {
					// -1 (dialog closed) and 2 (Cancel) abort; "No" deletes the trackers but keeps
					// their measures.
					case -1:
					case 2:
						return;
					case 0:
						deleteMeasures = true;
						break;
					default:
						break;
				}
			}

			DeleteMeasureTrackersMessage msg = new DeleteMeasureTrackersMessage(trackers, deleteMeasures, true);
			DeleteMeasureTrackersMessage answer = null;
			boolean retrySendMessage = false;

			try {
				answer = (DeleteMeasureTrackersMessage) DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
			} catch (SocketException | RemoteException e) {
				retrySendMessage = true;
			}
			if (retrySendMessage) {
				LOGGER.warn("Something went wrong while sending DeleteMeasureTrackersMessage to the server. A new attempt is starting...");
				DMManager.getBrowserDMManager().restartMomo();
				answer = (DeleteMeasureTrackersMessage) DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
			}
			// A null answer throws here and ends in the generic error dialog.
			boolean result = answer.isCorrectlyDeleted();

			if (result) {
				if (window != null) {
					String title = Language.translate("Information");
					String txt = Language.translate("Follow up correctly deleted.");
					LorratecDialogCommon.okDialog(title, txt, window, LorratecDialogCommon.ICON_INFORMATION);
				}
				eventProducer.fireEvent(new DeleteTrackerEvent(answer.getTrackersToDelete()));
			} else {
				if (window != null) {
					String title = Language.translate("Information");
					String txt = Language.translate("The server is unable to delete the selected measure follow-up. Please, try later.");
					LorratecDialogCommon.okDialog(title, txt, window, LorratecDialogCommon.ICON_ERROR);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Measure tracker problem during the delete of a list of measure trackers", e);
			if (window != null) {
				String title = Language.translate("Error");
				String msg = Language.translate("An error occurs during the delete. Please, try later.");
				LorratecDialogCommon.okDialog(title, msg, window, LorratecDialogCommon.ICON_ERROR);
			}
		}
	}

	/*
	 * // Freezable methods.
	 */
	@Override
	public FrozenStateRestorable getFrozenState() {
		// Freezing saves the tracker synchronously so the frozen state refers to a stored tracker.
		if (!this.isMeasureTrackerAllowed() || window == null || model == null) {
			return null;
		}

		saveSync();

		// model is shallow but entries are not needed here
		MeasureTrackerDataModel simpleModel = new MeasureTrackerDataModel();
		simpleModel.setId(model.getId());
		simpleModel.setBeginDate(model.getBeginDate());
		simpleModel.setEndDate(model.getEndDate());
		simpleModel.setDescription(model.getDescription());
		simpleModel.setPatient(model.getPatient());
		simpleModel.setProtocol(model.getProtocol());

		return new MeasureTrackerFrozenState(window, simpleModel);
	}

	/**
	 * Checks whether current tracker is consistent and free of any inconsistencies.
	 * 
	 * @return true if the tracker is free of any inconsistencies.
	 */
	public boolean isConsistent() {
		// The warning dialog is shown as a side effect whenever the check fails.
		if (!consistencyChecker.isConsistent()) {
			MeasureManager.getInstance().showUnableToSaveSomeMeasuresMessage();
			return false;
		}

		return true;
	}
}
