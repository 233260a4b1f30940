/*
 * Developer action that extracts RT series information from the browser's selected documents on a
 * SwingWorker thread and shows the result in an information window. It is offered only in the HE
 * or GP variants with dev mode on, and it is enabled whenever the selection is non-null and
 * non-empty.
 */
package lorratec.entity.tmr.actions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.SwingWorker;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.RtDicomInformationWindow;
import lorratec.om.image.layer.rt.serieretriever.RTSeriesRetriever;
import lorratec.om.image.layer.rt.serieretriever.RtDicomInfo;
import lorratec.util.Language;

/**
 * Action that analyzes the selected DocMMs to extract RT Series information, and displays the
 * extracted information in a window.
 */
public class AnalyzeRtSeriesBrowserAction extends BorneGUIAction {


	private static final long serialVersionUID = 6631895118600216850L;
	public static final String ID = "RtAnalysis";
	private final static Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_RT);

	/** Creates a new instance of AnalyzeRtSeriesBrowserAction */
	public AnalyzeRtSeriesBrowserAction(BorneGUI bg) {
		super(bg,ID,Language.translate("Analyze RT series"),"dicom-info_32.png");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Held in a final local so that the anonymous worker below can read it.
		final List<DocMM> selectedDocs = this.getBrowser().getSelectedDocMMs();

		// An empty selection returns here, before any worker is created or started.
		if (selectedDocs.size() < 1)
			return ;


		SwingWorker<Object, Object> workerThread = new SwingWorker<Object, Object>() {
			@Override
			protected Object doInBackground() throws Exception {
				new RTSeriesRetriever(browser);
				// The analysis runs in doInBackground, off the Swing event thread, so the browser
				// stays responsive while the selected documents are processed.
				RtDicomInfo dicomInfo = RTSeriesRetriever.analyzeRtFiles(selectedDocs, browser);

				RtDicomInformationWindow win = new RtDicomInformationWindow(dicomInfo);
				win.setVisible(true);
				return null;
			}
		};

		workerThread.execute();
	}

	@Override
	public boolean isValid() {
		return (tmr.isTmrHE() || tmr.isTmrGP()) &&
				thisLorratecApplication.isDevModeEnabled();
	}

	@Override
	public boolean isActionEnabled() {
		boolean enabled = super.isValid();
		List<DocMM> selectedDocs = this.getBrowser().getSelectedDocMMs();
		// Only the selection decides the result: a null or empty list disables the action.
		enabled = selectedDocs != null && selectedDocs.size() > 0;
		return enabled;
	}
}
