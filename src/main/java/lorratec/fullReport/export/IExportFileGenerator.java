/*
 * Builds the list of named files to export for a bundle from the prepared objects, a template file
 * and an extension.
 */
package lorratec.fullReport.export;

import java.io.File;
import java.util.List;

import lorratec.db.ElBundle;
import lorratec.util.properties.PropertiesObjects;

public interface IExportFileGenerator {

	List<FileNameAndContent> createFiles(PropertiesObjects objs, File templateFile, ElBundle bundle, String extension);

}
