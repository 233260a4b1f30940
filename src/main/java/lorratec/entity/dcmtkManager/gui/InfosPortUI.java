/*
 * Dialog that collects the settings of a DICOM port of one PortType: number, modality, brand,
 * room, description, options and storage directory. In add mode it starts from defaults; in edit
 * mode it is prefilled from an existing DcmtkHandler. initDialog builds the form from the static
 * dcmtkManager configuration, and the checkbox and key handlers keep the directory field in step
 * with an optional port-number or "ROOM_" subfolder. validateInput, the AbstractOkCancelDialog
 * hook, marks a faulty field red and throws when the port is bad or busy or the directory cannot
 * be found or created. getDcmtkProcessHandler then turns the fields into a new DcmtkHandler whose
 * directory is relative to the type's base path.
 */
package lorratec.entity.dcmtkManager.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.entity.dcmtkManager.DcmtkHandler;
import lorratec.entity.dcmtkManager.DcmtkHandler.PortType;
import lorratec.entity.dcmtkManager.dcmtkManager;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;

/**
 * Dialogue de saisie des informations d'un port DICOM
 */
public class InfosPortUI extends AbstractOkCancelDialog implements ActionListener,MouseListener,KeyListener{
	/**
	 * isAddingUI == true si interface d'ajout, == false si interface de modification
	 */
	private boolean 	isAddingUI=true;
	private JTextField 	tfPortNumber = new JTextField()
						,tfDicomPath = new JTextField()
						,tfBrand 	 = new JTextField()
						,tfModality  = new JTextField()
						,tfRoom 	 = new JTextField()
						,tfDescription = new JTextField()
						,tfOptions = new JTextField();
	private JCheckBox 	cbSubFolderPort = new JCheckBox()
						,cbSubFolderRoom = new JCheckBox();
	private JButton 	bFileChooser;
	private JFileChooser dicomPathChooser;
	private String 		f_Title;
	private PortType 	f_type;
	/**
	 * Handler being edited; set only in edit mode and null when adding, so every use of it is
	 * guarded by !isAddingUI.
	 */
	private DcmtkHandler dcmtk = null;
	private JButton bTestEcho;
	private JLabel lInfoDicomEcho;
	/**
	 * Base directory before any port subfolder is appended. verifyPortSubFolder rebuilds the path
	 * from it on each key in the port field. It is set from the type's default path in initDialog
	 * or from a directory picked in the chooser.
	 */
	private String tempSelectedDicomPath = "";
	
	
	/**
	 * @param parent frame parent
	 * @param type type du port
	 * @param ft titre de l'action, utilise pour le titre et le bouton OK
	 * @param b_AddingUI true si ui en mode ajout, false si ui en mode modif
	 * @param d port a modifier si b_AddingUI = false
	 */
	public InfosPortUI(JFrame parent,PortType type,String ft
						,boolean b_AddingUI
						,DcmtkHandler d) {
		// The window title is the action, the type and " port", e.g. "Add Store port".
		super(parent,ft+" "+type+" port");
		f_type = type;
		f_Title = ft;
		isAddingUI = b_AddingUI;
		// For Store ports in edit mode, each subfolder box starts ticked when the stored directory
		// text contains the port number or "ROOM_" plus the room. For example, port 104 stored
		// under ".../store/104" ticks the port box.
		if (!isAddingUI) {
			dcmtk = d;
			if(dcmtk.getType()== PortType.Store) {
				if(dcmtk.getDicomDir().toString().contains(""+dcmtk.getPort()))
					cbSubFolderPort.setSelected(true);
			}
			if(dcmtk.getType()== PortType.Store) {
				if(dcmtk.getDicomDir().toString().contains("ROOM_"+dcmtk.getRoom()))
					cbSubFolderRoom.setSelected(true);
			}
		}
			setOkButtonName(Language.translate(f_Title));
			setCancelButtonName(Language.translate("Cancel"));
	}
	
