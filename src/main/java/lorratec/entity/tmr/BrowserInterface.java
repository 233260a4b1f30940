package lorratec.entity.tmr;

import java.util.List;

import javax.swing.JFrame;

import lorratec.db.DocMM;
import lorratec.db.ReportDoctor;
import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.viewer.ViewerType;
import lorratec.om.label.LabelList;
import lorratec.om.pathology.PathologyInformation;

/**
 * Browser operations the table and viewer code call without depending on a concrete browser.
 * Overloads that drop the trailing flags differ only by that missing argument.
 */
public interface BrowserInterface {

    boolean documentForward(DocMM oDocMM, JFrame oFrame);

    boolean documentDelete(DocMM oDocMM);

    void documentNextOpen(Viewer theViewer, String theHangingProtocol);

    void documentPreviousOpen(Viewer theViewer, String theHangingProtocol);

    void documentNextStudyOpen(Viewer theViewer, String theHangingProtocol);

    void documentPreviousStudyOpen(Viewer theViewer, String theHangingProtocol);

    void documentNextPatientOpen(Viewer theViewer, String theHangingProtocol);

    void documentPreviousPatientOpen(Viewer theViewer, String theHangingProtocol);

    void arrangeWindows();

    void updateGuiFromParameters();

    void setTitleValues(String thePatientName, String thePatientId, String thePatientBirthDate);

    /**
     * Applies theReportStatus to every document in theDocuments and returns whether the update
     * went through. theParent is the owner window for any dialog shown.
     */
    boolean doDocumentUpdateReportStatus(final int theReportStatus, final List<DocMM> theDocuments, JFrame theParent,
            final LabelList theLabels, boolean askForiFarCode);

    boolean doDocumentUpdateReportStatus(final int theReportStatus, final List<DocMM> theDocuments, JFrame theParent,
            final LabelList theLabels, boolean askForDoctor, boolean askForiFarCode, boolean signSelling);

    /**
     * Non-interactive variant: value, doctor and pathology information are passed in rather than
     * asked from the user.
     */
    boolean doDocumentUpdateReportStatus(final int theReportStatus, final List<DocMM> theDocuments,
            final String theValue, final ReportDoctor theDoctor, final PathologyInformation theInfo,
            final LabelList theLabels, boolean askForiFarCode);

    boolean doDocumentTrySaveReportComment(List<DocMM> theDocuments, JFrame theParent);

    /**
     * Opens theDocuments in a viewer of theViewerType. The callback is notified once loading
     * finishes, and windowParams gives per-window image settings.
     */
    void doDocumentOpen(List<DocMM> theDocuments,
            boolean checkDocumentAvailability, HangingProtocolData theHangingProtocolData,
            ViewerType theViewerType, String theImageSopculture, DMManager.DocumentLoadedCallback callback,
            List<ImageWindowParam> windowParams, boolean showProgressDialog);

    void doDocumentOpen(List<DocMM> theDocuments,
            boolean checkDocumentAvailability, HangingProtocolData theHangingProtocolData,
            ViewerType theViewerType, String theImageSopculture, DMManager.DocumentLoadedCallback callback,
            List<ImageWindowParam> windowParams);

    /**
     * Opens documents identified by an AE title rather than by a document list.
     */
    void doDocumentOpen(String theAeTitle, boolean checkDocumentAvailability,
            HangingProtocolData theHangingProtocolData, ImageWindowParam theImageWindowParam,
            ViewerType theViewerType, String theImageSopculture,
            DMManager.DocumentLoadedCallback callback, boolean showProgressDialog);

    void doDocumentOpen(String theAeTitle, boolean checkDocumentAvailability,
            HangingProtocolData theHangingProtocolData, ImageWindowParam theImageWindowParam,
            ViewerType theViewerType, String theImageSopculture, DMManager.DocumentLoadedCallback callback);

    void doNetworkClose(boolean waitViewerDialog);

    void rebuildLocalDatabase(String scope);

}
