/*
 * Destination selected by the FTP keyword: its configuration step accepts any line and does
 * nothing, and its export only records an error and sends no files.
 */
package lorratec.fullReport.export;

import java.util.List;

import lorratec.util.System_Out_Display;

public class FullReportExporterDestinationFtp extends FullReportExporterDestination {

	static String startOfConfigurationLine = "FTP" ;
	
	@Override
	void readConfiguration(String configurationLine) throws Exception {
		
	}

	@Override
	void exports(List<FileNameAndContent> createdFiles) throws Exception {
		System_Out_Display.addSaveError("Full report export: FTP destination not implemented yet");
	}
}
