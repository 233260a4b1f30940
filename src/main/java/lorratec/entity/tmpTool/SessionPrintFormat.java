/*
 * Export format whose only settable property is the template file, named by the parameter "file"
 * and resolved through LayoutLight.
 */
package lorratec.entity.tmpTool;

import java.io.File;
import java.util.Vector;

import lorratec.util.LayoutParsingException;
import lorratec.util.properties.PropertiesException;

public class SessionPrintFormat extends ExportFormat {

  public SessionPrintFormat(Vector params) throws LayoutParsingException {
    setParams(params);
  }

  /**
   * Field initialisers run before the constructor body, so this null does not undo a value set by
   * setParams.
   */
  private File templateFile = null;

  @Override
   public void setPropertyValue(String name, Object value) throws PropertiesException {
    if ("file".equals(name)) {
      // An empty value clears the template; any other value is cast to String.
      templateFile = "".equals(value)?null:LayoutLight.getLayoutDefaultPath((String)value);
    } else {
      throw new PropertiesException(this, name);
    }
  }

  public File getTemplateFile() {
    return templateFile;
  }

  public void setTemplateFile(File templateFile) {
    this.templateFile = templateFile;
  }
}
