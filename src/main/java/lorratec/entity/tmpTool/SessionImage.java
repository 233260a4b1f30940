/*
 * Wraps one dicomImage under its SessionElement for property lookup and export. getPropertyValue
 * either climbs to the element or asks the image. Export and the start and end notifications are
 * forwarded to the image only when it implements the matching interface, and an image has no
 * sub-elements.
 */
package lorratec.entity.tmpTool;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import lorratec.om.image.dicomImage;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;

public class SessionImage implements IProperties, IExportableToFile {
    /**
     * Held as IProperties, so the export methods test support with instanceof instead of relying
     * on the dicomImage type.
     */
    private IProperties image;
    private SessionElement element;

    public SessionImage(dicomImage image, SessionElement element, Session session) {
        if (image == null) {
            throw new IllegalArgumentException("elmm may not be empty");
        }
        if (element == null) {
            throw new IllegalArgumentException("study may not be empty");
        }
        if (session == null) {
            throw new IllegalArgumentException("session may not be empty");
        }
        this.element = element;
        this.image = image;
    }

    public String getCategory() {
        return image.getCategory();
    }

    public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
        if (position >= propertyDescription.length) {
            return this;
      }
        switch (propertyDescription[position]) {
            case 1 :
                // Key 1 is consumed, and the remainder of the path is resolved by the element,
                // which can climb further to the document.
                return element.getPropertyValue(propertyDescription, position + 1);
            case 106 :
                // Key 106 is passed on unconsumed; the element consumes it and continues at the
                // patient.
                return element.getPropertyValue(propertyDescription, position);
            default :
                return image.getPropertyValue(propertyDescription, position);
        }
    }


    public Vector<String> export(File targetFile, ExportFormat exportFormat, Hashtable context) throws PublisherException, IOException {
        if (image instanceof IExportableToFile) {
            IExportableToFile doc = (IExportableToFile) image;
            return doc.export(targetFile, exportFormat,context);
        } else {
            throw new PublisherException (image + " cannot be exported");
        }
    }

    public Vector getSubElements() {
        // A fresh empty vector marks the image as a leaf.
        return new Vector();
    }

    public void startOfExport() throws PublisherException {
       if (image instanceof IExportable) {
           IExportable e = (IExportable) image;
           e.startOfExport();
       }
    }

    public void endOfExport() {
         if (image instanceof IExportable) {
            IExportable e = (IExportable) image;
           e.endOfExport();
       }
    }

}
