package lorratec.om.image.propagation;

import java.util.HashMap;
import java.util.Map;

import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceService;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.util.DicomUtilities;

/**
 * Decides whether zoom-like parameters may propagate between two image windows by grouping study
 * modalities.
 */
public class MammoZoomCompatibilityStrategy {
	private static MammoZoomCompatibilityStrategy INSTANCE;

	private enum ZoomGroup {
		MAMMO, US, MR
	}

	public static MammoZoomCompatibilityStrategy getInstance() {
		// Lazy creation without synchronization; concurrent first calls could build two instances.
		if (INSTANCE == null) {
			INSTANCE = new MammoZoomCompatibilityStrategy();
		}
		return INSTANCE;
	}

	private Map<String, ZoomGroup> modality2groups = new HashMap<String, ZoomGroup>();

	private MammoZoomCompatibilityStrategy() {
		init();
	}

	public boolean isViewerConcernedByPropagation(IPropagationStrategyForEvent strategy,
			DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer) {
		// Defaults to concerned, so the filter only narrows propagation while a hanging protocol
		// sequence is active.
		boolean concerned = true;
		ImageSliceViewer sourceViewer = event.getImageSliceViewer();

		boolean sequenceActive = HangingProtocolSequenceService.getInstance().isActive();
		boolean viewersDifferent = sourceViewer != viewer;
		// Other viewer kinds, or the source itself, are never filtered here.
		boolean viewersInstanceOfImageWindow = sourceViewer != viewer
		    && sourceViewer instanceof ImageWindow && viewer instanceof ImageWindow;

		if (sequenceActive && viewersDifferent && viewersInstanceOfImageWindow) {
			concerned = areCompatible((ImageWindow) sourceViewer, (ImageWindow) viewer);
		}
		return concerned;
	}

	private void init() {
		modality2groups.put("MG", ZoomGroup.MAMMO);
		// CT and CR share the mammo group, so they sync with MG but still undergo the tomo check.
		modality2groups.put("CT", ZoomGroup.MAMMO);
		modality2groups.put("CR", ZoomGroup.MAMMO);
		modality2groups.put("US", ZoomGroup.US);
		modality2groups.put("MR", ZoomGroup.MR);
	}

	/*
	 * Two viewers are compatible when neither modality is mapped to a zoom group, or when both
	 * are in the same group; in the mammo group both must also share the same tomo context.
	 */
	private boolean areCompatible(ImageWindow viewer1, ImageWindow viewer2) {
		String modality1 = viewer1.getDicomStudy().getModality();
		String modality2 = viewer2.getDicomStudy().getModality();

		ZoomGroup group1 = modality2groups.get(modality1);
		ZoomGroup group2 = modality2groups.get(modality2);

		boolean result = false;
		// Two unmapped modalities, for example two NM studies, are compatible; one mapped and one
		// unmapped never are.
		if (group1 == null && group2 == null) { // they must have same behavior
			result = true;
		} else if (group1 != null && group2 != null) { // they must be in same groups
			if (group1 == group2) { // same group... let's test something special for mammo/tomo
				if (group1 == ZoomGroup.MAMMO) {
					boolean isTomo1 = DicomUtilities.isTomoContext(viewer1.getDicomStudy());
					boolean isTomo2 = DicomUtilities.isTomoContext(viewer2.getDicomStudy());
					// Within the mammo group a tomo study and a non-tomo study do not sync.
					result = isTomo1 == isTomo2;
				} else {
					result = true;
				}
			}
		} else { // nothing is concerned
			result = false;
		}

		return result;
	}

}
