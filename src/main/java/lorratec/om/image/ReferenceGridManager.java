package lorratec.om.image;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import lorratec.om.image.layer.ObjectOverlay;
import lorratec.om.image.layer.ReferenceGridSizeDialog;
import lorratec.om.image.layer.ReferenceGridSizeDialog.GridType;
import lorratec.util.geometry.ScreenPoint;

/**
 * this class allows to paint a grid on top of the current imageviewer image. It should be used (at least for now) in combination with ImageSliceViewer.paint method, for example : ImageSliceViewer.paint() {
 *        overlayManager.paintOverlay() referenceGridManager.paintGrid() . . . }
 */
public class ReferenceGridManager {
	public static Color GRID_COLOR = Color.LIGHT_GRAY;

	private GridType gridType = null;// CENTIMETER or REFERENCE
	private boolean labelsPainted = true;// when gridType is CENTIMETER,
	// specifies if the labels must be
	// painted or not
	// gridType dialog settings based on the type of grid selected:
	private float centimeterSize = 0;// space between 2 lines on the grid, where
	// gridType is CENTIMETER
	private int lineSize = 0;// lines number, based on the image height
	private int columnSize = 0;// columns number, based on the image width
	// real values used to paint the grid:
	private int cellHeightInPixels = 0;
	private int cellWidthInPixels = 0;

	private ImageSliceViewer imageSliceViewer;

	ReferenceGridSizeDialog referenceGridSizeDialog = null;

	public ReferenceGridManager(ImageSliceViewer imageSliceViewer) {
		this.imageSliceViewer = imageSliceViewer;
	}

	/**
	 * Copies the grid settings so another viewer shows the same grid; the dialog itself is not
	 * copied.
	 */
	public ReferenceGridManager getCopy(ImageSliceViewer imageSliceViewer) {
		ReferenceGridManager referenceGridManagerCopy = new ReferenceGridManager(imageSliceViewer);

		referenceGridManagerCopy.gridType = this.gridType;
		referenceGridManagerCopy.labelsPainted = this.labelsPainted;
		referenceGridManagerCopy.centimeterSize = this.centimeterSize;
		referenceGridManagerCopy.lineSize = this.lineSize;
		referenceGridManagerCopy.columnSize = this.columnSize;
		referenceGridManagerCopy.cellHeightInPixels = this.cellHeightInPixels;
		referenceGridManagerCopy.cellWidthInPixels = this.cellWidthInPixels;

		return referenceGridManagerCopy;
	}

	/**
	 * this method paints the reference grid on the current Graphics g, using the same transformation matrix that the corresponding image is (the current displayed image in the
	 * current imageSliceViewer The grid color is defined by the GRID_COLOR variable @ param g is expected to be a Graphics2D object
	 * 
	 */
	public void paintGrid(Graphics g, boolean displaySizeDialog, ImageSlice imageSlice) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(GRID_COLOR);

