/*
 * Starts the browser's local image import and is bound to F1 with no modifier by default. It is
 * offered only in HE mode, and only when neither importPermission nor importOldDialog is false;
 * each defaults to true.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class LocalImportAction extends BorneGUIAction {

    public LocalImportAction(BorneGUI bg) {
        super(bg, "localimport", Language.translate("Import new images") + " ...", Language.translate("Import"), "import-cd_32.png");

        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));

        setHelp(Language.translate("Import new images into TM-ReceptionHE"));
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        getBrowser().doLocalImport();
    }

    @Override
    public boolean isValid() {
        return (tmr.isTmrHE() && thisLorratecApplication.getBooleanProperty("importPermission", true) && thisLorratecApplication.getBooleanProperty("importOldDialog", true));
    }



}
