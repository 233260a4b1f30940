/*
 * Moves the image window on to its next filter, and is offered only when mammo is enabled.
 */
package lorratec.om.image.action.window.impl.mammo;

import java.awt.event.ActionEvent;

import lorratec.generic.Capabilities;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.window.impl.ImageWindowAction;
import lorratec.util.Language;

public class NextFilteringAction extends ImageWindowAction {

	public NextFilteringAction(final ImageWindow _iw) {
		super(_iw, "NextFiltering", Language.translate("Scroll Filterings"), "filtering_preset.png");
	}
	
	public void actionPerformed(ActionEvent e) {
		getImageWindow().applyNextFilter();
	}
	
	@Override
	public boolean isValid() {
		// Validity depends only on the application's mammo capability, not on the window's state.
		return Capabilities.isMammo();  
	}
}
