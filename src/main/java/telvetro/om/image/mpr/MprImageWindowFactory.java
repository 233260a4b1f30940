package telvetro.om.image.mpr;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.entity.tmaa.ElementsLinker;
import lorratec.entity.tmr.DMManager;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.om.dm;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.Info;
import lorratec.om.image.OrthoWindowFactory;
import lorratec.om.image.OrthoWindowLayout;
import lorratec.om.image.dicomStudy;
import lorratec.util.Controlable;

import telvetro.om.image.mpr.vrt.VrtClutManager;
import telvetro.om.image.mpr.workspaces.MprWorkSpacesManager;

/**
 * Creates MPR viewer windows for displayed studies and registers itself as an extension.
 * createInstance works on a clone of the study list: it swaps a fused secondary study for its
 * original, gives every study an MprDisplayedImageFactory, then builds an MprImageWindow,
 * returning null when the window cannot open. A lazily created workspace manager supplies the
 * available layouts. Opening a document through this factory is handed to an imaging-server
 * ortho-window extension when one is registered and applies; in every other case the method
 * returns null.
 */
public class MprImageWindowFactory implements OrthoWindowFactory, Extension {


	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Defaults to the ortho-window factory interface's simple name until setIndex replaces it.
	 */
	private String index = OrthoWindowFactory.class.getSimpleName();

	private MprWorkSpacesManager mprWorkspacesManager = null;

	public MprImageWindowFactory() {
		super();
	}

	@Override
	public DicomStudyViewer createInstance(boolean isFake) {
		return new MprImageWindow(isFake);
	}

	@Override
	public DicomStudyViewer createInstance(boolean serieAlreadyLoaded, DisplayedStudyList studies) {
		// replace a fused secondary study by its original study
		final DisplayedStudyList clone = studies.clone();
		// Only the second study is checked for an original. The swap removes it and appends the
		// replacement, so with three or more studies the original ends up last rather than second.
		if (clone.size() >= 2 && clone.get(1).getDicomStudy().getOriginalStudy() != null) { // means we have a secondary fusion studies
			final DisplayedStudy fusionedDisplayedStudy = clone.get(1);
			clone.remove(fusionedDisplayedStudy);
			// The replacement keeps the fused study's image window parameters but points at the
			// original study.
			final DisplayedStudy displayedStudyWithOriginal = new DisplayedStudy(fusionedDisplayedStudy.getDicomStudy().getOriginalStudy(), fusionedDisplayedStudy.getImageWindowParam());
			clone.add(displayedStudyWithOriginal);
		}

		for (DisplayedStudy displayedStudy : clone) {
			displayedStudy.setDicomImageAndParamFactory(new MprDisplayedImageFactory());
		}

		MprImageWindow mprIW = null;
		try {
			// If the window cannot open in MPR, the error is logged and null is returned, so
			// callers must handle a null viewer.
			mprIW = new MprImageWindow(clone, true, serieAlreadyLoaded);
		} catch (MprImageWindow.UnableToOpenInMPRException e) {
			LOGGER.error(e.getMessage());
		}

		return mprIW;
	}

	@Override
	public boolean isApplicable(ImageWindowParam iwp) {
		return true;
	}

	@Override
	public long getEstimatedMemorySize(DisplayedStudy study) {
		// The estimate is 2000 bytes per slice plus a fixed 6000. For example, 300 slices give
		// 600000 + 6000 = 606000.
		int dicomHeaderSize = study.getDicomStudy().getNbSlices() * 2000; // size of DicomASAccessor : map of fields.
		return dicomHeaderSize + 6000;
	}


	public MprWorkSpacesManager getMprWorkspaceManager() {
		// The manager is created on first use and then reused by getAvailableLayouts.
		if (mprWorkspacesManager == null) {
			mprWorkspacesManager = new MprWorkSpacesManager();
		}
		return mprWorkspacesManager;
	}

	@Override
	public List<? extends OrthoWindowLayout> getAvailableLayouts() {
		return getMprWorkspaceManager().getWorkspaces();
	}

	@Override
	public boolean setIndex(String index) {
		this.index = index;
		return true;
	}


	@Override
	public boolean loadExtension(Map<String, String> args) {
		List<Extension> extensions = ExtensionManager.getExtension("telvetro.om.image.OrthoWindow.OrthoWindowFactory");
		// Loading is refused when another extension is already registered first under the
		// ortho-window factory key. It succeeds when the list is empty or this instance is first.
		if (!extensions.isEmpty() && extensions.get(0) != this) {
			LOGGER.info("Extension already loaded: telvetro.om.image.OrthoWindow.OrthoWindowFactory = " + this.getClass().getName());
			return false;
		}
		return true;
	}

	@Override
	public boolean init(String[] args) {
		return false;
	}

	@Override
	public boolean finish() {
		return true;
	}

	@Override
	public Object execute(Object command) {
		return null;
	}

	@Override
	public String getIndex() {
		return index;
	}

	@Override
	public dm openDocumentByOrthoWindowFactory(final DisplayedStudy displayedStudy, boolean openViewer, DMManager.DocumentLoadedCallback documentLoadedCallback, Controlable controller) {
		final dicomStudy study = displayedStudy.getDicomStudy();
		// Delegation only happens when a viewer is to be opened and the study's modality is not a
		// linked one.
		if (openViewer && !ElementsLinker.isLinkedModality(study.getModality())) {
			// delegate to the Imaging Server 3D view factory if one is available
			ImagingServerOrthoWindowFactory imagingServerFactory = null;
			try {
				imagingServerFactory = (ImagingServerOrthoWindowFactory) ExtensionManager
						.getUniqueExtension(ImagingServerOrthoWindowFactory.class.getName(), ImagingServerOrthoWindowFactory.class);
			} catch (ExtensionManager.ExtentionManagerException e) {
				// A failed extension lookup is logged and then handled like an absent factory, so
				// the method falls through to return null.
				LOGGER.error(e.getMessage(), e);
			}
			if (imagingServerFactory != null) {
				return imagingServerFactory.openDocument(displayedStudy, documentLoadedCallback, controller);
			} else {
				LOGGER.info("No imaging server client factory found, do not use imaging server");
			}
		}
		return null;
	}

	@Override
	public Collection<? extends Info> getAvailableVrtClutNames() {
		return VrtClutManager.getInstance().getAllCluts();
	}
}
