/*
 * Builds a group with one MoveToScreenAction for each screen that ScreenUtilities reports. Each
 * action is tied to the given study viewer and to its own zero-based screen index.
 */
package lorratec.om.image.action.study.group;

import lorratec.awt.ScreenUtilities;
import lorratec.awt.actions.ActionGroup;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.action.study.MoveToScreenAction;
import lorratec.util.Language;

public class MoveToScreenActionGroup extends ActionGroup{
	public MoveToScreenActionGroup(DicomStudyViewer iw) {
		super("MoveToScreen", null, Language.translate("Move window to a given screen"), iw);
		for(int i = 0; i < ScreenUtilities.getNumberOfScreen(); i++) {
			addAction(new MoveToScreenAction(iw, i));
		}
	}

}
