/*
 * Fetches the serialized annotation XML for one measure on a background thread and shows it in the
 * plain-text preview window of SearchTdbClient. It builds a SemanticAnnotation URI from the
 * measure id and sends a GetAnnotationSerializedDataTextMessage through the browser DMManager's
 * connection. If the send fails with a socket or RMI error, it restarts that connection and tries
 * once more. It then pretty-prints the reply, unless the reply is an ErrorMessage, in which case
 * the error text is shown.
 */
package lorratec.measure.tmr.management.actions;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;

import java.awt.event.ActionEvent;
import java.net.SocketException;
import java.rmi.RemoteException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;

import lorratec.awt.actions.Action;
import lorratec.entity.tmr.DMManager;
import lorratec.measure.message.GetAnnotationSerializedDataTextMessage;
import lorratec.measure.tmr.MeasureManager;
import lorratec.measure.tmr.management.controller.SearchTdbClient;
import lorratec.measure.tmr.management.model.MeasureModel;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;

public class ShowAnnotationXmlAction extends Action {

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);
	private static final long serialVersionUID = 7516556263895631214L;

	/** The ID of the action */
	public static final String ID = "ShowAnnotationXml";
	/**
	 * May be null, either when given directly or when derived from a null MeasureModel;
	 * actionPerformed then treats the id as empty and shows an error dialog instead of sending
	 * anything.
	 */
	private MeasureDataModel measureDataModel;
    /**
     * Constructs a new ShowAnnotationXmlAction.
     */
    private ShowAnnotationXmlAction()
    {
        super(ID, Language.translate("Show annotation XML"));
    }

    /**
     * Constructs a new ShowAnnotationXmlAction.
     */
    public ShowAnnotationXmlAction(MeasureDataModel measureDataModel)
    {
        this();
        this.measureDataModel = measureDataModel;
    }

    public ShowAnnotationXmlAction(MeasureModel measureModel)
    {
        this();
        this.measureDataModel = measureModel != null ? measureModel.getMeasureDataModel() : null;
    }
    
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
	public void actionPerformed(ActionEvent actionEvent)
    {
    	// The request and the XML formatting run on a new thread, so the action returns at once
    	// and the caller's thread is not held up by the server round trip.
    	Thread thread = new Thread(new Runnable() {
    		
			@Override
			public void run() {
				String measureId = measureDataModel != null ? measureDataModel.getMeasureId() : "";
				if (measureId.isEmpty()) {
					LorratecDialog.errorDialog(MeasureManager.getInstance().getMeasureMainFrame(), Language.translate("Error"), Language.translate("Annotation XML not retrievable due to missing measure identifier."));
				}
				else {
					SemanticAnnotation semanticAnnotation = new SemanticAnnotation();
					semanticAnnotation.buildUri(measureId);
		        	
					// The preview window is prepared before the request, so the success path and
					// the failure path can both fill it through setPlainTextContent.
					SearchTdbClient.getInstance().preparePlainTextPreviewWindow(Language.translate("Annotation XML"));
					try {
						
						GetAnnotationSerializedDataTextMessage msg = new GetAnnotationSerializedDataTextMessage(semanticAnnotation.getUri(), true);
	                    
						Message drm = null;
						// Only SocketException and RemoteException lead to the single retry. The
						// second send is outside this inner try, so a repeated failure reaches the
						// outer catch.
						boolean retrySendMessage = false;
	                    try {
	                    	drm = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
	                    }
	                    catch (SocketException | RemoteException exc) {
	                    	retrySendMessage = true;
	                    }
	                    if (retrySendMessage) {
	                    	LOGGER.warn("Something went wrong while sending GetAnnotationSerializedDataTextMessage to the server. A new attempt is starting...");
	                    	DMManager.getBrowserDMManager().restartMomo();
	                    	drm = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
	                    }
	                    
	                    // Check if the result is an error message or the result itself
	                    String plainTextContent;
	                    // The reply's first element is either an ErrorMessage, whose text is shown
	                    // as it is, or the XML string, which is reformatted with an indent of 4.
	                    if (drm.first() instanceof ErrorMessage) {
	                    	plainTextContent = ((ErrorMessage) drm.first()).getMessage();
	                    }
	                    else {
	                    	plainTextContent = StringUtilities.buildPrettyXml((String) drm.first(), 4);
	                    }
	
	                    SearchTdbClient.getInstance().setPlainTextContent(plainTextContent);
					}
					catch (final Exception e1) {
						LOGGER.error("Unable to retrieve annotation serialized data text", e1);
						// Any failure, including a failed retry or an unexpected reply type, puts
						// the full stack trace in the preview window in place of the XML.
						SearchTdbClient.getInstance().setPlainTextContent(ExceptionUtils.getStackTrace(e1));
					}
				}			
			}
		});
    	thread.start();
	}
}
