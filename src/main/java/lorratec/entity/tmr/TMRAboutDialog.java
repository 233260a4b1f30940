/*
 * Shows an About dialog whose whole content is an HTML page in a non-editable editor pane. The
 * constructor registers a hyperlink listener on the shared htmlPane, and initDialog fills that
 * pane through initContent and makes it the only component of the main panel. initContent resolves
 * every image against a base URL taken from the localIconsPath property, and adds a product name,
 * version strings and the current year. Activating the link whose href is 'disclaimer' closes this
 * dialog and opens a disclaimer viewer that falls back to the English file.
 */
package lorratec.entity.tmr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

import lorratec.awt.AbstractDialog;
import lorratec.awt.SimpleHtmlViewer;
import lorratec.entity.BasicEntity;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;

public class TMRAboutDialog extends AbstractDialog {

	private JEditorPane htmlPane = new JEditorPane();
	
	/**
	 * The listener is attached here, but the page it reacts to is only built later by initContent,
	 * called from initDialog.
	 */
	public TMRAboutDialog(Frame owner) {
		super(owner, "About");
		// Add listener to detect click on "disclaimer" link to run disclaimer dialog:
		htmlPane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// getDescription returns the href text exactly as written in the page, so this
				// matches the relative link 'disclaimer' without needing a resolved URL.
				if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED
						&& "disclaimer".equals(e.getDescription())) {
					// This dialog is closed first, so the disclaimer viewer opens after the About
					// dialog is gone.
					closeDialog();
					displayDisclaimer();
				}
			}
		});
	}
	
	@Override
	protected void initDialog() {
		// For example, a translation of "About" followed by a space and the entity name.
		String title = Language.translate("About") + " " + BasicEntity.getInstance().getName();
		setTitle(title);
		initContent(htmlPane);
		htmlPane.setBorder(BorderFactory.createEmptyBorder());
		getMainPanel().setBorder(BorderFactory.createEmptyBorder());
		getMainPanel().setLayout(new BorderLayout());
		getMainPanel().add(htmlPane, BorderLayout.CENTER);
		// The button panel is removed, so the HTML pane is the dialog's only content.
		remove(getButtonPanel());
		setResizable(false);
	}
	
	protected void initContent(JEditorPane pane) {
		pane.setEditable(false);
		pane.setContentType("text/html");
		
		URL baseURL = null;
		try {
			baseURL = new URL("file://///" + StringUtilities.replace(thisLorratecApplication.getAbsolutePathProperty("localIconsPath"), " ", "%20"));
		} catch (Exception e) {
			System_Out_Display.addSaveError(e, "lorratec.entity.tmr.TRMAboutDialog - Error while loading base URL. Exception: " + e);
		}
		((HTMLDocument)pane.getDocument()).setBase(baseURL);

		String tmrName; // Determine TMR version
		// The checks run in order, and the first true one picks the name. If none is true, the
		// plain name is used.
		if(tmr.isTmrHE())
			tmrName = "TM-Reception - High End";
		else if(tmr.isTmrLite())
			tmrName = "TM-Reception Lite";
		else if(tmr.isTmrGP())
			tmrName = "TM-Reception General Practitioner";
		else
			tmrName = "TM-Reception";
		String versionPublic = thisLorratecApplication.getVersionNumber();
		// Joins the jar version and build number with a dot. For example, "3.2" and "145" give
		// "3.2.145".
		String versionJar = thisLorratecApplication.getJarInfo().getVersionNumber() + "." + thisLorratecApplication.getJarInfo().getBuildNumber();
		String thisYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
		
		StringBuffer buf = new StringBuffer();
		// The background image and every img src below are absolute URLs built from baseURL.
		buf.append("<body style='background:url(\"" + baseURL.toString() + "/about-tmr.png\") no-repeat; font:8pt arial; margin:0; position:relative;'>");
		buf.append("<table border='0' width='100%' cellspacing='0' cellpadding='0' style='maring:0;'>");
		// This empty first row, 140px wide and 100px high, pushes the text below and to the right
		// of the top of the background image.
		buf.append("<tr valign='top'><td align='right' width='140px' height='100px'></td><td align='left'>&nbsp;</td></tr>");
		
		buf.append("<tr valign='top'>");
		buf.append("<td align='right'>&nbsp;</td>");
		buf.append("<td align='left' style='font:12pt arial;'>");
		buf.append("<p style='font-size:14pt;font-family: sans-serif'><b>Acme-Imaging <small>(TM)</small></b></p>");
		buf.append(tmrName + " <small>(TM)</small><br>");
		buf.append(Language.translate("Version") + " " + versionPublic + "<br>");
		buf.append("<br>");
		buf.append("<b><p style='font-family: sans-serif'>Copyright 1999-" + thisYear + " Acme Corp.</p></b>");
		buf.append("  </td>");
		buf.append("</tr>");
		
		buf.append("<tr valign='middle'>");
		buf.append("<td align='right' height='22px'>&nbsp;</td>");
		buf.append("  <td align='left' style='font:12pt;font-family: sans-serif'>");
		// The href 'disclaimer' is the exact value the hyperlink listener compares against.
		buf.append("<b><a href='disclaimer'>Disclaimer</a></b>");
		buf.append("  </td>");
		buf.append("</tr>");
		
		buf.append("<tr valign='middle'>");
		buf.append("  <td align='right' height='34px'><img src='" + baseURL.toString() + "/about-home.gif' hspace='10' border='0'></img></td>");
		buf.append("  <td align='left' style='font:10pt;font-family: sans-serif'>");
		buf.append("    Acme Corp.<br>Example Street, 1<br>X-0000 Sampletown (Exampleland)");
		buf.append("  </td>");
		buf.append("</tr>");

		buf.append("<tr valign='middle'>");
		buf.append("  <td align='right' height='22px'><img src='" + baseURL.toString() + "/about-ref.png' hspace='10' border='0'></img></td>");
		buf.append("  <td align='left' style='font:10pt arial;'>");
		buf.append("    Acme-Imaging");
		buf.append("  </td>");
		buf.append("</tr>");
		
		buf.append("<tr valign='middle'>");
		buf.append("  <td align='right' height='22px'><img src='" + baseURL.toString() + "/about-udi.png' hspace='10' border='0'></img></td>");
		// This row has an image in both cells instead of an icon and text.
		buf.append("  <td align='left' height='34px'><img src='" + baseURL.toString() + "/about-lorratec-udi-ean.png' width=68px height=34px hspace='10' border='0'></img></td>");
		buf.append("</tr>");
		
		buf.append("<tr valign='middle'>");
		buf.append("  <td align='right' height='22px'><img src='" + baseURL.toString() + "/about-md.png' hspace='10' border='0'></img></td>");
		buf.append("</tr>");

		buf.append("<tr valign='middle'>");
		buf.append("  <td align='right' height='22px'><img src='" + baseURL.toString() + "/about-sn.png' hspace='10' border='0'></img></td>");
		buf.append("  <td align='left' style='font:10pt arial;'>");
		// The jar version string, for example "3.2.145", is shown beside the about-sn icon.
		buf.append(versionJar).append(" (2025)");
		buf.append("  </td>");
		buf.append("</tr>");
		
		buf.append("<tr valign='middle'>");
		buf.append("  <td align='right' height='22px'><img src='" + baseURL.toString() + "/about-info.png' hspace='10' border='0'></img></td>");
		buf.append("  <td align='left' style='font:10pt arial;'>");
		buf.append("    See instructions for use");
		buf.append("  </td>");
		buf.append("</tr>");
		
		buf.append("<tr valign='middle'>");
		buf.append("  <td align='right' height='22px'><img src='" + baseURL.toString() + "/about-ce.gif' hspace='10' border='0'></img></td>");
		buf.append("  <td align='left' style='font:10pt arial;'>");
		buf.append("    0476");
		buf.append("  </td>");
		buf.append("</tr>");

		buf.append("</table>");
		buf.append("</body>");
		pane.setText(buf.toString());

		// Minimum, maximum and preferred size are all the same, so the layout keeps the pane at
		// 500x560.
		Dimension dim = new Dimension(500, 560);
		pane.setMinimumSize(dim);
		pane.setMaximumSize(dim);
		pane.setPreferredSize(dim);
	}
	
	private void displayDisclaimer() {
		// The file path is localBasePath/data/disclaimer_ followed by the translation of "EN" and
		// ".html". For example, a translation "FR" gives disclaimer_FR.html.
		SimpleHtmlViewer html = new SimpleHtmlViewer((Frame)getParent(), Language.translate("Disclaimer"), 
				thisLorratecApplication.getAbsolutePathProperty("localBasePath") + File.separator + "data"  + File.separator + "disclaimer_" + Language.translate("EN") + ".html", true);
		// If the viewer reports the translated path as invalid, it is pointed at
		// disclaimer_EN.html instead.
		if(!html.isUrlValid())
			html.setViewerUrl(thisLorratecApplication.getAbsolutePathProperty("localBasePath") + File.separator + "data"  + File.separator + "disclaimer_EN.html");
		html.setVisible(true);
	}
	
}
