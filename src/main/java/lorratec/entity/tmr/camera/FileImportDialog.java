/*
 * Lets the user pick image and document files from a directory and import them, handing the chosen
 * list to FilesImport in the order shown. The GUI is built once, on the first setVisible(true).
 * After that, onRefresh scans the directory in the path field into browseComponent, listing known
 * extensions first. onAdd copies highlighted entries into selectionComponent, where each file can
 * be rotated, commented or reset, and validateInput numbers the selection and imports it. Both
 * preview lists and the progress panel share one ProgressModel, whose cancel flag is raised before
 * each rescan, by Stop, and on any setVisible call other than the first showing. Window bounds are
 * restored in pack and saved in dispose.
 */
package lorratec.entity.tmr.camera;

import com.lorratec.core.collection.CollectionsUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.comparator.NameFileComparator;

import lorratec.awt.AbstractFrame;
import lorratec.awt.ImageIconManager;
import lorratec.awt.TinyButton;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.entity.tma.FilesImport;
import lorratec.entity.tmas.StructureManager;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.BrowserExam;
import lorratec.entity.tmr.BrowserTableObject;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.DicomImageLoader;
import lorratec.util.DefaultProgressModel;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.System_Out_Display;
import lorratec.worklist.WkObject;

public class FileImportDialog extends AbstractFrame
{
/**
 * Used in buildGUI for the preferred size and the placement of the frame, so it must be non-null
 * by the first showing.
 */
private final JFrame                     parent;
/**
 * Shared by both preview components and the progress panel; setting its cancel flag is the only
 * way this class stops their work.
 */
private ProgressModel                    progressModel= new DefaultProgressModel();
/**
 * Holds the files found by the last scan; onAdd copies from it without removing anything, so one
 * file can be added more than once.
 */
private ImportPreviewComponent         browseComponent= new ImportPreviewComponent(false, false);
/**
 * Its full content, in display order, is what validateInput imports, and any change to its model
 * re-evaluates the OK button.
 */
private ImportPreviewComponent      selectionComponent= new ImportPreviewComponent(true, true);
private JTextField                        directoryText;
private Color                                colorError;
private Color                               colorNormal;
/**
 * Set at the end of buildGUI so the widgets are created only once, however often the frame is
 * shown.
 */
private boolean                              isGuiBuilt= false;
/**
 * When false the browse panel is hidden and no automatic scan runs at build time, but its widgets
 * are still created so directoryText exists.
 */
private boolean                      showDirectoryPanel= true;
/**
 * Source of the DocMM used for the window title and for the patient and study data sent with the
 * import; null means neither is available.
 */
private BrowserTableObject        selectedBrowserObject= null;
private JButton                                addButton;
private JButton                             removeButton;
private JButton                        rotateRightButton;
private JButton                         rotateLeftButton;
private JButton                              resetButton;
private JCheckBox                    subDirectoriesButton;
private JLabel                                commentLabel;
private JTextField                        commentTextField;
private JPopupMenu                         browsePopupMenu;
private JPopupMenu                       selectionPopupMenu;
/**
 * Mirrored by subDirectoriesButton; chooses scan depth FILE_SEARCH_MAX_DEPTH when true and 0 when
 * false.
 */
private boolean                        searchRecursively= false;

/**
 * Depth handed to FileUtilities.searchFilesRecursively when subdirectories are included.
 */
private static final int FILE_SEARCH_MAX_DEPTH= 3;

private JMenuItem rotateRightMenuItem;
private JMenuItem rotateLeftMenuItem;
private JMenuItem resetMenuItem;
private JMenuItem removeMenuItem;
/**
 * Passed to FilesImport.setWorklist before any WkObject built from the DocMM, which is set
 * afterwards when a document is available.
 */
private String               worklistFileName= null;
/**
 * Initial location read once by buildBrowsePanel: a directory is opened as is, a file is
 * preselected and its parent opened, and null falls back to the stored preference.
 */
private String path;
/**
 * Applied through setSearchRecursively on every setVisible call, so it only takes effect once the
 * frame is shown.
 */
private boolean recursive= false;

/**
 * Only stores the arguments and sets the frame icon; no widgets exist until the first
 * setVisible(true).
 */
public FileImportDialog(JFrame parent, boolean showDirectoryPanel)
{
   super("", Language.translate("Save")
   );

   ImageIcon icon = ImageIconManager.getInstance().retrieveIconFromName("tm-logo64x64.gif");

   setIconImage(icon.getImage());

   this.parent = parent;
   this.showDirectoryPanel = showDirectoryPanel;
}

/**
 * path and recursive are read later, by buildBrowsePanel and setVisible, so changing them after
 * the first showing has no effect.
 */
public FileImportDialog(JFrame parent, boolean showDirectoryPanel, String path, boolean recursive)
{
   this(parent, showDirectoryPanel);
   this.path= path;
   this.recursive= recursive;
}

@Override
public void setVisible(boolean visible)
{
   // Building happens before super.setVisible so the frame is packed and placed before it appears.
   if ( visible && (!this.isGuiBuilt) )
   {
      buildGUI();
   }
   else
   {
      // Every call except the first showing, hiding included, raises the shared cancel flag.
      progressModel.setCanceled(true);
   }

   super.setVisible(visible);
   
   // Runs after showing; setSearchRecursively rescans only when the flag differs from the checkbox
   // state.
   setSearchRecursively(recursive);
}// setVisible

/**
 * Stores the current directory, numbers the selection, and imports it when it is non-empty; it
 * returns true even when the import throws, since the error is only logged.
 */
@Override
protected boolean validateInput() throws Exception
{
   // Read back under the same key by buildBrowsePanel when no path was given.
   Preferences preferences = Preferences.userNodeForPackage(getClass());
   preferences.put("importDirectory", directoryText.getText());

   List<FileToImport> selectedFilesToImport = getSelectedFilesToImport();

   int index = 0;

   // Image numbers follow the order of the selection list: three files get 0, 1 and 2.
   for ( FileToImport fileToImport : selectedFilesToImport )
   {// set the index order
      fileToImport.getRoughInfo().setImageNumber(index);
      index++;
   }

   if ( !selectedFilesToImport.isEmpty() )
   {
      FilesImport imp = new FilesImport();
      imp.setCallerGuiBounds(this.getBounds());
      // Ignores every progress callback and only supplies this frame as the owner Frame for the
      // import.
      imp.setDicomListener(new DicomImageLoader()
      {

         public void refreshSlice(int sliceIndex) {}

         public void slicePercentageChanged(int percentage) {}

         public void framePercentageChanged(int percentage) {}

         public Frame getFrame()
         {
            return FileImportDialog.this;
         }

      } );
      
      if (this.worklistFileName != null)
      {
         imp.setWorklist(this.worklistFileName);
      }
      // With no browser object or no elements this is null and only the worklist file name, if
      // any, is passed on.
      DocMM docMM = getDocMM();
      
      if (docMM != null)
      {
         WkObject wkObject= new WkObject();
         
         // Patient data comes from the first patient of the document, so the document must hold at
         // least one.
         Patient patient= docMM.getPatients().firstElement();
         
         wkObject.setPatientBirthdate(patient.getBirthDate());
         wkObject.setPatientBirthPlace(patient.getBirthPlace());
         wkObject.setPatientName(patient.getName());
         wkObject.setPersonIdentifiers(patient.getPersonIdentifiers());
         
         // Study fields are copied only for an exam or element; the first element is cast to ElMM
         // and the modality is always set to "OT".
         if ((this.selectedBrowserObject instanceof BrowserExam) || (this.selectedBrowserObject instanceof BrowserElement) )
         {
            ElMM elMM= (ElMM)docMM.getFirstElement();
            wkObject.setAccessionNumber(elMM.getExamIndex());
            wkObject.setModality("OT");
            wkObject.setStudyDateAndTime(elMM.getAcquisitionDate());
            wkObject.setStudyUID(elMM.getStudyInstanceUID());
         }
         
         imp.setWorklist(wkObject);
      }
      try
      {
         // The same call as in onOpen, except that the first flag is true here.
         imp.handleFilesToImport(selectedFilesToImport, true, true);

      }
      catch ( Exception e )
      {
         // Failures are logged rather than rethrown, so the dialog still returns true.
         System_Out_Display.addSaveError(e);
      }
   }
   return true;
}


@Override
public void pack()
{
   // Saved bounds are applied after packing so they override the computed preferred size; dispose
   // stores them under the same keys.
   super.pack();

   AbstractFrame.restoreBoundsFromPreferences(this, getClass(), thisLorratecApplication.getProperties("lorratecName"));
}


/**
 * buildMainPane runs first because the OK button and main panel come from it. The browse panel
 * must be built before the listeners below because addButton and removeButton are created inside
 * buildBrowsePanel.
 */
private void buildGUI()
{
   buildMainPane();

   // Disabled before the panels are built, so a preselected file in buildBrowsePanel can enable it
   // again.
   getOkButton().setEnabled(false);

   JPanel mainPanel= getMainPanel();

   JPanel browsePanel   = buildBrowsePanel();
   JPanel selectionPanel= buildSelectionPanel();

   addButton.setEnabled(false);
   addButton.setToolTipText(Language.translate("Add the selection to the files to import"));

   this.browseComponent.setTip(Language.translate("This folder doesn't contain any valid image or document..."));
   // Add is enabled only while the browse list has at least one highlighted entry.
   this.browseComponent.addListSelectionListener(
      new ListSelectionListener()
      {
         public void valueChanged(ListSelectionEvent e)
         {
            FileImportDialog.this.addButton.setEnabled(! FileImportDialog.this.browseComponent.getSelectedFilesToImport().isEmpty()
            );
         }
      }
   );
   this.removeButton.setEnabled(false);
   this.removeButton.setToolTipText(Language.translate("Remove the selection from the files to import"));

   this.selectionComponent.setTip(Language.translate("Drag and drop images or documents to import here..."));
   // Any add, remove or change in the selection model re-evaluates OK, which is enabled while the
   // list holds at least one file.
   this.selectionComponent.getModel().addListDataListener(
      new ListDataListener()
      {
         public void listChanged()
         {
            getOkButton().setEnabled(! FileImportDialog.this.selectionComponent.getFilesToImport().isEmpty());
         }

         public void contentsChanged(ListDataEvent e)
         {
            listChanged();
         }

         public void intervalAdded(ListDataEvent e)
         {
            listChanged();
         }

         public void intervalRemoved(ListDataEvent e)
         {
            listChanged();
         }
      }
   );

   this.selectionComponent.addListSelectionListener(
      new ListSelectionListener()
      {
         public void valueChanged(ListSelectionEvent e)
         {
            onSelectionchanged();
         }
      }
   );

   JSplitPane splitPane= new JSplitPane(JSplitPane.VERTICAL_SPLIT, browsePanel, selectionPanel);
   splitPane.setOneTouchExpandable(false);

   mainPanel.setLayout(new BorderLayout());
   mainPanel.add(splitPane, BorderLayout.CENTER);

   // For a parent of 1000 x 800 the panel asks for 800 x 560; restored bounds in pack may override
   // this.
   Rectangle parentsBounds= parent.getBounds();
   getMainPanel().setPreferredSize(new Dimension(
      (int)(parentsBounds.width * 0.8)
      , (int)(parentsBounds.height * 0.7)
      )
   );

   // Created read-only; onSelectionchanged makes it editable only for a single commentable
   // selection. Its listener also fires on programmatic setText calls.
   commentTextField= new JTextField(20);
   commentTextField.setEditable(false);
   commentTextField.getDocument().addDocumentListener(
      new DocumentListener()
      {
         public void changedUpdate(DocumentEvent e)
         {
            onCommentChanged();
         }

         public void insertUpdate(DocumentEvent e)
         {
            onCommentChanged();
         }

         public void removeUpdate(DocumentEvent e)
         {
            onCommentChanged();
         }
      }
   );

   JPanel commentAndActionsPanel= new JPanel();

   commentLabel= new JLabel(Language.translate("Comment")+" : ");
   commentLabel.setEnabled(false);

   commentAndActionsPanel.add(commentLabel);
   commentAndActionsPanel.add(commentTextField);

   ImageIcon icon= ImageIconManager.getInstance().retrieveIconFromName("rotate_left.png");

   // Each action button falls back to a text label when its icon cannot be found.
   if ( icon != null )
   {
      rotateLeftButton= new JButton(icon);
   }
   else
   {
      rotateLeftButton= new JButton("-90°");
   }

   rotateLeftButton.setToolTipText(Language.translate("Rotate counterclockwise"));

   rotateLeftButton.addActionListener(
      new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onRotateLeft();
         }
      }
   );
   commentAndActionsPanel.add(rotateLeftButton);

   rotateLeftButton.setEnabled(false);

   icon= ImageIconManager.getInstance().retrieveIconFromName("rotate_right.png");

   if ( icon != null )
   {
      rotateRightButton= new JButton(icon);
   }
   else
   {
      rotateRightButton= new JButton("+90°");
   }

   rotateRightButton.setToolTipText(Language.translate("Rotate clockwise"));

   rotateRightButton.addActionListener(
      new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onRotateRight();
         }
      }
   );

   commentAndActionsPanel.add(rotateRightButton);

   rotateRightButton.setEnabled(false);

   icon= ImageIconManager.getInstance().retrieveIconFromName("reset_import.png");

   if ( icon != null )
   {
      resetButton= new JButton(Language.translate("reset"), icon);
   }
   else
   {
      resetButton= new JButton(Language.translate("reset"));
   }

   resetButton.setToolTipText(Language.translate("Reset comment and rotation"));

   resetButton.addActionListener(
      new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onReset();
         }
      }
   );

   commentAndActionsPanel.add(resetButton);

   resetButton.setEnabled(false);

   // Comment and actions go on the west side of the bottom-left panel, progress on the east side.
   getBottomLeftPanel().setLayout(new BorderLayout());
   getBottomLeftPanel().add(commentAndActionsPanel, BorderLayout.WEST);

   getBottomLeftPanel().add(buildProgressPanel(), BorderLayout.EAST);
   
   updateTitle();

   // Placement comes before pack, so saved bounds restored by pack take precedence.
   positionRelativeToOwner(this, parent);

   pack();

   // The proportional divider location is set after pack because it is computed from the split
   // pane's current size.
   splitPane.setDividerLocation(.7);

   this.isGuiBuilt= true;
}

