/*
 * Represents a 3D volume mask overlay: it turns the owning complex object's voxel mask into a
 * smoothed VTK surface mesh, caches that mesh, and keeps one actor per view, keyed by the slice's
 * MPR id. createBasicObjectActor registers those actors and seeds them with polygon lists. Arrow
 * placement, visibility and bounding boxes then read the polygons each actor last produced. The
 * owning complexObject must be a ComplexObjectVolumeWithMask, since getComplexObjectVolumeWithMask
 * casts it. A static helper also computes pixel statistics over a disc.
 */
package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.Action;

import org.slf4j.Logger;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.PixelRaster;
import lorratec.om.image.dicomImage;
import lorratec.util.event.Event;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.VoxelResliceAxes;

import vtk.vtkContourFilter;
import vtk.vtkImageData;
import vtk.vtkPolyData;
import vtk.vtkPolyDataNormals;
import vtk.vtkSmoothPolyDataFilter;

/**
 * The Class BasicObjectVolumeMask.
 */
public class BasicObjectVolumeMask extends BasicObject implements IReferencePointsProvider, ArrowPositionProvider {

   	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger (LoggerCategory.TM_MEASURE);
   	
   	/** The volume mesh. */
	private vtkPolyData volumeMesh;

	/** The actor maps. */
	Map<String,BasicObjectVolumeMaskActor> actorMaps = new HashMap<String,BasicObjectVolumeMaskActor>(); 
   
	/** The last polygon point list. */
	private List<List<ImagePoint>> lastPolygonPointList = null;
   
	/**
	 * Contour of the mesh on the complex object's own slice; stays null until
	 * createBasicObjectActor first computes it, and no shown code resets it.
	 */
	private List<List<ImagePoint>> referencePolygonPointList = null;

	/**
	 * Instantiates a new basic object volume mask.
	 *
	 * @param objectOverlay the object overlay
	 */
	public BasicObjectVolumeMask(ComplexObject objectOverlay) {
		// getParams casts to BasicObjectVolumeStructParams, the type initialiseParams supplies.
		getParams().setPriorityFactor(0.8f);
		this.complexObject = objectOverlay;
	}
	
	/* (non-Javadoc)
	 * @see lorratec.om.image.layer.BasicObject#initialiseParams()
	 */
	protected BasicObjectParams initialiseParams() {
		return new BasicObjectVolumeStructParams();
	}

