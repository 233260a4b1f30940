/*
 * Passes each handled study and each removed file on to the FilterListManager singleton, which is
 * fetched on first use, and counts how many studies have been handled.
 */
package lorratec.entity.tmaa;

import java.io.File;

import lorratec.om.MedicalFile;

public final class StudyHandler implements AcquisitionDirectoryReader.IMedicalStudyHandler
{
	private FilterListManager filterListMgr = null;

	@Override
	public void handleStudy(MedicalFile study)
	{
		if (filterListMgr == null)
			filterListMgr = FilterListManager.getUniqueInstance();
		filterListMgr.processStudy(study);
		// Counted after processStudy returns, so a study whose processing throws is not counted.
		numberOfHandledStudies++;
	}
	
	public int getNumberOfHandledStudies()
	{
		return numberOfHandledStudies;
	}

	private int numberOfHandledStudies = 0;

	@Override
	public void removeFile(File file)
	{
		if (filterListMgr == null)
			filterListMgr = FilterListManager.getUniqueInstance();
		filterListMgr.removeFile(file);
	}

}
