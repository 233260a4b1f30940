/*
 * Runs a small Swing control window for image acquisition. On construction it builds the toolbars,
 * places itself and launches an external acquisition program from the configured command line.
 * Each button or window event becomes an integer command passed to the TmdThread. The thread
 * reports results back through the do...Successful methods, which update the study and video flags
 * and call reevaluateEnabledActions so the buttons follow the new state. An optional combo box
 * pushes the chosen TmdModality to the same thread, and closing the window asks for confirmation
 * before disposing the frame and sending the exit command.
 */
package lorratec.entity.tmd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lorratec.awt.AbstractDialog;
import lorratec.awt.AbstractFrame;
import lorratec.awt.ImageIconManager;
import lorratec.awt.ScreenUtilities;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.awt.actions.ActionsToolbar;
import lorratec.awt.actions.IActionsToolbarListener;
import lorratec.entity.BasicEntity;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DisplayOptimizer;
import lorratec.om.image.enums.ScreenPortionType;
import lorratec.util.ExecuteCommand;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

public class TMDGUI extends JFrame {
    /**
     * Width in pixels of the strip this frame takes at the right edge of the browser bounds when
     * displayJavaGUI is true.
     */
    private static final int TMD_JAVA_PART_WIDTH = 200;
   	/**
   	 * Values accepted by setFolderShowMode and held in the static folderShowMode.
   	 */
   	public static final int FOLDER_HIGHLIGHT_SENT_ITEMS = 1;
   	public static final int FOLDER_HIGHLIGHT_UNSENT_ITEMS_TO_BE_DELETED = 2;
   	
   	private Rectangle originalBounds = null;
	private TMDActions actions = null;
	ActionsToolbar mainToolbar;
	private JComboBox tmdModalityCB = null;
	/**
	 * Study and video state flags; only the do...Successful callbacks change them, the public
	 * getters read them, and doEndStudySuccessful clears all three.
	 */
	private boolean insideAStudy = false;
	private boolean isVideoRecordingStarted = false;
	private boolean videoPaused = false;
	/**
	 * Receives every command; while it is null, setCommand logs an error and sends nothing.
	 */
	private TmdThread workingThread = null;
	private String titleOfCapplication = null;
	
	/**
	 * Returned as is by getPreferredSize, so until setPreferredSize is called the frame reports a
	 * null preferred size.
	 */
	private Dimension prefSize = null;
	
	
	public void setPreferredSize(Dimension dim) {
		prefSize = dim;
	}

	public Dimension getPreferredSize() {
		return prefSize;
	}
	
	public String getTitleOfCApplication() {
		return titleOfCapplication;
	}			 
	
	/**
	 * The working thread must be assigned before buildTheGUI, because selecting the first modality
	 * in the combo box calls workingThread.setTmdModality. The title must be computed before
	 * startCApplication, which puts it into the launch command.
	 */
	public TMDGUI(String title, TmdThread myWorkingThread) {
		super(title);
		//managing the icon definition
		AbstractFrame.setFrameIcon(this);
		
		workingThread = myWorkingThread;
		actions = new TMDActions(this);
		buildTheGUI(title);
		
		// compute my bounds
		if (thisLorratecApplication.getBooleanProperty("displayJavaGUI", false)) {
			originalBounds = getBrowserBounds();
			System_Out_Display.addSaveMsg("Application bounds = "+originalBounds.x+","+originalBounds.y+","+originalBounds.width+","+originalBounds.height);
			// Keeps the full height and the right edge of the browser bounds but only
			// TMD_JAVA_PART_WIDTH pixels of width: bounds 0,0,1920,1080 give 1720,0,200,1080.
			setBounds(new Rectangle(
				originalBounds.x+originalBounds.width-TMD_JAVA_PART_WIDTH,originalBounds.y,
				TMD_JAVA_PART_WIDTH,originalBounds.height));
		} else {
			// Without the Java GUI the frame is shrunk to 10x10 and centred on the first screen,
			// and that screen's full rectangle becomes originalBounds.
			originalBounds = new Rectangle(ScreenUtilities.getScreenLeftCorner(0), ScreenUtilities.getOneScreenSize());
			setPreferredSize(new Dimension(10, 10));
			AbstractDialog.positionRelativeCenteredToBounds(this, originalBounds);
		}
						
		titleOfCapplication = BasicEntity.getInstance().getName() + " - " + Language.translate("Image acquisition").trim();

		this.startCApplication();
	}
	
	
	
