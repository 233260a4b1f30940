/*
 * One orthogonal/MPR viewer action per OrthoWindowLayout. The layout supplies the id suffix,
 * label, icon and submenu name, and its id is passed to the window to open the viewer. Validity
 * needs the HE or GP edition, a volumic study and a layout that accepts the displayed studies.
 * Enabling waits for decompression.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.ActionGroupItem;
import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.OrthoWindowLayout;

public class NewOrthoViewerAction extends ImageWindowAction implements ActionGroupItem {

	private final OrthoWindowLayout layout;

	public NewOrthoViewerAction(ImageWindow iw, OrthoWindowLayout layout) {
		// The "NewOrthoViewer__" prefix keeps these ids apart from the default action's plain
		// "NewOrthoViewer".
		super(iw, "NewOrthoViewer__" + layout.getId(), layout.getName(), layout.getIconFileName());
		this.layout = layout;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		getImageWindow().doDisplayNewOrthoViewer(layout.getId());
	}

	@Override
	public boolean isValid() {
		// All three checks must pass; a non-volumic study hides every layout regardless of
		// edition.
		return (tmr.isTmrHE() || tmr.isTmrGP() )
				&& !getImageWindow().getDicomStudy().isNotVolumicStudy()
				&& layout.isValid(getImageWindow().getDisplayedStudies());
	}

	@Override
	public boolean isActionEnabled() {
		return getImageWindow().isDecompressionFinished();
	}

	@Override
	public String getSubmenuItemName() {
		// Submenu entries are labelled with the layout name.
		return layout.getName();
	}

	@Override
	public boolean addSeparatorAfter() {
		// Items of the group are listed without separators.
		return false;
	}

	@Override
	public boolean addSeparatorBefore() {
		return false;
	}

	@Override
	public boolean isUsingNewGenerationIcon() {
		return true;
	}


}
