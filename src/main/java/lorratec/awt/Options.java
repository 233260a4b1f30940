package lorratec.awt;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.AbstractBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * Frame of the options
 */
public class Options extends AbstractDialogOld
{
  private JFrame theFrame = null;

  // List of the panels displayed
  // Index start at 0
  public static final int PANEL_BROWSER = 0;
  /**
   * These are tab indices, so they must follow the order in which buildTheBasicGUI adds the tabs.
   */
  public static final int PANEL_BROWSER_SEARCH = 1;
  public static final int PANEL_BROWSER_LISTS = 4; // Not active yet
  public static final int PANEL_VIEWER = 2;
  public static final int PANEL_LAYERS = 3;
  /**
   * PANEL_BROWSER_LISTS is above this limit and has no tab, so displayThePanel rejects it.
   */
  private static final int PANEL_maxIndex = 3;    // Index of the last panel
  private static final int BUILDING_NOT_STARTED = 0;
  private static final int BUILDING_IN_PROGRESS = 1;    // Currently building: don't add other panel
  private static final int BUILDING_FINISHED = 2;
  // Status of the management of the basic panels
  private int basicDisplayBuilding = BUILDING_NOT_STARTED;
  JTabbedPane mainTabbedPane = null;
  OptionsBrowser browserPanel = null;
  OptionsBrowserSearch browserSearchPanel = null;
  OptionsBrowserLists browserListsPanel = null;
  OptionsViewer viewerPanel = null;
  OptionsLayers layersPanel = null;

  /**
   * Constructor
   *
   * @param referenceFrame Parent frame
   */
  public Options(JFrame referenceFrame)
  {
    super(referenceFrame, Language.translate("Options"), Language.translate("Save"));
    buildMainPane();
    setModal(false);
    theFrame = referenceFrame;
  }

  /**
   * Display a given panel.
   *
   * @param panelIndex Identification of the panel, see the PANEL_xxx members
   * @return true if the layer id is correct
   */
  public boolean displayThePanel(int panelIndex)
  {
    // Selecting tabs while the panels are built fires the change listener, which calls back here;
    // this returns early to stop recursion.
    if( basicDisplayBuilding == BUILDING_IN_PROGRESS )
    {
      return true;
    }
    // Check the input
    if( (panelIndex < 0) || (panelIndex > PANEL_maxIndex) )
    {
      return false;
    }

    // Build the GUI (if necessary)
    if( basicDisplayBuilding == BUILDING_NOT_STARTED )
    {
      // Create the components and initialize the GUI
      browserPanel = new OptionsBrowser(theFrame);
      browserSearchPanel = new OptionsBrowserSearch(theFrame);
      browserListsPanel = new OptionsBrowserLists();
      viewerPanel = new OptionsViewer(theFrame);
      layersPanel = new OptionsLayers(theFrame);
      buildTheBasicGUI();

      // Build each panel: we need to do it when all the tabs are displayed ..
      basicDisplayBuilding = BUILDING_IN_PROGRESS;
      browserPanel.buildThePanel();
      browserSearchPanel.buildThePanel();
      browserListsPanel.buildThePanel();
      layersPanel.buildThePanel();
      viewerPanel.buildThePanel();
      basicDisplayBuilding = BUILDING_FINISHED;

      // Display the GUI
      pack();
      AbstractDialog.positionRelativeToOwner( this, theFrame );
      setVisible(true);
    }
    // On later calls only the tab is switched; the dialog was already built and shown.
    mainTabbedPane.setSelectedIndex(panelIndex);
    return true;
  }