/**
 * Builds a row of progress bar, Stop button and message label that stays hidden until the shared
 * model reports it is not stopped.
 */
private Component buildProgressPanel()
{
   final JPanel progressPanel= new JPanel();
   progressPanel.setLayout(new BorderLayout());
   final JLabel messageLabel= new JLabel();
   final JProgressBar progressBar= new JProgressBar();
   final JButton cancelButton= new JButton(Language.translate("Stop"));

   GridBagLayout gbl= new GridBagLayout();

   progressPanel.setLayout(gbl);

   GridBagConstraints c= new GridBagConstraints();
   c.gridheight= 1;
   c.gridwidth= 1;

   c.gridx= 0;
   c.gridy= 0;
   c.anchor= GridBagConstraints.WEST;
   c.insets= new Insets(1, 3, 1, 3);
   c.fill= GridBagConstraints.NONE;
   // The label's weight of 2 against 0.01 here gives nearly all extra width to the label.
   c.weightx= .01;

   progressBar.setMinimumSize(new Dimension(40, 15));
   progressBar.setMaximumSize(new Dimension(150, 15));
   progressBar.setPreferredSize(new Dimension(150, 15));

   progressBar.setValue(0);

   progressPanel.add(progressBar, c);

   c.gridx++;

   cancelButton.addActionListener(
      new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Stop only sets the cancel flag; the panel hides when the model later reports it is
            // stopped.
            progressModel.setCanceled(true);
         }
      }
   );

   progressPanel.add(cancelButton, c);

   c.gridx++;
   c.fill= GridBagConstraints.HORIZONTAL;
   c.weightx= 2;
   c.insets= new Insets(0, 0, 0, 0);

   messageLabel.setFont(new Font("Dialog", 0, 10));
   messageLabel.setMinimumSize(new Dimension(70, 20));
   messageLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
   progressPanel.add(messageLabel, c);
   progressPanel.setVisible(false);

   this.progressModel.addChangeListener(
      new ChangeListener()
      {
         public void stateChanged(ChangeEvent e)
         {
            // Model events may come from any thread, so the widget updates are posted to the event
            // dispatch thread.
            SwingUtilities.invokeLater(
               new Runnable()
               {
                  public void run()
                  {
                     progressBar.setMinimum(FileImportDialog.this.progressModel.getMinimum());
                     progressBar.setMaximum(FileImportDialog.this.progressModel.getMaximum());
                     progressBar.setValue(FileImportDialog.this.progressModel.getValue());
                     cancelButton.setEnabled(FileImportDialog.this.progressModel.isCancelable());
                     progressPanel.setVisible(!FileImportDialog.this.progressModel.isStopped());
                  }
               }
            );
         }
      }
   );

   return progressPanel;
}

