/*
 * Shows a modal dialog where the user picks how a browser window and viewer windows are laid out
 * over the physical screens. The choices are the current configuration, automatic scenarios
 * matched to the screen count, a manual mode (browser screen, split, frozen screen, viewer
 * checkboxes) and the newest backup files. The nested ScreenConfigurationModel holds the state:
 * the physical screens, a derived screen list where each split screen becomes two halves named
 * like "1a" and "1b", per-screen viewer flags, and two ScreenConfiguration objects, currentConfig
 * read from the application properties and appliedConfig being edited. Combo box models write into
 * the model, which recomputes through updateModel and fires events; the dialog's onUpdate and
 * ScreensPanel's update redraw in response. Save writes the applied configuration to properties
 * and to file, Apply pushes it into properties and moves the reference frame, and Cancel restores
 * the saved configuration.
 */
package lorratec.awt;

import com.lorratec.core.collection.CollectionsUtils;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.slf4j.Logger;

import lorratec.awt.ScreenInformation.Screen;
import lorratec.generic.ConfigurationFile;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DisplayOptimizer;
import lorratec.om.image.enums.ScreenPortionType;
import lorratec.om.image.toolbar.SingleToolbarArrangement;
import lorratec.om.image.toolbar.SingleToolbarManager;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/** Graphical user interface for the configuration of the screens, the browser and the viewers over a 3 levels procedure.
 */
public class ScreenConfigurationGUI extends JDialog implements IEventListener
{
	/**
	 * Number of history files kept on disk: after each history save, every matching file past the
	 * third newest by name is deleted.
	 */
	private static final int NB_HISTORY_SAVEC_CONFIG = 3;
	/**
	 * Number of newest backup files that loadSavedConfigurations reads into the main choice list.
	 */
	private static final int NBOFSAVEDCONFIGS = 3;
	/**
	 * Row height in pixels, used both for the main choice combo box and for each entry drawn by
	 * its renderer.
	 */
	private static final int CHOICEHEIGHT = 35;
	/**
	 * Gap in display pixels between a scaled screen outline and the browser or viewer shape drawn
	 * inside it, and between a screen and its checkbox.
	 */
	private static final int INSETS = 3;
	/**
	 * Read from the look-and-feel defaults; the constructor falls back to a mid grey when the key
	 * is missing, before any panel reads it.
	 */
	private Color BACKGROUNDCOLOR = UIManager.getColor("Lorratec.screen.config.background");
	private static final Color BROWSERCOLOR = new Color(100,160,255);
	private static final Color VIEWERCOLOR = Color.black;
	private static final Color SINGLETOOLBARCOLOR = Color.ORANGE;
	private static final Color TASKBARCOLOR = new Color(255,50,50);
	private static final Color FROZENCOLOR = Color.green;

	private JPanel screensPanel;  // Panel containing the representation of the screens
	private JPanel mainChoicePanel; // Panel containing the level 1 choices (default and advanced configuration)
	private JPanel advancedConfigPanel; // Panel containing the level 3 configuration
	private JPanel bottomPanel; // Panel containing the buttons
	private JPanel legendPanel; // Panel containing the help
	/**
	 * Holds infoLabel, whose red text onUpdate sets to the current validation message.
	 */
	private JPanel infoPanel;
	private JLabel infoLabel;
	private JButton saveButton;
	private JButton applyButton;
	private JButton cancelButton;
	private JComboBox mainChoiceComboBox;

	private JPanel browserPanel;
	private JPanel splitPanel;
	private JPanel frozenPanel;
	private JPanel debugPanel;
	private JLabel dontSplitLabel;
	private JCheckBox ignoreTaskBarsCheckBox;
	private JComboBox browserScreenComboBox;
	private JComboBox splitScreenComboBox;
	private JComboBox dontSplitComboBox;
	private JComboBox frozenScreenComboBox;

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private ScreenConfigurationModel model;

	/**
	 * False when the saved configuration did not fit the hardware at construction; buildGUI then
	 * makes the window's close button do nothing.
	 */
	private boolean cancelable;
	private final Frame owner;
	private ScreensPanel screensRepresentationPanel;

	/**
	 * Set when the user answers the incompatibility warning with anything but its first button;
	 * callers read it through skipped().
	 */
	private boolean skipped;

	/**
	 * Icons are looked up once per class load; drawing code checks them for null and falls back to
	 * plain rectangles.
	 */
	private static final ImageIcon ADVANCED_CONFIG_ICON = ImageIconManager.getInstance().retrieveIconFromName("ScreenConfig_advanced.gif");
	private static final ImageIcon AUTOMATIC_CONFIG_ICON = ImageIconManager.getInstance().retrieveIconFromName("ScreenConfig_automatic.gif");
	private static final ImageIcon BROWSER_ICON = ImageIconManager.getInstance().retrieveIconFromName("ScreenConfig_browser.jpg");
	private static final ImageIcon SAVED_CONFIG_ICON = ImageIconManager.getInstance().retrieveIconFromName("ScreenConfig_saved.gif");
	private static final ImageIcon VIEWER_ICON = ImageIconManager.getInstance().retrieveIconFromName("ScreenConfig_viewer.jpg");

