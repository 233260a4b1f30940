/*
 * Dialog asking the user to confirm that the received patient data match the original record,
 * shown one above the other as HTML. Null inputs are replaced by empty WkObject instances so
 * initDialog can read them. validateInput always returns true, so the dialog's result is simply
 * which button was pressed.
 */
package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

import lorratec.util.Language;
import lorratec.worklist.WkObject;

/**
 * Question: Does this patient information match the original (sent along with the header)? If the data is correct, the study starts.
 */
public class VerifId_GUI extends AbstractOkCancelDialog
{

	private WkObject original = null;
	private WkObject received = null;

	private JEditorPane text = null;

	public VerifId_GUI(Frame owner, WkObject originalPatientInfo, WkObject receivedPatientInfo)
	{
		super(owner, Language.translate("Check patient identification"));

		original = originalPatientInfo;
		// A null argument is replaced by an empty object so the getters in initDialog have
		// something to read.
		if (original == null)
			original = new WkObject();

		received = receivedPatientInfo;
		if (received == null)
			received = new WkObject();

		setOkButtonName(Language.translate("Yes the identification is correct"));
		setCancelButtonName(Language.translate("I refuse"));
	}

	/**
	 * Name and ID are compared after trimming, so " Doe " and "Doe" count as equal. A verified
	 * field that differs is wrapped in a red FONT tag, while the original side is shown
	 * uncoloured.
	 */
	protected void initDialog()
	{
		super.initDialog();
		boolean isNameDifferent = !received.getPatientName().trim().equals(original.getPatientName().trim());
		boolean isIdDifferent = !received.getPatientId().trim().equals(original.getPatientId().trim());

		// Field values are concatenated into the HTML as is, except the verified data, which is
		// escaped so markup in it is shown as text.
		String htmlText =
			"<html>  " +
				"<H2>" +
				Language.translate("Verification of the patient and study identity") +
				"</H2>" +
				"<body>" +
				"<DL>" +
				"<DT>" +
				Language.translate("Original data") +
				":  " +
				"<DD>" +
				Language.translate("Name") +
				": " +
				original.getPatientName() +
				"  " +
				"<DD>" +
				Language.translate("Unique identifier") +
				": " +
				original.getPatientId() +
				"  " +
				"<DD>" +
				Language.translate("Date of birth") +
				": " +
				original.getPatientBirthdate() +
				"  " +
				"<DD>" +
				Language.translate("Accession number") +
				": " +
				original.getAccessionNumber() +
				"" +
				"<BR><BR>" +
				"<DT>" +
				Language.translate("Verified data") +
				":  " +
				"<DD>" +
				Language.translate("Name") +
				": <FONT " +
				(isNameDifferent ? "COLOR=\"#FF0000\"" : "") +
				">" +
				escapeHtml(received.getPatientName()) +
				"</FONT>  " +
				"<DD>" +
				Language.translate("Unique identifier") +
				": <FONT " +
				(isIdDifferent ? "COLOR=\"#FF0000\"" : "") +
				">" +
				escapeHtml(received.getPatientId()) +
				"</FONT>  " +
				"<DD>" +
				Language.translate("Date of birth") +
				": " +
				escapeHtml(received.getPatientBirthdate()) +
				"  " +
				"<DD>" +
				Language.translate("Accession number") +
				": " +
				escapeHtml(received.getAccessionNumber()) +
				"</DL>" +
				"<br>" +
				"</body></html>";

		JPanel centralPanel = new JPanel();

		// The text/html content type makes the pane render the markup. It is read-only and takes
		// the dialog's background so it looks like a label.
		text = new JEditorPane("text/html", htmlText);
		text.setEditable(false);
		text.setBackground(getMainPanel().getBackground());

		centralPanel.add(text);

		getMainPanel().add(centralPanel, BorderLayout.CENTER);
	}

	/* (non-Javadoc)
	 * @see lorratec.awt.AbstractDialog#validateInput()
	 */
	protected boolean validateInput() throws Exception
	{
		return true;
	}

	/**
	 * Replaces the five HTML-special characters with entities, so "A<B" becomes "A&lt;B" and shows
	 * as typed. A null input returns null, which string concatenation then prints as "null".
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
			return null;
		// Sized to the input length; the buffer grows as entities lengthen the output.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
