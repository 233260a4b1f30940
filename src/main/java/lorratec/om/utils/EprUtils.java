/*
 * Creates a thumbnail environment for a document and, when its first element carries an icon URL,
 * turns the stored icon into a JPEG thumbnail in the thumbnail manager's temporary image path. The
 * icon bytes are read as a serialized String followed by image data. The context's thumbnail
 * vector is then set: one file name on success, empty when there is no icon. The structure is
 * built last, once the vector has been set.
 */
package lorratec.om.utils;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Image;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.slf4j.Logger;

import lorratec.db.El2D;
import lorratec.db.ElBundle;
import lorratec.db.Storage;
import lorratec.db.basicElHeader;
import lorratec.om.dm;
import lorratec.om.image.PresentationDocumentCtx;
import lorratec.om.image.PresentationThumbCtx;
import lorratec.om.image.ThumbManager;
import lorratec.util.VectorUtilities;

/**
 * Some utilities around the management of the EPR.
 *
 */
public class EprUtils {
    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Method which allows to associate a thumbnail to a document and to catalog
     * this document in the EPR.
     *
     * @param doc           document
     * @param thumbCtx      thumbnail context
     * @param thumbnailPath path where the temporary files are saved
     */
    public static void notifyToEPR(dm doc,
                                   PresentationThumbCtx thumbCtx,
                                   String thumbnailPath) {
        PresentationDocumentCtx pdc = new PresentationDocumentCtx();
        pdc.setPresentationThumbCtx(thumbCtx);
        ThumbManager thumbManager = new ThumbManager(pdc, doc);
        thumbManager.createTheEnvironment(thumbnailPath);

        basicElHeader bel = doc.getFirstElement();
        // A document without a first element returns here, so the thumbnail vector is left unset
        // and createTheStructure is never called.
        if (bel == null) {
            return;
        }
        String iconUrl = null;
        // Only El2D and ElBundle give an icon URL; any other element type keeps it null and gets
        // an empty thumbnail vector.
        if (bel instanceof El2D) {
            iconUrl = ((El2D) bel).getIconUrl();
        } else if (bel instanceof ElBundle) {
            iconUrl = ((ElBundle) bel).getIconUrl();
        }

        if (iconUrl != null) {
            try {
                // get the icon
                byte[] icon = Storage.getIcon(iconUrl);
                // create a jpeg => we need the thumbnail in jpg format
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(icon)) {
                    // Only java.lang.String may be deserialized; any other class throws
                    // InvalidClassException, which the catch below logs.
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        if (!String.class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in icon data");
                        }
                        return super.resolveClass(desc);
                    }

                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces)
                            throws IOException, ClassNotFoundException {
                        // Proxy classes are always rejected.
                        throw new InvalidClassException("Unexpected proxy class in icon data");
                    }
                };
                String mime = (String) ois.readObject();
                // The file name comes from the element id, so id 42 gives "42.jpg".
                String thumbFile = bel.getId() + ".jpg";
                // The image is read from the same stream, starting after the serialized string.
                Image iconImage = ImageIO.read(ois);
                ImageIO.write((RenderedImage) iconImage,
                        "JPG",
                        new File(thumbManager.getTemporaryImagePath(), thumbFile));
                thumbCtx.setImageThumbnailVector(VectorUtilities.newVector(thumbFile));
            } catch (Exception e) {
                // After a failure the thumbnail vector stays unset, yet the structure is still
                // built below.
                LOGGER.error("Impossible to generate JPEG icon for document " + doc, e);
            }
        } else {
            thumbCtx.setImageThumbnailVector(new Vector());
        }
        thumbManager.createTheStructure();
    }
}
