/*
 * Phase action bound to the left arrow key that asks the MPR window for the previous phase; the
 * base class then shows the 4D navigation actors of the last clicked slice.
 */
package telvetro.om.image.mpr.actions;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.util.Language;

import telvetro.om.image.mpr.MprImageWindow;

public class MprChangePreviousPhaseAction extends MprChangePhaseAction{
    
    public MprChangePreviousPhaseAction(MprImageWindow mprWindow) {
        super(mprWindow, "changePreviousPhase", Language.translate("Change previous phase"));
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
    }

    public void changePhaseAction() {
        getMprImageWindow().changePhase(false);
    }
    
}
