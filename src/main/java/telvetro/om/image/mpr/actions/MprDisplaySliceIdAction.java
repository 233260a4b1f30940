/*
 * Toggle for showing slice names in the MPR window. The flag is kept by the workspace, and each
 * change is followed by a redraw of the study so the names appear or vanish at once.
 */
package telvetro.om.image.mpr.actions;

import lorratec.util.Language;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;

public class MprDisplaySliceIdAction extends MprImageWindowActions.MprImageWindowToggleAction {
	public static final String ID = "displaySliceIdAction";
	public MprDisplaySliceIdAction(MprImageWindow miw) {
		super(miw, ID, Language.translate("Display slice name"));
	}

	public boolean getValue() {
		return getMprImageWindow().getWorkspace().isMprSliceIdVisible();
	}

	public void setValue(boolean newValue) {
		getMprImageWindow().getWorkspace().setMprSliceIdVissible(newValue);
		getMprImageWindow().redrawMyDicomStudy();
	}
}
