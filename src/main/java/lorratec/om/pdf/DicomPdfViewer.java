package lorratec.om.pdf;

import java.io.File;

import lorratec.db.DocMM;
import lorratec.om.image.DisplayedStudy;
import lorratec.util.event.DecompressionFinishedEventProducer;

/**
 * Displays a dicom study containing a PDF document in a viewer. Internally
 * builds a Swing controller from ICE PDF library and is based on the
 * dicomStudy-Viewer mechanism which centralize most of Viewer based management
 * such as events
 * 
 */
public class DicomPdfViewer extends AbstractPdfViewer {

	public DicomPdfViewer(DisplayedStudy displayedStudy) {
		super(displayedStudy);
	}

	/**
	 * The PDF is put into the viewer first. The event for the study's document reference fires
	 * only afterwards, so listeners see a populated viewer.
	 */
	public void onCompressionFinished(File pdfFile) {
		putPdfInViewer(pdfFile);
		
		DocMM dmRef = dicomStudy.getDmRef();
		DecompressionFinishedEventProducer.getInstance().fireEvent(new DecompressionFinishedEventProducer.DecompressionFinishedEvent(dmRef));
	}

}
