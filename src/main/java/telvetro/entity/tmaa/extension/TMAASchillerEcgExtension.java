package telvetro.entity.tmaa.extension;

import java.io.File;
import java.util.List;

import lorratec.entity.tmaa.AcquisitionDirectoryReader;
import lorratec.entity.tmaa.TMAAExtension;
import lorratec.om.BundleStudy;

public final class TMAASchillerEcgExtension extends TMAAExtension {

	/**
	 * Processes the list of files.
	 * <ul>
	 * <li>Each Schiller ECG binary file is paired with its header file.</li>
	 * 
	 * <li>Each pair found builds one study, handled and marked as processed
	 * for both files.</li>
	 * </ul>
	 * 
	 */
	@Override
	public boolean processFiles(List<File> allAvailableFiles, AcquisitionDirectoryReader.IMedicalStudyHandler studyHandler,
			AcquisitionDirectoryReader readerToNotify) {
		boolean found = false;

		allAvailableFiles.size();

		for (File currentFile : allAvailableFiles) {

			//
			// Verifying if file is a schiller ecg file
			//
			if (isSchillerEcgBinaryFile(currentFile)) {

				//
				// Finding associated header file
				//

				// if file is error
				String fileName = currentFile.getName();
				// Every trailing ".err" is removed, so "x.rst.err.err" is reduced to "x.rst"
				// before the extension is cut off.
				while (fileName.toLowerCase().endsWith(".err"))
					fileName = fileName.substring(0, fileName.length() - 4);

				// The header name is the base name lower-cased plus ".exp" or ".exp.err", for
				// example "ECG1.RST" looks for "ecg1.exp"; the comparison below lower-cases
				// candidates too.
				String lowerCaseAssociatedFileName = fileName.substring(0, fileName.lastIndexOf('.')).toLowerCase()
						+ ".exp";
				String lowerCaseAssociatedFileNameErr = fileName.substring(0, fileName.lastIndexOf('.')).toLowerCase()
						+ ".exp.err";

				File headerFile = null;
				// The first matching header in list order is used.
				for (File otherFile : allAvailableFiles) {
					if (otherFile.getName().toLowerCase().equals(lowerCaseAssociatedFileName)
							|| otherFile.getName().toLowerCase().equals(lowerCaseAssociatedFileNameErr)) {
						headerFile = otherFile;
						break;
					}
				}

				if (headerFile != null) {

					//
					// Found header & binary file pair, so, building medical study
					//
					BundleStudy bundleStudy = buildStudy(currentFile, headerFile);

					//
					// Handling and marking as processed both files
					//
					studyHandler.handleStudy(bundleStudy);
					// Both files are marked with the same bundle so that neither is picked up
					// again on its own.
					readerToNotify.markAsProcessed(headerFile, bundleStudy);
					readerToNotify.markAsProcessed(currentFile, bundleStudy);

					found = true;
				}
			}
		}

		return found;
	}

	@Override
	protected boolean isDescriptorFile(File file) {
		return false;
	}

	public BundleStudy buildStudy(File binaryFile, File headerFile) {

		//
		// Create study bundle and associating binary file
		//
		BundleStudy bundleStudy = new BundleStudy(binaryFile);

		//
		// Associating header file
		//
		bundleStudy.associateFile(headerFile);
		//
		// Filling out medical data
		//

		try {
			SchillerHeaderFileReader reader = new SchillerHeaderFileReader(headerFile);
			reader.load(reader);
			reader.fillMedicalFile(bundleStudy);
		} catch (Exception e) {
			// Any read failure becomes an unchecked exception, which leaves processFiles before
			// the files are marked.
			throw new RuntimeException(e.toString());
		}

		return bundleStudy;
	}

	/**
	 * Determines if the given file is a Schiller ECG binary file
	 * 
	 * @param fileToExamine
	 * @return true if the file is considered a Schiller ECG binary file,
	 *         false otherwise
	 */
	private boolean isSchillerEcgBinaryFile(File fileToExamine) {
		// The suffix check is done on the lower-cased path, so ".RST" and ".rst.ERR" are matched
		// as well.
		String path = fileToExamine.getAbsolutePath().toLowerCase();
		return (path.endsWith(".rst") || path.endsWith(".rst.err"));
	}
}
