/*
 * Builds a two-point segment measure, either from two mouse clicks or from a stored
 * SegmentDataModel. The first click creates the segment and its two end points, mouse moves drag
 * the second end point, and the second click fixes it and records the measure. Both paths put the
 * segment and its end points into one move group so that they move together. getDataModel writes
 * point positions and colour back into the model only while the update flag is set.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.SegmentDataModel;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.measure.tmr.model.ColorRGB;
import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * ComplexObject containing the segment measure.
 */
public class ComplexObjectSegment extends ComplexObject {
	
	/**
	 * We need 2 clicks to finish the line
	 */
	private static int nbOfClicks = 2;

	/**
	 * The basic segment drawing
	 */
	private BasicObjectSegment basicSegment = null;
	
	/**
	 * The move group to hold the basic objects together while moving them
	 */
	private MoveGroup segmentGroup = new MoveGroup(this);

	// ---------------------------------
	// Constructors
	// ---------------------------------
	
	/**
	 * Constructor
	 */
	public ComplexObjectSegment() {
		super();
	}
	
	/**
	 * Constructor.<br/>
	 * This constructor builds the ComplexObject from an existing DataModel.
	 * @param segmentDataModel The model containing the measure
	 * @param imageSlice The associated ImageSlice
	 */
	public ComplexObjectSegment(SegmentDataModel segmentDataModel, ImageSlice imageSlice){
		// Only the model and slice are stored here; the basic objects are built later by
		// loadFromDataModel, which reads this dataModel.
		this();
		this.dataModel = segmentDataModel;
		this.currentImageSlice = imageSlice;
	}

	
	@Override
	public void loadFromDataModel() {
		// Points are read at indices 1 and 2, the same indices getDataModel writes back, so the
		// model's point numbering starts at 1.
		BasicObjectPoint first = new BasicObjectPoint(toImagePoint(dataModel.getPointAt(1)), this);
		BasicObjectPoint second = new BasicObjectPoint(toImagePoint(dataModel.getPointAt(2)), this);
		
		basicSegment = new BasicObjectSegment(first, second, this);
		addBasicObject(basicSegment, false);
		
		// Adding corresponding points
		addBasicObject(first, true);
		addBasicObject(second, true);
		
		basicSegment.finishLine();
		
		// This is the same grouping actionWhenClick builds: the segment is added as a moved object
		// and each end point as an independent one.
		segmentGroup.addMovedBasicObject(basicSegment);
		segmentGroup.addIndependentBasicObject(first);
		segmentGroup.addIndependentBasicObject(second);
		
		// getDataModel stores the colour as "red,green,blue" text built from the colour
		// components; that text is read back here.
		ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB());
		setColor(colorRGB.getColor());
		
		setBasicObjectsActionsProducer();
	}
	
	@Override
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectSegmentParams();
	}

	@Override
	protected int getNbOfClicks() {
		return nbOfClicks;
	}

	@Override
	protected void actionWhenClick(MouseEvent me) {
		if (currentImageSlice != null) {
			
			ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
			
			// On the first click both end points start at the click position, and actionWhenMove
			// then drags the second one until the second click.
			if (nbClicks == 1) {
				basicSegment = new BasicObjectSegment(meImagePoint, this);
				addBasicObject(basicSegment, false);
				
				addBasicObject(basicSegment.getFirstExtremity(), true);
				addBasicObject(basicSegment.getSecondExtremity(), true);
				
			} else if (nbClicks == 2) {
				// The point is recomputed from the event with the same conversion as meImagePoint,
				// so it equals that value.
				basicSegment.getSecondExtremity().getParams()
						.setImagePoint(toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice));
				basicSegment.finishLine();
				
				segmentGroup.addMovedBasicObject(basicSegment);
				segmentGroup.addIndependentBasicObject(basicSegment.getFirstExtremity());
				segmentGroup.addIndependentBasicObject(basicSegment.getSecondExtremity());
				
				setBasicObjectsActionsProducer();

				// Only recorded measures touch a data model; a model already present, such as a
				// loaded one, is reused instead of being replaced.
				if (!notRecorded) {
					if (dataModel == null) {
						dataModel = new SegmentDataModel(false);
						initiateMeasureDataModel(dataModel);
					}
					measureCompleted(true);
				}
				
			}
		}
	}

	@Override
	protected void actionWhenMove(MouseEvent me) {
		if (currentImageSlice != null) {
			
			ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
			
			// Rubber-band update between the clicks; once nbClicks reaches 2 this branch no longer
			// runs, so the fixed end point stays put.
			if (nbClicks == 1) {
				basicSegment.getSecondExtremity()
						.getParams().setImagePoint(meImagePoint);
			}
		}
	}

	@Override
	protected void removeMoveGroups() {
		segmentGroup.clearAll();
	}

	@Override
	protected void actionWhenPressed(MouseEvent me) {
	}

	@Override
	protected void actionWhenDragged(MouseEvent me) {
	}
	
	@Override
	public java.util.List<javax.swing.Action> getActions() {
		return getCommonActions();
	}
	
	@Override
	public ComplexObject newComplexObject() {
		return new ComplexObjectSegment();
	}

	// ---------------------------------
	// Getters and setters
	// ---------------------------------
	
	@Override
	protected List<MoveGroup> getMoveGroups() {
		List<MoveGroup> groups = new ArrayList<MoveGroup>();
		groups.add(segmentGroup);
		return groups;
	}
	
	@Override
	public ComplexObjectSegmentParams getParams() {
		return (ComplexObjectSegmentParams) super.getParams();
	}
	
	@Override
	public void setParams(ComplexObjectParams complexObjectParams) {
		if (complexObjectParams instanceof ComplexObjectSegmentParams)
			super.setParams(complexObjectParams);
	}
	
	@Override
	public MeasureDataModel getDataModel() {
		// Returns null until both a model and a drawn segment exist.
		if (dataModel != null && basicSegment != null) {

			// The positions are copied only when the flag is set, and the flag is cleared
			// afterwards, so later calls return the model unchanged.
			if (measureisBeingUpdated) {
				ImagePoint position = basicSegment.getFirstExtremity().getParams().getPoint();
				dataModel.setPoint(buildContextualPoint(position), 1);
				
				position = basicSegment.getSecondExtremity().getParams().getPoint();
				dataModel.setPoint(buildContextualPoint(position), 2);
	
				dataModel.setColorRGB(getColor().getRed() + "," + getColor().getGreen() + "," + getColor().getBlue());
				
				measureisBeingUpdated = false;
			}

			return dataModel;
		}
		return null;
	}

}
