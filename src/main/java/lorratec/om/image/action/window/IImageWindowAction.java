/*
 * Declares the single accessor an action uses to reach the ImageWindow it works on.
 */
package lorratec.om.image.action.window;

import lorratec.om.image.ImageWindow;

public interface IImageWindowAction {
	
	ImageWindow getImageWindow();

}
