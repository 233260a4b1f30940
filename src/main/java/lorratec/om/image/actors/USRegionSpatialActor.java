/*
 * Outlines the calibrated ultrasound regions of the slice's DICOM image and keeps a numbered list
 * of echo measures. While the left mouse tool is an ActionObjectDrawOrMeasure, paint outlines
 * every region that one of the tool's supported regions accepts. Otherwise it outlines only the
 * region of the current BasicObjectActor's complex object. With a scope priority of 0 it never
 * becomes current in SliceActorList, so it paints but gets no mouse input.
 */
package lorratec.om.image.actors;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import lorratec.om.image.ActionManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.USRegionCalibrationModule;
import lorratec.om.image.USSupportedRegion;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectForEcho;
import lorratec.om.image.layer.MultiSliceObject;
import lorratec.om.image.layer.actions.ActionObjectDrawOrMeasure;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

public class USRegionSpatialActor implements ISliceActor {

	private ImageSlice imageSlice;
	/**
	 * A measure's index here is its position, pushed to it through setActorAndPosition and kept
	 * contiguous from 0.
	 */
	private List<ComplexObjectForEcho> echoMeasures = new ArrayList<ComplexObjectForEcho>();

	public MouseMotionListener getMouseMotionListener() {
		return null;
	}

	public MouseListener getMouseListener() {
		return null;
	}

	public double getScopePriority(MouseEvent e) {
		return 0;
	}

	public double getPaintPriority() {
		return 0;
	}

	public void setCurrent(boolean b) {}

	public boolean isCurrent() {
		return false;
	}

	public void paint(Graphics g) {

		Graphics2D g2 = (Graphics2D) g.create();

		g2.setColor(MultiSliceObject.DEFAULT_COLOR);
		g2.setStroke(new BasicStroke(2f));

		imageSlice.getDicomImage();

		ActionManager currentTool = imageSlice.getImageSliceViewer().getMouseToolsManager().getTool
				(MouseToolsManager.ToolSides.LEFT).getTool();
		if (currentTool instanceof ActionObjectDrawOrMeasure) {
			List<USRegionCalibrationModule> usRegionCalibrationModules = this.imageSlice.getDicomImage().getUSRegionCalibrationModules();
			USSupportedRegion[] srs = ((ActionObjectDrawOrMeasure) currentTool).getSupportedRegions();
			if (srs != null) {
				for (USRegionCalibrationModule usRegionCalibrationModule : usRegionCalibrationModules) {
					boolean drawRect = false;
					for (USSupportedRegion sr : srs) {
						// A supported region accepts a module when each of its four fields is
						// either null, which matches anything, or identical to the module's field.
						// Matching any one supported region is enough.
						if ((sr.getRegionFormat() == null || sr.getRegionFormat() == usRegionCalibrationModule.getRegionFormat())
								&& (sr.getRegionDataType() == null || sr.getRegionDataType() == usRegionCalibrationModule
								.getRegionDataType())
								&& (sr.getPhysicalUnitXDirection() == null || sr.getPhysicalUnitXDirection() ==
								usRegionCalibrationModule
								.getPhysicalUnitXDirection()) && (sr.getPhysicalUnitYDirection() == null || sr
								.getPhysicalUnitYDirection
										() == usRegionCalibrationModule.getPhysicalUnitYDirection()))
							drawRect = true;
					}
					if (drawRect)
						drawRect(usRegionCalibrationModule, g2);
				}
			}
		} else {
			// Outside draw or measure mode, only the region the hovered or selected object was
			// measured in is shown, and only when that object has one.
			final ISliceActor currentActor = imageSlice.getActorsList().getCurrentActor();
			if (currentActor instanceof BasicObjectActor) {
				ComplexObject complexObject = ((BasicObjectActor) currentActor).getRelatedBasicObject().getComplexObject
						();
				if (complexObject.getUSRegionCalibrationModule() != null)
					drawRect(complexObject.getUSRegionCalibrationModule(), g2);
			}
		}
	}

	/**
	 * Draw the rectangle of the region with its data type and format labels
	 * @param rcm region calibration module to draw
	 * @param g2 graphics to draw on
	 */
	private void drawRect(USRegionCalibrationModule rcm, Graphics2D g2) {
		// convert to screen position
		Rectangle r = rcm.getRegionLocationAsRectangle();
		// Both corners go through the image-to-screen transform, so the outline follows zoom and
		// pan, and width and height come from their difference.
		ScreenPoint topLeft = imageSlice.computeScreenPoint(new ImagePoint(r.getMinX(), r.getMinY()));
		ScreenPoint bottomRight = imageSlice.computeScreenPoint(new ImagePoint(r.getMaxX(), r.getMaxY()));

		g2.drawRect((int) topLeft.getX(), (int) topLeft.getY(), (int) (bottomRight.getX() - topLeft.getX()),
				(int) (bottomRight.getY() - topLeft.getY()));
		// The two labels sit 12 px apart, starting 12 px right of and below the top-left corner.
		g2.drawString(rcm.getRegionDataType().getDisplayValue(), (int) topLeft.getX() + 12, (int) topLeft.getY() + 12);
		g2.drawString(rcm.getRegionFormat().getDisplayValue(), (int) topLeft.getX() + 12, (int) topLeft.getY() + 24);

	}

	public Cursor getActorCursor(MouseEvent e) {
		return null;
	}

	public void setImageSlice(ImageSlice imageSlice) {
		this.imageSlice = imageSlice;

	}

	public void cleanMemory() {

	}

	public void buildPopupMenu(JComponent menu, MouseEvent me) {
		return;
	}

	/**
	 * Add a measure
	 *
	 * @param measure measure to add
	 */
	public void addMeasure(ComplexObjectForEcho measure) {

		// A measure already in the list is ignored and keeps its position; a new one gets the
		// index size - 1, so the first measure is 0.
		if (echoMeasures.contains(measure)) return;
		echoMeasures.add(measure);
		measure.setActorAndPosition(this, echoMeasures.size() - 1);

	}

	/**
	 * Remove the measure from the list
	 *
	 * @param measure measure to remove
	 */
	public void removeMeasure(ComplexObjectForEcho measure) {

		echoMeasures.remove(measure);
		// The removed measure is detached with a null actor and position -1, then the others are
		// renumbered. For example, removing index 1 of three leaves the former index 2 at index 1.
		measure.setActorAndPosition(null, -1);

		// renumber the remaining measures
		for (int i = 0; i < echoMeasures.size(); i++) {
			echoMeasures.get(i).setActorAndPosition(this, i);
		}

		measure.repaintSlices();

	}
}