/**
 * Returns the document of the first element of the selected browser object, or null when there is
 * no object or it has no elements.
 */
private DocMM getDocMM()
{
   if (this.selectedBrowserObject != null)
   {
      Vector<BrowserElement> elements= this.selectedBrowserObject.getElements();
      if (!elements.isEmpty())
      {
         return  elements.firstElement().getDoc();
      }
   }
   return null;    
}

/**
 * The title names the patient only when the document has a unique patient; otherwise it reads
 * "Import".
 */
private void updateTitle()
{
   DocMM doc= getDocMM();
   boolean titleSet= false;
   
   if (doc != null)
   {
      Patient uniquePatient= doc.getUniquePatient();
      
      if (uniquePatient != null)
      {
         String patientName= uniquePatient.getFormattedName();
         setTitle(Language.translateMessage("Import for {0}", patientName));
         titleSet= true;
      }     
   }
   
   if (!titleSet)
   {
      setTitle(Language.translate("Import"));
   }
}

/**
 * Builds the path field, the directory buttons, the browse list and the Add and Remove buttons. It
 * then chooses the initial directory and may schedule the first scan.
 */
private JPanel buildBrowsePanel()
{
   JPanel browsePanel= new JPanel();
   browsePanel.setLayout(new BorderLayout());

   JScrollPane scrollPane= new JScrollPane(this.browseComponent);
   this.browseComponent.setProgressModel(this.progressModel);
   scrollPane.setAlignmentX(JLabel.LEFT_ALIGNMENT);

   scrollPane.setPreferredSize(new Dimension(250, 250));
   browsePanel.add(scrollPane, BorderLayout.CENTER);

   // F5 on the list, and Enter or F5 in the path field, all run onRefresh through the same action
   // key.
   InputMap  imap= this.browseComponent.getInputMap();
   imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
   ActionMap map= this.browseComponent.getActionMap();
   map.put("refresh", new FileImportRefreshAction());

   JPanel directoryPanel= new JPanel();

   directoryPanel.setLayout(new BorderLayout());
   directoryPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

   JLabel label= new JLabel(Language.translate("Path") + " : ");
   directoryPanel.add(label, BorderLayout.WEST);

   this.directoryText= new JTextField(20);
   imap= this.directoryText.getInputMap();
   imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "refresh");
   imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5   , 0), "refresh");
   map= this.directoryText.getActionMap();
   map.put("refresh" , new FileImportRefreshAction());
   
   // Falls back to pink when the look and feel defines no error colour; colorNormal is taken from
   // the field before any error colour is applied.
   this.colorError= UIManager.getColor("Lorratec.pathology.text.error.background");

   if ( this.colorError == null )
   {
      this.colorError= Color.pink;
   }

   this.colorNormal= this.directoryText.getBackground();
   directoryPanel.add(this.directoryText, BorderLayout.CENTER);

   JPanel   buttonsPanel= new JPanel();
   JButton browseButton= new JButton("...");
   browseButton.setToolTipText(Language.translate("Browse")+"...");
   browseButton.addActionListener(
      new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onBrowse();
         }
      }
   );

   JButton refreshButton;
   ImageIcon icon= ImageIconManager.getInstance().retrieveIconFromName("refresh_32.png");

   if ( icon != null )
   {
      refreshButton= new TinyButton(icon);
   }
   else
   {
      refreshButton= new JButton(Language.translate("Refresh"));
   }

   refreshButton.setToolTipText(Language.translate("Refresh"));
   refreshButton.addActionListener(
      new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onRefresh();
         }
      }
   );

   JButton parentButton;
   icon= ImageIconManager.getInstance().retrieveIconFromName("parent_directory.png");

   if ( icon != null )
   {
      parentButton= new TinyButton(icon);
   }
   else
   {
      parentButton= new JButton(Language.translate("Up"));
   }

   parentButton.setToolTipText(Language.translate("One level up"));
   parentButton.addActionListener(
      new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            File file= new File(FileImportDialog.this.directoryText.getText());

            // A root path has no parent, so nothing changes there.
            if ( file.getParent() != null )
            {
               FileImportDialog.this.directoryText.setText(file.getParent());
               onRefresh();
            }
         }
      }
   );

   this.subDirectoriesButton= new JCheckBox(Language.translate("Include subdirectories"));
   this.subDirectoriesButton.setSelected(this.searchRecursively);
   this.subDirectoriesButton.setToolTipText(Language.translate("Include subdirectories"));
   this.subDirectoriesButton.addActionListener(
      new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // The field follows the checkbox directly and the directory is rescanned at the new
            // depth.
            FileImportDialog.this.searchRecursively= FileImportDialog.this.subDirectoriesButton.isSelected();
            onRefresh();
         }
      }
   );

   buttonsPanel.add(browseButton);
   buttonsPanel.add(refreshButton);
   buttonsPanel.add(this.subDirectoriesButton);

   directoryPanel.add(buttonsPanel, BorderLayout.EAST);
   browsePanel.add(directoryPanel, BorderLayout.NORTH);

   JPanel actionsPanel= new JPanel();
   ImageIcon actionIcon;

   actionIcon= ImageIconManager.getInstance().retrieveIconFromName("add_image.png");

   if ( actionIcon != null )
   {
      this.addButton= new JButton(Language.translate("Add"), actionIcon);
   }
   else
   {
      this.addButton= new JButton(Language.translate("Add"));
   }

   this.addButton.addActionListener(
      new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onAdd();
         }
      }
   );

   actionsPanel.add(this.addButton);

   actionIcon= ImageIconManager.getInstance().retrieveIconFromName("remove_image.png");

   if ( actionIcon != null )
   {
      this.removeButton= new JButton(Language.translate("Remove"), actionIcon);
   }
   else
   {
      this.removeButton= new JButton(Language.translate("Remove"));
   }

   this.removeButton.addActionListener(
      new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onRemove();
         }
      }
   );

   actionsPanel.add(this.removeButton);

   browsePanel.add(actionsPanel, BorderLayout.SOUTH);

   this.browsePopupMenu= new JPopupMenu();

   this.browsePopupMenu.add(new JMenuItem(new OpenDocumentAction(this, this.browseComponent)));

   // Only visibility is affected; the rest of the panel is still built.
   browsePanel.setVisible(this.showDirectoryPanel);

   String defaultDir= System.getProperty("user.home");
   
   // Without a constructor path the last directory saved by validateInput is used, or the user's
   // home directory when none was saved.
   if (this.path == null)
   {
      Preferences preferences= Preferences.userNodeForPackage(getClass());
      String dir= preferences.get("importDirectory", defaultDir);

      this.directoryText.setText(dir);
   }
   else
   {
      File f= new File(this.path);
      
      if (f.isDirectory()) {
         this.directoryText.setText(this.path);
      } else
         
      if (f.isFile()) {
         this.directoryText.setText(f.getParent());
         try {
            this.selectionComponent.addFileToImport(new FileToImport(f));
            getOkButton().setEnabled(true);
         } catch (Throwable e1) {
            System_Out_Display.addSaveError(e1, "trying to select ["+f+"]");
         }
      }
      
   }
   
   // The home directory is not scanned automatically. Any other start directory is scanned later
   // through invokeLater, after buildGUI has finished.
   if ( ! this.directoryText.getText().equals(defaultDir) )
   {
      if( this.showDirectoryPanel )
      SwingUtilities.invokeLater(
         new Runnable()
         {
            public void run()
            {
               onRefresh();
            }
         }
      );
   }
   
   // A left double click adds the highlighted files. The popup is checked on both press and
   // release because platforms raise the popup trigger on either one.
   this.browseComponent.addMouseListener(
         new MouseAdapter()
         {
            public void mouseClicked(MouseEvent e)
            {
               if ( e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
               {
                  onAdd();
               }
            }

            public void mousePressed(MouseEvent e)
            {
               if ( e.isPopupTrigger() )
               {
                  showBrowsePopup(e.getX(), e.getY());
               }
            }
            public void mouseReleased(MouseEvent e)
            {
               if(e.isPopupTrigger())
               {
                  showBrowsePopup(e.getX(), e.getY());
               }
            }
         }
      );
   
return browsePanel;
}// buildBrowsePanel

