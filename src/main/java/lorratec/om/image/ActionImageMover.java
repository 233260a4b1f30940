/*
 * Pan tool that moves the image in its slice by rewriting the slice parameters' offset. start
 * records the press point and the image position of screen point (0, 0), then computes a
 * correction so the offset calculated at the press point equals the current one. drag and stop
 * recompute the offset from the displacement and subtract that correction; the adjusting flag is
 * on during drag and off at stop. Video image windows are excluded.
 */
package lorratec.om.image;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.KeyStroke;

import lorratec.util.Language;

import telvetro.video2.gui.VideoImageWindow;

public class ActionImageMover extends ActionImage
{
    private ImageSlice imageSlice;

    /** postProcess Move  **/
    private Point startDragPosition;

    /**
     * Offset computed at the press point minus the slice's actual offset. Subtracting it later
     * means a drag of zero distance leaves the offset unchanged.
     */
    private Point offsetCorrection;

    /**
     * Image coordinates of screen point (0, 0) at the moment of the press.
     */
    private Point startCornerPosition;

    public ActionImageMover()
    {
        super("Mover");
        displayName = Language.translate("Mover");
        super.setIconName("mover.gif");
        toolName = "mover";
    }

    @Override
    public void move(ImageSlice is, MouseEvent me)
    {
    }

    @Override
    public void start(ImageSlice is, MouseEvent mouseEvent)
    {
        imageSlice = is;
        is.setCursor(new Cursor(Cursor.MOVE_CURSOR));
        startDragPosition = mouseEvent.getPoint();
        // Must precede the computeNewOffsets call below, which reads both startDragPosition and
        // startCornerPosition.
        startCornerPosition = new Point(getImageSlice().computeRealX(0), getImageSlice().computeRealY(0));
        offsetCorrection = computeNewOffsets(mouseEvent);
        Offset offset = is.getSliceParam().getOffset();
        offsetCorrection.translate(-offset.x, -offset.y);
    }

    @Override
    public void drag(ImageSlice is, MouseEvent mouseEvent)
    {
        imageSlice = is;
        Point newOffsets = computeNewOffsets(mouseEvent);
        getImageSlice().getSliceParam().setOffset(getImageSlice().stickToBorder(newOffsets.x - offsetCorrection.x), newOffsets.y - offsetCorrection.y, true);
    }

    private Point computeNewOffsets(MouseEvent e)
    {
        // Start minus current position in image units, so the corner moves opposite to the
        // pointer; the x part is negated when the slice reports a flipped x offset.
        float deltaX = getImageSlice().computeRealFloatX(startDragPosition.x) - getImageSlice().computeRealFloatX(e.getPoint().x);
        float deltaY = getImageSlice().computeRealFloatY(startDragPosition.y) - getImageSlice().computeRealFloatY(e.getPoint().y);
        deltaX *= getImageSlice().isOffsetXFlipped() ? -1 : 1;
        float zoomX = getImageSlice().getSliceParam().getCurrentZoomX();
        // A zoom of zero is treated as 1, so the scaled corner below does not collapse to zero.
        if (zoomX == 0.0f)
        {
            zoomX = 1.0f;
        }
        float zoomY = getImageSlice().getSliceParam().getCurrentZoomY();
        if (zoomY == 0.0f)
        {
            zoomY = 1.0f;
        }
        Point rectanglePosition = new Point(startCornerPosition.x + (int) deltaX, startCornerPosition.y + (int) deltaY);
        // The shifted corner is negated and scaled by zoom before the slice converts it to
        // offsets; e.g. a corner at (10, -4) with zoom 2 passes -20 and 8.
        int newOffsetX = getImageSlice().transformScreenLeftBorderToImageOffsetX(-rectanglePosition.x * zoomX);
        int newOffsetY = getImageSlice().transformScreenTopBorderToImageOffsetY(-rectanglePosition.y * zoomY);
        return new Point(newOffsetX, newOffsetY);
    }

    @Override
    public void stop(ImageSlice is, MouseEvent mouseEvent)
    {
        // Release applies the final offset with adjusting false, using the slice stored by start
        // or drag. Only x passes through stickToBorder, while y is applied as computed.
        Point newOffsets = computeNewOffsets(mouseEvent);
        getImageSlice().getSliceParam().setOffset(getImageSlice().stickToBorder(newOffsets.x - offsetCorrection.x), newOffsets.y - offsetCorrection.y, false);
        is.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        is.lastDragPosition = null;
    }

    public boolean is2DAction()
    {
        return true;
    }

    public boolean is3DAction()
    {
        return true;
    }

    public int getPropertyNumber()
    {
        return 2;
    }

    public ImageSlice getImageSlice()
    {
        return imageSlice;
    }

    public KeyStroke getAccelerator()
    {
        return KeyStroke.getKeyStroke('V', 0);
    }

    @Override
    public boolean isActionValid(ImageSliceViewer viewer)
    {
        boolean valid;

        // Video image windows never accept this tool; all other viewers use the inherited check.
        if (viewer instanceof VideoImageWindow)
        {
            valid = false;
        }
        else
        {
            valid = super.isActionValid(viewer);
        }

        return valid;
    }

}
