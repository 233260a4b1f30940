/*
 * Keeps the overlay objects drawn on one image for an object study layer, decides which of them
 * are visible, and builds curve objects from the image's DICOM header. An object counts as visible
 * when its multi-slice object is displayed; complex objects must also pass the image reference
 * check or be on all slices, and the study layer's all-slices objects are added unless that is
 * switched off. Bulk deletion runs under a lock on the study layer and raises deletingAllObjects
 * while it runs. Saved measures and measures the tracker label refuses to delete are kept.
 * initCurves clears the list before rebuilding it from the header.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.MeasureType;
import com.lorratec.core.measure.model.common.MeasureLabel;
import com.lorratec.log.factory.LoggerFactory;

import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.measure.tmr.events.RemoveMeasureEvent;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;

public class ImageLayerObjects extends ImageLayer {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	/**
	 * Owned list of this image's objects. removeMe sets it to null, and from then on addObject
	 * ignores input, getNumberOfObjects returns 0 and deleteAllObjects does nothing.
	 */
	private Vector<ObjectOverlay> myObjects=new Vector<ObjectOverlay>();
	
	/**
	 * True only while the deletion loop in deleteAllObjects runs; other code reads it through
	 * isDeletingAllObjects.
	 */
	private boolean deletingAllObjects=false;
	
	// internal value used when we don't want to display an object on all slices
	private boolean doNotDisplayObjectOnAllSlices=false;
	
	public ImageLayerObjects(ImageLayerList ill,StudyLayerObjects sl){
		super(ill,sl);
		
	}
	public Vector<ObjectOverlay> getObjects(){
		return myObjects;
	}
	
	/**
	 * The order matters: objects are deleted while the list still exists, then the list is nulled
	 * so later calls become no-ops, then the superclass teardown runs.
	 */
	void removeMe(){
		deleteAllObjects();
		myObjects=null;
		super.removeMe();
	}

    /**
     * Null objects, and any call after removeMe, are silently ignored.
     */
    public void addObject(ObjectOverlay obj) {
        if (getObjects()!=null && obj!=null) getObjects().addElement(obj);
    }
    
    /**
     * Saved or locked measures can survive deleteAllObjects and stay next to the new objects. A
     * null list leaves the layer cleared, and an element that is not an ObjectOverlay throws
     * ClassCastException.
     */
    public void setObjects(List obj) {
        deleteAllObjects();
        if (obj==null)
        	return;
        for (Object anObj : obj) {
			addObject((ObjectOverlay) anObj);
		}
    }
    
    /**
     * Only drops the reference from the list; removeMe is not called on the object here.
     */
    void removeObjectRefs(ObjectOverlay oo){
		// our object
		myObjects.removeElement(oo);
    }
    
    /**
     * Returns true when nothing was held back, and also when the list or the study layer is null,
     * in which case it does nothing.
     */
    public boolean deleteAllObjects() {
    	boolean allDeleted=false;
    	if (getObjects()!=null && getStudyLayer()!=null) {
			synchronized (getStudyLayer()) { // should not need to call when system is busy anyway , but cheap to call
				deletingAllObjects=true;
				int nbobj=getNumberOfObjects();
				int savedObjectCount=0;
				int linkedToMeasureFollowUpCount=0;
				boolean continueDeletion=true;
				// Walks from the last index down, so elements leaving myObjects during the pass do
				// not shift the indices still to visit.
				for (int i=nbobj-1;i>=0;i--) {
					ObjectOverlay oo=getObjects().elementAt(i);
					continueDeletion=true;
					// Example: three complex objects, one of them saved, gives savedObjectCount 1.
					// The other two are deleted and the method returns false.
					if(oo instanceof ComplexObject) {
						// removeMeasureEvent must be handled by MeasureController, which will then remove object from model 
						ComplexObject co=(ComplexObject) oo;
						if(co.getDataModel()!=null) {
							if (co.getDataModel().getIsSaved()) {
								savedObjectCount++;
								continueDeletion= false;
							}

							if(!co.getDataModel().getMeasureLabel(MeasureLabel.MEASURE_TRACKER).canDelete()) {
								linkedToMeasureFollowUpCount++;
								continueDeletion=false;
							}

							if (continueDeletion) {
								if(LOGGER.isDebugEnabled()) {
									String measureID=co.getDataModel().getMeasureId();
									MeasureType measureType=co.getDataModel().getType();
									LOGGER.debug("Deleting '{}' object '{}'", measureType.getLabel(), measureID);
								}
								// The model is flagged deleted before the event fires, so handlers
								// see it already marked; the object is then also torn down below.
								co.getDataModel().setDeleted("1");
								co.currentImageSlice.getEventProducer().fireEvent(new RemoveMeasureEvent(co));
							}
						}
					}
					// Reached by plain overlays, by complex objects with no data model, and by
					// complex objects that passed both checks.
					if (continueDeletion) {
						if(LOGGER.isTraceEnabled()) {
							LOGGER.trace("Deleting object '{}' without any DataModel", oo.getClass());
						}
						oo.removeMe();
					}
				}

				// One kept object of either kind is enough to report that not everything was
				// deleted.
				if (savedObjectCount==0 && linkedToMeasureFollowUpCount==0) {
					allDeleted=true;
				}
				deletingAllObjects=false;
			}
    	}
    	else {
    		allDeleted=true;
    	}
    	return allDeleted;
	}
	
    /**
     * return all objects from this imagelayer that should be visible :
     * - the ones on the image / displayed if robust
     * - the 'all slices' ones
     */
    public Vector<ObjectOverlay> getVisibleObjects() {
    	Vector<ObjectOverlay> res=new Vector<ObjectOverlay>();
    	// A missing or hidden study layer yields an empty vector and hides every object.
    	if (getStudyLayer()==null || !getStudyLayer().isDisplayed())
    		return res;
        res=getMyOwnVisibleObjects();

        // Each all-slices object is added at most once: the contains check avoids duplicating one
        // that is already among this image's own objects. Nulls and objects whose multi-slice
        // object is not displayed are skipped.
        Vector onAll=((StudyLayerObjects) getStudyLayer()).getObjectsOnAllSlices();
        if (onAll!=null && !doNotDisplayObjectOnAllSlices) {
            for (int i=0;i<onAll.size();i++) {
                ObjectOverlay oo=(ObjectOverlay) onAll.elementAt(i);
                if (oo!=null)  {
                    MultiSliceObject msobj=oo.getMultiSliceObject();
                    if (msobj!=null && msobj.isDisplayed() && !res.contains(oo))
                        res.addElement(oo);
                }
            }
        }
        return res;
    }
    
	/**
	 * Checks this image's own objects first, then looks for the same instance among the displayed
	 * all-slices objects.
	 */
	public boolean isObjectVisible(ObjectOverlay objectOverlay) {
		if (getStudyLayer()==null || !getStudyLayer().isDisplayed())
			return false;

		if(isMyOwnObjectVisible(objectOverlay)) {
			return true;
		} else { // check if it is visible on all slices
			// Returns true when the object passed in is one of the displayed all-slices objects.
			Vector onAll=((StudyLayerObjects) getStudyLayer()).getObjectsOnAllSlices();
			if (onAll!=null) {
				for (int i=0;i<onAll.size();i++) {
					ObjectOverlay oo=(ObjectOverlay) onAll.elementAt(i);
					if (oo!=null && oo==objectOverlay)  {
						MultiSliceObject msobj=oo.getMultiSliceObject();
						if (msobj!=null && msobj.isDisplayed())
							return true;
					}
				}
			}
		}
		return false;
	}

    /**
     * Here a complex object needs both a displayed multi-slice object and matching image
     * references; the all-slices exemption used by getMyOwnVisibleObjects does not apply.
     */
    private boolean isMyOwnObjectVisible(ObjectOverlay objectOverlay) {
    if (getStudyLayer()==null || !getStudyLayer().isDisplayed())
			return false;
    	Vector objects=getObjects();
	    	if(objects.contains(objectOverlay)) {
	    		MultiSliceObject msobj=objectOverlay.getMultiSliceObject();
	    		if(objectOverlay instanceof ComplexObject) {
	    			// robustness check
					if(msobj!=null && msobj.isDisplayed() && ObjectReferences.areReferencesOK(getImageLayerList().getDicomImage(), (ComplexObject) objectOverlay)) {
						return true;
					}
	    		} else {
					if(msobj==null || !msobj.isDisplayed()) {
						return false;
					} else {
						return true;
					}
	    		}
	    	}
    	return false;
	}
    
    /**
     * Has a side effect: a complex object whose multi-slice object is null is taken out of the
     * list and torn down while the list is being scanned.
     */
    public Vector<ObjectOverlay> getMyOwnVisibleObjects() {
	    	Vector<ObjectOverlay> res=new Vector<ObjectOverlay>();
	    	if (getStudyLayer()==null || !getStudyLayer().isDisplayed())
                return res;
	    	Vector objects=getObjects();
	    	for (int i=0;i<objects.size();i++) {
	    		ObjectOverlay oo = getObjects().elementAt(i);

	    		MultiSliceObject msobj=oo.getMultiSliceObject();
		    	if(oo instanceof ComplexObject) {
		    		ComplexObject complexObject=(ComplexObject) oo;
		    		// robustness check, skipped for objects on all slices
	    			if(msobj!=null && msobj.isDisplayed() && 
	    					(ObjectReferences.areReferencesOK(getImageLayerList().getDicomImage(), complexObject)
                            || complexObject.isOnAllSlices())) {
	    				res.addElement(oo);
	    			}
		    		if(msobj==null) {
		    			// removal code
		    			removeObjectRefs(oo);
		    			oo.removeMe();
		    		}
		    	}
		    	else {
	    			if(msobj!=null && msobj.isDisplayed()) {
	    				res.addElement(oo);
	    			}
	    		}
	    	}
    	return res;
	}
    
    public int getNumberOfObjects(){
        if (getObjects()==null) return 0;
        return getObjects().size();
    }
    
    /**
     * Runs only when the study layer exists and its status is 2, otherwise returns false. Existing
     * objects are cleared before the header is read again.
     */
    boolean initCurves(){
    	if (getStudyLayer()==null)
    		return false;
        if (getStudyLayer().getStatus()!=2)
        	return false;
        deleteAllObjects();
        return createCurveObjectsFromHeader();
    }

    /**
     * If the header has no matching repeating group, this image layer removes itself and false is
     * returned. Otherwise each group is parsed with its own tags. The result is true as soon as
     * any group exists, even if every serializer call fails, because errors are only logged and
     * the loop goes on.
     */
    private boolean createCurveObjectsFromHeader() {
    	boolean curvesPresent=false;
        dicomHeader dh=getImageLayerList().getDicomImage().getDicomHeader();
        List<dicomTLV> overlays=dh.getRepeatingGroupTLVs(0x50000005);
        if (overlays.isEmpty()) {
            // no group of this type 
        	removeMe();
            return curvesPresent;
        }
        curvesPresent=true;
	    for (dicomTLV t : overlays) {
            List<dicomTLV> item=dh.getTLVsOfGroup(t.getGroup());
            // An empty description is used when element 0x22 is absent. The study layer then looks
            // up a multi-slice object by that text, or creates one.
            String desc="";
			t=dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x50000022), (Vector) item);
            if (t!=null)
            	desc= t.getString();
            MultiSliceObject msobj = ((StudyLayerObjects)getStudyLayer()).getMultiSliceObject(desc);
            if (msobj==null) 
                 msobj = ((StudyLayerObjects)getStudyLayer()).createObject(true);
			try {
				DicomObjectSerializer serializer=new DicomObjectSerializer();
				serializer.initCurvesFromHeader(getImageLayerList().getDicomImage(), msobj,item);
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
         }
		return curvesPresent;
	}
	void saveToHeaderAsCurves(){
		if (getObjects()==null)
            return;
		dicomHeader imageHeader=getImageLayerList().getDicomImage().getDicomHeader();
		for (int i=0;i<getObjects().size();i++) {
			// Probes groups 0x5000, 0x5002 and so on in steps of 2 for an existing element 5.
			// After 0x50FE the increment reaches 256, and the method logs and returns.
			int newIncrement=0;
			while (imageHeader.findATLV(0x5000+newIncrement , 5)!=null) {
				  newIncrement+=2;
				 if (newIncrement>255) {
					 LOGGER.error("ImageLayerObjects.saveToHeaderAsCurves: too many curves in image");
					 return;
				 }
			}
		}
	}
	
	/**
	 * Matches by identity with msobj, keeps only polyline complex objects, and returns them in
	 * reverse list order.
	 */
	protected List<ComplexObjectPolyline> getCurves(MultiSliceObject msobj) {
		//parse all objects and get those that belong to msobj
		Vector objectsOnImage=new Vector<ComplexObjectPolyline>();
		for (int i=myObjects.size()-1;i>=0;i--) {
			ObjectOverlay oo=myObjects.elementAt(i);
			
			if(oo.getMultiSliceObject()==msobj && oo instanceof ComplexObject) {
				ComplexObject complexObject = (ComplexObject) oo;
				if(complexObject instanceof ComplexObjectPolyline) {
					objectsOnImage.add(oo);
				}
			}
		}
		return objectsOnImage;
	}


	protected boolean isDeletingAllObjects() {
		return deletingAllObjects;
	}
	/**
	 * Read only by getVisibleObjects, where true hides every all-slices object.
	 */
	public void setDoNotDisplayObjectOnAllSlices(boolean doNotDisplayObjectOnAllSlices) {
		this.doNotDisplayObjectOnAllSlices = doNotDisplayObjectOnAllSlices;
	}


}
