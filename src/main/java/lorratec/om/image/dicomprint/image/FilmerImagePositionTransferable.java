/*
 * Wraps a FilmerImagePosition for AWT data transfer under one JVM-local object-reference flavor,
 * which hands over the same object rather than a serialized copy. The shared static flavor is
 * built once when the class loads and built again by the constructor and by
 * getTransferDataFlavors. DataFlavor equality compares MIME types, so a rebuilt flavor still
 * equals the earlier ones.
 */
package lorratec.om.image.dicomprint.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import org.slf4j.Logger;

public class FilmerImagePositionTransferable implements Transferable {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static String filmerImagePositionMimeType = "application/x-java-jvm-local-objectref;class=lorratec.om.image.dicomprint.image.FilmerImagePosition";
    /**
     * Public so other code can test against it; it stays null if the class named in the MIME type
     * cannot be loaded.
     */
    public static DataFlavor filmerImagePositionFlavor;
    private final FilmerImagePosition position;

    static {
        try {
            filmerImagePositionFlavor = new DataFlavor(filmerImagePositionMimeType);
        } catch (ClassNotFoundException e) {
            LOGGER.error("Problem while getting the DataFlavor", e);
        }
    }

    public FilmerImagePositionTransferable(FilmerImagePosition pos) {
        this.position = pos;
        try {
            filmerImagePositionFlavor = new DataFlavor(filmerImagePositionMimeType);
        } catch (ClassNotFoundException e) {
            LOGGER.error("Problem while getting the DataFlavor", e);
        }
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // Any other flavor throws UnsupportedFlavorException instead of returning null.
        if (flavor.equals(filmerImagePositionFlavor)) {
            return position;
        }
        throw new UnsupportedFlavorException(flavor);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        try {
            filmerImagePositionFlavor = new DataFlavor(filmerImagePositionMimeType);
        } catch (ClassNotFoundException e) {
            LOGGER.error("Problem while getting the DataFlavor", e);
        }
        return new DataFlavor[]{filmerImagePositionFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Builds the list through getTransferDataFlavors, so each check also rebuilds the shared
        // flavor.
        DataFlavor[] transferDataFlavors = getTransferDataFlavors();
        for (DataFlavor transferDataFlavor : transferDataFlavors) {
            if (transferDataFlavor.equals(flavor)) {
                return true;
            }
        }
        return false;
    }
}
