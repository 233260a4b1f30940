/*
 * Marks a DicomInstance holding drawn objects, with a fixed property category and an empty finish
 * step.
 */
package lorratec.om.image.layer;

import lorratec.om.image.DicomInstance;
import lorratec.util.properties.IProperties;

public class DicomObjectsInstance extends DicomInstance implements IProperties {

    @Override
    public String getCategory() {
        return "DicomObjectsInstance";
    }

    @Override
    public void finish() {
    }


}
