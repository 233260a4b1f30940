/*
 * Lets the user save the dose information dialog's model as an .xls file. The action shows a save
 * dialog limited by XLSFileFilter, adds the extension if it is missing, asks before overwriting,
 * then writes through the model while a progress monitor is shown. When the application reports
 * shell execution as available, the saved file is opened afterwards. Any exception in these steps
 * is shown in an error dialog and logged.
 */
package lorratec.db.dose;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import lorratec.awt.LorratecProgressMonitor;
import lorratec.entity.tmr.dose.gui.DoseInformationDialog;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;

public class ExportToXLSListener implements ActionListener {
	private DoseInformationDialog doseInformationDialog;
	private JFileChooser chooser;
	public ExportToXLSListener(DoseInformationDialog d){
		// The chooser is built once here and reused for every later action.
		setChooser(createXLSFileChooser());
		setDoseInformationDialog(d);
	}
	public void actionPerformed(ActionEvent ae) {
		int returnVal = getChooser().showSaveDialog(getDoseInformationDialog());
		if (returnVal == JFileChooser.APPROVE_OPTION){
			try {
				File selectedFile = getChooser().getSelectedFile();
				// Choosing "report" saves to "report.xls". The check is case-sensitive, so
				// "report.XLS" becomes "report.XLS.xls".
				if (!selectedFile.getAbsolutePath().endsWith(".xls"))
					selectedFile = new File(selectedFile.getAbsolutePath()+".xls");
				if (selectedFile.exists()){
					int answer = JOptionPane.showConfirmDialog(getDoseInformationDialog(), Language.translate("The file already exists")+".\n"+Language.translate("Overwrite")+"?\n"+"("+selectedFile.getAbsolutePath()+")", Language.translate("File exists"), JOptionPane.YES_NO_OPTION);
					// Any answer other than Yes, including closing the dialog, returns without
					// writing.
					if (answer != JOptionPane.YES_OPTION)
						return;
				}
				LorratecProgressMonitor tpm = new LorratecProgressMonitor(thisLorratecApplication.getReferenceFrame(), Language.translate("Exporting to Excel"));
				tpm.toFront();
				tpm.setNote(Language.translate("Exporting data to Excel")+"."+Language.translate(" Please wait")+"...");
				tpm.setVisible(true);
				try {
					getDoseInformationDialog().getModel().exportToXLS(new FileOutputStream(selectedFile));
				} finally {
					tpm.stopProgress();
					tpm.dispose();
				}
				// Reached only after a successful export, because a thrown exception jumps
				// straight to the catch.
				if (thisLorratecApplication.isShellExecuteAvailable()){
					thisLorratecApplication.shellExecute(selectedFile);
				}
			} catch (Exception e) {
				JOptionPane.showMessageDialog(getDoseInformationDialog(), Language.translate("An error has occurred during export to Excel format")+".\n"+e.getMessage(), Language.translate("Error"), JOptionPane.ERROR_MESSAGE);
				System_Out_Display.addSaveError(e);
			}
		}
		
	}
	protected JFileChooser createXLSFileChooser(){
		JFileChooser chooser =  new JFileChooser();
		// Turning off the accept-all filter leaves the XLS filter as the only choice.
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(new XLSFileFilter());
		return chooser;
	}
	private void setChooser(JFileChooser chooser) {
		this.chooser = chooser;
	}
	private JFileChooser getChooser() {
		return chooser;
	}
	private void setDoseInformationDialog(DoseInformationDialog doseInformationDialog) {
		this.doseInformationDialog = doseInformationDialog;
	}
	private DoseInformationDialog getDoseInformationDialog() {
		return doseInformationDialog;
	}
}