/**
 * Builds the selection list with its refresh key and popup menu (open, rotate, reset, remove); a
 * left double click removes the highlighted files.
 */
private JPanel buildSelectionPanel()
{
   JPanel selectionPanel= new JPanel();
   selectionPanel.setLayout(new BorderLayout());
   this.selectionComponent.setProgressModel(this.progressModel);

   JScrollPane scrollPane= new JScrollPane(this.selectionComponent);
   scrollPane.setAlignmentX(JLabel.LEFT_ALIGNMENT);

   scrollPane.setPreferredSize(new Dimension(250, 250));
   selectionPanel.add(scrollPane, BorderLayout.CENTER);
   selectionPanel.setPreferredSize(new Dimension(250, 250));

   InputMap  imap= this.selectionComponent.getInputMap();
   imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
   ActionMap map= this.selectionComponent.getActionMap();
   map.put("refresh", new FileImportRefreshAction()
   );

   this.selectionPopupMenu= new JPopupMenu();

   ImageIcon icon= ImageIconManager.getInstance().retrieveIconFromName("rotate_right.png");

   if ( icon != null )
   {
      this.rotateRightMenuItem= new JMenuItem(Language.translate("Rotate clockwise"), icon);
   }
   else
   {
      this.rotateRightMenuItem= new JMenuItem(Language.translate("Rotate clockwise"));
   }

   this.rotateRightMenuItem.addActionListener(
      new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onRotateRight();
         }
      }
   );

   icon= ImageIconManager.getInstance().retrieveIconFromName("rotate_left.png");

   if ( icon != null )
   {
      this.rotateLeftMenuItem= new JMenuItem(Language.translate("Rotate counterclockwise"), icon);
   }
   else
   {
      this.rotateLeftMenuItem= new JMenuItem(Language.translate("Rotate counterclockwise"));
   }

   this.rotateLeftMenuItem.addActionListener(
      new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onRotateLeft();
         }
      }
   );

   icon= ImageIconManager.getInstance().retrieveIconFromName("reset_import.png");

   if ( icon != null )
   {
      this.resetMenuItem= new JMenuItem(Language.translate("Reset"), icon);
   }
   else
   {
      this.resetMenuItem= new JMenuItem(Language.translate("Reset"));
   }

   this.resetMenuItem.addActionListener(
      new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onReset();
         }
      }
   );

   icon= ImageIconManager.getInstance().retrieveIconFromName("remove_image.png");

   if ( icon != null )
   {
      this.removeMenuItem= new JMenuItem(Language.translate("Remove"), icon);
   }
   else
   {
      this.removeMenuItem= new JMenuItem(Language.translate("Remove"));
   }

   this.removeMenuItem.addActionListener(
      new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onRemove();
         }
      }
   );

   // JPopupMenu.add(Action) builds a menu item from the action's name and icon.
   this.selectionPopupMenu.add(new OpenDocumentAction(this, this.selectionComponent));
   this.selectionPopupMenu.addSeparator();
   this.selectionPopupMenu.add(this.rotateRightMenuItem);
   this.selectionPopupMenu.add(this.rotateLeftMenuItem);
   this.selectionPopupMenu.add(this.resetMenuItem);
   this.selectionPopupMenu.addSeparator();
   this.selectionPopupMenu.add(this.removeMenuItem);
   this.selectionComponent.addMouseListener(
         new MouseAdapter()
         {
            public void mouseClicked(MouseEvent e)
            {
               if ( e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
               {
                  onRemove();
               }
            }

            public void mousePressed(MouseEvent e)
            {
               if ( e.isPopupTrigger() )
               {
                  showSelectionPopup(e.getX(), e.getY());
               }
            }

            public void mouseReleased(MouseEvent e)
            {
               if ( e.isPopupTrigger() )
               {
                  showSelectionPopup(e.getX(), e.getY());
               }
            }
         }
      );
   
   return selectionPanel;
}// buildSelectionPanel

