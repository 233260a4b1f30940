/*
 * Starts an external program as a separate process, passing it the canonical path of msg.log in
 * the SysInfo folder. Both locations come from the localExternalLogToolPath and localSysInfoPath
 * properties. The action is bound to Ctrl+Shift+F4 and kept out of the toolbar.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.BorneGUI;
import lorratec.util.Language;
import lorratec.util.thisLorratecApplicationCommon;

/**
 * Launch an external log tool, link to the SysInfo folder.
 * 
 * Required properties: localExternalLogToolPath and localSysInfoPath.
 */
public class DisplayExternalLogToolAction extends BorneGUIAction {
    private static final long serialVersionUID = 1L;

    public DisplayExternalLogToolAction(final BorneGUI bg) {
        super(bg, "showLogTool", Language.translate("Show external log tool"));
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK));
    }

    /**
     * Launches external log tool, with SysInfo folder link. Note: uses msg.log.
     */
    @Override
    public void actionPerformed(final ActionEvent arg0) {
        try {
            // The log path is built with a backslash separator and made canonical before it is
            // passed as the only argument. A failure to resolve the path or to start the process
            // is only logged.
            new ProcessBuilder(thisLorratecApplicationCommon.getProperties("localExternalLogToolPath"), new File(
                    thisLorratecApplicationCommon.getProperties("localSysInfoPath") + "\\msg.log").getCanonicalPath())
                    .start();
        } catch (final IOException e) {
            BorneGUIActions.LOGGER.error("Problem while opening external log tool", e);
        }
    }

    @Override
    public boolean isToolbarable() {
        return false;
    }
}
