/*
 * Builds a collapsible Swing toolbar for an MPR image window, in which a show/hide button pair
 * opens and closes a wrapping panel of titled controller blocks: MIP, a block of MPR buttons, and
 * optional dynamic and reconstruction blocks. The MprController blocks are kept in controllerList
 * so that memory clearing and removal can reach them. The axis-lock, show-axes and rotation
 * toggles write their state into the workspace and its parameters. The panel also listens to those
 * parameters, so AxisParameterChangedEvents bring the toggles back in line. The layout and macro
 * popups are rebuilt from the window's actions each time their buttons are pressed.
 */
package telvetro.om.image.mpr.workspaces.generic;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;

import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionGroup;
import lorratec.awt.actions.ActionList;
import lorratec.awt.layouts.WrapLayout;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.controlpanel.ControllerContainer;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowParam;
import telvetro.om.image.mpr.workspaces.IWorkspaceWithWorkingPanel;
import telvetro.om.image.mpr.workspaces.MprWorkspace;

public class MprControlPanel
    extends JPanel
    implements IEventListener, ActionListener
{

    private static final long serialVersionUID = 1L;

    /**
     * Loaded once when the class loads; shown on showButton while the toolbar is collapsed.
     */
    static final ImageIcon TOOLBAR_HIDDEN_ICON =
        ImageIconManager.getInstance().retrieveIconFromName("ToolbarOpenDown.png");

    /**
     * Shown on hideButton while the toolbar is expanded.
     */
    static final ImageIcon TOOLBAR_VISIBLE_ICON =
        ImageIconManager.getInstance().retrieveIconFromName("ToolbarCloseUp.png");

    private MprImageWindow mprWindow;

    private IWorkspaceWithWorkingPanel workspace;

    /**
     * Controls only whether showAxesButton is visible, so the hide/show-axes toggle stays hidden
     * until setHideAxesEnabled(true) is called.
     */
    private boolean hideAxesEnabled = false;

    private JButton showButton;
    private JButton hideButton;

    private JPanel controllerPanel;

    private JToggleButton lockAxesButton;
    private JToggleButton showAxesButton;
    private JToggleButton rotateButton;

    private JButton layoutSelectionButton;

    private JButton macroSelectionButton;

    private JPopupMenu layoutSelectionMenu;

    private JPopupMenu macroSelectionMenu;

    private MipController mipController;

    private DynamicController dynamicController;

    private MprReconstructionController reconstructionController;

    /**
     * Read by init and by setReconstructionEnabled; the two-argument constructor sets it to true.
     */
    private boolean reconstructionControlsEnabled = true;

    /**
     * No constructor changes this, so init never builds the dynamic block; it appears only through
     * setDynamicEnabled(true).
     */
    private boolean dynamicControlsEnabled = false;

    /**
     * Holds the MprController instances whose components were added to controllerPanel. The MPR
     * button block is not an MprController and is not in this list.
     */
    private List<MprController> controllerList = new ArrayList<MprControlPanel.MprController>();

    public MprControlPanel(MprImageWindow mprWindow, IWorkspaceWithWorkingPanel workspace)
    {
        this(mprWindow, workspace, true);
    }

    public MprControlPanel(MprImageWindow mprWindow, IWorkspaceWithWorkingPanel workspace, boolean reconstructionControlsEnabled)
    {
        this.mprWindow = mprWindow;
        this.workspace = workspace;
        this.reconstructionControlsEnabled = reconstructionControlsEnabled;
        init();
    }

    /**
     * Called once from the constructor. The workspace must already have parameters, because they
     * are read and subscribed to at the end.
     */
    private void init()
    {
        // Both calls change shared, process-wide defaults, not just this panel. They force
        // heavyweight popups and tooltips, which can appear over heavyweight AWT components that
        // would hide lightweight ones.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
        setLayout(new GridBagLayout());

        showButton = new ImageSliceViewer.NonFocusButton(TOOLBAR_HIDDEN_ICON);
        showButton.addActionListener(this);
        showButton.setContentAreaFilled(false);
        showButton.setToolTipText(Language.translate("Show toolbar"));
        showButton.setBorderPainted(false);
        showButton.setContentAreaFilled(false);
        // showButton sits alone in the top row at column 1. hideButton sits at column 0 of the
        // second row, to the left of controllerPanel.
        GBC gbc =
            new GBC(1, 0).setAnchor(GBC.NORTH).setFill(GBC.HORIZONTAL).setWeight(1, 0).setInsets(2).setIpad(-2, -2);
        add(showButton, gbc);

        hideButton = new ImageSliceViewer.NonFocusButton(TOOLBAR_VISIBLE_ICON);
        hideButton.addActionListener(this);
        hideButton.setContentAreaFilled(false);
        hideButton.setToolTipText(Language.translate("Hide toolbar"));
        hideButton.setBorderPainted(false);
        hideButton.setContentAreaFilled(false);
        gbc = new GBC(0, 1).setAnchor(GBC.NORTHWEST).setFill(GBC.HORIZONTAL).setWeight(0, 0).setInsets(2).setIpad(-2, -2);
        add(hideButton, gbc);

        controllerPanel = new JPanel();
        // WrapLayout moves controller blocks onto further rows when the panel is too narrow to
        // hold them in one row.
        WrapLayout wrapLayout = new WrapLayout();
        wrapLayout.setFillHeight(true);
        controllerPanel.setLayout(wrapLayout);
        gbc = new GBC(1, 1).setFill(GBC.BOTH).setWeight(1, 1).setSpan(1, 1);
        add(controllerPanel, gbc);

        // Needs showButton, hideButton and controllerPanel to exist, because it sets the
        // visibility of all three. The panel starts expanded, so showButton starts hidden.
        setOpen(true);

        // Blocks are added in display order: MIP, then MPR buttons, then dynamic and
        // reconstruction when enabled.
        mipController = new MipController(mprWindow, workspace);

        controllerList.add(mipController);
        JComponent tool = mipController.getControlComponent();
        controllerPanel.add(new ControllerContainer(tool, Language.translate("MIP")));
        JPanel controlButtonPanel = createMprController();
        controllerPanel.add(new ControllerContainer(controlButtonPanel, Language.translate("MPR")));
        if (dynamicControlsEnabled) {
            createDynamicController();
        }
        if (reconstructionControlsEnabled) {
            createReconstructionController();
        }

        // Must run after createMprController, because it reads and sets the three toggle buttons
        // created there.
        updateAxisControls(workspace.getParam());
        workspace.getParam().addEventListener(this);
    }

    /**
     * Each call creates new buttons and overwrites the button fields, so the fields always refer
     * to the most recently built panel.
     */
    public JPanel createMprController()
    {
        JPanel controlButtonPanel = new JPanel();
        controlButtonPanel.setLayout(new FlowLayout());
        ImageIcon lockAxesIcon = ImageIconManager.getInstance().retrieveIconFromName("lockAxis.png");
        lockAxesButton = new ImageSliceViewer.NonFocusToggleButton(lockAxesIcon);
        lockAxesButton.setToolTipText(Language.translate("Lock/unlock axes during rotation"));
        lockAxesButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                updateAxisLock();
            }
        });
        controlButtonPanel.add(lockAxesButton);
        ImageIcon hideAxesIcon = ImageIconManager.getInstance().retrieveIconFromName("hideAxes.png");
        showAxesButton = new ImageSliceViewer.NonFocusToggleButton(hideAxesIcon);
        showAxesButton.setToolTipText(Language.translate("Hide/show axes"));
        // Visibility is taken from hideAxesEnabled at build time. Later changes go through
        // setHideAxesEnabled.
        showAxesButton.setVisible(hideAxesEnabled);
        showAxesButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                updateAxisVisibility();
            }
        });
        controlButtonPanel.add(showAxesButton);
        ImageIcon rotationIcon = ImageIconManager.getInstance().retrieveIconFromName("mprRotation.png");
        rotateButton = new ImageSliceViewer.NonFocusToggleButton(rotationIcon);
        rotateButton.setToolTipText(Language.translate("Enable/disable rotation"));
        rotateButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                updateRotationMode();
            }
        });
        controlButtonPanel.add(rotateButton);
        ImageIcon layoutSelectionIcon = ImageIconManager.getInstance().retrieveIconFromName("mprLayout.png");
        layoutSelectionButton = new ImageSliceViewer.NonFocusButton(layoutSelectionIcon);
        layoutSelectionButton.setToolTipText(Language.translate("Select MPR layout"));
        layoutSelectionButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The menu is rebuilt on every press, so it reflects the current workspace and the
                // actions available now.
                buildMprLayoutMenu();
                if ((layoutSelectionMenu != null) && (layoutSelectionMenu.getComponentCount() != 0)) {
                    // The y offset is the button's y within its parent plus its height. With y 5
                    // and height 24, the popup opens 29 pixels below the button's top edge.
                    int y = layoutSelectionButton.getY() + layoutSelectionButton.getHeight();
                    layoutSelectionMenu.show(layoutSelectionButton, 0, y);
                }
            }
        });
        controlButtonPanel.add(layoutSelectionButton);

        ImageIcon macroSelectionIcon = ImageIconManager.getInstance().retrieveIconFromName("user_display_apply.png", 16);
        macroSelectionButton = new ImageSliceViewer.NonFocusButton(macroSelectionIcon);
        macroSelectionButton.setToolTipText(Language.translate("Select macro"));
        macroSelectionButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The macro menu is also rebuilt on every press, and it is shown without checking
                // whether it is empty.
                buildMacroMenu();
                int y = macroSelectionButton.getY() + macroSelectionButton.getHeight();
                macroSelectionMenu.show(macroSelectionButton, 0, y);
            }
        });
        controlButtonPanel.add(macroSelectionButton);
        return controlButtonPanel;
    }

    /**
     * Appends a "REC" block after the existing blocks and registers it. Unlike "MIP" and "MPR",
     * this title is not passed through Language.translate.
     */
    public void createReconstructionController()
    {
        reconstructionController = new MprReconstructionController(mprWindow, workspace);
        controllerList.add(reconstructionController);
        controllerPanel.add(new ControllerContainer(reconstructionController.getControlComponent(), "REC"));
    }

    public void createDynamicController()
    {
        dynamicController = new DynamicController(mprWindow, workspace);
        controllerList.add(dynamicController);
        controllerPanel.add(new ControllerContainer(dynamicController.getControlComponent(), "DYN"));
    }

    /**
     * Lists each workspace that has a matching "switchMprWorkspaceTo" + name action as a radio
     * item, nested in a submenu when the workspace has a group name. The current workspace's item
     * is selected.
     */
    private void buildMprLayoutMenu()
    {
        layoutSelectionMenu = new JPopupMenu();
        MprWorkspace currentWorkspace = mprWindow.getWorkspacesManager().getCurrentWorkspace();
        ActionList availableActions = mprWindow.getAvailableActionList();
        Map<String, JMenu> groupMap = new HashMap<>();
        for (MprWorkspace availableWorkspace : mprWindow.getWorkspacesManager().getWorkspaces()) {

            Action act = availableActions.getAction("switchMprWorkspaceTo" + availableWorkspace.getName());
            String group = availableWorkspace.getGroupName();
            // && binds tighter than ||, so a workspace is skipped when it has no action. It is
            // also skipped when all of these hold: a current workspace exists, the "prototype"
            // property is false, the group differs from the current one, and the study name does
            // not start with "FUSION". Example: current group "A", candidate group "B" is skipped,
            // while candidate group "A" is kept. Two null groups count as equal through the
            // reference check.
            if ((act == null)
                || (
                    (currentWorkspace != null)
                        && !thisLorratecApplication.getBooleanProperty("prototype", false)
                        && (currentWorkspace.getGroupName() != availableWorkspace.getGroupName())
                        && ((currentWorkspace.getGroupName() == null)
                            || !currentWorkspace.getGroupName().equals(availableWorkspace.getGroupName())))
                && !mprWindow.getDicomStudy().getName().startsWith("FUSION"))
            {
                continue;
            }

            // groupMap ensures one submenu per group name, created at first use, so submenus
            // appear in order of first appearance. A null or empty group puts the item at the top
            // level.
            JMenu groupMenu = null;
            if ((group != null) && !group.isEmpty()) {
                if (groupMap.containsKey(group)) {
                    groupMenu = groupMap.get(group);
                }
                else {
                    groupMenu = new JMenu(group);
                    groupMenu.setIcon(null);
                    layoutSelectionMenu.add(groupMenu);
                    groupMap.put(group, groupMenu);
                }
            }
            // The item takes its text and behaviour from the action. Selection is set only from
            // isCurrent, since the items share no ButtonGroup.
            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(act);
            menuItem.setIcon(null);
            boolean isCurrent =
                (currentWorkspace != null) && currentWorkspace.getName().equals(availableWorkspace.getName());
            menuItem.setSelected(isCurrent);

            if ((group != null) && !group.isEmpty()) {
                groupMenu.add(menuItem);
            }
            else {
                layoutSelectionMenu.add(menuItem);
            }

        }
        // Always appended after all workspace items.
        JLabel helpLabel = new JLabel("<html><i>"
            + Language.translate("Use ctrl + click to open a new MPR window")
            + "</i>");
        helpLabel.setBorder(new EmptyBorder(5, 2, 2, 2));
        layoutSelectionMenu.add(helpLabel);
    }

    /**
     * Expects the "DisplayMacro" group to hold a save action at index 0 and a group of apply
     * actions at index 1, with at least one apply action. The casts and get calls throw if that
     * shape differs.
     */
    private void buildMacroMenu()
    {
        macroSelectionMenu = new JPopupMenu();
        ActionGroup.ActionGroupMenu rootItem =
            (ActionGroup.ActionGroupMenu)mprWindow.getActions().getAction("DisplayMacro").getMenuItem();
        JMenuItem saveMacroItem = ((Action)rootItem.getActionGroup().getActions().get(0)).getMenuItem();
        ActionGroup applyMacroActions = (ActionGroup)rootItem.getActionGroup().getActions().get(1);
        macroSelectionMenu.add(saveMacroItem);
        macroSelectionMenu.addSeparator();
        // Adds all apply actions except the last, skipping any without a menu item. With 4
        // actions, indexes 0 to 2 go here and index 3 goes after the second separator.
        for (int i = 0; i < applyMacroActions.getActions().size() - 1; i++) {
            if (((Action)applyMacroActions.getActions().get(i)).getMenuItem() != null) {
                macroSelectionMenu.add(((Action)applyMacroActions.getActions().get(i)).getMenuItem());
            }
        }
        macroSelectionMenu.addSeparator();
        macroSelectionMenu.add(((Action)applyMacroActions.getActions().get(applyMacroActions.getActions().size() - 1))
            .getMenuItem());
    }

    /**
     * These three handlers push each toggle's selected state into the workspace or its parameters,
     * which then raise the event handled by eventReceived.
     */
    private void updateRotationMode()
    {
        workspace.activateRotationAdjustment(rotateButton.isSelected());
    }

    private void updateAxisVisibility()
    {
        workspace.getParam().setShowAxes(showAxesButton.isSelected());
    }

    private void updateAxisLock()
    {
        workspace.getParam().setLockAxes(lockAxesButton.isSelected());
    }

    /**
     * Forwards only to the MIP controller; the other listed controllers are not initialized here.
     */
    public void initializeParameters()
    {
        if (mipController != null) {
            mipController.initializeParameters();
        }
    }

    /**
     * Reacts only to axis parameter changes, and reads the current state from the workspace
     * instead of from the event.
     */
    @Override
    public void eventReceived(Event event)
    {
        if (event instanceof MprImageWindowParam.MprWorkspaceParam.AxisParameterChangedEvent) {
            updateAxisControls(workspace.getParam());
        }
    }

    /**
     * setSelected on a JToggleButton fires no ActionEvent, so syncing here does not run the
     * handlers that write back to the workspace. The lock and rotation states are taken from the
     * workspace, and the show-axes state from the parameter object.
     */
    private void updateAxisControls(MprImageWindowParam.MprWorkspaceParam mprWorkspaceParam)
    {
        if (mprWorkspaceParam.isLockAxesSet() != lockAxesButton.isSelected()) {
            lockAxesButton.setSelected(workspace.isLockAxesSet());
        }
        if (showAxesButton.isSelected() != mprWorkspaceParam.isShowAxesSet()) {
            showAxesButton.setSelected(mprWorkspaceParam.isShowAxesSet());
        }
        if (rotateButton.isSelected() != workspace.isRotationAdjustmentActive()) {
            rotateButton.setSelected(workspace.isRotationAdjustmentActive());
        }
    }

    public MipController getMipController()
    {
        return mipController;
    }

    public boolean isHideAxesEnabled()
    {
        return hideAxesEnabled;
    }

    /**
     * The null check covers calls made before createMprController has built the button.
     */
    public void setHideAxesEnabled(boolean hideAxesEnabled)
    {
        this.hideAxesEnabled = hideAxesEnabled;
        if (showAxesButton != null) {
            showAxesButton.setVisible(hideAxesEnabled);
        }
    }

    /**
     * Forwards to every controller in controllerList, in the order they were added.
     */
    public void clearMemory()
    {
        for (MprController controller : controllerList) {
            controller.clearMemory();
        }
    }

    /**
     * Appends the block after the existing ones. The title may be null, as in the one-argument
     * overload.
     */
    public void addController(MprController controller, String title)
    {
        controllerList.add(controller);
        JComponent comp = controller.getControlComponent();
        controllerPanel.add(new ControllerContainer(comp, title));
    }

    public void addController(MprController controller)
    {
        addController(controller, null);
    }

    /**
     * Does nothing unless the flag changes. The first enable creates the block, and later changes
     * only enable or disable it; disabling never removes it. Example: built with false, then true
     * creates it, and false after that calls setEnabled(false) on it.
     */
    public void setReconstructionEnabled(boolean enabled)
    {
        if (reconstructionControlsEnabled != enabled) {
            reconstructionControlsEnabled = enabled;
            if (enabled) {
                if (reconstructionController == null) {
                    createReconstructionController();
                }
                else {
                    reconstructionController.setEnabled(enabled);
                }
            }
            else {
                if (reconstructionController != null) {
                    reconstructionController.setEnabled(enabled);
                }
            }
        }
    }

    /**
     * Follows the same rules as setReconstructionEnabled, but for the "DYN" block.
     */
    public void setDynamicEnabled(boolean enabled)
    {
        if (dynamicControlsEnabled != enabled) {
            dynamicControlsEnabled = enabled;
            if (enabled) {
                if (dynamicController == null) {
                    createDynamicController();
                }
                else {
                    dynamicController.setEnabled(enabled);
                }
            }
            else {
                if (dynamicController != null) {
                    dynamicController.setEnabled(enabled);
                }
            }
        }
    }

    /**
     * Only showButton and hideButton register this panel as their listener.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == showButton) {
            setOpen(true);
        }
        else if (e.getSource() == hideButton) {
            setOpen(false);
        }
    }

    /**
     * Exactly one of showButton and hideButton is visible at a time, and controllerPanel is shown
     * together with hideButton.
     */
    public void setOpen(boolean visible)
    {
        showButton.setVisible(!visible);
        hideButton.setVisible(visible);
        controllerPanel.setVisible(visible);
    }

    public List<MprController> getControllerList()
    {
        return controllerList;
    }

    /**
     * Finds the block whose wrapped component is the same instance that getControlComponent
     * returns now, and removes only the first match. A controller must return the same component
     * on every call for its block to be removed.
     */
    public void removeController(MprController controller)
    {
        controllerList.remove(controller);
        Component[] components = controllerPanel.getComponents();
        for (Component comp : components) {
            if ((comp instanceof ControllerContainer)
                && (((ControllerContainer)comp).getController() == controller.getControlComponent()))
            {
                controllerPanel.remove(comp);
                break;
            }
        }
    }

    /**
     * Implemented by each block that can be placed in the panel. It supplies the component to
     * show, plus hooks for parameter initialization and memory clearing.
     */
    public interface MprController
    {

        static final int ROW_HEIGHT = 20;

        static final int LABEL_WIDTH = 100;

        static final int SLIDER_WIDTH = 220;

        public String getName();

        public JComponent getControlComponent();

        public void initializeParameters();

        public void clearMemory();
    }
}
