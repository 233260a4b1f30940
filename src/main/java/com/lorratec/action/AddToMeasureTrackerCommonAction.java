/*
 * Adds the measure last selected in an image viewer to a measure-tracking follow-up.
 * actionPerformed runs a fixed chain: it needs a clicked slice and an exportable image, then a
 * pre-check of the measure, then the subclass's setupMeasureTrackerClient to load or create a
 * tracker, then an intermediate check of measure types and modality against that tracker, then a
 * post-check of the tracker's state and visibility. Any failing step logs a trace and stops, and
 * several of them also reset the shared singleton client. Only when every step passes does
 * addMeasureToMeasureTracker build a thumbnail and hand the lesion to the client on a background
 * thread, while the visibility mode field carries state between the steps of one run.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.SUVDataModel;
import com.lorratec.core.measure.model.common.MeasureLabel;
import com.lorratec.gui.MeasureTrackerWindow;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.LesionThumbnail;
import com.lorratec.model.MeasureTrackerDataModel;
import com.lorratec.model.MeasureTrackerLesion;
import com.lorratec.model.MeasureTrackerLesionTypeIdentifier;
import com.lorratec.model.MeasureTrackerVisibilityMode;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import org.slf4j.Logger;

import lorratec.db.Patient;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.MeasureManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageUtilities;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.om.image.dicomImage;
import lorratec.om.image.layer.ComplexObject;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecDialogCommon;

public abstract class AddToMeasureTrackerCommonAction extends ImageSliceViewerAction {

	/**
	 * Package-visible so the subclasses in this package, such as the specified-tracker action, log
	 * under the same category.
	 */
	final static Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE_TRACKER);

	/**
	 * Null until a new tracker is created here; postCheck then fills it from the loaded tracker,
	 * and each run clears the value left by an earlier run.
	 */
	protected MeasureTrackerVisibilityMode measureTrackerVisibilityMode;

	public AddToMeasureTrackerCommonAction(ImageSliceViewer imageWindow, String id, String name, String iconFile) {
		super(imageWindow, id, name, iconFile);
	}

	@Override
	public boolean isUsingNewGenerationIcon() {
		return true;
	}

	/**
	 * A null result makes actionPerformed stop before any check runs.
	 */
	protected ImageSlice getCurrentImageSlice() {
		return getImageSliceViewer().getLastClickedImageSlice();
	}

	/**
	 * The measure to add is the viewer's last measure according to MeasureManager; a null result
	 * is reported to the user by preCheckEligibilityToAddMeasure through getNoMeasureMessage.
	 */
	protected MeasureDataModel getMeasureDataModel() {
		return MeasureManager.getInstance().getLastMeasure(getImageSliceViewer());
	}

	/**
	 * Picks the warning text: if the current slice holds measure objects, the user only needs to
	 * select one; if the list is null or empty, the user is told to move to another slice.
	 */
	protected String getNoMeasureMessage() {
		List<ComplexObject> objects = MeasureManager.getInstance().getMeasuresObjectOnCurrentSlice(getImageSliceViewer());
		if (objects != null && !objects.isEmpty()) return Language.translate("Please, select the measure to add !");
		return Language.translate("The current slice doesn't contain any measure, please choose another one !");
	}

	/**
	 * Renders the image with only this measure drawn into a 256x256 picture and stores it as JPEG
	 * bytes. With two or more displayed studies (fusion), all measures are hidden, only this one
	 * is shown in fusion, and measures are shown again after the capture; otherwise only this
	 * measure is displayed on the dicom image.
	 */
	protected LesionThumbnail createLesionThumbnail(MeasureDataModel measure, dicomImage di, ImageSlice is) {
		if (is.getImageSliceViewer().getDisplayedStudies().size() >= 2) {
			MeasureManager.getInstance().showMeasures(false, is.getImageSliceViewer());
			MeasureManager.getInstance().displayOnlyMeasureInFusion(measure, is.getImageSliceViewer());
			BufferedImage image = ImageUtilities.createSizedImage(di, 256, 256, is.getImageSliceViewer(), true);
			LesionThumbnail thumb = new LesionThumbnail(ImageUtilities.createJPEGByteArrayFromImage(image, 256, 50));
			// Measures are turned back on after the capture so the viewer is not left with every
			// measure hidden.
			MeasureManager.getInstance().showMeasures(true, is.getImageSliceViewer());
			return thumb;
		} else {
			MeasureManager.getInstance().displayOnlyMeasure(di, measure, getImageSliceViewer());
			BufferedImage image = ImageUtilities.createSizedImage(di, 256, 256, is.getImageSliceViewer());
			return new LesionThumbnail(ImageUtilities.createJPEGByteArrayFromImage(image, 256, 50));
		}
	}

	/**
	 * Subclasses make the singleton client hold the tracker to add to and return false to stop the
	 * action; it runs after the pre-check and before the intermediate check, which reads the
	 * client's model and window.
	 */
	protected abstract boolean setupMeasureTrackerClient();

	@Override
	public void actionPerformed(ActionEvent e) {
		// A null value here tells postCheckEligibilityToAddMeasure to adopt the loaded tracker's
		// mode without an ownership check, unless a new tracker gets created later in this run.
		measureTrackerVisibilityMode = null;

		// Get current image
		ImageSlice is = getCurrentImageSlice();
		if (is == null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Measure can't be added: " + " current image slice is null");
			}
			return;
		}
		// The export image is needed both for the thumbnail and for the lesion's modality later
		// on.
		dicomImage di = is.getDicomImageForExport();
		if (di == null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Measure can't be added: " + "the dicom image to export is null");
			}
			return;
		}

		// check if the measure is acceptable
		MeasureDataModel model = getMeasureDataModel();
		// Runs before setupMeasureTrackerClient, so a missing or refused measure, or a refused
		// patient switch, stops the action before any tracker is reset or loaded.
		if (!preCheckEligibilityToAddMeasure(model)) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Measure can't be added: " + "Measure is not eligible by pre check");
			}
			return;
		}
		
		// Initialize Measure Tracker Client
		if (!setupMeasureTrackerClient()) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Measure can't be added: " + "Measure Tracker Client can't be setup");
			}
			return;
		}
		
		// Some more checks on Measure Tracker
		if (!intermediateCheckEligibilityToAddMeasure(model)) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Measure can't be added: " + "Measure is not eligible by intermediate check");
			}
			return;
		}

		// check if the measure is acceptable
		if (!postCheckEligibilityToAddMeasure(model)) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Measure can't be added: " + "Measure is not eligible by post check");
			}
			return;
		}
		
		// launch the process of addition
		addMeasureToMeasureTracker(is, di, model);
	}

	@Override
	public boolean isValid() {
		// The action is enabled only when the client reports the measure tracker as allowed.
		return MeasureTrackerClient.getInstance().isMeasureTrackerAllowed();
	}

	/**
	 * Checks in order: a measure exists, it was not made on a local document, the client accepts
	 * it, in a 3D viewer with exactly two studies it is an SUV measure, and if the client holds
	 * another patient the user agrees to leave that follow-up. The first four show an error dialog
	 * on failure; the last one relies on the client's own prompt.
	 */
	protected boolean preCheckEligibilityToAddMeasure(MeasureDataModel measure) {
		if (measure == null) {
			String title = Language.translate("Warning");
			String msg = getNoMeasureMessage();
			LorratecDialog.errorDialog(getImageSliceViewer(), title, msg);
			if (LOGGER.isTraceEnabled())
				LOGGER.trace("Measure is not eligible: {}", msg);
			return false;
		}
		MeasureManager measureManager = MeasureManager.getInstance();
		
		if (measureManager.isLocalMeasure(measure)) {
			String title = Language.translate("Error");
			String msg = Language.translate("A measure done on a local document can't be added to the measure tracker !");
			LorratecDialog.errorDialog(getImageSliceViewer(), title, msg);
			if (LOGGER.isTraceEnabled())
				LOGGER.trace("Measure is not eligible: {}", msg);
			return false;
		}

		MeasureTrackerClient measureTrackerClient = MeasureTrackerClient.getInstance();
		if (!measureTrackerClient.isMeasureAcceptable(measure)) {
			String title = Language.translate("Warning");
			String msg = Language.translate("The selected measure is not acceptable. Please, select another one !");
			LorratecDialog.errorDialog(getImageSliceViewer(), title, msg);
			if (LOGGER.isTraceEnabled())
				LOGGER.trace("Measure is not eligible: The selected measure ({}) is not acceptable", measure.getType());
			return false;
		}

		
		// Example: a 3D viewer fusing two studies accepts only SUVDataModel measures; with three
		// studies or another viewer type this check is skipped.
		if ("3D".equals(getImageSliceViewer().getViewerType()) && getImageSliceViewer().getDisplayedStudies().size()==2) {
            if (!(measure instanceof SUVDataModel)) {
    			String title = Language.translate("Error");
    			String msg = Language.translate("In a fusion viewer, a measure other than SUV cannot be added to the measure tracker !");		
                    LorratecDialog.errorDialog(getImageSliceViewer(), title, msg);
    			if (LOGGER.isTraceEnabled())
    				LOGGER.trace("Measure is not eligible: {}", msg);
    			return false;        	
            }
        }

		// If the measure does not belong to the same patient as the Measure Tracker
		Patient mtcClient = measureTrackerClient.getPatient();
		Patient isvPatient = getImageSliceViewer().getDicomStudy().getPatient();
		// A client with no patient yet passes; a different patient triggers
		// askActionBeforeClosing, and only a false answer stops the action.
		if (measureTrackerClient.getPatient() != null && !isvPatient.equals(measureTrackerClient.getPatient())) {
			boolean canContinue = measureTrackerClient.askActionBeforeClosing(getImageSliceViewer(), true,null);
			if (!canContinue) {
				if (LOGGER.isTraceEnabled())
					LOGGER.trace(
							"Measure is not eligible: Measure Tracker Client is already open for patient '{}', whereas the measure to add is intended for patient '{}' and the user preferred to not close the currently displayed follow-up",
							mtcClient.getFormattedName(), isvPatient.getFormattedName());
				return false;
			}
		}
		return true;
	}

	/**
	 * Reconciles the measure with the tracker already shown in the client window, accepting at
	 * once when no window exists. SUV and non-SUV types may not share a follow-up; the user either
	 * declines (client reset, action stops) or agrees to a new follow-up. If the tracker is kept
	 * and already lists modalities, an unknown modality offers Yes (keep), New or Cancel. Choosing
	 * a new follow-up resets the client and loads a new tracker with a freshly chosen visibility
	 * mode.
	 */
	private boolean intermediateCheckEligibilityToAddMeasure(MeasureDataModel measure) {
		// True means the current tracker is kept; either check below can turn it false.
		boolean reuse = true;

		MeasureTrackerClient measureTrackerClient = MeasureTrackerClient.getInstance();
		MeasureTrackerDataModel tracker = measureTrackerClient.getModel();
		MeasureTrackerWindow window = measureTrackerClient.getWindow();

		if (window == null) return true;
		
		List<MeasureTrackerLesionTypeIdentifier> lesionTypeIdentifiers = tracker.getLesionTypeIdentifiers();
		boolean measureIsSUVType = (measure instanceof SUVDataModel);
		boolean incompatibleMeasuresMix = false;
		// Example: a non-SUV measure against a follow-up holding SUV_AVG conflicts, while an SUV
		// measure against only SUV_MAX, SUV_9MAX and SUV_AVG passes. Once the flag is set, the
		// loop ends by return or break on that same lesion type, so the dialog appears at most
		// once.
		for (MeasureTrackerLesionTypeIdentifier lesionTypeIdentifier : lesionTypeIdentifiers) {
			if (!measureIsSUVType && (lesionTypeIdentifier == MeasureTrackerLesionTypeIdentifier.SUV_MAX
					|| lesionTypeIdentifier == MeasureTrackerLesionTypeIdentifier.SUV_9MAX
					|| lesionTypeIdentifier == MeasureTrackerLesionTypeIdentifier.SUV_AVG))
				incompatibleMeasuresMix = true;
			if (measureIsSUVType && lesionTypeIdentifier != MeasureTrackerLesionTypeIdentifier.SUV_MAX
					&& lesionTypeIdentifier != MeasureTrackerLesionTypeIdentifier.SUV_9MAX
					&& lesionTypeIdentifier != MeasureTrackerLesionTypeIdentifier.SUV_AVG) {
				incompatibleMeasuresMix = true;
			}
			if (!incompatibleMeasuresMix) continue;
			String title = "Invalid measure types association";
			String msg = StringUtilities.formatMessage(Language.translate("Impossible to combine measure type ''{0}'' with measure type ''{1}'' in the same follow-up"), new String[] { Language.translate(measure.getType().getLabel()), Language.translate(lesionTypeIdentifier.getLabel()) }) + "\n" + Language.translate("Would you like to create a new follow-up ?");
			boolean result = LorratecDialog.yesNoDialog(title, msg, window, LorratecDialogCommon.ICON_QUESTION);
			if (!result) {
				if (LOGGER.isTraceEnabled() && LOGGER.isTraceEnabled())
					LOGGER.trace("Measure is not eligible: SUV {} measure(s) found on the follow-up. It can't be combined with measure {}", measure.getType().getLabel());
				MeasureTrackerClient.getInstance().reset();
				return false;
			} else {
				reuse = false;
				break;
			}
		}
		if (reuse) { // this means : if the measure is ok !
			String modality = getImageSliceViewer().getDicomStudy().getModality();

			Set<String> modalities = tracker.getModalities();
			// An empty modality set accepts any modality; otherwise the viewer study's modality
			// must already be listed, or the user is asked.
			if (!modalities.isEmpty()) {
				if (!modalities.contains(modality)) {
					String title = Language.translate("New modality found for the follow-up");
					String msg = StringUtilities.formatMessage(Language.translate("A new modality ''{0}'' has been identified."), new String[] { modality }) + "\n" + Language.translate("Would you like to use this follow-up or create a new one ?");
					int result = LorratecDialogCommon.dialog(title, msg, Language.translate("Yes"), Language.translate("New"), Language.translate("Cancel"), window, LorratecDialogCommon.ICON_QUESTION);
					// Yes keeps the tracker, New arrives as NO_OPTION and asks for a new tracker,
					// and Cancel or closing the dialog resets the client and stops; any other code
					// leaves reuse true. After a type conflict chose a new follow-up, this
					// modality prompt is never reached.
					switch (result) {
					case JOptionPane.CLOSED_OPTION:
					case JOptionPane.CANCEL_OPTION:
						if (LOGGER.isTraceEnabled() && LOGGER.isTraceEnabled())
							LOGGER.trace("New modality ({}) identified for the selected Measure Follow-Up: user decided to cancel the action", modality);
						MeasureTrackerClient.getInstance().reset();
						return false;
					case JOptionPane.YES_OPTION:
						reuse = true;
						break;
					case JOptionPane.NO_OPTION:
						if (LOGGER.isTraceEnabled())
							LOGGER.trace("New modality ({}) identified for the selected Measure Follow-Up: user decided to not reuse the tracker but prefers to create a new one", modality);
						reuse = false;
						break;
					}
				}
			}
		}

		// Reset and mode selection must come before loadNewMeasureTracker, which takes the mode
		// just stored in the field; that non-null mode later makes
		// postCheckEligibilityToAddMeasure compare owners.
		if (!reuse) {
			MeasureTrackerClient.getInstance().reset();
			// if used, we need the visibility (private, restricted...) to be chosen
			defineMeasureTrackerVisibilityMode();
			MeasureTrackerClient.getInstance().loadNewMeasureTracker(getImageSliceViewer(), measureTrackerVisibilityMode);
		}

		return true;
	}

	/**
	 * Rejects a finished tracker and resets the client. With no mode set in this run, the
	 * tracker's own mode is copied and the check passes without comparing users; with a mode set
	 * because a new tracker was created, a non-PUBLIC mode passes only when the current user's id
	 * equals the tracker's user id.
	 */
	protected boolean postCheckEligibilityToAddMeasure(MeasureDataModel measure){
		// check that the measure tracker is in a usable state
		MeasureTrackerClient measureTrackerClient = MeasureTrackerClient.getInstance();
		if(measureTrackerClient.isCurrentMeasureTrackerFinished()){
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Measure is not eligible: can't add to a finalized measure tracker!");
			}
			MeasureTrackerClient.getInstance().reset();
			return false;
		}
		
		// check that the user can open that tracker
		String currentUserID=thisLorratecApplication.getCurrentUserInstance().getId();
		String measureTrackerUserID= measureTrackerClient.getUserInstanceUID();
		if(measureTrackerVisibilityMode == null) {
			measureTrackerVisibilityMode = measureTrackerClient.getMeasureTrackerVisibilityMode();
		} else {
			// Example: a new tracker created with a non-PUBLIC mode whose user id differs from the
			// current user's is rejected and the client reset; with PUBLIC, the ids are not
			// compared.
			if(measureTrackerVisibilityMode != MeasureTrackerVisibilityMode.PUBLIC && !currentUserID.equals(measureTrackerUserID)){
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Measure is not eligible: Privacy issue, current user is not the owner of the private follow-up");
				}
				MeasureTrackerClient.getInstance().reset();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Disables change checking and adds the MEASURE_TRACKER label, then builds the thumbnail and
	 * lesion on the calling thread; only the client's addLesion call runs on the background thread
	 * named AddToMeasureTracker.
	 */
	void addMeasureToMeasureTracker(ImageSlice is,dicomImage di,MeasureDataModel model){
		// deactivate the check change on the measure
		model.setCheckChanges(false);
		// Add the Measure Tracker label if not set
		model.getLabels().add(MeasureLabel.MEASURE_TRACKER);

		LesionThumbnail thumb = createLesionThumbnail(model, di, is);
		
		// Declared final so the anonymous Runnable below can capture it.
		final MeasureTrackerLesion lesion = new MeasureTrackerLesion(model, thumb);
		lesion.setModality(di.getDicomHeader().getModality());
		
		// run thread
		Thread myThread = new Thread(new Runnable() {
			public void run() {
				try {
					// Any Throwable, errors included, is caught and logged here, so it never
					// reaches the thread's caller and the action gives no further feedback.
					MeasureTrackerClient.getInstance().addLesion(lesion, getImageSliceViewer());
				} catch (Throwable t) {
					LOGGER.error("Unable to add measures to follow-up", t);
				}
			}
		}, "AddToMeasureTracker");
		myThread.start();
	}

	/**
	 * Reads the user property and, when it is ASK, lets the user pick the mode in a dialog over
	 * the viewer. The result is stored in the field, where loadNewMeasureTracker and
	 * postCheckEligibilityToAddMeasure read it.
	 */
	protected void defineMeasureTrackerVisibilityMode(){
		measureTrackerVisibilityMode = MeasureTrackerVisibilityMode.getMeasureTrackerVisibilityUserProperty();
		// the user property may require asking the user for the visibility mode
		if (MeasureTrackerVisibilityMode.ASK.equals(measureTrackerVisibilityMode)) {
			measureTrackerVisibilityMode = MeasureTrackerClient.askForMeasureTrackerVisibilityMode(getImageSliceViewer());
		}	
	}
}
