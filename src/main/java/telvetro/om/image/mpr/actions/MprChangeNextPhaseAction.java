/*
 * Phase action bound to the right arrow key that asks the MPR window for the next phase; the base
 * class then shows the 4D navigation actors of the last clicked slice.
 */
package telvetro.om.image.mpr.actions;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.util.Language;

import telvetro.om.image.mpr.MprImageWindow;

public class MprChangeNextPhaseAction extends MprChangePhaseAction{
    
    public MprChangeNextPhaseAction(MprImageWindow mprWindow) {
        super(mprWindow, "changeNextPhase", Language.translate("Change next phase"));
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
    }
    
    public void changePhaseAction() {
        getMprImageWindow().changePhase(true);
    }
    
}
