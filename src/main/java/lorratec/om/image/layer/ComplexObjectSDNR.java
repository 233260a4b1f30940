package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.slf4j.Logger;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.CalendarUtilities;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * A Complex Object used for SDNR measurements.
 * It implements everything needed to place the ROIs and display the SDNR.
 */
public class ComplexObjectSDNR extends ComplexObject {

	private static final Logger	LOGGER				= LoggerFactory.getInstance().getDefaultLogger();
	
	/**
	 * We need two clicks to finish this measurement
	 */
	private static int			nbOfClicks			= 2;
	
	/**
	 * The size of the ROIs, in millimeters
	 */
	private double				roiSize				= 8;

	// Basic objects setup
	/**
	 * The rectangle representing the phantom ROI, if rect shape
	 */
	private BasicObjectRectangle	phantomRectangleROI		= null;
	/**
	 * The rectangle representing the background ROI, if rect shape
	 */
	private BasicObjectRectangle	backgroundRectangleROI	= null;
	
	/**
	 * The circle representing the phantom ROI, if circle shape
	 */
	private BasicObjectCircle	phantomCircleROI		= null;
	/**
	 * The circle representing the background ROI, if circle shape
	 */
	private BasicObjectCircle	backgroundCircleROI		= null;
	
	/**
	 * The rectangle containing the SDNR value (rectangle ROIs)
	 */
	private BasicObjectRectangleSDNR	rectangleSDNR	= null;

	/**
	 * The circle containing the SDNR value (if circle ROIs)
	 */
	private BasicObjectCircleSDNR	circleSDNR	= null;
	
	// Move groups definition
	/**
	 * The rectangle ROIs move group. This is the only used in RECTANGLE mode.
	 */
	private MoveGroup			sdnrGroup			= new MoveGroup(this);
	
	/**
	 * The movegroup for the phantom circle ROI, if circle shape
	 */
	private MoveGroup			phantomCircleGroup		= new MoveGroup(this);
	
	/**
	 * The movegroup for the background circle ROI, if circle shape
	 */
	private MoveGroup			backgroundCircleGroup	= new MoveGroup(this);

	/**
	 * Inner enum for ROI zones, each corresponding to a rectangle or circle ROI <br/>(background or phantom)
	 */
	private enum ROIZone {
		PHANTOM, BACKGROUND
	}
	
	/**
	 * The enum for possible shapes of the ROIs (Rectangle and circle)
	 */
	public enum SDNRShape {
		RECTANGLE, CIRCLE
	}

	/**
	 * The shape of the current SDNR (rectangles or circles)
	 */
	private SDNRShape shape = SDNRShape.RECTANGLE;
	
	/**
	 * Constructor
	 */
	public ComplexObjectSDNR() {
		super();
	}
	
