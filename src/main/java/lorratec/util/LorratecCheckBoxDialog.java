/*
 * Shows a modal dialog with an icon, a message, a single translated OK button and a checkbox, so
 * the caller can read one extra yes/no choice afterwards through isCheckBoxChecked.
 */
package lorratec.util;

import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

import lorratec.runtime.ExitCode;

public class LorratecCheckBoxDialog extends LorratecDialog {

	protected JCheckBox checkbox = null;

	public LorratecCheckBoxDialog(String title, String message, String checkboxText, Frame parent, int icon) {
		super(title, message, parent, true);
		setButtons(VectorUtilities.newVector(Language.translate("OK")));
		setIcon(icon);
		// The checkbox is only created here; buildTheGUI centres it and adds it to the South area
		// of the central panel, below whatever the parent dialog has placed there.
		checkbox = new JCheckBox(checkboxText);
	}

	public boolean isCheckBoxChecked() {
		return checkbox.isSelected();
	}

	@Override
	protected void buildTheGUI() {
		super.buildTheGUI();
		checkbox.setHorizontalAlignment(SwingConstants.CENTER);
		centralPanel.add("South", checkbox);
	}

	public static void main(String args[]) {
		LorratecCheckBoxDialog dlg = new LorratecCheckBoxDialog("ERROR", "This is a message!", "Checkbox text", null, 64);
		dlg.setVisible(true);
		System.exit(ExitCode.OK.getExitCode());
	}

}
