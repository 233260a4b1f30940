/*
 * Sends the browser window to the back. Its default accelerator is F8 on macOS and F12 on other
 * systems, with no modifier key in either case.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class HideBrowserAction extends BorneGUIAction {

    public HideBrowserAction(BorneGUI bg) {
        super(bg, "HideBrowser", Language.translate("Hide browser"));
        if (thisLorratecApplication.isMacOsX()) {
            setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
        } else {
            setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        getBrowser().toBack();
    }
}
