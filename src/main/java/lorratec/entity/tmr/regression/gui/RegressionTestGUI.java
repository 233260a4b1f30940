/*
 * Shows a dialog where the user gives a layout file path, typed into the text field or picked
 * through a file chooser, then runs two regression passes on that file. Construction builds the
 * layout once: a title on top, the path field and browse button in the middle, and run and cancel
 * buttons at the bottom. Run executes the first-sheet pass and then the second-sheet pass on the
 * same path, one after the other, and closes the dialog afterwards. Cancel only closes it.
 */
package lorratec.entity.tmr.regression.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lorratec.entity.tmr.regression.RegressionTest;
import lorratec.entity.tmr.regression.RegressionTestFirstSheet;
import lorratec.entity.tmr.regression.RegressionTestSecondSheet;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * Window presenting options for regression tests.
 */
public class RegressionTestGUI extends JDialog {
	public static final String WINDOW_TITLE = Language.translate("Regression tests");

	/**
	 * Kept so the error dialog shown during browsing is parented to the owning frame rather than
	 * to this dialog.
	 */
	private Frame frame;
	private JPanel titlePanel = new JPanel();
	private JPanel filePanel = new JPanel();
	private JPanel buttonPanel = new JPanel();
	private JButton browseButton = new JButton(Language.translate("Browse"));
	private JButton runButton = new JButton(Language.translate("Run"));
	private JButton cancelButton = new JButton(Language.translate("Cancel"));

	private JTextField path = new JTextField();
	
	private JLabel titleLabel = new JLabel(Language.translate("Select the layout file"));

	/**
	 * Creates a window for regression options.
	 * 
	 * @param title   title for the window
	 * @param frame   parent frame
	 * @param modal   modal state
	 */
	public RegressionTestGUI(final String title, final Frame frame, final boolean modal) {
		super(frame, title, modal);
		this.frame = frame;
		init();
	}

	private void init() {
		setLayout(new BorderLayout());

		titlePanel.setLayout(new FlowLayout());
		// Derives an 18-point bold font from the label's current font; the float cast selects the
		// size overload of deriveFont instead of the style overload.
		titleLabel.setFont(titleLabel.getFont().deriveFont((float) 18).deriveFont(Font.BOLD));
		titlePanel.add(titleLabel);
		add(titlePanel, BorderLayout.NORTH);

		path.setText("");
		filePanel.add(path);
		filePanel.add(browseButton);
		add(filePanel, BorderLayout.CENTER);

		buttonPanel.add(runButton);
		buttonPanel.add(cancelButton);
		add(buttonPanel, BorderLayout.SOUTH);

		browseButton.addActionListener(e -> browseForDestinationDirectory());
		cancelButton.addActionListener(e -> dispose());
		runButton.addActionListener(e -> {
			// The path is read from the field when Run is pressed, so a typed path works as well
			// as a browsed one; both passes receive the same path.
			RegressionTest regression = new RegressionTestFirstSheet(new File(path.getText()));
			regression.executeRegression();
			regression = new RegressionTestSecondSheet(new File(path.getText()));
			regression.executeRegression();
			dispose();
		});
		pack();
	}

	/**
	 * Opens a file dialog to choose the layout file.
	 */
	private void browseForDestinationDirectory() {

		// The chooser opens at whatever path is currently in the field.
		final JFileChooser jfcDestination = new JFileChooser(path.getText());
		jfcDestination.setFileSelectionMode(JFileChooser.FILES_ONLY);
		final int result = jfcDestination.showOpenDialog(this);
		// Cancelling the chooser matches neither case and leaves this dialog and its field
		// untouched; an error reports and closes the whole dialog.
		switch (result) {
		case JFileChooser.ERROR_OPTION:
			LorratecDialog.errorDialog(frame, Language.translate("An error occured while choosing an export directory!"),
					Language.translate("Please try again"));
			dispose();
			break;
		case JFileChooser.APPROVE_OPTION:
			final File file = jfcDestination.getSelectedFile();
			path.setText(file.getAbsolutePath());
			// Repacks so the dialog grows to fit the longer path text.
			pack();
			break;
		}
	}
}
