/*
 * Shared base for overlays drawn on an MPR slice panel during export. It holds the export, the
 * focus point manager and the panel, and hit-tests the mouse against lines within a handle
 * distance. It draws lines cut to the panel bounds with opacity and stroke width chosen by
 * selection, and builds a clip that keeps a circle around the focus point free. The mouse adapter
 * fields start null and are only returned here.
 */
package telvetro.om.image.mpr.export;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.util.List;

import lorratec.util.geometry.Line2D;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.Rect2D;
import lorratec.util.geometry.SpacePosition2D;

import telvetro.om.image.mpr.MprFocusPointManager;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.util.ScreenPosition2D;

public class MprExportAbstractActor {

    protected MprExport export;
    protected MprFocusPointManager focusPointManager;
    protected MprImageWindowSlice imageSlice;
    
    /**
     * One eighth of the smaller panel side, clamped to 20..60, e.g. 400x300 gives 37, 100x100
     * gives 20 and 800x800 gives 60.
     */
    public int getCentralFreeSpaceSize() {
        return Math.min(60, Math.max(20, Math.min(imageSlice.getWidth(), imageSlice.getHeight()) / 8));
    }
    protected Color color = Color.pink;
    protected Color colorProgress = Color.red;
    
    protected static int HANDLE_DISTANCE = 30;
    
    protected static float alphaNotSelected = 0.6f;
    protected static float alphaSelected = 1f;
    protected static Stroke strokeNotSelected = new BasicStroke(1.0f);
    protected static Stroke strokeSelected = new BasicStroke(3.0f);
    
    protected MouseMotionAdapter mouseMotionAdapter;
    protected MouseAdapter mouseAdapter;
    protected ScreenPosition2D lastActiveMousePosition = null;

    public MprExportAbstractActor(MprFocusPointManager focusPointManager) {
        this.focusPointManager = focusPointManager;
    }
    
    /**
     * Distances are in screen pixels. Only lines within the handle distance qualify, ties keep the
     * first, and no qualifying line, a null list, an empty list or a null position gives null.
     */
    protected LineSegment<ScreenPosition2D> findClosestLineSegment(List<LineSegment<ScreenPosition2D>> lines, ScreenPosition2D screenPosition, double handle_distance) {
        if (lines == null || lines.isEmpty() || screenPosition == null) {
            return null;
        }
        double shortestDistance = Double.MAX_VALUE;
        LineSegment closestLineSegment = null;
        for (LineSegment lineSegment : lines) {
            double distance = screenPosition.computeDistanceTo(lineSegment);
            if (distance <= handle_distance) {
                if (distance < shortestDistance) {
                    shortestDistance = distance; 
                    closestLineSegment = lineSegment;
                }
            }
        }        
        return closestLineSegment;
    }
    
    protected Line2D<SpacePosition2D> findClosestLine2D(List<Line2D<SpacePosition2D>> lines, ScreenPosition2D screenPosition, double handle_distance) {
        if (lines == null || lines.isEmpty() || screenPosition == null) {
            return null;
        }
        // Converting to space coordinates first means the handle distance here is measured in
        // space units, not pixels.
        SpacePosition2D spacePosition = imageSlice.computeSpacePosition(screenPosition);
        double shortestDistance = Double.MAX_VALUE;
        Line2D<SpacePosition2D> closestLine = null;
        for (Line2D<SpacePosition2D> line : lines) {
            double distance = spacePosition.computeDistanceTo(line);
            if (distance <= handle_distance) {
                if (distance < shortestDistance) {
                    shortestDistance = distance; 
                    closestLine = line;
                }
            }
        }        
        return closestLine;
    }

    protected LineSegment<ScreenPosition2D> paintLine(Graphics g, Line2D<ScreenPosition2D> line, boolean isSelected) {
        if (line.isValid()) {
            // The composite and stroke are set on the passed graphics and stay in effect for later
            // drawing with it.
            if (!isSelected) {
                ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alphaNotSelected));
                ((Graphics2D)g).setStroke(strokeNotSelected);
            } else {
                ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alphaSelected));
                ((Graphics2D)g).setStroke(strokeSelected);
            }
            Dimension size = imageSlice.getSize();
            ScreenPosition2D screenTopRight = new ScreenPosition2D(size.width - 1, size.height - 1);
            ScreenPosition2D screenBottomLeft = new ScreenPosition2D(0.0, 0.0);
            Rect2D<ScreenPosition2D> bounds = new Rect2D(screenBottomLeft, screenTopRight);
            List intersections = bounds.computeIntersections(line);
            // Only a line crossing the panel rectangle in exactly two points is drawn and
            // returned; otherwise, or for an invalid line, null is returned.
            if (intersections.size() == 2) {
                Point3D point1 = (Point3D)intersections.get(0);
                Point3D point2 = (Point3D)intersections.get(1);
                LineSegment segment = new LineSegment(point1, point2);
                segment.drawLine(g);
                return segment;
            }
        }
        return null;
    }
    
     /**
      * Subtracts a circle of radius getCentralFreeSpaceSize, centred on the focus point's screen
      * position, from the current clip bounds.
      */
     protected Shape computeClip(Graphics g2, MprFocusPointManager fpm) {
        Rectangle clipBounds = g2.getClipBounds();
        ScreenPosition2D focusPoint = imageSlice.computeScreenPosition(fpm.getFocusPoint());
        Area clip = new Area(clipBounds);
        int freeSpace = getCentralFreeSpaceSize();
        Area circle = new Area(new Ellipse2D.Double(focusPoint.getX() - freeSpace, focusPoint.getY() - freeSpace, 2 * freeSpace, 2 * freeSpace));
        clip.subtract(circle);
        return clip;
    } 

     /**
      * Returns null until the field is assigned, since nothing in this class sets it.
      */
     public MouseListener getMouseListener() {
         return mouseAdapter;
     }
     
    public MouseMotionListener getMouseMotionListener() {
        return mouseMotionAdapter;
     }
}
