/*
 * Chooses the destination class from the keyword at the start of a destination text; the new
 * object stays unconfigured until its readConfiguration runs.
 */
package lorratec.fullReport.export;

import java.util.StringTokenizer;

public final class FullReportExporterDestinationFactory {

	public static FullReportExporterDestination createFullReportexporterDestination(String destination) {
		if (destination == null) {
			return null;
		}
		StringTokenizer st = new StringTokenizer(destination, ";");
		// Only the first token counts, trimmed and upper-cased, so " directory ;/out" gives a
		// directory destination.
		String dest = st.nextToken();
		if (dest != null) {
			dest = dest.trim().toUpperCase();
		}
		if (FullReportExporterDestinationDirectory.startOfConfigurationLine.equals(dest)) {
			return new FullReportExporterDestinationDirectory();
		} else if (FullReportExporterDestinationFtp.startOfConfigurationLine.equals(dest)) {
			return new FullReportExporterDestinationFtp();
		} else if (FullReportExporterDestinationSocket.startOfConfigurationLine.equals(dest)) {
			return new FullReportExporterDestinationSocket();
		} 
		else {
			return null;
		}
	}
	
}
