/*
 * Wraps one DICOM image of a study for filming and print preview: it renders slices and snapshots
 * sized by a PrintedImageSize mode and turns them into dicomImage objects for printing or sending.
 * computePrintPreviewImages turns a list of slice indices, dicomImages or ImageToPrintForFilmer
 * entries into instances that share one ImageWindow, such as the one built by
 * createSliceGeneratorForPreviewImages. Every render goes through createImageSlice, which detaches
 * the FilmerWindow listener while computeImageSize changes the zoom and then attaches it again.
 * getImageSlice keeps one live slice; in DEFAULT mode its zoom and offset events rewrite the
 * region to print that later renders use. clean and resetImageListener detach the image listener
 * when the object is discarded.
 */
package lorratec.om.image.dicomprint.ui.component;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DicomImageAndParamList;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.DisplayedImageParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageUtilities;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.Offset;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomprint.DicomPrintOptions;
import lorratec.om.image.dicomprint.DicomPrinterInfo;
import lorratec.om.image.dicomprint.enums.PrintedImageSize;
import lorratec.om.image.dicomprint.exception.DicomPrintCancelException;
import lorratec.om.image.dicomprint.image.FilmerObjectsProvider;
import lorratec.om.image.dicomprint.image.ImageToPrintForFilmer;
import lorratec.om.image.dicomprint.utils.DicomPrintUtils;
import lorratec.om.image.displayedtexts.DisplayedText;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.events.OffsetParamEvent;
import lorratec.om.image.events.ZoomParamEvent;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ObjectOverlay;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Rect2D;
import lorratec.util.geometry.ScreenPoint;
import lorratec.util.properties.PropertiesObjects;

public final class FilmerImage {
    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private DisplayedImage displayedImage;
    private dicomHeader header;
    private dicomStudy study;
    /**
     * Shared ImageWindow that receives a fresh clone of imageWindowParam before each slice is
     * created.
     */
    private ImageWindow sliceGenerator;
    private FilmerImagePrintSizeOptions sizeOptions;
    private String description;
    private FilmerObjectsProvider filmerObjects;
    private ImageWindowParam imageWindowParam;
    /**
     * Live slice returned by getImageSlice; its aspect ratio also drives the ratio used for later
     * snapshots.
     */
    private ImageSlice slice;
    private FilmerWindow.ImageListener imageListener;
    private String modality;
    /**
     * Zoom and offset captured at construction; createImageSlice compares against them to decide
     * whether to restore the parameters after sizing.
     */
    private float initialZoomInside;
    private Offset initialOffset;
	// listener listens for changes in the default ImageSlice in order
	// to display the part of the image corresponding to the user's content
    private IEventListener sliceListener = new IEventListener(){
    	@Override
		public void eventReceived(Event event) {
    		// Only DEFAULT mode uses a region to print, and only zoom or offset changes can move
    		// that region.
    		if (sizeOptions != null && sizeOptions.size == PrintedImageSize.DEFAULT && 
    				(event instanceof ZoomParamEvent || event instanceof OffsetParamEvent)){
    			if (slice == null){
    				return;
    			}
	            // Maps the slice's full screen rectangle back to image coordinates, so the printed
	            // region follows what the user currently sees.
	            sizeOptions.partOfTheImageToPrint = slice.computeRealRectangle(new Rect2D<ScreenPoint>(
	                    new ScreenPoint(0.0, 0.0),
	                    new ScreenPoint(slice.getWidth(), slice.getHeight())
	             ));
    		}
		}
    };


    public static ImageWindow createSliceGeneratorForPreviewImages(DisplayedStudy displayedStudy, ImageWindowParam imageWindowParam) {

        // Without a parameter, the study's window parameters are cloned, or fresh ones are used. A
        // parameter that is passed in is changed in place.
        if (imageWindowParam == null) {
            imageWindowParam = displayedStudy.getImageWindowParam() != null ? displayedStudy.getImageWindowParam().cloneMe() : new ImageWindowParam();
        }

        // Turns off cine playback, clears the preset and limits tools to the slice, so the window
        // only serves still previews.
        imageWindowParam.setDynamicViewerType(ImageWindowParam.CineModes.NONE.getName());
        imageWindowParam.setCBPreset(null);
        imageWindowParam.setToolsApplicationDomain(ImageSliceViewer.TAD_SLICE_ONLY);

        dicomStudy newStudy = new dicomStudy();
        // The copied study has its image data cleared and is renumbered, so the window holds no
        // pixels; each FilmerImage supplies its own image later.
        newStudy.copyFrom(displayedStudy.getDicomStudy());
        newStudy.getData().clear();    //remove image data
        newStudy.renumberImages();
        return new ImageWindow(new DisplayedStudyList(new DisplayedStudy(newStudy, imageWindowParam)), false);
    }

