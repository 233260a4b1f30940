package lorratec.om.structuredReport.gui;

import java.util.HashSet;
import java.util.List;

import lorratec.db.ElObjects;
import lorratec.entity.tmr.DMManager;
import lorratec.om.Viewer;
import lorratec.om.image.ElObjectsCompressor;
import lorratec.om.image.WindowSpy;
import lorratec.util.VectorUtilities;

/** 
 * <pre>
 * Mirror for the StructuredReportViewer. It forwards the refresh
 * and close requests to the structured report viewer it owns.
 * </pre> 
 *  @see StructuredReportViewer
 *
 */
public class StructuredReportWindowSpy implements WindowSpy
{
	/** most important parameter of this mirror */
	StructuredReportViewer viewer;

    /** callback informed with changes on the viewer */
    private DMManager.DocumentLoadedCallback documentLoadedCallback;

	/** Builds the mirror for a given ElObjects. */
	public StructuredReportWindowSpy(ElObjects objects) {
		// The viewer checks that objects is non-null. A null argument fails on getCompressor first
		// in this constructor, because the viewer throws before that.
		viewer = new StructuredReportViewer(objects);
		
		// Without an ElObjectsCompressor the viewer has no image loader, and image links only log
		// an error.
		if (objects.getCompressor() instanceof ElObjectsCompressor) {
			viewer.setImageInstanceLoader(((ElObjectsCompressor) objects.getCompressor()).getImageInstanceLoader());
		}
		
		viewer.setVisible(true);
		
        // documentLoadedCallback is still unset while the constructor runs, because its setter can
        // only be called after construction. So this block does not run from here.
        if (documentLoadedCallback != null) {
        	// report that the load was executed with success.
         	HashSet<Viewer> viewers = new HashSet<Viewer>();
			viewers.add(viewer);

			documentLoadedCallback.onViewerOpened(viewers);
        	documentLoadedCallback.onDocumentLoaded(viewers);
        }	
	}

	
	/**
	 * This method is called by the decompression chain of operations
	 * after the document was just decompressed. The viewer builds and
	 * displays the structured report.
	 */
	public boolean refresh(RefreshInfo refreshInfo) {
		// Each refresh rebuilds the report and resets the bounds, and always reports success.
		viewer.onCompressionFinished();
		if (documentLoadedCallback != null) {
			HashSet<Viewer> viewers = new HashSet<Viewer>();
			viewers.add(viewer);
			documentLoadedCallback.onViewerOpened(viewers);
			documentLoadedCallback.onDocumentLoaded(viewers);
		}
		return true;
	}

	
	
	/**
	 * Empty methods for the compatibility with this interface
	 */
	public void increaseNumberOfDicomStudySpies() {}
	public void finish() {}

	
	/**
	 * Closes the viewer when this function is called.
	 */
	public void closeAll() {
		viewer.dispose();
	}

	
	/**
	 * Returns the viewers of this mirror.
	 * 
	 * @return a vector containing the only viewer of this mirror. 
	 */
	public List<? extends Viewer> getViewers() 
	{
		return VectorUtilities.newVector(viewer);
	}

	/** Structured reports are not memory bounded */
	public boolean isOutOfMemory() {
		return false;
	}

	public void setDocumentLoadedCallback(DMManager.DocumentLoadedCallback documentLoadedCallback) {
		 this.documentLoadedCallback = documentLoadedCallback;
	}

	
}
