/*
 * Writes the slices of a dicomStudy out to files or to a socket in one of the formats numbered by
 * the FORMAT_ constants. export is the single entry point: it sends DICOM, XML and PGMX to their
 * own methods and handles BMP, JPG and PNG itself, one slice at a time. exportInXml calls export
 * again for JPG files and then builds a thumbnail structure around them. Each path returns the
 * list of names it produced, or null when the whole export fails. The raster exports also report
 * progress through the application info line, the controller and a message window.
 */
package lorratec.util;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Vector;

import lorratec.awt.MessageDisplayer;
import lorratec.db.util_2;
import lorratec.entity.tmr.ControlerProgressModelAdapter;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.dm;
import lorratec.om.image.ImageExportParam;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.PixelRaster;
import lorratec.om.image.PresentationDocumentCtx;
import lorratec.om.image.PresentationThumbCtx;
import lorratec.om.image.ThumbManager;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.export.ImageOutputContainer;

public final class DocumentExporter {

    /**
     * Each format constant is an index into FORMAT_NAMES, so the order of that array must match
     * these values.
     */
    public final static int FORMAT_BMP = 0;
    public final static int FORMAT_JPG = 1;
    public final static int FORMAT_DICOM = 2;
    public final static int FORMAT_XML = 3;
    public final static int FORMAT_PGMX = 4;
    public final static int FORMAT_PNG = 5;
    /**
     * The chosen entry is used both as the file extension and as the format string handed to
     * ImageExportParam.
     */
    public static final String[] FORMAT_NAMES = {"BMP", "JPG", "DICOM", "XML", "PGMX", "PNG"};

    /**
     * Wraps dir and name in an ImageOutputContainer and delegates to the container-based overload.
     */
    public static List export(dicomStudy ds, String dir, String name, int ext, Controler iw, int quality, boolean sliceSize, boolean resetZoom) {
        ImageOutputContainer imo = new ImageOutputContainer(dir, name);
        return export(ds, imo, ext, iw, quality, sliceSize, resetZoom);
    }

