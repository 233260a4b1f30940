/*
 * Export format with a single setting, the DICOM directory. It is set through setPropertyValue,
 * while the constructor applies the given parameter vector through setParams.
 */
package lorratec.om.image;

import java.io.File;
import java.util.Vector;

import lorratec.entity.tmpTool.ExportFormat;
import lorratec.util.LayoutParsingException;
import lorratec.util.properties.PropertiesException;

public class DicomDirExportFormat extends ExportFormat {
    
    public DicomDirExportFormat(Vector params) throws LayoutParsingException {
        super();
        setParams(params);
    }

    /**
     * Stays null until a dicomdirectory property is set.
     */
    private File dicomDirectory = null;
    
    @Override
    public void setPropertyValue(String name, Object valueObj) throws PropertiesException {    
        // The name is matched case-insensitively. Any other name throws PropertiesException, and a
        // null value fails on toString.
        String value = valueObj.toString();
        if ("dicomdirectory".equals(name.toLowerCase())) {
            dicomDirectory = new File(value);
            return;
        } else {
            throw new PropertiesException(this, name);
        }
    }

    public File getDicomDirectory() {
        return dicomDirectory;
    }
}
