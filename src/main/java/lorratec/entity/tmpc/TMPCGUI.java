/*
 * Swing main window that lists patients with their exams and media, and the content of publishing
 * queues, and lets the user publish, suspend, delete, move to the top or create media.
 * performSearch and refresh hand a request to a TMPCWorkingThread. The package-level methods
 * newListOfElementIDs, newListOfMedias, newElements, newMediaProgressStatus and the message
 * methods then take in the results. They fill the static headersHash, the medias map and the
 * element-to-media index that the three table models and the media tree read. Selecting patients
 * filters the exams table and redraws the tree through updateDisplayAccordingToPatients and
 * displayMedias. Menu and button handlers check what each medium allows, ask for confirmation,
 * send the command through the working thread, then update local state and redraw; that thread is
 * created only in setVisible(true).
 */
package lorratec.entity.tmpc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.StringUtils;

import lorratec.awt.AbstractFrame;
import lorratec.awt.ImageIconManager;
import lorratec.awt.MediaStateOptionPanel;
import lorratec.awt.OptionsPanel;
import lorratec.awt.ScreenUtilities;
import lorratec.awt.SimpleHtmlViewer;
import lorratec.awt.TableQuickSearchPanel;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.actions.ActionList;
import lorratec.awt.search.SearchGUI;
import lorratec.db.Correspondancies;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.TmRequest;
import lorratec.db.basicElHeader;
import lorratec.entity.BasicEntity;
import lorratec.entity.LookAndFeelManager;
import lorratec.entity.tmp.Media;
import lorratec.entity.tmp.MediaAuditInfo;
import lorratec.entity.tmp.MediaInCreationInfo;
import lorratec.entity.tmp.MediaItem;
import lorratec.entity.tmp.TMPToolErrorMessage;
import lorratec.entity.tmr.BrowserTableModelHash;
import lorratec.entity.tmr.StartVncAction;
import lorratec.entity.tmr.LorratecBrowserAbstractTableModel;
import lorratec.entity.tmr.gui.enums.BrowserTab;
import lorratec.generic.SearchCriteriaDefinition;
import lorratec.generic.SearchEngine;
import lorratec.generic.SearchModel;
import lorratec.generic.SearchModelProperties;
import lorratec.generic.SearchPreset;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MailboxDisplayer;
import lorratec.util.Controler;
import lorratec.util.FileTemplate;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;

/**
 * As Controler it answers state queries and element lookups by ID; as SearchEngine it receives the
 * searches started from its own search GUI in performSearch.
 */
public class TMPCGUI extends JFrame implements Controler, SearchEngine
{
 /**
  * Point size given, through fontSize, to the header font of the patients, exams and queues
  * tables; the font name and style are kept.
  */
 private static int DEFAULT_FONT_SIZE=12;
 /**
  * Item-count threshold used when the expandMediaTree property is yes: media with fewer items than
  * this are shown expanded in the tree.
  */
 private static int DEFAULT_EXPAND_MEDIA_TREE_THRESHOLD=10;
 /**
  * Index of the Queues tab, the second tab added in the constructor; the Patients tab is compared
  * through BrowserTab.PATIENTS instead.
  */
 private static int TAB_QUEUES=1;

 /**
  * Only store behind the Controler state: setState writes it and getState returns it whatever
  * keyword is passed.
  */
 private int controlerState=2;
 private String iconsPath=null;
 /**
  * Alias of this, set in the constructor before basicGraphicalConstructor runs, so the builders
  * and the dialogs can use it as their parent.
  */
 private TMPCGUI me=null;
 private String applicationBasicTitle=null;
 /**
  * Every header received by newElements is appended here, and the exams table model is initialised
  * with this same vector.
  */
 private Vector headers=new Vector(); // TODO: do we really need this vector ? same thing with its creation
 /**
  * Static and public, so it is shared by every instance and reachable from other classes: element
  * ID to basicElHeader, filled by newElements and handed to the patients and queues models. Its
  * keys decide which IDs newListOfElementIDs still has to fetch.
  */
 public static Hashtable headersHash=new Hashtable();
 /**
  * Rebuilt from scratch on each newListOfMedias call; printMedia(int) and addExamsToMedia look
  * media up here by their integer id.
  */
 private Map medias=new Hashtable(); // mediaInteger -> Media
 /**
  * A medium is appended once per item, so it appears in the list of each of its elements and twice
  * if two items share an element ID; readers of these lists deduplicate by getMediaI.
  */
 private Hashtable mediasElementsHash=new Hashtable(); // elementID -> Vector of Medias
 /**
  * Stays null until setVisible(true) builds it, so refresh and every media command need the frame
  * to have been shown first.
  */
 private TMPCWorkingThread workingThread=null;     // must be created after tableModels and after medias
 private TableModelPatients tableModelPatients=null;
 private TableModelExams tableModelExams=null;
 private TableModelQueues tableModelQueues=null;
 /**
  * Copy of the elements last passed to displayMedias with a non-null list; a call with null
  * redraws from this saved list.
  */
 private Vector elementsOfLastMediaDisplay=new Vector();
 /**
  * Exclusive flag saved together with elementsOfLastMediaDisplay and reused when displayMedias is
  * called with null elements.
  */
 private boolean lastMediaDisplayExclusive=false;
 private DefaultTreeModel treeModelMedias=null;
 private DefaultMutableTreeNode mediasRootNode=null;
 /**
  * Last map received by newMediaProgressStatus; handed to the queues model before it refills, and
  * null until the first one arrives.
  */
 private Map mediaProgressSubStatus=null;
 private SearchModel searchModel=null;
 /**
  * Width of mainSplit at the last resize handled by MyComponentAdapter; -1 means none handled yet,
  * which selects the default divider path.
  */
 private int mainSplitlastWidth=-1;
 /**
  * True until the first batch of elements is shown in the Patients tab, where the frame is widened
  * by one pixel exactly once.
  */
 private boolean firstRefresh=true;
 /**
  * Divider positions read from the splittersPosition property; both stay -1 when it is missing or
  * cannot be parsed.
  */
 private int mainSplitDefaultDivider=-1;
 private int detailsSplitDefaultDivider=-1;

 /**
  * Index in queueSelector of the queue to show, the same index given to
  * tableModelQueues.setSelectedQueue. It is -1 while setExportMedia fills the combo, which makes
  * MyItemListener ignore the item events that filling fires.
  */
 private int queueToBeDisplayed=-1;
 private boolean managesReferrings=false;
 /**
  * Last request given to performSearch; refresh reuses it, so F5 and the actions that end with a
  * refresh repeat the user's last search instead of the default one.
  */
 private TmRequest lastRequest=null;
 /**
  * Tab index last handled by MyTabbedPaneChangeListener; starting at -1 makes the first change
  * event always handled.
  */
 private int lastTabSelected=-1;
 private int fontSize=DEFAULT_FONT_SIZE;
 private int expandMediaTreeThreshold=-1; // -1 => do not expand

 // Listeners
 private MyComponentAdapter myPanelAdapter=new MyComponentAdapter();
 private MyMenuActionListener myMenuActionListener=new MyMenuActionListener();
 private MyButtonActionListener myButtonActionListener=new MyButtonActionListener();
 private MyItemListener myComboListener=new MyItemListener();
 private MyMouseListener myMouseListener=new MyMouseListener();

 /**
  * Created on first use by manageReferrings and kept, so later openings show the same window.
  */
 private ReferringsManager manageReferringsWindow=null;

 // Information Panel (Bottom of the window)
 private JPanel infoPanel=new JPanel();
 private JTextArea errorArea=null;
 private JLabel infoOnInfoPanel=new JLabel("",JLabel.RIGHT);
 /**
  * progressBar sits in the Patients button row and progressBarQ in the Queues button row;
  * setProgress writes the same text and value to both, so whichever tab is visible shows the
  * progress.
  */
 private JProgressBar progressBar=null;
 private JProgressBar progressBarQ=null;

 // Search panel
 private SearchGUI searchGui=null;

 //main variables for the tabs
 private JPanel mainPanel=new JPanel();
 private JSplitPane mainSplit=null;
 private JTabbedPane tabbedPane=new JTabbedPane();
 private JPanel firstPane=new JPanel();
 // Patients panel
 private JPanel patientsPanel=new JPanel();
 private JScrollPane scrollPatients=null;
 private JTable patientsTable=null;
 private JPanel detailsPanel=new JPanel();
 private JSplitPane detailsSplit=null;
 private JPanel examsPanel=new JPanel();
 JLabel examsPanelLabel=null;
 private JTable examsTable=null;
 private JScrollPane scrollExams=null;
 private JPanel mediasPanel=new JPanel();
 JLabel mediasPanelLabel=null;
 private JTree mediasTree=null;
 private JScrollPane scrollMedias=null;
 private JPanel patientsButtonsPanel=new JPanel();
 JButton mergePatientsButton=null;
 private JButton printPatientsButton=null;
 private JButton refreshButton=null;
 private JButton examsToMediasButton=null;
 private JButton deleteMediaButton=null;
 private JButton printMediaButton=null;
 private JButton editMediaButton=null;
 private JButton newMediaButton=null;
 private JButton suspendMediaButton=null;
 // Queues panel
 private JPanel queuesPanel=new JPanel();
 private JScrollPane scrollQueues=null;
 private JTable queuesTable=null;
 private JPanel queueSelectorPanel=new JPanel();
 private JLabel queueSelectorLabel=null;
 private JComboBox queueSelector=null;
 /**
  * One renderer instance handed to tableModelQueues; it draws the sort icons from the sort status
  * of the table it is rendering.
  */
 private MyTableHeaderRenderer queueTableHeaderRenderer=new MyTableHeaderRenderer();
 private JPanel queuesButtonsPanel=new JPanel();
 private JButton deleteMediaButton2=null;
 private JButton printMediaButton2=null;
 private JButton suspendMediaButton2=null;
 /**
  * Created only when allowChangePriority is true; otherwise it stays null, and
  * MyButtonActionListener can then never match an event source to it.
  */
 private JButton moveToTopButton=null;

 // Menu
 private JMenuBar JMenuBar1 = new JMenuBar();
 private JMenu mnuFirst = new JMenu();
 private JMenu mnuPatients = new JMenu();
 private JMenu mnuMedia = new JMenu();
 private JMenu mnuDoctors = new JMenu();
 private JMenuItem mnuFirstSaveConfig = new JMenuItem();
 private JMenuItem mnuFirstRefresh=new JMenuItem();
 private JMenuItem mnuFirstExit = new JMenuItem();
 private JMenuItem mnuPatientsPrint=new JMenuItem();
 private JMenuItem mnuPatientsMerge=new JMenuItem();
 private JMenuItem mnuMediaDelete = new JMenuItem();
 private JMenuItem mnuMediaDeleteItem = new JMenuItem();
 private JMenuItem mnuMediaPrint = new JMenuItem();
 private JMenuItem mnuMediaEdit = new JMenuItem();
 private JMenuItem mnuMediaNew=new JMenuItem();
 private JMenuItem mnuMediaSuspend = new JMenuItem();
 private JMenuItem mnuMediaAddExams = new JMenuItem();
 private JMenuItem mnuDoctorsManage=new JMenuItem();


 /**
  * Quick-search bars shown under the patients and queues tables; each is bound to its table in the
  * matching panel builder.
  */
 private TableQuickSearchPanel patientsSearchPanel;
 private TableQuickSearchPanel queuesSearchPanel;
 
 /**
  * Fires a SearchPerformedEvent after each search that performSearch hands to the working thread;
  * exposed through getEventProducer.
  */
 private DefaultEventProducer eventProducer = new DefaultEventProducer();	

 /**
  * Property parsing comes first because menuConstructor reads managesReferrings and displayMedias
  * reads the expand threshold; the table models come next because the panel builders wrap them in
  * JTables.
  */
 public TMPCGUI()
 {
  // is the Manage referring enabled ...
  try
  {
   // Any error reading the property, such as a missing value making trim fail, is logged and
   // leaves managesReferrings false, which keeps the Doctors menu out of the menu bar.
   if ("yes".equals(thisLorratecApplication.getProperties("manageReferrings").trim().toLowerCase()))
   {
    managesReferrings=true;
   }
  }
  catch(Throwable t)
  {
   System_Out_Display.addSaveError(t,"Incorrect 'manageReferrings' configuration variable value ["+thisLorratecApplication.getProperties("manageReferrings")+"]");
  }
  // do we need to expand the media tree ?
  try
  {
   // Accepts yes (threshold 10), no (-1, nothing expanded) or a number: 25 expands media with
   // fewer than 25 items, while abc throws, is logged, and the threshold keeps its initial -1.
   if ("yes".equals(thisLorratecApplication.getProperties("expandMediaTree").trim().toLowerCase()))
    expandMediaTreeThreshold=DEFAULT_EXPAND_MEDIA_TREE_THRESHOLD;
   else if ("no".equals(thisLorratecApplication.getProperties("expandMediaTree").trim().toLowerCase()))
    expandMediaTreeThreshold=-1;
   else
    expandMediaTreeThreshold=Integer.valueOf(thisLorratecApplication.getProperties("expandMediaTree")).intValue();
  }
  catch(Throwable t)
  {
   System_Out_Display.addSaveError(t,"Incorrect 'expandMediaTree' configuration variable value ["+thisLorratecApplication.getProperties("expandMediaTree")+"]");
  }

  me=this;

  thisLorratecApplication.setReferenceFrame(this);

  setCursor(Frame.WAIT_CURSOR);

  // The models are created and given their shared tables before basicGraphicalConstructor, whose
  // panel builders attach a JTable to each of them and register that table with the model.
  tableModelPatients=new TableModelPatients();
  tableModelPatients.setHeadersHash(headersHash);
  tableModelPatients.setMediasElementsHashtable(mediasElementsHash);
  tableModelPatients.initFromConfigFile();
  tableModelExams=new TableModelExams();
  tableModelExams.init(headers);
  TreeItemMedia.initFromConfigFile();
  TreeItemMediaItem.initFromConfigFile();
  tableModelQueues=new TableModelQueues();
  tableModelQueues.setHeadersHashtable(headersHash);
  tableModelQueues.setMediasHashtable(medias);
  tableModelQueues.setMediasElementsHashtable(mediasElementsHash);
  tableModelQueues.setMyTableHeaderRenderer(queueTableHeaderRenderer);
  tableModelQueues.initFromConfigFile();

  // Builds the whole window; it sets iconsPath, the bounds, the splitter defaults and the search
  // model, so it must run before the tabs, menus and anything that uses searchModel.
  basicGraphicalConstructor();

  // Tab order fixes the indexes: Patients is 0 and Queues is 1, the value TAB_QUEUES holds.
  tabbedPane.addComponentListener(myPanelAdapter);
  tabbedPane.addTab(Language.translate("Patients"),null,firstPane,Language.translate("List of all the patients, their exams and media"));
  tabbedPane.addTab(Language.translate("Queues"),null,queuesPanel,Language.translate("Content of all queues (CD, printer ...)"));
  // Registered after both tabs are added, so the selection of the first tab made while adding it
  // does not reach this listener.
  tabbedPane.addChangeListener(new MyTabbedPaneChangeListener());

  // menuConstructor reads managesReferrings, so the property parsing above must already have run.
  menuConstructor();
  buttonConstructor();

  this.setCursor(Cursor.DEFAULT_CURSOR);
 }