/**
 * With nothing highlighted, or exactly one entry highlighted, the entry under the cursor becomes
 * the selection. A multiple selection is kept so Open acts on all of it. The menu appears only
 * when something ends up highlighted.
 */
private void showBrowsePopup(int x, int y)
{
   if ( ! browseSelectionNotEmpty() )
   {
      this.browseComponent.setSelectedIndex(this.browseComponent.locationToIndex(new Point(x, y)));
   }

   if ( browseSelectionNotEmpty() )
   {
      if ( browseOnlyOneSelected() )
      {
         this.browseComponent.setSelectedIndex(this.browseComponent.locationToIndex(new Point(x, y)));
      }

      this.browsePopupMenu.show(this.browseComponent, x, y);
   }
}

/**
 * Uses the same selection rule as showBrowsePopup. The rotate items are enabled only when every
 * highlighted file is rotatable. Reset is enabled when every highlighted file is commentable or
 * every one is rotatable.
 */
private void showSelectionPopup(int x, int y)
{
   if ( ! selectionNotEmpty() )
   {
      this.selectionComponent.setSelectedIndex(this.selectionComponent.locationToIndex(new Point(x, y)));
   }

   if ( selectionNotEmpty() )
   {
      if ( onlyOneSelected() )
      {
         this.selectionComponent.setSelectedIndex(this.selectionComponent.locationToIndex(new Point(x, y)));
      }

      this.rotateLeftMenuItem  .setEnabled(rotatableSelection());
      this.rotateRightMenuItem .setEnabled(rotatableSelection());
      this.resetMenuItem       .setEnabled(commentableSelection() || rotatableSelection());

      this.selectionPopupMenu.show(this.selectionComponent, x, y);
   }
}