	public void initDialog(){
		super.initDialog();
		dcmtkManager.scanProcess();
		// Components fill the grid left to right, two per row, so the order of the adds below is
		// what pairs each label with its field on screen.
		JPanel centralPanel = new JPanel(new GridLayout(13, 2));
		
		centralPanel.add(new JLabel("Port Number :"));
		tfPortNumber.addMouseListener(this);
		tfPortNumber.addKeyListener(this);
		centralPanel.add(tfPortNumber);
			
		lInfoDicomEcho = new JLabel("Dicom Echo :");
		centralPanel.add(lInfoDicomEcho);
		bTestEcho = new JButton("Test");
		centralPanel.add(bTestEcho);
		bTestEcho.addActionListener(this);
	
		centralPanel.add(new JLabel("Modality :"));
		centralPanel.add(tfModality);
		tfModality.addKeyListener(this);
		
		centralPanel.add(new JLabel("Brand :"));
		centralPanel.add(tfBrand);
		tfBrand.addKeyListener(this);
		
		centralPanel.add(new JLabel("Room :"));
		centralPanel.add(tfRoom);
		tfRoom.addKeyListener(this);
		
		centralPanel.add(new JLabel("Description :"));
		centralPanel.add(tfDescription);
		tfDescription.addKeyListener(this);
		
		centralPanel.add(new JLabel("Options :"));
		if(f_type== PortType.Store) {
			// Options default to whatever follows the program in the configured command line; a
			// command of "x.exe -v" gives "-v".
			tfOptions.setText(dcmtkManager.dicomStoreExe.substring(
					dcmtkManager.getExeEnd(dcmtkManager.dicomStoreExe),
					dcmtkManager.dicomStoreExe.length()
					).trim()
					);
		}else if(f_type== PortType.Worklist) {
			tfOptions.setText(dcmtkManager.dicomWklExe.substring(
					dcmtkManager.getExeEnd(dcmtkManager.dicomWklExe),
					dcmtkManager.dicomWklExe.length()
					).trim()
					);
		}else if(f_type== PortType.QR) {
			tfOptions.setText(dcmtkManager.dicomQRExe.substring(
					dcmtkManager.getExeEnd(dcmtkManager.dicomQRExe),
					dcmtkManager.dicomQRExe.length()
					).trim()
					);
		}else if(f_type== PortType.Mpps) {
			tfOptions.setText(dcmtkManager.dicomMppsExe.substring(
					dcmtkManager.getExeEnd(dcmtkManager.dicomMppsExe),
					dcmtkManager.dicomMppsExe.length()
					).trim()
					);
		}else if(f_type== PortType.StorageCommit) {
			tfOptions.setText(dcmtkManager.dicomStorageCommitExe.substring(
					dcmtkManager.getExeEnd(dcmtkManager.dicomStorageCommitExe),
					dcmtkManager.dicomStorageCommitExe.length()
					).trim()
					);
		}
		centralPanel.add(tfOptions);
		tfOptions.addKeyListener(this);
		
		centralPanel.add(new JLabel("Dicom path :"));
		// A fresh field replaces the instance from the declaration, and the listeners are attached
		// to this one.
		tfDicomPath = new JTextField();
		tfDicomPath.addMouseListener(this);
		tfDicomPath.addKeyListener(this);
		// The default directory is the type's configured base path. tempSelectedDicomPath keeps
		// its toString form while the field shows the absolute path; when the type has no base
		// path, both stay unchanged.
		if(f_type== PortType.Store
				&& dcmtkManager.dicomStorePath!=null) {
			tempSelectedDicomPath = dcmtkManager.dicomStorePath.toString();
			tfDicomPath.setText(dcmtkManager.dicomStorePath.getAbsolutePath());
		}else if (f_type== PortType.Worklist
				  && dcmtkManager.dicomWklPath!=null) {
			tempSelectedDicomPath = dcmtkManager.dicomWklPath.toString();
			tfDicomPath.setText(dcmtkManager.dicomWklPath.getAbsolutePath());
		}else if (f_type== PortType.QR
				  && dcmtkManager.dicomQRPath!=null) {
			tempSelectedDicomPath = dcmtkManager.dicomQRPath.toString();
			tfDicomPath.setText(dcmtkManager.dicomQRPath.getAbsolutePath());
		}else if (f_type== PortType.Mpps
				   && dcmtkManager.dicomMppsPath!=null) {
			tempSelectedDicomPath = dcmtkManager.dicomMppsPath.toString();
			tfDicomPath.setText(dcmtkManager.dicomMppsPath.getAbsolutePath());
		}else if (f_type== PortType.StorageCommit
				   && dcmtkManager.dicomStorageCommitPath!=null) {
			tempSelectedDicomPath = dcmtkManager.dicomStorageCommitPath.toString();
			tfDicomPath.setText(dcmtkManager.dicomStorageCommitPath.getAbsolutePath());
		}
		centralPanel.add(tfDicomPath);
		
		JPanel pTemp1 = new JPanel();
		pTemp1.setLayout(new FlowLayout(FlowLayout.LEFT));
		pTemp1.add(cbSubFolderPort);
		pTemp1.add(new JLabel("Save in port SubFolder"));
		cbSubFolderPort.addActionListener(this);
		centralPanel.add(pTemp1);
		
		bFileChooser = new JButton("Choose directory");
		bFileChooser.addActionListener(this);
		centralPanel.add(bFileChooser);
		
		JPanel pTemp2 = new JPanel();
		pTemp2.setLayout(new FlowLayout(FlowLayout.LEFT));
		pTemp2.add(cbSubFolderRoom);
		pTemp2.add(new JLabel("Save in room SubFolder"));
		cbSubFolderRoom.addActionListener(this);
		centralPanel.add(pTemp2);
		
		// Filler for the cell after the room checkbox, so the grid stays in pairs.
		centralPanel.add(new JLabel(""));
		
		dicomPathChooser = new JFileChooser();
		dicomPathChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		dicomPathChooser.setApproveButtonText("Select");
		
		getMainPanel().add(new JLabel("Enter here all infos on your new "+f_type+" port :")
						   ,BorderLayout.NORTH);
		getMainPanel().add(centralPanel,BorderLayout.CENTER);
		// In edit mode the stored values override the defaults set above, options included. The
		// canonical path is shown when it resolves, and the absolute path otherwise.
		if( !isAddingUI ) {
			tfPortNumber.setText(dcmtk.getPort()+"");
			try {
				tfDicomPath.setText(dcmtk.getDicomDir().getCanonicalPath());
			}catch (IOException e) {
				tfDicomPath.setText(dcmtk.getDicomDir().getAbsolutePath());
			}
			tfBrand.setText(dcmtk.getBrand());
			tfModality.setText(dcmtk.getModality());
			tfRoom.setText(dcmtk.getRoom());
			tfDescription.setText(dcmtk.getDescription());
			tfOptions.setText(dcmtk.getOptions());
			
			// The boxes are also ticked when the port or room text appears past index 1 of the
			// displayed path, for any port type. For example, "C:\dicom\104" with port "104" finds
			// it at index 9.
			if(tfDicomPath.getText().indexOf(tfPortNumber.getText())>1
			   && !tfPortNumber.getText().isEmpty()) {
				cbSubFolderPort.setSelected(true);
			}
			if(tfDicomPath.getText().indexOf(tfRoom.getText())>1
					   && !tfRoom.getText().isEmpty()) {
						cbSubFolderRoom.setSelected(true);
					}
		}
		tfPortNumber.requestFocus(true);
	}
	
