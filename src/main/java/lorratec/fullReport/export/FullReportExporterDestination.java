/*
 * Base for export targets: a subclass parses its own configuration line, then writes the generated
 * files.
 */
package lorratec.fullReport.export;

import java.util.List;

public abstract class FullReportExporterDestination {

	static String startOfConfigurationLine = "" ;
	protected String name = null;
	
	String getName() {
		return name ;
	}
	
	abstract void readConfiguration(String configurationLine) throws Exception;
	
	abstract void exports(List<FileNameAndContent> createdFiles) throws Exception;
	
}
