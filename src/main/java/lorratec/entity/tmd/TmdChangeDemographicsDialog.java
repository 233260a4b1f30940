package lorratec.entity.tmd;

import java.awt.Frame;

import lorratec.awt.ChangeDemographicsDialog;
import lorratec.util.LorratecDialog;

/**
 * Version TMD du ChangeDemographicsDialog qui affiche ses messages via
 * LorratecDialog.
 */
public class TmdChangeDemographicsDialog extends ChangeDemographicsDialog {

	public TmdChangeDemographicsDialog(Frame parentFrame) {
		super(parentFrame);
	}

	/**
	 * Redirection de toutes les dialog générées vers le LorratecDialog (modal).
	 */
	@Override
	protected void dialog(String title, String text, String button, int icon) {
		// The last argument makes the dialog modal, so setVisible(true) blocks until the user
		// closes it.
		LorratecDialog dialog = new LorratecDialog(title, text, getReferenceFrame(), true);
		dialog.setButton(button);
		dialog.setIcon(icon);
		dialog.setVisible(true);
	}
}
