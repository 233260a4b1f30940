package lorratec.extention;

import java.util.Collection;
import java.util.List;

import lorratec.awt.actions.Action;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserPatient;
import lorratec.entity.tmr.BrowserTableObject;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.freezeworkspace.Freezable;
import lorratec.om.image.previewer.PreviewFrame;

/**
 * Extension-Point that provides an interface to plug features into the software.
 * e.g. providing some additional buttons / controls in one of the various applications GUIs. This extension point must be declared as a
 * core extension in order for its methods to work.
 *
 *
 */
public interface FeatureExtensionPoint {
	/**
	 * Get the actions for the browsers.
	 *
	 * @return actions for browser - must not contain any doubles or null actions
	 */
	List<Action> getBrowserActions(BorneGUI browser);

	/**
	 * Get the actions for the browsers context menu. Only single select actions (no array based functions). Do not full fill any lorratec
	 * convention
	 *
	 * @param browser
	 * @return actions for browser - must not contain any doubles or null actions
	 */
	List<Action> getBrowserContextMenuActions(BorneGUI browser);

	/**
	 * Get the array based actions for the browser table.
	 *
	 * @param browser
	 * @param browserTable
	 *            the table of the browser
	 * @return actions for browserTable - must not contain any doubles or null actions
	 */
	List<Action> getBrowserTableActions(BorneGUI browser, BrowserTableObject browserTable);

	/**
	 * Get the actions for the viewer.
	 *
	 * @param viewer
	 * @return actions for viewer - must not contain any doubles or null actions
	 */
	List<Action> getViewerActions(ImageSliceViewer viewer);

	/**
	 * Get the actions for the viewer context menu.
	 *
	 * @param viewer
	 * @return actions for browser - must not contain any doubles or null actions
	 */
	List<Action> getViewerContextMenuActions(ImageSliceViewer viewer);

	/**
	 * Get the actions for the viewer status panel.
	 *
	 * @param viewer
	 * @return actions for viewer status panel - must not contain any doubles or null actions
	 */
	List<Action> getViewerStatusActions(ImageSliceViewer viewer);

	/**
	 * Get the actions for the previewer.
	 *
	 * @param previewFrame
	 * @return actions for the previewer
	 */
	List<Action> getPreviewerActions(PreviewFrame previewFrame);

	/**
	 * @return the freezable components of the feature
	 */
	List<Freezable> getFreezableComponents();

	/**
	 * resets
	 */
	void reset();

	/**
	 * resets and clear caches. So you have to restart everything
	 */
	void resetAndClearCache();

	/**
	 * does the feature works with multiple patients
	 *
	 * @param browserPatients
	 * @return true if more than one patient can be opened in the feature
	 */
	boolean isMfuOpenInBothPatients(Collection<BrowserPatient> browserPatients);
}
