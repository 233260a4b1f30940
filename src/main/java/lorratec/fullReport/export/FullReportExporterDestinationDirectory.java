/*
 * Destination that writes each generated file into one local directory. readConfiguration must run
 * first: it parses "DIRECTORY;path", creates the directory if needed and stores its canonical
 * form, which exports then uses.
 */
package lorratec.fullReport.export;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.StringTokenizer;

import lorratec.util.charset.Charsets;

public class FullReportExporterDestinationDirectory extends FullReportExporterDestination {

	static String startOfConfigurationLine = "DIRECTORY" ;
	
	private File exportDirectory = null;

	@Override
	void readConfiguration(String configurationLine) throws Exception {
		// A line shorter than the keyword cannot start with it, so it is rejected before
		// tokenizing.
		if (configurationLine == null || configurationLine.length() < startOfConfigurationLine.length()) {
			throw new IllegalArgumentException("FullReportExporterDestinationDirectory: configuration line must start with [" + startOfConfigurationLine + "]");
		}
		StringTokenizer st = new StringTokenizer(configurationLine, ";");
		if (!startOfConfigurationLine.equalsIgnoreCase(st.nextToken().trim())) {
			throw new IllegalArgumentException("FullReportExporterDestinationDirectory: configuration line must start with [" + startOfConfigurationLine + "]");
		}
		try {
			File f = new File(st.nextToken().trim());
			// The canonical form resolves relative parts such as ".." before the directory is
			// created and kept.
			f = f.getCanonicalFile();
			if (!f.exists()) {
				f.mkdirs();
			}
			// If the path cannot be made into a directory, an error is raised here.
			if (f.exists() && f.isDirectory()) {
				this.exportDirectory = f;
			} else {
				throw new Exception("Not a directory: " + f);
			}
		} catch (Exception e) {
			// Any failure in this block, including a missing path token, becomes this single
			// exception naming the line.
			throw new Exception("Impossible to raed configuration line [" + configurationLine + "]: directory not valid");
			
		}
	}
	
	@Override
	public String toString() {
		return "DIRECTORY:" + exportDirectory;
	}

	@Override
	void exports(List<FileNameAndContent> createdFiles) throws Exception {
		if (createdFiles == null || createdFiles.isEmpty())  {
			throw new IllegalArgumentException("createdFiles may not be empty or NULL");
		}
		// Only the first entry is checked for a name and a content.
		if (createdFiles.get(0).getContent() == null || createdFiles.get(0).getFileName() == null) {
			throw new IllegalArgumentException("createdFiles must contain a file name and a content");
		}
		
		for (FileNameAndContent item : createdFiles) {
			// Each file is written in ISO-8859-1 under its own name, replacing a file of the same
			// name, and closed even if writing fails.
			Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(exportDirectory, item.getFileName())), Charsets.ISO_8859_1));
			try {
				out.write(new String(item.getContent()));
			} finally {
				out.close();
			}
		}
	}
}
