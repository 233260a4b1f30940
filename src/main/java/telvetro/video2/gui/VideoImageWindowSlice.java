package telvetro.video2.gui;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;
import com.xuggle.xuggler.video.ConverterFactory;
import com.xuggle.xuggler.video.IConverter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ISRenderingInterface;
import lorratec.om.image.ImageUtilities;
import lorratec.om.image.ImageWindowSlice;
import lorratec.om.image.PixelRaster;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.layer.ObjectOverlay;

import telvetro.video2.launchers.TMAbstractVideoController;
import telvetro.video2.threads.PlayingThread;
import telvetro.video2.utils.VideoImagePixelRaster;

/**
 * This class represents an {@link ImageWindowSlice} used for
 * display of a video sequence (video clip).<br>
 * There is only one image to display, which is updated with each video frame.
 */
public class VideoImageWindowSlice extends ImageWindowSlice {

    /**
     * For serializing
     */
    private static final long serialVersionUID = 1L;

    /**
     * Direct rendering mode converts the Xuggler picture into a BufferedImage and displays it directly.<br>
     * The scaling and centering is done by the method {@code createDisplayableImage}.
     */
    static final String DIRECT_MODE_PROPERTY = "directVideoRendering";

    /**
     * Set once the first frame has created the video dicom image; every later update only swaps
     * the pixel raster or the rendered image.
     */
    private boolean isDicomImageInitialized = false;

    private final DisplayedStudy displayedStudy;
    private dicomImage videoDicomImage;

    /**
     * Read once in the constructor, so changing the property takes effect only for slices created
     * afterwards.
     */
    private boolean useDirectMode = false;

    /**
     * Creates the slice for the given video window.
     * @param videoImageWindow the window containing this slice
     * @param dicomStudy to display
     */
    public VideoImageWindowSlice(VideoImageWindow videoImageWindow, DisplayedStudy dicomStudy) {
        super(videoImageWindow);
        displayedStudy = dicomStudy;

        useDirectMode = thisLorratecApplication.getBooleanProperty(DIRECT_MODE_PROPERTY, false);
    }


    /**
     * Returns a filler image meant for video buffering.
     */
    @Override
    public dicomImage getFillerDicomImage() {
        return dicomImage.createFillerDicomImageForVideoBuffering(0);
    }

    public void doImageCentering() {
        // A last ratio of 100 resets the zoom to its base before the rendering interface
        // recomputes it.
        getSliceParam().setLastRatio(100);

        // reload
        getRenderingInterface().updateZoom();
    }

    /**
     * Update the displayed image with a newly read video frame.
     */
    public void update(TMAbstractVideoController videoController) {
        // The first frame builds the dicom image and registers it with the study; later frames
        // reuse it, so the study gains only one image per slice.
        if (!isDicomImageInitialized) {
            IVideoPicture vpict = videoController.getCurrentImage();
            // The BGR-24 converter is used only to produce a seed BufferedImage for the dicom
            // image; its pixels are replaced at once by the video raster.
            IConverter converter = ConverterFactory.createConverter("XUGGLER-BGR-24", vpict.getPixelType(), vpict.getWidth(), vpict.getHeight());
            BufferedImage currentImage = converter.toImage(vpict);

            PixelRaster videoImageRaster = new VideoImagePixelRaster(vpict, videoController.getDisplayAspectRatio());
            dicomStudy dicomStudy = displayedStudy.getDicomStudy();
            // Set the image to the generating dicom image
            videoDicomImage = ImageUtilities.createDicomImage(currentImage, null, ImageUtilities.SnapshotTarget.DICOM_IMAGE, false);
            videoDicomImage.setOriginalDicomStudy(dicomStudy); // add the original dicomStudy

            videoDicomImage.updateFromImageWindowParam(getImageSliceViewer().getImageWindowParam());
            DicomImageAndParam dicomImageAndParam = displayedStudy.addDicomImage(videoDicomImage);
            // Set before setDisplayedImage so a failure there does not register a second image on
            // the next frame.
            isDicomImageInitialized = true;

            DisplayedImage displayedImage = new DisplayedImage(dicomImageAndParam);
            // assign the video pixel raster
            videoDicomImage.setPixelRaster(videoImageRaster);
            // videoDicomImage is already assigned here, so the override below accepts this image
            // and rejects any other from now on.
            setDisplayedImage(displayedImage);
        }
        else {
            IVideoPicture currentImage = videoController.getCurrentImage();
            // Frames arriving before a displayed image exists are dropped.
            if (getCurrentDisplayedImage() != null) {
                Dimension resizedPictureSize = ((VideoImageWindow) getImageWindow()).getResizedPictureSize();
                // Direct mode bypasses the dicom header and JAI pipeline and hands a ready scaled
                // image to the renderer.
                if (useDirectMode) {
                    BufferedImage newImage = createDisplayableImage(currentImage, resizedPictureSize);
                    getRenderingInterface().forceRenderedImage(newImage);
                }
                else {
                    // set the pixel raster of the new frame
                    DisplayedImage displayedImage = getCurrentDisplayedImage();
                    PixelRaster videoImageRaster = new VideoImagePixelRaster(currentImage, videoController.getDisplayAspectRatio());
                    displayedImage.getDicomImage().setPixelRaster(videoImageRaster);
                    dicomHeader header = displayedImage.getDicomImage().getDicomHeader();
                    // Now, correctly modifyTLV width and height (rows and columns)
                    short height = (short) videoImageRaster.getHeight();
                    short width = (short) videoImageRaster.getWidth();
                    // These tags carry the rows and columns of the header, so they track the
                    // raster size of each frame.
                    header.modifyTLV(2621456, height);
                    header.modifyTLV(2621457, width);
                    if (getCurrentDisplayedImage().getDicomImage() != null) {
                        getCurrentDisplayedImage().getDicomImage().setFinalDimension(width, height);
                    }

                    getRenderingInterface().updateDisplayedImage(displayedImage);
                }

                // Repaint is needed in both modes, since neither branch draws by itself.
                refresh(); // for repaint
            }
        }
    }