private boolean onlyOneSelected()
{
   return this.selectionComponent.getSelectedFilesToImport().size() == 1;
}

private boolean selectionNotEmpty()
{
   return ! this.selectionComponent.getSelectedFilesToImport().isEmpty();
}

private boolean browseOnlyOneSelected()
{
   return this.browseComponent.getSelectedFilesToImport().size() == 1;
}

private boolean browseSelectionNotEmpty()
{
   return ! this.browseComponent.getSelectedFilesToImport().isEmpty();
}

/**
 * True only when the selection is non-empty and every highlighted file is commentable: three files
 * with one not commentable give false.
 */
private boolean commentableSelection()
{
   boolean           commentableSelection= selectionNotEmpty();
   List<FileToImport> selectedFilesToImport= this.selectionComponent.getSelectedFilesToImport();

   for ( FileToImport fileToImport : selectedFilesToImport )
   {
      if ( ! fileToImport.isCommentable() )
      {
         commentableSelection= false;
      }
   }

   return commentableSelection;
}

/**
 * True only when the selection is non-empty and every highlighted file is rotatable; an empty
 * selection gives false.
 */
private boolean rotatableSelection()
{
   boolean           rotatableSelection= selectionNotEmpty();
   List<FileToImport> selectedFilesToImport= this.selectionComponent.getSelectedFilesToImport();

   for ( FileToImport fileToImport : selectedFilesToImport )
   {
      if ( ! fileToImport.isRotatable() )
      {
         rotatableSelection= false;
      }
   }

   return rotatableSelection;
}

/**
 * Brings the Remove, Rotate, Reset and comment controls in line with the highlighted files of the
 * selection list.
 */
