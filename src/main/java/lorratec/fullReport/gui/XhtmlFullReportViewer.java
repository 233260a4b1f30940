/*
 * Shows a stored full report bundle as HTML inside the structured report viewer. It accepts only
 * an ElBundle whose original file name ends with the full report extension. It extracts the
 * bundle's content to a file, reads that file as text in the full report encoding and puts the
 * text into the HTML pane. A read failure shows the exception and its stack trace instead, and a
 * missing file shows a generic error.
 */
package lorratec.fullReport.gui;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JMenu;

import lorratec.db.ElBundle;
import lorratec.db.ElMM;
import lorratec.fullReport.report.FullReportBuilder;
import lorratec.om.structuredReport.gui.StructuredReportViewer;
import lorratec.util.FileUtilities;
import lorratec.util.Language;

public class XhtmlFullReportViewer extends StructuredReportViewer {
	
	public XhtmlFullReportViewer(ElMM objects){
		super(objects);
	}
	
	
	@Override
	protected void checkParameterValidity(ElMM objs) throws IllegalArgumentException {
		
		// The null check comes first, so the instanceof test and casts after it only run on a
		// non-null object.
		if(objs == null
		   || !( objs instanceof ElBundle )
		   || ((ElBundle)objs).getOriginalFileName() == null
		   || !((ElBundle)objs).getOriginalFileName().endsWith(FullReportBuilder.FULL_REPORT_EXTENSION))
    	{
			throw new IllegalArgumentException("Argument of the XhtmlFullReportViewer must be an ElBundle [" + FullReportBuilder.FULL_REPORT_EXTENSION + "]");
    	}

	}
	
	/**
	 * Full reports add no menu entries of their own.
	 */
	@Override
	protected void addSpecificMenuEntries(JMenu report) {
	}
	
	@Override
	protected void buildStructuredReport() {
		
		fillText();
		// The title uses the formatted name of the patient of the shown objects.
		setTitle(Language.translate("Full report") + ": " + objects.getPatient().getFormattedName());
						
		computeSize();		
	}
	
	
	
	@Override
	protected void fillText() {
		File xhtmlFile = ((ElBundle)objects).extractsContent();
		if (xhtmlFile != null && xhtmlFile.exists())
		{			
			try {
				html = FileUtilities.getText(xhtmlFile, FullReportBuilder.FULL_REPORT_ENCODING);
			} catch (IOException e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				String stackTrace 	= sw.toString();
				html = "<h1>Template Exception</h1>" +
								"<p>"+e.toString()+"</p>" +							
								"<pre>"+stackTrace+"</pre>";
			}												
		}
		else
			html = "<h1>Error while loading structured report</h1>" +
					   "<p>See log files for more information";

		// The pane always receives some text: the report, the exception page or the loading error.
		infoHTMLPane.setText(html);		
	}

}
