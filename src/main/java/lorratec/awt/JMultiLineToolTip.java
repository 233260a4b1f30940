package lorratec.awt;

import javax.swing.JToolTip;

import lorratec.util.StringUtilities;

public class JMultiLineToolTip extends JToolTip {
	public JMultiLineToolTip() {
		super();
	}

	@Override
	public void setTipText(String tipText) {
		// Text that already starts with an html tag, or null text, is passed on unchanged.
		if (tipText == null || tipText.trim().toLowerCase().startsWith("<html>")) {
			super.setTipText(tipText);
			return;
		}
		// On remplace les newline par des <br> si necessaire, et on ajoute <html> en debut et en fin.
		String newTipText = "<HTML>"
				+ StringUtilities.replace(tipText, "\n", "<br>")
				+ "<HTML>";
		super.setTipText(newTipText);
	}

	/**
	 * If the tooltip text is null, we just don't show it!
	 */
	@Override
	public void setVisible(boolean b) {
		// Only showing is blocked when the text is null. Hiding always goes through.
		if (b && getToolTipText() == null) {
			return;
		}
		super.setVisible(b);
	}
}