	@Override
	protected boolean validateInput() throws Exception {
		tfPortNumber.setForeground(Color.BLACK);
		tfDicomPath.setForeground(Color.BLACK);
		
		// getPort gives -1 for unparseable text, and Integer.parseInt also accepts signed input
		// such as "-5", so both are caught by the negative test.
		int localPort = getPort();
		
		/* 
		 * mauvais format pour le numero de port
		 * ou numero de port negatif
		 */
		if(localPort < 0) {
			this.setPortError();
			throw new Exception("Error in port number");
			
		}else {
			// Reached only after the port parsed, so getProcessName's own parseInt cannot fail
			// here.
			String processName = getProcessName();
			String dcmPath= getDicompath();
			/*
			 * ajout d'un nouveau Port,
			 * et le port est reserve	
			 */
			if(isAddingUI) {
				// A port is refused when a local connection to it succeeds, or when the process
				// name for it, e.g. "dcmtkS104.exe", is already listed in
				// dcmtkManager.vProcessName.
				if (!isFreePort() || dcmtkManager.vProcessName.contains(processName)) {
					this.setPortNotFree();
					throw new Exception("Port not free");
				}
				// A missing directory is created only when a subfolder box is ticked: mkdirs for
				// the port subfolder creates every missing level, and mkdir for the room subfolder
				// creates only the last. The recheck reports any path that still does not exist.
				if(!new File(dcmPath).exists()) {
					if(cbSubFolderPort.isSelected()) {
						new File(dcmPath).mkdirs();
					}else if(cbSubFolderRoom.isSelected()) {
						new File(dcmPath).mkdir();
					}
					if(!new File(dcmPath).exists()) {
						// The echo label is set to Port Free first, so only the path field shows
						// the error.
						this.setPortFree();
						this.setBadDicomPath();
						throw new Exception("Path does not exist");
					}
				}
			}else {
				// Port checks run only when the number changed, so the handler's own port is not
				// reported as busy against itself.
				if (getPort() != dcmtk.getPort() && (!isFreePort()|| dcmtkManager.vProcessName.contains(processName)) ) {
					this.setPortNotFree();
					throw new Exception("Port not free");
				}
				// Here both subfolder cases use mkdir, which creates only the last missing level.
				if(!new File(dcmPath).exists()) {
					if(cbSubFolderPort.isSelected()) {
						new File(dcmPath).mkdir();
					}else if(cbSubFolderRoom.isSelected()) {
						new File(dcmPath).mkdir();
					}
					if(!new File(dcmPath).exists()) {
						this.setPortFree();
						this.setBadDicomPath();
						throw new Exception("Path does not exist");
					}
				}
			}
		}
		
		return true;
	}

