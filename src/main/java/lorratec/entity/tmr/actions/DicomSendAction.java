/*
 * Sends the selected documents in DICOM once the VIP access check passes. Unlike export, it is
 * offered only in the HE edition, and it still requires the dicomPermission property, which
 * defaults to false. It is enabled while the DICOM filter keeps at least one selected document.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;
import java.util.List;

import lorratec.db.DocMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class DicomSendAction extends BorneGUIAction {

    public DicomSendAction(final BorneGUI bg) {
        super(bg, "DicomSend", Language.translate("Send document(s) in DICOM") + " ...", "exportdcm_32.png");
    }

    @Override
    public void actionPerformed(final ActionEvent arg0) {
        recordAction(null);
        if (BorneGUIActions.checkVipAccess(getBrowser())) {
            getBrowser().doDocumentSendInDICOM();
        }
    }

    @Override
    public boolean isValid() {
        return tmr.isTmrHE() && thisLorratecApplication.getBooleanProperty("dicomPermission", false);
    }

    @Override
    public boolean isActionEnabled() {
        final List<DocMM> selectedDocMMs = getBrowser().getSelectedDocMMs();
        return (selectedDocMMs != null) && !BorneGUI.filterDicomObjects(selectedDocMMs).isEmpty();
    }

}