    /**
     * ext picks the writer. DICOM goes to the socket when the container holds a socket stream and
     * to a file otherwise; XML and PGMX have their own methods. Every other value, including BMP,
     * JPG and PNG, takes the default branch, which writes one file per selected slice and returns
     * a Vector of their paths.
     */
    public static List export(dicomStudy ds, ImageOutputContainer imageOutputContainer, int ext, Controler iw, int quality, boolean sliceSize, boolean resetZoom) {

        switch (ext) {
            case FORMAT_DICOM:
                if (imageOutputContainer.getSocketOutputStream() != null) {
                    return exportToSocket(ds, imageOutputContainer, iw);
                } else {
                    return exportInDicom(imageOutputContainer.getDir(), imageOutputContainer.getFileName(), ds, iw);
                }

            case FORMAT_XML:
                return exportInXml(ds, imageOutputContainer.getDir(), imageOutputContainer.getFileName(), iw, quality);

            case FORMAT_PGMX:
                return exportInPGMX(imageOutputContainer.getDir(), imageOutputContainer.getFileName(), ds);

            default:

                // This window must be disposed, which the finally block does on every exit from
                // the try, returns included.
                MessageDisplayer md = new MessageDisplayer((Frame) iw);
                md.show();
                md.setInfo(Language.translate("Exporting in") + " " + FORMAT_NAMES[ext] + " ... ");

                iw.setInfoLine(Language.translate("Exporting in") + " " + FORMAT_NAMES[ext] + " ... ", 0);

                try {
                    List images = ds.getData();
                    dicomImage di;

                    ImageExportParam param = new ImageExportParam();

                    //init the quality parameter for jpg file...
                    if (ext == FORMAT_JPG) {
                        try {
                            param.setQuality(quality / 100.0f);
                        } catch (Exception e) {
                        }
                    }

                    Dimension test = null;
                    Vector createdImagesName = new Vector();
                    String namee;
                    int counter = 0;
                    for (int i = 0; i < ds.getNbSlices(); i++) {

                        di = (dicomImage) images.get(i);

                        thisLorratecApplication.setInfo(Language.translate("Export slice") + " " + (i + 1) + " / " + images.size());
                        // Integer percentage of slices already visited, e.g. slice index 5 of 20
                        // gives 25. It reaches 100 only at the end of the loop.
                        thisLorratecApplication.setProgress(i * 100 / images.size());

                        iw.setInfoLine(Language.translate("Exporting in") + " " + FORMAT_NAMES[ext]
                                + " ... " + i * 100 / images.size() + "%", 0);
                        md.setInfo(Language.translate("Exporting in") + " " + FORMAT_NAMES[ext]
                                + " ... " + i * 100 / images.size() + "%");

                        // The zoom is reset on every slice, selected or not, before any export
                        // decision.
                        if (resetZoom) {
                            di.resetZoom();
                        }

                        // Only selected slices produce a file, but unselected ones still advance
                        // the progress shown above.
                        if (ds.isSelected(i)) {

                            // If the name for the current counter already exists, the counter
                            // keeps rising until a free name is found. For example, with the names
                            // for counters 0 and 1 already on disk, the first selected slice takes
                            // 2 and the next starts its search at 3, so existing files are never
                            // overwritten.
                            namee = imageOutputContainer.getDir() + File.separator + imageOutputContainer.getFileName() + util_2.zeroPrepend(counter, 4) + "." + FORMAT_NAMES[ext];
                            File f = new File(namee);
                            while (f.exists()) {
                                counter++;
                                namee = imageOutputContainer.getDir() + File.separator + imageOutputContainer.getFileName() + util_2.zeroPrepend(counter, 4) + "." + FORMAT_NAMES[ext];
                                f = new File(namee);
                            }
                            // The name is recorded before the image is written, so a slice whose
                            // export returns null still appears in the returned list.
                            createdImagesName.addElement(namee);

                            String mime = FORMAT_NAMES[ext];

                            param.setFileName(namee);
                            param.setFormat(mime);

                            // An ImageWindow controller exports the image itself. Otherwise a
                            // fresh ImageWindow is created and the overload with a leading false
                            // flag is used.
                            if (iw != null && iw instanceof ImageWindow) {

                                System_Out_Display.addSaveMsg("DocumentExporter.export: " + di + " " + namee + " " + mime + " " + param);
                                test = ((ImageWindow) iw).exportADicomImage(di, param, sliceSize);
                            } else {
                                test = new ImageWindow().exportADicomImage(false, di, param, sliceSize);
                            }

                            // A null size means the slice failed. A dialog answer of 1 ends the
                            // loop; any other answer moves on to the next slice.
                            if (test == null) {
                                if (LorratecDialog.dialog(Language.translate("Error"), Language.translate("Something was wrong during exportation") + "\n" + Language.translate("Continue the next slices ?"),
                                        Language.translate("OK"), Language.translate("Cancel"), (Frame) iw, LorratecDialog.ICON_QUESTION) == 1) {
                                    break;
                                }
                            }
                            counter++;
                        }

                    }

                    iw.setInfoLine("", 0);
                    thisLorratecApplication.setInfo("");
                    thisLorratecApplication.setProgress(100);

                    return createdImagesName;

                } catch (Exception | Error ef) {
                    System_Out_Display.addSaveError(ef, "DocumentExporter.export");
                    LorratecDialog.dialog(Language.translate("Error"), Language.translate("Impossible to find export library") + "\n" + ef.toString(),
                            Language.translate("OK"), null, (Frame) iw, LorratecDialog.ICON_ERROR);
                } finally {
                    md.dispose();
                }
        }
        // Reached only when the raster branch catches a failure.
        return null;
    }

    private static List exportInDicom(String dir, String name, dicomStudy toExport, Controler contr) {
        boolean exportOverlays = false;
        // Overlays are exported only when the controller is an ImageWindow that has overlay export
        // switched on.
        if (contr != null & contr instanceof ImageWindow) {
            exportOverlays = ((ImageWindow) contr).isOverlaysExported();
        }
        return toExport.exportInDicom((Frame) contr, new ControlerProgressModelAdapter(contr), exportOverlays, new ImageOutputContainer(dir, name), true);
    }