    public static List<FilmerImage> computePrintPreviewImages(ImageWindow iw,
                                                              DisplayedStudy displayedStudy,
                                                              List slicesToPrint,
                                                              DicomPrintOptions printOptions,
                                                              final ProgressModel progressMonitor,
                                                              final int progressStartValue,
                                                              final String progressNotePrefix,
                                                              final boolean isForFilmer,
                                                              float imageRatio) throws DicomPrintCancelException {
        List<FilmerImage> previewImages = new Vector<FilmerImage>();
        final DicomImageAndParamList images = displayedStudy.getDicomImageAndParams();

        for (int i = 0; i < slicesToPrint.size(); i++) {
            Object sliceToPrint = slicesToPrint.get(i);
            Rect2D<ImagePoint> partOfTheImageToPrint = null;

            // Unwraps the entry, preferring its dicomImage over its slice index, and keeps its
            // region to print.
            if (sliceToPrint instanceof ImageToPrintForFilmer){
                final ImageToPrintForFilmer imageToPrintForFilmer = (ImageToPrintForFilmer) sliceToPrint;
                if (imageToPrintForFilmer.getDicomImage() != null){
                    sliceToPrint = imageToPrintForFilmer.getDicomImage();
                }
                else {
                    sliceToPrint = imageToPrintForFilmer.getSliceId();
                }
                partOfTheImageToPrint = imageToPrintForFilmer.getPartOfTheImageToPrint();
            }

            final DicomImageAndParam image;
            if (sliceToPrint instanceof Integer) {
                final int sliceId = (Integer) sliceToPrint;
                // An out-of-range index is logged and skipped without a progress update, so the
                // result can be shorter than the input list.
                if (sliceId < 0 || sliceId >= images.size()) {
                    LOGGER.error("DicomPrint.createDicomFiles: slice out of range :" + sliceId + " of " + images.size());
                    continue;
                }
                image = images.get(sliceId);

            }
            else if (sliceToPrint instanceof dicomImage) {
                image = new DicomImageAndParam((dicomImage)sliceToPrint);
            }
            else {
                throw new IllegalArgumentException("SlicesToPrint must be a list of Integer or a list of dicomImage");
            }

            if (progressMonitor != null) {
                final int progress = i + 1;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Each image adds 10 to the progress value, with half a step for the
                        // filmer. For example, start 20 and the third image give 20+20+5=45 for
                        // the filmer and 50 otherwise. The count shown is out of the number of
                        // images in the study.
                        int val = progressStartValue + (progress - 1) * 10 + (isForFilmer ? 5 : 10);
                        progressMonitor.setValue(val);
                        progressMonitor.setMessage(progressNotePrefix + Language.translate("Generate Images") + " " + progress + "/" + images.size());
                    }

                });
            }

            // Without print options, DEFAULT mode is used.
            final FilmerImagePrintSizeOptions sizeOptions = new FilmerImagePrintSizeOptions(imageRatio, (printOptions == null ? PrintedImageSize.DEFAULT
                                                                                                                                : printOptions.getPrinteImageSize()
                                                                                             ),
                                                                                             partOfTheImageToPrint
                                                                                            );

            FilmerImage previewImage = new FilmerImage(image, displayedStudy, iw, sizeOptions);
            previewImages.add(previewImage);
            // Cancellation is checked only after each image has been created and added, and it
            // aborts by throwing.
            if (progressMonitor != null && progressMonitor.isCanceled()) {
                throw new DicomPrintCancelException();
            }
        }

        return previewImages;
    }


    /**
     * Per-image sizing settings. sliceListener rewrites partOfTheImageToPrint while the live slice
     * is zoomed or panned.
     */
    private static final class FilmerImagePrintSizeOptions{
        private float imageRatio;
        private PrintedImageSize size;
        private Rect2D<ImagePoint> partOfTheImageToPrint;

        private FilmerImagePrintSizeOptions(float imageRatio, PrintedImageSize size,Rect2D<ImagePoint> partOfTheImageToPrint) {
            this.imageRatio = imageRatio;
            this.size = size;
            this.partOfTheImageToPrint = partOfTheImageToPrint;
        }
    }

    /**
     * @param maxDim - the dimension of the slice generated
     * @return dicomImage for printing
     */

    public dicomImage getDicomPrintImage(Dimension maxDim, DicomPrintOptions options) {
        // Renders with the DICOM_PRINT target and a font size of -1, then wraps the pixels with
        // this image's header.
        final BufferedImage image = computeImage(maxDim, options, ImageUtilities.SnapshotTarget.DICOM_PRINT, -1);
        return ImageUtilities.createDicomImage(image, getHeader(), ImageUtilities.SnapshotTarget.DICOM_PRINT, false);
    }

    /**
     * @return the header of the image
     */

    public dicomHeader getHeader() {
        return header;
    }

    public dicomImage getDicomSendImage(Dimension dim) {
        DicomPrintOptions options = new DicomPrintOptions();
        options.setPrintText(false);
        // Text is off in this render, so no overlays or labels are burned into the sent image.
        final BufferedImage image = computeImage(dim, options, ImageUtilities.SnapshotTarget.DICOM_IMAGE, -1);

        final dicomHeader headerClone = getHeader();
        // Adds the modality from getModality, which setModality can override, as a text element
        // with tag 0x80060 on the header that getHeader returns.
        headerClone.addTextTLV(0x80060, getModality());

        return ImageUtilities.createDicomImage(image, headerClone, ImageUtilities.SnapshotTarget.DICOM_IMAGE, false);
    }