	@Override
	public void moveMe(Event<?> e, ImagePoint displacement, BasicObject basicObjectSource) {
		// Only the event is recorded; the displacement is ignored, so the mask itself never moves.
		lastMoveEvent = e;
	}
	
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The change event is fired after the superclass updates the flag, so listeners see the
        // new state.
        getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventChange(this));
    }

	@Override
	public List<Action> getActions() {
		
		List<Action> actions =new ArrayList<Action>();
		
		actions.addAll(getCommonActions());
		
		return actions;
	}
	
	@Override
	public List<ImagePoint> getReferenceImagePoints() {			
		List<ImagePoint> referencePoints = new ArrayList<ImagePoint>();
		// getReferenceImagePointsWithoutCenter returns an empty list here, so this always yields a
		// fresh empty list.
		referencePoints.addAll(getReferenceImagePointsWithoutCenter());
		return referencePoints;
	}

	@Override
	public List<ImagePoint> getReferenceImagePointsForRegion() {			
		List<ImagePoint> referencePoints = new ArrayList<ImagePoint>();
		return referencePoints;
	}
	
	@Override
	public BasicObjectVolumeMaskActor createBasicObjectActor(ImageSlice imageSlice) {
		BasicObjectVolumeMaskActor basicObjectVolumeMaskActor = new BasicObjectVolumeMaskActor(this, imageSlice);
		// A view with a null or empty MPR id reuses the polygons cached by getObjectCopy.
		// Otherwise, the first actor created for the complex object's own MPR view computes the
		// reference contour, building the mesh lazily if needed, and reports the measurement. Once
		// referencePolygonPointList is non-null, that branch is skipped.
		if( (lastPolygonPointList != null && (imageSlice.getMprId()==null || imageSlice.getMprId().isEmpty()))) {
			basicObjectVolumeMaskActor.setLastPolygonPointList(lastPolygonPointList);
		} else if((referencePolygonPointList == null && getComplexObject().getImageSlice() != null && Objects.equals(imageSlice.getMprId(), getComplexObject().getImageSlice().getMprId()))) {
			referencePolygonPointList = BasicObjectVolumeMaskActor.computeVolumeContour(getVolumeMesh(),new VoxelResliceAxes(getComplexObject().getDataModel().getPatientAxes()), getComplexObject().getImageSlice()); 
			getComplexObjectVolumeWithMask().measureCompleted(false);
		}
		// An actor for an MPR id already present replaces the earlier one; a null id is a valid
		// HashMap key.
		actorMaps.put(imageSlice.getMprId(),basicObjectVolumeMaskActor);
		
		return basicObjectVolumeMaskActor;
	}

	/* (non-Javadoc)
	 * @see lorratec.om.image.layer.BasicObject#getReferenceImagePointsWithoutCenter()
	 */
	@Override
	public List<ImagePoint> getReferenceImagePointsWithoutCenter() {
		List<ImagePoint> referencePoints = new ArrayList<ImagePoint>();
		return referencePoints;
	}

    /**
     * Compute values.
     *
     * @param ds the ds
     * @param cx the cx
     * @param cy the cy
     * @param r the r
     * @return the ROI data
     */
    public static ROIData computeValues(dicomImage ds, int cx, int cy, int r) {
    	// Row half-width d = floor(sqrt(r² - (y-cy)²)) traces a disc clipped to the image. For r=2
    	// centred well inside, the rows give widths 1,3,5,3,1, so 13 pixels. If no pixel falls
    	// inside, count stays 0, mean and deviation become NaN, and min/max keep these starting
    	// extremes.
    	float min = Float.MAX_VALUE;
    	float max = -Float.MAX_VALUE;
    	float mean=0.0f;
    	float deviation=0.0f;
    	int x, y;
	    int cols = ds.getWidth();
	    int rows = ds.getHeight();
	    PixelRaster pr = ds.getPixelRaster();
	    int sx,ex, sy, ey, d;
	    int p;
	    
	    // mean
	    double sum=0;
	    int count=0;
	    sy =  Math.max(cy-r, 0);
	    ey =  Math.min(rows-1, cy+r);
	    for (y=sy;y<=ey;y++) {
	    	d = (int)Math.sqrt( Math.pow(r,2) - Math.pow (y-cy, 2));
	    	sx =  Math.max(cx-d, 0);;
	    	ex =  Math.min(cols-1, cx+d);
	        for (x=sx; x<=ex; x++) {
	        	p = pr.getPixel(x, y);
	        	min= Math.min(min, p);
	        	max= Math.max(max, p);
	        	sum+=p;
	        	++count;
	        }
	    }
	    mean=(float)(sum/count);
	    
	    // std
	    sum=0;
	    count=0;
	    sy =  Math.max(cy-r, 0);
	    ey =  Math.min(rows-1, cy+r);
	    for (y=sy;y<=ey;y++) {
	    	d = (int)Math.sqrt( Math.pow(r,2) - Math.pow (y-cy, 2));
	    	sx =  Math.max(cx-d, 0);;
	    	ex =  Math.min(cols-1, cx+d);
	        for (x=sx; x<=ex; x++) {
	        	p = pr.getPixel(x, y);
	        	sum+=Math.pow(p-mean,2);
	        	++count;
	        }
	    }
	    deviation=(float)Math.sqrt(sum/count);
	     
    	return new ROIData(min, max, mean, deviation);
    }
    
	/* (non-Javadoc)
	 * @see lorratec.om.image.layer.BasicObject#getObjectCopy(lorratec.om.image.layer.ComplexObject, lorratec.om.image.ImageSlice)
	 */
	@Override
	public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice) {
		// copyValues hands back the fresh instance unchanged, so the copy keeps its own default
		// params. If an actor exists for the current slice's MPR view, its polygon list reference
		// is then shared by both this object and the copy.
		BasicObjectVolumeMask copy = (BasicObjectVolumeMask) copyValues(new BasicObjectVolumeMask(objectOverlay));
		if ( currentImageSlice != null ) {			
			BasicObjectVolumeMaskActor actor = actorMaps.get(currentImageSlice.getMprId());
			if(actor != null) {
				copy.lastPolygonPointList = actor.getLastPolygonPointList();
				this.lastPolygonPointList = copy.lastPolygonPointList;
			}
		}
		return copy;
	}	

	/* (non-Javadoc)
	 * @see lorratec.om.image.layer.BasicObject#copyValues(lorratec.om.image.layer.BasicObject)
	 */
	@Override
	public BasicObject copyValues(BasicObject copyObject) {
		// Returns the argument itself when it is a volume mask, otherwise null; no fields are
		// transferred.
		if( copyObject instanceof BasicObjectVolumeMask){
			BasicObjectVolumeMask copy = (BasicObjectVolumeMask) copyObject;
			return copy;
		} else { 
			return null;
		}
	}
	
	/* (non-Javadoc)
	 * @see lorratec.om.image.layer.BasicObject#getParams()
	 */
	@Override
	public BasicObjectVolumeStructParams getParams() {
		return (BasicObjectVolumeStructParams) super.getParams();
	}

	/* (non-Javadoc)
	 * @see lorratec.om.image.layer.BasicObject#setParams(lorratec.om.image.layer.BasicObjectParams)
	 */
	@Override
	public void setParams(BasicObjectParams basicObjectParams) {
		// Other parameter types are ignored, which keeps the cast in getParams valid.
		if( basicObjectParams instanceof BasicObjectVolumeStructParams) {
			super.setParams(basicObjectParams);
		}
	}
	
	/**
	 * Gets the complex object volume with mask.
	 *
	 * @return the complex object volume with mask
	 */
	public ComplexObjectVolumeWithMask getComplexObjectVolumeWithMask() {
		return (ComplexObjectVolumeWithMask) complexObject;
	}
	
	/**
	 * Builds the iso-surface of the mask and smooths it. The result replaces the cached volumeMesh
	 * that getVolumeMesh returns.
	 */
	public void calculateContourMesh(vtkImageData volumeMask) {
		if( volumeMask != null) {
			long startTime = System.currentTimeMillis();
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("VolumeMask: starting mesh computation");
			}
			
	        vtkContourFilter cfilter = new vtkContourFilter();
	        // set the input image
	        cfilter.SetInputData(volumeMask);
	        // Contour index 0 extracts the surface where mask scalars cross 200.0.
	        cfilter.SetValue(0, 200.0);

	        vtkPolyDataNormals normals = new vtkPolyDataNormals();
	        
	        normals.SetInputConnection(cfilter.GetOutputPort());
	        normals.SetFeatureAngle(60);
				
	        vtkSmoothPolyDataFilter smoothFilter = new vtkSmoothPolyDataFilter();
	        smoothFilter.SetInputConnection(cfilter.GetOutputPort());
	        // Fifty Laplacian smoothing iterations with relaxation factor 0.1 soften the voxel
	        // staircase of the contour.
	        smoothFilter.SetNumberOfIterations(50);
	        smoothFilter.SetRelaxationFactor(0.1);
	        // Forces the pipeline to execute, so GetOutput holds computed geometry rather than an
	        // empty placeholder.
	        smoothFilter.UpdateWholeExtent();
	        volumeMesh = smoothFilter.GetOutput();
	        if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("VolumeMask: mesh recalculated in {} ms",(System.currentTimeMillis() - startTime));
			}
		} else {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("VolumeMask: mesh cannot be computed, mask not available");
			}
		}
	}
	
	/**
	 * Gets the volume mesh.
	 *
	 * @return the volume mesh
	 */
	public vtkPolyData getVolumeMesh() {
		// The mesh is computed lazily once and then reused; it may still be null if the mask was
		// unavailable.
		if( volumeMesh == null) {
			calculateContourMesh(getComplexObjectVolumeWithMask().getVolumeMask());
		} else {
			if(LOGGER.isTraceEnabled()) {
				LOGGER.trace("VolumeMask: no neeed to calculate mesh, already calculated, using cache");
			}
		}
		
		return volumeMesh;
	}

	@Override
	public ImagePoint getArrowExtermity(ImageSlice imageSlice, ImagePoint arrowStartPosition) {
		// Picks the polygon vertex nearest to arrowStartPosition by Euclidean length. The strict
		// comparison keeps the first of equally near vertices. Returns null when the view has no
		// actor or no points.
		ImagePoint arrowExtermity = null;
		BasicObjectVolumeMaskActor actor = actorMaps.get(imageSlice.getMprId());
		if( actor != null) {
			List<List<ImagePoint>> polygonPointList = actor.getLastPolygonPointList();
			double minDistance = Double.MAX_VALUE;
			for (List<ImagePoint> polygon : polygonPointList) {
				for (ImagePoint point : polygon) {
					double distance = point.minus(arrowStartPosition).getLength();
					if(minDistance > distance) {
						arrowExtermity = point;
						minDistance = distance;
					}				
				}
			}
			
		}
		
		return arrowExtermity;
	}

	public boolean isVisible(ImageSlice slice) {
		boolean visible = false;
		BasicObjectVolumeMaskActor actor = actorMaps.get(slice.getMprId());
		if( actor != null) {
			List<List<ImagePoint>> polygonPointList = actor.getLastPolygonPointList();
			// Visible only when this view's actor produced at least one polygon and the params'
			// visible flag is set.
			visible = polygonPointList != null && polygonPointList.size()>0 && getParams().isVisible();
			
		}
		return visible;
	}
	
	public double[] getBoundingBox(ImageSlice imageSlice) {
		double[] bounds = null;
		BasicObjectVolumeMaskActor actor = actorMaps.get(imageSlice.getMprId());
		// Bounds follow the VTK layout xmin,xmax,ymin,ymax,zmin,zmax. For example, points (1,2,0)
		// and (3,-1,0) give [1,3,-1,2,0,0]. If every inner polygon is empty, the ±MAX_VALUE seeds
		// are returned unchanged.
		if( actor != null && actor.getLastPolygonPointList().size() > 0) {
			bounds = new double[6];
			bounds[0] = Double.MAX_VALUE;
			bounds[2] = Double.MAX_VALUE;
			bounds[4] = Double.MAX_VALUE;
			
			bounds[1] = -Double.MAX_VALUE;
			bounds[3] = -Double.MAX_VALUE;
			bounds[5] = -Double.MAX_VALUE;
			
			List<List<ImagePoint>> polygonPointList = actor.getLastPolygonPointList();
			for (List<ImagePoint> polygon : polygonPointList) {
				for (ImagePoint point : polygon) {
					if(bounds[0] > point.getX()) {
						bounds[0] = point.getX();
					}
					if(bounds[1] < point.getX()) {
						bounds[1] = point.getX();
					}
					
					if(bounds[2] > point.getY()) {
						bounds[2] = point.getY();
					}
					if(bounds[3] < point.getY()) {
						bounds[3] = point.getY();
					}
					
					if(bounds[4] > point.getZ()) {
						bounds[4] = point.getZ();
					}
					if(bounds[5] < point.getZ()) {
						bounds[5] = point.getZ();
					}
				}	
			}
			
		}		
		return bounds;
	}

	/**
	 * Null until createBasicObjectActor has computed the reference contour.
	 */
	public List<List<ImagePoint>> getReferencePolygonPointList() {
		return referencePolygonPointList;
	}
	
}