	private static final int BORDER_WIDTH = 10;
	private static final int SMALL_BORDER_WIDTH = 5;
	private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH);
	private static final Border SMALL_EMPTY_BORDER = BorderFactory.createEmptyBorder(SMALL_BORDER_WIDTH, SMALL_BORDER_WIDTH, SMALL_BORDER_WIDTH, SMALL_BORDER_WIDTH);

	/**
	 * Creates a configuration GUI for the screens.
	 * @param owner The parent frame.
	 */
	public ScreenConfigurationGUI(Frame owner)
	{
		// The third argument makes the dialog modal, so setVisible(true) in openDialog blocks
		// until dispose is called.
		super(owner, Language.translate("Screen(s) configuration"), true);
		if (BACKGROUNDCOLOR == null)
			BACKGROUNDCOLOR = new Color(150,150,150);
		screensPanel = new JPanel();
		mainChoicePanel = new JPanel();
		advancedConfigPanel = new JPanel();
		bottomPanel = new JPanel();
		legendPanel = new JPanel();
		infoPanel = new JPanel();
		infoLabel = new JLabel();
		saveButton = new JButton(Language.translate("Save"));
		applyButton = new JButton(Language.translate("Apply"));
		cancelButton = new JButton(Language.translate("Cancel"));
		mainChoiceComboBox = new JComboBox();

		browserPanel = new JPanel();
		splitPanel = new JPanel();
		frozenPanel = new JPanel();
		debugPanel = new JPanel();
		ignoreTaskBarsCheckBox = new JCheckBox();
		browserScreenComboBox = new JComboBox();
		splitScreenComboBox = new JComboBox();
		dontSplitComboBox = new JComboBox();
		frozenScreenComboBox = new JComboBox();

		skipped = false;

		this.owner = owner;
		// Starting in SAVED_CONFIG mode makes appliedConfig come from the stored properties rather
		// than from a scenario.
		model = new ScreenConfigurationModel(ScreenConfigurationModel.ConfigMode.SAVED_CONFIG);
		// Every later model event reaches eventReceived, which refreshes visibility, buttons and
		// the info text.
		model.getEventProducer().addEventListener(this);
		// Copies currentConfig into appliedConfig and, when a reference frame exists, replaces its
		// browserBounds variable with the frame's live bounds.
		model.applyCurrentConfig();

		// Checks currentConfig itself, not the applied copy; the check recomputes its bounds and
		// writes its variables into the application properties.
		if((isConfigIncompatible()))
		{
			// Result 0 is the OK button; Ignore, or any other result, marks the dialog as skipped.
			if(displayNotCompatibleWarning() != 0)
				skipped = true;
		}

		// The same check runs again, so an incompatible saved configuration produces a dialog that
		// cannot be closed from the title bar.
		buildGUI(!isConfigIncompatible());
		if(owner != null)
			AbstractDialog.positionRelativeToOwner(this, owner);
		else
		{
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			AbstractDialog.positionRelativeCenteredToBounds(this,new Rectangle(screenSize));
		}
	}

	/**
	 * True when currentConfig's computed browser or viewer rectangles are not all displayable on
	 * the present screens.
	 */
	public boolean isConfigIncompatible()
	{
		return !model.isConfigCompatibleWithHardware(model.currentConfig);
	}

	/**
	 * Returns the index of the pressed button from the LorratecDialog: 0 for OK, 1 for Ignore.
	 */
	private int displayNotCompatibleWarning()
	{
		LorratecDialog dialog = new LorratecDialog(Language.translate("Incompatible Screen Configuration"), 
				Language.translate("The last saved screen configuration is not compatible your hardware setup.") + "\n" +
				Language.translate("The browser and/or some image viewers might be out of screens.") + "\n\n" +
				Language.translate("The screen configuration dialog will now appear, proposing you the recommended configuration for your hardware setup."), owner, true);
		dialog.setIcon(LorratecDialog.ICON_ERROR);
		Vector buttons = new Vector();
		buttons.addElement(Language.translate("OK"));
		buttons.addElement(Language.translate("Ignore"));

		// In dev mode an empty extra text line is appended before the buttons are set.
		if (thisLorratecApplication.isDevModeEnabled())
			dialog.addTextLine("");
		
		dialog.setButtons(buttons);
		dialog.setDefaultButton(0);
		// Without an owner the warning is centred on the default screen size, as the main dialog
		// is.
		if (owner == null)
		{		
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			AbstractDialog.positionRelativeCenteredToBounds(dialog,new Rectangle(screenSize));
		}
		dialog.setVisible(true);
		return dialog.getResult();

	}

	/**
	 * Builds the panels in order, adds them top to bottom, packs, and finally calls onUpdate so
	 * the visibility and enabled states match the model from the first display.
	 */
	private void buildGUI(boolean cancelable)
	{
		this.cancelable = cancelable;
		// Kept on top everywhere except Mac OS X.
		if(!thisLorratecApplication.isMacOsX())
			setAlwaysOnTop(true);
		if(!cancelable)
		{
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		}
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
		mainPanel.setBorder(EMPTY_BORDER);

		buildScreensPanel();
		buildMainChoicePanel();
		buildAdvancedConfigurationPanel();
		buildInfoPanel();
		mainPanel.add(screensPanel);
		mainPanel.add(mainChoicePanel);
		mainPanel.add(advancedConfigPanel);
		mainPanel.add(infoPanel);

		buildBottomPanel();

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainPanel,BorderLayout.CENTER);
		getContentPane().add(bottomPanel,BorderLayout.SOUTH);
		// pack sizes the dialog from its children before resizing is disabled; onUpdate packs
		// again whenever visibility changes.
		pack();
		setResizable(false);
		onUpdate();
	}

	/**
	 * Reports whether the user chose Ignore in the incompatibility warning.
	 */
	public boolean skipped()
	{
		return skipped;
	}

	/** Builds the panel containing the representation of the screens.
	 */
	private void buildScreensPanel()
	{
		// ScreensPanel registers itself with the model, so it rebuilds on the same events that
		// reach onUpdate.
		screensPanel = new JPanel();
		screensPanel.setBorder(BorderFactory.createCompoundBorder(EMPTY_BORDER,
				BorderFactory.createLineBorder(Color.BLACK, 2)));
		screensPanel.setLayout(new BorderLayout());
		screensRepresentationPanel = new ScreensPanel(model);
		screensPanel.add(screensRepresentationPanel,BorderLayout.CENTER);
	}

	/** Builds the panel containing the main choice of the level 1: default configurations or advanced configuration.
	 */
	private void buildMainChoicePanel()
	{
		mainChoicePanel = new JPanel();
		mainChoicePanel.setLayout(new BoxLayout(mainChoicePanel, BoxLayout.X_AXIS));
		mainChoicePanel.setBorder(EMPTY_BORDER);
		mainChoicePanel.add(new JLabel(Language.translate("Select a screen configuration") + " :"));
		mainChoiceComboBox = new JComboBox();
		// The model's elements are plain integer indexes; the renderer turns each index into a
		// label and icon.
		mainChoiceComboBox.setModel(model.getMainChoiceModel());
		mainChoiceComboBox.setRenderer(model.getMainChoiceRenderer());
		// Keeps the computed preferred width but forces the row height to CHOICEHEIGHT.
		mainChoiceComboBox.setPreferredSize(new Dimension(mainChoiceComboBox.getPreferredSize().width, CHOICEHEIGHT));
		mainChoicePanel.add(mainChoiceComboBox);
	}

	/**
	 * Builds the level 3 panel: the browser row is always added, while the split and frozen rows
	 * are built here but only placed inside the dev-mode debug panel.
	 */
	private void buildAdvancedConfigurationPanel()
	{
		advancedConfigPanel = new JPanel();
		advancedConfigPanel.setLayout(new BoxLayout(advancedConfigPanel,BoxLayout.Y_AXIS));
		advancedConfigPanel.setBorder(BorderFactory.createCompoundBorder(EMPTY_BORDER,
				BorderFactory.createEtchedBorder()));
		browserPanel = new JPanel();
		splitPanel = new JPanel();
		frozenPanel = new JPanel();
		//--------------------------------------------------------
		// BROWSER
		//--------------------------------------------------------
		browserPanel.setLayout(new BoxLayout(browserPanel,BoxLayout.X_AXIS));
		browserPanel.setBorder(SMALL_EMPTY_BORDER);
		browserPanel.add(new JLabel(Language.translate("Display the browser on screen") + " : "));
		browserScreenComboBox = new JComboBox();
		// A maximum size stops BoxLayout from stretching the combo box across the row.
		browserScreenComboBox.setMaximumSize(new Dimension(200,30));
		browserScreenComboBox.setModel(model.getBrowserModel());
		// The renderer turns entry 0 into the remembered-position label and any other entry into a
		// screen name.
		browserScreenComboBox.setRenderer(new ScreenConfigurationModel.BrowserComboBoxRenderer());
		browserPanel.add(Box.createHorizontalGlue());
		browserPanel.add(browserScreenComboBox);
		advancedConfigPanel.add(browserPanel);
		//--------------------------------------------------------
		// SPLIT
		//--------------------------------------------------------
		splitPanel.setLayout(new BoxLayout(splitPanel,BoxLayout.X_AXIS));
		splitPanel.setBorder(SMALL_EMPTY_BORDER);
		splitScreenComboBox = new JComboBox();
		splitScreenComboBox.setModel(model.getSplitModel());
		splitScreenComboBox.setRenderer(new ScreenConfigurationModel.SplitComboBoxRenderer());
		splitScreenComboBox.setMaximumSize(new Dimension(200,30));
		JLabel splitLabel = new JLabel(Language.translate("Split screen(s)")+" :");
		dontSplitComboBox = new JComboBox();
		dontSplitComboBox.setModel(model.getDontSplitModel());
		dontSplitComboBox.setRenderer(new ScreenConfigurationModel.DontSplitComboBoxRenderer());
		dontSplitLabel = new JLabel("  "+Language.translate("except")+"  ");

		splitPanel.add(splitLabel);
		splitPanel.add(splitScreenComboBox);
		splitPanel.add(dontSplitLabel);
		splitPanel.add(dontSplitComboBox);
		splitPanel.add(Box.createHorizontalGlue());
		//--------------------------------------------------------
		// FROZEN
		//--------------------------------------------------------
		frozenPanel.setLayout(new BoxLayout(frozenPanel,BoxLayout.X_AXIS));
		frozenPanel.setBorder(SMALL_EMPTY_BORDER);
		frozenScreenComboBox = new JComboBox();
		frozenScreenComboBox.setModel(model.getFrozenModel());
		frozenScreenComboBox.setRenderer(new ScreenConfigurationModel.FrozenComboBoxRenderer());
		frozenScreenComboBox.setMaximumSize(new Dimension(200,30));
		frozenPanel.add(new JLabel("Frozen screen (to force .display) : "));
		frozenPanel.add(frozenScreenComboBox);
		frozenPanel.add(Box.createHorizontalGlue());
		//--------------------------------------------------------
		// DEBUG PANEL
		//--------------------------------------------------------
		if(thisLorratecApplication.isDevModeEnabled())
		{
			// Only in dev mode are the split and frozen rows added, grouped under the debug panel
			// after a vertical gap.
			debugPanel = new JPanel();
			debugPanel.setLayout(new BoxLayout(debugPanel,BoxLayout.Y_AXIS));

			JPanel debugTitlePanel = new JPanel();
			debugTitlePanel.setLayout(new BoxLayout(debugTitlePanel,BoxLayout.X_AXIS));
			debugTitlePanel.add(Box.createHorizontalGlue());
			debugTitlePanel.add(Box.createHorizontalGlue());
			debugPanel.add(debugTitlePanel);

			debugPanel.add(splitPanel);
			debugPanel.add(frozenPanel);
			advancedConfigPanel.add(Box.createVerticalStrut(BORDER_WIDTH+5));
			advancedConfigPanel.add(debugPanel);
		}
	}

	
	
	/** Builds the panel containing the legend.
	 */
	private void buildLegendPanel()
	{
		// Draws three 24-pixel legend icons with the same colours and alphas the screen panel uses
		// for viewers, the browser and frozen bounds; it needs screensRepresentationPanel to exist
		// already.
		int size = 24;
		BufferedImage viewerImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) viewerImage.getGraphics();
		screensRepresentationPanel.drawRect(g, new Rectangle(2,2,size-4,size-4), this.VIEWERCOLOR, 0.3f, 0.8f, 10, 2);

		BufferedImage browserImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		g = (Graphics2D) browserImage.getGraphics();
		screensRepresentationPanel.drawRect(g, new Rectangle(2,2,size-4,size-4), this.BROWSERCOLOR, 0.5f, 0.75f, 10, 2);

		BufferedImage frozenImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		g = (Graphics2D) frozenImage.getGraphics();
		screensRepresentationPanel.drawRect(g, new Rectangle(2,2,size-4,size-4), this.FROZENCOLOR, 0.5f, 0.75f, 10, 2);

		legendPanel = new JPanel();
		legendPanel.setLayout(new BoxLayout(legendPanel,BoxLayout.X_AXIS));
		legendPanel.setPreferredSize(new Dimension(200, 50));
		legendPanel.setBorder(BorderFactory.createCompoundBorder(this.EMPTY_BORDER,
				BorderFactory.createMatteBorder(1, 0, 1, 0, Color.white)));
		legendPanel.setAlignmentY(Component.TOP_ALIGNMENT);

		legendPanel.add(Box.createHorizontalStrut(25));
		legendPanel.add(Box.createHorizontalGlue());
		JLabel browserLabel = new JLabel(Language.translate("Browser"), new ImageIcon(browserImage), JLabel.LEADING);
		legendPanel.add(browserLabel);

		legendPanel.add(Box.createHorizontalGlue());
		JLabel viewerLabel = new JLabel(Language.translate("Viewer(s)"), new ImageIcon(viewerImage), JLabel.LEADING);
		legendPanel.add(viewerLabel);

		// The frozen entry is only listed in dev mode, matching the frozen row shown only in that
		// mode.
		if(thisLorratecApplication.isDevModeEnabled()) {

			legendPanel.add(Box.createHorizontalGlue());
			JLabel frozenLabel = new JLabel("Frozen bounds", new ImageIcon(frozenImage), JLabel.LEADING);
			legendPanel.add(frozenLabel);
		}

		legendPanel.add(Box.createHorizontalGlue());
		legendPanel.add(Box.createHorizontalStrut(25));
	}

	/** Builds the panel containing the information, e.g. hardware incompatibility.
	 */
	private void buildInfoPanel()
	{
		// Starts empty; onUpdate fills it with a single space or a warning.
		infoLabel = new JLabel("");
		infoLabel.setForeground(Color.red);
		infoPanel.add(infoLabel);
	}

	/** Builds the panel containing the buttons.
	 */
	private void buildBottomPanel()
	{
		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BoxLayout(bottomPanel,BoxLayout.X_AXIS));
		bottomPanel.setBorder(BorderFactory.createEmptyBorder(BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH));
		JButton identifyButton = new JButton(Language.translate("Identify"));
		identifyButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) 
			{
				identifyScreens();
			}
		});
		
		// Apply is only shown when a reference frame exists, since onApply resizes that frame.
		applyButton.setVisible(thisLorratecApplication.getReferenceFrame()!=null);
		
		// The Identify button is only added in dev mode.
		if (thisLorratecApplication.isDevModeEnabled())
		{
			bottomPanel.add(identifyButton);
			bottomPanel.add(Box.createHorizontalStrut(BORDER_WIDTH));
		}
		
		bottomPanel.add(Box.createHorizontalGlue());
		bottomPanel.add(applyButton);
		bottomPanel.add(Box.createHorizontalStrut(SMALL_BORDER_WIDTH));
		bottomPanel.add(saveButton);
		bottomPanel.add(Box.createHorizontalStrut(SMALL_BORDER_WIDTH));
		bottomPanel.add(cancelButton);

		// Save runs onSave and then refreshes the single toolbar descriptors, after the new values
		// are in the application properties.
		saveButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				onSave();
			    SingleToolbarManager.getInstance().updataSingleToolbarDescriptors();
			}
		});

		// Apply does the same without writing files or closing the dialog.
		applyButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				onApply();
				SingleToolbarManager.getInstance().updataSingleToolbarDescriptors();
			}
		});
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});
	}

	/** Opens the dialog <b>synchronously</b>.
	 */
	public void openDialog()
	{
		// Turning taskbar handling on recomputes taskbar sizes and rebuilds the model before the
		// modal dialog blocks in setVisible.
		model.setIgnoreTaskBars(false);
		setVisible(true);
	}

	/**
	 * Opens one undecorated frame per entry of the derived screen list, so a split screen gets one
	 * frame per half, each showing its name such as "2b" over a screenshot of that area. A
	 * one-shot 3000 ms timer hides and disposes each frame.
	 */
	private void identifyScreens()
	{
		for(int i=0; i<model.getLorratecScreens().size(); i++)
		{
			final JFrame frame = new JFrame();
			frame.setUndecorated(true);
			final Screen screen = model.getLorratecScreens().get(i);
			new TransparentBackground(frame, screen, model.getLorratecScreensName().get(i));
			Timer timer = new Timer (3000, new ActionListener (){
				public void actionPerformed (ActionEvent e){
					frame.setVisible(false);
					frame.dispose();
				}
			});
			timer.setRepeats (false);  
			timer.start();
		}
	}
	
	/**
	 * Writes the file first (with a history copy of the previous configuration when it differs),
	 * then applies the values and moves the frame, then closes the dialog.
	 */
	private void onSave()
	{
		model.saveConfigToFile();
		onApply();
		dispose();
	}

	/**
	 * Pushes appliedConfig into the application properties, reads the browser rectangle back as x,
	 * y, width, height, and moves the reference frame to it. It then re-centres the dialog and
	 * asks the reference browser to rearrange its windows when any viewer is open.
	 */
	private void onApply()
	{
		model.applyConfig();
		new ScreenUtilities();
		int[] bounds = ScreenUtilities.getBrowserBounds(false);
		if(bounds != null && thisLorratecApplication.getReferenceFrame() != null)
			thisLorratecApplication.getReferenceFrame().setBounds(bounds[0],bounds[1],bounds[2],bounds[3]);
		if(owner != null)
			AbstractDialog.positionRelativeToOwner(this, owner);
		if(!ViewerManager.getViewerList().isEmpty()) 
			ViewerManager.getReferenceBrowser().arrangeWindows();
	}

	/**
	 * Closes first, then returns the model to SAVED_CONFIG with the current configuration, and
	 * applies it so properties and frame match the saved state again.
	 */
	private void onCancel()
	{
		dispose();
		model.cancelConfiguration();
		onApply();
	}

	// Applies the first compatible scenario and saves it
	public void applyBestConfig()
	{
		// Scenario 0 is the first entry of compatibleScenarios, which keeps the order the
		// scenarios were registered in; with one screen that is the one-screen scenario. With no
		// compatible scenario, applyScenario falls back to the manual scenario. onSave then writes
		// and closes without user input.
		model.setConfigMode(ScreenConfigurationModel.ConfigMode.SCENARIO);
		model.setSelectedScenario(0);
		model.setIgnoreTaskBars(false);
		onSave();
	}

	/**
	 * Any model event triggers a full refresh of the dialog's state.
	 */
	public void eventReceived(Event event) 
	{
		onUpdate();
	}

	/**
	 * Shows the advanced panel only in MANUAL mode and hides the except label and combo when
	 * nothing is split. Save and Apply are enabled only with at least one viewer and a displayable
	 * applied configuration. Each compatibility call recomputes appliedConfig's bounds and writes
	 * its variables into the application properties.
	 */
	private void onUpdate()
	{
		advancedConfigPanel.setVisible(model.mode == ScreenConfigurationModel.ConfigMode.MANUAL);
		dontSplitLabel.setVisible(model.splitMode != ScreenConfigurationModel.SplitMode.NO_SPLIT);
		dontSplitComboBox.setVisible(model.splitMode != ScreenConfigurationModel.SplitMode.NO_SPLIT);

		// Example: if nbOfViewers is 0 both buttons are disabled and the label asks for at least
		// one viewer screen.
		applyButton.setEnabled(model.appliedConfig.nbOfViewers > 0 && model.isConfigCompatibleWithHardware(model.appliedConfig));
		saveButton.setEnabled(model.appliedConfig.nbOfViewers > 0 && model.isConfigCompatibleWithHardware(model.appliedConfig));

		if(model.appliedConfig.nbOfViewers > 0)
		{
			if(model.isConfigCompatibleWithHardware(model.appliedConfig))
				infoLabel.setText(" ");
			else infoLabel.setText(Language.translate("Incompatible configuration. Please select another one."));
		}
		else infoLabel.setText(Language.translate("At least one viewer screen must be selected."));

		// Visibility changes alter the preferred size, so the dialog is packed and re-centred on
		// its owner.
		pack();
		if(owner != null)
			AbstractDialog.positionRelativeToOwner(this, owner);
	}

	/** Panel containing the representation of the computer screens.
	 */
	public class ScreensPanel extends JPanel implements IEventListener
	{
		/**
		 * Fraction of the panel height and width that the drawing may fill, leaving a margin for
		 * the checkboxes above and below screens.
		 */
		private static final double PERCENTAGETOUSE = 0.8;
		private static final int PANELWIDTH = 600;
		private static final int PANELHEIGHT = 400;

		/**
		 * Display pixels per real pixel, recomputed on each update; globalBounds is the real area
		 * being drawn and panelWidth the width used for centring.
		 */
		private double scale;
		private Rectangle globalBounds;
		private int panelWidth;

		/**
		 * update runs before the preferred size is set, so the first getSize() is zero and
		 * panelWidth falls back to PANELWIDTH. The methods read the dialog's model field, assigned
		 * before this panel is built.
		 */
		public ScreensPanel(ScreenConfigurationModel model)
		{
			update();
			model.getEventProducer().addEventListener(this);
			setPreferredSize(new Dimension(PANELWIDTH,PANELHEIGHT));
			setMaximumSize(new Dimension(PANELWIDTH,PANELHEIGHT));
			setMinimumSize(new Dimension(PANELWIDTH,PANELHEIGHT));
			setBackground(BACKGROUNDCOLOR);
			// With no layout manager, each screen panel and checkbox is placed with setBounds from
			// scaled coordinates.
			setLayout(null); // for checkBoxes
		}

		/**
		 * Unions the enclosing screen bounds with the browser and every viewer rectangle so
		 * windows outside the screens are still drawn, then fits that area into 80% of the panel.
		 * Example: one 1920x1080 screen gives scale = min(0.8*400/1080 = 0.296, 0.8*600/1920 =
		 * 0.25) = 0.25.
		 */
		private void computeDimensions()
		{
			// compute global screen bounds
			globalBounds = ScreenInformation.getInstance().getEnclosingBounds();
			if(model.appliedConfig.browserBounds != null)
				globalBounds = model.appliedConfig.browserBounds.union(globalBounds);
			if(model.appliedConfig.viewerBounds != null)
				for(Rectangle r : model.appliedConfig.viewerBounds)
					globalBounds = globalBounds.union(r);
			// compute scale
			int totalHeight = globalBounds.height;
			int totalWidth = globalBounds.width;
			// The panel can grow wider than 600 but is never treated as narrower.
			panelWidth = Math.max(PANELWIDTH, getSize().width);
			scale = Math.min(PERCENTAGETOUSE * PANELHEIGHT / totalHeight, PERCENTAGETOUSE * panelWidth / totalWidth);
		}

		/**
		 * Drops all child components and rebuilds them from the model; paint draws the browser and
		 * viewer shapes on top of them.
		 */
		private void update()
		{
			removeAll();
			computeDimensions();
			drawScreens();
		}

		/**
		 * Maps a real point linearly into a display box centred at (panelWidth/2, 200). Example
		 * with globalBounds 0,0,1920x1080 and scale 0.25: the box is 480x270 with corner (60,65),
		 * so real (960,540) maps to (60+0.5*480, 65+0.5*270) = (300,200), the centre.
		 */
		private Point computeDisplayLocation(Point realLocation)
		{
			// compute position of centering
			int displayWidth = Math.min((int) (PERCENTAGETOUSE * panelWidth), (int) (globalBounds.width * scale));
			int displayHeight = Math.min((int) (PERCENTAGETOUSE * PANELHEIGHT), (int) (globalBounds.height * scale));
			int cx = panelWidth/2;
			int cy = PANELHEIGHT/2;
			int x0 = cx - displayWidth/2;
			int x1 = x0 + displayWidth;
			int y0 = cy - displayHeight/2;
			int y1 = y0 + displayHeight;

			// real coordinates
			int X0 = globalBounds.x;
			int X1 = globalBounds.x + globalBounds.width;
			int Y0 = globalBounds.y;
			int Y1 = globalBounds.y + globalBounds.height;
			int X = realLocation.x;
			int Y = realLocation.y;

			// apply affine transform
			int x = (int) (x0 + ((double) (X-X0))/((double) (X1-X0)) * (x1-x0));
			int y = (int) (y0 + ((double) (Y-Y0))/((double) (Y1-Y0)) * (y1-y0));

			return new Point(x, y);
		}

		/** Draws the screens.
		 */
		private void drawScreens()
		{			
			// Index into lorratecScreens, which can advance faster than i because each split
			// screen takes two entries.
			int compt = 0;
			for(int i = 0; i < model.nbOfScreens; i++)
			{
				// compt walks lorratecScreens, which holds two entries for each split screen. i is
				// compared with the 1-based dontSplitScreen.
				if(!model.getSplitMode().equals(ScreenConfigurationModel.SplitMode.NO_SPLIT) && i != model.dontSplitScreen-1)
				{
					Screen screen = model.lorratecScreens.get(compt);
					JPanel scaledScreenRepresentation = getScreenRepresentation(screen, i+1+"a");
					add(scaledScreenRepresentation);
					add(getCheckBox(screen,i+1+"a"));
					compt++;
					screen = model.lorratecScreens.get(compt);
					JPanel scaledScreenRepresentation2 = getScreenRepresentation(screen,i+1+"b");
					add(scaledScreenRepresentation2);
					add(getCheckBox(screen, i+1+"b"));
				}
				else
				{
					Screen screen = model.lorratecScreens.get(compt);
					JPanel scaledScreenRepresentation = getScreenRepresentation(screen, i + 1+"");
					add(scaledScreenRepresentation);
					add(getCheckBox(screen,""+(i+1)));
				}
				compt++;
			}

			// The taskbar checkbox is recreated on every rebuild at the panel's bottom-left and is
			// only shown outside SAVED_CONFIG; toggling it calls setIgnoreTaskBars, whose event
			// rebuilds this panel.
			ignoreTaskBarsCheckBox = new JCheckBox(Language.translate("Ignore system taskbars"));
			ignoreTaskBarsCheckBox.setToolTipText(Language.translate("Select/unselect to (re)detect taskbars"));
			ignoreTaskBarsCheckBox.setBounds(new Rectangle(new Point(20, PANELHEIGHT - 30), ignoreTaskBarsCheckBox.getPreferredSize()));
			ignoreTaskBarsCheckBox.setSelected(model.ignoreTaskBars);
			ignoreTaskBarsCheckBox.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					model.setIgnoreTaskBars(((JCheckBox) e.getSource()).isSelected());
				}
			});
			ignoreTaskBarsCheckBox.setBackground(BACKGROUNDCOLOR);
			if(model.mode != ScreenConfigurationModel.ConfigMode.SAVED_CONFIG)
				add(ignoreTaskBarsCheckBox);
			
			// Triggers paint so the browser and viewer shapes are drawn over the rebuilt
			// components.
			repaint();


		}


		/** Draws a transparent rectangle with borders on a graphics object.
		 */
		private void drawRect(Graphics g, Rectangle bounds, Color color, float transparency, float borderTransparency, int arc, int borderWidth)
		{
			// Fills with the first alpha and strokes the border with the second; the composite and
			// stroke stay set on g afterwards, which is why paint hands the browser and viewer
			// painters copies from g.create().
			g.setColor(color);
			Graphics2D g2 = (Graphics2D) g;
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency));
			g2.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, arc, arc);
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, borderTransparency));
			g2.setStroke(new BasicStroke(borderWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, arc, arc);
		}

		/** Draws a transparent rectangle with an image centered in it.
		 */
		private void drawRectImage(Graphics g, Image image, Rectangle bounds, Color color, float transparency, float borderTransparency, int arc, int borderWidth, boolean respectRatio)
		{
			// With respectRatio the image is square, sized to the smaller inner side; otherwise it
			// fills the inner area. Example: bounds 100x60 and border 2 give 56x56 with
			// respectRatio and 96x56 without.
			drawRect(g, bounds, color, transparency, borderTransparency, arc, borderWidth);
			Graphics2D g2 = (Graphics2D) g;
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency));
			int imWidth = respectRatio ? Math.min(bounds.width - 2*borderWidth, bounds.height - 2*borderWidth) : bounds.width - 2*borderWidth;
			int imHeight = respectRatio ? Math.min(bounds.width - 2*borderWidth, bounds.height - 2*borderWidth) : bounds.height - 2*borderWidth;
			int cx = bounds.x + bounds.width/2;
			int cy = bounds.y + bounds.height/2;
			int imX = Math.max(borderWidth, cx - imWidth/2);
			int imY = Math.max(borderWidth, cy - imHeight/2);
			g2.drawImage(image, imX, imY, imWidth, imHeight, null);
		}

		/**
		 * Draws the browser rectangle shrunk by INSETS on each side, with the browser icon when it
		 * loaded; nothing is drawn when browserBounds is null. The graphics copy is disposed at
		 * the end.
		 */
		private void drawBrowser(Graphics g)
		{
			Rectangle browser = null;
			browser = model.appliedConfig.browserBounds;
			if(browser != null)
			{
				Point p = computeDisplayLocation(browser.getLocation());
				int w = (int) (browser.width * scale);
				int h = (int) (browser.height * scale);
				Image image = BROWSER_ICON == null ? null : BROWSER_ICON.getImage();
				if(image != null)
					drawRectImage(g,image,new Rectangle(p.x+INSETS, p.y+INSETS, w-2*INSETS,h-2*INSETS), BROWSERCOLOR, 0.5f, 0.75f, 10, 2, false);
				else drawRect(g, new Rectangle(p.x+INSETS, p.y+INSETS, w-2*INSETS,h-2*INSETS), BROWSERCOLOR, 0.5f, 0.75f, 10, 2);
			}
			g.dispose();
		}

		/**
		 * For each viewer rectangle, cuts out room for a single toolbar on the left or right when
		 * that toolbar is enabled and has a position for that viewer index, draws the toolbar in
		 * orange, then draws the remaining viewer area and an optional number badge.
		 */
		private void drawViewers(Graphics g, boolean displayNumber)
		{
			for(int i = 0; i < model.appliedConfig.viewerBounds.size(); i++) {
				Rectangle viewer = null;

				Rectangle realViewerBounds = new Rectangle(model.appliedConfig.viewerBounds.get(i));

				SingleToolbarArrangement.SingleToolbarPosition stPosition = SingleToolbarManager.getInstance().getSingleToolbarArrangement().getSingleToolbarPositionForScreen(i);
				Rectangle singleToolbarBounds = null;
				if (SingleToolbarManager.getInstance().isSingleToolbarEnable() && (stPosition != null)) {

					// Converts the display inset into real pixels; at scale 0.25 the 3-pixel inset
					// becomes 12 real pixels.
					int scaledInsets = (int) (INSETS / scale);
					int singleToolbarWidth = SingleToolbarManager.getInstance().getSingleToolbarWidth();

					switch (stPosition){
					case LEFT:{
						Point loc = computeDisplayLocation(new Point(realViewerBounds.x + scaledInsets,
								realViewerBounds.y + scaledInsets));
						Dimension dim = new Dimension((int)((singleToolbarWidth - scaledInsets) * scale),
								(int)((realViewerBounds.height - 2*scaledInsets) * scale)); 
						singleToolbarBounds = new Rectangle(loc, dim);
						// LEFT: the viewer moves right and narrows by the toolbar width plus twice
						// INSETS, so the toolbar and viewer do not overlap.
						realViewerBounds.x += singleToolbarWidth + INSETS*2;
						realViewerBounds.width -=  singleToolbarWidth + INSETS*2;
						break;

					}
					case RIGHT: {
						// RIGHT: the width is reduced first, so the toolbar starts at the viewer's
						// new right edge.
						realViewerBounds.width -= singleToolbarWidth;
						Point loc = computeDisplayLocation(new Point(realViewerBounds.x +realViewerBounds.width, 
								realViewerBounds.y + scaledInsets));
						Dimension dim = new Dimension((int)((singleToolbarWidth - scaledInsets) * scale),
								(int)((realViewerBounds.height - 2*scaledInsets) * scale)); 
						singleToolbarBounds = new Rectangle(loc, dim);
						break;
					}
					default:
						break;
					}
				}

				if (singleToolbarBounds != null)
					drawRect(g, singleToolbarBounds, SINGLETOOLBARCOLOR, 0.3f, 0.8f, 10, 2);


				
				// The copy keeps the toolbar adjustments from changing anything the model holds.
				viewer = new Rectangle(realViewerBounds);
				if(viewer != null)
				{	
					Point p = computeDisplayLocation(viewer.getLocation());
					int w = (int) (viewer.width * scale);
					int h = (int) (viewer.height * scale);
					Image image = VIEWER_ICON == null ? null : VIEWER_ICON.getImage();

					if(image != null)
						drawRectImage(g,image,new Rectangle(p.x+INSETS, p.y+INSETS, w-2*INSETS,h-2*INSETS), VIEWERCOLOR, 0.3f, 0.8f, 10, 2, false);
					else drawRect(g, new Rectangle(p.x+INSETS, p.y+INSETS, w-2*INSETS,h-2*INSETS), VIEWERCOLOR, 0.3f, 0.8f, 10, 2);
					// The badge shows the 1-based viewer number in a 20x20 box at the viewer's
					// top-left corner.
					if(displayNumber)
					{
						drawRect(g, new Rectangle(p.x+INSETS, p.y+INSETS, 20,20), VIEWERCOLOR, 0.3f, 0.8f, 10, 2);
						g.drawString(""+(i+1),p.x+9,p.y+17);
					}
				}
			}
			g.dispose();
		}


		/**
		 * For each physical screen, draws up to four red strips matching the getToolBars insets.
		 * Each strip starts at an edge of the getBounds(true) rectangle, with the bottom and right
		 * ones offset by the getBounds(false) height or right edge; strips with a zero scaled side
		 * are skipped.
		 */
		private void drawTaskBars(Graphics g)
		{
			for(Screen screen : ScreenInformation.getInstance().getList())
			{
				int x, y, w, h;
				Rectangle r;

				// left
				x = screen.getBounds(true).x;
				y = screen.getBounds(true).y;
				w = screen.getToolBars().left;
				h = screen.getBounds(true).height;
				r = new Rectangle (computeDisplayLocation(new Point(x, y)), 
						new Dimension((int) (w * scale), (int) (h * scale)));
				if(r.width != 0 && r.height != 0)
					drawRect(g, r, TASKBARCOLOR, 0.7f, 0.9f, 1, 1);

				// bottom
				x = screen.getBounds(true).x;
				y = screen.getBounds(true).y + screen.getBounds(false).height;
				w = screen.getBounds(true).width;
				h = screen.getToolBars().bottom;
				r = new Rectangle (computeDisplayLocation(new Point(x, y)), 
						new Dimension((int) (w * scale), (int) (h * scale)));
				if(r.width != 0 && r.height != 0)
					drawRect(g, r, TASKBARCOLOR, 0.7f, 0.9f, 1, 1);

				// right
				x = screen.getBounds(false).x + screen.getBounds(false).width;
				y = screen.getBounds(true).y;
				w = screen.getToolBars().right;
				h = screen.getBounds(true).height;
				r = new Rectangle (computeDisplayLocation(new Point(x, y)), 
						new Dimension((int) (w * scale), (int) (h * scale)));
				if(r.width != 0 && r.height != 0)
					drawRect(g, r, TASKBARCOLOR, 0.7f, 0.9f, 1, 1);

				// top
				x = screen.getBounds(true).x;
				y = screen.getBounds(true).y;
				w = screen.getBounds(true).width;
				h = screen.getToolBars().top;
				r = new Rectangle (computeDisplayLocation(new Point(x, y)), 
						new Dimension((int) (w * scale), (int) (h * scale)));
				if(r.width != 0 && r.height != 0)
					drawRect(g, r, TASKBARCOLOR, 0.7f, 0.9f, 1, 1);
			}
		}

		/**
		 * Outlines in red the enclosing bounds of all screens, mapped to display coordinates
		 * corner by corner.
		 */
		private void drawEnclosingBounds(Graphics g)
		{
			g.setColor(Color.RED);
			Point p1 = ScreenInformation.getInstance().getEnclosingBounds().getLocation();
			Point p2 = new Point((int) ScreenInformation.getInstance().getEnclosingBounds().getMaxX(), (int) ScreenInformation.getInstance().getEnclosingBounds().getMaxY());
			Point P1 = this.computeDisplayLocation(p1);
			Point P2 = this.computeDisplayLocation(p2);

			g.drawLine(P1.x, P1.y, P2.x, P1.y);
			g.drawLine(P1.x, P2.y, P2.x, P2.y);
			g.drawLine(P1.x, P1.y, P1.x, P2.y);
			g.drawLine(P2.x, P1.y, P2.x, P2.y);

			g.dispose();
		}


		/**
		 * super.paint draws the background and the child screen panels and checkboxes, then the
		 * browser and viewers are drawn on top through separate copies of g. Taskbars are drawn
		 * last, directly on g, only when they are not ignored.
		 */
		public void paint(Graphics g)
		{
			super.paint(g);
			drawBrowser(g.create());
			drawViewers(g.create(), true);

			if(!model.ignoreTaskBars) {
				drawTaskBars(g);
			}
		}

		/**
		 * Builds the "Viewer" checkbox for one derived screen. It is enabled only in MANUAL mode
		 * for a potential viewer and hidden outside MANUAL mode; any other case gets the tooltip
		 * about equal dimensions. Ticking it calls changeSelectedViewers with the screen's index
		 * in lorratecScreens.
		 */
		private JCheckBox getCheckBox(final Screen screen, String name)
		{
			final int index = model.getLorratecScreens().indexOf(screen);

			JCheckBox box = new JCheckBox(Language.translate("Viewer"));
			box.setSelected(model.isSelectedViewer(index));
			box.setEnabled(model.mode == ScreenConfigurationModel.ConfigMode.MANUAL && model.isPotentialViewer(index));
			box.addActionListener(new ActionListener(){

				public void actionPerformed(ActionEvent e) {
					model.changeSelectedViewers(index, ((JCheckBox)e.getSource()).isSelected());
				}
			});
			box.setAlignmentX(JCheckBox.CENTER_ALIGNMENT);
			box.setVisible(model.mode == ScreenConfigurationModel.ConfigMode.MANUAL);
			if(model.mode == ScreenConfigurationModel.ConfigMode.MANUAL && model.isPotentialViewer(index))
				box.setToolTipText(Language.translate("Check to display viewers on this screen."));
			else box.setToolTipText(Language.translate("This screen cannot display viewers because all viewer screens must have the same dimension."));
			// Caps the box width at the screen's scaled width so it never sticks out past narrow
			// screens.
			box.setPreferredSize(new Dimension(Math.min(box.getPreferredSize().width, (int) (screen.getBounds(true).width*scale)), box.getPreferredSize().height));
			Point p1 = computeDisplayLocation(new Point((int) screen.getBounds(true).getMinX(), (int) screen.getBounds(true).getMinY()));
			Point p2 = computeDisplayLocation(new Point((int) screen.getBounds(true).getMaxX(), (int) screen.getBounds(true).getMinY()));
			Point p3 = computeDisplayLocation(new Point((int) screen.getBounds(true).getMinX(), (int) screen.getBounds(true).getMaxY()));
			Point p4 = computeDisplayLocation(new Point((int) screen.getBounds(true).getMaxX(), (int) screen.getBounds(true).getMaxY()));
			int cx = p1.x + (p2.x-p1.x)/2;
			// cx is the middle of the screen's top edge; by default the box sits INSETS below the
			// bottom edge.
			Point up = new Point(cx-box.getPreferredSize().width/2, p1.y-box.getPreferredSize().height-INSETS);
			Point p = new Point(cx-box.getPreferredSize().width/2, p3.y+INSETS);
			// In a vertical split the top half's box goes above it, so the two halves' boxes do
			// not both land in the gap between them.
			if(model.splitMode == ScreenConfigurationModel.SplitMode.SPLIT_VERTICAL && name.endsWith("a"))
				p = up;
			box.setBackground(BACKGROUNDCOLOR);
			box.setBounds(new Rectangle(p, box.getPreferredSize()));
			return box;
		}

		public void eventReceived(Event event) 
		{
			update();
		}

		/**
		 * Builds a white panel with the screen title in large bold type and a B/W or Color line;
		 * dev mode adds size and bit-depth lines. It is placed at the mapped screen position,
		 * shifted by this panel's insets, and sized to the scaled screen dimension.
		 */
		public JPanel getScreenRepresentation(Screen screen, String screenTitle)
		{
			JPanel representation = new JPanel();
			representation.setLayout(new BoxLayout(representation,BoxLayout.Y_AXIS));
			representation.setBorder(new LineBorder(Color.BLACK));
			representation.setBackground(Color.WHITE);
			int fontSize1 = 24;
			int fontSize2 = 12;
			int fontSize3 = 9;
			JLabel screenLabel = new JLabel(screenTitle);
			screenLabel.setFont(new Font("Arial", Font.BOLD, fontSize1));
			screenLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
			representation.add(Box.createVerticalGlue());
			representation.add(screenLabel);
			JLabel colorLabel = new JLabel();
			if(screen.isBlackAndWhite())
				colorLabel.setText("B/W");
			else colorLabel.setText("Color");
			colorLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
			colorLabel.setFont(new Font("", Font.PLAIN, fontSize2));
			representation.add(colorLabel);
			if(thisLorratecApplication.isDevModeEnabled())
			{
				JLabel dimension = new JLabel(screen.getDimension().width+" x "+screen.getDimension().height);
				dimension.setFont(new Font("Arial", Font.PLAIN, fontSize3));
				dimension.setAlignmentX(JLabel.CENTER_ALIGNMENT);
				String resol;
				// A vertical screen gets the dimension on its own line, since the narrow panel has
				// less width.
				if(screen.getOrientation() == Screen.Orientation.VERTICAL)
				{
					representation.add(dimension);
					resol = screen.getResolution()+"bits";
				}
				else
				{
					resol = screen.getDimension().width+" x "+screen.getDimension().height
							+" - "+screen.getResolution()+"bits";
				}
				JLabel resolution = new JLabel(resol);
				resolution.setFont(new Font("Arial", Font.PLAIN, 10));
				resolution.setAlignmentX(JLabel.CENTER_ALIGNMENT);
				representation.add(resolution);
			}
			representation.add(Box.createVerticalGlue());
			representation.setAlignmentX(JPanel.CENTER_ALIGNMENT);
			Dimension scaledDimension = new Dimension((int)(screen.getDimension().width*scale), (int)(screen.getDimension().height*scale));
			Point p = computeDisplayLocation(screen.getPosition());
			p.translate(getInsets().left, getInsets().top);
			representation.setBounds(new Rectangle(p, scaledDimension));
			return representation;
		}
	}

	/**
	 * Holds all configuration state and is the target of every combo box and checkbox change.
	 * Public setters rebuild the derived data through updateModel; updateGUI then refreshes the
	 * combo boxes and fires the event the dialog and screen panel listen to.
	 */
	private static class ScreenConfigurationModel
	{
		/**
		 * SAVED_CONFIG shows a stored configuration as it is, SCENARIO applies an automatic
		 * scenario, MANUAL lets the user edit the advanced options.
		 */
		enum ConfigMode {SAVED_CONFIG, SCENARIO, MANUAL};
		private ConfigMode mode;
		/**
		 * Static, so each new model replaces the scenario set for all code that reads it.
		 */
		public static ScreenConfigurationScenarios scenarios;
		/**
		 * The physical screens as reported by ScreenInformation; lorratecScreens is derived from
		 * this list.
		 */
		private List<Screen> screens;

		//	------------------------------------------------------------------
		private List<Screen> lorratecScreens = new ArrayList<Screen>();
		/**
		 * Parallel to lorratecScreens, with names like "1" or "1a"; static so the static renderers
		 * can read it. Both lists are replaced by updateLorratecScreens, and selectedViewers and
		 * potentialViewers share their indexes.
		 */
		private static List<String> lorratecScreensName = new ArrayList<String>();
		/**
		 * Count of physical screens, not of derived halves.
		 */
		private int nbOfScreens = 1;
		/**
		 * 1-based index into lorratecScreens; 0 means the browser keeps its remembered bounds.
		 */
		private int browserScreen = 0;
		/**
		 * 1-based index into lorratecScreens; 0 means no frozen screen.
		 */
		private int frozenScreen = 0;
		/**
		 * 1-based physical screen number left whole when splitting; 0 means every screen is split.
		 */
		private int dontSplitScreen = 0;
		private SplitMode splitMode = SplitMode.NO_SPLIT;
		private int selectedScenario = 0;
		/**
		 * Selections are remembered by name such as "2a" so they survive a rebuild that shifts
		 * indexes; the setters store "None" for entry 0, which matches no name.
		 */
		private String previousBrowserName = "";
		private String previousFrozenName = "";
		private List<String> previousSelectedViewersName = new ArrayList<String>();
		/**
		 * Size of the first selected viewer with and without taskbars; other screens must match
		 * one of them to be offered as viewers.
		 */
		private Dimension viewerDimensionWithTB;
		private Dimension viewerDimensionWithoutTB;
		//if true, we don't take the taskbars in account
		private boolean ignoreTaskBars = true;

		/**
		 * One flag per entry of lorratecScreens: whether the screen may be a viewer and whether it
		 * is one.
		 */
		private List<Boolean> potentialViewers = new ArrayList<Boolean>();
		private List<Boolean> selectedViewers = new ArrayList<Boolean>();
		//------------------------------------------------------------------

		private MainChoiceComboBoxModel mainChoiceModel = new MainChoiceComboBoxModel();
		/**
		 * The model objects live as long as the configuration model; the dialog's combo boxes bind
		 * to them once at build time.
		 */
		private MainChoiceComboBoxRenderer mainChoiceRenderer = new MainChoiceComboBoxRenderer();
		private BrowserComboBoxModel browserModel = new BrowserComboBoxModel();
		private SplitComboBoxModel splitModel = new SplitComboBoxModel();
		private DontSplitComboBoxModel dontSplitModel = new DontSplitComboBoxModel();
		private FrozenComboBoxModel frozenModel = new FrozenComboBoxModel();

		private DefaultEventProducer eventProducer = new DefaultEventProducer();

		// Model of the main choice combo box
		private int mainChoiceIndex;
		/**
		 * These indexes split the main combo box into ranges: 0 is the current configuration, then
		 * the scenarios, then the advanced entry, then the backups; initializeChoices sets them.
		 */
		private int nbChoices;
		private int nbScenarios;
		private int nbSavedConfigs;
		private int currentIndex;
		private int scenariosIndex;
		private int advancedIndex;
		private int savedConfigIndex;
	
		/**
		 * Browser rectangle used when computeBrowserAndViewersBounds is told not to compute the
		 * browser.
		 */
		private Rectangle initialBrowserBounds = null;
		
		// available configurations
		private static List<ScreenConfiguration> savedConfigs = new ArrayList<ScreenConfiguration>();
		/**
		 * currentConfig mirrors the stored properties at load time; appliedConfig is the copy
		 * being edited and shown.
		 */
		private ScreenConfiguration currentConfig = null;
		private ScreenConfiguration appliedConfig = null;


		/**
		 * appliedConfig must exist before setConfigMode, because the manual scenario it applies
		 * runs updateModel, which builds lorratecScreens for the first time and computes
		 * appliedConfig's bounds. initializeChoices runs last so scenario compatibility sees the
		 * built model.
		 */
		public ScreenConfigurationModel(ConfigMode mode)
		{
			screens = ScreenInformation.getInstance().getList();
			nbOfScreens = screens.size();
			scenarios = new ScreenConfigurationScenarios(this);
			loadSavedConfigurations();
			appliedConfig = currentConfig.copy();

			setConfigMode(mode);
			
			// Without a reference frame the first physical screen's bounds are used, with
			// ignoreTaskBars still at its initial true.
			if (thisLorratecApplication.getReferenceFrame() != null)
				initialBrowserBounds = thisLorratecApplication.getReferenceFrame().getBounds();
			else initialBrowserBounds = screens.get(0).getBounds(ignoreTaskBars);
			
			initializeChoices();
		}

		/**
		 * Example: with two screens the compatible scenarios are the two-screen and three-split
		 * ones, so nbScenarios is 2, scenariosIndex 1, advancedIndex 3, savedConfigIndex 4, and
		 * with three backups nbChoices = 1+2+1+3 = 7.
		 */
		private void initializeChoices()
		{
			// initialize indexes
			nbScenarios = scenarios.getNbOfCompatibleScenarios();
			nbSavedConfigs = savedConfigs != null ? savedConfigs.size() : 0;
			currentIndex = 0;
			// With no compatible scenario the scenario range starts at Integer.MAX_VALUE, so no
			// index can fall into it and the advanced entry takes index 1.
			scenariosIndex = nbScenarios == 0 ? Integer.MAX_VALUE : currentIndex+1;  // to avoid to display scenarios if none available
			advancedIndex = currentIndex + nbScenarios + 1;
			savedConfigIndex = advancedIndex+1;
			// Calling getNbOfCompatibleScenarios also rebuilds the list that getScenario reads, so
			// scenario indexes match what is shown.
			nbChoices = 1 + scenarios.getNbOfCompatibleScenarios() + 1 + savedConfigs.size();
		}

		/**
		 * Reads currentConfig from the application properties, then loads up to three backup files
		 * from the savedScreenConfigurations folder, newest modification time first.
		 */
		private void loadSavedConfigurations()
		{
			currentConfig = new ScreenConfiguration();
			currentConfig.readFromProperties();

			savedConfigs.clear();


			File savedConfigPath = new File(thisLorratecApplication.getProperties("localCfgPath"), "savedScreenConfigurations");

			if (savedConfigPath.exists()){
				// The "cfg" filter accepts names starting with "screen" and ending with
				// "lorratec.cfg", the form written by saveToHistoryConfigFile.
				File[] files = savedConfigPath.listFiles(new ScreenConfigFilenameFilterAdapter("cfg"));
				VectorUtilities.sort(VectorUtilities.toVector(files),new Comparator<File>() {
					public int compare(File file1, File file2) {
						// Newer files sort first; the comparator never returns 0, so equal times
						// keep no fixed order.
						return file2.lastModified()>file1.lastModified()?1:-1;
					}}).toArray(files);
				for (int i = 0; i < Math.min(NBOFSAVEDCONFIGS, files.length); i++)
				{
					LorratecProperties properties = ConfigurationFile.loadConfigurationFile(files[i]);
					// The stored date uses underscores from the HH_mm_ss save pattern; they are
					// shown as colons, and the date key is removed so it is not read as a
					// configuration variable.
					String date = properties.getProperty("date").replace("_", ":");
					properties.removeProperty("date");
					savedConfigs.add(new ScreenConfiguration(properties, date));
				}
			}

		}

		/**
		 * Maps 0, 1 and 2 to no split, horizontal and vertical, the same order the split renderer
		 * shows; any other value keeps the mode but still rebuilds.
		 */
		public void changeSplitMode(int mode)
		{
			switch (mode)
			{
			case 0 : splitMode = SplitMode.NO_SPLIT; break;
			case 1 : splitMode = SplitMode.SPLIT_HORIZONTAL; break;
			case 2 :splitMode = SplitMode.SPLIT_VERTICAL; break;
			}
			updateModel();
		}

		public void changeSplitMode(SplitMode mode)
		{
			splitMode = mode;
			updateModel();
		}

		/**
		 * Also records or drops the screen's name so the choice survives the rebuild; duplicates
		 * added here disappear because updateViewersSelection rebuilds the name list from the
		 * flags.
		 */
		public void changeSelectedViewers(int index, boolean selected)
		{
			// index refers to lorratecScreens, including split halves.
			selectedViewers.set(index, selected);
			if(selected)
				previousSelectedViewersName.add(lorratecScreensName.get(index));
			else previousSelectedViewersName.remove(lorratecScreensName.get(index));
			updateModel();
			updateGUI();
		}

		public void setSingleToolbarPosition(int screenIndex, SingleToolbarArrangement.SingleToolbarPosition pos){
			appliedConfig.singleToolbarArrangement.setSingleToolbarPositionForScreen(screenIndex, pos);
		}

		/**
		 * Taskbar sizes are recomputed only when they stop being ignored; either way the model is
		 * rebuilt and an event fired.
		 */
		public void setIgnoreTaskBars(boolean ignore)
		{
			ignoreTaskBars = ignore;
			if(!ignore)
				ScreenInformation.getInstance().recomputeTaskBars();
			updateModel();
			updateGUI();
		}
		
		/**
		 * Index -1 makes applyScenario use the manual scenario, which clears viewers, split, the
		 * except screen, browser and frozen choices before the new mode is announced.
		 */
		public void setConfigMode(ConfigMode configMode)
		{
			mode = configMode;
			// clears the parameters computed by a previously applied scenario
			ScreenConfigurationModel.this.scenarios.applyScenario(-1);
			
			eventProducer.fireEvent(new Event<ConfigMode>(configMode));
		}

		public boolean isSelectedViewer(int index)
		{
			return selectedViewers.get(index).booleanValue();
		}

		public boolean isPotentialViewer(int index)
		{
			return potentialViewers.get(index).booleanValue();
		}

		public int getMainChoiceIndex()
		{
			return mainChoiceIndex;
		}

		public void setMainChoiceIndex(int index)
		{
			this.mainChoiceIndex = index;
		}

		/**
		 * Rebuilds both flag lists from the remembered viewer names. The first remembered name
		 * still present fixes the viewer size; a remembered screen stays selected only if it
		 * matches that size, and any other screen is potential only if it matches or nothing is
		 * selected. Example: "1" 1280x1024 and "2" 1920x1080 with "2" remembered give selected
		 * [false,true] and potential [false,true].
		 */
		private void updateViewersSelection()
		{
			int firstViewerIndex = -1;
			if (!previousSelectedViewersName.isEmpty()) {
				firstViewerIndex = lorratecScreensName.indexOf(IterableUtils.find(previousSelectedViewersName, new Predicate<String>() {
					public boolean evaluate(String o) {
						return lorratecScreensName.contains(o);
					}
				}));
				
			}
			if(firstViewerIndex!=-1) {
				viewerDimensionWithTB = lorratecScreens.get(firstViewerIndex).getBounds(true).getSize();
				viewerDimensionWithoutTB = lorratecScreens.get(firstViewerIndex).getBounds(false).getSize();
			} else {
				viewerDimensionWithTB = new Dimension(0,0);
				viewerDimensionWithoutTB = new Dimension(0,0);
			}

			// Fresh lists are built so their size always equals the current lorratecScreens size.
			potentialViewers = new ArrayList<Boolean>();
			selectedViewers = new ArrayList<Boolean>();

			for(int i=0; i<lorratecScreens.size(); i++)
			{
				Screen screen = lorratecScreens.get(i);
				if(previousSelectedViewersName.contains(lorratecScreensName.get(i)))
				{
					if(viewerDimensionWithTB.width != 0 && viewerDimensionWithoutTB.width != 0)
					{
						boolean potential = screen.getDimension().equals(viewerDimensionWithTB) || screen.getDimension().equals(viewerDimensionWithoutTB);
						selectedViewers.add(potential);
						potentialViewers.add(potential);
					}
					else
					{
						selectedViewers.add(true);
						potentialViewers.add(true);
					}
				}
				else
				{
					// With no remembered viewer every screen is offered.
					boolean potential = firstViewerIndex == -1? true : screen.getDimension().equals(viewerDimensionWithTB) || screen.getDimension().equals(viewerDimensionWithoutTB);
					selectedViewers.add(false);
					potentialViewers.add(potential);
				}
			}

			// Names whose screens vanished or no longer match are dropped here.
			previousSelectedViewersName = new ArrayList<String>();
			for(int j=0; j<lorratecScreens.size(); j++)
			{
				if(selectedViewers.get(j))
					previousSelectedViewersName.add(lorratecScreensName.get(j));
			}
		}

		/**
		 * Copies each physical screen into lorratecScreens, splitting it into two halves unless
		 * splitting is off or it is the except screen. Example: 1920x1080 at (0,0) split
		 * horizontally gives 960x1080 at (0,0) named "1a" and 960x1080 at (960,0) named "1b"; a
		 * vertical split gives 1920x540 at (0,0) and (0,540).
		 */
		private void updateLorratecScreens()
		{
			lorratecScreens = new ArrayList<Screen>();
			lorratecScreensName = new ArrayList<String>();
			int scCount=0;
			for(Screen screen : screens)
			{
				scCount+=1;
				// scCount is 1-based, matching dontSplitScreen.
				boolean split = (!getSplitMode().equals(SplitMode.NO_SPLIT)) && scCount!=dontSplitScreen;
				if(!split)
				{					
					Screen tmScreen = new Screen();
					tmScreen.setPrimaryScreen(screen.isPrimaryScreen());
					tmScreen.setResolution(screen.getResolution());
					tmScreen.setToolBars(screen.getToolBars());
					tmScreen.setPosition(screen.getPosition());
					tmScreen.setDimension(new Dimension(screen.getDimension().width, screen.getDimension().height));
					lorratecScreens.add(tmScreen);
					lorratecScreensName.add(""+scCount);
				}
				else
				{
					Screen tmScreen1 = new Screen();
					tmScreen1.setPrimaryScreen(screen.isPrimaryScreen());
					tmScreen1.setResolution(screen.getResolution());
					tmScreen1.setToolBars(screen.getToolBars());
					tmScreen1.setPosition(screen.getPosition());
					// Integer division drops an odd pixel: a 1921-pixel width becomes two
					// 960-pixel halves.
					tmScreen1.setDimension(new Dimension(screen.getDimension().width/(getSplitMode().equals(SplitMode.SPLIT_HORIZONTAL)?2:1),
							screen.getDimension().height/(getSplitMode().equals(SplitMode.SPLIT_VERTICAL)?2:1)));
					Screen tmScreen2 = new Screen();
					tmScreen2.setPrimaryScreen(screen.isPrimaryScreen());
					tmScreen2.setResolution(screen.getResolution());
					tmScreen2.setToolBars(screen.getToolBars());
					tmScreen2.setPosition(new Point(screen.getPosition().x+(getSplitMode().equals(SplitMode.SPLIT_HORIZONTAL)?screen.getDimension().width/2:0),
							screen.getPosition().y+(getSplitMode().equals(SplitMode.SPLIT_VERTICAL)?screen.getDimension().height/2:0)));
					tmScreen2.setDimension(new Dimension(screen.getDimension().width/(getSplitMode().equals(SplitMode.SPLIT_HORIZONTAL)?2:1),
							screen.getDimension().height/(getSplitMode().equals(SplitMode.SPLIT_VERTICAL)?2:1)));
					lorratecScreens.add(tmScreen1);
					lorratecScreens.add(tmScreen2);
					lorratecScreensName.add(scCount+"a");
					lorratecScreensName.add(scCount+"b");
				}
			}

			// Outside SAVED_CONFIG a fresh single toolbar arrangement is sized to the number of
			// selected viewers, counted from the flags before they are rebuilt.
			if (mode != ConfigMode.SAVED_CONFIG){
				int cmp=0;
				for (boolean b:selectedViewers)
				{
					if (b)cmp++;
				}
				appliedConfig.singleToolbarArrangement = new SingleToolbarArrangement(cmp);
			}
		}

		/**
		 * Rebuilds derived screens, maps the remembered browser and frozen names back to indexes,
		 * rebuilds viewer flags, and in editable modes writes them into appliedConfig's variables
		 * before recomputing its rectangles. It fires no event; callers follow with updateGUI.
		 */
		public void updateModel()
		{
			updateLorratecScreens();
			// A name that no longer exists, or "None", yields -1 and therefore entry 0.
			int indBrowser = lorratecScreensName.indexOf(previousBrowserName);
			if(indBrowser != -1)
				browserScreen = indBrowser + 1;
			else browserScreen = 0;

			if(browserScreen > 0)
				previousBrowserName = lorratecScreensName.get(browserScreen-1);

			int indFrozen = lorratecScreensName.indexOf(previousFrozenName);
			if(indFrozen != -1)
				frozenScreen = indFrozen + 1;
			else frozenScreen = 0;

			if(frozenScreen > 0)
				previousFrozenName = lorratecScreensName.get(frozenScreen-1);

			updateViewersSelection();

			// In SAVED_CONFIG the variables come from properties or a backup and are left as they
			// are.
			if(mode != ConfigMode.SAVED_CONFIG)
				fillConfigFromModel(appliedConfig);
			// The browser is computed in SAVED_CONFIG or when a screen is chosen, otherwise
			// initialBrowserBounds is kept; viewers are computed in SAVED_CONFIG or when at least
			// one is selected.
			appliedConfig.computeBrowserAndViewersBounds(mode == ConfigMode.SAVED_CONFIG || getBrowserScreen() != 0, mode == ConfigMode.SAVED_CONFIG || getNbOfViewers() != 0);
		}


		/**
		 * Makes each combo box re-read its size and selection, then notifies the dialog and the
		 * screen panel.
		 */
		public void updateGUI()
		{
			browserModel.updateModel();
			splitModel.updateModel();
			frozenModel.updateModel();
			mainChoiceModel.updateModel();
			eventProducer.fireEvent(new Event<ScreenConfigurationModel>(this));
		}

		public int getNbOfScreens()
		{
			return nbOfScreens;
		}

		public int getNbOfLorratecScreens()
		{
			return lorratecScreens.size();
		}

		public int getBrowserScreen()
		{
			return browserScreen;
		}

		/**
		 * The name is stored before updateModel so the rebuild maps it back to an index.
		 */
		public void setBrowserScreen(int browserScreen)
		{
			if(browserScreen > 0)
				previousBrowserName = lorratecScreensName.get(browserScreen - 1);
			else previousBrowserName = "None";
			this.browserScreen = browserScreen;
			updateModel();
		}

		public int getFrozenScreen() {
			return frozenScreen;
		}

		public void setFrozenScreen(int frozenScreen) {

			if(frozenScreen > 0)
				previousFrozenName = lorratecScreensName.get(frozenScreen - 1);
			else previousFrozenName = "None";
			this.frozenScreen = frozenScreen;
			updateModel();
		}

		/**
		 * Index 0 restores currentConfig; index k takes savedConfigs[k-1]. A copy is used so edits
		 * never touch the source.
		 */
		public void applySavedConfig(int index)
		{
			if(index == 0)
				appliedConfig = currentConfig.copy();
			else
			{
				appliedConfig = savedConfigs.get(index-1).copy();
			}
			updateModel();
		}

		public void applyCurrentConfig()
		{
			applySavedConfig(0);
			// The browserBounds variable is replaced after updateModel, so the rectangle field
			// keeps its earlier value until bounds are computed again, for example by a
			// compatibility check.
			if (thisLorratecApplication.getReferenceFrame()!= null)
			{
			Rectangle bounds = thisLorratecApplication.getReferenceFrame().getBounds();
			String browserBounds = bounds.x + ","+bounds.y + "," + bounds.width + "," + bounds.height;
			appliedConfig.setVariable("browserBounds", browserBounds);
			}
		}

		public SplitMode getSplitMode()
		{
			return splitMode;
		}

		/**
		 * 1-based physical screen number; 0 splits every screen when splitting is on.
		 */
		public void setDontSplit(int dontSplit)
		{
			this.dontSplitScreen = dontSplit;
			updateModel();
		}

		public List<Screen> getLorratecScreens()
		{
			return lorratecScreens;
		}

		public List<String> getLorratecScreensName()
		{
			return lorratecScreensName;
		}

		public DefaultEventProducer getEventProducer()
		{
			return eventProducer;
		}

		/**
		 * Counts the true flags in selectedViewers.
		 */
		private int getNbOfViewers()
		{
			List<Boolean> list = VectorUtilities.collect(selectedViewers, new Condition<Boolean>() {
				public boolean test(Boolean bool) {
					return bool;
				}
			});
			return list.size();
		}

		private int getNbOfPotentialViewers()
		{
			List<Boolean> list = VectorUtilities.collect(potentialViewers, new Condition<Boolean>() {
				public boolean test(Boolean bool) {
					return bool;
				}
			});
			return list.size();
		}

		/**
		 * A null configuration counts as compatible. Otherwise its bounds are recomputed with this
		 * model's mode and selections, which also writes its variables into the application
		 * properties.
		 */
		public boolean isConfigCompatibleWithHardware(ScreenConfiguration config)
		{
			if(config == null)
				return true;
			if(!config.computeBrowserAndViewersBounds(mode == ConfigMode.SAVED_CONFIG || getBrowserScreen() != 0, mode == ConfigMode.SAVED_CONFIG || getNbOfViewers() != 0))
				return true;
			// No browser rectangle counts as displayable.
			boolean checkBrowserDisplayable = true;
			if(config.browserBounds != null)
				checkBrowserDisplayable = ScreenInformation.getInstance().isDisplayable(config.browserBounds);
			// After computing, viewerBounds is a list, so every viewer must be displayable; an
			// empty list passes.
			boolean checkAllViewersDisplayable = false;
			if(config.viewerBounds != null)
			{
				checkAllViewersDisplayable = true;
				for(int i=0; i<config.viewerBounds.size(); i++)
				{
					if(!ScreenInformation.getInstance().isDisplayable(config.viewerBounds.get(i)))
						checkAllViewersDisplayable = false;
				}
			}
			return checkBrowserDisplayable && checkAllViewersDisplayable;
		}

		/**
		 * Fills the configuration given in parameter with the information of the models
		 * @param config
		 */
		private void fillConfigFromModel(ScreenConfiguration config)
		{

			// "no" when the browser is placed on a chosen screen and "yes" when it keeps its
			// remembered bounds.
			String cfgBrowserBoundsSave = "yes";
			String cfgBrowserBounds = "";
			String cfgNumberOfScreen = "";
			// Written as at least 1 even when no viewer is selected.
			cfgNumberOfScreen += Math.max(getNbOfViewers(), 1);
			config.setVariable("numberOfScreen", cfgNumberOfScreen);

			Rectangle bounds;
			// A chosen screen's bounds follow ignoreTaskBars; otherwise the applied browser
			// rectangle is used, then the reference frame's bounds, else an empty string.
			if(getBrowserScreen() != 0) {
				Screen browseScreen = getLorratecScreens().get(getBrowserScreen() - 1);
				bounds = browseScreen.getBounds(ignoreTaskBars);
				cfgBrowserBoundsSave = "no";
			} else bounds = appliedConfig.browserBounds;

			if(bounds != null) 
				cfgBrowserBounds = bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height;
			else if (thisLorratecApplication.getReferenceFrame() != null)
			{
				bounds = thisLorratecApplication.getReferenceFrame().getBounds();
				cfgBrowserBounds = bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height;
			}

			config.setVariable("browserBounds", cfgBrowserBounds);
			config.setVariable("browserBoundsSave", cfgBrowserBoundsSave);

			// image bounds & screens corners & isBlackWhiteScreen
			String cfgImageBounds = "";
			// deadScreens is always written empty here.
			String cfgScreenCorner = "";
			String cfgDeadScreens = "";
			String cfgIsBlackWhiteScreen = "";

			// The first potential viewer, selected or not, supplies the image size and the
			// black-and-white flag.
			boolean firstViewer = true;
			boolean firstDead = true;
			for(int i=0; i<getNbOfLorratecScreens(); i++)
			{
				Screen screen = getLorratecScreens().get(i);
				if(potentialViewers.get(i))
				{
					// A comma is added only before a selected viewer when a corner has already
					// been written. Example: two selected viewers at (0,0) and (1920,0) give
					// "0,0,1920,0".
					if(!firstViewer)
					{
						if (selectedViewers.get(i) && !cfgScreenCorner.isEmpty())
						cfgScreenCorner += ",";
					}
					else 
					{
						// The size with taskbars included is used when they are ignored; a
						// 1920x1080 viewer writes "1920,1080".
						Dimension dim =  ignoreTaskBars ? viewerDimensionWithTB : viewerDimensionWithoutTB;
						cfgImageBounds += dim.width + "," + dim.height;
						cfgIsBlackWhiteScreen = screen.isBlackAndWhite() ? "yes" : "no";
					}
				
					if (selectedViewers.get(i))
					{
						// The corner skips past the taskbar unless taskbars are ignored.
						Point p = ignoreTaskBars ? screen.getPosition() : screen.getPositionWithTaskBar();
						cfgScreenCorner += p.x + "," + p.y;
					}
					firstViewer = false;
				}

			}
			// set properties
			config.setVariable("screenCorner", cfgScreenCorner);
			config.setVariable("deadScreens", cfgDeadScreens);
			config.setVariable("imageBounds", cfgImageBounds);
			config.setVariable("isBlackWhiteScreen", cfgIsBlackWhiteScreen);

			// frozen screen
			String cfgFrozenDisplayBounds = "";
			// Written as "x,y,width,height" of the chosen derived screen, empty when none is
			// chosen.
			if(getFrozenScreen() != 0)
			{
				Screen screen = getLorratecScreens().get(getFrozenScreen() - 1);
				cfgFrozenDisplayBounds += screen.getPosition().x + "," + screen.getPosition().y + "," +
						screen.getDimension().width + "," + screen.getDimension().height;
			}

			config.setVariable("frozenDisplayBounds", cfgFrozenDisplayBounds);
		}

		/** Sets the screen configuration values into the properties.
		 */
		private void applyConfig()
		{
			appliedConfig.setIntoProperties();
		}

		/**
		 * When the edited variables differ from the stored ones, the stored configuration is first
		 * written as a history file; then the applied one goes to properties and to the
		 * configuration file, and ScreenInformation saves its own state.
		 */
		private void saveConfigToFile()
		{
			if(!appliedConfig.variables.equals(currentConfig.variables)) {
				currentConfig.saveToHistoryConfigFile();
			}
			appliedConfig.saveToConfigFile();
			ScreenInformation.getInstance().saveConfiguration();
		}

		/**
		 * Leaves editing and reloads the stored configuration into appliedConfig.
		 */
		private void cancelConfiguration()
		{
			setConfigMode(ConfigMode.SAVED_CONFIG);
			applyCurrentConfig();
		}

		// MODELS ---------------------------------------------------------------

		public BrowserComboBoxModel getBrowserModel()
		{
			return browserModel;
		}

		public SplitComboBoxModel getSplitModel()
		{
			return splitModel;
		}

		public DontSplitComboBoxModel getDontSplitModel()
		{
			return dontSplitModel;
		}

		public FrozenComboBoxModel getFrozenModel()
		{
			return frozenModel;
		}

		public MainChoiceComboBoxModel getMainChoiceModel()
		{
			return mainChoiceModel;
		}

		// RENDERERS --------------------------------------------------------------

		public MainChoiceComboBoxRenderer getMainChoiceRenderer()
		{
			return mainChoiceRenderer;
		}

		// ============================================================================

		// ----------------------------------------------------------------------------
		// MODEL
		// ----------------------------------------------------------------------------

		private enum SplitMode {NO_SPLIT, SPLIT_HORIZONTAL, SPLIT_VERTICAL};

		/**
		 * One screen layout as a map of named string variables, plus rectangles and a viewer count
		 * derived from those variables by computeBrowserAndViewersBounds.
		 */
		protected class ScreenConfiguration {

			public int nbOfViewers;
			public Rectangle browserBounds = null;
			public List<Rectangle> viewerBounds = null;
			public SingleToolbarArrangement singleToolbarArrangement = null ; 

			/**
			 * Every constructor fills each of these names, so the map always holds the same keys.
			 */
			String variablesNames[] = {"browserBoundsSave", "browserScreen", "numberOfScreen",
					"screenHeightMultiplication", "screenWidthMultiplication", "browserBounds", "imageBounds", "screenCorner", 
					"taskBarSize", "deadScreens", "frozenDisplayBounds", "isBlackWhiteScreen", "previewerBounds", "singleToolbarArrangement"};

			HashMap<String, String> variables = null;
			String date = "";

			public ScreenConfiguration()
			{
				variables = new HashMap<String, String>();
				for (int index = 0; index < variablesNames.length; index++) {
					setVariable(variablesNames[index], "");

				}	
			}



			public ScreenConfiguration(LorratecProperties table, String date)
			{
				variables = new HashMap<String, String>();
				for (int index = 0; index < variablesNames.length; index++) {
					setVariable(variablesNames[index], table.getProperty(variablesNames[index]));

				}
				this.date = date;
			}

			/**
			 * The map is cloned and every rectangle and the toolbar arrangement are rebuilt, so
			 * edits to the copy leave the source untouched; the names array is shared.
			 */
			public ScreenConfiguration copy()
			{
				ScreenConfiguration conf = new ScreenConfiguration();
				conf.nbOfViewers = this.nbOfViewers;
				conf.date = this.date;
				conf.variablesNames = this.variablesNames;
				conf.variables = (HashMap<String, String>) this.variables.clone();
				if (singleToolbarArrangement != null)
				  conf.singleToolbarArrangement = new SingleToolbarArrangement(this.singleToolbarArrangement);
				if(this.browserBounds != null)
					conf.browserBounds = new Rectangle(this.browserBounds.x, this.browserBounds.y, this.browserBounds.width, this.browserBounds.height);
				if(this.viewerBounds != null)
				{
					List<Rectangle> viewerBoundsTemp = new ArrayList<Rectangle>();
					for(Rectangle r : viewerBounds)
						viewerBoundsTemp.add(new Rectangle(r.x, r.y, r.width, r.height));
					conf.viewerBounds = viewerBoundsTemp;
				}
				return conf;
			}

			public void setVariable(String name, String value)
			{
				variables.put(name, value);
			}

			/**
			 * Writes every variable into the application properties;
			 * computeBrowserAndViewersBounds calls this before querying ScreenUtilities and
			 * DisplayOptimizer.
			 */
			public void setIntoProperties()
			{
				for (String variable : variables.keySet()) {
					thisLorratecApplication.setProperty(variable, variables.get(variable));
				}		
			}

			public void saveToConfigFile()
			{
				setIntoProperties();
				ScreenUtilities.saveParameters(variables);
			}

			/**
			 * Writes the variables with a leading date entry to "screen.<timestamp>.lorratec.cfg",
			 * then keeps only the three newest files. The timestamp format sorts by name in time
			 * order, so reverse name order puts the newest first. Any failure is logged and not
			 * rethrown.
			 */
			public void saveToHistoryConfigFile()
			{
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
				date = dateFormat.format(new Date());
				File folder= new File(thisLorratecApplication.getProperties("localCfgPath"), "savedScreenConfigurations");
				ConfigurationFile configFile = new ConfigurationFile(new File(folder,  "screen."+date+".lorratec.cfg"));
				// Two slots per variable plus two for the date key and value.
				String varAndValues[] = new String[variables.size()*2+2];
				varAndValues[0] = "date";
				varAndValues[1] = date;
				int i=2;
				for (String variable : variables.keySet()) {
					varAndValues[i++] = variable;
					varAndValues[i++] = variables.get(variable);
				}
				try
				{
					configFile.save(varAndValues);
					// on supprimme les fichiers pour ne garder que les N plus recents
					File[] historyFiles = folder.listFiles( new ScreenConfigFilenameFilterAdapter());
					// Without an extension the filter matches every name starting with "screen" in
					// the folder.
					Arrays.sort(historyFiles, Collections.reverseOrder());
					for (int f=NB_HISTORY_SAVEC_CONFIG; f<historyFiles.length;f++){
						File toDel = historyFiles[f];
						toDel.delete();
					}
				}
				catch (Exception e)
				{
					LOGGER.error("Error while saving of the screen configuration", e);
				}
			}

			/**
			 * Copies each named property into the map; it always returns true.
			 */
			public boolean readFromProperties()
			{
				for (int index = 0; index < variablesNames.length; index++) {
					setVariable(variablesNames[index], thisLorratecApplication.getProperties(variablesNames[index]));

				}
				return true;
			}

			/**
			 * Pushes the variables into the properties, then derives the rectangles from them.
			 * Viewer rectangles come from DisplayOptimizer for screens 1 to getNumberOfScreen;
			 * when viewers are not computed the count stays 0 and onUpdate asks for a viewer. It
			 * always returns true.
			 */
			public boolean computeBrowserAndViewersBounds(boolean computeBrowser, boolean computeViewers)
			{
				setIntoProperties();
				new ScreenUtilities();
				nbOfViewers = 0;
				viewerBounds = new ArrayList<Rectangle>();
				if(computeViewers)
				{
					nbOfViewers = ScreenUtilities.getNumberOfScreen();
					for(int i=0; i<nbOfViewers; i++)
					{							
						Rectangle r =  DisplayOptimizer.getUsablePortionOfScreen(i+1, false, false, ScreenPortionType.ALL);
						viewerBounds.add(r);
					}
				}
				// Without computeBrowser, the enclosing model's initialBrowserBounds is used as it
				// stands.
				int[] bounds = ScreenUtilities.getBrowserBounds(false);
				browserBounds = null;
				if (computeBrowser){
					if(bounds != null)
						browserBounds = new Rectangle(bounds[0],bounds[1],bounds[2],bounds[3]);
				}else{
					browserBounds = initialBrowserBounds;
				}

				return true;
			}


			@Override
			public String toString(){
				return variables.toString();
			}

		}

		private static class BrowserComboBoxRenderer extends DefaultListCellRenderer
		{

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

				String stringValue;
				// Entry 0 means the browser keeps its remembered bounds. Any other value is a
				// 1-based index into lorratecScreensName.
				if(((Integer) value) == 0)
					stringValue = Language.translate("Remember last size and position");
				else stringValue = Language.translate("Screen")+" "+lorratecScreensName.get(((Integer)value-1));
				return super.getListCellRendererComponent(list, stringValue, index, isSelected, cellHasFocus);
			}
		}

		/**
		 * Elements are the integers 0 to the number of derived screens; selecting one updates the
		 * browser screen and fires an event.
		 */
		private  class BrowserComboBoxModel extends AbstractListModel implements ComboBoxModel
		{

			public Object getElementAt(int index) {
				return index;
			}

			public int getSize() {
				return (ScreenConfigurationModel.this.getLorratecScreens().size()+1);
			}

			public Object getSelectedItem() {
				return browserScreen;
			}

			public void setSelectedItem(Object anItem) {
				setBrowserScreen((Integer)anItem);
				updateGUI();
			}

			public void updateModel()
			{
				// Makes the combo box re-query its size and selected item after a rebuild.
				fireContentsChanged(this, 0, getSize());
			}
		}

		private static class FrozenComboBoxRenderer extends DefaultListCellRenderer
		{
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
			{
				String stringValue;
				if((Integer)value == 0)
					stringValue = Language.translate("None");
				else stringValue = Language.translate("Screen")+" "+lorratecScreensName.get((((Integer)(value))-1));
				return super.getListCellRendererComponent(list, stringValue, index, isSelected, cellHasFocus);
			}
		}

		/**
		 * Same scheme as the browser model, with entry 0 meaning no frozen screen.
		 */
		private class FrozenComboBoxModel extends AbstractListModel implements ComboBoxModel
		{
			public Object getElementAt(int index) {
				return index;
			}

			public int getSize() {
				return (ScreenConfigurationModel.this.getLorratecScreens().size()+1);
			}

			public Object getSelectedItem() {
				return frozenScreen;
			}

			public void setSelectedItem(Object anItem) {
				setFrozenScreen((Integer)anItem);
				updateGUI();
			}

			public void updateModel()
			{
				fireContentsChanged(this, 0, getSize());
			}
		}

		private static class SplitComboBoxRenderer extends DefaultListCellRenderer
		{
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

				String stringValue = "";
				switch ((Integer) value)
				{
				case 0 : stringValue = Language.translate("Do not split"); break;
				case 1 : stringValue = Language.translate("Split Horizontally"); break;
				case 2 : stringValue = Language.translate("Split Vertically"); break;
				}
				return super.getListCellRendererComponent(list, stringValue, index, isSelected, cellHasFocus);
			}
		}

		/**
		 * Three fixed entries; the shown selection is read back from splitMode, not from the
		 * selected field.
		 */
		private class SplitComboBoxModel extends AbstractListModel implements ComboBoxModel
		{

			private int selected;

			public Object getElementAt(int index) {
				return index;
			}

			public int getSize() {
				return 3;
			}

			public Object getSelectedItem() {
				switch(splitMode)
				{
				case NO_SPLIT : return 0;
				case SPLIT_HORIZONTAL : return 1;
				case SPLIT_VERTICAL : return 2;
				default : return 0;
				}
			}

			public void setSelectedItem(Object anItem) {
				selected = (Integer)anItem;
				changeSplitMode(selected);
				updateGUI();
			}

			public void updateModel()
			{
				fireContentsChanged(this, 0, getSize());
			}
		}

		/**
		 * Shows the entry number as a physical screen number, since this list indexes whole
		 * screens.
		 */
		private static class DontSplitComboBoxRenderer extends DefaultListCellRenderer
		{
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
			{
				String stringValue = "";
				if((Integer)value == 0)
					stringValue = Language.translate("None");
				else stringValue = Language.translate("Screen")+" "+value;
				return super.getListCellRendererComponent(list, stringValue, index, isSelected, cellHasFocus);
			}
		}

		private class DontSplitComboBoxModel extends AbstractListModel implements ComboBoxModel
		{

			public Object getElementAt(int index) {
				return index;
			}

			/**
			 * Sized from the physical screens, so split halves never appear as choices.
			 */
			public int getSize() {
				return (ScreenConfigurationModel.this.screens.size()+1);
			}

			public Object getSelectedItem() {
				return dontSplitScreen;
			}

			public void setSelectedItem(Object anItem) {
				setDontSplit((Integer)anItem);
				updateGUI();
			}

			public void updateModel()
			{
				fireContentsChanged(this, 0, getSize());
			}
		}

		/**
		 * Maps each index to its range: 0 is the current configuration, the scenario range shows
		 * the scenario's display name, then the advanced entry, then one "Backup" line per saved
		 * configuration with its date. With the earlier example, 1 and 2 are automatic, 3 is
		 * advanced and 4 to 6 are backups.
		 */
		private class MainChoiceComboBoxRenderer extends DefaultListCellRenderer
		{


			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
			{
				ImageIcon icon = null;
				int ind = ((Integer)value).intValue();
				String stringValue = "";
				if(ind == 0) {
					stringValue = Language.translate("Current configuration");
				} else if(ind >= scenariosIndex && ind < advancedIndex) {
					stringValue = "Automatic : " + scenarios.getScenario(ind-scenariosIndex).getDisplayName();
					icon = AUTOMATIC_CONFIG_ICON;
				} else if(ind >= advancedIndex && ind < savedConfigIndex) {
					stringValue = Language.translate("Advanced configuration");
					icon = ADVANCED_CONFIG_ICON;
				} else if(ind >= savedConfigIndex && ind < savedConfigIndex+nbSavedConfigs) {
					stringValue = StringUtilities.formatMessage(Language.translate("Backup - {0}"), new String[]{savedConfigs.get(ind-savedConfigIndex).date});
					icon = SAVED_CONFIG_ICON;
				}
				JLabel label = (JLabel) super.getListCellRendererComponent(list, stringValue, index, isSelected, cellHasFocus);
				label.setPreferredSize(new Dimension(label.getPreferredSize().width, CHOICEHEIGHT));
				if(icon != null)
					label.setIcon(icon);
				return label;
			}
		}
		
		private class MainChoiceComboBoxModel extends AbstractListModel implements ComboBoxModel
		{

			public Object getElementAt(int index) {
				return index;
			}

			public int getSize() {
				return nbChoices;
			}

			/**
			 * Recomputes taskbars when they are used, switches mode and loads the chosen
			 * configuration, then rebuilds and notifies. A backup index maps as i -
			 * savedConfigIndex + 1, so index 4 with savedConfigIndex 4 loads savedConfigs[0], the
			 * newest.
			 */
			public void setSelectedItem(Object anItem) {
				int i = (Integer)anItem;
				setMainChoiceIndex(i);
				if(!ignoreTaskBars)
					ScreenInformation.getInstance().recomputeTaskBars();
				if(i == 0)
				{
					setConfigMode(ConfigMode.SAVED_CONFIG);
					applyCurrentConfig();
				}
				else if(i >= scenariosIndex && i < advancedIndex)
				{
					setConfigMode(ConfigMode.SCENARIO);
					setSelectedScenario(i-scenariosIndex);
				}
				else if(i >= advancedIndex && i < savedConfigIndex)
				{
					// Resetting to the stored configuration before switching to MANUAL leaves
					// appliedConfig based on it; switching then runs the manual scenario, so no
					// viewer, split or browser screen is chosen.
					setConfigMode(ConfigMode.SAVED_CONFIG);
					applyCurrentConfig();
					setConfigMode(ConfigMode.MANUAL);
				}
				else if(i >= savedConfigIndex && i < savedConfigIndex+nbSavedConfigs)
				{
					setConfigMode(ConfigMode.SAVED_CONFIG);
					applySavedConfig(i-savedConfigIndex+1);
				}
				updateModel();
				updateGUI();
			}

			public Object getSelectedItem() {
				return getMainChoiceIndex();
			}
			
			public void updateModel()
			{
				fireContentsChanged(this, 0, getSize());
			}
		}
		// ----------------------------------------------------------------------------
		// SCENARIOS
		// ----------------------------------------------------------------------------

		public static class ScreenConfigurationScenarios
		{
			/**
			 * Defaults shared by the automatic scenarios: no split, no except screen, no frozen
			 * screen, viewers on the largest screens and the browser on the smallest one.
			 */
			private abstract class Scenario
			{
				public String displayName = "Standard";

				/**
				 * Returns true if this scenario can be applied to the hardware.
				 */
				public abstract boolean isCompatible(ScreenConfigurationModel model);

				/**
				 * Returns true if this scenario is the perfect match for the hardware.
				 */
				public abstract boolean isPerfectMatch(ScreenConfigurationModel model);

				/**
				 * Default viewers are the biggest screens.
				 * @return the indexes of the viewers
				 */
				public int[] getSelectedViewers()
				{
					// Groups derived screens by dimension, orders the sizes by height (width in a
					// vertical split), and returns the indexes of the largest group. Example:
					// 1280x1024 plus two 1920x1080 screens selects both 1920x1080 screens.
					Map<Dimension,List<Screen>> screensMap = CollectionsUtils.classify(model.getLorratecScreens(),new CollectionsUtils.KeyExtractor<Dimension, Screen>() {
						@Override
						public Dimension getKey(Screen s) {
							return s.getDimension();
						}

					});
					Vector<Dimension> dimensions = VectorUtilities.sort(new ArrayList<Dimension>(screensMap.keySet()), new Comparator<Dimension>() {

						@Override
						public int compare(Dimension d1, Dimension d2) {
							if (getSplitMode() != SplitMode.SPLIT_VERTICAL){
								return d1.height - d2.height;
							}
							return d1.width - d2.width;

						}
					});
					List<Screen> biggestScreens = screensMap.get(dimensions.lastElement());
					int[] viewers = new int[biggestScreens.size()];
					for(int i=0; i<viewers.length; i++)
						viewers[i] = model.getLorratecScreens().indexOf(biggestScreens.get(i));
					return viewers;
				}

				public ScreenConfigurationModel.SplitMode getSplitMode()
				{
					return SplitMode.NO_SPLIT;
				}

				/**
				 * Default browser screen is the smallest one.
				 */
				public int getBrowserScreen()
				{
					// Returns the 1-based index of the shortest screen (narrowest in a vertical
					// split); with 1280x1024 at index 0 and 1920x1080 at index 1 it returns 1.
					Vector<Screen> sortedScreens = VectorUtilities.sort(model.getLorratecScreens(), new Comparator<Screen>() {
						@Override
						public int compare(Screen s1, Screen s2) {
							if (getSplitMode() != SplitMode.SPLIT_VERTICAL){
								return s1.getDimension().height - s2.getDimension().height;
							}
							return s1.getDimension().width - s2.getDimension().width;

						}
					});
					Screen smallestScreen = sortedScreens.firstElement();
					return model.getLorratecScreens().indexOf(smallestScreen)+1;
				}

				public int getDontSplitScreen()
				{
					return 0;
				}

				public int getFrozenScreen()
				{
					return 0;
				}

				/**
				 * Appends "(recommended)" when the scenario is a perfect match for the hardware.
				 */
				public String getDisplayName()
				{
					return displayName + (isPerfectMatch(model) ? " (" + Language.translate("recommended") + ")" : "") ;
				}
			}

			/**
			 * Used for any out-of-range index in applyScenario; it selects no viewers and no
			 * browser screen, and keeps the defaults of no split, no except screen and no frozen
			 * screen.
			 */
			private class ScenarioManual extends Scenario
			{
				public ScenarioManual()
				{
					displayName = "";
				}

				@Override
				public boolean isCompatible(ScreenConfigurationModel model) {
					return true;
				}

				@Override
				public boolean isPerfectMatch(ScreenConfigurationModel model) {
					return false;
				}

				@Override
				public int getBrowserScreen() {
					return 0;
				}

				@Override
				public int[] getSelectedViewers() {
					return new int[0];
				}
			}

			private class Scenario1Screen extends Scenario
			{
				public Scenario1Screen()
				{
					displayName = "1 " + Language.translate("screen");
				}

				public boolean isCompatible(ScreenConfigurationModel model) {
					return (model.getNbOfScreens() == 1);
				}

				public boolean isPerfectMatch(ScreenConfigurationModel model) {
					return isCompatible(model);
				}
			}

			private class Scenario2IdenticalScreens extends Scenario
			{
				public Scenario2IdenticalScreens()
				{
					displayName = "2 " + Language.translate("screens");
				}

				public boolean isCompatible(ScreenConfigurationModel model) {
					return (model.getNbOfScreens() == 2) && (model.getLorratecScreens().get(0).getDimension().equals(model.getLorratecScreens().get(1).getDimension()));
				}

				public boolean isPerfectMatch() {
					return isCompatible(model);
				}

				public boolean isPerfectMatch(ScreenConfigurationModel model) {
					return isCompatible(model);
				}
			}

			private class Scenario2Screens extends Scenario
			{
				public Scenario2Screens()
				{
					displayName = "2 " + Language.translate("screens");
				}

				public boolean isCompatible(ScreenConfigurationModel model) {
					return (model.getNbOfScreens() == 2);
				}

				public boolean isPerfectMatch(ScreenConfigurationModel model) {
					return isCompatible(model);
				}
			}

			/**
			 * One physical screen split horizontally, so the two halves can act as two screens.
			 */
			private class Scenario2ScreensSplitted extends Scenario
			{
				public Scenario2ScreensSplitted()
				{
					displayName = "2 " + Language.translate("screens") + " " + Language.translate("splitted");
				}

				public boolean isCompatible(ScreenConfigurationModel model) {
					return (model.getNbOfScreens() == 1);
				}

				public boolean isPerfectMatch(ScreenConfigurationModel model) {
					return isCompatible(model);
				}

				public SplitMode getSplitMode()
				{
					return SplitMode.SPLIT_HORIZONTAL;
				}
			}

			private class Scenario3Screens extends Scenario
			{
				public Scenario3Screens()
				{
					displayName = "3 " + Language.translate("screens");
				}

				public boolean isCompatible(ScreenConfigurationModel model) {
					return (model.getNbOfScreens() == 3);
				}

				public boolean isPerfectMatch(ScreenConfigurationModel model) {
					return isCompatible(model);
				}
			}

			/**
			 * Two physical screens split horizontally except the one holding the browser. The
			 * except screen is read from the first character of the browser's name: if the browser
			 * lands on "2a", screen 2 stays whole and the result is "1a", "1b", "2".
			 */
			private class Scenario3ScreensSplitted extends Scenario
			{
				public Scenario3ScreensSplitted()
				{
					displayName = "3 " + Language.translate("screens") + " " + Language.translate("splitted");
				}

				public boolean isCompatible(ScreenConfigurationModel model) {
					return (model.getNbOfScreens() == 2);
				}

				public boolean isPerfectMatch(ScreenConfigurationModel model) {
					return isCompatible(model);
				}

				public SplitMode getSplitMode()
				{
					return SplitMode.SPLIT_HORIZONTAL;
				}

				public int getDontSplitScreen()
				{
					return Integer.parseInt(lorratecScreensName.get(getBrowserScreen()-1).substring(0, 1));
				}

				public int getFrozenScreen()
				{
					// The browser screen also becomes the frozen screen when there is no viewer or
					// the first viewer is black and white.
					if(getSelectedViewers().length == 0 || model.getLorratecScreens().get(getSelectedViewers()[0]).isBlackAndWhite())
						return getBrowserScreen();
					return 0;
				}
			}

			/**
			 * Registration order defines the order of compatibleScenarios and therefore of the
			 * automatic entries in the main choice list.
			 */
			private List<Scenario> scenarios = new ArrayList<Scenario>();
			private List<Scenario> compatibleScenarios = new ArrayList<Scenario>();
			private final ScreenConfigurationModel model;

			public ScreenConfigurationScenarios(ScreenConfigurationModel model)
			{
				this.model = model;
				scenarios.add(new Scenario1Screen());
				scenarios.add(new Scenario2Screens());
				scenarios.add(new Scenario2ScreensSplitted());
				scenarios.add(new Scenario3Screens());
				scenarios.add(new Scenario3ScreensSplitted());
			}

			public Scenario getScenario(int i)
			{
				return compatibleScenarios.get(i);
			}

			public int getNbOfCompatibleScenarios()
			{
				if(getCompatibleScenarios() != null)
					return getCompatibleScenarios().size();
				else return 0;
			}

			/**
			 * Rebuilds compatibleScenarios on each call; getScenario and applyScenario read the
			 * list from the last call.
			 */
			private List<Scenario> getCompatibleScenarios()  // Renvoie la liste des scenarios correspondant à la configuration courante
			{
				compatibleScenarios = new ArrayList<Scenario>();
				for(Scenario scenario : scenarios)
				{
					if(scenario.isCompatible(model))
						compatibleScenarios.add(scenario);
				}
				return compatibleScenarios;
			}

			/**
			 * Clears every viewer flag, then sets split, except screen and browser, each of which
			 * rebuilds the derived screen list. Only after that are viewers chosen, so their
			 * indexes refer to the final list, and the frozen screen is set last.
			 */
			public void applyScenario(int selectedScenario)
			{
				Scenario scenario;
				if(selectedScenario >= 0 && selectedScenario < compatibleScenarios.size())
					scenario = getScenario(selectedScenario);
				else scenario = new ScenarioManual();
				//change selected viewer

				for(int i=0; i<model.getNbOfLorratecScreens(); i++)
					model.changeSelectedViewers(i, false);

				// Each setter runs updateModel, so later getters see the rebuilt screens and
				// names.
				model.changeSplitMode(scenario.getSplitMode());
				model.setDontSplit(scenario.getDontSplitScreen());
				model.setBrowserScreen(scenario.getBrowserScreen());
				for(int i=0; i<scenario.getSelectedViewers().length; i++)
					model.changeSelectedViewers(scenario.getSelectedViewers()[i], true);
				model.setFrozenScreen(scenario.getFrozenScreen());
			}
		}

		public int getSelectedScenario()
		{
			return selectedScenario;
		}

		/**
		 * The index refers to compatibleScenarios, not to the full scenario list.
		 */
		public void setSelectedScenario(int selectedScenario)
		{
			this.selectedScenario = selectedScenario;
			scenarios.applyScenario(selectedScenario);
			updateModel();
		}
	}



	/**
	 * Fills a frame with a screenshot of the screen area and draws the screen name over it, so the
	 * frame looks like the desktop with a large label.
	 */
	private static class TransparentBackground extends JComponent
	{
		private Image background;
		private final String screenId;
		private Rectangle bounds;

		public TransparentBackground(JFrame frame, Screen screen, String screenId)
		{
			this.screenId = screenId;
			frame.setLocation(screen.getPosition());
			frame.setSize(screen.getDimension());
			bounds = screen.getBounds(true);
			frame.setBounds(bounds);
			frame.getContentPane().add("Center", this);
			// The capture runs before the frame is shown, so the frame itself is not in the
			// screenshot.
			updateBackground();
			frame.setAlwaysOnTop(true);
			frame.setVisible(true);
			frame.toFront();
		}

		/**
		 * A failed capture is ignored and the background stays as it was.
		 */
		public void updateBackground()
		{
			try
			{
				Robot rbt = new Robot();
				background = rbt.createScreenCapture(bounds);
			}
			catch (Exception e) { }
		}

		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			g.drawImage(background, 0, 0, null);
			// Font size is the smaller of a third of the width and the height divided by 2.2; for
			// 1920x1080 that is min(640, 490) = 490.
			g.setFont(new Font("Arial", Font.BOLD, Math.min(this.getWidth()/3,(int)(this.getHeight()/2.2))));
			int x = this.getWidth()/2-g.getFontMetrics().stringWidth(screenId)/2;
			int y = this.getHeight()/2+g.getFontMetrics().getHeight()/4;
			g.setColor(Color.BLACK);
			// The name is drawn in black four times, offset 2 pixels diagonally, then in white on
			// top to give an outline readable on any background.
			int off = 2;
			g.drawString(screenId, x+off, y+off);
			g.drawString(screenId, x-off, y+off);
			g.drawString(screenId, x-off, y-off);
			g.drawString(screenId, x+off, y-off);
			g.setColor(Color.WHITE);
			g.drawString(screenId, x, y);
		}
	}
	
	/**
	 * Filters history and backup files by name: with an extension, names must start with "screen"
	 * and end with "lorratec.<extension>"; without one, only the "screen" prefix is checked.
	 */
	private static class ScreenConfigFilenameFilterAdapter implements FilenameFilter{
		private String extension;	
		ScreenConfigFilenameFilterAdapter(){}
		
		ScreenConfigFilenameFilterAdapter(String extension){
			this.extension = extension;
		}
		
		@Override
		public boolean accept(File dir, String name) {
			if (extension != null)
				return name.startsWith("screen") && name.endsWith("lorratec"+"."+extension);
			return name.startsWith("screen");
			
		}
	}
}