	/**
	 * Reads a bounds string, preferring the lorratec.gui.bounds system property over the
	 * browserBounds application property. It converts the string through findCoordinate into x, y,
	 * width and height. A missing or empty string, or one that yields no coordinates, falls back
	 * to the usable part of screen 0.
	 */
	private Rectangle getBrowserBounds() {
		String boundsParam = thisLorratecApplication.getProperties("browserBounds");

		// The lorratec.gui.bounds system property, when present, overrides the browserBounds
		// application property.
		if (System.getProperty("lorratec.gui.bounds") != null) {
			boundsParam = System.getProperty("lorratec.gui.bounds");
		}

		if (boundsParam != null && !boundsParam.isEmpty()) {
			int[] coord = thisLorratecApplication.findCoordinate(boundsParam, null);
			if (coord != null) {
				return new Rectangle(coord[0], coord[1], coord[2], coord[3]);
			}
		}  

		return  DisplayOptimizer.getUsablePortionOfScreen(0, false, ScreenPortionType.ALL);
	}

	/**
	 * Fills the placeholders of the imageAcquisitionPartProgram command line and starts it as a
	 * separate process. Any Throwable is logged and turned into false, a result the constructor
	 * does not check.
	 */
	private boolean startCApplication() {
		String line = null;
		try {
			line = thisLorratecApplication.getProperties("imageAcquisitionPartProgram");
			line = StringUtilities.replace(line,"{$title$}",this.getTitleOfCApplication());
			line = StringUtilities.replace(line,"{$port$}",""+workingThread.getListeningPort()).trim();
			line = StringUtilities.replace(line,"{$language$}",Language.translate("ENG")).trim();
			line = StringUtilities.replace(line,"{$tmdModalities$}", TmdModality.getStringListOfTmdModalitiesName()).trim();

			System_Out_Display.addSaveMsg("TMDGUI.startCapplication: launching application ["+line+"]");
			File dir = null;
			int lastCharOfDir = -1;
			// The program path is the text up to the first space, or, for a line starting with a
			// quote, the text inside the quotes: tools/acq -p 4000 gives tools/acq. With no space,
			// or no closing quote, dir stays null and the process starts in the current directory.
			if(line.startsWith("\"")){
				lastCharOfDir = line.indexOf("\"",1);
			}else{
				lastCharOfDir = line.indexOf(" ");
			}
			if(lastCharOfDir != -1) {
				// For a quoted path the quotes are left out of the File name.
				dir = new File(line.substring(line.startsWith("\"") ? 1 : 0,lastCharOfDir));
			}


			// The program's parent folder becomes both the process working directory and the
			// thread's tools directory. A path with no parent folder makes getParent return null,
			// so new File throws and the launch is logged as failed.
			if(dir != null) {
				dir = new File(dir.getParent());
				workingThread.setToolsDirectory(dir);
			}
			Runtime.getRuntime().exec(ExecuteCommand.splitCommandLine(line),null,dir);
			return true;
		} catch(Throwable t) {
			System_Out_Display.addSaveError(t,"executing ["+line+"]");
			return false;
		}
	}