		if (displaySizeDialog) {
			displayGridSizeDialog();
		}
		computeCellDimension(imageSlice);
		createGridFromPixels(g2, imageSlice);
	}

	public boolean isCancelResult() {
		if (referenceGridSizeDialog != null) {
			return referenceGridSizeDialog.isCancelResult();
		}
		return false;
	}

	/**
	 * create horizontal and vertical lines for the reference grid using the current screen top-left position of the image @ param g is expected to be a Graphics2D object
	 */
	private void createGridFromPixels(Graphics2D g, ImageSlice imageSlice) {
		// a cell smaller than one pixel would never advance the loops below
		if (cellHeightInPixels <= 0 || cellWidthInPixels <= 0) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();// be careful at this point, if ever

		// later you want to use another stroke on the g graphics passed in
		// arguments for something else than the grid drawing...
		int imageHeight = imageSlice.getCurrentDisplayedImage().getDicomImage().getHeight();
		int imageWidth = imageSlice.getCurrentDisplayedImage().getDicomImage().getWidth();

		// horizontal lines
		for (int heightIndex = cellHeightInPixels; heightIndex < imageHeight; heightIndex += cellHeightInPixels) {
			int heightStep = heightIndex;
			if (gridType == GridType.CENTIMETER) {
				// In centimetre mode each step is snapped to the nearest multiple of
				// centimeterSize, avoiding drift from int truncation, e.g. with 0.5 mm spacing and
				// 1 cm cells, step 20 stays 20.
				float heightCmStep = Math
					.round((heightStep * imageSlice.getDicomImage().getPixelSpacingY() / 10.0f) / centimeterSize)
					* centimeterSize;
				heightStep = (int) ((heightCmStep / imageSlice.getDicomImage().getPixelSpacingY()) * 10.0f);
			}
			Point2D.Double point1 = ObjectOverlay.computeDisplayPoint(1, heightStep, imageSlice);
			ScreenPoint firstPoint = new ScreenPoint(point1.getX(), point1.getY());

			Point2D.Double point2 = ObjectOverlay.computeDisplayPoint(imageWidth, heightStep, imageSlice);
			ScreenPoint secondPoint = new ScreenPoint(point2.getX(), point2.getY());

			g2.drawLine((int) firstPoint.getX(), (int) firstPoint.getY(), (int) secondPoint.getX(), (int) secondPoint.getY());

			if ((labelsPainted && gridType != null) && (gridType == GridType.CENTIMETER)) {
				float centimetersStep = Math
					.round((heightStep * imageSlice.getDicomImage().getPixelSpacingY() / 10.0f) / centimeterSize)
					* centimeterSize;
				// Truncates the label to two decimals, e.g. 2.999 shows as 2.99.
				centimetersStep = (int) (centimetersStep * 100.0f) / 100.0f;
				ScreenPoint position = new ScreenPoint(Math.max(0, firstPoint.getX()), firstPoint.getY());

				ObjectOverlay.drawString(new String[]{"" + centimetersStep}, position, ObjectOverlay.TEXT_ANCHOR_SW, g2, imageSlice);
			}
		}
		// vertical lines
		for (int widthIndex = cellWidthInPixels; widthIndex < imageWidth; widthIndex += cellWidthInPixels) {
			int widthStep = widthIndex;
			if (gridType == GridType.CENTIMETER) {
				float widthCmStep = Math.round((widthStep * imageSlice.getDicomImage().getPixelSpacingX() / 10.0f) / centimeterSize)
					* centimeterSize;
				widthStep = (int) ((widthCmStep / imageSlice.getDicomImage().getPixelSpacingX()) * 10.0f);
			}
			Point2D.Double point1 = ObjectOverlay.computeDisplayPoint(widthStep, 1, imageSlice);
			ScreenPoint firstPoint = new ScreenPoint(point1.getX(), point1.getY());

			Point2D.Double point2 = ObjectOverlay.computeDisplayPoint(widthStep, imageHeight, imageSlice);
			ScreenPoint secondPoint = new ScreenPoint(point2.getX(), point2.getY());

			g2.drawLine((int) firstPoint.getX(), (int) firstPoint.getY(), (int) secondPoint.getX(), (int) secondPoint.getY());

			if ((labelsPainted && gridType != null) && (gridType == GridType.CENTIMETER)) {
				float centimetersStep = Math.round((widthStep * imageSlice.getDicomImage().getPixelSpacingX() / 10.0f) / centimeterSize)
					* centimeterSize;
				centimetersStep = (int) (centimetersStep * 100.0f) / 100.0f;
				ScreenPoint position = new ScreenPoint(firstPoint.getX(), Math.max(0, firstPoint.getY()));

				// Vertical-line labels are shifted 3 pixels right so they do not sit on the line.
				ObjectOverlay.drawString(new String[]{"" + centimetersStep}, position.plus(new ScreenPoint(3, 0)), ObjectOverlay.TEXT_ANCHOR_NW, g2, imageSlice);
			}
		}
	}

	/**
	 * displays a ReferenceGridSizeDialog with the current values retrieved from previous uses of it in the current imageSliceViewer if these values are valid, places them as
	 * default values in the dialog and set the new values - if they are valid -
	 */
	public void displayGridSizeDialog() {
		if (imageSliceViewer == null) {
			return;
		}

		// show a gridType size dialog, with current values if there are some
		if (gridType != null) {
			switch (gridType) {
			case REFERENCE:
				referenceGridSizeDialog = new ReferenceGridSizeDialog(imageSliceViewer, lineSize, columnSize);
				break;
			case CENTIMETER:
				referenceGridSizeDialog = new ReferenceGridSizeDialog(imageSliceViewer, centimeterSize, labelsPainted);
				break;
			default:
				break;
			}
		}
		else {
			referenceGridSizeDialog = new ReferenceGridSizeDialog(imageSliceViewer);
		}
		// The dialog is assumed modal: its results are read right after it returns.
		referenceGridSizeDialog.setVisible(true);

		if (referenceGridSizeDialog.isCancelResult()) {
			return;
		}

		// The grid type is kept even when the sizes below are rejected, so the old sizes stay in
		// use with the new type.
		gridType = referenceGridSizeDialog.getGridType();

		if (!isSizeValid(referenceGridSizeDialog)) {
			return;
		}

		if (gridType == GridType.CENTIMETER) {
			// Rounds to two decimals, e.g. 1.236 becomes 1.24.
			centimeterSize = Math.round(referenceGridSizeDialog.getCentimeters() * 100f) / 100f;
			// transform the value into a float with 2 numbers after the dot
			labelsPainted = referenceGridSizeDialog.getLabelsPainted();
		}
		else {
			lineSize = referenceGridSizeDialog.getLines();
			columnSize = referenceGridSizeDialog.getColumns();
		}
	}

	/**
	 * computes the real size in pixels of the cells defining the grid, given current gridType settings and the image's info
	 */
	private void computeCellDimension(ImageSlice imageSlice) {
		if (gridType == GridType.CENTIMETER) {
			cellHeightInPixels = computeCellHeightInPixels(centimeterSize, imageSlice);
			cellWidthInPixels = computeCellWidthInPixels(centimeterSize, imageSlice);
		}
		else if (lineSize == 0 || columnSize == 0) {
			// no REFERENCE values were ever set: no grid is painted
			cellHeightInPixels = 0;
			cellWidthInPixels = 0;
		}
		else {
			// Integer division: e.g. 512 rows in 3 lines gives 170-pixel cells.
			cellHeightInPixels = imageSlice.getCurrentDisplayedImage().getDicomImage().getHeight() / lineSize;
			cellWidthInPixels = imageSlice.getCurrentDisplayedImage().getDicomImage().getWidth() / columnSize;
		}
	}

	/**
	 * checks that the values in the referenceGridSizeDialog are valid
	 * 
	 * @return false if the values are outside acceptable bounds
	 */
	private boolean isSizeValid(ReferenceGridSizeDialog referenceGridSizeDialog) {
		if (gridType == null) {
			return false;
		}
		if (gridType == GridType.CENTIMETER) {
			if (referenceGridSizeDialog.getCentimeters() < 0.1) {
				return false;
			}
		}
		else {
			// A 1x1 grid is rejected, as is any count below 1; 1 by N is allowed.
			if ((referenceGridSizeDialog.getColumns() < 2) && (referenceGridSizeDialog.getLines() < 2)) {
				// at least one direction must be split into two or more cells
				return false;
			}
			else if ((referenceGridSizeDialog.getColumns() < 1) || (referenceGridSizeDialog.getLines() < 1)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return a converted centimeterSize in pixels height
	 */
	private int computeCellHeightInPixels(float centimeters, ImageSlice imageSlice) {
		// Pixel spacing is in millimetres, hence the factor 10: 1 cm at 0.5 mm spacing gives 20
		// pixels.
		int pixelsHeight = (int) ((centimeters / imageSlice.getCurrentDisplayedImage().getDicomImage().getPixelSpacingY()) * 10.0f);
		return pixelsHeight;
	}

	/**
	 * @return a converted centimeterSize in pixels width
	 */
	private int computeCellWidthInPixels(float centimeters, ImageSlice imageSlice) {
		int pixelsWidth = (int) ((centimeters / imageSlice.getCurrentDisplayedImage().getDicomImage().getPixelSpacingX()) * 10.0f);
		return pixelsWidth;
	}

	public void setImageSliceViewer(ImageSliceViewer imageSliceViewer) {
		this.imageSliceViewer = imageSliceViewer;
	}

}
