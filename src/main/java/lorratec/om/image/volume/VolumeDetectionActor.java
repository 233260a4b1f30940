/*
 * Draws a volume detection on one image slice and lets the user drag its boundary circles.
 * Painting fetches the current detection from the viewer's manager and overlays the volume mask,
 * the cut lines, the start lines and the circles. Each voxel position is converted to an image
 * point and then a screen point through the slice. The mouse listeners share the resizing, moving
 * and startDragPoint fields: a press inside a circle records the drag start, drags move or resize
 * that circle and repaint, and a release clears the drag state and restarts the computation.
 * setImageSlice must run before any listener or paint method, since all of them go through the
 * slice.
 */
package lorratec.om.image.volume;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import lorratec.awt.actions.Action;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.dicomImage;
import lorratec.om.image.volume.toolbar.data.VolumeDetectionStartData;
import lorratec.util.ArrayUtilities;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.VectorUtilities;
import lorratec.util.geometry.Circle;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.Rect2D;
import lorratec.util.geometry.ScreenPoint;
import lorratec.util.geometry.floodfill.BooleanArrayImageSource;

public class VolumeDetectionActor implements ISliceActor {

    private ImageSlice imageSlice;

    /**
     * Set through setCurrent; while true, circles get a thicker stroke and mask transparency is
     * raised by 0.2.
     */
    private boolean mouseInVolume;

    /**
     * Drag mode, chosen at the first qualifying drag event and kept until release, so a circle
     * being resized does not switch to moving when the pointer enters its interior.
     */
    private boolean resizing;
    private boolean moving;

    /**
     * Screen point of the previous drag step; moving measures its offset from here, and release
     * clears it.
     */
    private ScreenPoint startDragPoint;

    /**
     * Cache keys for paintPixelsAsImage: the mask image is rebuilt only when the slice's pixel
     * raster or the volume source differs by identity from these.
     */
    private Object paintedDicomImageData = null;
    private java.awt.Image paintedBufferedImage = null;
    private Object paintedVolumeData = null;

