/*
 * Imports DICOM files. The chooser always opens, seeded with the dicomDirPath property, and a null
 * choice cancels. The chosen path is loaded by a DicomDirBrowser whose listener restores the
 * cursor. It then either shows the browser's dialog non-modally or logs and reports the error,
 * treating an interruption as a silent cancel.
 */
package lorratec.entity.tmr.actions;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.slf4j.Logger;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

import telvetro.entity.tmr.DicomDirBrowser;
import telvetro.entity.tmr.DicomDirBrowserStructure;
import telvetro.entity.tmr.DicomDirSelectionDialog;

public class ReadDicomFileAction extends BorneGUIAction {
	
    public final static String ID = "readdicomfile";
    
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
    public ReadDicomFileAction(BorneGUI bg) {
        super(bg, ID, 
                tmr.isTmrGP() ? Language.translate("Read files") : Language.translate("Import DICOM CD / files") + " ...",  // libelle du menu
           				Language.translate("DICOM File"), // libelle de la toolbar
                "import-cd_32.png");
        // Accelerators exist only when importOldDialog is false: F2 when tmr.isTmrGP() holds,
        // otherwise F1, the same key ReadDicomCdAction binds in that mode.
        if (!thisLorratecApplication.getBooleanProperty("importOldDialog", true)) {
            if (tmr.isTmrGP()) {
                setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
            } else {
                setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
            }
        }
     } 
    
    @Override
    public void actionPerformed(ActionEvent e) {
        recordAction(null);  
        String path = null;
        String dicomDirPath = thisLorratecApplication.getProperties("dicomDirPath");
        // Lancer la boite de selection de dicomdir 
        path = DicomDirSelectionDialog.choosePathFile(getBrowser(), dicomDirPath);
        if (path == null) {
            return;
        }

        // File selection inside the browser is allowed unless tmr.isTmrGP() holds.
        boolean allowFileSelection = !tmr.isTmrGP();
        
        new DicomDirBrowser(path, getBrowser(), allowFileSelection, new DicomDirBrowser.IStructureLoadedListener() {
			
			@Override
			public void onLoadFinished(DicomDirBrowser browser, DicomDirBrowserStructure structure) {
				getBrowser().setDefaultCursor();
				// The display is cast to Dialog, made non-modal, packed and shown.
				Dialog f = (Dialog)browser.getDisplay();
				f.setModal(false);
				f.pack();
				f.setVisible(true);
			}
			
			@Override
			public void onLoadFailed(Exception ex) {
				getBrowser().setDefaultCursor();
				// An interruption counts as a cancel: cursor restored, with no log entry and no
				// dialog.
				if(ex instanceof InterruptedException) {
					return;
				}
				LOGGER.error("Load failed", ex);
				LorratecDialog.dialog(Language.translate("Error"), ex.getMessage(), Language.translate("OK"), null, getBrowser(), LorratecDialog.ICON_ERROR);
				
			}
		});        
    }

    @Override
    public boolean isValid() {
        // Valid on GP or HE installations while importPermission is true (default true).
        return (tmr.isTmrGP() || tmr.isTmrHE()) && thisLorratecApplication.getBooleanProperty("importPermission", true); 
    }

}
