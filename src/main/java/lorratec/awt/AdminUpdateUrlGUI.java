/*
 * Dialog that collects the inputs for a bulk URL update: which URL field to change, a URL
 * descriptor prefix, and a file listing the target file paths. The constructor builds the whole
 * form and packs it. The browse button stores the chosen path in filePath. validateInput checks
 * the path and descriptor, then copies the descriptor text and the radio selection into
 * urlDescriptor and urlType. The getters return those stored values, so before a successful
 * validation they still hold the defaults, or the last text read.
 */
package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class AdminUpdateUrlGUI extends AbstractDialogOld {

  /**
   * Parent frame, used as the parent of the file chooser
   */
  Frame parentFrame = null;
  
  /**
   * Codes returned by getTypeOfUrl, chosen in validateInput from the selected radio button.
   */
  public static final int URL_TYPE_URL = 1;
  public static final int URL_TYPE_BACKUPURL = 2;
  public static final int URL_TYPE_ICONURL = 3;
  /**
   * Stays URL_TYPE_URL until validateInput reads the radio buttons, whatever the user selects
   * before that.
   */
  private int urlType = URL_TYPE_URL;
  
  /**
   * Default DB indicator displayed
   */
  private String urlDescriptor = "DB:";
  /**
   * Path to the file containing the list
   */
  private String filePath = null;

  /**
   * Radio buttons to indicate the url to be updated in a sub-file of DB:
   */
  JRadioButton buttonUrl = null;
  JRadioButton buttonUrlBackup = null;
  JRadioButton buttonIconUrl = null;
  
  /**
   * To receive the type of the urls to be updated (DB:, DB2: or other)
   */
  JTextField textUrlDescriptor = null;
  /**
   * Browse button to open a JDialog to browse and choose the file containing the list of files
   */
  JButton buttonBrowse = null;
  /**
   * To display the Label of the url
   */
  JLabel labelFile = null;  
  
  /**
   * Constructor
   * @param parentFrame
   */
  public AdminUpdateUrlGUI(Frame parentFrame) {
    super(parentFrame, "UPDATE URL/URLBACKUP/ICONURL");

    buildMainPane();
    
    this.parentFrame = parentFrame;
    buildTheGUI();
  }
  
  private void buildTheGUI(){
    Font theFont = null;
    
    Container contentPane = getContentPane();
    JPanel panel = new JPanel();
    contentPane.add(panel);
    panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
    BoxLayout layout = new BoxLayout(panel,BoxLayout.Y_AXIS);
    panel.setLayout(layout);
    
    JPanel panelTitle = new JPanel();
    panelTitle.setLayout(new GridLayout(0,1));
    panel.add(panelTitle);
    
    JLabel labelTitle = new JLabel("UPDATE URL / URLBACKUP /ICONURL from a list containing files path+name",JLabel.LEFT);
    // The first label's font is the base for all four heading lines, each shown italic and one
    // point smaller.
    theFont = labelTitle.getFont();
    labelTitle.setFont(new Font(theFont.getName(),Font.ITALIC,theFont.getSize()-1));

    JLabel labelTitle2 = new JLabel("The files are neither modified nor moved.",JLabel.LEFT);
    labelTitle2.setFont(new Font(theFont.getName(),Font.ITALIC,theFont.getSize()-1));
    
    JLabel labelTitle3 = new JLabel("Generate the list via \"DIR  /S  /B\" windows DOS command.",JLabel.LEFT);
    labelTitle3.setFont(new Font(theFont.getName(),Font.ITALIC,theFont.getSize()-1));
    
    JLabel labelTitle4 = new JLabel("logs/elIdNotFound.log will contain the errors.",JLabel.LEFT);
    labelTitle4.setFont(new Font(theFont.getName(),Font.ITALIC,theFont.getSize()-1));
   
    panelTitle.add(labelTitle);
    panelTitle.add(labelTitle2);
    panelTitle.add(labelTitle3);
    panelTitle.add(labelTitle4);
    

    JPanel panelChooseURL = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel.add(panelChooseURL);
    // The group makes the three buttons mutually exclusive; "url" starts selected.
    ButtonGroup groupChooseURL = new ButtonGroup();
    
    JLabel labelChooseURL = new JLabel("Choose url: ");
    panelChooseURL.add(labelChooseURL);
    
    buttonUrl = new JRadioButton("url");
    groupChooseURL.add(buttonUrl);
    panelChooseURL.add(buttonUrl);
    buttonUrl.setSelected(true);
    
    buttonUrlBackup = new JRadioButton("urlBackup");
    groupChooseURL.add(buttonUrlBackup);
    panelChooseURL.add(buttonUrlBackup);
    buttonUrlBackup.setSelected(false);
    
    buttonIconUrl = new JRadioButton("iconUrl");
    groupChooseURL.add(buttonIconUrl);
    panelChooseURL.add(buttonIconUrl);
    buttonIconUrl.setSelected(false);
    
    
     

    JPanel panelUrlDescriptor = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel.add(panelUrlDescriptor);
    
    JLabel labelUrlDescriptor = new JLabel("Choose url descriptor: ");
    panelUrlDescriptor.add(labelUrlDescriptor);
    // Twelve columns wide and prefilled with the default descriptor.
    textUrlDescriptor = new JTextField(12); 
    textUrlDescriptor.setText(urlDescriptor);
    panelUrlDescriptor.add(textUrlDescriptor);
   
    JPanel panelSelectFile = new JPanel(new BorderLayout());
    panel.add(panelSelectFile);
    
    JPanel panelSelectFileSub = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panelSelectFile.add(panelSelectFileSub,BorderLayout.CENTER);

    JLabel labelSelectFile = new JLabel("Select file containing the list of urls: ");
    panelSelectFileSub.add(labelSelectFile);
    
    buttonBrowse = new JButton("Browse");
    buttonBrowse.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        browseForFile();
      }
    });
    panelSelectFileSub.add(buttonBrowse);
    
    labelFile = new JLabel("No file selected");
    // The font is reread from this label, so the file label is italic at its normal size, not one
    // point smaller.
    theFont = labelFile.getFont();
    labelFile.setFont(new Font(theFont.getName(),Font.ITALIC,theFont.getSize()));
    panelSelectFile.add(labelFile,BorderLayout.SOUTH);

    pack();

  }
  
  public String getUrlDescriptor(){
    return urlDescriptor;
  }
  
  public int getTypeOfUrl(){
    return urlType;
  }
  
  public String getFilePathName(){
    return filePath;
  }

  /**
   * Checks the input and stores the chosen url descriptor and url type
   */
  @Override
  public boolean validateInput() throws Exception {
    
    // Checks run in order: file, then descriptor, then URL type; the first failure throws an
    // Exception whose message explains the problem.
    boolean fileCorrect = true;
    
    // there must be a valid file path selected
    if (filePath==null) { fileCorrect = false; }
    else { File f = new File(filePath); if (!f.exists()) fileCorrect = false; }
    
    if (!fileCorrect) throw new Exception("The file name is not correct");
       
    // attention: the valid urlDescriptor is returned to the caller
    
    // may not be empty
    urlDescriptor = textUrlDescriptor.getText();
    if (urlDescriptor.isEmpty()) throw new Exception("URL Descriptor may not be empty");
    // must end with ':'
    if (!urlDescriptor.endsWith(":")) throw new Exception("URL Descriptor must end with \':\'");
    
    // Because the group always has one selection, the else branch means iconUrl.
    if (buttonUrl.isSelected()) { urlType = URL_TYPE_URL; }
    else if (buttonUrlBackup.isSelected()) { urlType = URL_TYPE_BACKUPURL; }
    else { urlType = URL_TYPE_ICONURL; }  
     
    return true;  
  }
  
  /**
   * If the chooser is cancelled, both the label and the earlier filePath stay as they were.
   */
  private void browseForFile(){
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    int returnVal = fileChooser.showOpenDialog(parentFrame);
    if(returnVal == JFileChooser.APPROVE_OPTION) {
      labelFile.setText(fileChooser.getSelectedFile().getPath());
      filePath = fileChooser.getSelectedFile().getPath();
    }
  }
}
