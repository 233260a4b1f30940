package lorratec.util;

import lorratec.util.fileTemplate.PacsTokenFactory;
import lorratec.util.properties.PropertiesObjects;

/**
 * Class managing template replacement in file by literal.
 * 
 * FileTemplate is the PACS oriented templating, to handle tokens and macros
 * aliases
 */
public class FileTemplate extends FileTemplateCommon
{

  /**
   * Creates a template using a PACS token factory built on the given properties
   * objects.
   * @param objects The properties objects
   */
  public FileTemplate(PropertiesObjects objects)
  {
    // The factory is built on the same properties objects as the template, so the two share one
    // set of values.
    super(objects, new PacsTokenFactory(objects));
  }
}
