/*
 * Read access to an acquisition directory reader, plus counters and timestamps for received DICOM
 * images and sent documents, with counter resets.
 */
package lorratec.entity.tmaa;

import java.util.Calendar;

public interface IActiveSupportInformation
{
	AcquisitionDirectoryReader getAcquisitionDirectoryReader();

	long getReceivedDicomImageCounter();

	Calendar getCalendarForLastReceivedDicomImage();

	Calendar getCalendarForLastSentDocument();

	long getSentDocumentCounter();

	void resetSentDocumentCounter();

	void resetReceivedDicomImageCounter();

	long getTimeOfLastDirectoryCheck();
}
