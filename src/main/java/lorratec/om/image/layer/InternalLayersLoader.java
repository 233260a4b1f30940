/*
 * Loads the layers that live in the study's own DICOM headers, supporting only curve and binary
 * overlay types; every other layer kind reports nothing found. For binary overlays it collects the
 * distinct overlay group offsets over all images, sorted ascending, and creates one overlay study
 * layer per offset, initialised under an optional progress monitor. checkForLayerType says curves
 * exist as soon as one image has them. Overlays must also fit in memory: the estimate is compared
 * with available memory, and again after a garbage collection.
 */
package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.ProgressMonitor;

import org.slf4j.Logger;

import lorratec.generic.MemoryManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

public class InternalLayersLoader extends StudyLayersLoader {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
	public InternalLayersLoader(StudyLayerList sll) {
		super(sll);
		// These two types form supportedTypes, which initLayers passes on.
		supportedTypes.add(StudyLayer.LayerType.CURVE);
		supportedTypes.add(StudyLayer.LayerType.OVERLAY);
	}

	@Override
	protected void initLayers(ImageSliceViewer myImageSliceViewer,String layerPath) {
		initLayers(myImageSliceViewer,layerPath,supportedTypes);		
	}

	@Override
	protected boolean initPlanLayers(ImageSliceViewer myImageWindow) {
		// no plan here
		return false;
	}

	@Override
	protected boolean initDoseLayers(ImageSliceViewer myImageWindow) {
		// no dose here
		return false;
	}

	@Override
	protected boolean initBinaryOverlays(ImageSliceViewer myImageWindow) {
		// get the list of overlays in the file
		System.gc();
		// Offsets are relative to group 0x6000. For example, overlay groups 0x6000 and 0x6002 give
		// {0, 2}.
		int offsets[]=getBinaryOverlaysOffsets(myStudyLayerList.getDicomStudy());
		boolean found=false;
		ProgressMonitor progressMonitor=null;
		boolean isUserInteractive=thisLorratecApplication.isUserInteractive();
		// A monitor is created only in interactive runs. Its range is offsets.length*100, and
		// overlay i gets the slice starting at i*100, so three overlays use 0..300 with starts 0,
		// 100 and 200.
		if (isUserInteractive)
			progressMonitor=new ProgressMonitor(myImageWindow, Language.translate("Initialising overlays"),
					Language.translate("Initialising overlay")+"   /     ", 0, offsets.length*100);
		if (progressMonitor!=null)
			progressMonitor.setMillisToDecideToPopup(500);
		for (int i=0;i<offsets.length;i++) {
			if (progressMonitor!=null)
				progressMonitor.setNote(Language.translate("Initialising overlay")+" "+(i+1)+"/"+offsets.length);
			// A layer is created for every offset, but only those whose initialisation succeeds
			// are marked ready and count towards found.
			StudyLayerPlane sl=(StudyLayerPlane)myStudyLayerList.createLayer(StudyLayer.LayerType.OVERLAY);
			if (sl.initBinaryOverlays(myImageWindow,offsets[i],progressMonitor,i*100)) {
				sl.setReady(true);
				found=true;
			}
		}
		if (progressMonitor!=null)
			progressMonitor.close();
		return found;
	}

	/**
	 * Image A with groups 0x6002 and 0x6000 plus image B with 0x6000 gives [0, 2]: contains drops
	 * the duplicate and the comparator sorts ascending.
	 */
	private int[] getBinaryOverlaysOffsets(dicomStudy ds) {
		List images=ds.data;
		Vector offsets=new Vector();
		for (Object image : images) {
			dicomImage di = (dicomImage) image;
			List<dicomTLV> overlays = di.getDicomHeader().getRepeatingGroupTLVs(0x60000010);
			for (dicomTLV rows : overlays) {
				Integer r = rows.getGroup() - 0x6000;
				if (!offsets.contains(r)) offsets.addElement(r);
			}
		}
		Vector sorted=VectorUtilities.sort(offsets, new Comparator() {
			

			public int compare(Object f,Object s) {
				int first=(Integer)f;
				int second=(Integer)s;
				if (first==second) return 0;
				if (first<second) return -1;
				return 1;
			}
			
		});
		int []offsetsInt=new int[sorted.size()];
		for (int i=0;i<sorted.size();i++) {
			offsetsInt[i]=(Integer)sorted.elementAt(i);
		}
		return offsetsInt;
	}