private void onSelectionchanged()
{
   this.removeButton.setEnabled(selectionNotEmpty());
   this.rotateLeftButton.setEnabled(rotatableSelection());
   this.rotateRightButton.setEnabled(rotatableSelection());
   // Editability is set before the text on purpose: clearing the field while it is read-only
   // leaves onCommentChanged from writing an empty comment into a file.
   this.commentTextField.setEditable(onlyOneSelected() && commentableSelection());
   this.commentLabel.setEnabled(onlyOneSelected() && commentableSelection());

   // The field shows the comment of the single commentable file and is cleared in every other
   // case.
   if ( onlyOneSelected() && commentableSelection() )
   {
      this.commentTextField.setText(this.selectionComponent.getSelectedFilesToImport().get(0).getComment());
   }
   else
   {
      this.commentTextField.setText("");
   }

   this.resetButton.setEnabled(selectionNotEmpty() && (commentableSelection() || rotatableSelection()));

   this.selectionComponent.repaint();
}

/**
 * Resets each highlighted file, then calls onSelectionchanged so the comment field and buttons
 * show the reset state.
 */
private void onReset()
{
   List<FileToImport> selectedFilesToImport= this.selectionComponent.getSelectedFilesToImport();

   for ( FileToImport fileToImport : selectedFilesToImport )
   {
      fileToImport.reset();
   }

   onSelectionchanged();
}

/**
 * Turns each highlighted file clockwise; only a repaint is needed because the buttons depend on
 * the selection, not on the rotation.
 */
private void onRotateRight()
{
   List<FileToImport> selectedFilesToImport= this.selectionComponent.getSelectedFilesToImport();

   for ( FileToImport fileToImport : selectedFilesToImport )
   {
      fileToImport.rotateRight();
   }

   this.selectionComponent.repaint();
}

private void onRotateLeft()
{
   List<FileToImport> selectedFilesToImport= this.selectionComponent.getSelectedFilesToImport();

   for ( FileToImport fileToImport : selectedFilesToImport )
   {
      fileToImport.rotateLeft();
   }

   this.selectionComponent.repaint();
}

/**
 * Copies the field text into the first highlighted file only while the field is editable, which
 * onSelectionchanged allows for a single commentable file.
 */
private void onCommentChanged()
{
   if ( ! this.selectionComponent.getSelectedFilesToImport().isEmpty() )
   {
      if ( this.commentTextField.isEditable() )
      {
         FileToImport selectedFile =
            this.selectionComponent.getSelectedFilesToImport().get(0);
         selectedFile.setComment(this.commentTextField.getText());
      }
   }

   this.selectionComponent.repaint();
}

/**
 * Opens a directory-only chooser at the current path, or at the home directory when the field is
 * empty; a chosen directory replaces the path and is scanned.
 */
private void onBrowse()
{
   String path= this.directoryText.getText();
   
   if (path.isEmpty())
   {
      path= System.getProperty("user.home");
   }
   
   JFileChooser fc= new JFileChooser( path );
   fc.setFileSystemView(FileSystemView.getFileSystemView());
   fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

   int returnVal= fc.showDialog(this, Language.translate("Select"));

   if ( returnVal == JFileChooser.APPROVE_OPTION )
   {
      File selectedFile= fc.getSelectedFile();
      this.directoryText.setText(selectedFile.getAbsolutePath());
      onRefresh();
   }

}

/**
 * Clears the browse list and rescans the path from the field. Files with known extensions are
 * listed first, then the others, and directories are dropped. An invalid path colours the field
 * and shows an error tip.
 */
private void onRefresh()
{
   this.browseComponent.removeAllFiles();

   String path= this.directoryText.getText();
   
   // A bare drive such as "C:" becomes "C:\" so the drive root is scanned rather than the drive's
   // current directory.
   if (path.endsWith(":"))
   {
      path= path + "\\";
      this.directoryText.setText(path);
   }
   final File directory= new File(path);

   if (directory.exists() && directory.isDirectory())
   {
      this.browseComponent.setTip(Language.translate("Refreshing")+"...");
      // Raises the cancel flag before new files are added.
      this.progressModel.setCanceled(true);
      this.directoryText.setBackground(this.colorNormal);
      ArrayList<String> fileNames= new ArrayList<String>();

      // The scan runs on the calling thread; depth is 3 with subdirectories included and 0
      // without.
      FileUtilities.searchFilesRecursively(fileNames, path, this.searchRecursively ? FILE_SEARCH_MAX_DEPTH : 0 );

      Map<Boolean, List<String>> classified= CollectionsUtils.classify(
         fileNames
         , new CollectionsUtils.KeyExtractor<Boolean, String>()
         {
            public Boolean getKey(String fileName)
            {
               return StructureManager.getInstance().isKnownExtension(fileName);
            }
         }
         );

      List<String>
         sortedFileNames= new ArrayList<String>();

      // The code treats a missing key as an empty group, so both missing means the scan found
      // nothing.
      if ( (classified.get(true) == null) && (classified.get(false) == null) )
      {
         this.browseComponent.setTip(Language.translate("This folder doesn't contain any valid image or document..."));
      }

      if ( classified.get(true) != null )
      {
         // For a scan finding "x.other" and "y.known", where only the second has a known
         // extension, the list becomes y.known then x.other.
         sortedFileNames.addAll(classified.get(true));
      }

      if ( classified.get(false) != null )
      {
         sortedFileNames.addAll(classified.get(false));
      }

      List<File>  files= new ArrayList<File>();

      for ( String sortedFileName : sortedFileNames )
      {
         File file= new File(sortedFileName);

         if ( ! file.isDirectory() )
         {
            files.add(file);
         }
      }

      addBrowseFiles(files);
   }
   else
   {
      this.directoryText.setBackground(this.colorError);
      this.browseComponent.setTip(Language.translate("The specified path is invalid..."));
   }
}

