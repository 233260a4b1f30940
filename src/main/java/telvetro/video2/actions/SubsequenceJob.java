/*
 * Holds a subsequence export's output file and progress model; export actions list one in the
 * video window while they run and refuse to start while the list is non-empty.
 */
package telvetro.video2.actions;

import java.io.File;

import lorratec.util.ProgressModel;

public class SubsequenceJob  {
	private ProgressModel jobProgressModel;
	private  File subsequenceExportFile;
	public File getSubsequenceExportFile() {
		return subsequenceExportFile;
	}
	
	public void setSubsequenceExportFile(File subsequenceExportFile) {
		this.subsequenceExportFile = subsequenceExportFile;
	}
	public ProgressModel getJobProgressModel() {
		return jobProgressModel;
	}
	public void setJobProgressModel(ProgressModel jobProgressModel) {
		this.jobProgressModel = jobProgressModel;
	}
}
