/*
 * Measurement overlay for a segmented volume, made of three basic objects kept in one move group:
 * a value label with an arrow, a mask object and a reference contour. The constructors that take a
 * VolumeWithMaskDataModel store the model and the slice, then initBasicObjects builds the three
 * objects. The mask, the reference position and the volume value live in the data model.
 * getDataModel refreshes that model only while measureisBeingUpdated is set and a reference
 * position exists. addToDataModel writes the reference point first and then the largest mask
 * polygon, and loadFromDataModel reads the points back in that same order.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.VolumeWithMaskDataModel;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import javax.swing.Action;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.model.ColorRGB;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.Point3D;

import vtk.vtkImageData;
import vtk.vtkPolyData;
import vtk.vtkUnsignedCharArray;

public class ComplexObjectVolumeWithMask 
extends ComplexObject
implements VrtObjectOverlay{

	

	private static final long serialVersionUID = -130359999304000603L;


	private final static Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_PLUGIN);

	private MoveGroup volumeGroup = new MoveGroup(this);  		//Group of object managed together.
	/**
	 * Only objects added through addVolumeBaseObject are kept here, and toString lists only these.
	 */
	private List<BasicObject> volumeBaseObjectList = new ArrayList<BasicObject>();
	private BasicObjectVolumeMask volumeMaskBasicObject;
	private BasicObjectVolumeContour volumeReferenceContour;
	BasicObjectVolume volumeValueBasicObject;	 //Basic object used to display volume with a 2D arrow line.
	ImageSlice referenceImageSlice; //Data model reference image slice;
	/**
	 * Segmentation property strings keyed by sequence and attribute name; only the no-argument
	 * constructor fills them.
	 */
	private Hashtable<String,String> values = new Hashtable<String,String>();
	
	
	/**
	 * Bare instance used by newComplexObject and by the params' generateNewComplexObject. It does
	 * not call initBasicObjects, so the label, mask and contour fields stay null here.
	 */
	public ComplexObjectVolumeWithMask() {
		super();
		values.put("SegmentedPropertyCategoryCodeSequence.CodeValue", "39607008");	//poumon
		values.put("SegmentedPropertyCategoryCodeSequence.CodeMeaning", "Poumon");	
		values.put("SegmentSequence.SegmentNumber", "1");
		values.put("SegmentSequence.firstSlice", "-1");
		values.put("SegmentSequence.lastSlice", "-1");
		values.put("SegmentedPropertyTypeCodeSequence.CodeValue", "M-03010");
		values.put("SegmentedPropertyTypeCodeSequence.CodingSchemeDesignator", "SRT");
		values.put("SegmentedPropertyTypeCodeSequence.CodeMeaning", "Nodule");
	}
	
	
	/**
	 * Both currentImageSlice and referenceImageSlice start as the given slice. dataModel must be
	 * assigned before initBasicObjects, which reads the volume value and unit from it.
	 */
	public ComplexObjectVolumeWithMask( VolumeWithMaskDataModel dataModel, ImageSlice slice){
		super();
		this.dataModel=dataModel;
		currentImageSlice = slice;
		referenceImageSlice = slice;
		initBasicObjects(slice);
	}
	
	/**
	 * setReference runs before initBasicObjects, so a master unit already in the model is applied
	 * to the overlay params; initBasicObjects then sets the unit again.
	 */
	public ComplexObjectVolumeWithMask( VolumeWithMaskDataModel dataModel, ImageSlice currentImageSlice, ObjectReferences objectReferences){
		super();
		this.dataModel=dataModel;
		this.currentImageSlice = currentImageSlice;
		referenceImageSlice = currentImageSlice;
		setReference(objectReferences);
		initBasicObjects(currentImageSlice);
	}
	
	 
	@Override
	public List<Action> getActions (){
		return getCommonActions();
	}


	
	@Override
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectVolumeWithMaskParams();
	}

	/**
	 * Mouse events do nothing for this object, and getNbOfClicks returns 0.
	 */
	@Override
	protected void actionWhenClick(MouseEvent me) {
		//Nothing.
	}

	@Override
	protected void actionWhenMove(MouseEvent me) {
		//Nothing.
		
	}

	@Override
	protected void actionWhenDragged(MouseEvent me) {
		//Nothing.
		
	}

	@Override
	protected void actionWhenPressed(MouseEvent me) {
		//Nothing.
		
	}

	@Override
	protected void removeMoveGroups() {
		//Nothing.
		
	}

	/**
	 * Only volumeGroup is reported, as a new immutable list on each call.
	 */
	@Override
	protected List<MoveGroup> getMoveGroups() {
		return List.of(volumeGroup);
	}

	@Override
	protected int getNbOfClicks() {
		return 0;
	}

	@Override
	public ComplexObject newComplexObject() {
		return new ComplexObjectVolumeWithMask();
	}
	

	public void addVolumeBaseObject(BasicObject volumeBaseObject){
		volumeBaseObjectList.add(volumeBaseObject);
		addBasicObject(volumeBaseObject, false);
	}
	

	/**
	 * Example: a model with main value "12.5" and unit "ml" gives "Volume with mask: 12.5ml",
	 * followed by one " - " line per added volume base object.
	 */
	public String toString (){
		StringBuilder sb = new StringBuilder("Volume with mask: ");
		if (dataModel != null){
			sb.append(dataModel.getMainStringValue()+dataModel.getUnit());
		}
		else {
			sb.append("<no data>");
		}
		for (BasicObject  basicObject: volumeBaseObjectList){
			sb.append("\n");
			sb.append(" - ");
			sb.append(basicObject);
		}
		return sb.toString();
	}
	
	/**
	 * The cast relies on the params being ComplexObjectVolumeWithMaskParams, which
	 * initialiseParams and generateNewComplexObject supply.
	 */
	@Override
	public ComplexObjectVolumeWithMaskParams getParams (){
		return (ComplexObjectVolumeWithMaskParams)super.getParams();
	}
	
	
	/**
	 * Creates an empty model on first use. A refresh runs once per update: the no-argument
	 * addToDataModel copies the points, then label position, display unit and colour as "r,g,b"
	 * (for example "255,0,0" for red) are written, and measureisBeingUpdated is cleared. Without a
	 * reference position nothing is refreshed and the flag stays set.
	 */
	@Override
	public MeasureDataModel getDataModel() {
		if (dataModel == null){
			dataModel= new VolumeWithMaskDataModel(false);
		}
		
		if (measureisBeingUpdated && getReferencePoint()!= null){
			addToDataModel();

			// This needs volumeValueBasicObject, so only an instance built through
			// initBasicObjects can take this path.
			dataModel.setLabelPosition(buildContextualPoint(volumeValueBasicObject.getParams().getLabelPosition().getParams().getPoint()));
			dataModel.setUnit(getObjectOverlayParams().getMeasureDisplayUnit());
			dataModel.setColorRGB(getColor().getRed()+","+getColor().getGreen()+","+getColor().getBlue());
			measureisBeingUpdated = false;

		}
		return dataModel;
	}
	
	/**
	 * Unchecked cast of dataModel; it returns null while dataModel is null.
	 */
	public VolumeWithMaskDataModel getVolumeWithMaskDataModel() {
		return (VolumeWithMaskDataModel)dataModel;
	}

	
	/**
	 * Points are numbered from 1: the reference position first when present, then every point of
	 * the mask's largest polygon. Example: a reference point plus polygons of 4 and 7 points fills
	 * positions 1 to 8. Values, unit and mask come from this object's own dataModel, and
	 * dataModel_ must be a VolumeWithMaskDataModel for the final cast.
	 */
	@Override
	public void addToDataModel(MeasureDataModel dataModel_){
		int position = 1;
		PatientPosition3D referencePoint = getReferencePoint();
		if (referencePoint != null){
			dataModel_.setPoint(referencePoint,position++);
		}
		
		// This requires volumeMaskBasicObject, which is created by initBasicObjects.
		List<List<ImagePoint>> referencePolygonPointList = volumeMaskBasicObject.getReferencePolygonPointList();
		if (referencePolygonPointList != null && referencePolygonPointList.size() > 0){
			List<ImagePoint> polygon = referencePolygonPointList
												.stream()
												.max(Comparator.comparing(List::size))
												.orElse(new ArrayList<ImagePoint>(0));
			for (ImagePoint point : polygon){
				dataModel_.setPoint(buildContextualPoint(point), position++);
			}
		}
		
		//Copy relevant data model properties.
		dataModel_.setValues(dataModel.getValues());
		dataModel_.setUnit(dataModel.getUnit());
		((VolumeWithMaskDataModel)dataModel_).setVolumeMask(getVolumeMask());
	}


	/**
	 * Rebuilds the object in the order addToDataModel writes: point 1 becomes the reference
	 * BasicObjectPoint and points 2 to n become the contour polyline. With no points the reference
	 * is left as is and the polyline is set to empty. Label position and colour are then restored,
	 * and the object is selected silently.
	 */
	@Override
	public void loadFromDataModel() {
		super.loadFromDataModel();
		//Set common listeners/providers.
		setBasicObjectsActionsProducer ();
		
		
		//Set the basic objects.
		//Reference position.
		if (dataModel.getPoints().size() > 0){
			Point3D<?> referencePoint = dataModel.getPointAt(1);
			setReferencePoint ( new BasicObjectPoint (toImagePoint(referencePoint), this));
		}
		//Polyline.
		List<BasicObjectPoint> polylinePoints = new ArrayList<BasicObjectPoint> ();
		for (int i = 2; i<= dataModel.getPoints().size(); i++){
			polylinePoints.add(new BasicObjectPoint(toImagePoint(dataModel.getPointAt(i)), this));
		}
		volumeReferenceContour.setPolylinePoints(polylinePoints);
		volumeValueBasicObject.getParams().getLabelPosition().getParams().setImagePoint(toImagePoint(dataModel.getLabelPosition()));

		ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB());
		setColor(colorRGB.getColor());
		setSilentSelected(true);
	}



	/**
	 * After the normal paint, in dev mode only, a contour of three points or fewer is replaced by
	 * the mask's largest polygon. A contour that already has more than three points is left as is.
	 */
	@Override
	public void paint(Graphics g, ImageSlice imageSlice,
			boolean isLabelsDisplayed) {
		super.paint(g, imageSlice, isLabelsDisplayed);
		if (volumeReferenceContour != null){
			if (volumeReferenceContour.getPolylinePoints().size() <= 3){
				List<List<ImagePoint>> referencePolygonPointList = volumeMaskBasicObject.getReferencePolygonPointList();
				if (thisLorratecApplication.isDevModeEnabled() && referencePolygonPointList != null && !referencePolygonPointList.isEmpty()){
					List<ImagePoint> contour = referencePolygonPointList
							.stream()
							.max(Comparator.comparing(List::size))
							.orElse(new ArrayList<ImagePoint>(0));
					//set contour points.
					List<BasicObjectPoint> polylinePoints = new ArrayList<BasicObjectPoint> ();
					for (ImagePoint point : contour){
						polylinePoints.add(new BasicObjectPoint(toImagePoint(point), this));
					}
					volumeReferenceContour.setPolylinePoints(polylinePoints);
				}
			}
		}
	}


	/**
	 * Attaching the object to a multi-slice object also marks it to be shown on all slices.
	 */
	@Override
	public void setMultiSliceObject(MultiSliceObject myMultiSliceObject) {
		super.setMultiSliceObject(myMultiSliceObject);
		setOnAllSlices(true);
	}
	
	
	/**
	 * The volume label is added as an independent object, while mask and contour move together.
	 * The volume is 0.0 when there is no model. The label's arrow follows the mask when the model
	 * already holds one, otherwise the contour; when a mask exists, the contour is also hidden
	 * outside dev mode.
	 */
	private void initBasicObjects(ImageSlice currentImageSlice){
		double volumeValue = 0.0;
		VolumeWithMaskDataModel volumeMaskDataModel = getVolumeWithMaskDataModel();
		if (volumeMaskDataModel != null){
			volumeValue = volumeMaskDataModel.getVolumeValue();
			getObjectOverlayParams().setMeasureDisplayUnit(volumeMaskDataModel.getMasterUnit());
		}
		//The basic object to display   volume value.
		volumeValueBasicObject = new BasicObjectVolume(volumeValue, this);
		volumeValueBasicObject.setReferenceSlice(currentImageSlice);
		addBasicObject(volumeValueBasicObject, false);
		volumeGroup.addIndependentBasicObject(volumeValueBasicObject);
		
		volumeMaskBasicObject = new BasicObjectVolumeMask(this);
		addBasicObject(volumeMaskBasicObject, false);
		volumeGroup.addMovedBasicObject(volumeMaskBasicObject);
		
		volumeReferenceContour = new BasicObjectVolumeContour(Arrays.asList(),this);
		volumeReferenceContour.setEnabled(false); //Prevent from being selected.
		addBasicObject(volumeReferenceContour, false);
		volumeGroup.addMovedBasicObject(volumeReferenceContour);
		
		
		if (getVolumeMask() != null){
			volumeValueBasicObject.setArrowPositionProvider(volumeMaskBasicObject);
			if (!thisLorratecApplication.isDevModeEnabled()){
				//Do not display contour when dev mode is not enabled.
				volumeReferenceContour.getParams().setVisible(false);
			}
		}
		else {
			volumeValueBasicObject.setArrowPositionProvider(volumeReferenceContour);
		}
		
	}

	
	/**
	 * A non-null data model is required. Only the contour's visibility changes; the arrow provider
	 * chosen in initBasicObjects stays the same.
	 */
	public void setVolumeMask(vtkImageData volumeMask){
		getVolumeWithMaskDataModel().setVolumeMask(volumeMask);
		//Hide the reference contour.
		if (volumeReferenceContour != null){
			volumeReferenceContour.getParams().setVisible(false);
		}
	}
	
	/**
	 * Returns null when there is no model or when the model holds no mask.
	 */
	public vtkImageData getVolumeMask(){
		vtkImageData mask = null;
		VolumeWithMaskDataModel volumeMaskDataModel = getVolumeWithMaskDataModel();
		if (volumeMaskDataModel != null){
			mask = volumeMaskDataModel.getVolumeMask();
		}
		return mask;
	}
	
	
	/**
	 * Stores the point in the params and, once the label exists, anchors the label's arrow line at
	 * it. Before initBasicObjects has run, only the params are updated.
	 */
	public void setReferencePoint(BasicObjectPoint referencePoint){
		
		getParams().setReferencePoint(referencePoint);
		//Set here the arrow line to be drawn from the reference point.
		if (referencePoint != null && volumeValueBasicObject != null){
			volumeValueBasicObject.setArrowLineExtremity(referencePoint);
		}
	}
	
	/**
	 * Reads the position from the model, so unlike the BasicObjectPoint overload this needs a
	 * non-null dataModel; getDataModel and addToDataModel rely on it.
	 */
	public PatientPosition3D getReferencePoint(){
		PatientPosition3D referencePosition = null;
		VolumeWithMaskDataModel volumeWithMaskDataModel = getVolumeWithMaskDataModel();
		referencePosition = volumeWithMaskDataModel.getReferencePosition();
		return referencePosition;
	}
	
	


	/**
	 * Returns the parent's copy cast to this type; the data model itself is duplicated in
	 * copyData.
	 */
	public ComplexObject copy(MultiSliceObject msobj, dicomImage di, boolean storable){
		ComplexObjectVolumeWithMask copy = (ComplexObjectVolumeWithMask)super.copy(msobj, di, storable);

		return copy;
	}
	
	/**
	 * Writes the position directly into the data model rather than into the params.
	 */
	public void setReferencePoint(PatientPosition3D referencePosition){
		VolumeWithMaskDataModel volumeWithMaskDataModel = getVolumeWithMaskDataModel();
		volumeWithMaskDataModel.setReferencePosition(referencePosition);
	}


	/**
	 * Requests to disable are ignored, so this method can only enable the object.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if (enabled){
			super.setEnabled(enabled);
		}
	}


	/**
	 * Null until the mask object exists, or while it has no mesh.
	 */
	@Override
	public vtkPolyData getObjectMesh() {
		vtkPolyData objectMesh = null;
		if (volumeMaskBasicObject != null){
			objectMesh = volumeMaskBasicObject.getVolumeMesh();
		}
		return objectMesh;
	}


	@Override
	public vtkImageData getObjectMask() {
		vtkImageData objectMask = null;
		VolumeWithMaskDataModel volumeWithMaskDataModel = getVolumeWithMaskDataModel();
		if (volumeWithMaskDataModel != null){
			objectMask = volumeWithMaskDataModel.getVolumeMask();
		}
		return objectMask;
	}


	/**
	 * Keeps the 3D mesh colour in step with the overlay colour.
	 */
	@Override
	public void setColor(Color color) {
		super.setColor(color);
		setMeshColor(color);
	}

	
	/**
	 * Gives every mesh cell the colour as one 3-component byte tuple and replaces the cell
	 * scalars; for example, 100 cells coloured red get 100 tuples of (255,0,0). Does nothing
	 * without a mask object or a mesh.
	 */
	public void setMeshColor(Color color){
		if (volumeMaskBasicObject != null){
			vtkPolyData objectMesh = getObjectMesh();
			if (objectMesh != null) {
				 vtkUnsignedCharArray colorArray = new vtkUnsignedCharArray();
				colorArray.SetNumberOfComponents(3);
				colorArray.SetNumberOfTuples(objectMesh.GetNumberOfCells());
				float[] colorComps = new float[4];
				color.getComponents(colorComps) ;
			
				for (int i = 0; i < objectMesh.GetNumberOfCells() ; i++ ){
					colorArray.SetTuple3(i, color.getRed(), color.getGreen(), color.getBlue() );
				}
			
				objectMesh.GetCellData().SetScalars(colorArray);
			}
		}
	}


	/**
	 * Returns the slice from construction, not currentImageSlice.
	 */
	@Override
	public ImageSlice getImageSlice() {
		return referenceImageSlice;
	}


	@Override
	public ObjectOverlay getObjectOverlay() {
		return this;
	}



	/**
	 * Gives the target its own copy of the model rather than sharing this one. The model is left
	 * untouched for targets of other types, or when this model is null.
	 */
	@Override
	protected void copyData(ObjectOverlay ol){
		super.copyData(ol);
		if (ol instanceof ComplexObjectVolumeWithMask && dataModel != null){
			ComplexObjectVolumeWithMask coVol = ((ComplexObjectVolumeWithMask)ol); 
			coVol.dataModel = new VolumeWithMaskDataModel(false);
			coVol.dataModel.copy(dataModel);
		}
	}


	/**
	 * The object can only join an existing multi-slice object, and the dicomImage argument plays
	 * no part; false means nothing was added.
	 */
	@Override
	public boolean addMe(dicomImage di) {
		if (myMultiSliceObject != null) {
			myMultiSliceObject.addObject(this);
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * After the parent stores the references, the model's master unit is copied to the display
	 * params; this is skipped when the model or the unit is null.
	 */
	@Override
	public void setReference(ObjectReferences ref) {
		super.setReference(ref);
		if (dataModel != null && dataModel.getMasterUnit()!=null){
			getObjectOverlayParams().setMeasureDisplayUnit(dataModel.getMasterUnit());
		}
	}

}
