package telvetro.entity.tmr;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.actions.BorneGUIAction;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

import telvetro.entity.tmr.dicomheaderexport.DicomHeaderExportGUI;

/**
 * An action used to export the headers of DICOM files to CSV or XML.
 */
public class DicomHeaderExportAction extends BorneGUIAction {

    private static final String ACTION_ID = "DicomHeaderExport";
    private final static String ACTION_NAME = Language.translate("Export Dicom headers to file");
    private static final String ICON_NAME = "dicom-send_32.png";

    /**
     * Creates a new <code>DicomHeaderExportAction</code> object.
     */
    public DicomHeaderExportAction(BorneGUI browser) {
        // The display name is translated once, when the class loads.
        super(browser, ACTION_ID, ACTION_NAME, ICON_NAME);
    }

    /**
     * Invoked when an action occurs.
     */
     public void actionPerformed(ActionEvent event) {
        // The browser serves both as the owner and as the data source of the dialog; the false
        // flag is passed as shown.
        DicomHeaderExportGUI window = new DicomHeaderExportGUI(DicomHeaderExportGUI.WINDOW_TITLE,
                DicomHeaderExportGUI.DIALOG_TEXT, browser, false, browser);
        LorratecDialog dialog = window.getView();
        dialog.show();
    }

}
