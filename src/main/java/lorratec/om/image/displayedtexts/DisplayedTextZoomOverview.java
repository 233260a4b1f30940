/*
 * Draws a small thumbnail of the whole image in a corner of a zoomed image slice, with a rectangle
 * marking the part currently on screen, and lets the user drag that rectangle to pan the slice.
 * paint builds the thumbnail lazily on a low-priority background thread through
 * createZoomOverviewImage, which renders unzoomed copies of the slice's displayed images into an
 * off-screen slice and snapshots it. A resize, or a decompression, image-change or post-processing
 * event, clears the cached image so the next paint rebuilds it. paint also stores bounds,
 * imageBounds and rectangle, which the mouse listeners and computeNewOffsets read, and a press
 * must precede drag and release because it records the drag start.
 */
package lorratec.om.image.displayedtexts;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;

import lorratec.awt.ScreenInformation;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.hangingprotocol.HangingProtocolComposition;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.DisplayedImageParam;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageUtilities;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomprint.enums.PrintedImageSize;
import lorratec.om.image.displayedtexts.mammo.DisplayedTextMammoHistoryNavigator;
import lorratec.om.image.displayedtexts.mammo.DisplayedTextTomoSliceNavigator;
import lorratec.om.image.events.DicomImageChangedEvent;
import lorratec.om.image.events.PostProcessingsParamEvent;
import lorratec.om.image.mammo.partialView.PartialViewErrorType;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DecompressionFinishedEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

import telvetro.om.image.dynamic.DynamicImageWindow;

public class DisplayedTextZoomOverview extends DisplayedTextActor implements DisplayedTextPainter {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  /**
   * Upper limit in pixels for the thumbnail's longer edge; the constructor replaces the default
   * using the tallest screen.
   */
  private int height = 150;
  /**
   * The overview shows only above this zoom and fades in over the following fadeRange units.
   */
  private static final float zoomVisible = 105;
  private static final float fadeRange = 25;
  private Rectangle bounds;
  private BufferedImage image;
  /**
   * Key of the image the cached thumbnail was built for; -1 until the first build finishes.
   */
  private int dicomImageHashCode = -1;
  /**
   * Viewport rectangle in slice coordinates from the last paint, shrunk by one pixel per side;
   * used for hit-testing and as the drag start.
   */
  private Rectangle rectangle;
  private MouseMotionListener mouseMotionListener;
  private MouseListener mouseListener;
  private int border = 10;

  private Point startDragPosition;
  private Point startRectanglePosition;
  private Point offsetCorrection;
  private Cursor cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
  private Rectangle imageBounds;
  /**
   * True while a background build runs, so paint draws nothing and starts no second thread.
   */
  private boolean computingOverview;
  /**
   * Volatile because the worker thread writes it while paint and the event listeners read and
   * reset it.
   */
  private volatile boolean overviewFailed;
  /**
   * Fixed at construction from the slice and the application property; isValid() adds the
   * partial-view checks.
   */
  private boolean isValid = true;

  public DisplayedTextZoomOverview(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority) {
    super(imageSlice, corner, priority);
    setPainter(this);
    isValid = imageSlice.shouldDisplayZoomOverview() && thisLorratecApplication.getBooleanProperty("displayZoomOverview", true);
    int maxScreenHeight = 1024;
    // Screens sorted by descending height, so the first entry is the tallest; 1024 is kept when no
    // screen is listed.
    List<ScreenInformation.Screen> sorted = VectorUtilities.sort(ScreenInformation.getInstance().getList(), new Comparator<ScreenInformation.Screen>() {
      @Override
      public int compare(ScreenInformation.Screen o1, ScreenInformation.Screen o2) {
        return o2.getDimension().height - o1.getDimension().height;
      }
    });
    if (!sorted.isEmpty()) {
      maxScreenHeight = sorted.get(0).getDimension().height;
    }
    // Grows 10 pixels per 100 screen rows above 1024 and stops at 300: 1024 gives 100, 2048 gives
    // 202, 4000 gives 300, and 768 gives 75 because integer division truncates -25.6 to -25.
    height = Math.min(300, 100 + (maxScreenHeight - 1024) / 10);
    imageSliceSizeAdapter = new ImageSliceSizeAdapter();
    // Kept in a field so cleanMemory can unregister the same instance.
    imageSlice.addComponentListener(imageSliceSizeAdapter);
  }

