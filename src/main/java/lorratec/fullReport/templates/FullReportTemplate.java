/*
 * Holds a full report template as plain text, loaded and saved through the read and write hooks
 * inherited from Info. Text is read line by line and written back unchanged, and dumpToString
 * wraps it between a header and a footer taken from the application properties.
 */
package lorratec.fullReport.templates;

import java.io.BufferedReader;
import java.io.BufferedWriter;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.Info;

public class FullReportTemplate extends Info {

	public static String START_OF_CONCLUSION_PLACE_HOLDER_KEYWORD = "<conclusion>";
	public static String END_OF_CONCLUSION_PLACE_HOLDER_KEYWORD = "</conclusion>";

	private String reportText = "";

	public FullReportTemplate() {
	}

	public FullReportTemplate(String name, String text) {
		super(name);
		this.reportText = text;
	}

	@Override
	protected void read(BufferedReader reader) throws Exception {
		String line = null;

		// Each line gets a trailing newline, so a file whose last line lacks one gains it after a
		// load.
		while ((line = reader.readLine()) != null) {
			this.reportText += line + "\n";
		}
	}

	@Override
	protected void write(BufferedWriter raf) throws Exception {
		raf.write(this.reportText);
	}

	@Override
	public String toString() {
		return "FULL REPORT TEMPLATE " + this.getName();
	}

	@Override
	public String dumpToString() {
		return "FULL REPORT TEMPLATE " + thisLorratecApplication.getProperties("fullReportHeader") + "\n" + this.getReportText() + "\n" + thisLorratecApplication.getProperties("fullReportFooter");
	}

	public String getReportText() {
		return reportText;
	}

	public void setReportText(String text) {
		this.reportText = text;
	}
}
