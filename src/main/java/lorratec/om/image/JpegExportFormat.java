/*
 * Holds the settings of a JPEG export, filled one named property at a time through
 * setPropertyValue and read back through the getters; the numeric settings stay -1 and contrast
 * improvement stays false until a matching property arrives.
 */
package lorratec.om.image;

import java.util.Vector;

import lorratec.entity.tmpTool.ExportFormat;
import lorratec.om.image.export.ExportOverlayDictionary;
import lorratec.util.LayoutParsingException;
import lorratec.util.properties.PropertiesException;

public class JpegExportFormat extends ExportFormat {

  public JpegExportFormat(Vector params) throws LayoutParsingException {
    setParams(params);
  }

  @Override
  public void setPropertyValue(String propertyName, Object propertyValue) throws PropertiesException {
    // The value is turned into text before the name is checked, so a null value fails for every
    // property name, the dictionary one included.
    String _propertyValue = propertyValue.toString();
    // Names match in any letter case, so "MaxSize" and "maxsize" set the same field.
    if ("maxsize".equals(propertyName.toLowerCase())) {
      this.maxSize = Integer.parseInt(_propertyValue);
    } else if ("minsize".equals(propertyName.toLowerCase())) {
      this.minSize = Integer.parseInt(_propertyValue);
    } else if ("size".equals(propertyName.toLowerCase())) {
      this.size = Integer.parseInt(_propertyValue);
    } else if ("quality".equals(propertyName.toLowerCase())) {
      this.quality = Integer.parseInt(_propertyValue);
    } else if ("improvecontrast".equals(propertyName.toLowerCase())) {
      // Needs a String value; only "yes" in any case gives true, and every other text gives false.
      this.improveContrast = ("yes".equals(((String) propertyValue).toLowerCase()));
    } else if ("overlaydictionary".equals(propertyName.toLowerCase())) {
      this.overlayDictionary = (ExportOverlayDictionary) propertyValue;
    } else {
      // Any name not listed above is rejected.
      throw new PropertiesException(this, propertyName);
    }
  }

  private int     maxSize         = -1;
  private int     minSize         = -1;
  private int     size            = -1;
  private int     quality         = -1;
  private boolean improveContrast = false;

  /**
   * @return the maximum size
   */
  public int getMaxSize() {
    return maxSize;
  }

  /**
   * @return the size
   */
  public int getSize() {
    return size;
  }

  /**
   * @return the quality
   */
  public int getQuality() {
    return quality;
  }

  /**
   * @return the improveContrast
   */
  public boolean getImproveContrast() {
    return improveContrast;
  }

  /**
   * @return the minimum size
   */
  public int getMinSize() {
    return minSize;
  }
}
