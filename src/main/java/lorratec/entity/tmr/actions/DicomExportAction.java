/*
 * Exports the selected documents in DICOM, but only after the VIP access check passes. It is
 * offered in the HE or GP editions when the dicomPermission property is true, which defaults to
 * false. It is enabled only while at least one selected document survives the DICOM filter.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;
import java.util.List;

import lorratec.db.DocMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class DicomExportAction extends BorneGUIAction {

    public DicomExportAction(final BorneGUI bg) {
        super(bg, "DicomExport", Language.translate("Export document(s) in DICOM") + " ...", "exportdcm_32.png");
    }

    @Override
    public void actionPerformed(final ActionEvent arg0) {
        recordAction(null);
        if (BorneGUIActions.checkVipAccess(getBrowser())) {
            getBrowser().doDocumentExportInDICOM();
        }
    }

    @Override
    public boolean isValid() {
        return (tmr.isTmrHE() || tmr.isTmrGP())
                && thisLorratecApplication.getBooleanProperty("dicomPermission", false);
    }

    @Override
    public boolean isActionEnabled() {
        final List<DocMM> selectedDocMMs = getBrowser().getSelectedDocMMs();
        return (selectedDocMMs != null) && !BorneGUI.filterDicomObjects(selectedDocMMs).isEmpty();
    }

    @Override
    public String getToolbarButtonName() {
        return Language.translate("DICOM export");
    }

}