  /**
   * Method to initialize the GUI
   * Parameter are not loaded yet at this point
   *
   * All we do is building the tabs and putting the panel in place
   */
  private void buildTheBasicGUI()
  {
    // Block the panel update mechanism
    basicDisplayBuilding = BUILDING_IN_PROGRESS;

    JPanel centralPanel = getMainPanel();
    centralPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    centralPanel.setLayout(new BorderLayout());

    mainTabbedPane = new JTabbedPane();
    mainTabbedPane.addChangeListener(
      new ChangeListener()
      {
        public void stateChanged(ChangeEvent e)
        {
          // Each tab change goes through displayThePanel, which builds the GUI on the first call
          // only.
          displayThePanel(mainTabbedPane.getSelectedIndex());
        }
      });
    mainTabbedPane.addTab(browserPanel.getTitle(), null, browserPanel.getPanel(), browserPanel.getToolTip());
    mainTabbedPane.addTab(browserSearchPanel.getTitle(), null, browserSearchPanel.getPanel(), browserSearchPanel.getToolTip());
    mainTabbedPane.addTab(viewerPanel.getTitle(), null, viewerPanel.getPanel(), viewerPanel.getToolTip());
    mainTabbedPane.addTab(layersPanel.getTitle(), null, layersPanel.getPanel(), layersPanel.getToolTip());

    centralPanel.add("Center", mainTabbedPane);
    basicDisplayBuilding = BUILDING_FINISHED;
  }

  /**
   * Check the input values and save the parameters of all the panels
   *
   * @return false if the user cancelled the save
   */
  protected boolean validateInput()
  {
    // Without a logged-in user, ask whether to save the properties as default for all the users
    if( ((thisLorratecApplication.getCurrentUserInstance() == null) && (thisLorratecApplication.getUserIdentification() == null) && !tmr.isStandAlone())
        && (LorratecDialog.dialog( Language.translate("Options"),
            Language.translate("There is no user logged in on this Lorratec-Medical application") + "\n" + Language.translate("Do you want to save those properties as default properties for all the users ?"),
            Language.translate("OK"), Language.translate("Cancel"), theFrame, LorratecDialog.ICON_QUESTION ) == 1) )
    {
      return false;
    }

    // Collect the parameters of every panel and save them all at once, with the events delayed
    try
    {
      // Property events are held back until all panels are saved, so listeners see one consistent
      // update; the finally releases them even when a save fails.
      thisLorratecApplication.getProperties().startDelayEvents();
      ArrayList<String> entityParameters = new ArrayList<String>();
      ArrayList<String> userParameters = new ArrayList<String>();
      browserPanel.saveTheParamsIntoProperties(entityParameters, userParameters);
      browserSearchPanel.saveTheParamsIntoProperties(entityParameters, userParameters);
      browserListsPanel.saveTheParamsIntoProperties(entityParameters, userParameters);
      viewerPanel.saveTheParamsIntoProperties(entityParameters, userParameters);
      layersPanel.saveTheParamsIntoProperties(entityParameters, userParameters);
      thisLorratecApplication.saveEntityParameters(theFrame, entityParameters);
      thisLorratecApplication.saveUserParameters(theFrame, userParameters);
    }
    finally
    {
      thisLorratecApplication.getProperties().stopDelayEvents();
    }
    return true;
  }

  /**
   * Release the sub-panels.
   *
   */
  public void dispose()
  {
    // The panels are created by the first displayThePanel, so they must exist before dispose is
    // called.
    browserPanel.dispose();
    browserSearchPanel.dispose();
    browserListsPanel.dispose();
    viewerPanel.dispose();
    layersPanel.dispose();
    // Resets the state so a later displayThePanel builds a fresh GUI.
    basicDisplayBuilding = BUILDING_NOT_STARTED;
    super.dispose();
  }

  static AbstractBorder createBorder()
  {
    return BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                                              BorderFactory.createEmptyBorder(10, 10, 10, 10));
  }

  /**
   * Create a dialog options and display the given panel
   *
   * @param referenceFrame Frame for the options
   * @param thePanel Panel to display
   */
  public static void displayOptionsFrame(JFrame referenceFrame, int thePanel)
  {
    Options options = new Options(referenceFrame);
    options.displayThePanel(thePanel);
  }
}
