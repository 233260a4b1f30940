/*
 * Static helpers that find the ortho/MPR viewer factories registered with ExtensionManager and
 * hand work to them. Every method starts from getFactories, which looks the extensions up again on
 * each call, so resolving a layout re-queries every factory. A viewer comes either from the first
 * registered factory or from the first factory whose isApplicable accepts the first study's window
 * parameters. Layouts and VRT CLUT entries are gathered from all factories in registration order.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.viewer.ViewerType;

public final class OrthoWindowUtilities {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	public static DicomStudyViewer createInstance() {
		return createInstance(false);
	}

	/**
	 * Uses the first registered factory without asking isApplicable, and returns null rather than
	 * throwing when no factory is registered.
	 */
	public static DicomStudyViewer createInstance(boolean isFake){
		DicomStudyViewer viewer = null;
		List<Extension> factories = getFactories();
		if(factories != null && !factories.isEmpty()){
			OrthoWindowFactory owf = (OrthoWindowFactory)factories.get(0);
			viewer = owf.createInstance(isFake);
		}
		return viewer;
	}

	public static DicomStudyViewer createInstance(boolean serieAlreadyLoaded, DisplayedStudy study) {
		return createInstance(serieAlreadyLoaded, new DisplayedStudyList(study));
	}

	/**
	 * Every study is switched to VIEWER_3D before a factory is chosen, so isApplicable sees the 3D
	 * setting. When no factory accepts, the error is logged and then rethrown to the caller.
	 */
	public static DicomStudyViewer createInstance(boolean serieAlreadyLoaded, DisplayedStudyList studies) {
		for (DisplayedStudy displayedStudy : studies) {
			displayedStudy.getImageWindowParam().setViewerType(ViewerType.VIEWER_3D);
		}

		OrthoWindowFactory factory = getFactory(studies);
		if(factory != null){
			return factory.createInstance(serieAlreadyLoaded, studies);
		}else{
			IllegalArgumentException ex = new IllegalArgumentException("No applicable ortho factory found. Unable to open the studies in MPR!");
			LOGGER.error(ex.getMessage(), ex);
			throw ex;
		}
	}

	private static List<Extension> getFactories(){
		return ExtensionManager.getExtensions("telvetro.om.image.OrthoWindow.OrthoWindowFactory", OrthoWindowFactory.class);
	}

	/**
	 * Only the first study's window parameters are tested. The first factory in extension order
	 * that accepts them wins, and null means none did.
	 */
	public static OrthoWindowFactory getFactory(DisplayedStudyList studies){
		List<Extension> factories = getFactories();
		for (Extension ex : factories) {
			OrthoWindowFactory factory = (OrthoWindowFactory)ex;
			if(factory.isApplicable(studies.get(0).getImageWindowParam())){
				return factory;
			}
		}
		return null;
	}

	public static List<OrthoWindowLayout> getAvailableLayouts(){
		List<OrthoWindowLayout> result = new ArrayList<OrthoWindowLayout>();
		List<Extension> factories = getFactories();
		for (Extension ex : factories) {
			OrthoWindowFactory factory = (OrthoWindowFactory)ex;
			result.addAll(factory.getAvailableLayouts());
		}
		return result;
	}

	public static List<Info> getAvailableVrtCluts(){
		List<Info> vrtClutNames = new ArrayList<Info>();
		List<Extension> factories = getFactories();
		for (Extension ex : factories) {
			OrthoWindowFactory factory = (OrthoWindowFactory)ex;
			vrtClutNames.addAll(factory.getAvailableVrtClutNames());
		}
		return vrtClutNames;
	}

	/**
	 * The lookup order is the defaultMprLayout property (with "classic" mapped to OrthoNew), then
	 * OrthoNew itself, then the first layout any factory offers. For example, a property value of
	 * "foo" with no such layout falls back to OrthoNew. If OrthoNew is also missing, the first
	 * available layout is used and a warning is logged. The method throws only when no layout
	 * exists at all, and the message reports the property's id.
	 */
	public static OrthoWindowLayout getDefaultLayout(){
		String fixedDefaultLayoutId = "OrthoNew";
		String defaultId = thisLorratecApplication.getProperties("defaultMprLayout", fixedDefaultLayoutId);
		if("classic".equalsIgnoreCase(defaultId)){
			defaultId = fixedDefaultLayoutId;
		}
		OrthoWindowLayout layout = null;
		layout = getLayoutById(defaultId);
		if(layout == null){
			// try with the fixed default layout id
			layout = getLayoutById(fixedDefaultLayoutId);

			if(layout == null){
				// default layout not found, get the first one
				List<OrthoWindowLayout> available = getAvailableLayouts();
				if(available != null && !available.isEmpty()){
					layout = available.get(0);
					LOGGER.warn("Default MPR layout not found, using the first available one : [" + layout.getId() + "]");
				}
			}

			if(layout == null){
				IllegalArgumentException ex = new IllegalArgumentException("No default MPR layout found corresponding to the defaultLayoutId [" + defaultId + "]");
				LOGGER.error(ex.getMessage(), ex);
				throw ex;
			}
		}
		return layout;
	}

	/**
	 * Ids are matched case-insensitively over a freshly built list. The first matching layout
	 * wins, and null means no match.
	 */
	public static OrthoWindowLayout getLayoutById(String layoutId) {
		List<OrthoWindowLayout> availableLayouts = getAvailableLayouts();
		for (OrthoWindowLayout layout : availableLayouts) {
			if(layout.getId().equalsIgnoreCase(layoutId)){
				return layout;
			}
		}
		return null;
	}

}