  private class ImageSliceSizeAdapter extends ComponentAdapter {
    @Override
    public void componentResized(ComponentEvent e) {
      // Dropping the image forces a rebuild at the new size, and clearing overviewFailed lets a
      // previously failed build be retried.
      image = null;
      overviewFailed = false;
    }
  }

  @Override
  public void setImageSlice(ImageSlice imageSlice) {
    super.setImageSlice(imageSlice);
    // Both listeners use startDragPosition, startRectanglePosition and offsetCorrection, which
    // only mousePressed sets.
    mouseMotionListener = new MouseMotionAdapter() {

      @Override
      public void mouseDragged(MouseEvent e) {
        Point newOffsets = computeNewOffsets(e);
        // Subtracting the correction captured on press keeps the view from jumping when the
        // rectangle is grabbed; stickToBorder is applied to x only.
        getImageSlice().getSliceParam().setOffset(getImageSlice().stickToBorder(newOffsets.x-offsetCorrection.x), newOffsets.y-offsetCorrection.y, true);
        e.consume();
      }

      @Override
      public void mouseMoved(MouseEvent e) {
        e.consume();
      }

    };

    mouseListener = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        e.consume();
      }

      @Override
      public void mousePressed(MouseEvent e) {
        // Records where the drag started and where the viewport rectangle stood, both read by
        // computeNewOffsets.
        startDragPosition = e.getPoint();
        startRectanglePosition = rectangle.getLocation();
        offsetCorrection = computeNewOffsets(e);
        // The correction is the press-time result of the offset formula minus the real offset:
        // formula (120, 40) and offset (100, 30) give (20, 10), so an unmoved drag leaves the
        // offset unchanged.
        offsetCorrection.translate(-getImageSlice().getSliceParam().getOffset().x, -getImageSlice().getSliceParam().getOffset().y);
        e.consume();
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        Point newOffsets = computeNewOffsets(e);
        getImageSlice().getSliceParam().setOffset(getImageSlice().stickToBorder(newOffsets.x - offsetCorrection.x), newOffsets.y - offsetCorrection.y, false);
        e.consume();
      }

