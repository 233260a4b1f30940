/*
 * Swing action that opens full report entry for the documents of its IDocumentProvider by handing
 * them to ReportHandler. Whether it is enabled depends on a header/footer property check, cached
 * in a static status shared by all instances. That status is reset to UNKNOWN when a session-open
 * event arrives from the client session event producer. The constructor registers through a
 * WeakEventListener, and cleanMemory removes that registration.
 */
package lorratec.fullReport.gui;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JFrame;

import lorratec.awt.actions.Action;
import lorratec.db.DocMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.ReportHandler;
import lorratec.entity.tmr.tmr;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSessionManager;
import lorratec.om.IDocumentProvider;
import lorratec.recorder.event.RecordedItemEvent;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class EnterFullReportAction extends Action implements IEventListener {
	
	/**
	 * The event producer holds this action only weakly through this wrapper; the same wrapper
	 * instance is given to both addEventListener and removeEventListener.
	 */
	private final WeakEventListener weakEventListener = new WeakEventListener(this);
	
	public static final String ACTION_ID = "fullreport"; //$NON-NLS-1$
	private final IDocumentProvider documentProvider;
	private final JFrame frame;

	private enum hFAvailStatus { UNKNOWN, AVAILABLE, NOT_AVAILABLE };
	/**
	 * Static, so one check result serves every instance; UNKNOWN makes the next isActionEnabled
	 * call re-read the header and footer properties.
	 */
	private static hFAvailStatus headerAndFooterAvailable = hFAvailStatus.UNKNOWN;

	
    /*************************************************************************************************/
    public EnterFullReportAction(IDocumentProvider documentProvider, JFrame frame) {
        super(ACTION_ID,
                Language.translate("Enter full report") + "...", "report_full.gif");
        setTooltip(Language.translate("Enter the full report for this study") + "...");
        this.documentProvider = documentProvider;
        this.frame = frame;
		// Registered so that opening a new session clears the cached header/footer status.
		ClientSessionManager.getEventProducer().addEventListener(weakEventListener);
    }
	@Override
	public void cleanMemory() {
		ClientSessionManager.getEventProducer().removeEventListener(weakEventListener);
	}

    /*************************************************************************************************/
    public String getToolbarButtonName() {
        return Language.translate("Full Report");
    }
	
    /*************************************************************************************************/
	public boolean isValid() {
		// Offered only on the tmr HE variant, when the reportPermission property is true (false if
		// absent) and a browser DM manager exists.
		return tmr.isTmrHE()	&& thisLorratecApplication
				.getBooleanProperty("reportPermission", false)	&& DMManager.getBrowserDMManager() != null;
	}
	
    /*************************************************************************************************/
	public boolean isActionEnabled() {
		List<DocMM> docMMs = documentProvider.getDocMMs();
		//Check if header and footer are available
		synchronized (headerAndFooterAvailable) {
			//TODO : this should be safe now with session opening that invalidates the constant
			if(headerAndFooterAvailable == hFAvailStatus.UNKNOWN) {
				// Runs only while the status is UNKNOWN. Each null or empty property is added to
				// the message, e.g. both missing gives "[fullReportHeader] + [fullReportFooter]".
				// That message is logged, and the status stays NOT_AVAILABLE until the next
				// session opens.
				String header = thisLorratecApplication.getProperties("fullReportHeader");
				String footer = thisLorratecApplication.getProperties("fullReportFooter");
				String errorMessage =""; 
				if(header == null || header.isEmpty())
					errorMessage = errorMessage.concat("[fullReportHeader]");
				if(footer == null || footer.isEmpty())
					errorMessage = errorMessage.concat((errorMessage.isEmpty())?"":" + ").concat("[fullReportFooter]");
				if(errorMessage.isEmpty())
					headerAndFooterAvailable = hFAvailStatus.AVAILABLE;
				else { 
					System_Out_Display.addSaveError("EnterFullReportAction: disabled because some user variables are missing " + errorMessage);
					headerAndFooterAvailable = hFAvailStatus.NOT_AVAILABLE;
				}
			}
		}
		// Enabled only if header and footer are available, a session is open, at least one
		// document is provided and the base Action is enabled.
		return headerAndFooterAvailable == hFAvailStatus.AVAILABLE	&& ClientSessionManager.getCurrentSession() != null 
				&& docMMs.isEmpty() == false	&& docMMs != null && docMMs.isEmpty() == false && super.isActionEnabled();
	}
	
	/*************************************************************************************************/
	public void actionPerformed(ActionEvent e) {
		//Call the metric recorder
		List<Extension> extensions = ExtensionManager.getExtension("tm-metrics.recorder");
	    // Each metrics recorder extension is notified. A Throwable from one is logged and stops
	    // neither the others nor the report entry.
	    for(Extension ext : extensions) {
			try {
				ext.execute(new RecordedItemEvent("Action FR", "Full Report"));
			}
			catch (Throwable t) {
				System_Out_Display.addSaveError(t);
			}
	    }
		
		List docMMs = this.documentProvider.getDocMMs();
		// The reference frame is cast to BorneGUI, so it has to be one or a ClassCastException is
		// thrown.
		ReportHandler.doDocumentEnterFullReport(docMMs, this.frame, null, true, (BorneGUI)thisLorratecApplication.getReferenceFrame());
		System_Out_Display.addSaveMsg("EnterFullReportAction.actionPerformed (" + docMMs + ")");
	}
	@Override
	public void eventReceived(Event event) {
		synchronized (headerAndFooterAvailable) {
			// Only a SessionOpenEvent resets the status; other events are ignored.
			if(event instanceof ClientSessionManager.SessionOpenEvent)
				headerAndFooterAvailable = hFAvailStatus.UNKNOWN;
		}
	}
	@Override
	public boolean isUsingNewGenerationIcon() {
		return true;
	}
	
	//TODO : return from properties
	@Override
	public boolean shouldHighlightConcernedViewer() {
		return true;
	}
}
