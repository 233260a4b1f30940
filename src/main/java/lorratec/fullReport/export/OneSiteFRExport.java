package lorratec.fullReport.export;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import lorratec.db.ElBundle;
import lorratec.fullReport.report.FullReportBuilder;
import lorratec.fullReport.templates.FullReportTemplate;
import lorratec.util.FileUtilities;
import lorratec.util.HtmlUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.PropertiesObjects;
import lorratec.util.properties.VectorPropertiesAdapter;

/**
 * File export for one partner site
 *
 * template with conclusion (format not matching the marker is unchanged = header and footer) generation of specific files
 * for each patient and send them to destination
 *
 */
public class OneSiteFRExport {
	/** condition matching the studies to export with this object*/
	private String applicationCondition = null;
	/** the file export format handled by this object (can be one format applied on one site)*/
	private ExportFormat format;
	/** the file containing the export template*/
	private File templateFile;
	/** the destination of exported files*/
	private FullReportExporterDestination destination = null;

	public OneSiteFRExport(String applicationCondition, ExportFormat format, File templateFile, FullReportExporterDestination destination) {
		this.applicationCondition = applicationCondition;
		this.format = format;
		this.templateFile = templateFile;
		this.destination = destination;
	}

	ExportFormat getFormat() {
		return format;
	}

	File getTemplateFile() {
		return templateFile;
	}

	FullReportExporterDestination getDestination() {
		return destination;
	}

	/** true if the given condition matches the application condition (wildcards, case insensitive)*/
	boolean isInScope(String condition) {
		// Both sides are lower-cased before the wildcard match, so "CT*" and "ct*" select the same
		// studies; a missing condition on either side never matches.
		if (condition == null || applicationCondition == null) {
			return false;
		}
		return StringUtilities.matchWildcardString(applicationCondition.toLowerCase(), condition.toLowerCase());
	}

	public String toString() {
		return "OneSiteConfiguration: condition = [" + applicationCondition + "], format = [" + format + "], templateFile = " + templateFile + ", destination = " + destination;
	}

	/** export a bundle to the export configuration*/
	public boolean export(ElBundle bundle) {
	    if (bundle == null) {
	        return false;
	    }
		String reportText;
		try {
			// A read failure is logged against the bundle id and reported as false, so nothing is
			// sent to the destination.
			reportText = FileUtilities.getText(bundle.extractsContent(), FullReportBuilder.FULL_REPORT_ENCODING);
		} catch (IOException e) {
			System_Out_Display.addSaveError(e, "OneSiteFRExport.export(" + bundle.getId() + ")");
			return false;
		}
		Vector<String> conclusionAndReportText = prepareReportTextAndExtractConclusion(reportText, bundle.getId());
		// The helper always returns exactly two elements: the cleaned report text first, then the
		// conclusion, which is empty when no markers are found.
		reportText = conclusionAndReportText.firstElement();
		String conclusion =	conclusionAndReportText.lastElement();

		PropertiesObjects objs = new PropertiesObjects();
		objs.put("patient", bundle.getPatient());
		objs.put("study", bundle);
		// Each text is passed through the format's prepareText before being exposed, so the
		// template receives text already adapted to the export format.
		objs.put("report", new ReportText(this.format.prepareText(reportText)));
		objs.put("reportLines", new VectorPropertiesAdapter<ReportTextLine>(new ReportTextLines(this.format.prepareText(reportText))));
		objs.put("conclusion", new ReportText(this.format.prepareText(conclusion)));

		// The generated files are handed to the destination in one call; any exception from the
		// destination is logged and turns into a false result.
		List<FileNameAndContent> createdFiles = format.createFiles(objs, this.templateFile, bundle);
		try {
			destination.exports(createdFiles);
			return true;
		} catch (Exception e) {
			System_Out_Display.addSaveError(e, "Exporting bundle report [" + bundle.getId() + "] to destination ["  + destination + "]");
			return false;
		}
	}

	/** extract the conclusion (if any) from the report text. The conclusion is supposed to be marked in the report
	 * template by markers (indetifying the begin of the place holder and the end of the place holder*/
	Vector<String> prepareReportTextAndExtractConclusion(String reportText, String bundleId) {
		// Tags are searched case-insensitively by upper-casing a copy, and the cut is made on the
		// original text, so the letter case of the content is kept.
		int bodyStart =	reportText.toUpperCase().indexOf("<BODY>");
		int bodyEnd = reportText.toUpperCase().indexOf("</BODY>");
		// A tag found at index 0 counts as absent, as does a close tag before the open tag; in
		// both cases the whole text is kept as is.
		if (bodyStart > 0 && bodyEnd > bodyStart) {
			reportText = reportText.substring(bodyStart + "<BODY>".length(), bodyEnd);
		} else {
			System_Out_Display.addSaveMsg("OneSiteFRExport.export (" + bundleId + "): report text has no <BODY> ==> exporting the complete report text");
		}

		String conclusion = "";
		int conclusionStart = reportText.toUpperCase().indexOf(FullReportTemplate.START_OF_CONCLUSION_PLACE_HOLDER_KEYWORD.toUpperCase());
		int conclusionEnd = reportText.toUpperCase().indexOf(FullReportTemplate.END_OF_CONCLUSION_PLACE_HOLDER_KEYWORD.toUpperCase());
		// The same rule applies to the conclusion markers: both must be found, the start past
		// index 0 and before the end, or the conclusion stays empty.
		if (conclusionStart > 0 && conclusionEnd > conclusionStart) {
			// keep the conclusion for specific export
			conclusion = reportText.substring(conclusionStart + FullReportTemplate.START_OF_CONCLUSION_PLACE_HOLDER_KEYWORD.length(), conclusionEnd);
		}
		// The full text still holds the conclusion and its markers at this point; the marker
		// strings are removed in transformHtlmStringToText.
		reportText = transformHtlmStringToText(reportText);
		conclusion = transformHtlmStringToText(conclusion);
		Vector<String> result = new Vector<String>();
		// Leading and trailing carriage returns and line feeds are trimmed so that the template
		// controls the surrounding blank lines.
		result.addElement(StringUtilities.trim(reportText, "\r\n"));
		result.addElement(StringUtilities.trim(conclusion, "\r\n"));
		return result;
	}

	/** transform the HTML text of the report to a simple text without HTML tags
	 * @param html the HTML text
	 * @return the text without the HTML tags
	 * TODO: completer avec le règle nécessaires, en particulier, les caractères HTML, tagués par &quot; etc.
	 */
	public static String transformHtlmStringToText(String html) {
		// Listed tags are removed before the general HTML conversion, and the conclusion markers
		// are listed too, so they never reach the exported text.
		String[] tagsToRemove = new String[] {"<P>", "&nbsp;", "</blockquote>", "<blockquote>", "<BR>", "<em>", "</em>", "<strong>", "</strong>", "<b>", "</b>", "<i>", "</i>", "<u>", "</u>", "<H1>", "</H1>", "<H2>", "</H2>", FullReportTemplate.START_OF_CONCLUSION_PLACE_HOLDER_KEYWORD, FullReportTemplate.END_OF_CONCLUSION_PLACE_HOLDER_KEYWORD};
		String result = StringUtilities.removeFromString(html, tagsToRemove, false);
		return HtmlUtilities.getInstance().convertHtmlBodyTextToSimpleText(result);
	}
}
