package lorratec.om.image.anatomicalcomparison.v2;

import java.util.List;

import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.IAnatomicRegions;
import lorratec.om.image.IAnatomicalComparison;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.anatomicalcomparison.v2.region.AnatomicRegions;
import lorratec.om.image.anatomicalcomparison.v2.region.AnatomicRegionsV2;
import lorratec.om.image.viewer.ViewerType;

/**
 * Allows to plug in another way to find study position offsets.
 */
public final class AnatomicComparisonProvider {
	private static final String EXTENSION_REGISTRATORS_NAME = "telvetro.registration.RegistrationExtension";

	/**
	 * Looked up once at class load, so extensions registered afterwards are never seen.
	 */
	private static List<Extension> extensions = ExtensionManager.getExtension(EXTENSION_REGISTRATORS_NAME);

	/**
	 * Read once at class load and defaults to true; it picks both the region set and the
	 * comparison implementation.
	 */
	private static boolean useV2 = thisLorratecApplication.getBooleanProperty("useAnatomyComparisonV2", true);
	
	/**
	 * No instance of this factory needed
	 */
	private AnatomicComparisonProvider() {
	}

	/**
	 * Returns the shared static array, so a caller that writes into it changes what every later
	 * caller sees.
	 */
	public static IAnatomicRegions[] getAllRegionValues() {
		if(useV2)
			return AnatomicRegionsV2.allValues;
		else
			return AnatomicRegions.allValues;
	}	
	
	/**
	 * Find and return the proper IAnatomicalComparison: the registration extension when available
	 * and both viewers are 3D viewers, otherwise the built-in implementation.
	 * 
	 * @param viewers The viewers to be compared.
	 * 
	 * @return The proper IAnatomicalComparison.
	 */
	public static IAnatomicalComparison getAnatomicalComparison(List<ImageSliceViewer> viewers) {
	    // Extension?
	    if (extensions != null && !extensions.isEmpty()) {
	      // Only the first registered extension is considered; later ones are ignored even if the
	      // first does not implement IAnatomicalComparison.
	      Extension e = extensions.get(0);
	      if(e!=null && e instanceof IAnatomicalComparison &&
	      	(viewers!=null && viewers.size()>=2 &&
	      	viewers.get(0).getImageWindowParam().getViewerType()==ViewerType.VIEWER_3D &&
	      	viewers.get(1).getImageWindowParam().getViewerType()==ViewerType.VIEWER_3D)
	   	  )
	      {
	         return (IAnatomicalComparison)extensions.get(0);
	      }
	    }
	    
	    // Reached whenever no 3D-capable extension applies, including a null viewer list; the
	    // built-in comparison then returns empty offsets for fewer than two viewers.
	    if(useV2)
	    	return new AnatomicalComparisonV2();
	    else
	    	return new AnatomicalComparison();
	}	



}