	@Override
	protected boolean initStructLayers(ImageSliceViewer myImageWindow) {
		// no struct here
		return false;
	}

	@Override
	protected boolean initTMStructLayers(ImageSliceViewer myImageWindow) {
		return false;
	}

	@Override
	protected boolean initCurveLayers(ImageSliceViewer myImageWindow) {
		// The curve layer is marked ready even when no curves were found; only the return value
		// tells the caller.
		StudyLayerObjects sl=(StudyLayerObjects)myStudyLayerList.createLayer(StudyLayer.LayerType.CURVE);
		boolean found=sl.initCurves(myImageWindow);
		sl.setReady(true);
		return found;
	}
	


	/**
	 * Fails at once if the base check fails or the study has no images. CURVE returns at the first
	 * image with curves, OVERLAY scans every image before the memory check, and any other type
	 * ends with false.
	 */
	protected boolean checkForLayerType(StudyLayer.LayerType type) {
		if(!super.checkForLayerType(type)) return false;
		ArrayList<dicomImage> images=new ArrayList<>(myStudyLayerList.getDicomStudy().data);
		if (images.isEmpty())
			return false;
		boolean displayOverlay=false;
		for (int i=0;i<images.size();i++) {
			dicomImage di = images.get(i);
			switch (type) {
			case CURVE:
				if (di.getImageLayers().checkForCurves())
					return true;
				break;
			case OVERLAY:
				if (di.getImageLayers().checkForBinaryOverlays()) {
					displayOverlay=true;
				}
				break;
			default:
				break;
			}

		}
		// The test is strict: needed memory must be below available. Example: needing 400 against
		// 300 available triggers a garbage collection, and 500 afterwards returns true. If the
		// available memory is unknown (null), the result is false.
		if(displayOverlay) { // check that there is enough memory to load the binary overlays
			long estimatedNeededMemory=getOverlaySize();
			Long availableMemory=MemoryManager.getInstance().getAvailableMemory();
			if(LOGGER.isDebugEnabled()) System_Out_Display.addSaveMsg("InternalLayersLoader.checkForLayerType : [available memory BEFORE Garbage Collector] : "+availableMemory);
			if(availableMemory!=null) { // the available memory may be unknown
				if(estimatedNeededMemory<availableMemory) {
					return true;
				}
				System.gc();
				availableMemory=MemoryManager.getInstance().getAvailableMemory();
				if(LOGGER.isDebugEnabled()) System_Out_Display.addSaveMsg("InternalLayersLoader.checkForLayerType : [available memory AFTER Garbage Collector] : "+availableMemory);
				if(availableMemory!=null && estimatedNeededMemory<availableMemory) {
					return true;
				} else {
					System_Out_Display.addSaveMsg("InternalLayersLoader.checkForLayerType : not enough memory to load the binary overlays. Needed: "+estimatedNeededMemory+" Available: "+availableMemory);
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the byte size needed for loading the binary overlays from a dicomStudy. 
	 * The estimation is made from the image layers of each dicomImage. 
	 */
	public long getOverlaySize() {
		// Sums the estimate of each image into a long, so large studies do not overflow int.
		List<dicomImage> images=myStudyLayerList.getDicomStudy().getData();
		long size=0;
		for (dicomImage di : images) {
			size+=di.getImageLayers().getBinaryOverlaySize();
		}
		return size;
	}
	
	@Override
	protected boolean initKeyObjectNotesLayers(ImageSliceViewer myImageWindow) {
		return false;
	}

	@Override
	protected boolean initFusionLayers(ImageSliceViewer myImageWindow) {
		return false;
	}

}
