/*
 * Collects two hostnames and a comment in a three-row form, prefilled with the old values when
 * editing rather than adding. The constructor only stores the old values; initDialog creates the
 * text fields and lays them out, and the getters read those fields afterwards, so they must not be
 * called before initDialog has run.
 */
package lorratec.generic.onlineinfo.items;

import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.SpringUtilities;

class AddOrModifyHostnameOnlineInfoDialog extends AbstractOkCancelDialog {

	private final boolean isAddHostname;
	/**
	 * Column count given to each text field, which sets its preferred width.
	 */
	private static final int INPUT_TEXT_LENGTH = 15;
	
	private final String hostname1Old;
	private final String hostname2Old;
	private final String commentOld;

	/**
	 * The labels and text fields are static, so every dialog instance shares them; each initDialog
	 * call replaces the three text fields, and the getters read whichever fields were created
	 * last.
	 */
	private static JLabel hostname1Label = new JLabel("Hostname1", JLabel.TRAILING);
	private static JTextField hostname1TextField;
	private static JLabel hostname2Label = new JLabel("Hostname2", JLabel.TRAILING);
	private static JTextField hostname2TextField;
	private static JLabel commentLabel = new JLabel("Comment", JLabel.TRAILING);
	private static JTextField commentTextField;

	/**
	 * The hostname and comment values are only shown when the dialog is not in add mode.
	 */
	public AddOrModifyHostnameOnlineInfoDialog(Frame parentFrame,
			boolean isAddHostname, String title, String hostname1,
			String hostname2, String comment) {
		super(parentFrame, title);
		this.isAddHostname = isAddHostname;
		hostname1Old = hostname1;
		hostname2Old = hostname2;
		commentOld = comment;
	}

	@Override
	protected void initDialog() {
		super.initDialog();
		JPanel mainPanel = getMainPanel();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		SpringLayout springLayout = new SpringLayout();
		mainPanel.setLayout(springLayout);
		
		hostname1TextField = new JTextField(INPUT_TEXT_LENGTH);
		hostname2TextField = new JTextField(INPUT_TEXT_LENGTH);
		commentTextField = new JTextField(INPUT_TEXT_LENGTH);
		
		// In add mode the fields stay empty even if old values were passed in.
		if (!isAddHostname) {
			hostname1TextField.setText(hostname1Old);
			hostname2TextField.setText(hostname2Old);
			commentTextField.setText(commentOld);
		}//fi
		
		// Components go in label then field, row by row, so the 3-by-2 grid below pairs each label
		// with its field.
		mainPanel.add(hostname1Label);
		hostname1Label.setLabelFor(hostname1TextField);
		mainPanel.add(hostname1TextField);
		
		mainPanel.add(hostname2Label);
		hostname2Label.setLabelFor(hostname2TextField);
		mainPanel.add(hostname2TextField);
		
		mainPanel.add(commentLabel);
		commentLabel.setLabelFor(commentTextField);
		mainPanel.add(commentTextField);
		
		SpringUtilities.makeCompactGrid(false, mainPanel, 3, 2, 5, 5, 5, 5);
		
		pack();
	}
	
	public String getHostname1() {
		return hostname1TextField.getText();
	}
	public String getHostname2() {
		return hostname2TextField.getText();
	}
	public String getComment() {
		return commentTextField.getText();
	}

	@Override
	protected boolean validateInput() throws Exception {
		return true;
	}
}
