package telvetro.cardview.extensions;

import javax.swing.JMenuBar;

import lorratec.extention.AbstractImageWindowExtension;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.slice.ImageSliceViewerActions;

import telvetro.om.image.dynamic.DynamicImageWindow;

/**
 * Image window extension that creates a dynamic image window as viewer.
 */
public class DynamicViewerExtension extends AbstractImageWindowExtension {

	/**
	 * Adds no actions, so the action set is left as the caller built it.
	 */
	public void addCardViewActions(ImageWindow imageWindow, ImageSliceViewerActions imageSliceViewerActions) {
		//do nothing: no additional actions
	}

	public void addCardViewMenu(ImageWindow imageWindow, JMenuBar imageSliceViewerMenuBar) {
		//do nothing: no additional menu
	}
	
	/**
	 * Identifier under which this extension is registered; other code may look it up by this exact
	 * string.
	 */
	public String getName() {
		return "CARDVIEW";
	}

	/**
	 * Each call creates a new DynamicImageWindow for the study, so viewers are never shared.
	 */
	public ImageSliceViewer createViewer(DisplayedStudy displayedStudy) {
		return new DynamicImageWindow(displayedStudy);
	}

}