/**
 * Sets the translated label on the inherited button each time it is fetched.
 */
public JButton getCancelButton()
{
   JButton button = super.getCancelButton();

   button.setText(Language.translate("Cancel"));

   return button;
}

private void addBrowseFiles(List<File> files)
{
   this.browseComponent.addFiles(files);
}

private void addSelectionFiles(List<File> files)
{
   this.selectionComponent.addFiles(files);
}

/**
 * Copies the highlighted browse entries into the selection; the browse list keeps them.
 */
private void onAdd()
{
   List<FileToImport> selectedFilesToImport= this.browseComponent.getSelectedFilesToImport();
   this.selectionComponent.addFilesToImport(selectedFilesToImport);
}

/**
 * Removes each highlighted entry from the selection list, one call per file.
 */
private void onRemove()
{
   List<FileToImport> selectedFilesToImport= this.selectionComponent.getSelectedFilesToImport();

   for ( FileToImport fileToImport : selectedFilesToImport )
   {
      this.selectionComponent.removeFileToImport(fileToImport);
   }
}

/**
 * Passes the highlighted files of the given list to FilesImport with the first flag false, the
 * only difference from the import in validateInput; errors are logged.
 */
private void onOpen(ImportPreviewComponent comp)
{
   List<FileToImport> selectedFilesToImport= comp.getSelectedFilesToImport();

   if ( ! selectedFilesToImport.isEmpty() )
   {
      FilesImport imp = new FilesImport();
      imp.setCallerGuiBounds(this.getBounds());
      imp.setDicomListener(new DicomImageLoader()
      {

         public void refreshSlice(int sliceIndex) {}

         public void slicePercentageChanged(int percentage) {}

         public void framePercentageChanged(int percentage) {}

         public Frame getFrame()
         {
            return FileImportDialog.this;
         }

      } );
      try
      {
         imp.handleFilesToImport(selectedFilesToImport, false, true);
      }
      catch ( Exception e )
      {
         System_Out_Display.addSaveError(e);
      }
   }
}

/**
 * Sorts the caller's list in place by file name, then replaces the whole selection with it.
 */
public void setSelectedFiles(List<File> filesToImport)
{
   Collections.sort(filesToImport, NameFileComparator.NAME_COMPARATOR);
   this.selectionComponent.removeAllFiles();
   addSelectionFiles(filesToImport);
}

/**
 * Changes the patient context used by the title and by validateInput, and updates the title at
 * once.
 */
public void setBrowserObject(BrowserTableObject obj)
{
   this.selectedBrowserObject= obj;
   updateTitle();
}

/**
 * Returns every file in the selection list, not only the highlighted ones.
 */
private List<FileToImport> getSelectedFilesToImport()
{
   return this.selectionComponent.getFilesToImport();
}

/**
 * Bound to F5 on both lists and to Enter and F5 in the path field; all of them run onRefresh.
 */
private class FileImportRefreshAction extends AbstractAction
{
   public FileImportRefreshAction()
   {
      super("");
   }

   public void actionPerformed(ActionEvent e)
   {
      onRefresh();
   }
}


/**
 * Static so it can be shared by both popups; it holds the dialog and the list whose highlighted
 * files it opens.
 */
private static class OpenDocumentAction extends AbstractAction
{
   private final FileImportDialog dialog;
   private final ImportPreviewComponent comp;
   
   public OpenDocumentAction(FileImportDialog dialog, ImportPreviewComponent comp)
   {
      super(Language.translate("Open"));
      this.dialog= dialog;
      this.comp= comp;
      
      ImageIcon icon= ImageIconManager.getInstance().retrieveIconFromName("magnifier.gif");
      // The magnifier icon is scaled to 24 x 24 pixels for menu use.
      icon= new ImageIcon( icon.getImage().getScaledInstance(24, 24,Image.SCALE_FAST));

      if ( icon != null )
      {
         putValue(AbstractAction.SMALL_ICON, icon);
      }

      setEnabled(true);
   }

   
   public void actionPerformed(ActionEvent e)
   {
      dialog.onOpen(comp);
   }// actionPerformed
}// class OpenDocumentAction

/**
 * Only acts when the flag changes; it then updates the checkbox and rescans, so
 * subDirectoriesButton must already exist.
 */
private void setSearchRecursively(boolean searchRecursively)
{
   if (searchRecursively != this.searchRecursively)
   {
      this.searchRecursively= searchRecursively;
      this.subDirectoriesButton.setSelected(searchRecursively);
      onRefresh();
   }
   
}

/**
 * Replaces the path and rescans; directoryText exists only after the first showing.
 */
public void setPath(String path)
{
   this.directoryText.setText(path);
   onRefresh();
}

/**
 * Read by validateInput and passed to FilesImport ahead of any patient-based worklist.
 */
public void setWorklistFileName(String worklistFileName)
{
   this.worklistFileName= worklistFileName;
}

@Override
public void dispose()
{
   // Saves the bounds under the application name before disposing; pack restores them.
   AbstractFrame.saveBoundsInpreferences(this, getClass(), thisLorratecApplication.getProperties("lorratecName"));
   
   super.dispose();
}

}// FileImportDialog
