package lorratec.fullReport.export;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lorratec.db.ElBundle;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.PropertiesObjects;

/**
 * Create the simple files necessary for an export
 */
public class SimpleExportFileGenerator implements IExportFileGenerator {

	/**
	 * export a text using one template and property objects
	 *
 	 * @param objs the objects with their properties to replace the fields in the template (ex: patient name, bundle name, etc.)
 	 * @param templateFile the file containing the template
 	 * @param bundle the bundle for which this file is generated
 	 * @param extension the extension of the generated file name
	 */
	public List<FileNameAndContent> createFiles(PropertiesObjects objs, File templateFile, ElBundle bundle, String extension) {
		FileTemplate fileTemplate = new FileTemplate(objs);
		try {
			// The template fields are filled from the supplied property objects, for example
			// patient, study and report.
			String reportText = fileTemplate.generateFromFile(templateFile);
			// Example: bundle id "B12" and extension "txt" give the name "B12.fullReport.txt".
			String fileName = bundle.getId() + ".fullReport." + extension;
			List<FileNameAndContent> result = new ArrayList<FileNameAndContent>();
			result.add(new FileNameAndContent(fileName, reportText));
			return result;
		} catch (FileTemplateException e) {
			System_Out_Display.addSaveError(e, "SimpleExportFileGenerator.createFiles: Impossible to generate the exported version of the report text");
		}
		// A template failure is logged and null is returned instead of an empty list, so callers
		// must handle null.
		return null;
	}
}
