/*
 * Captures several documents joined into one 2D viewer that share a single set of display
 * parameters. The constructor maps every document to that same parameter set before the parent
 * constructor copies the map. restoreFrozenState asks the BorneGUI browser to join the non-null
 * documents, with this object as the callback. The inherited onViewerOpened and onDocumentLoaded
 * then call the overridden updateParameters, which applies the shared parameters once to the
 * viewer's own study instead of once per document.
 */
package lorratec.om.image.freezeworkspace.states;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.geometry.PatientPosition3D;

public class JoinedImageWindowFrozenState extends ImageSliceViewerFrozenState {

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_FREEZE_WORKSPACE);

	public JoinedImageWindowFrozenState(List<DocMM> joinedDocs, ImageWindowParam params, PatientPosition3D patientPosition3D, long lastActivation) {
		// The map is built by a static helper passed as the super argument, because Java allows no
		// statements before super(); the helper therefore does the validation.
		super(createMapFromDocsAndParams(joinedDocs, params), patientPosition3D, lastActivation);
		super.setViewerType(ViewerType.VIEWER_2D);
	}

	@Override
	public void restoreFrozenState() {
		LOGGER.info("Restoring frozen state" + this.getName() + "\n" + this.dumpState());
		if (ViewerManager.getReferenceBrowser() instanceof BorneGUI) {
			Vector<DocMM> docmms = new Vector<DocMM>();
			for (final DocMM doc : docsWithParams.keySet()) {
				if (doc != null) {
					docmms.add(doc);
				}
			}
			// The list can be empty only if every key is null, in which case no join is requested.
			if (!docmms.isEmpty()) {
				((BorneGUI) ViewerManager.getReferenceBrowser()).doDocumentJoin(docmms, null, this);
			}
		}
	}

	@Override
	protected void updateParameters(ImageSliceViewer imageSliceViewer) {
		if (!docsWithParams.isEmpty()) {
			// Every value is the same parameter object, so the first one stands for all; the null
			// check covers a null later added through addDocMMs.
			ImageWindowParam params = docsWithParams.values().iterator().next();
			if (params != null) {
				imageSliceViewer.updateFromImageWindowParam(imageSliceViewer.getDicomStudy(), params);
			}
		}
	}

	/**
	 * Throws when the list is null or empty or when the parameters are null; otherwise it maps
	 * each document, in list order, to the same parameter object.
	 */
	private static Map<DocMM, ImageWindowParam> createMapFromDocsAndParams(List<DocMM> docs, ImageWindowParam params) {
		if (docs == null || docs.isEmpty()) {
			throw new IllegalArgumentException("The provided list of docs cannot be null or empty!");
		}
		if (params == null) {
			throw new IllegalArgumentException("The provided display params cannot be null!");
		}
		Map<DocMM, ImageWindowParam> map = new LinkedHashMap<DocMM, ImageWindowParam>();
		for (DocMM doc : docs) {
			map.put(doc, params);
		}
		return map;
	}

	@Override
	public String getName() {
		return "JoinedViewer2DFrozenState";
	}

	@Override
	public String dumpState() {
		StringBuilder sb = new StringBuilder();
		sb.append("DUMP::").append(this.getName()).append("\n");
		sb.append("\tdocMMs :");
		for (DocMM doc : docsWithParams.keySet()) {
			sb.append("\t").append(doc.getId()).append("\n");
		}
		sb.append("\tViewerType : ");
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

}