    private MouseListener mouseListener = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                showPopup(e);
            }

            // Only displayed boundary circles can be grabbed; a press inside any of them becomes
            // the reference point for moving.
            if (getCurrentVolumeDetection().isCalculationBoundaryDisplayed()) {
                for (VolumeDetectionStartData<Integer> startData : getCurrentVolumeDetection().getStartDataList()) {
                    if (startData.getCircle() != null) {
                        ScreenPoint screenPoint = new ScreenPoint(e);
                        PixelPosition3D pixelPosition3D = imageSlice.computePixelPosition3D(imageSlice.computeImagePoint(screenPoint));

                        boolean pointInCircleSurface = startData.getCircle().isPointInCircleSurface(pixelPosition3D);
                        if (pointInCircleSurface) {
                            startDragPoint = screenPoint;
                        }
                    }
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                showPopup(e);
            }

            // Every release, even a plain click, ends the drag and asks the current detection to
            // compute again with the possibly changed circles.
            startDragPoint = null;
            getCurrentVolumeDetection().startCompute();
            resizing = false;
            moving = false;
        }
    };

    private MouseMotionListener mouseMotionListener = new MouseMotionAdapter() {
        @Override
        public void mouseDragged(MouseEvent e) {
            // Drags act only while boundary circles are shown, and the event is then consumed so
            // it is not handled further.
            if (getCurrentVolumeDetection().isCalculationBoundaryDisplayed()) {
                List<VolumeDetectionStartData<Integer>> startDataList = getCurrentVolumeDetection().getStartDataList();
                for (VolumeDetectionStartData<Integer> startData : startDataList) {
                    if (startData.getCircle() != null) {
                        Circle<PixelPosition3D> circle = startData.getCircle();
                        ScreenPoint screenPoint = new ScreenPoint(e);
                        PixelPosition3D currentMousePosition = imageSlice.computePixelPosition3D(imageSlice.computeImagePoint(screenPoint));

                        boolean pointInCircleSurface = circle.isPointInCircleSurface(currentMousePosition);
                        boolean pointAroundCircle = circle.isPointAroundCircle(currentMousePosition, 2, 50);
                        if (pointInCircleSurface || pointAroundCircle) {

                            // do not change the mode while the circle is being dragged
                            if (!resizing && !moving) {
                                // The ring around the edge wins over the interior, so grabbing
                                // near the border resizes rather than moves.
                                if (pointAroundCircle) {
                                    resizing = true; // resize
                                } else if (pointInCircleSurface) {
                                    moving = true; // move the circle
                                }
                            }

                            if (resizing) {
                                // The radius is kept as a point on the circle, so resizing just
                                // moves that point to the pointer.
                                circle.setRadius(currentMousePosition);
                            } else if (moving) {
                                // Offset since the last step: a previous x of 100 and a pointer at
                                // x 105 shift both the center and the radius point by 5, so the
                                // size is unchanged.
                                PixelPosition3D startPoint = imageSlice.computePixelPosition3D(imageSlice.computeImagePoint(startDragPoint));

                                // calculate the difference between the new and the old mouse position
                                circle.setCenter(new PixelPosition3D(circle.getCenter().getX() + currentMousePosition.getX() - startPoint.getX(),
                                        circle.getCenter().getY() + currentMousePosition.getY() - startPoint.getY(),
                                        currentMousePosition.getZ() + currentMousePosition.getZ() - startPoint.getZ()));
                                circle.setRadius(new PixelPosition3D(circle.getRadius().getX() + currentMousePosition.getX() - startPoint.getX(),
                                        circle.getRadius().getY() + currentMousePosition.getY() - startPoint.getY(),
                                        currentMousePosition.getZ() + currentMousePosition.getZ() - startPoint.getZ()));

                                // The next step measures from this point, so each offset is
                                // applied once.
                                startDragPoint = screenPoint;
                            }
                            imageSlice.repaint();
                        }
                    }
                }
                e.consume();
            }

        }
    };

    @Override
    public void buildPopupMenu(JComponent menu, MouseEvent me) {
        // not implemented
    }

    @Override
    public void cleanMemory() {
        // not implemented
    }

    /**
     * Returns no cursor of its own.
     */
    @Override
    public Cursor getActorCursor(MouseEvent e) {
        return null;
    }

    @Override
    public MouseListener getMouseListener() {
        return mouseListener;
    }

    @Override
    public MouseMotionListener getMouseMotionListener() {
        return mouseMotionListener;
    }

    @Override
    public double getPaintPriority() {
        return 1;
    }

    /**
     * Claims the event with priority 1 only when a non-empty volume exists and the pointer is
     * inside or around one of the circles; otherwise 0 leaves it to other actors.
     */
    @Override
    public double getScopePriority(MouseEvent e) {
        VolumeDetection<Integer> currentVolumeDetection = getCurrentVolumeDetection();
        if (currentVolumeDetection != null && currentVolumeDetection.getVolume() != null && currentVolumeDetection.getVolume().getCount() != 0) {

            ScreenPoint screenPoint = new ScreenPoint(e);
            ImagePoint imagePoint = imageSlice.computeImagePoint(screenPoint);
            PixelPosition3D currentMousePosition = imageSlice.computePixelPosition3D(imagePoint);

            for (VolumeDetectionStartData<Integer> currentStartData : getCurrentVolumeDetection().getStartDataList()) {
                if (currentStartData != null && currentStartData.getCircle() != null) {
                    Circle<PixelPosition3D> circle = currentStartData.getCircle();

                    if (circle != null) {
                        boolean pointInCircleSurface = circle.isPointInCircleSurface(currentMousePosition);
                        boolean pointAroundCircle = circle.isPointAroundCircle(currentMousePosition, 2);
                        if (pointInCircleSurface || pointAroundCircle) {
                            return 1.0d;
                        }
                    }
                }
            }
            return 0.0d;
        }
        return 0.0d;
    }

    @Override
    public void paint(Graphics g) {
        VolumeDetection<Integer> currentVolumeDetection = getCurrentVolumeDetection();
        if (currentVolumeDetection == null) {
            return;
        }

        // The study's MPR series list is compared with the series the detection was built on.
        List<dicomImage[]> mprDicomImagesList = imageSlice.getImageSliceViewer().getDicomStudy().getMprDicomImagesList();
        dicomImage[] mprDicomImages = currentVolumeDetection.getMprDicomImages();

        if (mprDicomImagesList == null) {
            return;
        }

        // the image slice, to which the user added the volume, is not currently displayed in the viewer.
        if (mprDicomImagesList.size() > 1 && mprDicomImages != null && ArrayUtilities.indexOf(imageSlice.getDicomImage(), mprDicomImages) < 0) {
            return;
        }

        // The mask and cut lines need a computed volume; start lines and circles are drawn even
        // before one exists.
        if (currentVolumeDetection != null && currentVolumeDetection.getVolume() != null) {
            paintVolume(g, currentVolumeDetection);
            paintCutLines(g, currentVolumeDetection);
        }
        paintStartLine(g, currentVolumeDetection);
        paintCircle(g, currentVolumeDetection);
    }

    private void paintVolume(Graphics g, VolumeDetection<Integer> currentVolumeDetection) {
        if (currentVolumeDetection.getVolume() != null && currentVolumeDetection.getVolume().getCount() > 250000 && imageSlice.isNavigating()) {
            // this is an optimization. If the volume is too big, the volume should not be drawn while
            // the user is navigating through the image slices.
            return;
        }

        // Pink marks a detection that hit its maximum, green one that did not.
        Color volumeColor = !currentVolumeDetection.isMaximumReached() ? Color.green : Color.pink;

        // paint the segment
        paintPixelsAsImage(g, currentVolumeDetection.getVolume(), volumeColor);

        // Border points are shown only in debug mode, as small red squares.
        if (currentVolumeDetection.isDisplayDebugData()) {
            paintVoxelPixels(g, currentVolumeDetection.getBorderPoints(), Color.red);
        }
    }

    private void paintStartLine(Graphics g, VolumeDetection<Integer> currentVolumeDetection) {
        List<VolumeDetectionStartData<Integer>> startDataList = currentVolumeDetection.getStartDataList();

        for (VolumeDetectionStartData<Integer> startData : startDataList) {
            // A start line is drawn in debug mode or when its start data enables drawing, and only
            // when both end points map onto this slice.
            if (startData.getLineSegment() != null && (currentVolumeDetection.isDisplayDebugData() || startData.isDrawingEnabled())) {

                LineSegment<PixelPosition3D> startingLineSegment = startData.getLineSegment();

                PixelPosition3D point1 = startingLineSegment.getPoint1();
                PixelPosition3D point2 = startingLineSegment.getPoint2();

                ImagePoint imagePoint1 = imageSlice.computeImagePoint(point1);
                ImagePoint imagePoint2 = imageSlice.computeImagePoint(point2);

                if (imagePoint1 != null && imagePoint2 != null) {
                    LineSegment<ScreenPoint> toDraw = new LineSegment<ScreenPoint>(imageSlice.computeScreenPoint(imagePoint1),
                            imageSlice.computeScreenPoint(imagePoint2));

                    g.setColor(Color.blue);
                    ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    ((Graphics2D) g).setStroke(new BasicStroke(2));
                    toDraw.drawLine(g);
                }
            }
        }

    }

    private void paintCircle(Graphics g, VolumeDetection<Integer> currentVolumeDetection) {
        if (currentVolumeDetection.isCalculationBoundaryDisplayed()) {
            List<VolumeDetectionStartData<Integer>> startDataList = currentVolumeDetection.getStartDataList();
            for (VolumeDetectionStartData<Integer> startData : startDataList) {
                if (startData.getCircle() != null) {
                    Circle<PixelPosition3D> circle = startData.getCircle();

                    ImagePoint centerPoint;
                    ImagePoint radius;

                    // outside the MPR window slice, the circle follows the currently displayed slice
                    if (!"telvetro.om.image.mpr.MprImageWindowSlice".equals(imageSlice.getClass().getName())) {
                        // Writing z into the stored circle places it on the shown slice, so
                        // computeImagePoint can map its points.
                        int z = getZOfCurrentSlice();
                        circle.getCenter().setZ(z);
                        circle.getRadius().setZ(z);
                        centerPoint = imageSlice.computeImagePoint(circle.getCenter());
                        radius = imageSlice.computeImagePoint(circle.getRadius());
                    } else {
                        // Do not draw outside the axial or main view
                        if (!imageSlice.getName().contains("Axial") && !imageSlice.getName().contains("Main")) {
                            return;
                        }

                        // Just use the coordinates within the slice
                        centerPoint = new ImagePoint(circle.getCenter().getX(), circle.getCenter().getY());
                        radius = new ImagePoint(circle.getRadius().getX(), circle.getRadius().getY());
                    }

                    if (centerPoint != null && radius != null) {
                        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        g.setColor(Color.blue);
                        ScreenPoint centerToDraw = imageSlice.computeScreenPoint(centerPoint);

                        // With size 2 and factor 1.5, the strokes run from (cx-2, cy-3) to (cx+3,
                        // cy+3) and from (cx-2, cy+3) to (cx+3, cy-3).
                        float crossFactor = 1.5f;

                        float size = 2;
                        g.drawLine((int) (centerToDraw.getX() - size), (int) (centerToDraw.getY() - size * crossFactor), (int) (centerToDraw.getX() + size * crossFactor),
                                (int) (centerToDraw.getY() + size * crossFactor));
                        g.drawLine((int) (centerToDraw.getX() - size), (int) (centerToDraw.getY() + size * crossFactor), (int) (centerToDraw.getX() + size * crossFactor),
                                (int) (centerToDraw.getY() - size * crossFactor));

                        // Thicker outline while the actor is current.
                        if (mouseInVolume) {
                            ((Graphics2D) g).setStroke(new BasicStroke(4));
                        } else {
                            ((Graphics2D) g).setStroke(new BasicStroke(2));
                        }
                        // Both points are converted to the screen, so the drawn radius follows the
                        // zoom.
                        Circle<ScreenPoint> circleToDraw = new Circle<ScreenPoint>(imageSlice.computeScreenPoint(centerPoint), imageSlice.computeScreenPoint(radius));
                        circleToDraw.drawCircle(g);
                    }
                }
            }
        }
    }

    /**
     * Counts the slice index from the end of the MPR image array: with 100 images, index 0 gives z
     * 99 and index 99 gives z 0.
     */
    private int getZOfCurrentSlice() {
        dicomImage dicomImage = imageSlice.getCurrentDisplayedImage().getDicomImage();

        dicomImage[] mprDicomImages = dicomImage.getDicomStudy().getMprDicomImages(dicomImage);

        return (mprDicomImages.length - 1) - ArrayUtilities.indexOf(dicomImage, mprDicomImages);
    }

    /**
     * Draws excluded slice points and, for line cuts, the user's polyline; the remaining markers
     * appear only in debug mode.
     */
    private void paintCutLines(Graphics g, VolumeDetection currentVolumeDetection) {
        List<VolumeDetectionCutData> cutDataList = currentVolumeDetection.getCutDataList();

        for (VolumeDetectionCutData cutData : cutDataList) {
            if (currentVolumeDetection.isDisplayDebugData()) {
                paintPixels(g, cutData.getExcludedSlicePoints(), Color.gray);
            }

            if (cutData instanceof VolumeDetectionCutDataLine) {
                VolumeDetectionCutDataLine cutDataLine = (VolumeDetectionCutDataLine) cutData;

                // Red marks a cut line that encloses a region, yellow one that does not.
                Color lineColor = cutDataLine.isClosedRegion() ? Color.red : Color.yellow;
                if (currentVolumeDetection.isDisplayDebugData()) {
                    paintVoxelPixels(g, cutDataLine.getPixelsGivenByUser(), Color.cyan);
                    paintVoxelPixels(g, cutDataLine.getFloodFillStartPoints(), Color.pink);
                    if (cutDataLine.getUserStartPoint() != null) {
                        paintVoxelPixels(g, VectorUtilities.newVector(cutDataLine.getUserStartPoint()), Color.magenta);
                    }
                    paintPixels(g, cutDataLine.getPixelsOfCutLine(), lineColor);
                }

                // Connects consecutive user pixels; a pixel that does not map onto this slice
                // resets lastPosition, so no segment bridges the gap.
                if(currentVolumeDetection.isDisplayDebugData() || cutDataLine.isEditing())
                {
                    g.setColor(lineColor);
                    ScreenPoint lastPosition = null;

                    for(PixelPosition3D position : cutDataLine.getPixelsGivenByUser()) {
                        ImagePoint imagePoint = imageSlice.computeImagePoint(position);
                        if(imagePoint != null) {
                            ScreenPoint screenPoint = imageSlice.computeScreenPoint(imagePoint);
                            if(lastPosition != null) {
                                g.drawLine((int)lastPosition.getX(), (int)lastPosition.getY(), (int)screenPoint.getX(), (int)screenPoint.getY());
                            }
                            lastPosition = screenPoint;
                        } else {
                            lastPosition = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Paints each set pixel of the source separately via imageSlice.paintPixel on a copied
     * Graphics, using the same transparency rule as the volume mask.
     */
    private void paintPixels(Graphics g, BooleanArrayImageSource imageSouce, Color color) {
        final Graphics2D g2 = (Graphics2D) g.create();
        if (imageSouce == null) {
            return;
        }
        float displayTransparency = imageSlice.getImageSliceViewer().getVolumeDetectionManager().getDisplayTransparency();

        if (mouseInVolume) {
            // make the mask more opaque while the mouse is over the volume
            displayTransparency = Math.min(1, displayTransparency + 0.2f);
        }
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, displayTransparency));
        g2.setColor(color);
        imageSouce.foreachModifiedPixel(new Operation<PixelPosition3D, Boolean>() {
            @Override
            public Boolean perform(PixelPosition3D voxelPosition) {
                ImagePoint imagePoint = imageSlice.computeImagePoint(voxelPosition);
                if (imagePoint != null) {
                    imageSlice.paintPixel(g2, imagePoint);
                }
                return true;
            }
        });
    }

    /**
     * Renders the mask into a slice-sized ARGB image in image coordinates, cached between calls,
     * and draws it scaled to the slice's screen rectangle.
     */
    private void paintPixelsAsImage(Graphics g, final BooleanArrayImageSource imageSource, final Color color) {
        g = g.create(); // work on a copy, the composite and clip are changed below
        if (imageSource == null) {
            return; // do nothing
        }

        dicomImage dicomImage = imageSlice.getDicomImage();
        final int width = dicomImage.getWidth();
        final int height = dicomImage.getHeight();

        if (paintedDicomImageData != dicomImage.getPixelRaster() || paintedVolumeData != imageSource) {

            // Ints start at zero, so alpha is 0 everywhere and only the voxels drawn below show.
            int[] pix = new int[width * height];

            ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
            // Masks give packed ARGB pixels, red in bits 16-23, green 8-15, blue 0-7 and alpha
            // 24-31, not premultiplied.
            DirectColorModel cm = new DirectColorModel(cs, 32, 0x00ff0000, 0x0000ff00, 0x000000ff, 0xff000000, false, DataBuffer.TYPE_INT);
            SampleModel sm = cm.createCompatibleSampleModel(width, height);
            DataBuffer db = new DataBufferInt(pix, pix.length);
            WritableRaster r = Raster.createWritableRaster(sm, db, new Point(0, 0));
            final BufferedImage bufferedImage = new BufferedImage(cm, r, false, new Hashtable());

            paintedBufferedImage = bufferedImage.getScaledInstance(width, height, java.awt.Image.SCALE_FAST);
            paintedVolumeData = imageSource;
            paintedDicomImageData = dicomImage.getPixelRaster();

            final Graphics2D g2 = bufferedImage.createGraphics();
            g2.setColor(color);
            imageSource.foreachModifiedPixel(new Operation<PixelPosition3D, Boolean>() {
                @Override
                public Boolean perform(PixelPosition3D voxelPosition) {
                    // Voxels are drawn at image pixel coordinates; scaling to the screen happens
                    // only at drawImage.
                    ImagePoint imagePoint = imageSlice.computeImagePoint(voxelPosition);
                    if (imagePoint != null) {
                        g2.drawRect((int) imagePoint.getX(), (int) imagePoint.getY(), 1, 1);
                    }
                    return true;
                }
            });
        }

        // calculate the transparency of the segment image
        float displayTransparency = imageSlice.getImageSliceViewer().getVolumeDetectionManager().getDisplayTransparency();
        if (mouseInVolume) {
            // make the segment more opaque while the mouse is over the volume
            displayTransparency = Math.min(1, displayTransparency + 0.2f);
        }

        ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, displayTransparency));

        // Mapping the image corners gives the on-screen size, so drawImage stretches the cached
        // image with the current zoom and pan.
        ScreenPoint topLeft = imageSlice.computeScreenPoint(new ImagePoint(0, 0));
        ScreenPoint bottomRight = imageSlice.computeScreenPoint(new ImagePoint(width, height));
        Rect2D<ScreenPoint> bounds = new Rect2D<ScreenPoint>(topLeft, bottomRight);

        // Limits drawing to the slice component's bounds.
        g.setClip(0, 0, imageSlice.getWidth(), imageSlice.getHeight());
        g.drawImage(paintedBufferedImage, (int) topLeft.getX(), (int) topLeft.getY(), (int) bounds.getWidth(), (int) bounds.getHeight(), null);
    }

    /**
     * Debug markers: a small square at the screen position of each voxel that lies on this slice.
     */
    private void paintVoxelPixels(Graphics g, List<PixelPosition3D> voxelPositions, Color color) {
        if (voxelPositions != null) {
            g.setColor(color);
            for (PixelPosition3D voxelPosition : voxelPositions) {
                ImagePoint imagePoint = imageSlice.computeImagePoint(voxelPosition);
                if (imagePoint != null) {
                    ScreenPoint screenPoint = imageSlice.computeScreenPoint(imagePoint);
                    g.drawRect((int) screenPoint.getX(), (int) screenPoint.getY(), 2, 2);
                }
            }
        }
    }

    /**
     * Looked up on every call, so the actor follows the manager's current detection, which may be
     * null.
     */
    private VolumeDetection<Integer> getCurrentVolumeDetection() {
        return imageSlice.getImageSliceViewer().getVolumeDetectionManager().getCurrentVolumeDetection();
    }

    @Override
    public void setCurrent(boolean isCurrent) {
        // Repaints only when the state changes.
        if (mouseInVolume != isCurrent) {
            this.mouseInVolume = isCurrent;
            imageSlice.repaint();
        }
    }

    @Override
    public boolean isCurrent() {
        return mouseInVolume;
    }

    @Override
    public void setImageSlice(ImageSlice imageSlice) {
        this.imageSlice = imageSlice;
    }

    /**
     * Builds a new menu for each trigger from the viewer's actions and the manager: add volume
     * with its text set, cut, clear, undo and redo, then consumes the event.
     */
    private void showPopup(MouseEvent e) {
        JPopupMenu menu = new JPopupMenu();

        VolumeDetectionManager volumeDetectionManager = imageSlice.getImageSliceViewer().getVolumeDetectionManager();

        Action startAction = imageSlice.getImageSliceViewer().getActions().getAction("VolumeComputationStartLeft");
        JMenuItem menuItem = startAction.getMenuItem();
        menuItem.setText(Language.translate("Add a volume"));
        menu.add(menuItem);

        Action cutAction = imageSlice.getImageSliceViewer().getActions().getAction("VolumeComputationCutLeft");
        menu.add(cutAction.getMenuItem());

        // Clear button
        menu.add(volumeDetectionManager.getClearAction().getMenuItem());

        menu.add(volumeDetectionManager.getHistory().getUndoAction().getMenuItem());
        menu.add(volumeDetectionManager.getHistory().getRedoAction().getMenuItem());

        menu.show(imageSlice, e.getPoint().x, e.getPoint().y);

        e.consume();
    }
}
