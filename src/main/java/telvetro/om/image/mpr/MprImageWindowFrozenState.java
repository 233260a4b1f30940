package telvetro.om.image.mpr;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.om.Viewer;
import lorratec.om.image.DisplayedImageParam;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.OrthoWindowLayout;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.freezeworkspace.states.ImageSliceViewerFrozenState;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.System_Out_Display;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;
import lorratec.util.geometry.PatientPosition3D;

/**
 * Holds a frozen 3D (MPR) viewer so it can be reopened later with its settings restored. It stores
 * the MPR window parameters, the layout id, the last clicked slice id, and display parameters per
 * study and per slice, gathered through addParams. restoreFrozenState asks a BorneGUI reference
 * browser to open one document or fuse several, passing itself as the callback. onViewerOpened
 * then syncs the patient position and applies the slice parameters, immediately for a single
 * document or after the fusion-finished event for several. onFirstDecompressionFinished applies
 * the MPR parameters, the stack inversion flag and the last clicked slice.
 */
public class MprImageWindowFrozenState extends ImageSliceViewerFrozenState
implements MprDocumentLoadedCallback {

	private static final Logger LOGGER = LoggerFactory.getInstance()
			.getLogger(LoggerCategory.TM_FREEZE_WORKSPACE);

	private MprImageWindowParam miwp;
	private String layoutId;
	private String currentSlice;

	/**
	 * Outer key is the study; inner key is a slice's MPR id, matched against getMprId when the
	 * parameters are applied.
	 */
	private Map<dicomStudy, Map<String, DisplayedImageParam>> slicesParams;

	// called on fusion finished
	private IEventListener fusionListener = new IEventListener() {
		@Override
		public void eventReceived(Event event) {
			// Parameters are applied only once the fused viewer reports it has finished fusing,
			// and the inherited fusion flag is set first.
			if (event instanceof ImageSliceViewer.FusionFinishedEvent) {
				isFusionInitialized = true;
				ImageSliceViewer isv = ((ImageSliceViewer.FusionFinishedEvent) event)
						.getSource();
				updateParameters(isv);
			}
		}
	};

	public MprImageWindowFrozenState(
			Map<DocMM, ImageWindowParam> docsWithParams,
			MprImageWindowParam miwp, OrthoWindowLayout owl,
			PatientPosition3D patientPosition3D, long lastActivation) {
		super(docsWithParams, patientPosition3D, lastActivation);

		setMprImageWindowParam(miwp);
		setViewerType(ViewerType.VIEWER_3D);
		setLayoutId(owl.getId());
		// Every document's window parameters are pointed at the frozen layout, so reopening uses
		// the same layout.
		for (ImageWindowParam iwp : this.docsWithParams.values()) {
			iwp.setViewerLayout(owl.getId());
		}

		slicesParams = new HashMap<dicomStudy, Map<String, DisplayedImageParam>>();
	}

	public MprImageWindowParam getMprImageWindowParam() {
		return miwp;
	}

	void setMprImageWindowParam(MprImageWindowParam miwp) {
		this.miwp = miwp;
	}

	public String getLayoutId() {
		return layoutId;
	}

	void setLayoutId(String layoutId) {
		this.layoutId = layoutId;
	}

	public String getCurrentSlice() {
		return currentSlice;
	}

	public void setCurrentSlice(String id) {
		currentSlice = id;
	}

	public void addParams(dicomStudy ds, String sliceId,
			DisplayedImageParam params) {
		Map<String, DisplayedImageParam> map = null;
		// Studies are matched by id, ignoring case, rather than by map key equality, so separate
		// study objects with the same id share one map. A later call with the same slice id
		// replaces the earlier parameters.
		for (dicomStudy study : slicesParams.keySet()) {
			if (study.getId().equalsIgnoreCase(ds.getId())) {
				map = slicesParams.get(study);
				break;
			}
		}
		if (map == null) {
			map = new HashMap<String, DisplayedImageParam>();
			slicesParams.put(ds, map);
		}
		map.put(sliceId, params);
	}

	@Override
	public void restoreFrozenState() {
		LOGGER.info("Restoring frozen state" + getName() + "\n" + dumpState());

		// Nothing is reopened unless the reference browser is a BorneGUI.
		if (ViewerManager.getReferenceBrowser() instanceof BorneGUI) {
			List<ElMM> elmms = new Vector<ElMM>();
			List<DocMM> docmms = new Vector<DocMM>();
			for (DocMM doc : docsWithParams.keySet()) {
				// Null document keys are skipped, so the element and document lists stay aligned
				// index by index.
				if (doc != null) {
					elmms.add((ElMM) doc.getFirstElement());
					docmms.add(doc);
				}
			}
			// With more than one document, the window parameters are collected in the same order
			// as the documents so that fusion pairs them correctly.
			if (docmms.size() > 1) {
				List<ImageWindowParam> iwps = new Vector<ImageWindowParam>();
				for (DocMM doc : docmms) {
					iwps.add(docsWithParams.get(doc));
				}
				((BorneGUI) ViewerManager.getReferenceBrowser())
						.doDocumentFusion(elmms, ViewerType.VIEWER_3D,
								layoutId, this, iwps);
			} else {
				// A single document is opened directly with its stored parameters, the 3D viewer
				// type and the frozen layout.
				DocMM doc = docmms.get(0);
				ViewerManager.getReferenceBrowser()
						.doDocumentOpen(doc.getId(), true, null,
								docsWithParams.get(doc), ViewerType.VIEWER_3D,
								layoutId, this);
			}
		}
	}

	@Override
	protected void updateParameters(ImageSliceViewer imageSliceViewer) {
		// Only MPR windows are handled. Each stored slice id is looked up among the workspace
		// panels.
		if (imageSliceViewer instanceof MprImageWindow) {
			MprImageWindow miw = (MprImageWindow) imageSliceViewer;
			final List<? extends MprImageWindowSlice> slices = miw
					.getWorkspace().getPanels();

			for (dicomStudy ds : slicesParams.keySet()) {
				Map<String, DisplayedImageParam> map = slicesParams.get(ds);

				for (final String sliceId : map.keySet()) {
					MprImageWindowSlice slice = IterableUtils.find(slices,
							new Predicate<MprImageWindowSlice>() {
								@Override
								public boolean evaluate(MprImageWindowSlice s) {
									return s.getMprId().equals(sliceId);
								}
							});

					// Slices missing from the workspace, or without a displayed image for that
					// study, are skipped. Otherwise the stored values are copied onto the live
					// display parameters.
					if (slice != null && slice.getDisplayedImage(ds) != null) {
						map.get(sliceId).copyTo(
								slice.getDisplayedImage(ds).getParameters());
					}
				}
			}
		}
	}

	@Override
	public String getName() {
		return "Viewer3DFrozenState";
	}

	@Override
	public String dumpState() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.dumpState());
		sb.append("\tMprImageWindoParam : ").append(miwp).append("\n");
		sb.append("\tOrthoLayout : ").append(layoutId != null ? layoutId : null)
				.append("\n");
		sb.append("\tCurrentSliceId : ").append(currentSlice).append("\n");
		return sb.toString();
	}

	@Override
	public void onViewerOpened(java.util.Set<Viewer> concernedViewers) {
		for (Viewer viewer : concernedViewers) {
			// Every opened viewer is assumed to be an ImageSliceViewer.
			ImageSliceViewer imageSliceViewer = (ImageSliceViewer) viewer;

			// case of: one viewer, mono or fusion:
			updateSynchroPatientPosition(imageSliceViewer);

			// case of one viewer, mono, updating parameters:
			if (docsWithParams.size() == 1) {
				updateParameters(imageSliceViewer);
			} else {
				// case of fusion viewer, updating parameters:
				// weak event listener will not prevent GC:
				imageSliceViewer.getEventProducer().addEventListener(
						new WeakEventListener(fusionListener));
			}

		}

	}

	@Override
	public void onDocumentLoaded(Set<Viewer> concernedViewers) {
	}

	@Override
	public void onDicomImageDecompressed(MprImageWindow mprImageWindow,
			dicomStudy dicomStudy, dicomImage dicomImg) {
		// nothing to do here
	}

	@Override
	public void onFirstDecompressionFinished(MprImageWindow mprImageWindow,
			dicomStudy dicomStudy) {

		try {
			updateSynchroPatientPosition(mprImageWindow);

			// The MPR parameters are applied only after the first decompression, once the window
			// has image data to work with.
			mprImageWindow.setParam(miwp);

			// Stack inversion is applied only when it was recorded and the window has voxel data
			// with a patient orientation.
			if (isImageStackInversed
					&& mprImageWindow.getCurrentVoxelData() != null
					&& mprImageWindow.getCurrentVoxelData()
							.getPatientOrientation() != null) {
				mprImageWindow.getCurrentVoxelData().getPatientOrientation()
						.setImageStackInverted(isImageStackInversed);
			}

			if (currentSlice != null) {
				mprImageWindow.setLastClickedImageSlice(currentSlice);
			}
		} catch (Throwable t) {
			// Any throwable from restoring is handed to addSaveError instead of propagating to the
			// code that reported the decompression.
			System_Out_Display.addSaveError(t);
		}

	}
}