	public void actionPerformed(ActionEvent e) {
		// Test button: getProcessName throws NumberFormatException on non-numeric port text, which
		// ends up as Port Error instead of a free/busy answer.
		if(e.getSource().equals(bTestEcho)) {
			try {
				String processName = getProcessName();
				if (isFreePort() && (!dcmtkManager.vProcessName.contains(processName))) {
					setPortFree();
				}else {
					setPortNotFree();
				}
			}catch (NumberFormatException e1) {
				this.setPortError();
			}
		}
		else if(e.getSource().equals(bFileChooser)) {
			// The chooser opens at the type's base path when one is configured.
			if(f_type== PortType.Store
					&& dcmtkManager.dicomStorePath!=null) {
				dicomPathChooser.setCurrentDirectory(dcmtkManager.dicomStorePath);
			}else if (f_type== PortType.Worklist
					  && dcmtkManager.dicomWklPath!=null) {
				dicomPathChooser.setCurrentDirectory(dcmtkManager.dicomWklPath);
			}else if (f_type== PortType.QR
					  && dcmtkManager.dicomQRPath != null) {
				dicomPathChooser.setCurrentDirectory(dcmtkManager.dicomQRPath);
			}else if (f_type== PortType.Mpps
					  && dcmtkManager.dicomMppsPath != null) {
				dicomPathChooser.setCurrentDirectory(dcmtkManager.dicomMppsPath);
			}else if (f_type== PortType.StorageCommit
					   && dcmtkManager.dicomStorageCommitPath!=null) {
				dicomPathChooser.setCurrentDirectory(dcmtkManager.dicomStorageCommitPath);
			}
			int returnVal = dicomPathChooser.showOpenDialog(this);
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				File file = dicomPathChooser.getSelectedFile();
				tfDicomPath.setText(file.getPath());
				
				// A picked directory becomes the new base, and both subfolder boxes are cleared so
				// no suffix is assumed.
				cbSubFolderPort.setSelected(false);
				cbSubFolderRoom.setSelected(false);
				tempSelectedDicomPath = file.getPath();
			}
		}else if(e.getSource().equals(cbSubFolderPort)) {
			// Ticking the port box unticks the room box; setSelected sends no ActionEvent, so the
			// room branch below does not run. It then appends the separator and port number unless
			// the number is already in the path.
			if(cbSubFolderPort.isSelected()) {
				cbSubFolderRoom.setSelected(false);
				if(!this.getDicompath().contains(tfPortNumber.getText())) {
					tfDicomPath.setText(tfDicomPath.getText()+File.separator+tfPortNumber.getText());
				}
			}else {
				// Unticking cuts the path just before the port number, dropping the separator too.
				// For example, "D:\data\104" with port "104" finds it at index 8, and substring(0,
				// 7) gives "D:\data".
				if(tfPortNumber.getText().compareTo("")!=0
				   &&getDicompath().contains(tfPortNumber.getText())) {
					tfDicomPath.setText(getDicompath().substring(0, getDicompath().indexOf(tfPortNumber.getText())-1));
				}
			}
		}else if(e.getSource().equals(cbSubFolderRoom)) {
			// Ticking the room box unticks the port box and appends separator, "ROOM_" and the
			// room unless the room text is already in the path. Unticking cuts at "ROOM_" plus the
			// room, with its preceding separator.
			if(cbSubFolderRoom.isSelected()) {
				cbSubFolderPort.setSelected(false);
				verifyPortSubFolder();
				if(!this.getDicompath().contains(tfRoom.getText())) {
					tfDicomPath.setText(tfDicomPath.getText()+File.separator+"ROOM_"+tfRoom.getText());
				}
			}else {
				if(tfRoom.getText().compareTo("")!=0
				   &&getDicompath().contains("ROOM_"+tfRoom.getText())) {
					tfDicomPath.setText(getDicompath().substring(0, getDicompath().indexOf("ROOM_"+tfRoom.getText())-1));
				}
			}
		}
	}
	
	/**
	 * Permet de recuperer les inf appair a un port depuis son fichier en entree
	 * 
	 * @param file
	 */
	public void parseFile(File file) {
		// Reads the file line by line and fills the port, modality, brand and description fields
		// from key=value lines. Each filled field turns orange until the user types in it (see
		// keyPressed).
		String str;
		
		try {
			BufferedReader in = new BufferedReader(new FileReader(file.getPath()));
			while ((str = in.readLine()) != null) {
				// Splitting the lower-cased line on "port=" gives two parts only when it occurs
				// once and is followed by text. "port=104" sets the port to "104", and a bare
				// "port=" changes nothing.
				String[] strTab = str.toLowerCase().split("port=");
				
				if (strTab.length == 2) {
					tfPortNumber.setBackground(Color.ORANGE);
					tfPortNumber.setText(strTab[1]);
				}
				
				// Only lines with exactly one "=" and a non-empty value count. The first key test
				// that matches wins, e.g. "Modality=CT" puts "CT" in the modality field, and an
				// aet value goes into the description with an "Aet: " prefix.
				strTab = str.split("=");
				if (strTab.length==2) {
					if (strTab[0].toLowerCase().contains("modality")) {
						tfModality.setBackground(Color.ORANGE);
						tfModality.setText(strTab[1]);
					}
					else if (strTab[0].toLowerCase().contains("brand")) {
						tfBrand.setBackground(Color.ORANGE);
						tfBrand.setText(strTab[1]);
					}
					else if (strTab[0].toLowerCase().contains("aet")) {
						tfDescription.setBackground(Color.ORANGE);
						tfDescription.setText("Aet: "+strTab[1]);
					}
				}
			}
			in.close();
		} catch (IOException e) {
			System_Out_Display.addSaveError("Error when parsing ports configuration file");
		}
	}

	
	/**
	 * Ouvre le fichier dans notepad
	 * 
	 * @param file
	 */
	public void openFile(File file) {
		// Starts notepad on the file without waiting for it; a failure to launch is logged.
		try {
			String launcher = "notepad "+file.getPath();
			Runtime.getRuntime().exec(launcher);
		} catch (IOException e) {
			System_Out_Display.addSaveError("File not found : "+file.getPath());
			e.printStackTrace();
		}
	}
	
	/**
	 * Teste le port en tentant une connexion locale :
	 * si la connexion aboutit, le port est deja utilise.
	 * 
	 * @return Si le port n'est pas utilisé
	 */	
	private boolean isFreePort() {
		try {
			int port = getPort();
			// An unparseable port (-1) counts as free, so callers report the format error and not
			// a busy port.
			if(port == -1) return true;
			InetAddress remote = InetAddress.getByName("localhost");
			// Connecting to localhost succeeds only when something listens on the port, so success
			// means busy. ConnectException means nothing is listening, and any other IOException
			// is logged and also treated as free.
			Socket s = new Socket(remote,getPort());
			s.close();
			return false;
			
		}catch(ConnectException e) {
				return true;
		}catch (IOException e) {
			System_Out_Display.addSaveError(e.getMessage());
			return true;
		}
	}

	public DcmtkHandler getDcmtkProcessHandler(){
		
		// This slash-normalized text is kept only for a type not listed below. For each listed
		// type it is replaced by FileUtilities.computeRelativePath of the normalized directory
		// against that type's configured base path.
		String relativeDicomDir = tfDicomPath.getText().replace("\\", "/");
		
		if(f_type== PortType.Store) {
			relativeDicomDir = FileUtilities.computeRelativePath(
					new File(getDicompath().replace("\\", "/"))
					, dcmtkManager.dicomStorePath);
		}else if(f_type == PortType.Worklist) {
			relativeDicomDir = FileUtilities.computeRelativePath(
					new File(getDicompath().replace("\\", "/"))
					, dcmtkManager.dicomWklPath);
		}else if(f_type == PortType.QR) {
			relativeDicomDir = FileUtilities.computeRelativePath(
					new File(getDicompath().replace("\\", "/"))
					, dcmtkManager.dicomQRPath );
		}else if(f_type== PortType.Mpps) {
			relativeDicomDir = FileUtilities.computeRelativePath(
					new File(getDicompath().replace("\\", "/"))
					, dcmtkManager.dicomMppsPath);
		}else if(f_type== PortType.StorageCommit) {
			relativeDicomDir = FileUtilities.computeRelativePath(
					new File(getDicompath().replace("\\", "/"))
					, dcmtkManager.dicomStorageCommitPath);
		}
		
		return new DcmtkHandler(f_type
				,getPort()
				,getOptions()
				,getBrand()
				,getDescription()
				,getModality()
				,getRoom()
				,relativeDicomDir
				);
	}
	
	/**
	 * Parses the trimmed port text. On failure it marks the port error, logs the text and returns
	 * -1, and each call repeats that.
	 */
	public int getPort() {
		int port=-1;
		try {
			port = Integer.parseInt(tfPortNumber.getText().trim());
		}catch (NumberFormatException e) {
			this.setPortError();
			System_Out_Display.addSaveError("Bad port number : "+tfPortNumber.getText());
		}
		return port;
 	}
	
	public String getBrand() {
		return tfBrand.getText();
	}
	
	public String getModality() {
		return tfModality.getText();
	}
	
	public String getDescription() {
		return tfDescription.getText();
	}
	
	public String getRoom() {
		return tfRoom.getText();
	}
	
	public String getOptions() {
		return tfOptions.getText();
	}
	
	public String getDicompath() {
		String	dcmPath = tfDicomPath.getText();
		/*
		 * remplace toute occurence de \\ par \ dans la chaine
		 */
		dcmPath = dcmPath.replaceAll("\\\\\\\\", "\\\\");
		/*
		 * remplace toute occurence de // par \ dans la chaine
		 */
		dcmPath = dcmPath.replaceAll("//", "\\\\");
		
		// When the path both starts and ends with the separator, both are dropped: "\data\"
		// becomes "data".
		if(dcmPath.startsWith(""+File.separator)
			& dcmPath.endsWith(""+File.separator) ) {
			dcmPath = dcmPath.substring(1, dcmPath.length()-1);
		}
		return dcmPath;
	}
	
	/**
	 * The echo label and the Test button colour report the port state.
	 */
	public void setPortFree() {
		lInfoDicomEcho.setText("Port Free");
		bTestEcho.setBackground(Color.GREEN);
	}
	
	public void setPortNotFree() {
		lInfoDicomEcho.setText("Port Not Free");
		bTestEcho.setBackground(Color.RED);
		tfPortNumber.requestFocus(true);
		tfPortNumber.setForeground(Color.RED);
	}
	
	/**
	 * The error variants also focus the port field and turn its text red; validateInput,
	 * mouseClicked and keyPressed turn it black again.
	 */
	public void setPortError() {
		lInfoDicomEcho.setText("Port Error");
		bTestEcho.setBackground(Color.RED);
		tfPortNumber.requestFocus(true);
		tfPortNumber.setForeground(Color.RED);
	}
	
	public void setBadDicomPath() {
		tfDicomPath.requestFocus(true);
		tfDicomPath.setForeground(Color.RED);
	}
	
	/**
	 * Clicking a red field resets its text colour, so the error mark goes away once the user
	 * returns to it.
	 */
	public void mouseClicked(MouseEvent e) {
		if(e.getComponent()==tfPortNumber){
			tfPortNumber.setForeground(Color.BLACK);
		}else if(e.getComponent()==tfDicomPath){
			tfDicomPath.setForeground(Color.BLACK);
		}
	}
	
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e){}
	
	/**
	 * Typing in the port field clears its red text and gives the Test button the file-chooser
	 * button's colour, dropping any old echo result.
	 */
	public void keyPressed(KeyEvent e) {
		if(e.getComponent()==tfPortNumber){
			tfPortNumber.setForeground(Color.BLACK);
			bTestEcho.setBackground(bFileChooser.getBackground());
		}else if(e.getComponent()==tfDicomPath){
			tfDicomPath.setForeground(Color.BLACK);
		}
		// Fields turned orange by parseFile go back to white on their first key; the == test works
		// because both sides are the Color.ORANGE constant.
		if(e.getComponent().getBackground()==Color.ORANGE) {
			e.getComponent().setBackground(Color.WHITE);
		}
	}
	public void keyTyped(KeyEvent e) {}
	/**
	 * After each key in the port or room field, the subfolder path is rebuilt so it follows the
	 * typed text.
	 */
	public void keyReleased(KeyEvent e) {
		if(e.getSource().equals(tfPortNumber)) {
			verifyPortSubFolder();
		}
		if(e.getSource().equals(tfRoom)) {
			verifyRoomSubFolder();
		}
	}
	
	/**
	 * Store ports with the port box ticked only. The path is always rebuilt from the base, so
	 * edits made by hand after a subfolder was added are replaced. For example, base "D:\data" and
	 * port "10" give "D:\data\10", and an emptied port leaves "D:\data" once the trailing
	 * separator is trimmed.
	 */
	private void verifyPortSubFolder() {
		if(	f_type==PortType.Store) {
			if(cbSubFolderPort.isSelected()) {
				String path = tempSelectedDicomPath.toString()+File.separatorChar+tfPortNumber.getText();
				tfDicomPath.setText(path);
				
				if(tfPortNumber.getText().isEmpty() // si numero Port vide
					&& getDicompath().lastIndexOf(File.separator) == getDicompath().length()-1 // et separateur en fin de ligne
				  ) {
					tfDicomPath.setText(getDicompath().substring(0,getDicompath().length()-1));
				}
			}
		}
	}
	
	private void verifyRoomSubFolder() {
		if(	f_type==PortType.Store) {
			if(cbSubFolderRoom.isSelected()) {
				// Text up to and including "ROOM_" is kept and the current room appended:
				// "D:\data\ROOM_3" with room "34" becomes "D:\data\ROOM_34".
				if(tfDicomPath.getText().indexOf("ROOM_")>0){
					// retire l'ancien numero de salle s'il y en a un
					String path = tfDicomPath.getText().substring(0,tfDicomPath.getText().indexOf("ROOM_")+5);
					tfDicomPath.setText(path+tfRoom.getText());
					
					// With the room emptied and the separator just before "ROOM_", the whole
					// "\ROOM_" suffix is removed, giving "D:\data".
					if(tfRoom.getText().isEmpty() 
					   && getDicompath().lastIndexOf(File.separator) == getDicompath().indexOf("ROOM_")-1) {
						tfDicomPath.setText(getDicompath().substring(0,getDicompath().indexOf("ROOM_")-1));
					}
				}else {
					// No "ROOM_" after index 0 yet, so the suffix is appended.
					tfDicomPath.setText(tfDicomPath.getText()+File.separator+"ROOM_"+tfRoom.getText());
				}
			}
		}
	}
	
	/**
	 * Builds the name that validateInput and the Test button look up in dcmtkManager.vProcessName,
	 * e.g. a Store port 104 gives "dcmtkS104.exe"; other types get "dcmtkProcess.exe". The text is
	 * not trimmed here, unlike in getPort, so surrounding spaces make parseInt throw
	 * NumberFormatException.
	 */
	private String getProcessName() {
		String processName = "dcmtkProcess.exe";
		if(f_type== PortType.Store) {
			processName = "dcmtkS"+Integer.parseInt(tfPortNumber.getText())+".exe";
		}else if(f_type== PortType.Worklist) {
			processName = "dcmtkW"+Integer.parseInt(tfPortNumber.getText())+".exe";
		}else if(f_type== PortType.QR) {
			processName = "dcmtkQR"+Integer.parseInt(tfPortNumber.getText())+".exe";
		}
		else if(f_type== PortType.Mpps) {
			processName = "dcmtkM"+Integer.parseInt(tfPortNumber.getText())+".exe";
		}
		else if(f_type== PortType.StorageCommit) {
			processName = "dcmtkSC"+Integer.parseInt(tfPortNumber.getText())+".exe";
		}
		return processName;
	}
}
