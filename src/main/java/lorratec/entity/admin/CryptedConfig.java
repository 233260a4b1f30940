/*
 * Shows an enciphered configuration file as editable plain text and writes it back enciphered.
 * loadFile asks for a .dat file, has the CypheredFile decode it and copies its lines into the text
 * area. Save & Quit splits the text back into lines, refills the same CypheredFile and writes it
 * to a chosen path. Results and errors go through the DBadmin given by setDBadmin, so it has to be
 * set before any button is used.
 */
package lorratec.entity.admin;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;

import lorratec.db.FileChooserOneFile;
import lorratec.generic.thisLorratecApplication;
import lorratec.security.CypheredFile;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class CryptedConfig extends Dialog {
	private Frame parentFrame = null;
	
// lines read from the file
	protected Vector lines = null; 
	/**
	 * Path of the last file read successfully; the save chooser starts from it.
	 */
	protected String fileName = null;
    
	/**
	   * CryptedConfig - is an implementation of Java.awt.Dialog
	   *  It allow a file to be opened, read and viewable in a window using a scrollbar.
	   *  once the file has been read from disk, the program loads the data into a vector
	   *  of Strings, and then further loads the vector into the textarea.
	   * 
	   */

    public CryptedConfig(Frame parent) {
		super(parent);
		parentFrame = parent;
		
		// With a null layout, every component below is placed by absolute bounds inside the 668 by
		// 541 window.
		setLayout(null);
		setSize(668, 541);
		setVisible(false);
		add(scrollPane1);
		scrollPane1.setBounds(12, 48, 638, 445);
		scrollPane1.add(txtEditArea);
		txtEditArea.setBounds(0, 0, 634, 441);
		lblFileName.setText("fileName");
		lblFileName.setAlignment(Label.CENTER);
		add(lblFileName);
		lblFileName.setFont(new Font("Dialog", Font.ITALIC, 12));
		lblFileName.setBounds(12, 24, 580, 20);
		btnOK.setLabel("Save & Quit");
		add(btnOK);
		btnOK.setBackground(Color.lightGray);
		btnOK.setBounds(144, 504, 96, 24);
		btnCancel.setLabel("Cancel");
		add(btnCancel);
		btnCancel.setBackground(Color.lightGray);
		btnCancel.setBounds(396, 504, 96, 26);
		btnBrowse.setLabel("...");
		add(btnBrowse);
		btnBrowse.setBackground(Color.lightGray);
		btnBrowse.setBounds(600, 18, 47, 25);
		setTitle("Crypted configuration file edition");
		
		SymMouse aSymMouse = new SymMouse();
		btnBrowse.addMouseListener(aSymMouse);
		btnOK.addMouseListener(aSymMouse);
		btnCancel.addMouseListener(aSymMouse);
		// One CypheredFile is reused for every load and save; exit sets it to null.
		cf = new lorratec.security.CypheredFile("LorratecSQL_crypted_config_file");
	}


	private DBadmin mDBadmin = null;
	
	public void setDBadmin(DBadmin pDBadmin){
		mDBadmin = pDBadmin;
	}
    
	ScrollPane scrollPane1 = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
	TextArea txtEditArea = new TextArea();
	Label lblFileName = new Label();
	Button btnOK = new Button();
	Button btnCancel = new Button();
	Button btnBrowse = new Button();

	CypheredFile cf = null;
	/**
	 * One listener serves all three buttons and dispatches on the event source; it reacts to mouse
	 * clicks only, not to keyboard activation.
	 */
	class SymMouse extends java.awt.event.MouseAdapter {
		public void mouseClicked(MouseEvent event) {
			Object object = event.getSource();
			if (object == btnBrowse)
				btnBrowse_MouseClicked(event);
			else if (object == btnOK)
				btnOK_MouseClicked(event);
			else if (object == btnCancel)
				btnCancel_MouseClicked(event);
		}
	}

	void btnBrowse_MouseClicked(MouseEvent event) {
		loadFile();
	}

	/**
	 * loadFile<br>
	 * load a given filename and open for reading<p>
	 */
	public void loadFile() {

		FileChooserOneFile fileChooserOneFile = new FileChooserOneFile(parentFrame, 
																		new File(thisLorratecApplication.getProperties("localBasePath")), ".dat");
		// A null result means the chooser was dismissed, and nothing changes.
		java.io.File file = fileChooserOneFile.open();

  // load filename into label
		if (file!=null) {
			try{
				cf.readCyphered(file.getPath());
			}catch(Exception e){
				// On a read failure the text area keeps its previous content and fileName still
				// points to the previously loaded file.
				mDBadmin.report("Impossible to read the file : " + e.toString(), 0);
				return;
			}
			// State is replaced only after a successful read, so the label, the lines and the text
			// area are updated together.
			fileName = file.getPath();
			lblFileName.setText(fileName);
			lines = new Vector();
			txtEditArea.setText("");
			// Reads exactly nbLines lines in order, storing each one and appending it with a
			// newline; three lines give a three-line text that ends in a newline.
			for(int i = 0 ; i < cf.nbLines() ;i++){
				lines.addElement(cf.getNextLine());
				txtEditArea.append(((String)lines.elementAt(i)) + "\n");
			}
			
		}
	}
	
	
	void btnOK_MouseClicked(MouseEvent event) {
		JFileChooser fileChooser = null;
		// With a loaded file, the chooser opens in its folder with that file preselected, so
		// saving overwrites it by default; otherwise it opens in localBasePath.
		if (fileName != null){
			fileChooser = new JFileChooser(new File(fileName).getParent());
			fileChooser.setSelectedFile(new File(fileName));
		}
		else
			fileChooser = new JFileChooser(thisLorratecApplication.getProperties("localBasePath"));
		int returnVal = fileChooser.showSaveDialog(parentFrame);
		if(returnVal != JFileChooser.APPROVE_OPTION) return;
		
		// StringTokenizer merges consecutive newlines, so blank lines typed in the editor are not
		// written; a text of a, an empty line, then b becomes two lines.
		StringTokenizer textTok = new StringTokenizer(txtEditArea.getText(), "\n");
		// Clearing first stops lines from the loaded file from being written again alongside the
		// edited ones.
		cf.clear();
		while(textTok.hasMoreTokens()){
			cf.setNextLine(textTok.nextToken());
		}
		try{
			cf.writeCyphered(fileChooser.getSelectedFile().getAbsolutePath());
		}catch(Exception e){
			mDBadmin.report("Impossible to write the crypted file : " + e.toString(), 0);
			// On a write failure the dialog stays open and the edited text is kept.
			return;
		}
		mDBadmin.report("Crypted file correctly encoded and written", 1);
		exit();
	}
	
	void btnCancel_MouseClicked(MouseEvent event) {
		// A result of 1 keeps the dialog open; any other answer reports the cancellation and
		// closes it.
		if(LorratecDialog.forceDialog(Language.translate("Cancel"), 
									 Language.translate("Are you sure that you want to cancel this file modification ?"), Language.translate("OK"), Language.translate("Cancel"), parentFrame, LorratecDialog.ICON_QUESTION) == 1)
			return;
		
		mDBadmin.report("Config file modification cancelled", 0);
		
		//Close the window
		exit();
	}
	

	public void exit(){
		// The references are dropped before dispose, so after exit this dialog cannot load or save
		// again.
		lines = null;
		cf = null;
		mDBadmin = null;
		
		dispose();
	}
}
