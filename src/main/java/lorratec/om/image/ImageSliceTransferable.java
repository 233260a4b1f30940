/*
 * Carries an image slice across drag and drop in four forms. These are the DICOM image (only when
 * the move check passes), a rendered image, the slice itself, and a list with one temporary JPEG
 * file. The DICOM image and slice flavors are JVM-local object references, so those two forms pass
 * the Java objects themselves. While getTransferData builds a form, the slice is flagged as
 * dragging. startDragAndDrop begins a move drag once the pointer has moved more than 5 pixels from
 * the press on either axis.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.FileUtilities;

public class ImageSliceTransferable implements Transferable
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * A JVM-local object reference flavor hands over the object itself, so it only works between
     * components of this JVM.
     */
    static String dicomImageMimeType = "application/x-java-jvm-local-objectref;class=lorratec.om.image.dicomImage";
    public static DataFlavor dicomImageFlavor;
    static {
        try {
            // If the class cannot be found, the flavor silently stays null.
            dicomImageFlavor = new DataFlavor(dicomImageMimeType);
        } catch (ClassNotFoundException e) {
        }
    }

    static String imageSliceMimeType = "application/x-java-jvm-local-objectref;class=lorratec.om.image.ImageSlice";
    public static DataFlavor imageSliceFlavor;
    static {
        try {
            imageSliceFlavor = new DataFlavor(imageSliceMimeType);
        } catch (ClassNotFoundException e) {
        }
    }
    
    private final ImageSlice imageSlice;
    
    public ImageSliceTransferable(ImageSlice slice)
    {
        imageSlice = slice;
        try
        {
            // Each construction rebuilds both shared static flavors, replacing the values every
            // other user of these fields sees; failures are only logged at debug level.
            dicomImageFlavor = new DataFlavor(dicomImageMimeType);
        }
        catch (ClassNotFoundException e)
        {
            LOGGER.debug("Image slice transferable fail to build dicomImageMimeType", e);
        }
        
        try
        {
            imageSliceFlavor = new DataFlavor(imageSliceMimeType);
        }
        catch (ClassNotFoundException e)
        {
            LOGGER.debug("Image slice transferable fail to build imageSliceFlavor", e);
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        if(MoveSliceActor.isMoveValid(imageSlice))
        {                
            // List order states preference, so a movable slice offers its DICOM image before the
            // rendered copy.
            return new DataFlavor[] { dicomImageFlavor, DataFlavor.imageFlavor, imageSliceFlavor, DataFlavor.javaFileListFlavor };
        }
        return new DataFlavor[] { DataFlavor.imageFlavor, imageSliceFlavor, DataFlavor.javaFileListFlavor };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        // Support is checked against the current flavor list, so it follows the move check at call
        // time.
        DataFlavor[] transferDataFlavors = getTransferDataFlavors();
        for (DataFlavor transferDataFlavor : transferDataFlavors)
        {
            if (transferDataFlavor.equals(flavor))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
        imageSlice.setDragInProgress(true);
        // The export image is fetched once and shared by every flavor branch.
        dicomImage dicomImage = imageSlice.getDicomImageForExport();
        Object result = null;
        // Because the move check is repeated, a DICOM image request for a slice that cannot move
        // falls through every branch to UnsupportedFlavorException.
        if (flavor.equals(dicomImageFlavor) && MoveSliceActor.isMoveValid(imageSlice))
        {
            result = dicomImage;

        }
        else if (flavor.equals(DataFlavor.imageFlavor))
        {
            // The image is rendered at the slice's current on-screen width and height.
            result = ImageUtilities.createSizedImage(dicomImage, imageSlice.getWidth(), imageSlice.getHeight(), imageSlice.getImageSliceViewer(), true);
        }
        else if (flavor.equals(imageSliceFlavor))
        {
            result = imageSlice;
        }
        else if (flavor.equals(DataFlavor.javaFileListFlavor))
        {
            // Each file-list request writes a new temporary ".jpg" file with prefix "dd" in the
            // localTempPath directory.
            File output = FileUtilities.getTempFileName(new File(thisLorratecApplication.getProperties("localTempPath")), "dd", ".jpg");
            BufferedImage image = ImageUtilities.createSizedImage(dicomImage, imageSlice.getWidth(), imageSlice.getHeight(), imageSlice.getImageSliceViewer(), true);
            ImageIO.write(image, "JPG", output);
            // The file-list flavor expects a List of File, here holding the single JPEG.
            result = Arrays.asList(output);
        }
        else
        {
            throw new UnsupportedFlavorException(flavor);
        }
        imageSlice.setDragInProgress(false);

        return result;
    }
    
    
    public static void startDragAndDrop(MouseEvent e, MouseEvent firstMouseEvent)
    {
        if (firstMouseEvent != null)
        {
            // Each axis is tested on its own, so dx 6 and dy 0 starts a drag, while dx 5 and dy 5
            // does not.
            final int dx = Math.abs(e.getX() - firstMouseEvent.getX());
            final int dy = Math.abs(e.getY() - firstMouseEvent.getY());
            if ((dx > 5)
                            || (dy > 5))
            {
                JComponent c = (JComponent)e.getSource();
                TransferHandler handler = c.getTransferHandler();
                // The original press event, not the current drag event, is passed as the gesture
                // that starts the move.
                handler.exportAsDrag(c, firstMouseEvent, TransferHandler.MOVE);
                
                firstMouseEvent = null;
                // Consuming the drag event keeps other listeners from handling it once the drag
                // has begun.
                e.consume();
            }

        }

    }
}