	ActionList getActions() {
		return actions;
	}

	
	/**
	 * Lays out the title row at the top, the action toolbars in the centre and the exit toolbar at
	 * the bottom, inside a 10-pixel empty border.
	 */
	private void buildTheGUI(String title) {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		getContentPane().add(mainPanel);
		setBackground(Color.lightGray);


		// add window listeners
		WindowAdapter wa = getWindowAdapter();
		if(wa != null) {
			addWindowListener(wa);			
		}
		// Closing is left to the window listener, which asks for confirmation first.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		JPanel titlePanel = new JPanel(new BorderLayout());
		Icon logo = ImageIconManager.getInstance().retrieveIconFromName("lorratecLogoText.gif");
		titlePanel.add(new JLabel(logo), BorderLayout.WEST);
		Vector tmdModalities = TmdModality.getTmdModalities();
		// With no modalities a bold title label is shown; otherwise a modality combo box takes its
		// place.
		if((tmdModalities == null) || (tmdModalities.isEmpty())) {
			JLabel label = new JLabel(title, JLabel.CENTER); 
			label.setFont(new Font(label.getFont().getName(),Font.BOLD,18));
			label.setMinimumSize(new Dimension(100,30));

			titlePanel.add(label,BorderLayout.CENTER);
		} else {

			tmdModalityCB = new JComboBox(new TmdModalityCBModel(tmdModalities));
			// Selecting index 0 goes through TmdModalityCBModel.setSelectedItem, so the thread
			// receives the first modality before the user makes any choice.
			tmdModalityCB.setSelectedIndex(0);
			titlePanel.add(tmdModalityCB, BorderLayout.EAST);
		}


		titlePanel.add(Box.createVerticalStrut(20),BorderLayout.SOUTH);
		mainPanel.add(BorderLayout.NORTH,titlePanel);

		JPanel toolsPanel = createButtonsPanel();
		mainPanel.add(BorderLayout.CENTER,toolsPanel);

		// Runs once every action exists, so the initial enabled states match the all-false study
		// and video flags.
		getActions().reevaluateEnabledActions();


		// create buttons toolbar
		ActionsToolbar quitToolbar = new BrowserToolbar(actions,this,"exit",SwingConstants.VERTICAL);
		JPanel panel = new JPanel();
		panel.add(quitToolbar);
		mainPanel.add(BorderLayout.SOUTH, panel);
	}
	
	
	/**
	 * Stacks the toolbars top to bottom in the order they are added. Each button string lists
	 * action ids separated by semicolons, and the two video toolbars lay their pair of buttons out
	 * horizontally.
	 */
	private JPanel createButtonsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		
		ActionsToolbar topToolbar = new BrowserToolbar(actions,this,"newstudy",SwingConstants.VERTICAL);
		panel.add(topToolbar);
		ActionsToolbar startStopVideoToolbar = new BrowserToolbar(actions,this,"startvideo;endvideo",SwingConstants.HORIZONTAL);
		panel.add(startStopVideoToolbar);
		ActionsToolbar resumePauseVideoToolbar = new BrowserToolbar(actions,this,"resumevideo;pausevideo",SwingConstants.HORIZONTAL);
		panel.add(resumePauseVideoToolbar);
		ActionsToolbar photoToolbar = new BrowserToolbar(actions,this,"takephoto",SwingConstants.VERTICAL);
		panel.add(photoToolbar);
		ActionsToolbar concludeStudyToolbar = new BrowserToolbar(actions,this,"endstudy;-;managestudies",SwingConstants.VERTICAL);
		panel.add(concludeStudyToolbar);
		
