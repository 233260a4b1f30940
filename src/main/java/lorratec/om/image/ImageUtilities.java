package lorratec.om.image;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codecimpl.JPEGCodec;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.media.jai.Interpolation;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.FileLoadDescriptor;
import javax.media.jai.operator.ScaleDescriptor;
import javax.media.jai.operator.StreamDescriptor;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import lorratec.db.util_2;
import lorratec.om.image.dicomprint.enums.PrintedImageSize;
import lorratec.om.image.dicomprint.image.FilmerObjectsProvider;
import lorratec.om.image.layer.BasicObject;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ImageLayerList;
import lorratec.om.image.layer.ObjectOverlay;
import lorratec.om.image.mammo.factory.DicomImageFactory;
import lorratec.om.image.mammo.factory.ImageSliceFactory;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Rect2D;
import lorratec.worklist.WkObject;

public final class ImageUtilities {
    private ImageUtilities() {
    }

    /** Performance logger */
    private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);

    /** Default logger */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /******************************/
    /***** SNAPSHOT **************/
    /***************************/

    /** Container for enabled target dependent values */
    public enum SnapshotTarget {

        DISPLAY(java.awt.image.BufferedImage.TYPE_INT_RGB, 24),
        DICOM_IMAGE(java.awt.image.BufferedImage.TYPE_INT_BGR, 24),
        DICOM_PRINT(java.awt.image.BufferedImage.TYPE_BYTE_GRAY, 8);

        /**
         * imageType is a BufferedImage type constant, and nbBits is the bits per pixel that the
         * raster for that type holds.
         */
        private final int imageType;
        private final int nbBits;

        private SnapshotTarget(int imageType, int nbBits) {
            this.imageType = imageType;
            this.nbBits = nbBits;
        }

        public int getImageType() {
            return imageType;
        }

        public int getNbBits() {
            return nbBits;
        }
    }


    /**
     * Create a snapshot for an image slice. The size depends on the display parameter.
     * @param slice the slice to be painted.
     * @param dim the dimension of the image (null means that the slice dimension will be used).
     * @param imageType the type of the output image.
     * @return the figure corresponding to the current map in the input parameter.
     */
    public static BufferedImage createSnapshot(ImageSlice slice, Dimension dim, int imageType) {
        if (dim == null) {
            dim = new Dimension(slice.getWidth(), slice.getHeight());
        }

        BufferedImage bImage = new BufferedImage(dim.width, dim.height, imageType);
        Graphics g = bImage.getGraphics();
        slice.paint(g);
        return bImage;
    }


    /**
     * Filmer slice : specific slice for filming
     * Filmer trick because paint with color model could only be executed in SwingUtilities.isEventDispatchThread()
     */
    public static class FilmerImageSlice extends ImageSlice {
        private ImageWindowParam windowParam;
        private ImageLayerList.SliceObjectsProvider objectsToDisplay;

        private FilmerImageSlice(ImageSliceViewer viewer, ImageWindowParam windowParam, ImageLayerList.SliceObjectsProvider objectsToDisplay) {
            super(viewer);
            this.windowParam = windowParam;
            this.objectsToDisplay = objectsToDisplay;
        }

        @Override
        public void paint(final Graphics g) {
            try {
                // Painting with a color model must run on the event dispatch thread. Off that
                // thread, the call re-enters paint through invokeAndWait and blocks until it has
                // finished, so the caller still receives a painted Graphics.
                if (SwingUtilities.isEventDispatchThread()) {
                    // The window parameters are set again just before painting, because other
                    // slices may have changed the viewer's parameters since this slice was
                    // created.
                    getImageSliceViewer().setImageWindowParam(windowParam);
                    super.paint(g);
                } else {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            // This runs on the event dispatch thread, so the recursive call takes
                            // the first branch and recurses only once.
                            paint(g);
                        }
                    });
                }
            } catch (InterruptedException | InvocationTargetException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }

        /**
         * Gets objects provider.
         *
         * @return the objects provider
         */
        @Override
        public ImageLayerList.SliceObjectsProvider getObjectsProvider() {
            return objectsToDisplay;
        }
    }


    /**
     * Gets a slice for a screen snaphot: the reference is the ImageSliceViewer.
     * @param viewer the ImageSliceViewer used to create the ImageSlice.
     * @param windowParam the ImageWindowParam to use for the slice
     * @param dim the dimension of the output image
     */
    public static ImageSlice createImageSlice(ImageSliceViewer viewer,
                                                   ImageWindowParam windowParam,
                                                   Dimension dim,
                                                   DisplayedImage image,
                                                   final PrintedImageSize imageSize,
                                                   boolean burnTexts,
                                                   int fontSize,
                                                   FilmerObjectsProvider objectsToDisplay,
                                                   Rect2D<ImagePoint> partOfTheImageToDisplay) {
        if (dim == null) {
            dim = new Dimension(image.getDicomImage().getWidth(), image.getDicomImage().getHeight());
        }
        ImageSlice slice = new FilmerImageSlice(viewer, windowParam, objectsToDisplay);
        slice.setSize(dim.width, dim.height);
        // The flag is set before setDisplayedImage and set again afterwards, so it is still true
        // at paint time.
        slice.specialPaintMode = true;
        viewer.setImageWindowParam(windowParam);

        // Real-size and true-size prints always use the unzoomed image, and a partial region is
        // applied only for the other sizes.
        if (imageSize == PrintedImageSize.REAL_SIZE || imageSize == PrintedImageSize.TRUE_SIZE) {
            image.getParameters().resetZoom();
        }

        slice.setDisplayedImage(image);
        if ((partOfTheImageToDisplay != null) && imageSize != PrintedImageSize.REAL_SIZE && imageSize != PrintedImageSize.TRUE_SIZE) {
            slice.displayPartOfTheImage(partOfTheImageToDisplay);
        }
        slice.specialPaintMode = true;

        slice.setBackground(Color.black);
        slice.setForeground(Color.white);
        slice.setBackgroundColor(Color.black);

        if (!burnTexts) {
            slice.specialPaintModeDisplayText = false;
        }

        if (fontSize > 0) {
            slice.defaultFontSize = fontSize;
        } else {
            // The default font size is scaled to the output width and clamped to 12..80. For
            // example, a width of 2400 gives 2400/3/30*1.5 = 40, and a width of 300 gives 5, which
            // is raised to 12.
            slice.defaultFontSize = Math.max(12, Math.min(80, (int) (dim.width / 3d / 30d * 1.5d)));
        }

        return slice;
    }


    /**
     * Create a sized image from a slice to save.
     * @param di  an image
     * @param width the width of the output image.
     * @param height the height of the output image.
     * @return the figure corresponding to the current map in the input parameter.
     */
    public static BufferedImage createSizedImage(dicomImage di, int width, int height) {
        return createSizedImage(di, width, height, true, null, null, false);
    }


    /**
     * Create a sized image from a slice to save.
     * @param di an image
     * @param width the width of the output image.
     * @param height the height of the output image.
     * @param viewer the viewer to be used
     * @return the figure corresponding to the current map in the input parameter.     */
    public static BufferedImage createSizedImage(dicomImage di, int width, int height, ImageSliceViewer viewer) {
        return createSizedImage(di, width, height, true, viewer, null, false);
    }


    /**
     * Create a sized image from a slice to save.
     * @param di an image.
     * @param width the width of the output image.
     * @param height  the height of the output image.
     * @param viewer the viewer to be used
     * @param useCurrentImageSlice if true, the existing image slice is used (if null then a new one is created)
     * @return the figure corresponding to the current map in the input parameter.
     */
    public static BufferedImage createSizedImage(dicomImage di, int width, int height, ImageSliceViewer viewer, boolean useCurrentImageSlice) {
        return createSizedImage(di, width, height, true, viewer, null, useCurrentImageSlice);
    }


    /**
     * Create a sized image from a slice to save.
     * @param di an image.
     * @param width the width of the output image.
     * @param height  the height of the output image.
     * @param viewer the viewer to be used
     * @param paintLateralityOnly laterality flag passed to the slice paint
     * @param manualPostProcessings list of post-processings to apply (may be null)
     * @param useCurrentImageSlice if true, the existing image slice is used (if null then a new one is created)
     * @return the figure corresponding to the current map in the input parameter.
     */
    public static BufferedImage createSizedImage(dicomImage di, int width, int height, boolean paintLateralityOnly, ImageSliceViewer viewer, List<dicomImage.PostProcessingType> manualPostProcessings, boolean useCurrentImageSlice) {
        long startTime = new Date().getTime();
        // Binary overlays are initialised before the slice is painted, so they are available when
        // painting.
        di.getImageLayers().initBinaryOverlays();

        // An existing slice is reused only when the caller asks for it and the viewer has one.
        // Otherwise a new slice is built with its own DisplayedImage.
        ImageSlice imageSlice = viewer == null ? null : viewer.getDefaultImageSlice();
        if (useCurrentImageSlice && imageSlice != null) {
            imageSlice.setSize(width, height);
        } else {
            imageSlice = ImageSliceFactory.getInstance().getImageSlice(viewer, true, true);
            imageSlice.setSize(width, height);
            imageSlice.fastRedraw = true;

            DisplayedImage displayedImage = new DisplayedImage(di);
            if (manualPostProcessings != null) {
                displayedImage.getParameters().setManualPostProcessings(manualPostProcessings);
            }
            imageSlice.setDisplayedImage(displayedImage);
        }

        BufferedImage image = new BufferedImage(imageSlice.getWidth(), imageSlice.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        // The slice is hidden for the duration of the offscreen paint and shown again afterwards.
        // The show call must run even when hide was called on a reused viewer slice.
        imageSlice.hideComponentBeforeExport();
        imageSlice.paint(g, paintLateralityOnly, true);

        imageSlice.showComponentAfterExport();

        PERF_LOGGER.info("IU.createSizedImage: " + ((new Date().getTime() - startTime)) + " msec for " + di);

        return image;
    }


    /**
     * Convert a Image to another type specified with one of BufferedImage constant.
     * @param image the image to convert
     * @param imageType the new image type (ie: BufferedImage.TYPE_INT_RGB, ...)
     * @return the converted image
     */
    public static BufferedImage convertImage(Image image, int imageType) {
        BufferedImage newImage = new BufferedImage(image.getWidth(null), image.getHeight(null), imageType);
        newImage.getGraphics().drawImage(image, 0, 0, null);
        return newImage;
    }


    /**
     * Convert an image into a dicom image.
     * @param image the image fo converting into a dicom image
     * @param sourceHeader the image header. in this case, some important informations (such as the patient name) will be included in the Image Header.
     * @param target the target to use for this Byte Array
     * @param nativeJpeg if true, the specific JPEG encoder will be used
     */
    public static dicomImage createDicomImage(BufferedImage image, dicomHeader sourceHeader, SnapshotTarget target, boolean nativeJpeg) {
        int width = image.getWidth();
        int height = image.getHeight();
        dicomImage di = DicomImageFactory.getInstance().getDicomImage(width, height);
        // The image is converted first, so that its raster data elements match the pixel layout
        // that target.getNbBits describes: 24-bit int RGB/BGR, or 8-bit gray.
        if (target.getImageType() != image.getType()) {
            image = ImageUtilities.convertImage(image, target.getImageType());
        }

        PixelRaster pixels;
        dicomHeader header = new dicomHeader();

        if (!nativeJpeg) {
            // getDataElements returns the raw array in the image's storage type, so its element
            // type follows target.getImageType.
            pixels = PixelRaster.createImagePixels(width, height, target.getNbBits(), image.getRaster().getDataElements(0, 0, width, height, null), false);
        } else {
            pixels = new JpegImagePixelRaster(image);
            // Transfer syntax UID: JPEG baseline
            header.modifyTLV(0x00020010, "1.2.840.10008.1.2.4.50");
        }
        di.setPixelRaster(pixels);

        // Only these groups and tags are copied from the source header. With a null source header,
        // the new header holds only the pixel information and, in JPEG mode, the transfer syntax.
        if (sourceHeader != null) {
            header.transferTLVByGroup(sourceHeader, 0x0008);
            header.transferTLVByGroup(sourceHeader, 0x0010);
            header.transferTLV(sourceHeader, 0x00321032);
            header.transferTLV(sourceHeader, 0x00200010);
            header.transferTLV(sourceHeader, 0x00185100);
            header.transferTLV(sourceHeader, 0x00200032);
            header.transferTLV(sourceHeader, 0x00200037);
            header.transferTLV(sourceHeader, 0x00201041);
            header.transferTLV(sourceHeader, 0x00280030);
            header.transferTLV(sourceHeader, 0x00180015);
            header.transferTLV(sourceHeader, 0x00540220);
            header.transferTLV(sourceHeader, 0x00200062);
            header.transferTLV(sourceHeader, 0x0020000D);
            header.transferTLV(sourceHeader, 0x00180015);
            header.transferTLV(sourceHeader, 0x001811A0);
            header.transferTLV(sourceHeader, 0x00181301);
        }

        // Pixel description fields are derived from the raster's color model after the optional
        // tags are copied, so they take precedence over any pixel fields present in the source.
        header.adaptImagePixelInfo(di, di.getPixelRaster().getColorModel());
        di.setDicomHeader(header);
        di.forceInitializeParam();

        return di;
    }


    /**
     * Return the burnt image for a dicom image.
     * @param di the image.
     * @param sliceViewer the viewer providing the display parameters
     * @param objects the list of the objects to use for the burned object.
     * @param onlyBurnObjects if true, only the objects will be burnt in the output image
     * @param eraser if true, only the objects containing an eraser are burnt
     * @return the burnt image
     */
    public static BufferedImage getBurnedObjectsImage(dicomImage di, ImageSliceViewer sliceViewer, List<ObjectOverlay> objects, boolean onlyBurnObjects, boolean eraser) {
        boolean displayText =
                !onlyBurnObjects &&
                        sliceViewer.getImageWindowParam().getDisplayText();

        // With no explicit objects and no text to burn, nothing would be drawn unless the image
        // has visible objects. In that case null is returned rather than an empty image.
        if (objects == null && !displayText) {
            List<ObjectOverlay> visibleObjects = null;

            if (di.getImageLayers() != null)
                visibleObjects = di.getImageLayers().getVisibleObjects();

            if ((visibleObjects == null) || (visibleObjects.isEmpty()))
                return null;
        }

        // An explicitly empty object list also returns null, before the slice parameters are
        // touched.
        if (objects != null && objects.isEmpty()) {
            return null;
        } else {

            ImageSlice slice = ImageSliceFactory.getInstance().getImageSlice(sliceViewer, true, false);
            sliceParam slicepar = di.getSliceParam();
            // Back up the slice param of the displayed image
            sliceParam tempoSlicePar = new sliceParam();
            // The slice parameters are changed below to 100% zoom with no offset. They are backed
            // up here and put back with setSliceParam before returning.
            slicepar.copyTo(tempoSlicePar);

            // Set the Slice param of the image to 100%
            // Because the objects are already drawn at the right size, the paint function is then the same as the one used in ImageSlice.java
            slicepar.setZoomInside(100f);
            slicepar.setLastRatio(100);
            slicepar.setOffsetX(0);
            slicepar.setOffsetY(0);

            Dimension dim = di.getDisplayedDimension();
            int width = dim.width;
            int height = dim.height;

            slice.setSize(width, height);
            slice.setDisplayedImage(new DisplayedImage(di));
            slice.specialPaintMode = true;

            slice.setBackground(Color.black);
            slice.setForeground(Color.white);

            slice.setEraserDisplayMode(eraser);

            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            g.setColor(Color.white);
            g.setClip(0, 0, width, height);

            boolean erasersFound = false;

            // Increase the thickness of the burnt objects according to the size of the image
            if ((sliceViewer.getLastClickedImageSlice() != null) && (sliceViewer.getLastClickedImageSlice().getCurrentDisplayedImage() != null)) {
                float maxSize = (float) Math.max(sliceViewer.getLastClickedImageSlice().getCurrentDisplayedImage().
                        getDicomImage().getPixelRaster().getHeight(),
                        sliceViewer.getLastClickedImageSlice().getCurrentDisplayedImage().getDicomImage().
                                getPixelRaster().getWidth());
                // The thickness ratio is the larger image side divided by 1000, clamped to 1..3.
                // For example, 2500 px gives 2.5, 4000 px gives 3, and 600 px gives 1.
                float ratio = Math.max(Math.min(maxSize / 1000, 3), 1);
                if (objects != null) {
                    for (ObjectOverlay overlay : objects) {
                        if (overlay instanceof ComplexObject) {
                            ComplexObject o = (ComplexObject) overlay;
                            o.setRatioLargeThickness(ratio);
                        }
                    }
                }
            }

            // The font height scales with the output height, with a minimum of 9. For example, a
            // height of 800 gives 20, and a height of 300 gives 7, which is raised to 9.
            g.setFont(new Font("Times", Font.PLAIN, Math.max(20 * height / 800, 9)));

            if (objects == null) {
                slice.paintObject(g);
                if (displayText) {
                    // Text is drawn twice, first in black offset by one pixel and then in white,
                    // so it stays readable on any background.
                    slice.paintText(g, 1, 1, Color.black);
                    slice.paintText(g, 0, 0, Color.white);
                }
            } else {
                if (!eraser) {
                    for (ObjectOverlay object : objects) {
                        object.paint(g, slice, sliceViewer.getImageWindowParam().isLabelsDisplayed());
                    }
                } else {
                    // In eraser mode only complex objects that contain at least one eraser basic
                    // object are painted, and erasersFound records whether any were painted.
                    for (ObjectOverlay object : objects) {
                        if (object instanceof ComplexObject) {

                            ComplexObject co = (ComplexObject) object;
                            boolean process = false;
                            for (BasicObject bo : co.getBasicObjects()) {
                                if (bo.getParams().isEraser()) {
                                    process = true;
                                    break;
                                }
                            }

                            if (process) {
                                erasersFound = true;
                                co.paint(g, slice, sliceViewer.getImageWindowParam().isLabelsDisplayed());
                            }
                        }
                    }
                }

                slice.paintObject(g);


            }

            // restore the default ratioLargeThickness
            if (objects != null) {
                // The thickness ratio changed above is shared state on the objects, so it is reset
                // to the default after painting.
                for (ObjectOverlay overlay : objects) {
                    if (overlay instanceof ComplexObject) {
                        ComplexObject o = (ComplexObject) overlay;
                        o.setRatioLargeThickness(ComplexObject.DEFAULT_RATIO_LARGE_THICKNESS);
                    }
                }
            }

            // Restore the backed up slice param
            di.setSliceParam(tempoSlicePar);

            // In eraser mode, null means no eraser object was found, so the caller can tell
            // "nothing erased" apart from an image.
            if (eraser) {
                if (erasersFound) {
                    return image;
                }

                return null;
            }

            return image;
        }
    }

    /***********************************/
    /***** IMPORT FROM FILE         ***/
    /*********************************/

    /**
     * Load a PGM image into a dicom image.
     * @param fileName the name of the file to be loaded.
     * @return the dicom image corresponding to the file.
     */
    @SuppressWarnings({"RedundantArrayCreation"})
    public static dicomImage loadPGM(String fileName) {
        try (DataInputStream in = new DataInputStream(new SentinelFileInputStream(fileName))) {
            // The PGM header is P5, then width, height and maxval. Each token may sit on the same
            // line or on the next one, so a new line is read whenever the current one runs out.
            StringTokenizer st = new StringTokenizer(in.readLine());
            if (st.nextToken().compareTo("P5") != 0) {
                LOGGER.info("PixelRaster.loadPGM:  Bad file format for image");
                return null;
            }
            if (!st.hasMoreTokens())
                st = new StringTokenizer(in.readLine());

            int width = Integer.valueOf(st.nextToken());
            if (!st.hasMoreTokens())
                st = new StringTokenizer(in.readLine());
            int height = Integer.valueOf(st.nextToken());

            // The maxval token is only skipped, and pixels are always read as single bytes, so
            // only 8-bit binary PGM is handled.
            if (!st.hasMoreTokens())
                st = new StringTokenizer(in.readLine());

            // Exactly width*height bytes are read. A short file makes readByte throw EOFException,
            // which the catch logs before null is returned.
            byte imByte[] = new byte[width * height];
            for (int i = 0; i < width * height; i++) {
                imByte[i] = in.readByte();
            }
            PixelRaster raster = PixelRaster.createImagePixels(width, height, 8, imByte, false);
            dicomImage di = DicomImageFactory.getInstance().getDicomImage(raster.getWidth(), raster.getHeight());
            di.setPixelRaster(raster);
            di.setDicomHeader(new dicomHeader());
            return di;
        } catch (IOException e) {
            LOGGER.error("PixelRaster.loadPGM: ", e);
        }
        return null;
    }

    /**
     * Load a PGX image into a dicom image.
     * @param fileName the name of the PGX file.
     * @return  the corresponding dicom image.
     */
    @SuppressWarnings({"RedundantArrayCreation"})
    public static dicomImage loadPGX(String fileName) {
        try (DataInputStream in = new DataInputStream(new SentinelFileInputStream(fileName))) {
            StringTokenizer st = new StringTokenizer(in.readLine());
            if (st.nextToken().compareTo("PG") != 0) {
                LOGGER.error("PixelRaster.loadPGM:  Bad file format for image");
                return null;
            }
            boolean LSBfirst = false;
            // The second token selects byte order. "LM" means least significant byte first, and
            // any other value means most significant byte first.
            if (st.nextToken().compareTo("LM") == 0)
                LSBfirst = true;

            int max;
            String maxS = st.nextToken();
            // The bit depth may be written as a separate sign token followed by the number, or as
            // a single number. In all three cases max keeps the absolute value.
            if (maxS.compareTo("-") == 0) // negative number
                max = Math.abs(Integer.valueOf(st.nextToken())); // sign "-" and its absolute stored in max
            else if ("+".equals(maxS)) // positive number
                max = Math.abs(Integer.valueOf(st.nextToken())); // sign "+" and its absolute stored in max
            else
                max = Math.abs(Integer.valueOf(maxS)); // there is no sign (absolute number) and is directly stored in max

            int width = Integer.valueOf(st.nextToken());
            int height = Integer.valueOf(st.nextToken());

            LOGGER.info("PixelRaster.loadPGX: w = " + width + ", h = " + height + ", max = " + max + ", lsb First = " + LSBfirst);

            PixelRaster raster;

            // Depths above 8 are stored as two bytes per pixel. Values above 32767 are zeroed, so
            // for example the bytes 0x80 0x00 (LSB first: 128) are kept, while 0x00 0x80 (32768)
            // becomes 0.
            if (max > 8) { // 16 bits pixels built from two bytes, values above 32767 are set to 0
                byte sh[] = new byte[2];
                short imShort[] = new short[width * height];
                if (LSBfirst) {
                    for (int i = 0; i < width * height; i++) {
                        in.read(sh); //read : pix0=LSB, pix1=MSB
                        // The bytes are combined unsigned: LSB + 256*MSB. For example, 0x34 then
                        // 0x12 gives 0x1234 = 4660.
                        imShort[i] = (short) ((sh[0] & 0xFF) + 256 * (sh[1] & 0xFF));

                        if ((imShort[i] & 0xFFFF) > 32767) // max = 2^15-1 = 32767
                            imShort[i] = 0;
                    }
                } else {
                    for (int i = 0; i < width * height; i++) {
                        in.read(sh); // read : pix0 =MSB, pix1 =LSB
                        imShort[i] = (short) ((sh[1] & 0xFF) + 256 * (sh[0] & 0xFF));

                        if ((imShort[i] & 0xFFFF) > 32767) // max = 2^15-1 = 32767
                            imShort[i] = 0;
                    }
                }
                raster = PixelRaster.createImagePixels(width, height, 16, imShort, false);
            } else {
                byte imByte[] = new byte[width * height];
                for (int i = 0; i < width * height; i++) {
                    imByte[i] = (byte) (in.readByte() & 0xFF); // 8 bits pixels
                }
                raster = PixelRaster.createImagePixels(width, height, 8, imByte, false);
            }

            dicomImage di = DicomImageFactory.getInstance().getDicomImage(raster.getWidth(), raster.getHeight());
            di.setPixelRaster(raster);
            di.setDicomHeader(new dicomHeader());

            return di;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Extract an image and put it in a dicom image.
     * @param buffer the byte array containing the image.
     * @return the corresponding dicom image.
     */
    public static dicomImage extractDicomImage(byte[] buffer) {
        try (ByteArraySeekableStream bis = new ByteArraySeekableStream(buffer)) {
            // The image is decoded through JAI from the in-memory bytes, and any failure,
            // including errors, results in null.
            BufferedImage image = StreamDescriptor.create(bis, null, null).getAsBufferedImage();
            return extractDicomImage(image);
        } catch (Throwable t) {
            LOGGER.error(t.getMessage(), t);
            return null;
        }
    }


    public static dicomImage extractDicomImage(BufferedImage image) {
        // A 32-bit raster is built from the data elements of the decoded image. The color model
        // set just below tells consumers how to interpret them.
        PixelRaster raster = PixelRaster.createImagePixels(image.getWidth(), image.getHeight(), 32, image.getData().getDataElements(0, 0, image.getWidth(), image.getHeight(), null), false);
        raster.setColor(true);
        raster.setColorModel(image.getColorModel());

        dicomImage di = DicomImageFactory.getInstance().getDicomImage(raster.getWidth(), raster.getHeight());
        di.setPixelRaster(raster);
        di.setDicomHeader(new dicomHeader());

        return di;
    }

    /**
     * Converts an image into a BufferedImage.
     * @param image the image to convert.
     * @return the converted buffered image.
     */
    private static BufferedImage imageToBuffered(Image image) {
        // BufferedImages are returned as they are, and any other Image is copied into an INT_RGB
        // image.
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }

        return ImageUtilities.convertImage(image, BufferedImage.TYPE_INT_RGB);
    }


    /**
     * Export a dicom image to a specific file.
     * @param viewer the viewer to be used
     * @param enhanced the flag used to create the image with the text
     * @param di the image to save in the target file.
     * @param options the options for the export
     * @return  true means that the export has been done, false otherwise
     */
    @SuppressWarnings({"RedundantCast"})
    public static boolean exportADicomImage(ImageSliceViewer viewer, boolean enhanced, dicomImage di, ImageExportParam options, Dimension dim, boolean sliceSize) {
        try {
            ImageSlice slice = ImageSliceFactory.getInstance().getImageSlice(viewer, false, false);

            slice.setSize(dim);
            slice.setDisplayedImage(new DisplayedImage(di));
            BufferedImage image;

            if (enhanced) {
                // A frame is created and given a native peer before the enhanced paint, which
                // provides a graphics environment for drawing text.
                Frame f = new Frame();
                try {
                    f.addNotify();
                    image = new BufferedImage(slice.getWidth(), slice.getHeight(), BufferedImage.TYPE_INT_RGB);
                    slice.specialPaintMode = true;
                    Graphics g = image.getGraphics();
                    g.setClip(0, 0, slice.getSize().width, slice.getSize().height);
                    slice.paint(g);
                } finally {
                    f.dispose();
                }
            } else {
                // Without enhancement, the export uses only the rendered image from the slice,
                // without text overlays.
                image = imageToBuffered(slice.getRenderingInterface().getRenderedImage());
            }

            return ImageUtilities.exportImage(image, options);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } catch (NoClassDefFoundError ncdfe) {
            LOGGER.error(ncdfe.getMessage(), ncdfe);
        }
        return false;
    }


    /**************************/
    /***** EXPORT FILE ******/
    /************************/

    /**
     * Get the list of supported export formats.
     * @return the list of export formats.
     */
    public static String[] getExportFormats() {
        // These names are the values that exportImage compares against, for example "JPG" for the
        // fast JPEG path.
        return new String[]{"BMP", "JPG", "PNG"};
    }


    /**
     * Export a buffered image to the target directory.
     * @param image the buffered image to save.
     * @param options the options for the export
     * @return boolean value indicating if the export has been done successfully [true] or not [false]
     */
    public static boolean exportImage(BufferedImage image, ImageExportParam options) {
        if (image == null) {
            return false;
        }

        long startTime = new Date().getTime();
        try {
            // The JAI JPEG encoder is used only for JPG output to a stream with no resolution.
            // File output, other formats, and any resolution metadata go through ImageIO.
            if (options.getResolution() == null && options.getOutputStream() != null && "JPG".equals(options.getFormat())) {
                exportImage_fast(image, options);
            } else {
                exportImage_old(image, options);
            }
            PERF_LOGGER.info("IU.exportImage: " + (new Date().getTime() - startTime) + " msec");
            return true;
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    private static void exportImage_fast(BufferedImage image, ImageExportParam options) throws IOException {
        com.sun.media.jai.codec.JPEGEncodeParam param = new JPEGEncodeParam();
        param.setQuality(options.getQuality());
        com.sun.media.jai.codec.ImageEncoder encoder = JPEGCodec.createImageEncoder("JPEG", options.getOutputStream(), param);
        encoder.encode(image);
    }

    private static void exportImage_old(BufferedImage image, ImageExportParam options) throws IOException {
        ImageOutputStream stream;

        // A caller-provided output stream takes priority over the file name.
        if (options.getOutputStream() != null) {
            stream = new MemoryCacheImageOutputStream(options.getOutputStream());
        } else {
            File file = new File(options.getFileName());
            try {
                file.delete();
                stream = ImageIO.createImageOutputStream(file);
            } catch (IOException e) {
                throw new IIOException("Can't create output stream!", e);
            }
        }

        // Find a writer for the image type and format
        ImageWriter writer = null;
        IIOMetadata iomd = null;
        ImageTypeSpecifier typeS = ImageTypeSpecifier.createFromRenderedImage(image);

        Iterator iter = ImageIO.getImageWriters(typeS, options.getFormat());
        if (iter.hasNext()) {
            writer = (ImageWriter) iter.next();
        }

        // When no writer exists for the format and image type, the method returns quietly, and
        // exportImage still reports success.
        if (writer == null) {
            //NO WRITER: Nothing to do if you don't have a Write Plugin
            return;
        }

        writer.setOutput(stream);

        // Set compression parameters
        ImageWriteParam param = writer.getDefaultWriteParam();
        // The explicit quality is applied only when the writer's parameters are JPEG parameters.
        // Other formats use the writer defaults.
        if (param instanceof JPEGImageWriteParam) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(options.getQuality());
        }

        // Writing  Resolution information in meta data
        if (options.getResolution() != null) {
            // In this case, the ResolutionUnit is supposed different to None
            iomd = writer.getDefaultImageMetadata(typeS, param);
            // The resolution is written through the JPEG native metadata tree, so this path
            // expects a JPEG writer.
            String formatName = "javax_imageio_jpeg_image_1.0";
            Node node = iomd.getAsTree(formatName);

            // Get the "app0JFIF" node (only the first child of "JPEGvariety" is checked)
            NodeList nl = node.getChildNodes();
            for (int j = 0; j < nl.getLength(); j++) {
                Node n = nl.item(j);
                if ("JPEGvariety".equals(n.getNodeName())) {
                    NodeList childNodes = n.getChildNodes();
                    if (childNodes.getLength() > 0 && "app0JFIF".equals(childNodes.item(0).getNodeName())) {
                        childNodes.item(0).getAttributes();
                        Node resUnitsNode = getAttributeByName(childNodes.item(0), "resUnits");
                        Node XdensityNode = getAttributeByName(childNodes.item(0), "Xdensity");
                        Node YdensityNode = getAttributeByName(childNodes.item(0), "Ydensity");

                        String unit = "0";
                        // The JFIF density unit codes are 0 for none, 1 for dots per inch and 2
                        // for dots per centimetre.
                        switch (options.getResolutionUnit()) {
                            case PixelPerCentimer:
                                unit = "2";
                                break;
                            case PixelPerInch:
                                unit = "1";
                                break;
                            case None:
                                unit = "0";
                                break;
                            default:
                                break;
                        }
                        resUnitsNode.setNodeValue(unit);
                        // Jpeg Limit case
                        if (Math.round(options.getResolution().getWidth()) > 65535 || Math.round(options.getResolution().getHeight()) > 65535) {
                            LOGGER.info("ImageUtilities.exportImage: Image has been resized because one of the dimension exceeds the JPEG limit");
                        }

                        XdensityNode.setNodeValue("" + Math.min(Math.round(options.getResolution().getWidth()), 65535));
                        YdensityNode.setNodeValue("" + Math.min(Math.round(options.getResolution().getHeight()), 65535));
                    }
                }
            }
            try {
                iomd.setFromTree(formatName, node);
            } catch (IIOInvalidTreeException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }

        // Metadata is null unless a resolution was given, in which case the writer uses its
        // defaults.
        writer.write(null, new IIOImage(image, null, iomd), param);
        // The stream is flushed before the writer is disposed and the stream is closed, so all
        // written bytes reach the target.
        stream.flush();
        writer.dispose();
        stream.close();
    }

    private static Node getAttributeByName(Node node, String attributeName) {
        if (node == null)
            return null;

        NamedNodeMap nnm = node.getAttributes();
        for (int i = 0; i < nnm.getLength(); i++) {
            Node n = nnm.item(i);
            if (n.getNodeName().equals(attributeName)) {
                return n;
            }
        }

        return null;
    }

    /************************************/
    /***** IMPORT / EXPORT RGB ******/
    /**********************************/

    /**
     * Create a dicom image with a from the jpeg/gif/png/bmp specified.
     * @param fileName the file name/path to be converted into a dicomImage.
     * @param limitedImageSize if not null, the new image size is limited by this size
     * @param comment comment of the image that will be copied into the header (ignore if null or empty)
     * @param rotateAngle rotate the image by this angle (ignore if 0)
     * @return the dicom image created or null if an error occurred.
     */
    public static dicomImage createRGBDicomImage(String fileName, Dimension limitedImageSize, String comment, int rotateAngle) {
        /*STEP 1: load the image  */
        dicomImage di = null;
        // The extension decides the loader. .pgm and .pgx use the local parsers, and everything
        // else tries ImageIO and then JAI.
        if (fileName.endsWith(".pgm")) {
            di = ImageUtilities.loadPGM(fileName);
        } else if (fileName.endsWith(".pgx")) {
            di = ImageUtilities.loadPGX(fileName);
        } else {
            try {
                BufferedImage image = ImageIO.read(new File(fileName));

                // ImageIO.read returns null when no reader accepts the file. JAI's file loader is
                // then tried, and null is returned if it also fails.
                if (image == null) {
                    RenderedOp icon = FileLoadDescriptor.create(fileName, null, true, null);

                    image = icon.getAsBufferedImage();

                    if (image == null) {
                        return null;
                    }
                }
                if (limitedImageSize != null) {
                    try {
                        int width = image.getWidth();
                        int height = image.getHeight();

                        if ((width > limitedImageSize.width) || (height > limitedImageSize.height)) {
                            // The image is scaled by the smaller of the two ratios, so the aspect
                            // ratio is kept and both sides fit the limit. For example, 4000x2000
                            // with a 1000x1000 limit gives a ratio of 0.25 and an output of
                            // 1000x500.
                            float ratio = Math.min((float) limitedImageSize.width / (float) width, (float) limitedImageSize.height / (float) height);
                            image = ScaleDescriptor.create(image, ratio, ratio, 0.0f, 0.0f, Interpolation.getInstance(Interpolation.INTERP_NEAREST), null).getAsBufferedImage();
                        }
                    } catch (Exception e) {
                        LOGGER.error("colorImage.getAdjustedImageSize: could not use limited image size " + limitedImageSize.width + " " + limitedImageSize.height, e);
                    }
                }

                if (image == null) {
                    return null;// return immediately, we can't create a bad image
                }

                // The image is forced to INT_RGB first, so createDicomImage converts it once to
                // BGR for DICOM_IMAGE.
                BufferedImage bImage = convertImage(image, BufferedImage.TYPE_INT_RGB);
                di = createDicomImage(bImage, null, SnapshotTarget.DICOM_IMAGE, false);

                if (rotateAngle != 0) {
                    di.getPixelRaster().rotate(rotateAngle);
                }
            } catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        /*STEP 2: fill header which was empty */

        if (di != null) {
            dicomHeader header = di.getDicomHeader();

            header.adaptImagePixelInfo(di, di.getPixelRaster().getColorModel());

            // Fill up the header with empty values
            header.addTextTLV(0x00100010, "");
            header.addTextTLV(0x00100020, "");
            header.addTextTLV(0x00100040, "");
            header.addTextTLV(0x00100030, "");
            header.addTextTLV(0x00081030, "");
            header.addTextTLV(0x00080090, "");
            header.addTextTLV(0x00200010, "");
            header.addTextTLV(0x00080050, "");
            header.addTextTLV(0x00080060, "OT");
            header.addUidTLV(0x00080016, "1.2.840.10008.5.1.4.1.1.7");
            header.addTextTLV(0x00080064, "DF");

            // Fill the comment
            if ((comment != null) && (!comment.isEmpty())) {
                header.addTextTLV(0x00204000, comment);
            }

            //Fill the date time with the file date time
            File file = new File(fileName);
            Calendar fileDateTime = Calendar.getInstance();
            fileDateTime.setTime(new Date(file.lastModified()));
            String date = util_2.getDicomStringFromDateCalendar(fileDateTime, 0);
            String time = util_2.getDicomStringFromTimeCalendar(fileDateTime, 0);
            WkObject.modifyDicomHeaderWithString(header, 0x00080020, date, true);
            WkObject.modifyDicomHeaderWithString(header, 0x00080030, time, true);
            WkObject.modifyDicomHeaderWithString(header, 0x00080023, date, true);
            WkObject.modifyDicomHeaderWithString(header, 0x00080033, time, true);

            di.fix();
            di.precomputeAnatomicalData();
            di.setState(0);
        }

        return di;
    }

    /************************************/
    /***** IMPORT / EXPORT Binary ******/
    /**********************************/

    /**
     * Converts an RGB dicom image into an 8 bits grayscale image.
     * @param di the dicom image to convert.
     * @return true if the image has been successfully converted.
     */
    public static boolean convertTo8Bits(dicomImage di) {
        // Only rasters backed by a BufferedImage can be redrawn into gray. For any other raster,
        // the image is left unchanged and false is returned.
        if (!(di.getPixelRaster() instanceof PixelRasterBImage)) {
            //Nothing to do: not a buffered image raster
            return false;
        }

        BufferedImage image = di.getPixelRaster().getImage();
        BufferedImage image8Bits = convertImage(image, BufferedImage.TYPE_BYTE_GRAY);
        PixelRaster raster = PixelRaster.createImagePixels(image.getWidth(), image.getHeight(), 8, image8Bits.getData().getDataElements(0, 0, image.getWidth(), image.getHeight(), null), false);
        di.setPixelRaster(raster);
        // Parameters are reinitialised before the header is updated, so getMin and getMax reflect
        // the new 8-bit data.
        di.forceInitializeParam();

        dicomHeader header = di.getDicomHeader();
        header.adaptImagePixelInfo(di, di.getColorModel());
        // Window width and window center
        header.modifyTLV(0x00281051, "" + (di.getMax() - di.getMin() + 1));
        header.modifyTLV(0x00281050, "" + Math.round(((float) di.getMax() + (float) di.getMin()) / 2));

        // Remove info
        header.removeTLV(0x00283010);
        header.removeTLV(0x00281052);
        header.removeTLV(0x00281053);

        di.fix();
        di.precomputeAnatomicalData();
        return true;
    }


    /*********************************/
    /**** UTILITIES ***************/
    /*******************************/

    /**
     * Creates a serialized icon object: the mime type followed by the content of the file.
     * @param file  the file to be used.
     */
    public static byte[] createLorratecElementIconObject(File file) {
        if (file == null) {
            return null;
        }

        if (!file.exists()) {
            LOGGER.error("ImageUtilities.createLorratecElementIconObject: trying to use the file [" + file.getAbsolutePath() + "] but the file doesn't exist");
            return null;
        }
        try {
            // java object for simple abstraction:
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            // The layout is the same as in createJPEGByteArrayFromImage, a mime String followed by
            // raw bytes, so createImageFromJPEGByteArray can read it back.
            oos.writeObject("image/jpg");


            // fill the java object
            FileInputStream fis = new SentinelFileInputStream(file);
            // The buffer is sized from available(), which gives the file length for a plain file
            // stream.
            byte[] icon = new byte[fis.available()];
            fis.read(icon);
            fis.close();
            oos.write(icon);

            // return object in byte array
            baos.close();
            oos.close();
            return baos.toByteArray();
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
        }

        return null;
    }


    /**
     * Create a JPEG byte array given an Image.
     * @param myImage the image to generate
     * @param maxSize the maxSize of the thumbnail
     * @param pQuality the quality for the image
     * @return a JPEG image
     */
    public static byte[] createJPEGByteArrayFromImage(Image myImage,
                                                      @SuppressWarnings({"UnusedParameters"})
                                                      int maxSize,
                                                      int pQuality) {
        String mime = "image/jpg";
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);

            // java object for simple abstraction:
            oos.writeObject(mime);

            //----------//
            //This part generates a JPEG object with a compress factor
            Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("jpeg");
            if (!it.hasNext()) {
                throw new IOException("No JPEG writer available");
            }

            ImageWriter writer = it.next();

            // Set JPEG encode parameter
            JPEGImageWriteParam jpegParams = new JPEGImageWriteParam(null);
            jpegParams.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
            jpegParams.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
            // pQuality is a percentage, so 75 becomes a compression quality of 0.75.
            jpegParams.setCompressionQuality((float) pQuality / 100);

            BufferedImage bufImage;

            if (myImage instanceof BufferedImage) {
                bufImage = (BufferedImage) myImage;
            } else {
                bufImage = new BufferedImage(myImage.getWidth(null), myImage.getHeight(null), BufferedImage.TYPE_INT_RGB);

                // paint the Image onto the BufferedImage.
                bufImage.getGraphics().drawImage(myImage, 0, 0, null);
            }

            // The JPEG goes into the ObjectOutputStream after the mime object, which gives the
            // layout that createImageFromJPEGByteArray expects: a mime String, then raw JPEG
            // bytes.
            ImageOutputStream ios = ImageIO.createImageOutputStream(oos);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(bufImage, null, null), jpegParams);

            //----------//

            // fill the java object

            ios.flush();
            ios.close();
            writer.dispose();
            oos.flush();
            baos.flush();

            oos.close();
            oos = null;

            return baos.toByteArray();
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
        }

        return null;
    }

    /**
     * Recreate an Image given a JPEG byte array.
     * @param value returned object
     */
    public static Image createImageFromJPEGByteArray(byte[] value) {
        if (value == null) {
            return null;
        }
        ObjectInputStream ois = null;
        try {
            // only the mime type string and raw image bytes are expected in the stream
            ois = new ObjectInputStream(new ByteArrayInputStream(value)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Strings, arrays of primitives and raw block data are read without calling
                    // resolveClass, so the mime String still deserializes while any other object
                    // type is rejected.
                    throw new InvalidClassException(desc.getName(), "Unexpected class in image data");
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("Unexpected proxy class in image data");
                }
            };

            // java object for simple abstraction:
            String mime = (String) ois.readObject();

            if ("image/jpg".equals(mime)) {
                // The image bytes follow the mime object in the same stream, so ImageIO reads them
                // straight from the ObjectInputStream, which passes block data through.
                Image icon = ImageIO.read(ois);

                if (icon != null) {
                    return icon;
                } else {
                    LOGGER.error("Extracting JPEG image: impossible to extract [" + mime + "] image");
                }
            } else {
                LOGGER.error("Extracting JPEG image: image format [" + mime + "] not recognized");
            }
        } catch (Throwable e) {
            LOGGER.error("Extracting image problem", e);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }

    /**
     * Checks if the ImageSliceViewer has objects.
     * @param imageSliceViewer the  viewer to check
     * @return true if the viewer has at least one object, false otherwise
     */
    public static boolean hasObjects(ImageSliceViewer imageSliceViewer) {
        // Every slice is checked, and the result is true when any non-null slice image has a
        // non-empty object list. Null slices, images and lists are skipped.
        boolean hasObjects = false;

        if (imageSliceViewer == null) {
            return false;
        }

        List<ImageSlice> imageSlices = (List<ImageSlice>) imageSliceViewer.getImageSlices();

        if (imageSlices == null) {
            return false;
        }

        for (ImageSlice imageSlice : imageSlices) {
            if (imageSlice == null) {
                continue;
            }

            dicomImage di = imageSlice.getDicomImage();

            if (di != null) {
                List<ObjectOverlay> objects = di.getObjects();
                if (objects != null) {
                    hasObjects |= (!objects.isEmpty());
                }
            }
        }
        return hasObjects;
    }

}