      @Override
      public void mouseExited(MouseEvent e) {
      }
    };

    // Each of these three events invalidates the thumbnail and clears the failure flag, so the
    // next paint rebuilds from the changed pixels.
    getImageSlice().getEventProducer().addEventListener(new IEventListener() {
      @Override
      public void eventReceived(Event event) {
        if (event instanceof DecompressionFinishedEventProducer.DecompressionFinishedEvent) {
          image = null;
          overviewFailed = false;
        } else if (event instanceof DicomImageChangedEvent) {
          image = null;
          overviewFailed = false;
        } else if (event instanceof PostProcessingsParamEvent) {
          image = null;
          overviewFailed = false;
        }
      }
    });

  }

  @Override
  public Object getText() {
    // Returns a string unique to this instance rather than readable text, since the painter draws
    // an image.
    return "Zoom" + hashCode();
  }

  @Override
  public boolean isVisible() {
    ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
    // Checked in order; any failed condition hides the overview.
    if (getImageSlice().getDicomImage() == null || getImageSlice().getDicomImage().isPseudo()) {
      return false;
    }
    if (getImageSlice().isNavigating()) {
      return false;
    }
    if (!isSliceLargeEnoughToDisplayText()) {
      return false;
    }
    if (getImageSlice().getSliceParam() == null) {
      return false;
    }
    if (imageSliceViewer == null) {
      return false;
    }

    if (!imageSliceViewer.getImageWindowParam().getDisplayText()) {
      return false;
    }
    if (getImageSlice().getCurrentDisplayedImage() == null
            || getImageSlice().getCurrentDisplayedImage().getDicomImage() == null
            || getImageSlice().getCurrentDisplayedImage().getDicomImage().getState() == 2) {
      return false;
    } else if (getImageSlice().getImageSliceViewer().getLastClickedImageSlice() != getImageSlice()) {
      return false;
    } else if (getImageSlice().specialPaintMode) {
      return false;
    } else if (imageSliceViewer instanceof DynamicImageWindow && ((DynamicImageWindow) imageSliceViewer).isPlaying()) {
      return false;
    } else if (HangingProtocolComposition.getInstance().getErrorType() != PartialViewErrorType.NONE) {
      return false;
    } else if (HangingProtocolManager.getInstance().getPartialViewErrorType() != PartialViewErrorType.NONE) {
      return false;
    } else {
      // Only the zoom remains once every other condition passes; it must exceed zoomVisible.
      return getImageSlice().getSliceParam().getZoomInside() > zoomVisible;
    }
  }

  @Override
  public synchronized Rectangle paint(Graphics g, Color color, DisplayedTextList.Corner corner, Point position, Object text) {
    if (computingOverview) {
      return null;
    }
    // Cache key combines the raster hash with 1000 times the integer width/height ratio, so an
    // aspect change rebuilds: 2000x1000 adds 2000, 1000x2000 adds 0.
    int newHashCode = getImageSlice().getDicomImage().getPixelRaster().hashCode()
            + 1000 * imageSlice.getDisplayedImageDimension().width / imageSlice.getDisplayedImageDimension().height;
    // After a failed build for this same key, paint skips until a resize or event clears the flag,
    // instead of starting a thread on every repaint.
    if (overviewFailed && image == null && dicomImageHashCode == newHashCode) {
      return null;
    }
    if (image == null || dicomImageHashCode != newHashCode) {
      // Set before the thread starts so later synchronized paints return early until the worker
      // clears it.
      computingOverview = true;
      Runnable r = new Runnable() {
        @Override
        public void run() {
          try {
            createZoomOverviewImage();
            // createZoomOverviewImage catches its own errors, so the key is stored after a failed
            // build too, which is what lets the failure check above match.
            dicomImageHashCode = newHashCode;
          } catch (RuntimeException e) {
            LOGGER.error("problem while computing overview: " + e.getMessage(), e);
          } finally {
            computingOverview = false;
            // Repaint so the finished thumbnail, or nothing after a failure, is shown.
            getImageSlice().repaint();
          }
        }
      };
      Thread thread = new Thread(r, "ComputeZoomOverview");
      thread.setPriority(Thread.MIN_PRIORITY);
      thread.start();
      return null;
    }
    Dimension size = getSize();
    // Thumbnail sits above position by its height plus the border; getSize returns 0x0 when
    // isValid() is false.
    imageBounds = new Rectangle(position.x, position.y - size.height - border, size.width, size.height);

    // In the bottom-right corner the thumbnail extends leftward from position, elsewhere
    // rightward.
    if (corner == DisplayedTextList.Corner.BOTTOMRIGHT) {
      imageBounds.x = imageBounds.x - imageBounds.width - border;

    } else {
      imageBounds.x = imageBounds.x + border;
    }
    bounds = new Rectangle(imageBounds);
    // bounds is the thumbnail plus a border-wide frame on each side; it is returned and reported
    // by getBounds.
    bounds.grow(border, border);
    float alpha = 1f;
    float zoom = getImageSlice().getSliceParam().getZoomInside();

    if (zoom < (zoomVisible + fadeRange)) {
      // Linear fade: zoom 115 gives (115-105)/25 = 0.4; from 130 upward alpha stays 1.
      alpha = (zoom - zoomVisible) / fadeRange;
    }
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
    g2.setColor(new Color(0x8b9ab0));
    // Frame fill at 20% of alpha, thumbnail at 40% over a dark-gray backing.
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha * 0.2f));

    g2.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, border, border);
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

    g2.setColor(Color.darkGray);
    g2.fillRect(imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height);
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha * 0.4f));

    g2.drawImage(image, imageBounds.x, imageBounds.y, null);
    // Maps the slice's corners through computeRealX/Y into displayed-image pixels, then scales to
    // the thumbnail: real x 500 on a 2000-wide image with a 150-wide thumbnail lands 37 pixels
    // right of imageBounds.x.
    int left = (getImageSlice().computeRealX(0) * image.getWidth()) / getImageSlice().getDisplayedImageDimension().width + imageBounds.x;
    int top = (getImageSlice().computeRealY(0) * image.getHeight()) / getImageSlice().getDisplayedImageDimension().height + imageBounds.y;
    // Right and bottom are computed in double, so the pixel product cannot overflow int.
    int right = (int) (1d * getImageSlice().computeRealX(getImageSlice().getWidth()) * image.getWidth() / getImageSlice().getDisplayedImageDimension().width + imageBounds.x);
    int bottom = (int) (1d * getImageSlice().computeRealY(getImageSlice().getHeight()) * image.getHeight() / getImageSlice().getDisplayedImageDimension().height + imageBounds.y);
    rectangle = new Rectangle(left, top, right - left, bottom - top);
    g2.setColor(Color.lightGray);
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
    // Outline clipped to the thumbnail so it stops at the image edge when the view reaches past
    // it.
    g2.setClip(imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height);
    g2.drawRect(left, top, right - left, bottom - top);

    // The stored rectangle is this shrunk version, which getScopePriority and mousePressed read.
    rectangle.grow(-1, -1);

    g2.setClip(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

    return bounds;

  }

  protected void createZoomOverviewImage() {
    Dimension displayedImageDimension = imageSlice.getDisplayedImageDimension();
    // Target long edge is sliceHeight/5 clamped between 80 and the height field: with height 150
    // and a 1000-pixel slice it is 150, so a 3000x2000 image gets factor 0.05 and a 150x100
    // thumbnail.
    float resizeFactor = (float) Math.max(80, Math.min(height, getImageSlice().getHeight() / 5)) / Math.max(displayedImageDimension.width, displayedImageDimension.height);
    int height = (int) (displayedImageDimension.height * resizeFactor);
    int width = (int) (displayedImageDimension.width * resizeFactor);
    try {
      List<DisplayedImage> displayedImages = new ArrayList<DisplayedImage>();
      // Clones image and parameters so resetting zoom leaves the on-screen images untouched.
      for (DisplayedImage displayedImage : getImageSlice().getDisplayedImagesForRenderingInterface()) {
        dicomImage dicomImageCopy = displayedImage.getDicomImage().clone();
        DisplayedImageParam paramsCopy = displayedImage.getParameters().clone();
        DisplayedImage copyDisplayedImage = new DisplayedImage(dicomImageCopy, paramsCopy);
        copyDisplayedImage.getDicomImage().resetZoom();
        copyDisplayedImage.getDicomImageAndParam().getParameters().resetZoom();
        displayedImages.add(copyDisplayedImage);
      }
      ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
      // Renders from the first copy; an empty list throws here and is caught below, marking the
      // build failed.
      ImageSlice slice = ImageUtilities.createImageSlice(imageSliceViewer, imageSliceViewer.getImageWindowParam(), new Dimension(width, height), displayedImages.get(0), PrintedImageSize.DEFAULT, false, -1, null, null);
      // Navigator texts and actors are removed from the off-screen slice before the snapshot is
      // taken.
      slice.getDisplayedTextList().removeTextFromList(DisplayedTextMammoHistoryNavigator.class);
      slice.getDisplayedTextList().removeTextFromList(DisplayedTextTomoSliceNavigator.class);
      slice.getActorsList().removeActorFromList(DisplayedTextMammoHistoryNavigator.class);
      slice.getActorsList().removeActorFromList(DisplayedTextTomoSliceNavigator.class);
      // A second image is set as the fusion overlay with its own colour table; any further images
      // are not used.
      if (displayedImages.size() > 1) {
        DisplayedImage fusionDisplayedImage = displayedImages.get(1);
        fusionDisplayedImage.getColors().createClut(slice);
        slice.setDisplayedImageFusion(fusionDisplayedImage);

        slice.getRenderingInterface().setDisplayedImages(slice.getDisplayedImages());
      }
      ImageUtilities.SnapshotTarget target = ImageUtilities.SnapshotTarget.DICOM_IMAGE;
      image = ImageUtilities.createSnapshot(slice, null, target.getImageType());
      overviewFailed = false;
    } catch (Throwable t) {
      // Any Throwable, including errors, marks the build failed so paint stops retrying for this
      // key.
      overviewFailed = true;
      LOGGER.error(t.getMessage(), t);
    }
  }

  private Dimension getSize() {
    if (isValid() && image != null) {
      return new Dimension(image.getWidth(), image.getHeight());
    } else {
      return new Dimension(0, 0);
    }
  }

  private Point computeNewOffsets(MouseEvent e) {
    // Vertical delta is start minus current; horizontal uses start plus current when the slice's x
    // offset is flipped, otherwise start minus current.
    Point delta = new Point(startDragPosition.x + (getImageSlice().isOffsetXFlipped() ? e.getPoint().x : -e.getPoint().x), startDragPosition.y - e.getPoint().y);
    // Moving the rectangle by minus delta makes it follow the mouse.
    Point rectanglePosition = new Point(startRectanglePosition.x - delta.x, startRectanglePosition.y - delta.y);
    float width = getImageSlice().getDicomImage().getWidth();
    float height = getImageSlice().getDicomImage().getHeight();
    // Rectangle position relative to the thumbnail scaled up to image pixels.
    float slicePositionX = ((float) rectanglePosition.x - imageBounds.x) * width / imageBounds.width;
    float slicePositionY = ((float) rectanglePosition.y - imageBounds.y) * height / imageBounds.height;
    float zoomX = getImageSlice().getSliceParam().getCurrentZoomX();
    // A zero zoom is replaced by 1 so the divisions below stay finite.
    if (zoomX == 0) {
      zoomX = 1;
    }
    float zoomY = getImageSlice().getSliceParam().getCurrentZoomY();
    if (zoomY == 0) {
      zoomY = 1;
    }
    // Offset in thousandths of image width: width 1000, zoom 2 and left edge at pixel 250 give
    // (-250 - 250 + 500) * 1 = 0.
    float newOffsetX = (((-slicePositionX * zoomX) - (width / 2)) / zoomX + width / 2) * 1000 / width;
    float newOffsetY = (((-slicePositionY * zoomY) - (width / 2)) / zoomY + height / 2) * 1000 / height;
    return new Point((int) newOffsetX, (int) newOffsetY);
  }

  @Override
  public Rectangle getBounds() {
    return bounds;
  }

  @Override
  public double getScopePriority(MouseEvent e) {
    if (isVisible() && rectangle != null) {
      // Claims the mouse with priority 1.0 only inside the viewport rectangle while visible, else
      // 0.0.
      if (rectangle.contains(e.getPoint())) {
        return 1.0;
      }
    }
    return 0.0;
  }

  @Override
  public MouseMotionListener getMouseMotionListener() {
    return mouseMotionListener;
  }

  @Override
  public MouseListener getMouseListener() {
    return mouseListener;
  }

  @Override
  public Cursor getActorCursor(MouseEvent e) {
    return cursor;
  }

  @Override
  public boolean isValid() {
    // Also false while either hanging-protocol source reports a partial-view error.
    return isValid && HangingProtocolComposition.getInstance().getErrorType()
            == PartialViewErrorType.NONE && HangingProtocolManager.getInstance().getPartialViewErrorType() == PartialViewErrorType.NONE;
  }

  @Override
  public DisplayedTextList.Corner getCorner() {
    // The base corner is adjusted through getCornerForMammo.
    return getCornerForMammo(super.getCorner());
  }

  private ImageSliceSizeAdapter imageSliceSizeAdapter;

  @Override
  public void cleanMemory() {
    super.cleanMemory();
    // Unregisters the resize listener added in the constructor.
    if (imageSliceSizeAdapter != null) {
      imageSlice.removeComponentListener(imageSliceSizeAdapter);
    }
  }
}
