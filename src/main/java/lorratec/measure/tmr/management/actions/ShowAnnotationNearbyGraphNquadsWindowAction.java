/*
 * Fetches from the server, on a separate thread, the graph around a measure's annotation in
 * N-Quads form and shows it in the search client's plain-text preview window. The constructors
 * keep the data model the same way as the copy-URI action, and actionPerformed only starts the
 * thread. The request names two URIs: the annotation URI built from the measure identifier and a
 * companion URI derived from it. A socket or remote failure on the first send restarts the server
 * connection and sends once more. Any later failure writes its stack trace into the preview window
 * in place of the graph.
 */
package lorratec.measure.tmr.management.actions;

import com.lorratec.annotation.repository.converter.annotation.measuredatamodel.SemiaAnnotationConverter;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;

import java.awt.event.ActionEvent;
import java.net.SocketException;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.Arrays;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;

import lorratec.awt.actions.Action;
import lorratec.entity.tmr.DMManager;
import lorratec.measure.message.GetUriListNearbyGraphMessage;
import lorratec.measure.tmr.MeasureManager;
import lorratec.measure.tmr.management.controller.SearchTdbClient;
import lorratec.measure.tmr.management.model.MeasureModel;
import lorratec.net.Message;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * <b>Class description</b>: An action to retrieve and show the nearby graph for an Annotation.<br>
 */
public class ShowAnnotationNearbyGraphNquadsWindowAction extends Action {
    
    /**
     * Logger for the class.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);
    
    /**
     * ID of the action.
     */
    public static final String ID = "ShowAnnotationNearbyGraphNquads";
    
    /**
     * Related data model.
     */
    private MeasureDataModel measureDataModel;

    /**
     * Private constructor.
     */
    private ShowAnnotationNearbyGraphNquadsWindowAction() {
        super(ID, Language.translate("Show annotation nearby graph"));
    }

    /**
     * Constructor.
     */
    public ShowAnnotationNearbyGraphNquadsWindowAction(MeasureDataModel measureDataModel) {
        this();
        this.measureDataModel = measureDataModel;
    }

    /**
     * Constructor.
     */
    public ShowAnnotationNearbyGraphNquadsWindowAction(MeasureModel measureModel) {
        this();
        this.measureDataModel = (measureModel != null) ? measureModel.getMeasureDataModel() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // The server round trip runs on a new thread, so actionPerformed returns at once and the
        // caller is not held up by the request.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String measureId = (measureDataModel != null) ? measureDataModel.getMeasureId() : "";
                // Without a data model or identifier no window is prepared and no message is sent;
                // only an error dialog appears.
                if (measureId.isEmpty()) {
                    LorratecDialog.errorDialog(MeasureManager.getInstance().getMeasureMainFrame(), Language.translate("Error"), Language.translate("Nearby graph not retrievable due to missing measure identifier."));
                } else {
                    SemanticAnnotation semanticAnnotation = new SemanticAnnotation();
                    semanticAnnotation.buildUri(measureId);
                    // The preview window is prepared before the request, so both the answer and a
                    // failure's stack trace have a window to fill.
                    SearchTdbClient.getInstance().preparePlainTextPreviewWindow(Language.translate("Annotation nearby graph"));
                    try {
                        // Relativizing against the base URI keeps only the part after the base;
                        // appending the Semia component and resolving it against the base again
                        // yields the companion URI under the same base.
                        String originalId = SemanticAnnotation.getBaseURI().relativize(semanticAnnotation.getUri()).toString();
                        URI semiaUri = SemanticAnnotation.getBaseURI().resolve(originalId + SemiaAnnotationConverter.SEMIA_URI_COMPONENT);
                        GetUriListNearbyGraphMessage msg = new GetUriListNearbyGraphMessage(Arrays.asList(semanticAnnotation.getUri(), semiaUri), "N-Quads", true);
                        Message answer = null;
                        boolean retrySendMessage = false;
                        try {
                            // Only SocketException and RemoteException mark the send for a retry;
                            // other exceptions go straight to the outer catch.
                            answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
                        } catch (SocketException | RemoteException e) {
                            retrySendMessage = true;
                        }
                        if (retrySendMessage) {
                            LOGGER.warn("Something went wrong while sending GetUriListNearbyGraphMessage to the server. A new attempt is starting...");
                            // The connection is restarted before the single retry; if the retry
                            // also throws, the outer catch handles it.
                            DMManager.getBrowserDMManager().restartMomo();
                            answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
                        }
                        // The first element of the answer is used as the N-Quads text, cast to
                        // String before it is shown.
                        Object uriListNearbyGraph = answer.first();
                        SearchTdbClient.getInstance().setPlainTextContent((String) uriListNearbyGraph);
                    } catch (Exception e) {
                        // The error is logged, and the full stack trace becomes the preview
                        // content, so the window reports the failure.
                        LOGGER.error("Unable to retrieve nearby graph", e);
                        SearchTdbClient.getInstance().setPlainTextContent(ExceptionUtils.getStackTrace(e));
                    }
                }
            }
        });
        thread.start();
    }

}
