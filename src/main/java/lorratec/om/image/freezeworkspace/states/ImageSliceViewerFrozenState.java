/*
 * Holds a snapshot of a 2D image viewer and rebuilds it: the documents it showed with their
 * display parameters, the synchronised patient position, a stack inversion flag and the last
 * activation time. restoreFrozenState asks the BorneGUI reference browser to reopen the documents,
 * as a fusion when there are several or as a plain open when there is one, and passes itself as
 * the callback. The browser then calls onViewerOpened and onDocumentLoaded with the resulting
 * viewers. Both methods reapply the stored parameters on the Swing event thread. For fusions, a
 * listener also applies them again once the fusion finishes. Documents are copied when added and
 * are later matched by id, ignoring case.
 */
package lorratec.om.image.freezeworkspace.states;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.measure.tmr.MeasureManager;
import lorratec.om.Viewer;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.PatientPosition3D;

public class ImageSliceViewerFrozenState implements FrozenStateRestorable, DMManager.DocumentLoadedCallback {

	private static final Logger               LOGGER	      = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_FREEZE_WORKSPACE);
	/**
	 * Insertion-ordered map, created as a LinkedHashMap in the constructor and keyed by copies of
	 * the documents. Its order decides which document is opened alone and how elements and
	 * parameters line up for a fusion.
	 */
	protected Map<DocMM, ImageWindowParam>    docsWithParams;
	protected ViewerType                      viewerType;
	protected PatientPosition3D               synchroPatientPosition3D;
	/**
	 * Set only through setImageStackInverted; when true, onDocumentLoaded inverts the stack of
	 * viewers that are ImageWindows.
	 */
	protected boolean                         isImageStackInversed = false;
	/**
	 * Becomes true once fusionListener has seen a FusionFinishedEvent.
	 */
	protected boolean                         isFusionInitialized  = false;
	protected long                            lastActivationDate;

	/**
	 * Added to each opened viewer when more than one document is stored; on a fusion-finished
	 * event it reapplies the per-document parameters to the viewer that raised it.
	 */
	private IEventListener                    fusionListener       = new IEventListener() {
                                                                   
                                                                       @Override
                                                                       public void eventReceived(Event event) {
                                                                           if (event instanceof ImageSliceViewer.FusionFinishedEvent) {
                                                                               isFusionInitialized = true;
                                                                               ImageSliceViewer isv = ((ImageSliceViewer.FusionFinishedEvent) event).getSource();
                                                                               updateParameters(isv);
                                                                           }
                                                                   
                                                                       }
                                                                   
	                                                               };

	/**
	 * Rejects a null or empty map. Each entry goes through addDocMMs into a fresh LinkedHashMap,
	 * so keys are new DocMM instances kept in the caller's iteration order. The viewer type is
	 * fixed to VIEWER_2D.
	 */
	public ImageSliceViewerFrozenState(Map<DocMM, ImageWindowParam> docsWithParams, PatientPosition3D patientPosition3D, long lastActivation) {
		if (docsWithParams == null || docsWithParams.isEmpty()) {
			throw new IllegalArgumentException("The provided list of docs cannot be null or empty");
		}
		this.docsWithParams = new LinkedHashMap<DocMM, ImageWindowParam>();
		setViewerType(ViewerType.VIEWER_2D);
		setSynchroPatientPosition3D(patientPosition3D);
		setLastActivationDate(lastActivation);
		for (DocMM doc : docsWithParams.keySet()) {
			addDocMMs(doc, docsWithParams.get(doc));
		}
	}

	/**
	 * Scans the keys linearly and compares ids ignoring case, so a query whose id differs only in
	 * letter case still matches. If several keys share such an id, the first one inserted wins;
	 * null is returned when none matches.
	 */
	public ImageWindowParam getImageWindowParam(DocMM doc) {
		for (DocMM docMM : docsWithParams.keySet()) {
			if (docMM.getId().equalsIgnoreCase(doc.getId())) {
				return docsWithParams.get(docMM);
			}
		}
		return null;
	}

	/**
	 * Stores a new DocMM built from the argument, never the caller's instance; the parameter value
	 * may be null.
	 */
	public void addDocMMs(DocMM doc, ImageWindowParam iwp) {
		DocMM docCopy = new DocMM(doc);
		docsWithParams.put(docCopy, iwp);
	}

	public void setViewerType(ViewerType viewerType) {
		this.viewerType = viewerType;
	}

	public void setSynchroPatientPosition3D(PatientPosition3D patientPosition3D) {
		this.synchroPatientPosition3D = patientPosition3D;
	}

	public void setImageStackInverted(boolean isImageStackInverted) {
		this.isImageStackInversed = isImageStackInverted;
	}

	public void setLastActivationDate(long timestamp) {
		this.lastActivationDate = timestamp;
	}

	@Override
	public void restoreFrozenState() {
		LOGGER.info("Restoring frozen state" + this.getName() + "\n" + this.dumpState());
		// With any other browser nothing is reopened, so neither callback will ever run for this
		// state.
		if (ViewerManager.getReferenceBrowser() instanceof BorneGUI) {
			Vector<ElMM> elmms = new Vector<ElMM>();
			Vector<DocMM> docmms = new Vector<DocMM>();
			for (DocMM doc : docsWithParams.keySet()) {
				// Null keys are skipped; elmms and docmms are filled together so their indexes
				// stay aligned.
				if (doc != null) {
					elmms.add((ElMM) doc.getFirstElement());
					docmms.add(doc);
				}
			}
			// More than one element means a fusion. iwps is built by walking docmms, so the i-th
			// parameter set matches the i-th element passed to doDocumentFusion.
			if (elmms.size() > 1) {
				Vector<ImageWindowParam> iwps = new Vector<ImageWindowParam>();
				for (DocMM doc : docmms) {
					iwps.add(docsWithParams.get(doc));
				}
				((BorneGUI) ViewerManager.getReferenceBrowser()).doDocumentFusion(elmms, ViewerType.VIEWER_2D, null, this, iwps);
			} else {
				// A single document is reopened by its id, together with its own parameters.
				DocMM doc = docmms.get(0);
				ViewerManager.getReferenceBrowser().doDocumentOpen(doc.getId(), true, null, docsWithParams.get(doc), ViewerType.VIEWER_2D, null, this);
			}
		}
	}

	@Override
	public String getName() {
		return "Viewer2DFrozenState";
	}

	@Override
	public String dumpState() {
		StringBuilder sb = new StringBuilder();
		sb.append("DUMP::").append(this.getName()).append("\n");
		sb.append("\tdocMMs :");
		for (DocMM doc : docsWithParams.keySet()) {
			// Each document id is written on its own line after a tab.
			sb.append("\t").append(doc.getId()).append("\n");
		}
		sb.append("\tViewerType : ");
		// The constructor sets VIEWER_2D, so a dump normally reports 2D unless setViewerType was
		// called later.
		switch (this.viewerType) {
		case VIEWER_2D:
			sb.append("2D\n");
			break;
		case VIEWER_3D:
			sb.append("3D\n");
			break;
		default:
			sb.append("unknow\n");
			break;
		}
		sb.append("\tLast activation timestamp : ").append(lastActivationDate).append("\n");
		return sb.toString();
	}

	@Override
	public void onViewerOpened(Set<Viewer> concernedViewers) {
		for (Viewer viewer : concernedViewers) {
			// Should only be instance of ImageSliceViewer
			final ImageSliceViewer imageSliceViewer = (ImageSliceViewer) viewer;
			this.updateSynchroPatientPosition(imageSliceViewer);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// The branch depends on how many documents are stored, not on how many viewers
					// were opened. With a fusion, the listener is added and the parameters are
					// applied now and again when the fusion finishes.
					if (docsWithParams.size() > 1) {
						imageSliceViewer.getEventProducer().addEventListener(fusionListener);
						updateParameters(imageSliceViewer);
					} else {
						// The values are copied into a list only to reach the first and only
						// parameter set.
						ImageWindowParam iwp = new ArrayList<ImageWindowParam>(docsWithParams.values()).get(0);
						imageSliceViewer.updateFromImageWindowParam(iwp, true);
					}
				}
			});
		}
	}

	/**
	 * Saves the viewer's selected application domain, switches to all slices for the bed position
	 * comparison, and then puts the previous domain back, so the user's selection is left
	 * unchanged after a normal return.
	 */
	protected void updateSynchroPatientPosition(ImageSliceViewer imageSliceViewer) {
		int previousTAD = imageSliceViewer.getSelectedTAD();
		// Temporarily switch the application domain for the bed position comparison
		imageSliceViewer.setApplicationDomain(ImageSliceViewer.TAD_ALL_SLICES);
		imageSliceViewer.localBedPositionComparison(synchroPatientPosition3D, null, false);
		imageSliceViewer.setApplicationDomain(previousTAD);
	}

	/**
	 * For each stored document, applies its parameters to the viewer for that document's first
	 * element, cast to dicomStudy. The lookup goes through getImageWindowParam, so two keys whose
	 * ids differ only in case both receive the first one's parameters.
	 */
	protected void updateParameters(ImageSliceViewer imageSliceViewer) {
		for (DocMM doc : docsWithParams.keySet()) {
			imageSliceViewer.updateFromImageWindowParam((dicomStudy) doc.getFirstElement(), getImageWindowParam(doc));
		}
	}

	@Override
	public void onDocumentLoaded(Set<Viewer> concernedViewers) {

		for (Viewer viewer : concernedViewers) {
			// Should only be instance of ImageSliceViewer
			final ImageSliceViewer imageSliceViewer = (ImageSliceViewer) viewer;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateParameters(imageSliceViewer);

					if (isImageStackInversed) {
						if (imageSliceViewer instanceof ImageWindow) {
							((ImageWindow) imageSliceViewer).doImgProcInvertImageStack();
						}
					}

					MeasureManager.getInstance().loadMeasureManagementOnViewer(true, imageSliceViewer);
				}
			});
		}
	}
}