    /**
     * Scales the video picture to fit this slice, keeping its aspect ratio, and centers it
     * in an image of the size of this slice.
     *
     * @param resizedPictureSize: the resized picture size of the window
     */
    protected BufferedImage createDisplayableImage(IVideoPicture currentImage, Dimension resizedPictureSize) {
        // We must find the new width and height of our image.
        int videoImageWidth = getWidth();
        int videoImageHeight = getHeight();

        // Uses the coded picture size, not the display aspect ratio used by the raster path, so
        // non-square pixels are not corrected here.
        float ratio = (float) currentImage.getWidth() / (float) currentImage.getHeight();

        // Fit inside the slice: e.g. slice 800x600, frame 1280x720 (ratio 1.78): 600*1.78 = 1067 >
        // 800, so height becomes 800/1.78 = 450, giving 800x450.
        if (videoImageHeight * ratio > videoImageWidth) {
            videoImageHeight = (int) (videoImageWidth / ratio);
        }
        else {
            videoImageWidth = (int) (videoImageHeight * ratio);
        }

        // A new resampler and picture are made per frame; the output is always BGR24 at the fitted
        // size.
        IVideoResampler resampler =
                        IVideoResampler.make(videoImageWidth, videoImageHeight, PlayingThread.USED_PIXELFORMAT_TYPE_BGR24, currentImage.getWidth(), currentImage.getHeight()
                                        , currentImage.getPixelType());
        IVideoPicture resampledPicture = IVideoPicture.make(resampler.getOutputPixelFormat(), resampler.getOutputWidth(), resampler.getOutputHeight());
        resampler.resample(resampledPicture, currentImage);

        // create a Xuggler video converter
        IConverter converter = ConverterFactory.createConverter("XUGGLER-BGR-24", IPixelFormat.Type.BGR24, videoImageWidth, videoImageHeight);

        // Full slice size with alpha, so the bars around the centered picture stay transparent.
        BufferedImage newImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics2D = newImage.createGraphics();
        graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        int dx = 0;
        int dy = 0;
        // With a zero fitted size the offsets stay zero rather than centering nothing.
        if (videoImageWidth > 0 && videoImageHeight > 0) {
            // For the 800x450 example in an 800x600 slice, dx = 0 and dy = 75.
            dx = (getWidth() - videoImageWidth) / 2;
            dy = (getHeight() - videoImageHeight) / 2;
        }
        // direct approach
        graphics2D.drawImage(converter.toImage(resampledPicture), dx, dy, videoImageWidth, videoImageHeight, null);
        graphics2D.dispose();
        return newImage;
    }

    /**
     * Once the video dicom image exists, only that image may be displayed.
     */
    @Override
    public void setDisplayedImage(DisplayedImage image) {
        // Before the first frame any image may be set; afterwards other images, such as fillers,
        // are ignored.
        if (videoDicomImage != null) {
            if (image.getDicomImage() != videoDicomImage) {
                return;
            }
        }
        super.setDisplayedImage(image);
    }

    /**
     * No zoom overview is displayed for a video.
     */
    @Override
    public boolean shouldDisplayZoomOverview() {
        return false;
    }

    @Override
    public ISRenderingInterface checkForInterface() {
        return new VideoRenderingInterface(this);
    }

    @Override
    public dicomImage getDicomImageForExport() {
        // Works on a clone so the visible overlays copied for export do not alter the live image.
        dicomImage newDicomImage = getDicomImage().clone();

        List<ObjectOverlay> objects = newDicomImage.getImageLayers().createCopyOfVisibleObjectsFrom(getDicomImage().getImageLayers(), null, this);

        for (ObjectOverlay object : objects) {
            // Only overlays whose axes match this slice's axes are kept in the exported image.
            if (object.getObjectOverlayParams().getObjectReferences().getAxes().equalsApprox(getObjectReferences().getAxes())) {
                newDicomImage.getImageLayers().getCurrentLayerObjects().addObject(object);
            }
        }
        return newDicomImage;
    }

}
