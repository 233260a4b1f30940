/*
 * Adds to the JPEG export settings a choice of which image serves as the preview, read from the
 * previewimage property and defaulting to the middle one; every other property is passed on to
 * JpegExportFormat.
 */
package lorratec.om.image;

import java.util.Vector;

import lorratec.util.LayoutParsingException;
import lorratec.util.properties.PropertiesException;

public class JpegPreviewExportFormat extends JpegExportFormat {

  protected int previewImage = PREVIEW_MIDDLE;

  public JpegPreviewExportFormat(Vector params) throws LayoutParsingException {
    super(params);
  }

  /**
   * The three values are distinct, and getPreviewImage always returns one of them.
   */
  public static final int PREVIEW_FIRST  = 0;
  /**
   * "last" has its own value, so it can be told apart from "first" later.
   */
  public static final int PREVIEW_LAST   = 1;
  public static final int PREVIEW_MIDDLE = 2;

  @Override
  public void setPropertyValue(String propertyName, Object propertyValue) throws PropertiesException {

    if ("previewimage".equals(propertyName.toLowerCase())) {
      // Needs a String value; "First", "LAST" and "middle" match in any case, and anything else is
      // rejected.
      final String propertyValueAsString = ((String) propertyValue).toLowerCase();
      switch (propertyValueAsString) {
      case "first":
        this.previewImage = PREVIEW_FIRST;
        break;
      case "last":
        this.previewImage = PREVIEW_LAST;
        break;
      case "middle":
        this.previewImage = PREVIEW_MIDDLE;
        break;
      default:
        throw new PropertiesException(this, propertyName);
      }
      // Returning here keeps the parent from seeing a name it would reject.
      return;
    }
    super.setPropertyValue(propertyName, propertyValue);
  }

  /**
   * @return the preview image selection
   */
  public int getPreviewImage() {
    return previewImage;
  }

}
