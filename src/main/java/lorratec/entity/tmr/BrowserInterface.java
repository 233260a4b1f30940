/*
 * Declares the operations a document browser offers to the rest of the program: forwarding and
 * deleting DocMM documents, stepping a Viewer to the next or previous document, study or patient,
 * arranging windows, refreshing the GUI and title, updating report status with or without dialogs,
 * and opening documents from a list or an element id. It holds no state and sets no call order.
 * The report-status and open operations come as overloads whose shorter forms leave out trailing
 * flags.
 */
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

public interface BrowserInterface {

    boolean documentForward(DocMM oDocMM, JFrame oFrame);

    boolean documentDelete(DocMM oDocMM);

    /**
     * Each navigation call gets the target viewer and an element id; the six variants differ by
     * direction and by document, study or patient step.
     */
    void documentNextOpen(Viewer theViewer, String theElId);

    void documentPreviousOpen(Viewer theViewer, String theElId);

    void documentNextStudyOpen(Viewer theViewer, String theElId);

    void documentPreviousStudyOpen(Viewer theViewer, String theElId);

    void documentNextPatientOpen(Viewer theViewer, String theElId);

    void documentPreviousPatientOpen(Viewer theViewer, String theElId);

    void arrangeWindows();

    void updateGuiFromParameters();

    void setTitleValues(String thePatientName, String thePatientId, String thePatientBirthDate);

    /**
     * The silent flag is passed through to the implementation along with the labels and the parent
     * frame used by dialogs.
     */
    boolean doDocumentUpdateReportStatus(final int theReportStatus, final List<DocMM> theDocuments, JFrame theParent,
            final LabelList theLabels, boolean silent);

    /**
     * Adds the fromExitAndReport and updateComment flags to the overload above.
     */
    boolean doDocumentUpdateReportStatus(final int theReportStatus, final List<DocMM> theDocuments, JFrame theParent,
            final LabelList theLabels, boolean silent, boolean fromExitAndReport, boolean updateComment);

    /**
     * Non-interactive variant: comment, doctor and pathology information are passed in rather than
     * asked from the user.
     */
    boolean doDocumentUpdateReportStatus(final int theReportStatus, final List<DocMM> theDocuments,
            final String theComment, final ReportDoctor theDoctor, final PathologyInformation theInfo,
            final LabelList theLabels, boolean silent);

    boolean doDocumentTrySaveReportComment(List<DocMM> theDocuments, JFrame theParent);

    /**
     * Takes a document list plus display choices: an availability check, a hanging protocol, a
     * viewer type, a layout, per-window parameters and a DMManager.DocumentLoadedCallback.
     */
    void doDocumentOpen(List<DocMM> theDocuments,
            boolean checkDocumentAvailability, HangingProtocolData theHangingProtocolData,
            ViewerType theViewerType, String theLayout, DMManager.DocumentLoadedCallback callback,
            List<ImageWindowParam> windowParams, boolean viewerMustBeLastUserNavigated);

    /**
     * Same as the overload above without viewerMustBeLastUserNavigated.
     */
    void doDocumentOpen(List<DocMM> theDocuments,
            boolean checkDocumentAvailability, HangingProtocolData theHangingProtocolData,
            ViewerType theViewerType, String theLayout, DMManager.DocumentLoadedCallback callback,
            List<ImageWindowParam> windowParams);

    /**
     * Opens the document of an element id rather than a document list.
     */
    void doDocumentOpen(String theElId, boolean checkDocumentAvailability,
            HangingProtocolData theHangingProtocolData, ImageWindowParam theImageWindowParam,
            ViewerType theViewerType, String theLayout,
            DMManager.DocumentLoadedCallback callback, boolean viewerMustBeLastUserNavigated);

    /**
     * Same as the element-id overload above without viewerMustBeLastUserNavigated.
     */
    void doDocumentOpen(String theElId, boolean checkDocumentAvailability,
            HangingProtocolData theHangingProtocolData, ImageWindowParam theImageWindowParam,
            ViewerType theViewerType, String theLayout, DMManager.DocumentLoadedCallback callback);

    void doNetworkClose(boolean waitViewerDialog);

    void rebuildLocalDatabase(String scope);

}
