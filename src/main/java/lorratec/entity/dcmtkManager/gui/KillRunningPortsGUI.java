/*
 * A Yes/No confirmation dialog asking whether ports that are still open should be closed first.
 * initDialog puts the question in the main panel and relabels the OK and Cancel buttons, and
 * validateInput always returns true.
 */
package lorratec.entity.dcmtkManager.gui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.util.Language;

public class KillRunningPortsGUI extends AbstractOkCancelDialog {
	
	public KillRunningPortsGUI( Frame parentFrame, String title ) {
		super( parentFrame, title );
		// Disposing on close releases the dialog rather than only hiding it.
		super.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}
	
	public void initDialog() { 
		super.initDialog();
		getMainPanel().setLayout(new BorderLayout());
		
		getMainPanel().add(new JLabel(Language.translate("Some ports are still open, do you want to close them first ?")), BorderLayout.CENTER);
		
		this.setOkButtonName(Language.translate("Yes"));
		this.setCancelButtonName(Language.translate("No"));
		
	}

	@Override
	public boolean validateInput() throws Exception {
		return true;
	}


}