		return panel;
	}

	private static class BrowserToolbar
		extends ActionsToolbar implements IActionsToolbarListener {

		/**
		 * A fixed toolbar: neither customisable nor floatable, filled from the given button list,
		 * and registered as its own change listener. Its handler is empty, so action changes are
		 * not acted on.
		 */
		BrowserToolbar(ActionList actions, Frame owner,
			String buttonsList, int orientation) {
			super(actions, owner );
			setCustomisable( false );
			setOrientation(orientation);
			setFloatable(false);
			addAnActionToMapping(buttonsList, false);
			addChangeListener(this);
			validate();
			repaint();
		}

		/* (non-Javadoc)
		 * @see IActionsToolbarListener#onActionsChanged(java.util.Map, boolean)
		 */
		public void onActionsChanged(Map<String, List<Action>> actions,
				boolean saveInProperties) {
		}
	}

	/**
	 * Shows a confirmation dialog over the application's reference frame. Any answer other than
	 * the second button disposes this frame and then tells the thread to exit.
	 */
	protected void doExit() {
		int result = LorratecDialog.forceDialog(
				Language.translate("Exit"),
				StringUtilities.formatMessage(
						Language.translate("Are you sure that you want to exit the {0} ?"),
						new String[]{thisLorratecApplication.getReferenceEntity().getName()}),
				Language.translate("OK"),
				Language.translate("Cancel"),
				thisLorratecApplication.getReferenceFrame(),
				LorratecDialog.ICON_QUESTION);
		// 1 is the second button ("Cancel"): stay open
		if(result == 1) {
			return;
		}
		dispose();
		workingThread.setCommand(TmdThread.COMMAND_EXIT);
	}

	/**
	 * Routes the close button to doExit and forwards iconify and deiconify to the thread as
	 * minimize and maximize commands.
	 */
	private class MyWindowListener extends WindowAdapter {
		public void windowClosing(WindowEvent event) {
			doExit();
		}
		public void windowIconified(WindowEvent e) {
			setCommand(TmdThread.COMMAND_MINIMIZE);

		}
		public void windowDeiconified(WindowEvent e) {		
			setCommand(TmdThread.COMMAND_MAXIMIZE);
		}

	}

	WindowAdapter getWindowAdapter() {
		return new MyWindowListener();
	}

	/**
	 * Each do... action only sends a command; the matching flags change later, when the thread
	 * calls the corresponding do...Successful method.
	 */
	protected void doNewStudy() {
		setCommand(TmdThread.COMMAND_NEW_STUDY);
	}

	protected void doNewStudySuccessful() {
		insideAStudy = true;
		getActions().reevaluateEnabledActions();
	}

	protected void doStartVideo() {
		setCommand(TmdThread.COMMAND_START_VIDEO);
	}

	protected void doStopVideo() {		
		setCommand(TmdThread.COMMAND_END_VIDEO);
	}

	protected void doStartVideoSuccessful() {
		isVideoRecordingStarted = true;
		getActions().reevaluateEnabledActions();
	}

	protected void doStopVideoSuccessful() {
		isVideoRecordingStarted = false;
		videoPaused = false;
		getActions().reevaluateEnabledActions();
	}	

	/**
	 * Toggles from the current flag: while videoPaused is false it asks to pause, otherwise to
	 * resume. The flag itself changes only in doPauseResumeVideoSuccessFul.
	 */
	protected void doPauseVideo() {
		doPauseVideo(!videoPaused);
	}

	protected void doPauseVideo(boolean pause) {
		if(pause) {
			setCommand(TmdThread.COMMAND_PAUSE_VIDEO);
		} else {
			setCommand(TmdThread.COMMAND_RESUME_VIDEO);
		}
	}

	protected void doPauseResumeVideoSuccessFul(boolean pause) {
		this.videoPaused = pause;
		if(videoPaused) {
			System_Out_Display.addSaveMsg("Video recording is now paused");			
		} else {
			System_Out_Display.addSaveMsg("Video is now recording");
		}
		getActions().reevaluateEnabledActions();
	}

	public boolean isInAStudy() {
		return insideAStudy;
	}

	public boolean isVideoRecordingStarted() {
		return isVideoRecordingStarted;
	}

	public boolean isVideoPaused() {
		return videoPaused;
	}

	public void doTakePhoto() {
		setCommand(TmdThread.COMMAND_PHOTO);		
	}

	protected void doTakePhotoSuccessful() {
		System_Out_Display.addSaveMsg("Photo taken");
	}

	/**
	 * Issues END_VIDEO before END_STUDY, so a recording in progress is ended as part of ending the
	 * study.
	 */
	public void doEndStudy() {				
		setCommand(TmdThread.COMMAND_END_VIDEO);		
		setCommand(TmdThread.COMMAND_END_STUDY);
	}

	public void doEndStudySuccessful() {
		System_Out_Display.addSaveMsg("End of the study");
		insideAStudy = false;
		isVideoRecordingStarted = false;
		videoPaused = false;
		actions.reevaluateEnabledActions();
	}

	public void manageStudies() {
		setCommand(TmdThread.COMMAND_MANAGE_STUDIES);
	}
	
	/**
	 * Single path for all commands to the thread; when no thread was given it logs and returns
	 * false instead of throwing.
	 */
	private boolean setCommand(int command) {
		if(workingThread == null) {
			System_Out_Display.addSaveError("TMDGUI: workingThread not defined: impossible to perform operations");
			return false;
		}
		workingThread.setCommand(command);
		return true;
	}
	
	
	
	/**
	 * Combo box model over the modality vector that tracks the selection as an index; choosing an
	 * item also makes it the thread's current modality.
	 */
	private class TmdModalityCBModel extends AbstractListModel implements ComboBoxModel {
		private Vector tmdModalities = null; 
		private int selectedItem = -1;
		public TmdModalityCBModel(Vector tmdModalities) {
			this.tmdModalities = tmdModalities;
		}
		
		/**
		 * Matches by equals and takes the first equal element. An item not in the vector, null
		 * included, leaves both the selection and the thread's modality unchanged.
		 */
		public void setSelectedItem(Object anItem) {
			if(tmdModalities == null) {
				return;
			}
			for(int i=0;i<tmdModalities.size();i++) {
				if(tmdModalities.elementAt(i).equals(anItem)) {
					selectedItem = i;
					workingThread.setTmdModality((TmdModality) anItem);
					break;
				}
			}
		}

		public Object getSelectedItem() {
			if(tmdModalities == null) {
				return null;
			}
			// An index of -1 (nothing selected) or one past the end yields null rather than an
			// exception.
			if((selectedItem < 0) || (selectedItem >= tmdModalities.size())) {
				return null;
			}
			return tmdModalities.elementAt(selectedItem);
		}

		public int getSize() {
			if(tmdModalities == null) {
				return 0;
			}
			return tmdModalities.size();
		}

		public Object getElementAt(int index) {
			if(tmdModalities == null) {
				return null;	
			}
			if((index < 0) || (index >= tmdModalities.size())) {
				return null;
			}
			return tmdModalities.elementAt(index);
		}
		
	}


	/**
	 * Static, so every TMDGUI instance shares the mode, and the static getter can read it without
	 * a frame.
	 */
	private static int folderShowMode = TMDGUI.FOLDER_HIGHLIGHT_SENT_ITEMS;

	/**
	 * 
	 * @param mode is one of TMDGUI.FOLDER_HIGHLIGHT_SENT_ITEMS; TMDGUI.FOLDER_HIGHLIGHT_UNSENT_ITEMS_TO_BE_DELETED
	 */
	void setFolderShowMode(int mode) {
		folderShowMode = mode;
	}
	/**
	 * 
	 * @return one of TMDGUI.FOLDER_HIGHLIGHT_SENT_ITEMS; TMDGUI.FOLDER_HIGHLIGHT_UNSENT_ITEMS_TO_BE_DELETED
	 */
	public static int getFolderShowMode() {
		return folderShowMode;
	}
	
	/**
	 * Returns the bounds computed in the constructor (the browser bounds or the first screen's
	 * rectangle), not this frame's own bounds.
	 */
	public Rectangle getGuiBounds() {
		return originalBounds;
	}
	
	
}
