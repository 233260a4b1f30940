/*
 * Plugs two launch actions and a matching menu into an image window, identifying itself by the
 * name "PIEMEDICAL". addCardViewActions registers the actions on the viewer's action set.
 * addCardViewMenu builds a translated submenu whose items are added by key strings and attaches it
 * to the bar.
 */
package telvetro.cardview.extensions;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import lorratec.extention.AbstractImageWindowExtension;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.slice.ImageSliceViewerActions;
import lorratec.util.Language;

import telvetro.om.image.action.LaunchPieLVAAction;
import telvetro.om.image.action.LaunchPieQCAAction;

public final class PieMedicalToolsExtension extends AbstractImageWindowExtension {

    public PieMedicalToolsExtension() {
    }

    public void addCardViewActions(ImageWindow imageWindow, ImageSliceViewerActions imageSliceViewerActions) {
        imageSliceViewerActions.addAction(new LaunchPieQCAAction(imageWindow));
        imageSliceViewerActions.addAction(new LaunchPieLVAAction(imageWindow));
        // Runs after both additions so that enabled states are recomputed with the new actions
        // included.
        imageSliceViewerActions.reevaluateEnabledActions();
    }

    public void addCardViewMenu(ImageWindow imageWindow, JMenuBar imageSliceViewerMenuBar) {
        JMenu menuToAdd = new JMenu(Language.translate("Advanced Analysis Tools"));
        imageWindow.addActionMenuItem(menuToAdd, "LaunchPieQCA");
        imageWindow.addActionMenuItem(menuToAdd, "LaunchPieLVA");
        imageSliceViewerMenuBar.add(menuToAdd);
    }

    public String getName() {
        return "PIEMEDICAL";
    }
}
