/*
 * Builds a trace measurement on a calibrated image region: a horizontal dashed reference line
 * spanning the region, plus a freehand trace dragged with the mouse, from which TVI, peak and mean
 * velocity and peak and mean pressure gradient are derived. The inherited nbClicks counter drives
 * the steps: at 0, mouse moves and drags slide the reference line; at 1, drags append hidden
 * points joined by lines; at 2, a click closes the trace. Closing snaps both ends onto the
 * reference line, wraps the points in a polyline and shows a value label. The continuousPoints
 * list is the shared state read by computeValues, the label code and getDataModel, and
 * loadFromDataModel rebuilds the same objects from a stored Echo3DataModel.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.Echo3DataModel;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureValueType;
import com.lorratec.core.measure.model.common.Line;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import org.slf4j.Logger;

import lorratec.measure.tmr.model.ColorRGB;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageWindowSlice;
import lorratec.om.image.USRegionCalibrationModule;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.ScreenPoint;

public class ComplexObjectEcho3 extends ComplexObjectForEcho implements IEventListener{

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	/**
	 * Fixed at 2 by init and reported through getNbOfClicks; the step logic itself reads the
	 * inherited nbClicks, not this field.
	 */
	private int nbOfClicks;

	private BasicObjectLine refLine;

	/**
	 * Trace points in drawing order, from left to right in time. Once the trace is closed, the
	 * first and last entries are the hidden extremity points that sit on the reference line.
	 */
	private List<BasicObjectPoint> continuousPoints;
	private List<BasicObjectLine> continuousLines;
	private BasicObjectPolyline polyline;


	/**
	 * Only continuousGroup is returned by getMoveGroups. refLineGroup holds the reference line and
	 * the two extremity points so they move together, and labelGroup holds the label and its
	 * anchor.
	 */
	private MoveGroup continuousGroup = new MoveGroup(this);
	private MoveGroup refLineGroup = new MoveGroup(this);
	private BasicObjectLabel label;
	protected MoveGroup labelGroup = new MoveGroup(this);
	protected boolean isLabelMoved = false;

	/**
	 * Results written by computeValues and read both by getLabelValues, for display, and by
	 * getDataModel, for storage.
	 */
	private EchoValue VmaxValue = new EchoValue("Vmax", null, USRegionCalibrationModule.PhysicalUnitDirection.CM_PER_SEC.getDisplayValue(), "Velocity max", 2);
	private EchoValue VmeanValue = new EchoValue("Vmean", null, USRegionCalibrationModule.PhysicalUnitDirection.CM_PER_SEC.getDisplayValue(), "Velocity mean", 2);
	private EchoValue GPmaxValue = new EchoValue("GPmax", null, "mmHg", "Pressure Gradient max", 2);
	private EchoValue GPmeanValue = new EchoValue("GPmean", null, "mmHg", "Pressure Gradient mean", 2);
	private EchoValue TVIValue = new EchoValue("TVI", null, USRegionCalibrationModule.PhysicalUnitDirection.CM.getDisplayValue(), "TVI", 2);
	
	/**
	 * Last trace point found by computeValues; getLabelPoint places the automatic label 5 pixels
	 * to its right.
	 */
	private double labelPosX = 0;
	private double labelPosY = 0;
	
	public ComplexObjectEcho3() {
		init();
	}

	/**
	 * Only stores the model and slice; the drawn objects are built later by loadFromDataModel.
	 */
	public ComplexObjectEcho3(Echo3DataModel measure, ImageSlice imageSlice) {
		this();
		dataModel = measure;
		currentImageSlice = imageSlice;
	}
	
	protected void init() {
		labelName = "Trace";
		nbOfClicks = 2;
		continuousPoints = new ArrayList <BasicObjectPoint>();
		continuousLines = new ArrayList <BasicObjectLine>();
	}
	

	/**
	 * Creates a fresh Echo3DataModel on each completed trace, so a previous model held in
	 * dataModel is replaced.
	 */
	protected void initDataModel() {
		dataModel = new Echo3DataModel(false);
		initiateMeasureDataModel(dataModel);		
	}
	
	/**
	 * Places the reference line at the calibration module's reference pixel, offset by the region
	 * origin. Setting nbClicks to 1 skips the phase where the line follows the mouse, so the next
	 * drag starts the trace.
	 */
	public void initRefLine() {
		ImagePoint pt = new ImagePoint();
		USRegionCalibrationModule rcm = getUSRegionCalibrationModule();
		pt.setX(rcm.getRegionLocationMinX0()+rcm.getReferencePixelX0());
		pt.setY(rcm.getRegionLocationMinY0()+rcm.getReferencePixelY0());

		drawRefLine(pt);
		nbClicks = 1;
	}

	@Override
	public void loadFromDataModel() {
		if (loaded) {
			// already loaded
			return;
		}
		// Stored points already include the two extremity points saved by getDataModel, so
		// addExtremityPoints is not called here; each point is chained to its predecessor with a
		// line.
		for (Point3D point : dataModel.getPoints()) {
			ImagePoint imagePoint = toImagePoint(workaroundEarly480BetaUsPoint(point));
			BasicObjectPoint newPoint = new BasicObjectPoint(imagePoint, this);
			continuousPoints.add(newPoint);
			addBasicObject(newPoint, true);
			newPoint.finishPoint();
			if (continuousPoints.size() >= 2) {
				BasicObjectPoint lastPointBeforeNew = continuousPoints.get(continuousPoints.size() - 2);
				continuousLines.add(createNewLine(lastPointBeforeNew, newPoint));
			}
		}
		Line line = ((Echo3DataModel)dataModel).getRefLine();
		// The reference line is rebuilt from the stored line and enabled at once, because an
		// imported measure never passes through the click that would enable it.
		refLine = new BasicObjectLine(new Line(workaroundEarly480BetaUsPoint(line.getFirstPoint()), workaroundEarly480BetaUsPoint(line.getSecondPoint())), this);
		addBasicObject(refLine, false, "dashed/thin_dashed");
		refLine.finishLine();
		refLine.getParams().setEnabled(true);
		refLineGroup.addMovedBasicObject(refLine);

		polyline = new BasicObjectPolyline(continuousPoints, this);
		addBasicObject(polyline, true);
		continuousGroup.addIndependentBasicObject(polyline);
		polyline.getEventProducer().addEventListener(this);

		ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB());
		setColor(colorRGB.getColor());
		// Values must be computed before createLabel, because the label text and the automatic
		// label position both come from computeValues.
		computeValues();
		createLabel(toImagePoint(workaroundEarly480BetaUsPoint(dataModel.getLabelPosition())));
		nbClicks = 2;
		setBasicObjectsActionsProducer();
		currentImageSlice.repaint();
		loaded = true;
	}

	@Override
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectDistanceParams();
	}
	
	@Override
	public void actionWhenClick(MouseEvent me){
		if (currentImageSlice == null) {
			return;
		}
		// At step 1 the click only confirms the reference line; if the click lands outside the
		// image, the counter is stepped back so the line keeps following the mouse.
		if (nbClicks == 1) {
			ImagePoint nextPoint = getImagePoint(me);
			if (isInsideImage(nextPoint)) {
				refLine.getParams().setEnabled(true);
				refLineGroup.addMovedBasicObject(refLine);
			} else {
				nbClicks--; //we did not validated point, we have to go backward
			}
		} else if (nbClicks == 2){
			// At least three dragged points are needed to close the trace. With fewer, the point
			// and line lists are cleared and the counter goes back to 1, so a new drag starts a
			// new trace.
			if (continuousPoints.size() > 2) {
				for (BasicObjectLine line : continuousLines) {
					addBasicObject(line, false);
					line.finishLine();
					continuousGroup.addIndependentBasicObject(line);
				}
				for (BasicObjectPoint point : continuousPoints) {
					continuousGroup.addIndependentBasicObject(point);
				}
				// Must run before the polyline is built, so the polyline includes the two hidden
				// points that join the trace to the reference line.
				addExtremityPoints();
				polyline = new BasicObjectPolyline(continuousPoints, this);
				addBasicObject(polyline, true);
				continuousGroup.addIndependentBasicObject(polyline);
				polyline.getEventProducer().addEventListener(this);
				drawLabel();
				setBasicObjectsActionsProducer();
				// The data model is created and the measure reported as completed only when
				// notRecorded is false.
				if (!notRecorded) {
					initDataModel();
					measureCompleted(true);
				}
			} else {
				nbClicks = 1;
				continuousPoints.clear();
				continuousLines.clear();
			}
		}
	}

	/**
	 * Adds hidden end points that drop the trace onto the reference line. The first takes the X of
	 * the first traced point and the Y of the reference line's first extremity; the last does the
	 * same on the right. For example, trace (10,50),(20,80) with the line at Y 40 becomes
	 * (10,40),(10,50),(20,80),(20,40).
	 */
	public void addExtremityPoints() {
		if (continuousPoints.size() < 2) {
			return; // too early                                           
		}
		//first point                                                                                            
		ImagePoint leftPoint = new ImagePoint(continuousPoints.get(0).getParams().getImagePoint().getX(), refLine.getFirstExtremity().getParams().getImagePoint().getY());
		BasicObjectPoint firstPoint = new BasicObjectPoint(leftPoint, this);
		continuousPoints.add(0, firstPoint);
		addBasicObject(firstPoint, true);
		firstPoint.getParams().setVisible(false);
		firstPoint.finishPoint();
		continuousLines.add(0, createNewLine(firstPoint, continuousPoints.get(1)));
		// Putting the end points in refLineGroup keeps them on the reference line when it is
		// moved.
		refLineGroup.addMovedBasicObject(firstPoint);

		//last point                                                                                             
		ImagePoint rightPoint = new ImagePoint(continuousPoints.get(continuousPoints.size() - 1).getParams().getImagePoint().getX(), refLine.getSecondExtremity().getParams().getImagePoint().getY());
		BasicObjectPoint lastPoint = new BasicObjectPoint(rightPoint, this);
		continuousPoints.add(lastPoint);
		addBasicObject(lastPoint, true);
		lastPoint.getParams().setVisible(false);
		lastPoint.finishPoint();
		continuousLines.add(createNewLine(continuousPoints.get(continuousPoints.size() - 2), lastPoint));
		refLineGroup.addMovedBasicObject(lastPoint);

	}

	@Override
	public void actionWhenMove(MouseEvent me) {
		// Only the step-0 reference line follows a plain mouse move; once the trace has started,
		// moves are ignored.
		if (nbClicks == 0) {
			moveRefLine(me);
		}
	}

	@Override
	protected void actionWhenDragged(MouseEvent me) {
		if (nbClicks == 0) {
			moveRefLine(me);
		} else if (nbClicks == 1) {
			if (currentImageSlice == null || this == null) {
				return;
			}
			// Each drag event adds a hidden point at the mouse position, so the trace resolution
			// follows the rate of drag events.
			ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
			BasicObjectPoint newPoint = new BasicObjectPoint(meImagePoint, this);
			newPoint.getParams().setVisible(false);
			continuousPoints.add(newPoint);
			addBasicObject(newPoint, true);
			newPoint.finishPoint();
			if (continuousPoints.size() >= 2) {
				BasicObjectPoint lastPointBeforeNew = continuousPoints.get(continuousPoints.size() - 2);
				continuousLines.add(createNewLine(lastPointBeforeNew, newPoint));
			}
		} 
	}
	
	protected BasicObjectLine createNewLine(BasicObjectPoint fisrtPoint, BasicObjectPoint secondPoint) {
		BasicObjectLine lastLine = new BasicObjectLine(fisrtPoint, secondPoint, this);
		addBasicObject(lastLine, false);
		lastLine.finishLine();
		return lastLine;
	}

	/**
	 * Ignores events from any source other than an ImageWindowSlice, and switches the current
	 * slice to the one under the mouse before converting screen to image coordinates.
	 */
	protected void moveRefLine(MouseEvent me) {
		if (!(me.getSource() instanceof ImageWindowSlice)) {
			return;
		}
		setImageSlice((ImageWindowSlice) me.getSource());
		ScreenPoint screenPoint = new ScreenPoint(me);
		ImagePoint imagePoint = currentImageSlice.computeImagePoint(screenPoint);                
		//semi automatique                                                                                     
		if (nbClicks == 0) {
			drawRefLine(imagePoint);
		}
	}

	/**
	 * The line always spans the full region width, from xmin to xmax, at the mouse Y. It is
	 * created once and afterwards only its extremities are moved.
	 */
	private void drawRefLine(ImagePoint mousePoint) {
		Region r = getRegion(currentImageSlice.getDicomImage());
		ImagePoint leftPoint = new ImagePoint(r.xmin, mousePoint.getY());
		ImagePoint rightPoint = new ImagePoint(r.xmax, mousePoint.getY());		
		if (refLine == null) {
			refLine = new BasicObjectLine(leftPoint, rightPoint, this);
			addBasicObject(refLine, false, "dashed/thin_dashed");
		} else {
			refLine.getFirstExtremity().setImagePoint(leftPoint);
			refLine.getSecondExtremity().setImagePoint(rightPoint);
		}
		refLine.finishLine();
	}

	@Override
	public List<Action> getActions() {
		return getCommonActions();
	}

	@Override
	public void eventReceived(Event<?> event) {
		// Any event from the polyline re-snaps both end points to the reference line. They keep
		// their own X and take the Y of the line's matching extremity; the values and label are
		// then refreshed.
		if (event.getSource() == polyline) {
			//first point                                                                                            
			ImagePoint leftPoint = new ImagePoint(continuousPoints.get(0).getParams().getImagePoint().getX(), refLine.getFirstExtremity().getParams().getImagePoint().getY());
			continuousPoints.get(0).getParams().setImagePoint(leftPoint);
			//last point                                                                                             
			ImagePoint rightPoint = new ImagePoint(continuousPoints.get(continuousPoints.size() - 1).getParams().getImagePoint().getX(), refLine.getSecondExtremity().getParams().getImagePoint().getY());
			continuousPoints.get(continuousPoints.size() - 1).getParams().setImagePoint(rightPoint);
			measureCompleted(true);
			drawLabel();
		}
	}

	@Override
	protected void actionWhenPressed(MouseEvent me) {
		// nothing to do
	}

	@Override
	protected void removeMoveGroups() {
		// nothing to do
	}

	@Override
	protected List<MoveGroup> getMoveGroups() {
		List<MoveGroup> groups = new ArrayList <MoveGroup>();
		groups.add(continuousGroup);
		return groups;
	}

	@Override
	protected int getNbOfClicks() {
		return nbOfClicks;
	}

	@Override
	public ComplexObject newComplexObject() {
		return new ComplexObjectEcho3();
	}
	
	/**
	 * The values are recomputed on each call. The label text is always updated, but the label is
	 * moved back to the automatic position only if the user has not dragged it.
	 */
	private void drawLabel() {
		computeValues();
		ImagePoint labelPoint = getLabelPoint();                                    
		if (label == null) {
			createLabel(labelPoint); 
		} else {
			if (!isLabelMoved) {
				label.getParams().getLabelPosition().setImagePoint(labelPoint);
			}
			label.getParams().setLabelText(getLabelValues());
		}
	}
	

	private void createLabel(ImagePoint labelPoint) {
		BasicObjectPoint labelBasicPoint = new BasicObjectPoint(labelPoint, this);
		labelBasicPoint.getParams().setVisible(false);
		label = new BasicObjectLabel(labelBasicPoint, getLabelValues(), this);  
		// Any drag of the label marks it as moved, so later redraws leave its position alone.
		label.getEventProducer().addEventListener(new IEventListener() {
			@Override
			public void eventReceived(Event<?> event) {
				if (event instanceof BasicObjectEvent.BasicObjectEventDrag) {
					isLabelMoved = true;
				}
			}
		});
		label.getParams().setPainted(true);
		label.getParams().setTextAnchor(TEXT_ANCHOR_NW);
		label.setEnabled(true);
		addBasicObject(labelBasicPoint, false);
		addBasicObject(label, false);
		labelGroup.addIndependentBasicObject(labelBasicPoint);
		labelGroup.addIndependentBasicObject(label);
		// the label counts as moved unless it sits on the automatically computed position (imported measure)
		ImagePoint automaticLabelPoint = getLabelPoint();
		isLabelMoved = ! labelPoint.equalsApprox(automaticLabelPoint);
	}

	private ImagePoint getLabelPoint() {
		return new ImagePoint(labelPosX + 5, labelPosY);
	}

	@Override
	public MeasureDataModel getDataModel() {
		// Returns null until both the model and the label exist, and rewrites the model only while
		// measureisBeingUpdated is set. The flag is cleared at the end, so repeated calls return
		// the same model without rebuilding it.
		if (dataModel == null || label == null) {
			return null;
		}
		if (measureisBeingUpdated) {
			dataModel.clearPoints();
			for (BasicObjectPoint basicPoint : continuousPoints) {
				dataModel.addPoint(buildContextualPoint(basicPoint.getParams().getPoint()));
			}
			((Echo3DataModel)dataModel).setRefLine(refLine.getLine());
			addValue(TVIValue, MeasureValueType.US_TVI);
			addValue(VmaxValue, MeasureValueType.US_V_MAX);
			addValue(VmeanValue, MeasureValueType.US_V_MEAN);
			addValue(GPmaxValue, MeasureValueType.US_GP_MAX);
			addValue(GPmeanValue, MeasureValueType.US_GP_MEAN);
			dataModel.setLabelPosition(buildContextualPoint(label.getParams().getLabelPosition().getParams().getPoint()));
			// Colour is stored as a comma-separated "r,g,b" string, the form loadFromDataModel
			// passes to ColorRGB.
			dataModel.setColorRGB(getColor().getRed() + "," + getColor().getGreen() + "," + getColor().getBlue());
			measureisBeingUpdated = false;
		}
		return dataModel;
	}

	/**
     * Calcul les valeurs de l'Echo 3.
     */
    private void computeValues() {
    	try {
    		// Any failure, such as an empty point list or a missing reference line, is caught and
    		// logged. The previous values are then kept, but the label position has already been
    		// reset to 0,0.
    		double physX = usRegionCalibrationModule.getPhysicalDeltaX();
    		double physY = usRegionCalibrationModule.getPhysicalDeltaY();

            double tempITVValue = 0.0;
            double tempVmaxValue = 0.0;
            double tempVmeanValue = 0.0;
            double tempGPmaxValue = 0.0;
            double tempGPmeanValue = 0.0;

            labelPosX = 0;
            labelPosY = 0;

        	// The reference line's first extremity Y is the zero level; each point's offset from
        	// it is taken in image pixels.
        	double minY = refLine.getFirstExtremity().getParams().getImagePoint().getY();
        	
        	double maxMeanY;
        	double deltaMeanY;
        	double deltaX;
        	double deltaY = 0.0;
        	BasicObjectPoint firstPoint = null;
        	BasicObjectPoint secondPoint = null;
            for(int i = 0; i < continuousPoints.size() - 1; i ++) {
            	firstPoint = continuousPoints.get(i);
            	secondPoint = continuousPoints.get(i + 1);

            	// ITV                                                                                              
            	maxMeanY = (secondPoint.getParams().getImagePoint().getY() + firstPoint.getParams().getImagePoint().getY()) / 2;
            	deltaMeanY = maxMeanY - minY;
            	deltaX = secondPoint.getParams().getImagePoint().getX() - firstPoint.getParams().getImagePoint().getX();
            	// Trapezoid area: each segment adds its width times the mean offset of its two
            	// ends. For X 10,20,30 and Y 50,70,60 with the zero level at 40, this gives 10*20
            	// + 10*25 = 450.
            	tempITVValue += deltaX * deltaMeanY;

            	// Vmax  Vmean                                                                                             
            	deltaY = firstPoint.getParams().getImagePoint().getY() - minY;
            	// Mean velocity uses left-point rectangles, later divided by the total X span:
            	// (10*10 + 30*10) / (30-10) = 20 in the same example. Vmax starts at 0, so offsets
            	// at or below 0 never raise it.
            	tempVmeanValue += deltaY * deltaX;
            	tempVmaxValue = Math.max(tempVmaxValue, deltaY);
            }
            // If the first and last points share the same X, this divides by zero and gives an
            // infinite or NaN mean without throwing.
            tempVmeanValue  = tempVmeanValue / (continuousPoints.get(continuousPoints.size() - 1).getParams().getImagePoint().getX() - continuousPoints.get(0).getParams().getImagePoint().getX());
            if (secondPoint != null) {
                // The loop only checks the left point of each segment, so the final point's offset
                // is tested here. In the example it is 60-40 = 20, which leaves Vmax at 30.
                deltaY = secondPoint.getParams().getImagePoint().getY() - minY;
                tempVmaxValue = Math.max(tempVmaxValue, deltaY);
            }
            labelPosX = continuousPoints.get(continuousPoints.size() - 1).getParams().getImagePoint().getX();
            labelPosY = continuousPoints.get(continuousPoints.size() - 1).getParams().getImagePoint().getY();

            // Calcul des resultats (ITV, Vmax et Vmean)                                                   
            tempITVValue = - physX * physY * tempITVValue;
            tempVmaxValue = - physY * tempVmaxValue;
            tempVmeanValue = - physY * tempVmeanValue;
            // Gradient is 4·v² with v converted from cm/s to m/s by dividing by 100; for example,
            // Vmax 150 gives 4 * 1.5² = 9.
            tempGPmaxValue = 4 * tempVmaxValue * tempVmaxValue / (100 * 100);
            tempGPmeanValue = 4 * tempVmeanValue * tempVmeanValue / (100 * 100);

            TVIValue.setValue((float) tempITVValue);
            VmaxValue.setValue((float) tempVmaxValue);
            VmeanValue.setValue((float) tempVmeanValue);
            GPmaxValue.setValue((float) tempGPmaxValue);
            GPmeanValue.setValue((float) tempGPmeanValue);
    	} catch(Exception e) {
    		LOGGER.error("ComplexObjectEcho3 : Unable to compute values", e);
    	}

    }
	
	@Override
	public void forceUpdateMeasure() {
		// Builds the drawn objects on the first call only, since loadFromDataModel returns at once
		// once loaded is set, and then runs the inherited update.
		loadFromDataModel();
		super.forceUpdateMeasure();
	}

    public String[] getLabelValues() {
		// The order here, Vmax, Vmean, GPmax, GPmean and TVI, is the order in which the lines
		// appear in the label.
		String[] labelValues = {VmaxValue.formatValue(),
        			            VmeanValue.formatValue(),
        			            GPmaxValue.formatValue(),
        			            GPmeanValue.formatValue(),
        			            TVIValue.formatValue()};
        return labelValues;
	}

	

}
