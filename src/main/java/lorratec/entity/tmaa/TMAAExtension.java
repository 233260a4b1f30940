/*
 * Extension contract: process a list of files with a study handler and directory reader, reporting
 * a boolean, and recognise descriptor files.
 */
package lorratec.entity.tmaa;

import java.io.File;
import java.util.List;

import lorratec.extention.BasicExtension;

public abstract class TMAAExtension extends BasicExtension
{
	public abstract boolean processFiles(List<File> filesToProcess, AcquisitionDirectoryReader.IMedicalStudyHandler studyHandler, AcquisitionDirectoryReader acquisitionDirectoryReader);

	protected abstract boolean isDescriptorFile(File f);
}