/**
 * Creates the image slice kept by this image, whose zoom and offset changes update the part of the image to print
 * @return the image slice
 */

public ImageSlice getImageSlice(Dimension dim, DicomPrintOptions options){
    // The options are copied so that forcing text on does not change the caller's object.
    DicomPrintOptions optionsCopy = new DicomPrintOptions();
    optionsCopy.copy(options);
    optionsCopy.setPrintText(true);
    // The previous slice is detached first so that only the newest slice updates the region to
    // print.
    if (slice != null){
    	//remove the listener already created
    	slice.getEventProducer().removeEventListener(sliceListener);
    }
    // Passes displayedImage's own parameter object rather than a clone as computeImage does, with
    // no fixed font size, no slice ratio and normal thickness.
    slice =  createImageSlice(displayedImage.getParameters(), dim, optionsCopy, -1, -1, false);
    slice.getEventProducer().addEventListener(sliceListener);
    return slice;
}


    public BufferedImage computeImage(Dimension dim, int fontSize, DicomPrintOptions options){
        DicomPrintOptions optionsCopy = new DicomPrintOptions();
        optionsCopy.copy(options);
        optionsCopy.setPrintText(true);

        // The DISPLAY target is used for on-screen rendering, with text always enabled.
        return computeImage(dim, optionsCopy,ImageUtilities.SnapshotTarget.DISPLAY, fontSize);
    }

    private BufferedImage computeImage(Dimension dim, final DicomPrintOptions options, ImageUtilities.SnapshotTarget target, int fontSize){
                //adjust dim when the print options are true_size or real_size
        if (options != null){
            dicomImage di = displayedImage.getDicomImage();
            DicomPrinterInfo printerInfo = options.getPrinterInfo();
            if (sizeOptions.size == PrintedImageSize.TRUE_SIZE && printerInfo != null && printerInfo.getResolutionInMicrons() > 0){
                // The division is done in float, so 300 microns gives a factor of 3.33.
                float factor = 1000f/printerInfo.getResolutionInMicrons();
                int resultWidth  = Math.round(di.getPixelSpacingX()*di.getWidth()*factor);
                int resultHeight = Math.round(di.getPixelSpacingY()*di.getHeight()*factor);
                dim = new Dimension(resultWidth, resultHeight);

            }
            else if (sizeOptions.size == PrintedImageSize.REAL_SIZE){
                // REAL_SIZE renders one output pixel per image pixel, whatever dimension was
                // requested.
                dim = new Dimension(di.getWidth(), di.getHeight());
            }

        }

        try {
            // Cloned parameters keep this render from moving the live display. The live slice's
            // aspect ratio overrides sizeOptions.imageRatio; -1 means no live slice.
            final ImageSlice slice2 = createImageSlice(displayedImage.getParameters().clone(), dim, options, fontSize,
                                                 ((slice != null)? slice.getWidth()/(float)slice.getHeight(): -1), true);
            if (slice2.getDisplayedTextList() != null) {
                // Bottom-left label showing the size mode name. It is checked at paint time and
                // visible only outside DEFAULT mode when true-size printing fits the film.
                slice2.getDisplayedTextList().addText(new DisplayedText(slice2, DisplayedTextList.Corner.BOTTOMLEFT, 5.0f) {
                    @Override
                    public boolean isVisible() {
                        return options.getPrinteImageSize() != PrintedImageSize.DEFAULT && !DicomPrintUtils.isPrintingInTrueSizeExceedingFilmSize(options, slice2.getDicomImage());
                    }

                    @Override
                    public Object getText() {
                        return Language.translate(options.getPrinteImageSize().getDisplayName());
                    }

                    @Override
                    public boolean isFilmerPrintEnabled() {
                        return true;
                    }
                });
            }

            BufferedImage colorImage = ImageUtilities.createSnapshot(slice2, dim, target.getImageType() );

            //set small thicknesses for objects again
            applyLargeThicknessOnObjects(false);

            return colorImage;
        }
        catch (CloneNotSupportedException e){
            LOGGER.error("Could not clone parameters", e);
        }

        return null;

    }

    private void applyLargeThicknessOnObjects(boolean value){
        //set large thickness for objects if wanted
        if (filmerObjects != null){
            // Only ComplexObject overlays have a thickness setting; other overlays are left as
            // they are.
            List<ObjectOverlay> objects = filmerObjects.getObjectsToPaint(null);
            for (ObjectOverlay obj: objects){
                if (obj instanceof ComplexObject){
                    ComplexObject co = (ComplexObject)obj;
                    co.setLargeThickness(value);
                }
            }
        }
    }

    /**
     * creates an image slice
     * @param parameters
     * @param dim
     * @param options
     * @param fontSize
     * @param sliceRatio
     * @param largeThickness : default false, if true we display the objects with a larger thickness
     */

    private ImageSlice createImageSlice(DisplayedImageParam parameters, Dimension dim, DicomPrintOptions options, int fontSize, float sliceRatio, boolean largeThickness){
        // Each slice gets its own clone of the window parameters, installed on the shared
        // generator.
        ImageWindowParam windowParam = imageWindowParam.cloneMe();
        sliceGenerator.setImageWindowParam(windowParam);
        DisplayedImage image = new DisplayedImage(displayedImage.getDicomImage(), parameters);

        DisplayedImageParam dip = image.getParameters();

        // computeImageSize changes the zoom, so the FilmerWindow listener is removed during sizing
        // and added again before returning.
        dip.getEventProducer().removeEventListener(imageListener);

        // Zoom and offset are saved before computeImageSize can change them.
        float zoomInside = dip.getZoomInside();
        Offset offset = dip.getOffset();

        Dimension imageSize = computeImageSize(image, dim,  options != null, sliceRatio);

        if (dim != null) {
            if (fontSize == -1){
                final float ratio = (float) imageSize.width / (float) dim.width;
                fontSize = (int) (fontSize * ratio);
            }
            else {
                //on contrôle la taille des polices
                fontSize = Math.max(fontSize, Math.min(80, (int)((dim.width/3.0) / 30.0 * 1.5)));
            }
        } else {
            // With no requested dimension, the slice uses the computed image size.
            dim = imageSize;
        }
        
        if (largeThickness){
        	applyLargeThicknessOnObjects(true);
        }

        ImageSlice slice = ImageUtilities.createImageSlice(sliceGenerator,
                                                                windowParam,
                                                                dim,
                                                                image,
                                                                sizeOptions.size,
                                                                options != null && options.isPrintText(),
                                                                fontSize,
                                                                filmerObjects,
                                                                sizeOptions.size == PrintedImageSize.DEFAULT ? sizeOptions.partOfTheImageToPrint : null);

        // If the saved zoom or offset differs from the construction values, they are written back
        // and override the zoom computed during sizing. Otherwise the computed zoom is kept.
        if (zoomInside != initialZoomInside || !offset.equals(initialOffset)) {
            dip.setZoomInside(zoomInside);
            dip.setOffset(offset);
        }
        dip.getEventProducer().addEventListener(imageListener);
        return slice;
    }

    private Dimension computeImageSize(DisplayedImage displayedImage, Dimension dim, boolean forPrint, float sliceRatio){
        float imageRatioToUse = sizeOptions.imageRatio;
        // A positive slice ratio overrides the stored ratio. Outside DEFAULT mode the method
        // returns the image's pixel size unchanged.
        if (sliceRatio > 0){
            imageRatioToUse = sliceRatio;
        }
        int resultWidth = displayedImage.getDicomImage().getWidth();
        int resultHeight = displayedImage.getDicomImage().getHeight();
        final DisplayedImageParam param = displayedImage.getParameters();
        if (sizeOptions.size == PrintedImageSize.DEFAULT){
            //a zoom below 100% is regarded as 100%
            param.setZoomInside(Math.max(100, param.getZoomInside()));

            if (dim == null) {
                if (imageRatioToUse > 0) {
                    final float originalRatio = (float) resultWidth / (float) resultHeight;
                    final float zoomRatio = originalRatio / imageRatioToUse;
                    // Widens to the target ratio: a 512x512 image at ratio 2 becomes 1024x512, at
                    // ratio 0.5 it becomes 512x1024.
                    if (zoomRatio < 1) {
                        resultWidth = (int) (resultHeight * imageRatioToUse);
                    } else {
                        resultHeight = (int) (resultWidth / imageRatioToUse);
                    }
                }

                final float zoom = param.getZoomInside() / 100f;
                // A higher zoom shows a smaller area. For example, 1024x512 at 200% becomes
                // 512x256.
                resultWidth = (int)(resultWidth / zoom);
                resultHeight = (int)(resultHeight / zoom);
            }
            else {
                resultWidth = dim.width;
                resultHeight = dim.height;
            }

            final int minimumWidth = 512;
            // Small print renders without a requested size are widened to 512. For example,
            // 256x128 gives factor 2 and becomes 512x256.
            if (forPrint && resultWidth < minimumWidth && dim == null) {
                double resizeFactor = Math.max(1.0, (double) minimumWidth / resultWidth);
                resultWidth = (int) (resultWidth * resizeFactor);
                resultHeight = (int) (resultHeight * resizeFactor);
            }
            else {
                //here we can resize if it is too big when it is exported
                int maxWidth = thisLorratecApplication.getIntProperty("filmerImageMaxWidth", Integer.MAX_VALUE);
                // The width cap applies only when the property is above 512. For example, a cap of
                // 2048 halves 4096x1024 to 2048x512.
                if (maxWidth > minimumWidth && resultWidth > maxWidth) {
                    LOGGER.info("buildBurnedDicomImage: resize image from " + resultWidth + "x" + resultHeight);
                    double resizeFactor = Math.min(1.0, (double) maxWidth / resultWidth);
                    resultWidth = (int) (resultWidth * resizeFactor);
                    resultHeight = (int) (resultHeight * resizeFactor);
                    LOGGER.info("buildBurnedDicomImage: resize image to " + resultWidth + "x" + resultHeight);
                }
            }

            if (dim != null){
                //compute zoomInside of image
                float zoomInside = param.getZoomInside();

                float newSliceRatio = 0;
                if (imageRatioToUse > 0){
                    //if the image is not 0 or infininite
                    newSliceRatio = (float)resultWidth/(float)resultHeight;
                    float zoomHoriz = (resultWidth*100.0f)/displayedImage.getDicomImage().getWidth();
                    float zoomVert = (resultHeight*100.0f)/displayedImage.getDicomImage().getHeight();

                    // When the target ratio and the result lean opposite ways, the zoom is
                    // multiplied by the larger over the smaller axis zoom. For example, ratio 0.5,
                    // size 1024x512 and image 512x512 give zooms of 200 and 100, so zoom 100
                    // becomes 200.
                    if ( ((imageRatioToUse > 1) && (newSliceRatio < 1)) ||  ((imageRatioToUse < 1) && (newSliceRatio > 1))){
                        zoomInside =  (int)(zoomInside*Math.max(zoomHoriz, zoomVert)/Math.min(zoomHoriz, zoomVert));
                       // zoomInside must not be below 100
                    }

                    param.setZoomInside(Math.max(100, (int)zoomInside));
                }

                // Only sizes derived from a requested dimension pass through limitDim.
                return limitDim(new Dimension(resultWidth, resultHeight));
            }


        }


        return new Dimension(resultWidth, resultHeight);
    }

    public Dimension adjustDim(Dimension dim){
        // Shrinks the dimension first, then widens it to 512. For example, 256x200 gives factor 2
        // and becomes 512x400.
        dim = limitDim(dim);
        if (dim.width < 512) {
            double resizeFactor = Math.max(1.0, (double)512 / dim.width);
            dim = new Dimension((int)(dim.width * resizeFactor), (int)(dim.height * resizeFactor));
        }
        return dim;
    }



    /**
     * Shrinks dim when, with the current zoom, it is larger than the image in both directions
     * @param dim
     * @return the limited dimension
     */
    private Dimension limitDim(Dimension dim) {
        float zoom = displayedImage.getParameters().getZoomInside() / 100f;
        float widthRatio = dim.width*zoom/displayedImage.getDicomImage().getWidth();
        float heightRatio = dim.height*zoom/displayedImage.getDicomImage().getHeight();
        // For example, zoom 100%, a 512x512 image and 1024x768 give ratios 2 and 1.5; dividing by
        // 1.5 gives 682x512.
        if (widthRatio > 1 && heightRatio > 1) {
            float ratio = Math.min(widthRatio, heightRatio);
            return new Dimension((int)(dim.width / ratio), (int)(dim.height / ratio));
        }
        return dim;
    }

    public FilmerImage(DicomImageAndParam dicomImageAndParam, DisplayedStudy dstudy, ImageWindow iw, FilmerImagePrintSizeOptions sizeOptions) {
        dicomImage dicomImage = dicomImageAndParam.getDicomImage();
        header = dicomImage.getDicomHeader();
        study = dstudy.getDicomStudy();
        this.sizeOptions = sizeOptions;
        displayedImage = new DisplayedImage(dicomImageAndParam);
        sliceGenerator = iw;
        modality = study.getModality();
        imageWindowParam = dstudy.getImageWindowParam().cloneMe();
        filmerObjects = new FilmerObjectsProvider(dicomImage, iw);

        // Captured before any slice is created, so these are the zoom and offset the image arrived
        // with.
        initialZoomInside = displayedImage.getParameters().getZoomInside();
        initialOffset = displayedImage.getParameters().getOffset();


        // The image listener is attached only while a FilmerWindow is open; otherwise
        // imageListener stays null.
        if (FilmerWindow.getOpenInstance() != null) {
            setImageListener(FilmerWindow.getOpenInstance().new ImageListener());
        }

        try {
            PropertiesObjects context = new PropertiesObjects();
            context.put("image", dicomImageAndParam);
            context.put("study", study);
            FileTemplate template = new FileTemplate(context);
            // The description is built from a configurable template with a default. On a template
            // error it stays null.
            String templateString = thisLorratecApplication.getProperties("filmerTooltip", "{$study.patient.name$} {$study.acquisitionDate.date$}");
            description = template.generateFromString(templateString);
        }
        catch (FileTemplateException e){
            LOGGER.error("Problem with file template", e);
        }
    }

    public void setImageListener(FilmerWindow.ImageListener imageListener){
        this.imageListener = imageListener;
        // Any previous listener is not removed, so calling this twice leaves both registered.
        displayedImage.getParameters().getEventProducer().addEventListener(imageListener);
    }

    public void resetImageListener(){
        if (displayedImage != null && displayedImage.getParameters() != null){
            displayedImage.getParameters().getEventProducer().removeEventListener(imageListener);
        }
        imageListener = null;
    }


    public String getDescription(){
        return description;
    }

    public dicomStudy getDicomStudy(){
        return study;
    }

    public String getModality(){
        return modality;
    }

    public void setModality(String modality){
        // The value set here is what getDicomSendImage writes into the sent header.
        this.modality = modality;
    }

    public void clean() {
        // The render methods dereference displayedImage, so they cannot be used after this call.
        resetImageListener();
        header = null;
        description = null;
        study = null;
        displayedImage = null;
    }

    public DisplayedImage getDisplayedImage() {
        return displayedImage;
    }

	public ImageSlice getImageSlice() {
		return slice;
	}




	public void resetImageSlice() {
		// Only the reference is cleared; getImageSlice then has no slice to detach before creating
		// a new one.
		slice = null;
	}

}
