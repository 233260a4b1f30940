/*
 * Draws an ImageSlice's DICOM images onto a Graphics through a JAI rendering chain held in
 * imageToRender, which setDisplayedImages builds as a single-image or fused-image pipeline. paint
 * skips drawing until that chain exists and is ready, re-zooms when the slice size has changed,
 * clips to the image's shutter shapes, and overlays a magnifier loupe while the magnifier tool is
 * dragging. An image passed to forceRenderedImage replaces the JAI output in paint and in
 * getRenderedImage until finish clears it. Each update method forwards to imageToRender and then
 * drops the preRenderedImage cache, so the next paint falls back to the live last operation.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.extension.Extension;
import lorratec.util.VectorUtilities;

public class JAIRenderingInterface implements ISRenderingInterface, Extension
{

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Set by setIndex and returned unchanged by getIndex.
     */
    String myIndex = null;
    protected ImageSlice myImageSlice = null;
    private Image forcedImage = null;

    /**
     * Stays null until setDisplayedImages receives a usable first image, and is set back to null
     * when that image has no raster.
     */
    protected JAIRenderedImage imageToRender = null;

    /**
     * Snapshot of the chain: the last operation is rasterized once, and the display offset of
     * image coordinate (0,0) is stored so that drawRenderedImage can shift the copy into place.
     */
    private class PreRenderedImage
    {

        private RenderedImage toRender = null;
        private float dx = 0.0f;
        private float dy = 0.0f;

        PreRenderedImage(JAIRenderedImage imageToRender)
        {
            this.toRender = imageToRender.getLastOp().getAsBufferedImage();
            this.dx = (float) JAIRenderingInterface.this.myImageSlice.computeDisplayXDouble(0.0d);
            this.dy = (float) JAIRenderingInterface.this.myImageSlice.computeDisplayYDouble(0.0d);
        }

    }
    /**
     * When non-null, drawRenderedImage draws this snapshot instead of evaluating the JAI chain;
     * every update path resets it to null.
     */
    private PreRenderedImage preRenderedImage = null;

    public JAIRenderingInterface()
    {
    }

    public JAIRenderingInterface(ImageSlice imageSlice)
    {
        this();
        myImageSlice = imageSlice;
    }

    @Override
    public boolean setIndex(String index)
    {
        myIndex = index;
        return true;
    }

    @Override
    public boolean loadExtension(Map<String, String> args)
    {
        return true;
    }

    @Override
    public boolean init(String[] args)
    {
        return true;
    }

    @Override
    public boolean finish()
    {
        forcedImage = null;
        return true;
    }

    @Override
    public Object execute(Object command)
    {
        return null;
    }

    @Override
    public String getIndex()
    {
        return myIndex;
    }

    @Override
    public void removeInterface()
    {
        myImageSlice = null;
    }

    /**
     * Returns a new instance bound to the given slice; the receiver's index, forced image and
     * chain are not carried over.
     */
    @Override
    public ISRenderingInterface buildInterface(ImageSlice imageSlice)
    {

        JAIRenderingInterface jair = new JAIRenderingInterface(imageSlice);

        return jair;
    }
    /**
     * Starts at (-1,-1), which never equals a real component size, so the first paint with a ready
     * image calls setZoomFactor and updateZoom; updateZoom then records the current size.
     */
    public java.awt.Dimension lastImageSliceSize = new Dimension(-1, -1);

    @Override
    public void paint(Graphics g)
    {
        

        try
        {

            if (imageToRender == null || !imageToRender.isReady())
            {
                return;
            }

            if (!lastImageSliceSize.equals(myImageSlice.getSize()))
            {
                myImageSlice.setZoomFactor();
                updateZoom();
            }


            Graphics2D g2d = (Graphics2D) g;


            // The original clip is kept so it can be restored after the image is drawn, which
            // leaves the loupe and any later painting unbounded by the shutter.
            Shape originalClip = g2d.getClip();
            Area clip = createViewingClip(originalClip);
            myImageSlice.paintBackground(g, clip != null);
            if (clip != null)
            {
                g2d.setClip(clip);
            }


            if (forcedImage == null)
            {
                drawRenderedImage(g2d);
            } else
            {
                g2d.drawImage(forcedImage, new AffineTransform(), myImageSlice);
            }

            g2d.setClip(originalClip);

            if (myImageSlice.isPerformingDragOnTool(ActionImageMagnifier.class))
            {
                int magnification = 2;
                Point center = myImageSlice.lastDragPosition;
                // The loupe is a square of at least 200 px centred on the last drag point, for
                // example 300 px (from center-150 to center+150) on a 900 px wide slice.
                int windowLoupe = Math.max(200, myImageSlice.getWidth() / 3);
                g2d.setClip(center.x - windowLoupe / 2, center.y - windowLoupe / 2, windowLoupe, windowLoupe);
                if (forcedImage == null)
                {
                    g2d.drawRenderedImage(imageToRender.getMagnifiedImage(magnification, center), new AffineTransform());
                } else
                {
                    // Scales by the magnification about the center: point p maps to c + 2(p - c),
                    // so with center (100,50) the point (110,50) lands at (120,50) while the
                    // center stays fixed.
                    AffineTransform at = new AffineTransform(magnification, 0, 0, magnification, center.x - magnification * center.x, center.y - magnification * center.y);
                    g2d.drawImage(forcedImage, at, myImageSlice);
                }
            }

        } catch (Throwable e)
        {
            LOGGER.error(e.getMessage(), e);
        }

    }

    protected void drawRenderedImage(Graphics2D g2d)
    {
        RenderedImage lastOp = imageToRender.getLastOp();
        float dx = 0.0f;
        float dy = 0.0f;

        if (preRenderedImage != null)
        {
            lastOp = preRenderedImage.toRender;
            dx = preRenderedImage.dx;
            dy = preRenderedImage.dy;
        }
        // The translation is undone after drawing so the caller's Graphics2D transform is left as
        // it was.
        g2d.translate(dx, dy);
        g2d.drawRenderedImage(lastOp, new AffineTransform());
        g2d.translate(-dx, -dy);
    }

    /**
     * Returns null when no image is displayed or the image has no shutter shapes. Otherwise it
     * starts from the original clip, or an empty Area when that clip is null; the first shape
     * fills an empty area and every later shape is intersected with it. When every shape is
     * skipped, the result is just the original clip area, or an empty Area.
     */
    public Area createViewingClip(Shape originalClip)
    {
        dicomImage currentDicomImage = myImageSlice.getCurrentlyDisplayedDicomImage();
        if (currentDicomImage == null)
        {
            return null;
        }
        List<Shape> imageClip = currentDicomImage.getShutterClip();

        if (imageClip == null || imageClip.isEmpty())
        {
            return null;
        }
        Area clip = null;
        if (originalClip == null)
        {
            clip = new Area();
        } else
        {
            clip = new Area(originalClip);
        }
        for (Shape shape : imageClip)
        {
            // Only Rectangle and Ellipse2D.Float shutters are applied; any other shape is ignored.
            if (!(shape instanceof Rectangle) && !(shape instanceof Ellipse2D.Float))
            {
                continue;
            }
            Rectangle imageRect = shape.getBounds();
            // Post-processings on the slice remap the shutter rectangle into post-processed image
            // coordinates before it is converted to display coordinates.
            List<dicomImage.PostProcessingType> processings = this.myImageSlice.getSliceParam().getAllPostProcessings();
            if (!processings.isEmpty())
            {
                imageRect = currentDicomImage.getPostProcessedRectangle(imageRect, processings);
            }
            Shape newShape = this.myImageSlice.computeDisplayRectangle(imageRect);
            // The display mapping yields a rectangle, so an elliptical shutter is rebuilt from
            // that rectangle's bounds to stay elliptical.
            if (shape instanceof Ellipse2D.Float)
            {
                Rectangle bounds = newShape.getBounds();
                newShape = new Ellipse2D.Float(bounds.x, bounds.y, bounds.width, bounds.height);
            }
            if (clip.isEmpty())
            {
                clip.add(new Area(newShape));
            } else
            {
                clip.intersect(new Area(newShape));
            }
        }
        return clip;
    }

    @Override
    public Image getRenderedImage()
    {
        if (forcedImage != null)
        {
            return forcedImage;
        }
        // Paints into an RGB buffer the size of the slice. If the chain is missing or not ready,
        // paint returns early and the buffer stays black.
        BufferedImage image = new BufferedImage(myImageSlice.getWidth(), myImageSlice.getHeight(), BufferedImage.TYPE_INT_RGB);
        paint(image.getGraphics());
        return image;
    }

    @Override
    public void forceRenderedImage(Image image)
    {
        forcedImage = image;
    }

    @Override
    public String getClassName()
    {
        return this.getClass().getName();
    }

    @Override
    public boolean isDicomImageSupported(dicomImage dicomImageToTest)
    {
        return true;
    }

    @Override
    public boolean isSharpeningSupported()
    {
        return true;
    }

    @Override
    public void optimizeForMagnifier()
    {
        try
        {
            if (imageToRender != null)
            {
                imageToRender.optimizeForMagnifier();
                preRenderedImage = null;
            }
        } catch (Throwable e)
        {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void optimizeForNavigation()
    {
        try
        {
            if (imageToRender != null)
            {
                imageToRender.optimizeForNavigation();
                preRenderedImage = null;
            }
        } catch (Throwable e)
        {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void optimizeForTools()
    {
    }

    @Override
    public void resetPrecomputedValue()
    {
        try
        {
            if (imageToRender != null)
            {
                imageToRender.resetPrecomputedValue();
                preRenderedImage = null;
            }
        } catch (Throwable e)
        {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void updateDisplayedImage(DisplayedImage newDicomImage)
    {
        // When the same DisplayedImage instance is already shown by a single-image chain, its
        // source is refreshed in place; any other image rebuilds the chain from a one-element
        // list.
        if (
            imageToRender != null
            && imageToRender instanceof JAIRenderedSingleImage
            && ((JAIRenderedSingleImage) imageToRender).displayedImage == newDicomImage
           )
        {
            ((JAIRenderedSingleImage) imageToRender).updateSourceImage();
            return;
        }
        setDisplayedImages(VectorUtilities.newVector(newDicomImage));
    }

    @Override
    public void setDisplayedImages(List<DisplayedImage> newDicomImages)
    {
        try {
            // The cache is dropped before any check. An empty or null list leaves imageToRender as
            // it was, while an unusable first image (null, state 2 or no pixel raster) clears it.
            preRenderedImage = null;

            if (newDicomImages == null || newDicomImages.isEmpty())
            {
                return;
            }

            dicomImage di = newDicomImages.get(0).getDicomImage();
            if (di == null || di.getState() == 2 || di.getPixelRaster() == null)
            {
                imageToRender = null;
                return;
            }

            // One image may reuse the existing chain through createOrUpdateDisplayedImage, whereas
            // several images always get a newly built fused chain whose createImage must run
            // before painting.
            if(newDicomImages.size() == 1) {
                imageToRender = JAIRenderedSingleImage.createOrUpdateDisplayedImage(this, imageToRender, newDicomImages.get(0));
            } else {
                imageToRender = new JAIRenderedFusedImage(this, newDicomImages);
                imageToRender.createImage();
            }
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void updateContrastAndBrightness()
    {
        try
        {
            if (imageToRender != null)
            {
                imageToRender.updateContrastAndBrightness();
                preRenderedImage = null;
            }
        } catch (Throwable e)
        {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void updateZoom()
    {
        try
        {
            if (imageToRender != null)
            {
                imageToRender.updateZoom();
                preRenderedImage = null;
                // Recording the size stops paint from re-zooming until the slice is resized. When
                // imageToRender is null, the size is not recorded.
                lastImageSliceSize = myImageSlice.getSize();
            }
        } catch (Throwable e)
        {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void updateTransparency()
    {
        try
        {
            if (imageToRender != null)
            {
                imageToRender.updateTransparency();
                preRenderedImage = null;
            }
        } catch (Throwable e)
        {
            LOGGER.error(e.getMessage(), e);
        }
    }
}
