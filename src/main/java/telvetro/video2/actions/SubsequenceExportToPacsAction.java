/*
 * When no subsequence job is listed on the video window, this action registers a job for a
 * temporary ".mpg" file and starts a worker thread. The worker has VideoToVideo generate the
 * subsequence into that file, using a progress model shared with the window. It then builds
 * worklist data from the window's DICOM study, imports the file through FilesImport and deletes
 * it. The window's job list is the shared state that makes a second export wait: the job is added
 * before the thread starts and removed by the worker. When a job is already listed, a message is
 * shown instead.
 */
package telvetro.video2.actions;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;

import javax.swing.JOptionPane;

import lorratec.db.Patient;
import lorratec.entity.tma.FilesImport;
import lorratec.entity.tmr.camera.FileToImport;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.DicomImageLoader;
import lorratec.om.image.dicomStudy;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.worklist.WkObject;

import telvetro.video2.gui.VideoControlsPanel;
import telvetro.video2.launchers.TMAbstractVideoController;
import telvetro.video2.utils.VideoExportProgressModel;
import telvetro.video2.utils.VideoToVideo;

public class SubsequenceExportToPacsAction extends AbstractImageControlsPanelAction {

	private static final long serialVersionUID = 1L;
	/**
	 * One model instance is reused by every run of this action; it is attached to the job and to
	 * the window, and its cancel flag is read after generation.
	 */
	VideoExportProgressModel progressModel = new VideoExportProgressModel();

	public SubsequenceExportToPacsAction(TMAbstractVideoController tmAbstractLauncher, VideoControlsPanel imageControlsPanel) {
		super(tmAbstractLauncher, imageControlsPanel);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {

		try {
			// The job list belongs to the video window, and the local MPEG export checks the same
			// list, so a job from either action makes both refuse to start.
			if (getImageControlsPanel().getVideoImageWindow().getSubsequenceJobs().isEmpty()) {
				// The file gets the "subseq" prefix and ".mpg" suffix in the directory named by
				// the localTempPath property; the same File serves as generation target, import
				// source and deletion target.
				File targetFile = FileUtilities.getTempFileName(new File(thisLorratecApplication.getProperties("localTempPath")), "subseq", ".mpg");
				final String targetFileName = targetFile.getAbsolutePath();
				final SubsequenceJob thisJob = new SubsequenceJob();
				thisJob.setJobProgressModel(progressModel);
				thisJob.setSubsequenceExportFile(targetFile);
				// The job is listed before the worker starts, so the list is already non-empty
				// when a second click reaches the emptiness check.
				imageControlsPanel.getVideoImageWindow().getSubsequenceJobs().add(thisJob);
				Runnable runnable = new Runnable() {
					public void run() {
						imageControlsPanel.getVideoImageWindow().setProgressModel(progressModel);
						imageControlsPanel.getVideoImageWindow().setProgressMessage(Language.translate("Generating subsequence"));
						// Export and deletion happen only when generation returns true; on false
						// the worker goes straight to the reset and job removal below.
						if (VideoToVideo.generateSubsequence(SubsequenceExportToPacsAction.this, targetFileName, progressModel)) {
							// A run canceled during generation resets progress, unlists its job
							// and returns before the study lookup and import.
							if (progressModel.isCanceled()) {
								resetProgressModelAndInfoLine(progressModel);
								imageControlsPanel.getVideoImageWindow().getSubsequenceJobs().remove(thisJob);
								return;
							}
							// Without a study, wko stays null and the import gets a null worklist;
							// with a study but no patient, only the study fields below are filled.
							dicomStudy study = getVideoController().getImageWindow().getDicomStudy();
							WkObject wko = null;
							if( study!= null) {
								WkObject wkObject = new WkObject();
								Patient patient = study.getPatient();
								if( patient != null) {
									wkObject.setPatientBirthdate(patient.getBirthDate());
									wkObject.setPatientName(patient.getName());
									wkObject.setPersonIdentifiers(patient.getPersonIdentifiers());
								}
								wkObject.setAccessionNumber(study.getExamIndex());
								// Modality is fixed to "OT" whatever the source study holds.
								wkObject.setModality("OT");
								wkObject.setStudyDateAndTime(study.getAcquisitionDate());
								wkObject.setStudyUID(study.getStudyInstanceUID());
								wko = wkObject;
							}
							// exportSequence catches its own exceptions, so the temp file is
							// deleted even when the import fails.
							exportSequence(targetFile,wko);
							targetFile.delete();
						}
						// Reached after a normal export and after a false return from generation;
						// both leave the window with no progress shown and the job unlisted.
						resetProgressModelAndInfoLine(progressModel);
						imageControlsPanel.getVideoImageWindow().getSubsequenceJobs().remove(thisJob);
							}
					};
					// The worker is a plain thread, so the window updates above are made from it
					// and not from the event thread.
					new Thread(runnable).start();
						} else {
							JOptionPane.showMessageDialog(thisLorratecApplication.getReferenceFrame(), Language.translate("Only one subsequence can be exported at a time"), Language.translate("Error"), JOptionPane.INFORMATION_MESSAGE);
							getImageControlsPanel().getVideoImageWindow().toFront();
						}
				}
				catch (Exception e) {
					// Only setup on the calling thread reaches this handler (temp file creation,
					// job registration, thread start); exceptions thrown inside the worker are not
					// caught here.
					e.printStackTrace();
					LorratecDialog.errorDialog(getImageControlsPanel().getSlider().getFrame(), "Sorry", e.getMessage());
				}
			}


	/**
	 * Sets the value to 0, clears the window's progress display and empties the info line.
	 */
	private void resetProgressModelAndInfoLine(ProgressModel progressModel) {
		progressModel.setValue(0);
		imageControlsPanel.getVideoImageWindow().resetProgress();
		imageControlsPanel.getVideoImageWindow().setInfoLine("");
	}





	/**
	 * Imports the single file through FilesImport, positioned against the controller's image
	 * window bounds, with the given worklist, which may be null; import errors are passed to
	 * System_Out_Display.addSaveError and not rethrown.
	 */
	private void exportSequence(File targetFile,WkObject wkObject) {
		FilesImport imp = new FilesImport();
		imp.setCallerGuiBounds(getVideoController().getImageWindow().getBounds());
		// The listener supplies only the parent frame; its progress callbacks have empty bodies,
		// so import progress is not shown.
		imp.setDicomListener(new DicomImageLoader() {

			@Override
			public void slicePercentageChanged(int object) {
			}

			@Override
			public void refreshSlice(int currentSlice) {
			}

			@Override
			public Frame getFrame() {
				return getVideoController().getImageWindow();
			}

			@Override
			public void framePercentageChanged(int object) {
			}
		});
		imp.setWorklist(wkObject);
		try {
			imp.handleFilesToImport(Collections.singletonList(new FileToImport(targetFile)), true, true);
		}
		catch (Exception e) {
			System_Out_Display.addSaveError(e);
		}

	}


}