	@Override
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectSDNRParams();
	}

	@Override
	protected void actionWhenClick(MouseEvent me) {
		// The phantom ROI is placed on the first click, and the background ROI and the SDNR result
		// on the second. Clicks always build rectangles; the circle shape is reached only through
		// setShape.
		if (currentImageSlice != null && this != null) {
			ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);

			if (nbClicks == 1) {
				createRectangleROI(ROIZone.PHANTOM, meImagePoint);
				
			} else if (nbClicks == 2) {
				createRectangleROI(ROIZone.BACKGROUND, meImagePoint);
				createRectangleSDNR(null);
				// The group is built only after all three objects exist, since it reads them
				// according to the current shape.
				createSDNRGroup();
				
				setBasicObjectsActionsProducer();
			}
		}
	}


	// ------------------------------
	// Rectangle shape methods
	// ------------------------------
	/**
	 * Creates a rectangle ROI at the designated point
	 * @param zone The zone we're working on, background or phantom
	 * @param centerPoint The point to place on the rectangle's center
	 */
	private void createRectangleROI(ROIZone zone, ImagePoint centerPoint) {
		// The pixel size is recomputed from the current image spacing on every call, so each ROI
		// takes the spacing of the image it is created on. For example, an 8 mm ROI with 0.5 mm
		// spacing gives 16 x 16 pixels.
		double[] rectangleROISize = computeRectangleROIPixelSize();

		switch (zone) {
		case PHANTOM:
			phantomRectangleROI = new BasicObjectRectangle(centerPoint, 
					rectangleROISize[0], rectangleROISize[1], this);
			phantomRectangleROI.finishRectangle();
			phantomRectangleROI.enableExtremities(false);
			// The ROI is added without its own extremity points, and its extremities are disabled,
			// so the rectangle can be moved but not resized by hand.
			addBasicObject(phantomRectangleROI, false);
			break;
		case BACKGROUND:
			backgroundRectangleROI = new BasicObjectRectangle(centerPoint, 
					rectangleROISize[0], rectangleROISize[1], this);
			backgroundRectangleROI.finishRectangle();
			backgroundRectangleROI.enableExtremities(false);
			addBasicObject(backgroundRectangleROI, false);
			break;
		default:
			LOGGER.info("Unknown ROI zone");
		}
	}

	/**
	 * Creates the shape containing the SDNR value
	 */
	private void createRectangleSDNR(ImagePoint position) {
		// Both rectangle ROIs must already exist, because the SDNR object is built from the
		// phantom and background pair.
		rectangleSDNR = new BasicObjectRectangleSDNR(phantomRectangleROI, backgroundRectangleROI, this);

		// A null position keeps the label placement chosen by the SDNR object; a non-null position
		// carries over the label spot from the previous shape.
		if (position != null)
			rectangleSDNR.getParams().getLabelPosition().getParams().setImagePoint(position);

		// The arrow is adapted before finishing, so the finished SDNR object starts from the final
		// label position.
		rectangleSDNR.adaptArrowExtremity();
		rectangleSDNR.finishSDNR();
		addBasicObject(rectangleSDNR, false);
	}


	// ------------------------------
	// Circle shape methods
	// ------------------------------

	/**
	 * Creates a circle ROI at the designated point
	 * @param zone The zone we're creating the ROI for
	 * @param centerPoint The center point
	 */
	private void createCircleROI(ROIZone zone, ImagePoint centerPoint) {
		switch (zone) {
		case PHANTOM:
			phantomCircleROI = new BasicObjectCircle(centerPoint, this);
			// The radius point is placed half the ROI size above the center. For example, 8 mm
			// with 0.5 mm spacing gives a radius of 8 pixels, so the point sits at the center
			// minus (0, 8).
			phantomCircleROI.setRadiusPoint(new BasicObjectPoint(phantomCircleROI.getParams().getCenterPoint().getParams().getImagePoint().minus(new ImagePoint(0, computeCircleROIPixelSize())), this));
			phantomCircleROI.finishCircle();
			// The radius point is disabled so the circle keeps its computed size; resizing goes
			// only through the size dialog.
			phantomCircleROI.getParams().getRadiusPoint().setEnabled(false);
			addBasicObject(phantomCircleROI, false);
			break;
		case BACKGROUND:
			backgroundCircleROI = new BasicObjectCircle(centerPoint, this);
			backgroundCircleROI.setRadiusPoint(new BasicObjectPoint(backgroundCircleROI.getParams().getCenterPoint().getParams().getImagePoint().minus(new ImagePoint(0, computeCircleROIPixelSize())), this));
			backgroundCircleROI.finishCircle();
			backgroundCircleROI.getParams().getRadiusPoint().setEnabled(false);
			addBasicObject(backgroundCircleROI, false);
			break;
		default:
			LOGGER.info("Unknown ROI zone");
		}
	}


	/**
	 * Creates the shape containing the SDNR value
	 */
	private void createCircleSDNR(ImagePoint position) {
		// Both circle ROIs must exist before this call, since the SDNR object reads from the pair.
		circleSDNR = new BasicObjectCircleSDNR(phantomCircleROI, backgroundCircleROI, this);

		if (position != null)
			circleSDNR.getParams().getLabelPosition().getParams().setImagePoint(position);

		circleSDNR.adaptArrowExtremity();
		circleSDNR.finishSDNR();
		addBasicObject(circleSDNR, false);
	}

	/**
	 * Computes the pixel size for rectangle ROIs using the roiSize field
	 * @return The size of the ROIs, given the current pixel size and position and roiSize
	 */
	private double[] computeRectangleROIPixelSize() {
		// The X and Y spacing are used separately, so on anisotropic pixels the square millimeter
		// ROI becomes a non-square pixel rectangle. A zero spacing would give an infinite size.
		double roiPixelSizeWidth = roiSize
		/ getObjectOverlayParams().getObjectReferences().getDicomImage().getPixelSpacingX();
		double roiPixelSizeHeight = roiSize
		/ getObjectOverlayParams().getObjectReferences().getDicomImage().getPixelSpacingY();

		double[] size = new double[] { roiPixelSizeWidth, roiPixelSizeHeight };

		return size;
	}

	/**
	 * Computes the pixel size for circle ROIs using the roiSize field
	 * @return The size of the ROIs, given the current pixel size and position and roiSize
	 */
	private double computeCircleROIPixelSize() {
		// Only the X spacing is used, so the circle stays round in pixels even when the Y spacing
		// differs.
		return roiSize/2 / getObjectOverlayParams().getObjectReferences().getDicomImage().getPixelSpacingX();
	}

	@Override
	protected void actionWhenMove(MouseEvent me) {
	}

	@Override
	protected void actionWhenPressed(MouseEvent me) {
	}

	@Override
	protected void actionWhenDragged(MouseEvent me) {
	}


	@Override
	protected int getNbOfClicks() {
		return nbOfClicks;
	}

	@Override
	protected void removeMoveGroups() {
		sdnrGroup.clearAll();
		phantomCircleGroup.clearAll();
		backgroundCircleGroup.clearAll();
	}

	/**
	 * Returns the actions of the complexObject. 
	 * Handles SDNR actions exclusively.
	 */
	@Override
	public List<javax.swing.Action> getActions() {

		List<javax.swing.Action> actions = new ArrayList<javax.swing.Action>();
		actions.addAll(getCommonActions());

		// Adding specific actions
		actions.add(new ComplexObjectAction.ComplexObjectActionSDNRDisplaySurfaces(this));
		actions.add(new ComplexObjectAction.ComplexObjectActionSDNRChangeShape(this));
		actions.add(new ComplexObjectAction.ComplexObjectActionSDNRResizeROI(this));
		actions.add(new ComplexObjectAction.ComplexObjectActionSDNRCopy(this));

		return actions;
	}

	
	/**
	 * Sets the surfaces displaying mode of the SDNR result
	 * @param displayed True if surfaces must be displayed, false otherwise
	 */
	public void setDisplayedSurfaces(boolean displayed){
		// The result object of the current shape must exist, so this is valid only after the
		// measurement is finished.
		switch (shape) {
		case RECTANGLE:
			rectangleSDNR.getParams().setDisplaySurfaces(displayed);
			break;
		case CIRCLE:
			circleSDNR.getParams().setDisplaySurfaces(displayed);
			break;
		default:
			LOGGER.info("Unknown ROI shape");
		}

		repaintSlices();
	}

	/**
	 * Gives the surfaces displaying mode of the SDNR result
	 * @return True if surfaces must be displayed, false otherwise
	 */
	public boolean isDisplayedSurfaces(){
		switch (shape) {
		case RECTANGLE:
			return rectangleSDNR.getParams().isDisplaySurfaces();
		case CIRCLE:
			return circleSDNR.getParams().isDisplaySurfaces();
		default:
			LOGGER.info("Unknown ROI shape");
		}
		return false;
	}

	/**
	 * Adds the ROIs to the move group
	 */
	private void createSDNRGroup(){

		// We clear all groups to avoid ghost objects
		sdnrGroup.clearAll();
		phantomCircleGroup.clearAll();
		backgroundCircleGroup.clearAll();

		switch (shape) {
		case RECTANGLE:
			// In rectangle mode the ROIs and the result are independent members of one group.
			sdnrGroup.addIndependentBasicObject(phantomRectangleROI);
			sdnrGroup.addIndependentBasicObject(backgroundRectangleROI);
			sdnrGroup.addIndependentBasicObject(rectangleSDNR);
			break;
		case CIRCLE:
			// In circle mode each circle moves together with its center point, while its radius
			// point is independent. The result gets a group of its own.
			phantomCircleGroup.addMovedBasicObject(phantomCircleROI);
			phantomCircleGroup.addMovedBasicObject(phantomCircleROI.getParams().getCenterPoint());
			phantomCircleGroup.addIndependentBasicObject(phantomCircleROI.getParams().getRadiusPoint());
			backgroundCircleGroup.addMovedBasicObject(backgroundCircleROI);
			backgroundCircleGroup.addMovedBasicObject(backgroundCircleROI.getParams().getCenterPoint());
			backgroundCircleGroup.addIndependentBasicObject(backgroundCircleROI.getParams().getRadiusPoint());
			sdnrGroup.addIndependentBasicObject(circleSDNR);
			break;
		default:
			LOGGER.info("Unknown ROI shape");			
		}	
	}
	
	// ------------------------------
	// Getters and setters
	// ------------------------------	
	
	/**
	 * Returns the current shape of the SDNR result
	 * @return The type of the SDNR shape <br/>The shape is either RECTANGLE or CIRCLE
	 */
	public SDNRShape getShape() {
		return shape;
	}

	/**
	 * Sets the shape of the SDNR display, either a rectangle or a circle<br/> 
	 * It builds the correct set of basic objects depending on the new shape
	 * @param shape The shape to be set
	 */
	public void setShape(SDNRShape shape) {
		// Returning early on an unchanged shape matters, because the conversion below reads the
		// objects of the old shape, and those are null for the shape already in use.
		if (shape == getShape())
			return;

		this.shape = shape;
		// We first create the new SDNR

		switch (shape) {
		case RECTANGLE:
			
			// Each new object is created from the old one's center before the old one is removed
			// and nulled, so every read happens while the old object still exists.
			createRectangleROI(ROIZone.PHANTOM, phantomCircleROI.getParams().getCenterPoint().getParams().getImagePoint());
			removeBasicObject(phantomCircleROI);
			phantomCircleROI = null;
			createRectangleROI(ROIZone.BACKGROUND, backgroundCircleROI.getParams().getCenterPoint().getParams().getImagePoint());
			removeBasicObject(backgroundCircleROI);
			backgroundCircleROI = null;
			createRectangleSDNR(circleSDNR.getParams().getLabelPosition().getParams().getImagePoint());
			removeBasicObject(circleSDNR);
			circleSDNR = null;
			
			break;
		case CIRCLE:
			
			// The new circle is centered on the rectangle's image center; the size comes from
			// roiSize, not from the rectangle.
			createCircleROI(ROIZone.PHANTOM, new ImagePoint(phantomRectangleROI.getImageRectangle().getCenterX(), phantomRectangleROI.getImageRectangle().getCenterY()));
			removeBasicObject(phantomRectangleROI);
			phantomRectangleROI = null;
			createCircleROI(ROIZone.BACKGROUND, new ImagePoint(backgroundRectangleROI.getImageRectangle().getCenterX(), backgroundRectangleROI.getImageRectangle().getCenterY()));
			removeBasicObject(backgroundRectangleROI);
			backgroundRectangleROI = null;
			createCircleSDNR(rectangleSDNR.getParams().getLabelPosition().getParams().getImagePoint());
			removeBasicObject(rectangleSDNR);
			rectangleSDNR = null;
			
			break;
		default:
			LOGGER.info("Unknown ROI shape");			
		}	
		
		
		// Then we set the shape's actions producer and recreate the move groups
		setBasicObjectsActionsProducer();
		createSDNRGroup();

		repaintSlices();
	}

	@Override
	public ComplexObject newComplexObject() {
		return new ComplexObjectSDNR();
	}

	/**
	 * Returns the current SDNR value, with a date, in a string fit for clipboard
	 * @return The format is : date  + '\t' + sdnr
	 */
	public String getSDNRValueString() {
		Calendar cal = new GregorianCalendar();
		// The clipboard string is the current date followed by a tab and the SDNR value. In an
		// unknown shape, only the date is returned.
		String dateAndSDNRValue = CalendarUtilities.getStringFromCalendar(cal, 1, false, false);

		switch (shape) {
		case RECTANGLE:
			dateAndSDNRValue += "\t" + rectangleSDNR.getParams().getSdnrValue();
			break;
		case CIRCLE:
			dateAndSDNRValue += "\t" + circleSDNR.getParams().getSdnrValue();
			break;
		default:
			LOGGER.info("Unknown ROI shape");			
		}
		return dateAndSDNRValue;
	}

	/**
	 * Inner class to ask user for ROI size<br/>
	 */
	public static class SDNRSizeDialog extends AbstractOkCancelDialog {
		/**
		 * The content pane of the dialog
		 */
		private JPanel							contentPane;
		/**
		 * The group overlay of the subgrid
		 */
		private ObjectOverlay		objectOverlay;

		/**
		 * Old grid size
		 */
		private final int						oldSize;

		/**
		 * The size of the grid in millimeters
		 */
		private int			millimeters	= 0;
		/**
		 * The text field containing the size in millimeters
		 */
		protected JTextField	millimetersValue	= new JTextField(5);
		/**
		 * The millimeters label
		 */
		final JLabel			labelMillimeters	= new JLabel(StringUtilities.formatMessage(Language.translate("millimeters"), null));

		/**
		 * Constructor
		 *
		 * @param imageViewer
		 *            the parent component of the dialog
		 */
		public SDNRSizeDialog(ImageSliceViewer imageViewer, int oldSize, ObjectOverlay objectOverlay) {
			super(imageViewer, Language.translate("Grid size"));
			this.oldSize = oldSize;
			this.objectOverlay = objectOverlay;
			// right-align the value inside the textfield
			millimetersValue.setHorizontalAlignment(JTextField.RIGHT);
		}

		/**
		 * Init the dialog
		 */
		@Override
		public void initDialog() {
			// When there is no overlay, or the display unit is not "mm", the dialog content is
			// never built.
			if (objectOverlay == null)
				return;

			String measureDisplayUnit = objectOverlay.getObjectOverlayParams().getMeasureDisplayUnit();
			// mm only for the moment
			if (!"mm".equals(measureDisplayUnit))
				return;

			super.initDialog();

			// init content pane
			contentPane = getMainPanel();
			contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			contentPane.setLayout(new BorderLayout(10, 5));

			// A size of zero or less leaves the field empty rather than prefilled.
			if (oldSize > 0)
				millimetersValue.setText("" + oldSize);
			contentPane.add(millimetersValue, BorderLayout.CENTER);
			contentPane.add(labelMillimeters, BorderLayout.EAST);

			pack();
		}

		/**
		 * Performs basic validation : the distance is numeric
		 *
		 * @exception Exception
		 *                if a validation constraint is not respected
		 */
		@Override
		protected boolean validateInput() throws Exception {
			try {
				// Surrounding spaces are trimmed before parsing. Any text that is not an integer
				// is rejected with a message.
				millimeters = new Integer(millimetersValue.getText().trim()).intValue();
			} catch (NumberFormatException e) {
				throw new Exception("Please enter valid numbers");
			}
			// a 2x2 grid is to small, less wouldn't make any sens
			if (millimeters < 2)
				throw new Exception("Please enter higher value");

			return true;
		}

		/**
		 * Returns the size of the grid in millimeters
		 *
		 * @return the size of the grid in millimeters
		 */
		protected int getMillimeters() {
			return millimeters;
		}
	}
	
	/**
	 * Displays a dialog asking for the new ROIs size<br/> 
	 * The size is needed for ROI resizing
	 */
	public void displaySizeDialogAndResizeROI() {

		// The current size is truncated to an int to prefill the dialog.
		SDNRSizeDialog sizeDialog = new SDNRSizeDialog(currentImageSlice.getImageSliceViewer(), (int) roiSize, this);
		sizeDialog.setVisible(true);

		// Cancel
		if (sizeDialog.isCancelResult())
			return;
		
		// The new size is stored before recomputing, because the compute methods read roiSize.
		roiSize = sizeDialog.getMillimeters();
		
		// Actual resize, depending on the shape
		switch (shape) {
		case RECTANGLE:
			double[] newSize = computeRectangleROIPixelSize();
			Dimension newDimension = new Dimension();
			newDimension.setSize(newSize[0], newSize[1]);
			
			// Both ROIs receive the same dimension; their positions are left unchanged.
			phantomRectangleROI.resizeWithDimension(newDimension);
			backgroundRectangleROI.resizeWithDimension(newDimension);
			break;
		case CIRCLE:
			double newRadius = computeCircleROIPixelSize();
			phantomCircleROI.resize(newRadius);
			backgroundCircleROI.resize(newRadius);
			break;
		default:
		}
		
		repaintSlices();
	}
	
	@Override
	protected List<MoveGroup> getMoveGroups() {
		// All three groups are always returned, even if some are empty for the current shape.
		List<MoveGroup> groups = new ArrayList<MoveGroup>();
		groups.add(sdnrGroup);
		groups.add(phantomCircleGroup);
		groups.add(backgroundCircleGroup);
		return groups;
	}
	
	@Override
	public ComplexObjectSDNRParams getParams() {
		return (ComplexObjectSDNRParams) super.getParams();
	}
	
	@Override
	public void setParams(ComplexObjectParams complexObjectParams) {
		// Params of any other type are ignored without notice.
		if (complexObjectParams instanceof ComplexObjectSDNRParams)
			super.setParams(complexObjectParams);
	}
}