    /**
     * Brackets the DICOM series with SERIES_START and SERIES_END strings on the container's socket
     * stream. Any Throwable is logged and gives null; if the export itself throws, SERIES_END is
     * not sent.
     */
    public static List exportToSocket(dicomStudy toExport, ImageOutputContainer imageOutputContainer, Controler contr) {
        try {
            SocketUtilities.writeString(imageOutputContainer.getSocketOutputStream(), "SERIES_START");
            List result = toExport.exportInDicom((Frame) contr, new ControlerProgressModelAdapter(contr), false, imageOutputContainer, true);
            SocketUtilities.writeString(imageOutputContainer.getSocketOutputStream(), "SERIES_END");
            return result;
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t);
            return null;
        }
    }

    /**
     * Writes JPG files with sliceSize true and the zoom left as it is. The Vector cast holds
     * because the raster branch of export returns a Vector. The thumbnail structure is built in
     * dir from those file names, and the JPG list is returned unchanged.
     */
    public static List exportInXml(dicomStudy ds, String dir, String name, Controler iw, int quality) {
        List JPGexport = export(ds, dir, name, FORMAT_JPG, iw, quality, true, false);
        if (JPGexport != null) {
            PresentationThumbCtx ptc = new PresentationThumbCtx();
            ptc.setStructureFormat("XML");
            ptc.setImageThumbnailVector((Vector) JPGexport);
            PresentationDocumentCtx pdc = new PresentationDocumentCtx();
            pdc.setPresentationThumbCtx(ptc);
            ThumbManager tm = new ThumbManager(pdc, (dm) ds.getDmRef());
            tm.setStructurePath(dir);
            tm.createTheStructure();
            return JPGexport;
        }
        return null;
    }

    /**
     * Writes each slice to its own .pgx file and returns only the paths that were fully written. A
     * failing slice is printed and skipped, and the loop goes on.
     */
    public static Vector exportInPGMX(String dir, String name, dicomStudy ds) {

        String file;
        String fileName = dir + File.separator + name;
        int img, max = 0, imWidth, imHeight;
        byte content[] = null;
        dicomImage di;
        DataOutputStream out;
        String fileNameWithoutExt = null;
        System.out.println("ExportManager.exportInPGMX(" + fileName + ")");

        // Everything from the first ".pgx" or ".pgm" onward is dropped, e.g. "dir/out.pgm" becomes
        // "dir/out". Each slice then adds "_", its zero-prepended index and ".pgx".
        if (fileName.contains(".pgx")) {
            fileNameWithoutExt = fileName.substring(0, fileName.indexOf(".pgx"));

        } else if (fileName.contains(".pgm")) {
            fileNameWithoutExt = fileName.substring(0, fileName.indexOf(".pgm"));
        } else {
            fileNameWithoutExt = fileName;
        }

        PixelRaster pixels;
        Vector createdImagesName = new Vector();
        for (img = 0; img < ds.getNbSlices(); img++) {
            try {

                // Get the image and find the maximum value
                di = ds.data.get(img);
                max = getMax(di);
                out = null;
                System.out.println("Image " + img + ": max = " + max);

                file = fileNameWithoutExt + "_" + util_2.zeroPrepend(img, 5) + ".pgx";

                pixels = di.getPixelRaster();
                imWidth = pixels.getWidth();
                imHeight = pixels.getHeight();

                out = new DataOutputStream(new FileOutputStream(file));

                int x, y;

                // A maximum above 255 selects the two-byte "PG LM" header; otherwise a one-byte P5
                // header with max as the maxval is used.
                if (max > 255) {
                    out.writeBytes("PG LM + ");
                    // The bit depth is the number of bits needed for max, e.g. max 1000 gives
                    // ceil(log2 1001) = 10, followed by width and height.
                    out.writeBytes((int) Math.ceil(Math.log(max + 1) / Math.log(2)) + " " + imWidth + " " + imHeight + "\n");
                    content = new byte[2 * imWidth * imHeight];
                    for (y = 0; y < imHeight; y++) {
                        for (x = 0; x < imWidth; x++) {
                            // Each pixel takes two bytes, low byte at the even index and high byte
                            // at the odd one. For example, a pixel of 1000 is stored as 232 then
                            // 3.
                            content[2 * (x + y * imWidth) + 1] = (byte) (pixels.getPixel(x, y) / 256 & 0xff);
                            content[2 * (x + y * imWidth)] = (byte) (pixels.getPixel(x, y) - (content[2 * (x + y * imWidth)] * 256) & 0xff);
                        }
                    }
                } else {

                    out.writeBytes("P5\n");
                    out.writeBytes(imWidth + " " + imHeight + "\n");
                    out.writeBytes(max + "\n");
                    content = new byte[imWidth * imHeight];
                    for (y = 0; y < imHeight; y++) {
                        for (x = 0; x < imWidth; x++) {
                            content[x + y * imWidth] = (byte) (pixels.getPixel(x, y) & 0xff);
                        }
                    }
                }
                out.write(content);
                out.close();
                content = null;
                createdImagesName.addElement(file);
            } catch (Exception e) {
                System.out.println("exportInPGMX: error = " + e.toString());
            }
        }

        return createdImagesName;
    }


    /**
     * Used in exportInPGMX
     */
    public static int getMax(dicomImage di) {
        int x, y;
        int maximum = Integer.MIN_VALUE;
        PixelRaster pixels = di.getPixelRaster();

        int imWidth = pixels.getWidth();
        int imHeight = pixels.getHeight();

        if (di.getPixelRaster().getBitsPerPixel() == 8) {
            for (y = 0; y < imHeight; y++) {
                for (x = 0; x < imWidth; x++) {
                    int value = (int) (pixels.getPixel(
                            x, y) & 0xff);
                    if (value > maximum) {
                        maximum = value;
                    }
                }
            }
        } else if (di.getPixelRaster().getBitsPerPixel() == 16) {
            for (y = 0; y < imHeight; y++) {
                for (x = 0; x < imWidth; x++) {
                    int value = (pixels.getPixel(x, y) & 0xffff);
                    if (value > maximum) {
                        maximum = value;
                    }
                }
            }
        }
        return maximum;
    }
    
}
