/*
 * Asks the user for a save file and exports the current subsequence there as MPEG. performExport
 * refuses when a job is already listed on the video window and forces the name to end in ".mpg".
 * It then lists a job and runs generation on a worker thread, followed by the
 * processGeneratedSubsequence hook, which is empty here and left for subclasses. The worker
 * unlists the job in a finally block, and performExport reports only whether the worker was
 * started.
 */
package telvetro.video2.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.LorratecDialog;

import telvetro.video2.gui.VideoControlsPanel;
import telvetro.video2.launchers.TMAbstractVideoController;
import telvetro.video2.utils.VideoExportProgressModel;
import telvetro.video2.utils.VideoToVideo;

public class SubsequenceMPEGExportLocalAction extends AbstractImageControlsPanelAction {

	private static final long serialVersionUID = 1L;
	/**
	 * Reused by every run of this action; the hook receives the same instance.
	 */
	VideoExportProgressModel progressModel = new VideoExportProgressModel();

	public SubsequenceMPEGExportLocalAction(TMAbstractVideoController tmAbstractLauncher, VideoControlsPanel imageControlsPanel) {
		super(tmAbstractLauncher, imageControlsPanel);

	}

	/**
	 * Returns true once the worker thread has started, before generation finishes; false when a
	 * job is already listed or setup throws.
	 */
	public boolean performExport(File targetFile) {
		if (getImageControlsPanel().getVideoImageWindow().getSubsequenceJobs().isEmpty()) {
			try {
				String usedFilename;
				// The check is case-sensitive, so "movie.MPG" becomes "movie.MPG.mpg".
				if (targetFile.getName().endsWith(".mpg")) {
					usedFilename = targetFile.getAbsolutePath();
				} else {
					// A chosen name without ".mpg" gets the suffix appended, so the file under the
					// suffixed name is removed first; e.g. "movie" becomes "movie.mpg".
					usedFilename = targetFile.getAbsolutePath() + ".mpg";
					new File(usedFilename).delete();
				}
				final File targetFileToBeUsed = new File(usedFilename);
				imageControlsPanel.getVideoImageWindow().setInfoLine(Language.translate("Generating subsequence..."));
				SubsequenceJob thisJob = new SubsequenceJob();
				thisJob.setJobProgressModel(progressModel);
				thisJob.setSubsequenceExportFile(targetFileToBeUsed);
				imageControlsPanel.getVideoImageWindow().getSubsequenceJobs().add(thisJob);
				Runnable runnable = new Runnable() {
					public void run() {
						// the job is removed however the worker ends, so a failed export does not block the next ones
						try {
							imageControlsPanel.getVideoImageWindow().setProgressModel(progressModel);
							imageControlsPanel.getVideoImageWindow().setProgressMessage(Language.translate("Generating subsequence"));
							if (VideoToVideo.generateSubsequence(SubsequenceMPEGExportLocalAction.this, targetFileToBeUsed.getAbsolutePath(), progressModel)) {
								// A stopped run clears the value and info line and returns without
								// calling the hook; the finally block still unlists the job.
								if (progressModel.isStopped()) {
									resetProgressModelAndInfoLine(progressModel);
									return;
								}
								// The hook starts with the model at 80 and can move it on from
								// there; the worker sets it back to 0 once the hook returns.
								progressModel.setValue(80);
								processGeneratedSubsequence(targetFileToBeUsed, progressModel);
								imageControlsPanel.getVideoImageWindow().setInfoLine("");
								progressModel.setValue(0);
							}
						} finally {
							imageControlsPanel.getVideoImageWindow().getSubsequenceJobs().remove(thisJob);
						}
							}
					};
					new Thread(runnable).start();
					// The job is removed by the worker when it finishes, so the one-at-a-time check
					// covers the whole run of this export.
					return true;
						} catch (Exception e) {
							// Only setup on the calling thread lands here; errors inside the
							// worker are not caught by this handler.
							e.printStackTrace();
							LorratecDialog.errorDialog(imageControlsPanel.getSlider().getFrame(), "Sorry", e.getMessage());
							return false;
						}
					} else {
						JOptionPane.showMessageDialog(thisLorratecApplication.getReferenceFrame(), Language.translate("Only one subsequence can be exported at a time"), Language.translate("Error"), JOptionPane.INFORMATION_MESSAGE);
						getImageControlsPanel().getVideoImageWindow().toFront();
						return false;
					}
			}



	/**
	 * Resets the value to 0 and empties the info line.
	 */
	private void resetProgressModelAndInfoLine(ProgressModel progressModel) {
		progressModel.setValue(0);
		imageControlsPanel.getVideoImageWindow().setInfoLine("");

	}
	
	/**
	 * Runs on the worker thread after generation returns true and was not stopped; the job stays
	 * listed until this method returns.
	 */
	protected void processGeneratedSubsequence(File subsequence, ProgressModel aProgressModel) {
		//do nothing
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// The chooser accepts one file, proposes "movie" as its name and hands an approved choice
		// to performExport; on cancel nothing happens, and the returned flag is not used.
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setSelectedFile(new File("movie"));
		int returnVal = chooser.showSaveDialog((Component) ae.getSource());
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			final File targetFile = chooser.getSelectedFile();
			performExport(targetFile);
		}
	}

}
