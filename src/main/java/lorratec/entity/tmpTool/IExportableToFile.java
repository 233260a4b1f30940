package lorratec.entity.tmpTool;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents an element that can be exported to a file
 *
 */

public interface IExportableToFile extends IExportable{
	/**
	 * Exports this element to the specified file. Returns a vector containing
	 * the attached files.
	 * 
	 * @param targetFile
	 *            the file to export this to.
	 * @param exportFormat
	 *            the format in which this is exported
	 * @param context 
	 *            the export context
	 * @return the files that are attached to targetFile.
	 * @throws PublisherException
	 *             if this cannot be exported, for any reason.
	 */
	public Vector<String> export(File targetFile, ExportFormat exportFormat, Hashtable context) throws PublisherException, IOException;

}
