/*
 * Imports from a DICOM CD. It resolves a DICOMDIR path from the dicomDirPathCD property, asking
 * the user through DicomDirSelectionDialog when needed. It then builds a DicomDirBrowser whose
 * listener restores the browser cursor and either shows the loaded browser's dialog non-modally or
 * logs and reports the failure. Labels depend on tmr.isTmrGP(). The protected constructor lets
 * subclasses such as ModifyReadDicomCdAction supply their own labels with the same icon.
 */
package lorratec.entity.tmr.actions;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;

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

/**
 * Permet de lire les CDs et les DicomDirs
 */
public class ReadDicomCdAction extends BorneGUIAction {
    public final static String ID = "readdicomcd";
    
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
    public ReadDicomCdAction(BorneGUI bg) {
        super(bg, ID, 
                tmr.isTmrGP() ? Language.translate("Read CD") : Language.translate("Import DICOM CD / files") + " ...", // libelle du menu
                tmr.isTmrGP() ? Language.translate("CD") : Language.translate("DICOM CD"), // libelle de la toolbar
                "import-cd_32.png");
        // F1 is bound only when importOldDialog is explicitly false. With the default of true, no
        // accelerator is set.
        if (!thisLorratecApplication.getBooleanProperty("importOldDialog", true)) {
            setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
         }
    }    
    
    /**
     * Sets no accelerator, so subclasses built this way have none unless they set one.
     */
    protected ReadDicomCdAction(BorneGUI bg, String aName, String aLongName, String aShortName) {
        super(bg, aName, aLongName, aShortName, "import-cd_32.png");         
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        recordAction(null);  
        String dicomDirPathCD = thisLorratecApplication.getProperties("dicomDirPathCD");
        boolean forceChoosePath = false;
        if (this instanceof ModifyReadDicomCdAction) {
            forceChoosePath = true;
        }
        // Lancer la boite de selection de dicomdir 
        if ( (this instanceof ModifyReadDicomCdAction) || dicomDirPathCD==null || dicomDirPathCD.isEmpty() || !new File(dicomDirPathCD).exists()) {
            dicomDirPathCD = DicomDirSelectionDialog.choosePathCD(getBrowser(), dicomDirPathCD);
            // A null from the chooser means the user cancelled, and the action ends with nothing
            // loaded.
            if (dicomDirPathCD == null) {
                return;
            }
        }
        
        // File selection inside the DICOMDIR browser is allowed unless tmr.isTmrGP() holds.
        boolean allowFileSelection = !tmr.isTmrGP();
        
        new DicomDirBrowser(dicomDirPathCD, getBrowser(), allowFileSelection, new DicomDirBrowser.IStructureLoadedListener() {

			@Override
			public void onLoadFailed(Exception ex) {
				getBrowser().setDefaultCursor();
				// An interruption counts as a cancel: the cursor is restored, but nothing is
				// logged and no dialog is shown.
				if(ex instanceof InterruptedException) {
					return;
				}
				LOGGER.error("Load failed", ex);
				LorratecDialog.dialog(Language.translate("Error"), ex.getMessage(), Language.translate("OK"), null, getBrowser(), LorratecDialog.ICON_ERROR);
			}
			
			@Override
			public void onLoadFinished(DicomDirBrowser browser, DicomDirBrowserStructure structure) {
				getBrowser().setDefaultCursor();
				// The display is cast to Dialog, made non-modal, packed and then shown.
				Dialog f = (Dialog)browser.getDisplay();
				f.setModal(false);
				f.pack();
				f.setVisible(true);				
			}
		});        
    }

    @Override
    public boolean isValid() {
        // Valid on GP or HE installations, but only while importPermission is true (default true).
        return (tmr.isTmrGP() || tmr.isTmrHE()) && thisLorratecApplication.getBooleanProperty("importPermission", true); 
    }
}