 /**
  * Runs the full default construction first, then replaces the basic title that
  * basicGraphicalConstructor set.
  */
 public TMPCGUI(String title)
 {
  this();
  this.setTitle(title);
 }

 /**
  * Showing the frame builds a new TMPCWorkingThread and starts the first refresh; hiding it, as
  * basicGraphicalConstructor and closeApplication do, builds nothing. Each call with true creates
  * another thread object.
  */
 public void setVisible(boolean b)
 {
  super.setVisible(b);
  if (b)
  {
   // The thread is given this frame, so it is created only once every table, the tree and the
   // search model exist.
   workingThread=new TMPCWorkingThread(this);
   refresh();
  }
 }

 /**
  * Any Throwable raised while queuing or running the Runnable is logged and not passed to the
  * caller; the three message methods route their error-area updates through here.
  */
 void updateGUI(Runnable method)
 {
  if (SwingUtilities.isEventDispatchThread())
  {
   try
   {
    SwingUtilities.invokeLater(method);
   }
   catch(Throwable e)
   {
    System_Out_Display.addSaveError(e,"TMPCGUI.updateGUI: impossible to update the GUI");
   }
  }
  else
  {
   try
   {
    method.run();
   }
   catch(Throwable e)
   {
    System_Out_Display.addSaveError(e,"TMPCGUI.updateGUI: impossible to update directly the GUI");
   }
  }
 }

 /**
  * Order matters here: iconsPath before any button, buildInfoPanel before the two button rows that
  * add its progress bars, the splitter property before buildDetailsPanel, and the search model
  * last.
  */
 private void basicGraphicalConstructor()
 {
  // Closing the window goes through doLocalExit, which asks for confirmation; DO_NOTHING_ON_CLOSE
  // keeps Swing from hiding or disposing the frame when the user cancels.
  me.addWindowListener(
   new WindowAdapter()
   {
    public void windowClosing(WindowEvent e) { doLocalExit();}
   }
   );
  me.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

  setCursor(Frame.WAIT_CURSOR);
  // Icon file names used by the button builders are appended to this path, so it has to be set
  // before any button is built.
  iconsPath=thisLorratecApplication.getProperties("localIconsPath")+File.separator;
  applicationBasicTitle=Language.translate("TMPC - TM-Publisher Controller");
  setTitle(applicationBasicTitle);

  int[] bounds=null;
  try
  {
   // applicationBounds is read as x,y,width,height, the format saveConfiguration writes:
   // 10,20,1024,768 places a 1024 by 768 window at (10,20). A parse exception is logged and the
   // defaults below are used.
   bounds=LorratecBrowserAbstractTableModel.getIntArrayFromList(thisLorratecApplication.getProperties("applicationBounds"),",");
  }
  catch(Exception e)
  {
   System_Out_Display.addSaveError("TMPCGUI.basicGraphicalConstructor: loading \"applicationBounds\" property: "+e.toString());
  }
  if (bounds==null)
  {
   // Default bounds: 800x570 at the top-left corner of the browser screen
   ScreenUtilities.getOneScreenSize();
   int numberOfScreen=ScreenUtilities.getBrowserScreenNumber();
   Point st=ScreenUtilities.getScreenLeftCorner(numberOfScreen);
   bounds=new int[4];
   bounds[0]=st.x;
   bounds[1]=st.y;
   bounds[2]=800;
   bounds[3]=570;
  }
  setBounds(bounds[0],bounds[1],bounds[2],bounds[3]);
  // Goes through the overridden setVisible; with false no working thread is created yet.
  setVisible(false);

  // splitters
  try
  {
   // splittersPosition is read as main,details, for example 440,300; on any failure both dividers
   // keep -1.
   int[] splittersDivider = LorratecBrowserAbstractTableModel.getIntArrayFromList(thisLorratecApplication.getProperties("splittersPosition"),",");
   mainSplitDefaultDivider=splittersDivider[0];
   detailsSplitDefaultDivider=splittersDivider[1];
  }
  catch(Throwable e)
  {
   System_Out_Display.addSaveError("TMPCGUI.basicGraphicalConstructor: loading \"splittersPosition\" property: "+e.toString());
  }

  // The content pane uses BorderLayout by default: mainPanel in the centre, and buildInfoPanel
  // adds infoPanel to the south.
  getContentPane().add("Center",mainPanel);

  // buildInfoPanel creates progressBar and progressBarQ, which buildButtonsOfFirstPanel and
  // buildQueuesPanel add to their rows, so it has to run first.
  buildInfoPanel();
  AbstractFrame.setFrameIcon(this);

  firstPane.setLayout(new BorderLayout());
  buildPatientsPanel();
  // buildDetailsPanel reads detailsSplitDefaultDivider, so it runs after the splitters property
  // has been parsed.
  buildDetailsPanel();
  buildButtonsOfFirstPanel();
  mainSplit=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,patientsPanel,detailsPanel);
  mainSplit.setOneTouchExpandable(false);
  // Initial value only; the first resize handled by MyComponentAdapter replaces it with the saved
  // or proportional divider.
  mainSplit.setDividerLocation(440);
  mainSplit.addComponentListener(myPanelAdapter);
  mainSplit.requestFocus();
  firstPane.add("Center",mainSplit);
  firstPane.add("South",patientsButtonsPanel);

  buildQueuesPanel();

  // The search model receives this frame as its SearchEngine, so searches started from the search
  // GUI come back to performSearch.
  searchModel=new TmpcSearchModel(this);
  searchModel.fillFromProperties();

  searchGui=new SearchGUI(searchModel);
  searchGui.addSearchOption(new MediaStateOptionPanel());
  searchModel.setSearchGUI(searchGui);
  searchGui.build(false,false);

  // Two-row grid: row 0 holds the search GUI with a very small vertical weight and row 1 the tabs
  // with full weight, so extra height goes almost entirely to the tabs.
  GridBagLayout mainGbl=new GridBagLayout();
  mainPanel.setLayout(mainGbl);
  GridBagConstraints gbc=new GridBagConstraints();
  gbc.gridheight=1; gbc.gridwidth=1;
  gbc.gridx=0; gbc.gridy=0;
  gbc.weighty=0.01;
  gbc.anchor=GridBagConstraints.CENTER;
  gbc.fill=GridBagConstraints.BOTH;
  gbc.insets=new Insets(0,2,3,2);
  mainGbl.setConstraints(searchGui,gbc);
  mainPanel.add(searchGui);
  
  GridBagConstraints gbc1=new GridBagConstraints();
  gbc1.gridheight=1; gbc1.gridwidth=1;
  gbc1.gridx=0; gbc1.gridy=1;
  gbc1.weighty=1.0;
  gbc1.weightx=1;

