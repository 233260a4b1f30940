/*
 * Splits report text into ReportTextLine items numbered from 1; a null text leaves the list empty.
 */
package lorratec.fullReport.export;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * report text exposed by properties as a collection of lines
 */
@SuppressWarnings("serial")
public class ReportTextLines extends Vector<ReportTextLine> {

	public ReportTextLines(String reportText) {
		super();
	    if (reportText == null) {
	        return;
	    }
		// Carriage returns are dropped and StringTokenizer skips empty tokens, so "a\r\n\r\nb"
		// yields only "a" (1) and "b" (2).
		StringTokenizer tokenizer = new StringTokenizer(reportText.replaceAll("\r", ""), "\n");
		int i = 0;
		while (tokenizer.hasMoreTokens()) {
			this.add(new ReportTextLine(tokenizer.nextToken(), ++i));
		}
	}
}