  gbc1.fill=GridBagConstraints.BOTH;
  mainGbl.setConstraints(tabbedPane,gbc1);
  mainPanel.add(tabbedPane);
 }

 /**
  * Builds the south panel: the message area on the first row and the info label on the second; the
  * two progress bars are only created here.
  */
 private void buildInfoPanel()
 {
  infoPanel.setMinimumSize(new Dimension(150,30));
  GridBagLayout gbl=new GridBagLayout();
  infoPanel.setLayout(gbl);
    
  // Shared by error messages in red and info messages in black; it is non-editable, transparent
  // and wraps lines so that it reads like a multi-line label.
  errorArea=new JTextArea();
  errorArea.setLineWrap(true);
  errorArea.setOpaque(false);
  errorArea.setEditable(false);
  errorArea.setForeground(Color.red);
  Font font=UIManager.getFont("Label.font");
  // Bold variant of the look-and-feel label font, at the same size.
  errorArea.setFont(new Font(font.getName(),Font.BOLD,font.getSize()));
  
  GridBagConstraints c=new GridBagConstraints();
  c.gridheight=1;
  c.gridwidth=3;
  c.gridx=0;
  c.gridy=0;
  c.fill=GridBagConstraints.NONE;
  c.weightx=1.0; c.weighty=1.0;
  c.fill=GridBagConstraints.HORIZONTAL;
  c.anchor=GridBagConstraints.WEST;
  gbl.setConstraints(errorArea,c);
  infoPanel.add(errorArea);
  
  c=new GridBagConstraints();
  c.gridheight=1;
  c.gridwidth=2;
  c.gridx=0;
  c.gridy=1;
  c.fill=GridBagConstraints.NONE;
  c.weightx=1.0;
  c.anchor=GridBagConstraints.WEST;
  infoOnInfoPanel.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
  infoOnInfoPanel.setHorizontalAlignment(SwingConstants.RIGHT);
  infoOnInfoPanel.setHorizontalTextPosition(SwingConstants.RIGHT);
  gbl.setConstraints(infoOnInfoPanel,c);
  infoPanel.add(infoOnInfoPanel);
  infoOnInfoPanel.setFont(new Font(font.getFamily(),Font.PLAIN,font.getSize()));
  infoOnInfoPanel.setMinimumSize(new Dimension(150,30));
  
  // Both bars run from 0 to 100 with painted text; setProgress always updates them together.
  progressBar=new JProgressBar(0,0,100);
  progressBar.setStringPainted(true);
  progressBar.setMinimumSize(new Dimension(150,10));
  progressBar.setMaximumSize(new Dimension(150,10));
  progressBarQ=new JProgressBar(0,0,100);
  progressBarQ.setStringPainted(true);
  progressBarQ.setMinimumSize(new Dimension(150,10));
  progressBarQ.setMaximumSize(new Dimension(150,10));

  getContentPane().add("South",infoPanel);
 }

 /**
  * Patients table on top of its quick-search bar; its selection drives the exams table and the
  * media tree.
  */
 private void buildPatientsPanel()
 {
  Font theFont=null;
  patientsPanel.setLayout(new BorderLayout(0,5));
  patientsPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
  patientsPanel.setMinimumSize(new Dimension(200,200));
  patientsTable=new JTable(tableModelPatients);
  patientsTable.addComponentListener(myPanelAdapter);
  tableModelPatients.setDisplayingTable(patientsTable);
  tableModelPatients.addTableModelListener(patientsTable);
  // Mouse handling on the column header is delegated to the model.
  tableModelPatients.addMouseListenerToHeaderInTable();
  patientsTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
  // Each completed selection change recomputes the exams filter and the media tree through
  // updateDisplayAccordingToPatients.
  patientsTable.getSelectionModel().addListSelectionListener(new myPatientsTableSelectionListener());
  // Column reordering is off, so view column positions stay equal to model positions.
  patientsTable.getTableHeader().setReorderingAllowed(false);
  theFont=patientsTable.getTableHeader().getFont();
  // Only the size changes to fontSize; the header keeps its font name and style.
  patientsTable.getTableHeader().setFont(new Font(theFont.getName(),theFont.getStyle(),fontSize));
  scrollPatients=new JScrollPane(patientsTable);
  scrollPatients.addComponentListener(myPanelAdapter);

  patientsSearchPanel=new TableQuickSearchPanel();
  patientsSearchPanel.setClosable(false);
  patientsSearchPanel.addTable(patientsTable); 

  JPanel patientsTableAndSearch=new JPanel();
  patientsTableAndSearch.setLayout(new BorderLayout());
  patientsTableAndSearch.add(scrollPatients,BorderLayout.CENTER);
  patientsTableAndSearch.add(patientsSearchPanel,BorderLayout.SOUTH);
  patientsPanel.add("Center",patientsTableAndSearch);
 }

 /**
  * Buttons of the Patients tab; all report to myButtonActionListener through buildMediaButton.
  */
 private void buildButtonsOfFirstPanel()
 {
  // GridLayout(1,0) puts every button and the progress panel in a single row of equal-width cells.
  patientsButtonsPanel.setLayout(new GridLayout(1,0,10,10));

  printMediaButton=new JButton(Language.translate("Publish"),ImageIconManager.getInstance().retrieveIcon(iconsPath+"CD.gif"));
  buildMediaButton(printMediaButton,Language.translate("Publish this medium"));
  patientsButtonsPanel.add(printMediaButton);
  
  deleteMediaButton=new JButton(Language.translate("Delete"),ImageIconManager.getInstance().retrieveIcon(iconsPath+ "deletedoc_32.png"));
  buildMediaButton(deleteMediaButton,Language.translate("Delete the medium from the TM-Publisher or the exam from the medium"));
  patientsButtonsPanel.add(deleteMediaButton);
  
  suspendMediaButton=new JButton(Language.translate("Suspend"),ImageIconManager.getInstance().retrieveIcon(iconsPath+"suspend.gif"));
  buildMediaButton(suspendMediaButton, Language.translate("Suspend this medium. Manual publish will release it."));
  patientsButtonsPanel.add(suspendMediaButton);
  
  editMediaButton = new JButton(Language.translate("Edit"),ImageIconManager.getInstance().retrieveIcon(iconsPath+"document-remote_16.png")); //Temporary icon but edit not implemented

  examsToMediasButton=new JButton(Language.translate("Add to medium"),ImageIconManager.getInstance().retrieveIcon(iconsPath+"arrowB.gif"));
  buildMediaButton(examsToMediasButton, Language.translate("Add the selected exams to the selected medium"));
  patientsButtonsPanel.add(examsToMediasButton);

  newMediaButton=new JButton(Language.translate("New medium"),ImageIconManager.getInstance().retrieveIcon(iconsPath+"publish_32.png"));
  buildMediaButton(newMediaButton, Language.translate("Create a new medium from this data"));
  patientsButtonsPanel.add(newMediaButton);

  // In a one-column grid the rigid area takes the upper cell, so the bar sits in the lower half of
  // its slot.
  JPanel progressBarPanel=new JPanel(new GridLayout(0,1,0,0));
  progressBarPanel.add(Box.createRigidArea(new Dimension(50,8)));
  progressBarPanel.add(progressBar);
  patientsButtonsPanel.add(progressBarPanel);
 }

 /**
  * Queues tab: queue selector on top, table with quick search in the centre, action buttons and
  * progressBarQ at the bottom.
  */
 private void buildQueuesPanel()
 {
  Font theFont=null;
  queuesPanel.setLayout(new BorderLayout(0,5));
  queuesPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
  queuesPanel.setMinimumSize(new Dimension(200,200));
  queueSelectorPanel=new JPanel(new FlowLayout(FlowLayout.LEFT,10,0));
  queueSelectorLabel=new JLabel(Language.translate("Queue(s)")+" :");
  queueSelectorPanel.add(queueSelectorLabel);
  queueSelector=new JComboBox();
  // Item events change the displayed queue only once setExportMedia has set queueToBeDisplayed.
  queueSelector.addItemListener(myComboListener);
  queueSelectorPanel.add(queueSelector);
  queuesPanel.add("North",queueSelectorPanel);

  queuesTable=new JTable(tableModelQueues);
  queuesTable.addComponentListener(myPanelAdapter);
  tableModelQueues.setDisplayingTable(queuesTable);
  tableModelQueues.addTableModelListener(queuesTable);
  tableModelQueues.addMouseListenerToHeaderInTable();
  queuesTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
  queuesTable.getSelectionModel().addListSelectionListener(new myQueuesTableSelectionListener());
  queuesTable.getTableHeader().setReorderingAllowed(false);
  theFont=queuesTable.getTableHeader().getFont();
  queuesTable.getTableHeader().setFont(new Font(theFont.getName(),theFont.getStyle(),fontSize));
  // Mouse presses open the medium report (right button) or jump to the medium's patients (double
  // click).
  queuesTable.addMouseListener(myMouseListener);
  scrollQueues=new JScrollPane(queuesTable);
  scrollQueues.addComponentListener(myPanelAdapter);
  
  queuesSearchPanel=new TableQuickSearchPanel();
  queuesSearchPanel.setClosable(false);
  queuesSearchPanel.addTable(queuesTable); 
 

  JPanel queuesTableAndSearch=new JPanel();
  queuesTableAndSearch.setLayout(new BorderLayout());
  queuesTableAndSearch.add(scrollQueues,BorderLayout.CENTER);
  queuesTableAndSearch.add(queuesSearchPanel,BorderLayout.SOUTH);  
  queuesPanel.add("Center",queuesTableAndSearch);

  queuesButtonsPanel.setLayout(new GridLayout(1,0,10,0));
  deleteMediaButton2=new JButton(Language.translate("Delete"),ImageIconManager.getInstance().retrieveIcon(iconsPath+ "deletedoc_32.png"));
  buildMediaButton(deleteMediaButton2, Language.translate("Delete the medium from the TM-Publisher"));
  queuesButtonsPanel.add(deleteMediaButton2);
  
  printMediaButton2=new JButton(Language.translate("Publish"),ImageIconManager.getInstance().retrieveIcon(iconsPath+"CD.gif"));
  buildMediaButton(printMediaButton2, Language.translate("Publish this medium"));
  queuesButtonsPanel.add(printMediaButton2);

  suspendMediaButton2= new JButton(Language.translate("Suspend"),ImageIconManager.getInstance().retrieveIcon(iconsPath+"suspend.gif"));
  buildMediaButton(suspendMediaButton2, Language.translate("Suspend this medium. Manual publish will release it."));
  queuesButtonsPanel.add(suspendMediaButton2);
  
  // allowChangePriority defaults to true when the property is absent, so the First button is shown
  // unless it is turned off.
  if(thisLorratecApplication.getBooleanProperty("allowChangePriority", true))
  {
    moveToTopButton= new JButton(Language.translate("First"),ImageIconManager.getInstance().retrieveIcon(iconsPath+"moveToTop.gif"));
    buildMediaButton(moveToTopButton, Language.translate("Move this medium to the first position of the queue."));
    queuesButtonsPanel.add(moveToTopButton);
  }

  JPanel progressBarPanel=new JPanel(new GridLayout(0,1,0,0));
  progressBarPanel.add(Box.createRigidArea(new Dimension(50,8)));
  progressBarPanel.add(progressBarQ);
  queuesButtonsPanel.add(progressBarPanel);
  queuesPanel.add("South",queuesButtonsPanel);
 }

 /**
  * Exams on top and the media tree below, in a vertical split.
  */
 private void buildDetailsPanel()
 {
  detailsPanel.setLayout(new BorderLayout());
  buildExamsPanel();
  buildMediasPanel();
  detailsSplit=new JSplitPane(JSplitPane.VERTICAL_SPLIT,examsPanel,mediasPanel);
  detailsSplit.setOneTouchExpandable(false);
  // With -1, from a missing or unreadable splittersPosition, JSplitPane places the divider from
  // the preferred sizes of its components.
  detailsSplit.setDividerLocation(detailsSplitDefaultDivider);
  detailsSplit.addComponentListener(myPanelAdapter);
  detailsPanel.add("Center",detailsSplit);
 }

 private void buildExamsPanel()
 {
  Font theFont=null;
  examsPanel.setLayout(new BorderLayout(0,5));
  examsPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
  examsPanel.setMinimumSize(new Dimension(200,150));
  examsTable=new JTable(tableModelExams);
  examsTable.addComponentListener(myPanelAdapter);
  tableModelExams.setDisplayingTable(examsTable);
  tableModelExams.addTableModelListener(examsTable);
  tableModelExams.addMouseListenerToHeaderInTable();
  // Multiple selection here is read by addExamsToMedia and by filterElementsViaSelection when a
  // new medium is built.
  examsTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
  examsTable.getTableHeader().setReorderingAllowed(false);
  theFont=examsTable.getTableHeader().getFont();
  examsTable.getTableHeader().setFont(new Font(theFont.getName(),theFont.getStyle(),fontSize));
  scrollExams=new JScrollPane(examsTable);
  scrollExams.addComponentListener(myPanelAdapter);
  examsPanel.add("Center",scrollExams);
 }

 private void buildMediasPanel()
 {
  mediasPanel.setLayout(new BorderLayout(0,5));
  mediasPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
  mediasPanel.setMinimumSize(new Dimension(200,150));

  // The root node is hidden; displayMedias gives it one child per medium, each holding one leaf
  // per media item.
  mediasRootNode=new DefaultMutableTreeNode("Medias");
  treeModelMedias=new DefaultTreeModel(mediasRootNode);

  mediasTree=new JTree(treeModelMedias);
  mediasTree.setRootVisible(false);
  mediasTree.setShowsRootHandles(true);
  // Client property for angled connecting lines in the Metal look and feel.
  mediasTree.putClientProperty("JTree.lineStyle","Angled");

  scrollMedias=new JScrollPane(mediasTree);
  scrollMedias.addComponentListener(myPanelAdapter);
  mediasPanel.add("Center",scrollMedias);
 }

 /**
  * Common setup: every media button reports to myButtonActionListener, which dispatches by
  * comparing the event source with the button fields.
  */
 private void buildMediaButton(JButton button,String tooltip)
 {
  button.setToolTipText(tooltip);
  button.setMaximumSize(new Dimension(200,30));
  button.addActionListener(myButtonActionListener);
  button.setMargin(new Insets(0,0,0,0));
 }

 /**
  * Builds the menu bar; every item passed to setTheMenuDisplayProperties is dispatched in
  * MyMenuActionListener.
  */
 private void menuConstructor()
 {
  this.setCursor(Frame.WAIT_CURSOR);

  setJMenuBar(JMenuBar1);
  LookAndFeelManager.getInstance().getLookAndFeel().customizeMenuBar(this, JMenuBar1);
  mnuFirst.setText(Language.translate("File"));
  setTheMenuDisplayProperties(mnuFirst);
  JMenuBar1.add(mnuFirst);
    
  mnuFirstRefresh.setText(Language.translate("Refresh"));
  // F5 refreshes without the menu being opened.
  mnuFirstRefresh.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
  setTheMenuDisplayProperties(mnuFirstRefresh);
  mnuFirst.add(mnuFirstRefresh);
  mnuFirst.addSeparator();
  mnuFirstExit.setText(Language.translate("Exit"));
  setTheMenuDisplayProperties(mnuFirstExit);
  mnuFirst.add(mnuFirstExit);
    
  mnuPatients.setText(Language.translate("Patients"));
  setTheMenuDisplayProperties(mnuPatients);
  JMenuBar1.add(mnuPatients);
  mnuPatientsPrint.setText(Language.translate("Publish"));
  setTheMenuDisplayProperties(mnuPatientsPrint);
  mnuPatients.add(mnuPatientsPrint);
  mnuPatientsMerge.setText(Language.translate("Merge patients"));
  mnuPatientsMerge.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
  setTheMenuDisplayProperties(mnuPatientsMerge);
    
  mnuMedia.setText(Language.translate("Medium"));
  setTheMenuDisplayProperties(mnuMedia);
  JMenuBar1.add(mnuMedia);
  mnuMediaDelete.setText(Language.translate("Delete medium"));
  setTheMenuDisplayProperties(mnuMediaDelete);
  mnuMedia.add(mnuMediaDelete);
  mnuMediaDeleteItem.setText(Language.translate("Delete item from medium"));
  setTheMenuDisplayProperties(mnuMediaDeleteItem);
  mnuMedia.add(mnuMediaDeleteItem);
  mnuMedia.addSeparator();
  mnuMediaPrint.setText(Language.translate("Publish"));
  setTheMenuDisplayProperties(mnuMediaPrint);
  mnuMedia.add(mnuMediaPrint);
  mnuMediaSuspend.setText(Language.translate("Suspend"));
  setTheMenuDisplayProperties(mnuMediaSuspend);
  mnuMedia.add(mnuMediaSuspend);
  mnuMedia.addSeparator();
  mnuMediaEdit.setText(Language.translate("Edit medium"));
  setTheMenuDisplayProperties(mnuMediaEdit);
  mnuMediaAddExams.setText(Language.translate("Add exams to medium"));
  setTheMenuDisplayProperties(mnuMediaAddExams);
  mnuMedia.add(mnuMediaAddExams);
  mnuMediaNew.setText(Language.translate("New medium"));
  setTheMenuDisplayProperties(mnuMediaNew);
  mnuMedia.add(mnuMediaNew);
    
  // The Doctors menu only exists when manageReferrings is yes.
  if (managesReferrings)
  {
   mnuDoctors.setText(Language.translate("Doctors"));
   setTheMenuDisplayProperties(mnuDoctors);
   JMenuBar1.add(mnuDoctors);
   mnuDoctorsManage.setText(Language.translate("Referring physicians"));
   setTheMenuDisplayProperties(mnuDoctorsManage);
   mnuDoctors.add(mnuDoctorsManage);
  }

  JMenu mnuOptions=new JMenu(Language.translate("Options"));
  JMenuBar1.add(mnuOptions);
  mnuFirstSaveConfig.setText(Language.translate("Save configuration"));
  setTheMenuDisplayProperties(mnuFirstSaveConfig);
  mnuOptions.add(mnuFirstSaveConfig);
  mnuOptions.addSeparator();
  
  // Look-and-feel selection, like the log viewer below, is offered only when the file system is
  // writable.
  if (!thisLorratecApplication.isReadOnlyFileSystem())
  {
   JMenu selectionMenu=LookAndFeelManager.getInstance().getSelectionMenu();
   if (selectionMenu!=null)
   {
    mnuOptions.add(selectionMenu);
    mnuOptions.addSeparator();
   }
  }
  
  JMenu mnuHelDesk=new JMenu(Language.translate("Help desk"));
  
  // The Help desk submenu is added to Options only if the VNC action actually placed an item in
  // it.
  ActionList.addActionMenuItem(mnuHelDesk,new StartVncAction());
  
  if(mnuHelDesk.getItemCount()!=0)
      mnuOptions.add(mnuHelDesk);

  if (!thisLorratecApplication.isReadOnlyFileSystem())
  {
   JMenuItem mnuOptionsLogFile=new JMenuItem(Language.translate("View log file")+" ...");
   mnuOptions.add(mnuOptionsLogFile);

   mnuOptionsLogFile.addActionListener(new ActionListener(){
    public void actionPerformed(ActionEvent e)
    {
     thisLorratecApplication.setSodVisible(true);
    }
   });
  }
 }
 /**
  * Only registers the shared menu listener; the display settings themselves come from the
  * look-and-feel customisation of the menu bar.
  */
 private void setTheMenuDisplayProperties(JMenuItem myMenu)
 {
  myMenu.addActionListener(myMenuActionListener);
 }

 /**
  * Runs on the event thread through invokeLater, so callers on any thread can use it. Message
  * Refreshing with 40 shows Refreshing - 40% and sets both bars to 40; progress -1 shows the
  * message alone and resets the bars to 0; a null message clears the text.
  */
 void setProgress(final String message,final int progress)
 {
  SwingUtilities.invokeLater(
   new Runnable(){
    public void run(){
     if (message!=null)
     {
      if (progress!=-1)
      {
       progressBar.setString(message+" - "+progress+"%");
       progressBarQ.setString(message+" - "+progress+"%");
      }
      else
      {
       progressBar.setString(message);
       progressBarQ.setString(message);
      }
     }
     else
     {
      progressBar.setString("");
      progressBarQ.setString("");
     }
     if (progress!=-1)
     {
      progressBar.setValue(progress);
      progressBarQ.setValue(progress);
     }
     else
     {
      progressBar.setValue(0);
      progressBarQ.setValue(0);
     }
    }
   }
   );
 }

 private void buttonConstructor()
 {
  this.setCursor(Frame.WAIT_CURSOR);
 }

 /**
  * Overrides the int form of setCursor with an empty body, so each setCursor(Frame.WAIT_CURSOR)
  * and setCursor(Cursor.DEFAULT_CURSOR) call in this class leaves the cursor as it is.
  */
 public void setCursor(int cursor)
 {
 }

 /**
  * Fills queueSelector: index 0 is All queues and entry 0 of queueDescription is skipped, so combo
  * index i matches description index i for i from 1. queueToBeDisplayed is -1 while items are
  * added, so MyItemListener ignores the events that adding fires.
  */
 public void setExportMedia(Vector queueDescription)
 {
  queueToBeDisplayed=-1;
  queueSelector.addItem(Language.translate("All queues"));

  String[] content=new String[queueDescription.size()];
  if (content.length==0)
  {
   System_Out_Display.addSaveError("TMPCGUI.setExportMedia: No queue description is available");
  }
  content[0]=Language.translate("All queues");
  for (int i=1;i<queueDescription.size();i++)
  {
   queueSelector.addItem(queueDescription.elementAt(i));
   content[i]=(String)queueDescription.elementAt(i);
  }
  try
  {
   // defaultQueue all selects index 0; any other value is mapped to an index by
   // Correspondancies.getIFromExportMedia. A missing value throws, is logged, and leaves the
   // fallback below to choose.
   String q=thisLorratecApplication.getProperties("defaultQueue");
   if ("all".equals(q.trim().toLowerCase()))
    queueToBeDisplayed=0;
   else
    queueToBeDisplayed=Correspondancies.getIFromExportMedia(q);
  }
  catch(Throwable t)
  {
   System_Out_Display.addSaveError("TMPCGUI.buildQueuesPanel: bad value for 'defaultQueue' ("+thisLorratecApplication.getProperties("defaultQueue")+")");
  }

  // Fallback: with three queue descriptions the first real queue, index 1, is shown; with a single
  // description only All queues exists and index 0 is used.
  if (queueToBeDisplayed==-1)
  {
   if (queueDescription.size()>1)
    queueToBeDisplayed=1;
   else
    queueToBeDisplayed=0;
  }
  tableModelQueues.setSelectedQueue(queueToBeDisplayed);

  // Combo width is derived from queueSelectorLabel and the longest entry of content, plus 40
  // pixels, with 20 pixels of slack below and above for the minimum and maximum sizes.
  int width=LorratecSwingUtilities.getComponentWidth(queueSelectorLabel,OptionsPanel.getLongestComponent(content))+40;
  queueSelector.setPreferredSize(new Dimension(width,25));
  queueSelector.setMinimumSize(new Dimension(width-20,25));
  queueSelector.setMaximumSize(new Dimension(width+20,25));
 }

 /**
  * Run by the garbage collector: drops references, sets the static headersHash to null and hides
  * the log display that the Options menu opens.
  */
 public void finalize() throws Throwable
 {
  me=null;
  headers=null;
  headersHash=null;
  thisLorratecApplication.setSodVisible(false);
  super.finalize();
 }

 /**
  * The dialog returns 1 for Cancel; cancelling only repaints and keeps the application running.
  * Otherwise the exit is flagged as made by the user before the entity is stopped.
  */
 void doLocalExit()
 {
  if (LorratecDialog.dialog(Language.translate("Exiting"),
                StringUtilities.formatMessage(
                        Language.translate("Are you sure that you want to exit the {0} ?"),
                        new String[]{thisLorratecApplication.getReferenceEntity().getName()}),
                Language.translate("OK"),Language.translate("Cancel"),me,
                LorratecDialog.ICON_QUESTION)==1)
  {
   me.repaint();
   return;
  }

  BasicEntity.getInstance().setActionMadeByUser(true);
  closeApplication();
 }

 /**
  * Hides the frame first, then stops the application entity.
  */
 void closeApplication()
 {
  setVisible(false);
  BasicEntity.getInstance().stop();
 }

 /**
  * Lets the search model fill in its media-state values once they can be shown.
  */
 public void readyToDisplayMediaStates()
 {
  searchModel.setMediaStateValues();
 }

 /*****************
  ** Controler
  ******************/
 public basicElHeader getElementFromID(String elID)
 {
  return (basicElHeader)headersHash.get((elID));
 }

 /**
  * Progress and info-line requests through Controler are accepted and ignored; only the state
  * value is kept.
  */
 public boolean setProgressState(int value,int keyWord) {return true;}
 public int getState(int keyWord) {return controlerState;}
 public boolean setState(int value,int keyWord)
 {
  controlerState=value;
  return true;
 }
 public boolean setInfoLine(String line,int keyword) {return true;}
 public void resetSearch()
 {
 }

 public void performSearch(TmRequest request, int searchType,
   List<String> remoteServerList, MailboxDisplayer mailboxDisplayer)
 {
   // Only search types with the bit of value 2 set are handled: 3 or 6 go on, while 1 or 4 return
   // at once.
   if ((searchType & 2) != 2)
    return;
   // Filters are cleared before the new result arrives; newListOfElementIDs sets them again from
   // the IDs it receives.
   tableModelPatients.clearFilter();
   tableModelQueues.clearFilter();
   setProgress(Language.translate("Refreshing"),0);
   // Result type is forced to 5 whatever the search GUI set. The request is stored before the
   // media-state question, so it is kept even if the user stops the search there.
   request.setResultType(5);
   lastRequest=request;

   List<Integer> mediaStates = searchModel.getSelectedMediaStates();
   // A list of exactly one selected state triggers the warning that no medium will come back; the
   // dialog returns 1 for No, which stops the search.
   if (mediaStates!=null && mediaStates.size()==1)
   {
    if (LorratecDialog.dialog(Language.translate("No media"),
      Language.translate("You haven't selected any media state to be displayed.") + "\n" +
      Language.translate("No medium will be returned by the request") + "\n" +
      Language.translate("Do you want to proceed to the refresh ?"), Language.translate("Yes"), Language.translate("No"),
      me, LorratecDialog.ICON_QUESTION) == 1)
        return;
   }

   // The event is fired right after workingThread.refresh returns, whether or not results have
   // arrived by then.
   workingThread.refresh(request, (Vector) mediaStates);
   eventProducer.fireEvent(new SearchPerformedEvent(this, searchModel));
 }

 public void refreshPresetsCounter(Collection<SearchPreset> messagesPresets)
 {
 }
 
 /*****************
  ** Property value of the first selected patient
  ******************/
 public String getValueFromTable(int[] propertyDescription)
 {
  // Skips an optional leading 1 and then an optional 106 before reading from that position:
  // {1,106,7} reads from position 2 and {7,8} from 0, while {1} or {106} alone is logged as wrong
  // and gives null.
  int position=0;
  if (propertyDescription[position]==1)
  {
   position++;
   if (position>=propertyDescription.length)
   {
    System_Out_Display.addSaveError("TMPCGUI.getValueFromTable: wrong property description ["+Arrays.toString(propertyDescription)+"]");
    return null;
   }
  }
  if (propertyDescription[position]==106)
  {
   position++;
   if (position>=propertyDescription.length)
   {
    System_Out_Display.addSaveError("TMPCGUI.getValueFromTable: wrong property description ["+Arrays.toString(propertyDescription)+"]");
    return null;
   }
  }

  ListSelectionModel listModel=patientsTable.getSelectionModel();
  int firstIndex=listModel.getMinSelectionIndex();
  int lastIndex=listModel.getMaxSelectionIndex();
  Patient patient=null;
  // Rows are scanned from the lowest to the highest selected index and the first patient found
  // wins; a row whose patient name is exactly [ is passed over.
  for(int i=firstIndex; i<=lastIndex; i++)
  {
   if (listModel.isSelectedIndex(i))
   {
    patient=tableModelPatients.getPatientAt(i);
    if (patient!=null && patient.getName().compareTo("[")==0)
     patient=null;
    if (patient!=null) break;
   }
  }
  // No selected patient, or only [ rows, gives null.
  if (patient==null) return null;
  // The property value is cast to String; a PropertiesException is logged and gives null.
  try
  {
   return (String)patient.getPropertyValue(propertyDescription,position);
  }
  catch(PropertiesException pe)
  {
   System_Out_Display.addSaveError("TMPCGUI.getValueFromTable: wrong property description ["+Arrays.toString(propertyDescription)+"]");
   return null;
  }
 }

 /*****************
  ** Main info update code
  ******************/
 void refresh()
 {
  // Put progress bar to zero
  setProgress(Language.translate("Refreshing"),0);
  // Reuses the last performSearch request when there is one. Before any search, a default request
  // is built from the search model's period and maximum number of headers, with sort criterion 1,
  // direction 1 and result type 5.
  TmRequest request=null;
  if (lastRequest!=null)
   request=lastRequest;
  else
  {
   request=new TmRequest();
   request.setSearchPeriod(searchModel.getSearchPeriod());
   request.setMaxNumberOfAnswers(searchModel.getMaxNumberOfHeaders());
   request.setSortCriterion(1);
   request.setSortDirection(1);
   request.setResultType(5);
  }

  List<Integer> mediaStates = searchModel.getSelectedMediaStates();
  // Same single-state warning as performSearch; No, returned as 1, cancels the refresh.
  if (mediaStates!=null && mediaStates.size()==1)
  {
   if (LorratecDialog.dialog(Language.translate("No media"),
                Language.translate("You haven't selected any media state to be displayed.")+"\n"+
                Language.translate("No medium will be returned by the request")+"\n"+
                Language.translate("Do you want to proceed to the refresh ?"),
                Language.translate("Yes"),Language.translate("No"),me,
                LorratecDialog.ICON_QUESTION)==1)
   return;
  }
  workingThread.refresh(request,(Vector)mediaStates);
 }

 void newListOfElementIDs(Vector elementIDs,Vector additionnalElIds,Vector mediasForTheseElements)
 {
  // When the ID count equals the maximum number of headers, the search GUI is told that the limit
  // was hit: with a limit of 500, exactly 500 IDs turns the indicator on and 499 turns it off.
  if (elementIDs.size()==searchModel.getMaxNumberOfHeaders())
  {
   searchGui.setLimitationActivated(true);
  }
  else
  {
   searchGui.setLimitationActivated(false);
  }
  // Collects the IDs of both lists that are not in headersHash yet, so headers already held are
  // not fetched again.
  Vector toBeTransfered=new Vector();

  String id=null;
  for (int i=0;i<elementIDs.size();i++)
  {
   id=(String)elementIDs.elementAt(i);
   if (!headersHash.containsKey(id))
    toBeTransfered.addElement(id);
  }
  for (int i=0;i<additionnalElIds.size();i++)
  {
   id=(String)additionnalElIds.elementAt(i);
   if (!headersHash.containsKey(id))
    toBeTransfered.addElement(id);
  }

  // All three filters are cleared, then the patients and queues models are limited to the main ID
  // list; the additional IDs are fetched but not added to the filters.
  tableModelExams.clearFilter();
  tableModelPatients.clearFilter();
  tableModelQueues.clearFilter();

  tableModelPatients.addToFilter(elementIDs,false);
  tableModelQueues.addToFilter(elementIDs,false);

  // Fetch the headers not yet known
  setProgress(Language.translate("Getting series"),50);

  // refreshElements receives only the missing IDs, which may be none.
  workingThread.refreshElements(toBeTransfered);

  // With no IDs at all, the exams table and media tree are refreshed straight away from the
  // current patient selection.
  if (elementIDs.isEmpty())
  {
   updateDisplayAccordingToPatients();
  }

  // The media indexes are rebuilt last, from the media that came with these elements.
  newListOfMedias(mediasForTheseElements);
 }

 /**
  * Only stored; newElements and the tab switch hand it to the queues model when that model
  * refills.
  */
 public void newMediaProgressStatus(Map mediaPS)
 {
  mediaProgressSubStatus=mediaPS;
 }

 void newElements(Vector elements)
 {
  // Each header is appended to headers and indexed by ID in headersHash before the patients model
  // receives them, so headersHash already holds them when the tables refill below.
  basicElHeader bel=null;
  for (int i=0;i<elements.size();i++)
  {
   bel=(basicElHeader)elements.elementAt(i);
   headers.addElement(bel);
   headersHash.put(bel.getId(),bel);
  }
  tableModelPatients.addElements(elements);
  // Only the visible tab is refilled: on the Patients tab the patients table is filled and
  // re-sorted; otherwise the queues model receives the latest progress map and refills.
  if (tabbedPane.getSelectedIndex()==BrowserTab.PATIENTS.getValue())
  {
    tableModelPatients.fillTable();
    // On the first load only, widening the frame by one pixel forces a resize and a new layout of
    // the now filled tables.
    if (firstRefresh)
    {
     Rectangle bounds=getBounds();
     setBounds(bounds.x,bounds.y,bounds.width+1,bounds.height);
     firstRefresh=false;
    }
    tableModelPatients.reSort();
  }
  else
  {
    tableModelQueues.newMediaProgressStatus(mediaProgressSubStatus);
    tableModelQueues.fillTable();
  }
  // The progress bars are cleared once the elements are shown.
  setProgress("",-1);
 }

 void newListOfMedias(Vector result)
 {
  Media media=null;
  MediaItem item=null;
  Vector elementMediaList=null;
  // Both indexes are cleared and rebuilt from result: a medium with items for elements e1 and e2
  // is stored once under its mediaI in medias and appended to the lists of e1 and e2 in
  // mediasElementsHash.
  medias.clear();
  mediasElementsHash.clear();
  for (int i=0;i<result.size();i++)
  {
   media=(Media)result.elementAt(i);
   medias.put(media.getMediaI(),media);
   for (int j=0;j<media.getMediaItems().size();j++)
   {
    item=media.getMediaItems().elementAt(j);
    elementMediaList=(Vector)(mediasElementsHash.get(item.getElementID()));
    if (elementMediaList==null)
    {
     elementMediaList=new Vector();
     mediasElementsHash.put(item.getElementID(),elementMediaList);
    }
    elementMediaList.addElement(media);
   }
  }
  // Progress reads 75% here; newListOfElementIDs shows 50% just before calling this, and
  // newElements clears it.
  setProgress(Language.translate("Media info"),75);
 }

 void newErrorMessage(List messages)
 {
  final List theMessages = messages;
  Runnable updateErrorArea=new Runnable()
  {
   public void run()
   {
    // A null list hides the area; any non-null list shows it, an empty one with empty text.
    if (theMessages != null)
    {
     //Sort messages
     Vector sortedMessages = VectorUtilities.sort(theMessages, new Comparator()
     {
      // Messages are ordered by tool name, so the same set of errors always appears in the same
      // order.
      public int compare(Object object1, Object object2)
      {
       return ((TMPToolErrorMessage) object1).getTMPToolLorratecName().compareTo(((TMPToolErrorMessage) object2).getTMPToolLorratecName());
      }
     });

     StringBuilder text = new StringBuilder();
     System_Out_Display.addSaveError("======== TMPCGUI.newErrorMessage: received messages = [" + theMessages + "]");
     for (int i = 0; i < sortedMessages.size(); i++)
     {
      TMPToolErrorMessage msg = (TMPToolErrorMessage) sortedMessages.elementAt(i);
      // Each line reads (queue - tool) message, and a newline follows every line except the last.
      text.append("(" + msg.getQueue() + " - " + msg.getTMPToolLorratecName() + ") " + msg.getMessage());
      if (i < theMessages.size() - 1)
      {
       text.append("\n");
      }
     }
     errorArea.setForeground(Color.red);
     errorArea.setText(text.toString());
     // Moving the caret to the end keeps the last line in view when the text is taller than the
     // area.
     errorArea.setCaretPosition(text.length());
     errorArea.setVisible(true);
    }
    else
    {
     errorArea.setVisible(false);
    }
   }
  };
  // The update goes through updateGUI, which runs it at once or queues it depending on the calling
  // thread.
  updateGUI(updateErrorArea);
 }

 /**
  * Displays a single error message, or hides the error area when it is null.
  */
 void newErrorMessage(String message)
 {
  final String theMessage = message;
  Runnable updateErrorArea=new Runnable()
  {
   public void run()
   {
    if (theMessage != null)
    {
     System_Out_Display.addSaveError("======== TMPCGUI.newErrorMessage: received message = [" + theMessage + "]");
     errorArea.setForeground(Color.red);
     errorArea.setText(theMessage);
     errorArea.setCaretPosition(errorArea.getDocument().getLength());
     errorArea.setVisible(true);
    }
    else
    {
     errorArea.setVisible(false);
    }
   }
  };
  updateGUI(updateErrorArea);
 }

 /**
  * Uses the same area as the error messages, but in black and logged as a normal message; a null
  * message hides the area, and with it any error shown there.
  */
 void newInfoMessage(String message)
 {
  final String theMessage = message;
  Runnable updateErrorArea=new Runnable()
  {
   public void run()
   {
    if (theMessage != null)
    {
     System_Out_Display.addSaveMsg("======== TMPCGUI.newInfoMessage: received message = [" + theMessage + "]");
     errorArea.setForeground(Color.black);
     errorArea.setText(theMessage);
     errorArea.setCaretPosition(errorArea.getDocument().getLength());
     errorArea.setVisible(true);
    }
    else
    {
     errorArea.setVisible(false);
    }
   }
  };
  updateGUI(updateErrorArea);
 }

 /**
  * Rebuilds the media tree for a set of element headers. Passing null redraws from the saved
  * elements and forces a rebuild; passing a list saves it with its exclusive flag. In exclusive
  * mode a medium is shown only when its patients are exactly those of the given elements.
  */
 void displayMedias(Vector elements, boolean exclusive)
 {
  boolean forceRefresh=true;
  Map patientsNameHash=null;
  String name=null;
  basicElHeader bel=null;

  if (elements!=null)
  {
   elementsOfLastMediaDisplay.removeAllElements();
   for (int i=0;i<elements.size();i++)
	   elementsOfLastMediaDisplay.addElement(elements.elementAt(i));
   lastMediaDisplayExclusive=exclusive;
   forceRefresh=false;
  }
  // Exclusive mode collects the names of the patients of the ElMM headers among the elements;
  // headers of other types do not count.
  if (lastMediaDisplayExclusive)
  {
   patientsNameHash=new Hashtable();
   for (int i=0;i<elementsOfLastMediaDisplay.size();i++)
   {
    bel=(basicElHeader)elementsOfLastMediaDisplay.elementAt(i);
    if (bel instanceof ElMM)
    {
     if (bel.getPatient()!=null)
     {
      name=bel.getPatient().getName();
      patientsNameHash.put(name,name);
     }
    }
   }
  }

  Vector uniqueMedias=new Vector();
  Vector mediasV=null;
  Media media=null;
  DefaultMutableTreeNode node=null;
  DefaultMutableTreeNode leaf=null;
  MediaItem mi=null;
  boolean mustBeDrawn=false;

  // Get the set of medias relative to the selected patient
  Map patientsTemp=new Hashtable();
  // Media are gathered through mediasElementsHash from each element's ID and kept once per mediaI,
  // in the order first seen.
  for (int i=0;i<elementsOfLastMediaDisplay.size();i++)
  {
   mediasV=(Vector)mediasElementsHash.get(((basicElHeader)elementsOfLastMediaDisplay.elementAt(i)).getId());
   if (mediasV!=null)
   {
    for (int j=0;j<mediasV.size();j++)
    {
     media=(Media)mediasV.elementAt(j);
     // Example: elements of patients A and B give {A,B}. A medium with items of A only has one
     // distinct patient against two and is hidden; one with A and C is hidden as soon as C is met;
     // one with A and B is shown.
     if (lastMediaDisplayExclusive)
     {
      // For each new media, "suppose" that it must be displayed
      mustBeDrawn=true;
      // The media may not be displayed in the tree if it contains items from
      // a different patient
      patientsTemp.clear();

      for (int k=0;k<media.getNbItems();k++)
      {
       bel=(basicElHeader)(headersHash.get(media.getMediaItems().elementAt(k).getElementID()));
       if (bel instanceof ElMM)
       {
        if (bel.getPatient()!=null)
        {
         if (!patientsNameHash.containsKey(bel.getPatient().getName()))
         {
          mustBeDrawn=false;
          break;
         }
         patientsTemp.put(bel.getPatient().getName(),bel.getPatient().getName());
        }
       }
      }
      if (patientsTemp.size()!=patientsNameHash.size())
       mustBeDrawn=false;
     }
     // Outside exclusive mode every medium found is kept.
     if (!lastMediaDisplayExclusive || (lastMediaDisplayExclusive && mustBeDrawn))
     {
      boolean found=false;
      for (int k=0;k<uniqueMedias.size();k++)
      {
       if (((Media)uniqueMedias.elementAt(k)).getMediaI()==media.getMediaI())
       {
        found=true;
        break;
       }
      }
      if (!found)
       uniqueMedias.addElement(media);
     }
    }
   }
  }

  // When not forced, the tree is left as it is if it already lists the same media, compared with
  // equals, in the same order; any difference in count or order leads to a full rebuild.
  if (!forceRefresh &&
   treeModelMedias.getChildCount(treeModelMedias.getRoot())==uniqueMedias.size())
  {
   mustBeDrawn=false;
   for (int i=0;i<uniqueMedias.size();i++)
   {
    media=(Media)uniqueMedias.elementAt(i);
    node=(DefaultMutableTreeNode)treeModelMedias.getChild(treeModelMedias.getRoot(),i);
    if (!(((TreeItemMedia)node.getUserObject()).getMedia().equals(media)))
    {
     mustBeDrawn=true;
     break;
    }
   }
  }
  else
   mustBeDrawn=true;
  if (mustBeDrawn)
  {
   // Full rebuild: all children are removed and the model reloaded, then nodes are inserted
   // through the model so the tree receives insert events.
   mediasRootNode.removeAllChildren();
   treeModelMedias.reload();

   for (int i=0;i<uniqueMedias.size();i++)
   {
    media=(Media)uniqueMedias.elementAt(i);
    node=new DefaultMutableTreeNode(new TreeItemMedia(media));
    treeModelMedias.insertNodeInto(node,mediasRootNode,mediasRootNode.getChildCount());
    String uniquePatientName = null;
    boolean isSeveralPatients = false;
    // First pass decides whether the medium mixes patients: the names read from its items are
    // compared ignoring case, and the scan stops at the first mismatch. Items whose name cannot be
    // read are skipped.
    for (int j = 0; j < media.getMediaItems().size() && !isSeveralPatients; j++)
    {
      mi = media.getMediaItems().elementAt(j);
      try
      {
        String patientName = mi.getPropertyValue(new int[]{1, 106, 101}, 0).toString();
        if (uniquePatientName == null)
        {
          uniquePatientName = patientName;
        }
        else
        {
          if (!StringUtils.equalsIgnoreCase(patientName, uniquePatientName))
          {
            isSeveralPatients = true;
          }
        }
      }
      catch (PropertiesException | NullPointerException e)
      {

      }
    }
    for (int j=0;j<media.getMediaItems().size();j++)
    {
     mi=media.getMediaItems().elementAt(j);
     // Each item leaf is told whether its medium holds several patients.
     leaf=new DefaultMutableTreeNode(new TreeItemMediaItem(mi, isSeveralPatients));
     treeModelMedias.insertNodeInto(leaf,node,node.getChildCount());
    }
    // Expanded only when the medium has fewer items than the threshold, e.g. 3 items against 10;
    // with the default -1 no medium qualifies.
    if (media.getNbItems()<expandMediaTreeThreshold)
    {
     mediasTree.expandPath(new TreePath(node.getPath()));
    }
   }
   // The hidden root is expanded so that its medium nodes are visible.
   mediasTree.expandPath(new TreePath(mediasRootNode.getPath()));
  }
  mi=null; uniqueMedias=null; mediasV=null; media=null;
 }
 /**
  * Publishes every medium whose items all belong to the selected patients. Patients are keyed by
  * name plus primary identifier, their element IDs collected once each, mapped to media through
  * mediasElementsHash and kept once per mediaI. With A selected, a medium of A's exams only is
  * published; one with exams of A and B is skipped.
  */
 private void printPatient()
 {
  Patient patient=null;
  Map patients=new Hashtable();
  Vector tempElements=new Vector();
  Vector elementIDs=new Vector();
  Vector mediasV=new Vector();
  Vector tempMedias=null;
  Vector mediaItems=null;

  basicElHeader bel=null;
  String id=null;
  // Get the list of media relative to the selected patients
  ListSelectionModel listModel=patientsTable.getSelectionModel();
  int firstIndex=listModel.getMinSelectionIndex();
  int lastIndex=listModel.getMaxSelectionIndex();
  for(int row=firstIndex; row<=lastIndex; row++)
  {
   if (listModel.isSelectedIndex(row))
   {
    patient=tableModelPatients.getPatientAt(row);
    patients.put(patient.getName()+patient.getPrimaryIdentifierValue(),patient);
    // Make sure that there is only one instance of an ElementID
    tableModelPatients.getElementsOfPatientAt(row,tempElements);
    for (int i=0;i<tempElements.size();i++)
    {
     id=((basicElHeader)tempElements.elementAt(i)).getId();
     boolean found=false;
     for (int j=0;j<elementIDs.size();j++)
     {
      if (((String)elementIDs.elementAt(j)).compareTo(id)==0)
      {
       found=true;
       break;
      }
     }
     if (!found)
      elementIDs.addElement(id);
    }
   }
  }
  // No selected patient: error dialog and stop.
  if (patients.isEmpty())
  {
   LorratecDialog.dialog(Language.translate("Publish"),Language.translate("You must select a patient."),Language.translate("OK"),null,this,LorratecDialog.ICON_ERROR);
   return;
  }
  // Make sure that there is only one instance of a media
  for (int row=0;row<elementIDs.size();row++)
  {
   tempMedias=(Vector)mediasElementsHash.get(elementIDs.elementAt(row));
   if (tempMedias!=null)
   {
    for (int i=0;i<tempMedias.size();i++)
    {
     int mediaI=((Media)tempMedias.elementAt(i)).getMediaI();
     boolean found=false;
     for (int j=0;j<mediasV.size();j++)
     {
      if (((Media)mediasV.elementAt(j)).getMediaI()==mediaI)
      {
       found=true;
       break;
      }
     }
     if (!found)
      mediasV.addElement(tempMedias.elementAt(i));
    }
   }
  }

  boolean isSomethingPrinted=false;

  // Print now the media relative to the selected patient
  for (int row=0;row<mediasV.size();row++)
  {
   mediaItems=((Media)mediasV.elementAt(row)).getMediaItems();
   boolean allPatientsOK=true;
   for (int i=0;i<mediaItems.size();i++)
   {
    // Items whose header is missing, is not an ElMM, or has no patient do not stop the medium from
    // being published.
    bel=(basicElHeader)(headersHash.get(((MediaItem)mediaItems.elementAt(i)).getElementID()));
    if (bel instanceof ElMM)
     patient=bel.getPatient();
    else
     patient=null;
    // The patient bel may be null for an elementID
    if (patient!=null &&
     !patients.containsKey(patient.getName()+patient.getPrimaryIdentifierValue()))
    {
     allPatientsOK=false;
     break;
    }
   }
   if (allPatientsOK)
   {
    // Each qualifying medium goes straight to printMedia(int).
    printMedia(((Media)mediasV.elementAt(row)).getMediaI());
    isSomethingPrinted=true;
   }
  }
  // A single dialog reports when no medium qualified.
  if (!isSomethingPrinted)
  {
   LorratecDialog.dialog(Language.translate("Publish"),Language.translate("No medium published."),Language.translate("OK"),null,this,LorratecDialog.ICON_ERROR);
  }
  patient=null; patients=null; tempElements=null; elementIDs=null; mediasV=null;
  tempMedias=null; mediaItems=null;
  bel=null;
 }

 /**
  * Builds the elements of a new medium from the selected patients, keeping for each patient only
  * the exams selected in the exams table when any are, and keeping each element ID once with its
  * first header.
  */
 private void newMedia()
 {
  Patient patient=null;
  Vector patients=new Vector();
  Vector elements=new Vector();
  Vector tempElements=new Vector();
  Vector elementIDs=new Vector();
  String id=null;
  // Get the elementIDs relative to the selected patients
  ListSelectionModel listModel=patientsTable.getSelectionModel();
  int firstIndex=listModel.getMinSelectionIndex();
  int lastIndex=listModel.getMaxSelectionIndex();
  for(int row=firstIndex; row<=lastIndex; row++) //(rows are in order at this stage)
  {
   if (listModel.isSelectedIndex(row))
   {
    patient=tableModelPatients.getPatientAt(row);
    patients.addElement(patient);
    // Make sure that there is only one instance of an ElementID
    tableModelPatients.getElementsOfPatientAt(row,tempElements);
    filterElementsViaSelection(tempElements);
    for (int i=0;i<tempElements.size();i++)
    {
     id=((basicElHeader)tempElements.elementAt(i)).getId();
     boolean found=false;
     for (int j=0;j<elementIDs.size();j++)
     {
      if (((String)elementIDs.elementAt(j)).compareTo(id)==0)
      {
       found=true;
       break;
      }
     }
     if (!found)
     {
      elementIDs.addElement(id);
      elements.addElement(tempElements.elementAt(i));
     }
    }
   }
  }

  // Null queues from the working thread is reported as no connection to the publisher; this is
  // checked before the selection, so it appears even with no patient selected.
  if (workingThread.getQueues()==null)
  {
   LorratecDialog.dialog(Language.translate("Error"),
    Language.translate("Impossible to connect the TM-Publisher.")+"\n"+
    Language.translate("Try Again later")+"\n"+
    Language.translate("The Network could be down"),
    Language.translate("OK"),null,this,LorratecDialog.ICON_ERROR);
   return;
  }

  if (patients.isEmpty())
  {
   LorratecDialog.dialog(Language.translate("New medium"),
                        Language.translate("You must select a patient."),
                        Language.translate("OK"),null,this,LorratecDialog.ICON_ERROR);
   return;
  }

  // The dialog receives the elements and the queues and layouts held by the working thread; its
  // answers are read after setVisible returns.
  NewMedia dialog=new NewMedia(this,elements,workingThread.getQueues(),
                               workingThread.getLayouts());
  dialog.setVisible(true);

  Vector newMediaI=null;

  if (dialog.mustCreateMedia())
  {
   System_Out_Display.addSaveMsg("TMPCGUI.newMedia: queue = ["+dialog.getSelectedQueue()+
    "], layout = ["+dialog.getSelectedLayout()+"], referring = ["+
    dialog.getSelectedReferring()+"]");
   System_Out_Display.addSaveMsg("TMPCGUI.newMedia: elements = "+elementIDs);

   // Audit data for the new medium: the local IP address, or Unknown when the local host cannot be
   // resolved, the fixed user TMPC, the application name and the operating-system user.
   MediaAuditInfo auditInfo = new MediaAuditInfo();
   String ip = "Unknown";
   try
   {
     ip = InetAddress.getLocalHost().getHostAddress();
   }
   catch (UnknownHostException e)
   {
     System_Out_Display.addSaveMsg(e, "Failed to get Ip address");
   }
   auditInfo.setUserIp(ip);
   auditInfo.setUser("TMPC");
   auditInfo.setUserEntity(thisLorratecApplication.getApplicationName());
   auditInfo.setOsUser(System.getProperty("user.name"));

   // The element IDs for each medium come from the dialog's result; the elementIDs vector built
   // above is only logged.
   MediaInCreationInfo mediaInCreation = new MediaInCreationInfo(auditInfo);
   mediaInCreation.setElIdsForEachMedium(dialog.getResultingElementsID());
   mediaInCreation.setLayoutName(dialog.getSelectedLayout());
   mediaInCreation.setReferring(dialog.getSelectedReferring());
   mediaInCreation.setQueueName(dialog.getSelectedQueue());
   mediaInCreation.setMediaName(dialog.getMediaName());
   mediaInCreation.setLanguage(dialog.getLanguage());
   mediaInCreation.setNbCopies(dialog.getNbCopies());
   mediaInCreation.setAnonymizationInfo(dialog.getAnonymizationInfo());

   // The command returns the ids of the new media, or null, which is reported as a connection
   // failure.
   newMediaI = workingThread.sendNewMediaCommand(mediaInCreation);
   System_Out_Display.addSaveMsg("TMPCGUI.newMedia: mediaI = "+newMediaI+" directPrint = "+dialog.getNbCopies());

   if (newMediaI==null)
    LorratecDialog.errorDialog(this,Language.translate("Error"),Language.translate("Impossible to connect the TM-Publisher."));
   else
   {
      // The ids are joined with commas for the message: [12,13] gives 12,13.
      String mediaS="";
      for (int i=0;i<newMediaI.size();i++)
      {
         if (i>0) mediaS+=",";
         mediaS+=(Integer)newMediaI.elementAt(i);
      }    
      newInfoMessage(StringUtilities.formatMessage(
        Language.translate("The new medium #{0} has/have been successfully sent to the TM-Publisher."),
        new Object[]{mediaS}));
   }
  }
  patient=null; patients=null; tempElements=null; elementIDs=null;
 }

 /**
  * Sorts the media selected in the tree into refused (mayBePrinted false), first-time (state other
  * than 4) and already published (state 4); item nodes are ignored. media ends as the last medium
  * seen, or null when no medium node is selected.
  */
 private void printMedia()
 {
  Media media=null;

  Vector firstTime=new Vector();
  Vector secondTime=new Vector();
  Vector refused=new Vector();
  String secondTimeList="";

  TreePath[] currentSelection=mediasTree.getSelectionPaths();
  if (currentSelection!=null)
  {
   DefaultMutableTreeNode currentNode=null;
   for (int i=0;i<currentSelection.length;i++)
   {
    currentNode=(DefaultMutableTreeNode)(currentSelection[i].getLastPathComponent());
    if (currentNode.getUserObject() instanceof TreeItemMedia)
    {
     media=((TreeItemMedia)currentNode.getUserObject()).getMedia();
     if (!media.mayBePrinted())
     {
      refused.addElement(media.getMediaI());
     }
     else if (media.getState()!=4)
     {
      firstTime.addElement(media.getMediaI());
     }
     else
     {
      secondTime.addElement(media.getMediaI());
      if (!secondTimeList.isEmpty())
       secondTimeList+=",";
      secondTimeList+=media.getMediaI();
     }
    }
   }
  }

  // Refused ids are listed in one error dialog; the remaining media still go on.
  if (!refused.isEmpty())
  {
   LorratecDialog.dialog(Language.translate("Publish"),
     Language.translate("Some media may not be published now.")+"\n"+refused,
     Language.translate("OK"),null,me,LorratecDialog.ICON_ERROR);
  }
  printMediaSubRoutine(firstTime,secondTime,secondTimeList,media);
 }

 /**
  * With state-4 media the user first chooses whether to add them to the list. The general
  * confirmation is asked only when the list is longer than the state-4 list: two new plus one
  * accepted again gives 3 > 1 and asks; one accepted again alone gives 1 = 1 and publishes without
  * a second question.
  */
 private void printMediaSubRoutine(Vector firstTime, Vector secondTime,
                                   String secondTimeList, Media media)
 {
  int i=0;
  // A null medium means no medium was selected; both lists are then empty, so nothing is published
  // after this dialog.
  if (media==null)
  {
   LorratecDialog.dialog(Language.translate("Publish"),Language.translate("You must select a medium."),Language.translate("OK"),null,me,LorratecDialog.ICON_ERROR);
  }

  if (!secondTime.isEmpty())
  {
   // The dialog returns 0 for Yes, which moves the state-4 media into firstTime.
   if (LorratecDialog.dialog(Language.translate("Publish"),
                 Language.translate("Some media have already been published. Do you want to publish them again ?")+"\n"+secondTimeList,
                 Language.translate("Yes"),Language.translate("No"),me,LorratecDialog.ICON_QUESTION)==0)
   {
    for (i=0;i<secondTime.size();i++)
     firstTime.addElement(secondTime.elementAt(i));
   }
  }
  if (secondTime.size()<firstTime.size())
  {
   if (LorratecDialog.dialog(Language.translate("Print"),Language.translate("Are you sure that you want to publish the selected media ?"),
                 Language.translate("Yes"),Language.translate("No"),me,LorratecDialog.ICON_QUESTION)==1)
    return;
  }
  for (i=0;i<firstTime.size();i++)
   printMedia(((Integer)firstTime.elementAt(i)).intValue());
  media=null;
 }

 /**
  * Same sorting as printMedia, applied to the rows selected in the queues table instead of the
  * tree.
  */
 private void printMedia2()
 {
  Media media=null;
  int i=0;

  Vector firstTime=new Vector();
  Vector secondTime=new Vector();
  Vector refused=new Vector();
  String secondTimeList="";

  ListSelectionModel listModel=queuesTable.getSelectionModel();
  int firstIndex=listModel.getMinSelectionIndex();
  int lastIndex=listModel.getMaxSelectionIndex();
  for(i=firstIndex; i<=lastIndex; i++) //(rows may not be in order at this stage)
  {
   if (listModel.isSelectedIndex(i))
   {
    media=tableModelQueues.getMediaAt(i);
    if (!media.mayBePrinted())
     refused.addElement(media.getMediaI());
    else if (media.getState()!=4)
     firstTime.addElement(media.getMediaI());
    else
    {
     secondTime.addElement(media.getMediaI());
     if (!secondTimeList.isEmpty())
      secondTimeList+=",";
     secondTimeList+=media.getMediaI();
    }
   }
  }
  if (!refused.isEmpty())
  {
   LorratecDialog.dialog(Language.translate("Print"),
     Language.translate("Some media may not be published now.")+"\n"+refused,
     Language.translate("OK"),null,me,LorratecDialog.ICON_ERROR);
  }
  printMediaSubRoutine(firstTime,secondTime,secondTimeList,media);
 }

 /**
  * Sends the publish command, then gives the local medium global state 2 and redraws the visible
  * tab, so the change shows before the next refresh.
  */
 private void printMedia(int mediaI)
 {
  System_Out_Display.addSaveMsg("TMPCGUI.printMedia ("+mediaI+")");
  workingThread.printMedia(mediaI);

  Media media=(Media)medias.get(mediaI);
  if (media!=null)
   media.setGlobalState(2);
  media=null;
  if (tabbedPane.getSelectedIndex()==BrowserTab.PATIENTS.getValue())
   displayMedias(null,false);
  else
   tableModelQueues.fillTable();
 }
 
 
 /**
  * Sends each selected queue row whose medium is in state 2 to the top; for the others one error
  * dialog is shown, the first time only. The select-a-medium message appears only when no row is
  * selected.
  */
 private void moveToTop()
 {
  Media media=null;
  int i=0;
  ListSelectionModel listModel=queuesTable.getSelectionModel();
  int firstIndex=listModel.getMinSelectionIndex();
  int lastIndex=listModel.getMaxSelectionIndex();
  boolean errorDisplayed=false;
  for(i=firstIndex; i<=lastIndex; i++) //(rows may not be in order at this stage)
  {
   if (listModel.isSelectedIndex(i))
   {
    media=tableModelQueues.getMediaAt(i);
    if(media.getState()==2)
    {
      workingThread.moveToTop(media);
    }
    else if( ! errorDisplayed)
    {
      LorratecDialog.dialog(Language.translate("Move to top of queue"), 
                           Language.translate("Only queued media may be sent to the top of the queue."),
                           Language.translate("OK"),null,me,LorratecDialog.ICON_ERROR);
      errorDisplayed=true;
    }
   }
  }
  if(media==null)
    LorratecDialog.dialog(Language.translate("Move to top of queue"),
                         Language.translate("You must select a medium."),
                         Language.translate("OK"),null,me,LorratecDialog.ICON_ERROR);
  media=null;
 }

 /**
  * Deletes whole media or single items: from the tree on the Patients tab, from the queues table
  * otherwise.
  */
 private void delete()
 {
  Media media=null;
  boolean found=false;
  boolean errorOnItem=false;
  Vector mediasV=new Vector();
  Vector elements=null;
  Vector wrongMedia=new Vector();
  Hashtable elementsMedia=new Hashtable();
  basicElHeader bel=null;
  Integer mediaI=null;
  if (tabbedPane.getSelectedIndex()==BrowserTab.PATIENTS.getValue())
  {
   TreePath[] currentSelection=mediasTree.getSelectionPaths();
   if (currentSelection!=null)
   {
    DefaultMutableTreeNode currentNode=null;
    for (int i=0;i<currentSelection.length;i++)
    {
     currentNode=(DefaultMutableTreeNode)(currentSelection[i].getLastPathComponent());
     // Medium node: deletable media are collected and given global state 5 locally; the others are
     // reported at the end.
     if (currentNode.getUserObject() instanceof TreeItemMedia)
     {
      media=((TreeItemMedia)currentNode.getUserObject()).getMedia();
      if (media.mayBeDeleted())
      {
       mediasV.addElement(media);
       media.setGlobalState(5);
      }
      else
       wrongMedia.addElement(media);
     }
     else if (currentNode.getUserObject() instanceof TreeItemMediaItem)
     {
      // Item node: the parent medium must allow updates. Deletable items get state 5 and their
      // element IDs are grouped by mediaI: two items of medium 7 and one of medium 9 give
      // {7:[e1,e2], 9:[e3]}.
      media=((TreeItemMedia)((DefaultMutableTreeNode)currentNode.getParent()).getUserObject()).getMedia();
      if (!media.mayBeUpdated())
      {
       wrongMedia.addElement(media);
      }
      else
      {
       mediaI=media.getMediaI();
       if (!((TreeItemMediaItem)currentNode.getUserObject()).getMediaItem().mayBeDeleted())
       {
        // Make sure that the media is not already recorded in wrongMedia
        found=false;
        for (int j=0;j<wrongMedia.size();j++)
        {
         if (((Media)wrongMedia.elementAt(j)).getMediaI()==mediaI.intValue())
         {
          found=true;
          break;
         }
        }
        if (!found)
        {
         // The item error dialog is shown at most once per call.
         if (!errorOnItem)
         {
          errorOnItem=true;
          LorratecDialog.dialog(Language.translate("Delete"),Language.translate("Queued or published items may not be deleted."),Language.translate("OK"),null,me,LorratecDialog.ICON_ERROR);
         }
        }
       }
       else
       {
        ((TreeItemMediaItem)currentNode.getUserObject()).getMediaItem().setState(5);
        bel=((TreeItemMediaItem)currentNode.getUserObject()).getElement();
        if (elementsMedia.containsKey(mediaI))
        {
         elements=(Vector)elementsMedia.get(mediaI);
         elements.addElement(bel.getId());
        }
        else
        {
         elements=new Vector();
         elements.addElement(bel.getId());
         elementsMedia.put(mediaI,elements);
        }
       }
      }
     }
    }
   }
  }
  else
  {
   // Queues tab: only whole media can be deleted here.
   ListSelectionModel listModel=queuesTable.getSelectionModel();
   int firstIndex=listModel.getMinSelectionIndex();
   int lastIndex=listModel.getMaxSelectionIndex();
   for(int i=firstIndex; i<=lastIndex; i++) //(never in order at this stage except in first usage)
   {
    if (listModel.isSelectedIndex(i))
    {
     media=tableModelQueues.getMediaAt(i);
     if (media.mayBeDeleted())
     {
      mediasV.addElement(media);
      media.setGlobalState(5);
     }
     else
      wrongMedia.addElement(media);
    }
   }
  }
  if (!wrongMedia.isEmpty())
  {
   String errorMsg="";
   for (int j=0;j<wrongMedia.size();j++)
   {
    if (!errorMsg.isEmpty())
     errorMsg+=",";
    errorMsg+=((Media)wrongMedia.elementAt(j)).getMediaI();
   }
   LorratecDialog.dialog(Language.translate("Delete"),
    Language.translate("These media may not be deleted or updated.")+
    " (mediaID = "+errorMsg+")",
    Language.translate("OK"),null,me,LorratecDialog.ICON_ERROR);
  }

  // Whole-media deletion comes first: when any medium is selected, selected items are not deleted
  // in this call. Each confirmed medium is deleted through the working thread and removed from
  // mediasElementsHash.
  if (!mediasV.isEmpty())
  {
   if (LorratecDialog.dialog(Language.translate("Delete medium"),
                 Language.translate("Are you sure that you want to delete the selected media ?"),
                 Language.translate("OK"),Language.translate("Cancel"),this,LorratecDialog.ICON_QUESTION)==0)
   {
    for (int i=0;i<mediasV.size();i++)
    {
     System_Out_Display.addSaveMsg("TMPCGUI.delete: medium = "+((Media)mediasV.elementAt(i)).getMediaI());
     workingThread.deleteMedia(((Media)mediasV.elementAt(i)).getMediaI());
     removeMediaFromInternalTables(((Media)mediasV.elementAt(i)).getMediaI());
    }
   }
  }
  else if (!elementsMedia.isEmpty())
  {
   if (LorratecDialog.dialog(Language.translate("Delete medium"),
                 Language.translate("Are you sure that you want to delete the selected elements from their medium ?"),
                 Language.translate("OK"),Language.translate("Cancel"),this,LorratecDialog.ICON_QUESTION)==0)
   {
    // One command per medium, carrying all of its selected element IDs.
    Enumeration keys=elementsMedia.keys();
    while(keys.hasMoreElements())
    {
     mediaI=(Integer)keys.nextElement();
     elements=(Vector)elementsMedia.get(mediaI);
     System_Out_Display.addSaveMsg("TMPCGUI.delete: elements "+elements+" from medium "+mediaI);
     workingThread.deleteElementsFromMedia(mediaI.intValue(),elements);
    }
   }
  }

  if (mediasV.isEmpty() && elementsMedia.isEmpty())
   LorratecDialog.dialog(Language.translate("Delete"), 
                        Language.translate("You must first select a medium or an exam of a medium."),
                        Language.translate("OK"),null,me,LorratecDialog.ICON_ERROR);
  else
  {
   // The visible tab is redrawn from local data first, then the refresh below reloads everything.
   if (tabbedPane.getSelectedIndex()==BrowserTab.PATIENTS.getValue())
    displayMedias(null,false);
   else
    tableModelQueues.fillTable();
  }

  bel=null; elements=null; elementsMedia.clear(); elementsMedia=null; mediasV.removeAllElements(); mediasV=null;
  // refresh runs in every case, including after Cancel or with nothing selected.
  refresh();
 }

 /**
  * Suspends the selected media after confirmation, giving them global state 6 locally; item nodes
  * in the tree are ignored.
  */
 private void suspendMedia()
 {
  Media media=null;
  Vector mediasV=new Vector();
  Vector wrongMedia=new Vector();
  Map elementsMedia=new Hashtable();

  if (tabbedPane.getSelectedIndex()==BrowserTab.PATIENTS.getValue())
  {
   TreePath[] currentSelection=mediasTree.getSelectionPaths();
   if (currentSelection!=null)
   {
    DefaultMutableTreeNode currentNode=null;
    for (int i=0;i<currentSelection.length;i++)
    {
     currentNode=(DefaultMutableTreeNode)(currentSelection[i].getLastPathComponent());
     if (currentNode.getUserObject() instanceof TreeItemMedia)
     {
      media=((TreeItemMedia)currentNode.getUserObject()).getMedia();
      if (media.mayBeDeleted())
      {
       mediasV.addElement(media);
       media.setGlobalState(6);
      }
      else
       wrongMedia.addElement(media);
     }
    }
   }
  }
  else
  {
   ListSelectionModel listModel=queuesTable.getSelectionModel();
   int firstIndex=listModel.getMinSelectionIndex();
   int lastIndex=listModel.getMaxSelectionIndex();
   for(int i=firstIndex; i<=lastIndex; i++) //(rows may not be in order at this stage)
   {
    if (listModel.isSelectedIndex(i))
    {
     media=tableModelQueues.getMediaAt(i);
     if (media.mayBeSuspended())
     {
      mediasV.addElement(media);
      media.setGlobalState(6);
     }
     else
      wrongMedia.addElement(media);
    }
   }
  }
  if (!wrongMedia.isEmpty())
  {
   String errorMsg="";
   for (int j=0;j<wrongMedia.size();j++)
   {
    if (!errorMsg.isEmpty())
     errorMsg+=",";
    errorMsg+=((Media)wrongMedia.elementAt(j)).getMediaI();
   }
   LorratecDialog.dialog(Language.translate("Suspend"),
    Language.translate("These media may not be suspended.")+
    " (mediaID = "+errorMsg+")",
    Language.translate("OK"),null,me,LorratecDialog.ICON_ERROR);
  }

  if (!mediasV.isEmpty())
  {
   if (LorratecDialog.dialog(Language.translate("Suspend medium"),
                 Language.translate("Are you sure that you want to suspend the selected media ?"),
                 Language.translate("OK"),Language.translate("Cancel"),this,LorratecDialog.ICON_QUESTION)==0)
   {
    for (int i=0;i<mediasV.size();i++)
    {
     System_Out_Display.addSaveMsg("TMPCGUI.suspend: media = "+((Media)mediasV.elementAt(i)).getMediaI());
     workingThread.suspendMedia(((Media)mediasV.elementAt(i)).getMediaI());
    }
   }
   // The visible tab is redrawn whenever some medium qualified, whatever the answer to the
   // confirmation.
   if (tabbedPane.getSelectedIndex()==BrowserTab.PATIENTS.getValue())
    displayMedias(null,false);
   else
    tableModelQueues.fillTable();
  }
  else
   LorratecDialog.dialog(Language.translate("Suspend"),
                        Language.translate("You must select a medium."),
                        Language.translate("OK"),null,me,LorratecDialog.ICON_ERROR);

  elementsMedia.clear(); elementsMedia=null; mediasV.removeAllElements(); mediasV=null;  
 }

 /**
  * One ReferringsManager is created on first use and reused afterwards.
  */
 private void manageReferrings()
 {
  if (manageReferringsWindow==null)
   manageReferringsWindow=new ReferringsManager(workingThread, this);
  manageReferringsWindow.setVisible(true);
 }

 /**
  * Removes the medium from every element's list in mediasElementsHash so displayMedias stops
  * showing it; the medias map is not changed here.
  */
 private void removeMediaFromInternalTables(int mediaI)
 {
  Enumeration keys=mediasElementsHash.keys();
  String elId=null;
  Vector mediasV=null;
  Enumeration mediasE=null;
  Media media=null;
  while(keys.hasMoreElements())
  {
   elId=(String)keys.nextElement();
   mediasV=(Vector)mediasElementsHash.get(elId);
   mediasE=mediasV.elements();
   while(mediasE.hasMoreElements())
   {
    media=(Media)mediasE.nextElement();
    if (media.getMediaI()==mediaI)
     mediasV.removeElement(media);
   }
  }
 }

 /**
  * After confirmation, writes the search settings, window bounds, splitter positions, column
  * widths and default queue into the application properties, then saves bounds and splitters as
  * entity parameters and the rest as user parameters.
  */
 private void saveConfiguration()
 {
  if (LorratecDialog.dialog(Language.translate("Save configuration"),
                  Language.translate("Are you sure that you want to save your current configuration ?"),
                  Language.translate("OK"),Language.translate("Cancel"),me,
                  LorratecDialog.ICON_QUESTION)==1)
   return;

  List<String> entityParameters = new ArrayList<String>();
  List<String> userParameters = new ArrayList<String>();

  // Pulls the current GUI values into the search model before they are read.
  searchGui.updateSearchModel(searchModel);
  if (searchModel.getLimitNumberOfDocuments())
  {
      thisLorratecApplication.setProperty("limitNumberOfHeader","yes");
  }
  else
  {
      thisLorratecApplication.setProperty("limitNumberOfHeader","no");
  }
  userParameters.add("limitNumberOfHeader");

  SearchModelProperties.setPropertyFromSearchPeriod(searchModel.getSearchPeriod());
  userParameters.add("searchPeriod");

  SearchCriteriaDefinition[] fieldIndexes=new SearchCriteriaDefinition[searchModel.getNbFields()];
  for(int i=0;i<fieldIndexes.length;i++)
   fieldIndexes[i]=searchModel.getField(i);
  SearchModelProperties.setPropertiesFromSearchDefaultFields(fieldIndexes);
  userParameters.add("searchDefaultFields");

  SearchModelProperties.setPropertiesFromMediaStates(searchModel.getMediaStates());
  userParameters.add("selectedMediaStates");

  Rectangle bounds=getBounds();
  // Written as x,y,width,height, the format basicGraphicalConstructor reads back.
  thisLorratecApplication.setProperty("applicationBounds",
                       bounds.x+","+bounds.y+","+bounds.width+","+bounds.height);
  entityParameters.add("applicationBounds");

  // Same main,details format that is read at start-up.
  thisLorratecApplication.setProperty("splittersPosition",
                       mainSplit.getDividerLocation()+","+detailsSplit.getDividerLocation());
  entityParameters.add("splittersPosition");

  tableModelExams.setColumnWidthsIntoProperties();
  userParameters.add("columnWidthExams");
  tableModelPatients.setColumnWidthsIntoProperties();
  userParameters.add("columnWidthPatients");
  tableModelQueues.setColumnWidthsIntoProperties();
  userParameters.add("columnWidthQueues");

  // Combo index 0 is saved as all; other indexes are mapped back to a queue name. A null name
  // leaves the property as it was, but its name is still passed to be saved.
  int q=queueSelector.getSelectedIndex();
  String queue=null;
    if (q==0)
        queue="all";
    else
        queue=Correspondancies.getExportMediaFromI(q);
  if (queue!=null)
    thisLorratecApplication.setProperty("defaultQueue",queue);
  userParameters.add("defaultQueue");

  thisLorratecApplication.saveEntityParameters(this, entityParameters);
  thisLorratecApplication.saveUserParameters(this, userParameters);
 }

 /**
  * Adds the exams selected in the exams table to the one medium selected in the tree.
  */
 private void addExamsToMedia()
 {
  Vector elIDs=new Vector();
  ListSelectionModel lsm=examsTable.getSelectionModel();
  if (!lsm.isSelectionEmpty())
  {
   int firstIndex=lsm.getMinSelectionIndex();
   int lastIndex=lsm.getMaxSelectionIndex();
   for (int i=firstIndex;i<=lastIndex;i++)
   {
    if (lsm.isSelectedIndex(i))
    {
     System_Out_Display.addSaveMsg("TMPCGUI.addExamsToMedia: adding line "+i);
     elIDs.addElement(tableModelExams.getElementIdAt(i));
    }
   }
  }
  System_Out_Display.addSaveMsg("TMPCGUI.addExamsToMedia: selected ElIDs = "+elIDs);

  Media media=null;
  DefaultMutableTreeNode currentNode=null;
  // getSelectionPath gives only the first selected path, and it must be a medium node, not an
  // item.
  TreePath currentSelection=mediasTree.getSelectionPath();
  if (currentSelection!=null)
  {
   currentNode=(DefaultMutableTreeNode)(currentSelection.getLastPathComponent());
   if (currentNode.getUserObject() instanceof TreeItemMedia)
   {
    media=((TreeItemMedia)currentNode.getUserObject()).getMedia();
   }
  }
  System_Out_Display.addSaveMsg("TMPCGUI.addExamsToMedia: media = "+media);
  if (media==null)
  {
   LorratecDialog.dialog(Language.translate("Add exams to medium"),
                 Language.translate("You must select a medium."),
                 Language.translate("OK"),null,me,LorratecDialog.ICON_ERROR);
   return;
  }
  if (!media.mayBeUpdated())
  {
   LorratecDialog.dialog(Language.translate("Add exams to medium"),
                 Language.translate("You may not update this medium."),
                 Language.translate("OK"),null,me,LorratecDialog.ICON_ERROR);
   return;
  }

  String id=null;
  Vector wrongElIDs=new Vector();
  // Removes in place the IDs already in the medium and collects them in wrongElIDs. With [a,b,c]
  // and b in the medium: i=1 removes b and steps back to 0, the end test 0==1 fails, i becomes 1
  // and reads c, then 1==1 stops. The i-- keeps the next ID from being skipped.
  for(int i=0;!elIDs.isEmpty();i++)
  {
   id=(String)elIDs.elementAt(i);
   for (int j=0;j<media.getNbItems();j++)
   {
    if (id.equals(media.getMediaItems().elementAt(j).getElementID()))
    {
     // This ElID is present in the media
     wrongElIDs.addElement(id);
     elIDs.removeElementAt(i--);
     break;
    }
   }
   if (i==elIDs.size()-1)
    break;
  }
  // A warning is shown, but the remaining exams are still added.
  if (!wrongElIDs.isEmpty())
  {
   LorratecDialog.dialog(Language.translate("Add exams to medium"),
                 Language.translate("Some exams are already in the medium.")+"\n"+
                 Language.translate("Only the other exams will be added to this medium"),
                 Language.translate("OK"),null,me,LorratecDialog.ICON_ERROR);
  }

  if (elIDs.isEmpty())
  {
   LorratecDialog.dialog(Language.translate("Add exams to medium"),
                 Language.translate("You must select at least one exam."),
                 Language.translate("OK"),null,me,LorratecDialog.ICON_ERROR);
   return;
  }
  // We have selected an exam (otherwise 'isEmpty()' has already returned a value)
  if (!elIDs.isEmpty() && media!=null)
  {
   if (LorratecDialog.dialog(Language.translate("Add exams to medium"),
                    Language.translate("Do you want to add the selected exams to medium")+" \""+
                    currentNode+"\" ?",
                    Language.translate("OK"),Language.translate("Cancel"),me,LorratecDialog.ICON_QUESTION)==0)
   {
    // Cancel returns before any local update.
    workingThread.addElementsToMedia(media.getMediaI(),elIDs);
   }
   else
    return;
  }

  // Local data is updated at once: the medium in medias gains the IDs, and each ID's list in
  // mediasElementsHash gains that medium, before the tree is redrawn.
  int mediaI=media.getMediaI();
  String elID=null;
  // Update the medias
  media=(Media)medias.get(mediaI);
  if (media!=null)
  {
   for (int j=0;j<elIDs.size();j++)
   {
    elID=(String)elIDs.elementAt(j);
    media.addElement(elID);
   }
  }
  // Update mediasElementsHash
  Vector mediasForElement=null;
  for (int j=0;j<elIDs.size();j++)
  {
   elID=(String)elIDs.elementAt(j);
   mediasForElement=(Vector)mediasElementsHash.get(elID);
   if (mediasForElement==null)
   {
    mediasForElement=new Vector();
    mediasElementsHash.put(elID,mediasForElement);
   }
   mediasForElement.addElement(media);
  }
  displayMedias(null,false);

  elIDs=null; media=null; currentNode=null; mediasForElement=null;
 }

 /**
  * Recomputes the exams filter and the media tree from the selected patients, then copies the
  * selected lines into the patients model.
  */
 private void updateDisplayAccordingToPatients()
 {
  ListSelectionModel lsm=patientsTable.getSelectionModel();
  int i=0; int j=0;
  if (!lsm.isSelectionEmpty())
  {
   Vector selectedRows=new Vector();
   for (i=lsm.getMinSelectionIndex();i<=lsm.getMaxSelectionIndex();i++)
   {
    if (lsm.isSelectedIndex(i))
     selectedRows.addElement(Integer.valueOf(i));
   }
   Vector elements=new Vector();
   Hashtable examsFilter=null;
   boolean exclusive=false;
   // One patient: the filter maps each of that patient's exam IDs to itself.
   if (selectedRows.size()==1)
   {
    elements=new Vector();
    tableModelPatients.getElementsOfPatientAt(((Integer)selectedRows.elementAt(0)).intValue(),elements);
    examsFilter=new Hashtable();
    for (i=0;i<elements.size();i++)
     examsFilter.put(((basicElHeader)elements.elementAt(i)).getId(),
                     ((basicElHeader)elements.elementAt(i)).getId());
   }
   else
   {
    // Several patients: headers are gathered in examsFilter keyed by ID, which drops duplicates,
    // then copied back into elements; examsFilter is replaced by an empty table before setFilter.
    exclusive=false;
    elements=new Vector();
    examsFilter=new Hashtable();
    for (i=0;i<selectedRows.size();i++)
    {
     tableModelPatients.getElementsOfPatientAt(((Integer)selectedRows.elementAt(i)).intValue(),elements);
     for (j=0;j<elements.size();j++)
     {
      examsFilter.put(((basicElHeader)elements.elementAt(j)).getId(),
                      elements.elementAt(j));
     }
    }
    Enumeration enumeration=examsFilter.elements();
    elements.removeAllElements();
    while(enumeration.hasMoreElements())
     elements.addElement(enumeration.nextElement());
    examsFilter=new Hashtable();
   }
   tableModelExams.setFilter(examsFilter);
   // The media tree is not redrawn while the patients model is sorting.
   if (!tableModelPatients.isSorting())
    displayMedias(elements,exclusive);
  }

  ListSelectionModel listModel=patientsTable.getSelectionModel();
  int firstIndex=listModel.getMinSelectionIndex();
  int lastIndex=listModel.getMaxSelectionIndex();
  // The model's selected lines are rebuilt from the current selection; clearSelectedPatients is
  // skipped on an empty table.
  if (tableModelPatients.getRowCount()!=0)
   tableModelPatients.clearSelectedPatients();
  for(i=firstIndex; i<=lastIndex; i++)
  {
   if (listModel.isSelectedIndex(i))
    tableModelPatients.addSelectedPatientLine(i);
  }
 }

 // Listeners
 private class MyComponentAdapter extends ComponentAdapter
 {
  public void componentResized(ComponentEvent e)
  {
   // Keep the main divider proportional when the main split pane is resized,
   //  leaving at least 100 pixels per patients column
   if (e.getSource()==mainSplit && mainSplit.getWidth()!=mainSplitlastWidth)
   {
	// First resize: the saved divider, or half the width. Later resizes keep the proportion:
	// divider 400 on a 1000 pixel split resized to 1200 becomes 400*1200/1000 = 480. Any result is
	// raised to 100 pixels per patients column, so with 5 columns it becomes 500.
	int leftWidth;
	if (mainSplitlastWidth==-1)
	{
	 if (mainSplitDefaultDivider!=-1)
	  leftWidth=mainSplitDefaultDivider;
	 else
	 {
	  leftWidth=(int)(mainSplit.getWidth()*0.5);
	  leftWidth=Math.max(leftWidth,100*tableModelPatients.getColumnCount());
	 }
	}
	else
	{
	 leftWidth=(mainSplit.getDividerLocation()*mainSplit.getWidth())/mainSplitlastWidth;
     leftWidth=Math.max(leftWidth,100*tableModelPatients.getColumnCount());
	}
    leftWidth=Math.max(leftWidth,100*tableModelPatients.getColumnCount());

    // The width is stored so the next resize scales from it; resizes that keep the same width fail
    // the test above and change nothing.
    mainSplitlastWidth=mainSplit.getWidth();
    mainSplit.setDividerLocation(leftWidth);
   }
  }
 }

 private class MyMenuActionListener implements ActionListener
 {
  /**
   * Dispatches by event source; both delete items call the same delete, which decides between
   * whole media and items from the selection.
   */
  public void actionPerformed(ActionEvent e)
  {
   Object source = e.getSource();
   if (source==mnuFirstRefresh)
    refresh();
   else if (source==mnuFirstSaveConfig)
    saveConfiguration();
   else if (source==mnuFirstExit)
    doLocalExit();
   else if (source==mnuPatientsPrint)
    printPatient();
   else if (source==mnuMediaDelete)
    delete();
   else if (source==mnuMediaDeleteItem)
    delete();
   else if (source==mnuMediaPrint)
    printMedia();
   else if (source==mnuMediaNew)
    newMedia();
   else if (source==mnuMediaAddExams)
    addExamsToMedia();
   else if (source==mnuMediaSuspend)
    suspendMedia();
   else if (source==mnuDoctorsManage)
    manageReferrings();
  }
 }

 private class MyButtonActionListener implements ActionListener
 {
  /**
   * Buttons of both tabs share handlers; the Queues tab Publish button uses printMedia2, which
   * reads the queues table instead of the tree.
   */
  public void actionPerformed(ActionEvent e)
  {
   if (e.getSource()==refreshButton)
    refresh();
   else if (e.getSource()==printPatientsButton)
    printPatient();
   else if (e.getSource()==printMediaButton)
    printMedia();
   else if (e.getSource()==printMediaButton2)
    printMedia2();
   else if (e.getSource()==deleteMediaButton ||
            e.getSource()==deleteMediaButton2)
    delete();
   else if (e.getSource()==examsToMediasButton)
    addExamsToMedia();
   else if (e.getSource()==moveToTopButton)
    moveToTop();
   else if (e.getSource()==suspendMediaButton ||
            e.getSource()==suspendMediaButton2)
    {suspendMedia();}
   else if (e.getSource()==newMediaButton)
    newMedia();
  }
 }

 private class myPatientsTableSelectionListener implements ListSelectionListener
 {
  public void valueChanged(ListSelectionEvent e)
  {
   // Only the final event of a selection gesture is handled.
   if (e.getValueIsAdjusting()) return;
   updateDisplayAccordingToPatients();
  }
 }

 private class myQueuesTableSelectionListener implements ListSelectionListener
 {
  public void valueChanged(ListSelectionEvent e)
  {
   if (e.getValueIsAdjusting()) return;
   // Copies the selected queue rows into the queues model, clearing its previous list first when
   // the table has rows.
   ListSelectionModel listModel=queuesTable.getSelectionModel();
   int firstIndex=listModel.getMinSelectionIndex();
   int lastIndex=listModel.getMaxSelectionIndex();
   if (tableModelQueues.getRowCount()!=0)
    tableModelQueues.clearSelectedMedias();
   for(int i=firstIndex; i<=lastIndex; i++)
   {
    if (listModel.isSelectedIndex(i))
     tableModelQueues.addSelectedMediaLine(i);
   }
  }
 }

 private class MyTabbedPaneChangeListener implements ChangeListener
 {
  public void stateChanged(ChangeEvent e)
  {
   // A tab switch refreshes through the working thread, redraws the newly visible tab and gives
   // the search GUI the matching style.
   if (tabbedPane.getSelectedIndex()!=lastTabSelected)
   {
    // We must use this back-up variable in case the selected index becomes
    // modified without this listener being updated
    lastTabSelected=tabbedPane.getSelectedIndex();
    if (lastTabSelected==BrowserTab.PATIENTS.getValue())
    {
     refresh();
     tableModelPatients.fillTable();
     tableModelPatients.reSort();
     updateDisplayAccordingToPatients();
     searchGui.setGUIstyle(SearchGUI.GUI_STYLE_TMPC_PATIENTS);
    }
    else if (lastTabSelected==TAB_QUEUES)
    {
     refresh();
     // Reselecting queueToBeDisplayed fires MyItemListener, which refills, only when the index
     // changes; when it is already selected and progress data exists, the table is refilled here
     // instead.
     int q=queueSelector.getSelectedIndex();
     queueSelector.setSelectedIndex(queueToBeDisplayed);
     if (q==queueToBeDisplayed && mediaProgressSubStatus!=null)
      tableModelQueues.fillTable();
     searchGui.setGUIstyle(SearchGUI.GUI_STYLE_TMPC_QUEUES);
    }
   }
  }
 }

 private class MyItemListener implements ItemListener
 {
  public void itemStateChanged(ItemEvent e)
  {
   // Ignored while setExportMedia fills the combo with queueToBeDisplayed at -1; afterwards each
   // selection becomes the displayed queue.
   if (e.getSource()==queueSelector && queueToBeDisplayed!=-1)
   {
    queueToBeDisplayed=queueSelector.getSelectedIndex();
    tableModelQueues.setSelectedQueue(queueToBeDisplayed);
    tableModelQueues.fillTable();
   }
  }
 }

 private class MyMouseListener implements MouseListener
 {
  public void mouseClicked(MouseEvent e)
  {
  }
  public void mouseEntered(MouseEvent e)
  {
  }
  public void mouseExited(MouseEvent e)
  {
  }
  public void mousePressed(MouseEvent e)
  {
   if (e.getSource()==queuesTable)
   {
    // Right button pressed with no other modifier: the medium under the pointer is rendered
    // through the mediaInfo.html template under localBasePath/data and shown in a viewer, then
    // that row is selected. Failures are logged.
    if (e.getModifiersEx()==InputEvent.BUTTON3_DOWN_MASK)
    {
      PropertiesObjects objects = new PropertiesObjects();
      int row=queuesTable.rowAtPoint(e.getPoint());
      if (row==-1) return;

      objects.put("media",tableModelQueues.getMediaAt(row));
      FileTemplate template = new FileTemplate(objects);
      File htmlTemplate = new File(thisLorratecApplication.getAbsolutePathProperty("localBasePath") + File.separator
              + "data" + File.separator + "mediaInfo.html");

      try
      {
        String html = template.generateFromFile(htmlTemplate);
        SimpleHtmlViewer viewer  = new SimpleHtmlViewer(TMPCGUI.this, Language.translate("Medium information"), null);
        viewer.setTypeAndText("text/html", html);
        viewer.setVisible(true);
      }
      catch (Throwable t)
      {
        System_Out_Display.addSaveError(t,"Generating HTML media report");
      }

      queuesTable.getSelectionModel().setSelectionInterval(row, row);
    }
    else if (e.getClickCount()==2)
    {
     // Double click: uses the lead selected row, selects that medium's patients in the patients
     // model and switches to the Patients tab; a medium with no patient does nothing.
     int index=queuesTable.getSelectionModel().getLeadSelectionIndex();
     Media media=tableModelQueues.getMediaAt(index);
     Vector patients=media.getPatients(headersHash);
     if (patients.size()==1)
     {
      tableModelPatients.selectPatient((Patient)patients.elementAt(0));
      tabbedPane.setSelectedIndex(BrowserTab.PATIENTS.getValue());
     }
     else if (patients.size()>1)
     {
      tableModelPatients.selectPatients(patients);
      tabbedPane.setSelectedIndex(BrowserTab.PATIENTS.getValue());
     }
    }
   }
  }
  public void mouseReleased(MouseEvent e)
  {
  }
 }

 // Useful routines
 // Keeps only the elements that are selected in the exams table (all if none is selected)
 private void filterElementsViaSelection(Vector bels)
 {
  ListSelectionModel lsm=examsTable.getSelectionModel();
  if (lsm.isSelectionEmpty()) return;
  int firstIndex=lsm.getMinSelectionIndex();
  int lastIndex=lsm.getMaxSelectionIndex();

  boolean found=false; String id=null;
  // b only advances when the element is kept, because a removal shifts the next element into
  // position b. With [e1,e2,e3] and only e2 selected in the exams table, [e2] remains.
  for (int b=0;b<bels.size();)
  {
   id=((basicElHeader)bels.elementAt(b)).getId();
   found=false;
   for (int i=firstIndex; i<=lastIndex; i++)
   {
    if (lsm.isSelectedIndex(i) && tableModelExams.getElementIdAt(i).equals(id))
    {
     found=true;
     break;
    }
   }
   if (!found) bels.removeElementAt(b);
   else b++;
  }
 }

 /**
  * Index of the current tab: 0 for Patients and 1 for Queues, the order in which the constructor
  * adds them.
  */
 public int getSelectedPanel() {return tabbedPane.getSelectedIndex();} 

 /**
  * Header renderer for the queues table: copies the table header's colours and font and shows an
  * icon from the column's sort status.
  */
 class MyTableHeaderRenderer extends JLabel implements TableCellRenderer
 {
  public MyTableHeaderRenderer()
  {
   super();
   setOpaque(true);
   setHorizontalAlignment(SwingConstants.CENTER);
  }

  public Component getTableCellRendererComponent(JTable table, Object value,
                            boolean isSelected, boolean hasFocus, int row, int column)
  {
   JTableHeader header=table.getTableHeader();
   if(header!=null)
   {
    setForeground(header.getForeground());
    setBackground(header.getBackground());
    setFont(header.getFont());
   }
   setBorder(UIManager.getBorder("TableHeader.cellBorder"));
   setText((String)value);
   setToolTipText(Language.translate("Use (Ctrl) to specify the secondary column for the sort"));
   TableModel tm=table.getModel();
   int sortStatus=0;
   // Status comes from the tableModelQueues field for the queues model and from the table's own
   // model for a BrowserTableModelHash; any other model gets no icon.
   if (tm instanceof TableModelQueues)   
    sortStatus=tableModelQueues.getColumnSortStatus(column);
   if (tm instanceof BrowserTableModelHash)
    sortStatus=((BrowserTableModelHash)tm).getColumnSortStatus(column);
   // Bit 1 selects the main-sort icons and bit 2 the secondary ones, and only the exact values 1
   // and 2 pick the ascending icon: 1 gives sortMainAsc, 3 sortMainDesc, 2 sortSecAsc and 6
   // sortSecDesc.
   if ((sortStatus&1)==1)
   {
    if (sortStatus==1)
     setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("sortMainAsc.gif"));
    else
     setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("sortMainDesc.gif"));
   }
   else if ((sortStatus&2)!=0)
   {
    if (sortStatus==2)
     setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("sortSecAsc.gif"));
    else
     setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("sortSecDesc.gif"));
   }
   else
    setIcon(null);
   return this;
  }
 }

 /**
  * Gives listeners access to the producer that fires SearchPerformedEvent from performSearch.
  */
 @Override
 public DefaultEventProducer getEventProducer()
 {
   return eventProducer;
 }
}
