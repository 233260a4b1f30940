package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

import org.slf4j.Logger;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ToggleActionsGroup;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.action.slice.ImageSliceViewerActions;
import lorratec.om.image.layer.SecondaryActionObject;
import lorratec.om.image.layer.actions.ActionObject;
import lorratec.util.Language;

/**
 * Contains the various tools of an image slice viewer: for example, navigation, magnification, zoom, .... Each mouse
 * button, button combination and the mouse wheel has its own tool.
 */
public class MouseToolsManager {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private ImageSliceViewer imageSliceViewer;

    /**
     * Mouse buttons, button combinations and the wheel a tool can be attached to
     */
    public enum ToolSides {

        /**
         * The masks of the single buttons each use one distinct bit, which checkIfPressed relies
         * on. The wheel alone uses 0, since it has no button bit.
         */
        LEFT(
                "Left",
                Language.translate("Left"),
                Language.translate("Left button"),
                false,
                true,
                1024,
                "TOOL_LEFT",
                Language.translate("Default tool for the left mouse button"),
                "DISPLAY_TOOL_LEFT"),
        CENTER(
                "Center",
                Language.translate("Center"),
                Language.translate("Central button"),
                false,
                false,
                2048,
                "TOOL_CENTER",
                Language.translate("Default tool for the center mouse button"),
                "DISPLAY_TOOL_CENTER"),
        RIGHT(
                "Right",
                Language.translate("Right"),
                Language.translate("Right button"),
                false,
                false,
                4096,
                "TOOL_RIGHT",
                Language.translate("Default tool for the right mouse button"),
                "DISPLAY_TOOL_RIGHT"),
        WHEEL("Wheel", Language.translate("Wheel"), Language.translate("Mouse wheel"), true, false, 0, "TOOL_WHEEL", Language
                .translate("Default tool for the mouse wheel"), "DISPLAY_TOOL_WHEEL"),
        BACK(
                "Back",
                Language.translate("Back"),
                Language.translate("Back button"),
                false,
                true,
                16384,
                "TOOL_BACK",
                Language.translate("Default tool for the back mouse button"),
                "DISPLAY_TOOL_BACK"),
        FORWARD(
                "Forward",
                Language.translate("Forward"),
                Language.translate("Forward button"),
                false,
                false,
                32768,
                "TOOL_FORWARD",
                Language.translate("Default tool for the forward mouse button"),
                "DISPLAY_TOOL_FORWARD"),


        /**
         * Each combination mask is the sum of its buttons' masks: 1024 + 4096 = 5120, 1024 + 2048
         * = 3072, 2048 + 4096 = 6144. getToolSide relies on this to find combinations by exact
         * match.
         */
        LEFTANDRIGHT(
                "LeftRight",
                Language.translate("Left+right"),
                Language.translate("Left + Right buttons"),
                false,
                true,
                5120,
                "TOOL_COMBINATIONLEFTANDRIGHT",
                "Default tool for the combinated left and right mouse buttons",
                "DISPLAY_TOOL_LEFT_AND_RIGHT"),
        LEFTANDCENTER(
                "LeftCenter",
                Language.translate("Left+center"),
                Language.translate("Left + Center buttons"),
                false,
                false,
                3072,
                "TOOL_COMBINATIONLEFTANDCENTER",
                "Default tool for the combinated left and center mouse buttons",
                "DISPLAY_TOOL_LEFT_AND_CENTER"),
        CENTERANDRIGHT(
                "CenterRight",
                Language.translate("Center+right"),
                Language.translate("Center + Right buttons"),
                false,
                false,
                6144,
                "TOOL_COMBINATIONCENTERANDRIGHT",
                "Default tool for the combinated center and right mouse buttons",
                "DISPLAY_TOOL_CENTER_AND_RIGHT"),


        ;
        private final boolean singleDirection;
        private final String text;
        private final String toolTip;
        private final String displayLayoutProperty;
        private final int mouseButtonMask;
        private final boolean toolbarable;
        private final String displayLayoutTitle;
        private final String displayedText;
        private final String displayLayoutExplanation;

        /**
         * Has no initializer on purpose. The constants register themselves from the constructor
         * before the enum's static initializers run, so an "= new HashMap" here would run
         * afterwards and throw away every registration.
         */
        private static Map<Integer, ToolSides> mapModifier2ToolSides;

        /**
         * Creates the map lazily, because the first call comes from inside an enum constructor.
         * Registering a mask a second time replaces the side stored for it.
         */
        public static void registerModifier(int mod, ToolSides sides) {
            if (mapModifier2ToolSides == null) {
                mapModifier2ToolSides = new HashMap<>();
            }
            mapModifier2ToolSides.put(mod, sides);
        }

        ToolSides(String text, String displayedText, String toolTip, boolean singleDirection, boolean toolbarable, int mouseButtonMask,
                  String displayLayoutProperty, String displayLayoutTitle, String displayLayoutExplanation) {
            this.displayedText = displayedText;
            this.singleDirection = singleDirection;
            this.text = text;
            this.toolTip = toolTip;
            this.displayLayoutProperty = displayLayoutProperty;
            this.mouseButtonMask = mouseButtonMask;
            this.toolbarable = toolbarable;
            this.displayLayoutTitle = displayLayoutTitle;
            this.displayLayoutExplanation = displayLayoutExplanation;
            // Every constant registers itself, WHEEL included, under mask 0.
            registerModifier(mouseButtonMask, this);
        }

        public int getMouseButtonMask() {
            return mouseButtonMask;
        }

        public boolean isSingleDirection() {
            return singleDirection;
        }

        public String getText() {
            return text;
        }

        public String getToolTip() {
            return toolTip;
        }

        public String getDisplayLayoutProperty() {
            return displayLayoutProperty;
        }

        /**
         * Looks for an exact mask match first, so a combination wins over a single button that
         * shares a bit: 1024 | 4096 = 5120 gives LEFTANDRIGHT, not LEFT. Only if there is no exact
         * match does it return the first side, in declaration order, that shares any bit. Example:
         * 1024 | 16384 has no exact match, so it gives LEFT. WHEEL (mask 0) can match only when
         * modifiers is exactly 0, because its mask never shares a bit. The result is null when
         * nothing matches.
         */
        public static ToolSides getToolSide(int modifiers) {
            for (final ToolSides side : values()) {
                if (side.mouseButtonMask == modifiers) {
                    return side;
                }
            }

            for (final ToolSides side : values()) {
                if (checkIfPressed(side.mouseButtonMask, modifiers)) {
                    return side;
                }
            }

            return null;
        }

        public boolean isToolbarable() {
            return toolbarable;
        }

        public String getDisplayLayoutTitle() {
            return displayLayoutTitle;
        }

        public String getDisplayLayoutExplanation() {
            return displayLayoutExplanation;
        }

        public String getDisplayedText() {
            return displayedText;
        }
    }

    private Map<ToolSides, Tool> tools = new HashMap<ToolSides, MouseToolsManager.Tool>();

    /**
     * Cursor shape id read from the user preferences, kept only if it is one of the known cursor ids
     */
    private int pointerType;

    /**
     * If its value is {@code true}, the last mouse event must be ignored
     */
    private static boolean ignoreLastMouseEvent;

    /**
     * Inner class containing the information relative to the current tool and to the tools that have been used
     * beforehand
     */
    public final class Tool {
        /** The last tool used before the current one */
        private ActionManager lastTool;
        /** The current tool */
        private ActionManager tool;
        /** The group containing the button for that tool */
        private ToggleActionsGroup toolGroup = new ToggleActionsGroup();
        /** The list of all action managers associated with this particular tool */
        private List<ActionManager> actionManagers;

        /** The slot containing that particular information (left, center, right, ...) */
        private ToolSides side;

        /**
         * Private constructor: only the MouseToolsManager will create an instance of this inner class
         */
        private Tool(final ToolSides side) {
            this.side = side;
        }

        /**
         * Returns the last tool used before the current one
         *
         * @return last tool
         */
        private ActionManager getLastTool() {
            return this.lastTool;
        }

        /**
         * Allows to change the last tool used before the current one
         *
         * @param aLastTool
         *            theLastTool
         */
        private void setLastTool(final ActionManager aLastTool) {
            // Cancelable tools (null, or neither 2D nor 3D) are never remembered, so restoring a
            // last tool never brings back a transient cancel-type tool.
            if (isCancelable(aLastTool)) {
                return;
            }
            this.lastTool = aLastTool;
        }

        /**
         * Returns the current tool
         *
         * @return the current tool
         */
        public ActionManager getTool() {
            return this.tool;
        }

        /**
         * Allows to change the current tool
         *
         * @param aTool
         *            the theTool
         */
        private void setTool(final ActionManager aTool) {
            // Setting the same instance again does nothing, so activate and deactivate calls stay
            // paired. A null tool gets no activate call.
            if (aTool != this.tool) {
                if (this.tool != null) {
                    this.tool.deactivate(imageSliceViewer);
                }
                this.tool = aTool;
                if (this.tool != null) {
                    this.tool.activate(imageSliceViewer);
                }
            }
        }

        /**
         * Returns the group of buttons associated with the current tool
         *
         * @return the tool group
         */
        public ToggleActionsGroup getToolGroup() {
            return this.toolGroup;
        }

        /**
         * Returns the list of all action managers associated with this particular tool
         *
         * @return List&lt;ActionManager&gt;
         */
        public List<ActionManager> getActionManagers() {
            return this.actionManagers;
        }

        /**
         * Sets the current list of action managers
         *
         * @param actionManagers
         *            List&lt;ActionManager&gt;
         */
        private void setActionManagers(final List<ActionManager> actionManagers) {
            this.actionManagers = actionManagers;
        }

        /**
         * Adds a menu item for each valid action of this tool to the given menu
         *
         * @param menu
         *            the menu to fill
         * @param smallIcons
         *            whether icons should be small
         */
        private void createToolPopupItems(final JComponent menu, final boolean smallIcons) {
            final List<ActionManager> actions = getActionManagers();
            // Actions not valid for the viewer are left out. Valid but disabled ones are shown
            // greyed out. Choosing an item propagates the change to linked windows.
            for (final ActionManager action : actions) {
                if (!action.isActionValid(imageSliceViewer)) {
                    continue;
                }

                final JMenuItem item = action.createMenuItem(smallIcons);
                item.addActionListener(new ActionListener() {
                    /**
                     * Invoked when an action occurs.
                     *
                     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
                     */
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        MouseToolsManager.this.setTool(action, Tool.this.side, true);
                    }
                });
                item.setEnabled(action.isActionEnabled(imageSliceViewer));
                menu.add(item);
            }
        }

        /**
         * Throws if this side has no current tool yet.
         */
        public Cursor getCursor() {
            return getTool().getCursor();
        }
    }

    /**
     * The mouse tool manager has to know what does the viewer represents
     *
     * @param imageSliceViewer
     *            the viewer whose tools are managed
     */
    public MouseToolsManager(final ImageSliceViewer imageSliceViewer) {
        super();

        this.imageSliceViewer = imageSliceViewer;

        /*
         * Create all the Tools, at least as empty boxes
         */
        for (final ToolSides side : ToolSides.values()) {
            final Tool tool = new Tool(side);
            this.tools.put(side, tool);
            if (imageSliceViewer != null) {
                tool.setActionManagers(getDefaultClickPossibilities(side));
            }
        }

        initPointerType(this.imageSliceViewer, "cursorShape");

    }

    /**
     * Allows to find the action to link to a tool
     *
     * @param side
     *            the tool type
     * @param viewer
     *            the actual viewer
     * @return the tool part of the properties
     */
    public ActionManager getActionFromParam(final ToolSides side, final ImageSliceViewer viewer, final List<ActionManager> possibleActions) {
        final String prop = viewer.getToolPropertyName(side);
        ActionManager action = null;

        final ImageWindowParam imageWindowParam = viewer.getImageWindowParam();
        String toolString;
        if (imageWindowParam != null) {
            toolString = imageWindowParam.getTool(side);
            action = getToolFromProperty(toolString, viewer, side);
        }

        /*
         * In case we cannot find any action based on the image window parameters, get the tool out of the properties
         */
        if (action == null || !isActionAllowed(action, possibleActions)) {
            // The property value is trimmed and lower-cased before parsing. Tool names are matched
            // without regard to case anyway.
            toolString = thisLorratecApplication.getProperties(prop).trim().toLowerCase();
            action = getToolFromProperty(toolString, viewer, side);
        }

        if (action == null || !isActionAllowed(action, possibleActions)) {
            /* If there still is no tool: take the default one */
            action = getDefaultAction(side);
        }

        return action;
    }

    /**
     * Makes sure an action is allowed for this particular tool side
     *
     * @param action
     *            the action we want to test
     * @param possibleActions
     *            the list of possible actions for that tool side
     * @return whether the action is allowed
     */
    private boolean isActionAllowed(final ActionManager action, final List<ActionManager> possibleActions) {
        // Compared by class, not by instance, because every possibility list is built from fresh
        // instances. A subclass of an allowed action is therefore not allowed. Null is never
        // allowed.
        if (action != null) {
            for (final ActionManager possible : possibleActions) {
                if (possible.getClass() == action.getClass()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the popup menu associated with a tool side
     *
     * @param menu
     *            the menu to build
     * @param side
     *            the side
     * @param smallIcons
     *            whether icons should be small
     */
    public void buildPopupMenu(final JComponent menu, final ToolSides side, final boolean smallIcons) {
        this.tools.get(side).createToolPopupItems(menu, smallIcons);
    }

    /**
     * Creates the actual button used to control each tool
     *
     * @param viewer
     *            the actual viewer
     */
    public List<Action> createToolButtons(final ImageSliceViewer viewer) {
        final List<Action> actions = new ArrayList<Action>();
        for (final ToolSides side : ToolSides.values()) {
            final Action actionGroup = viewer.getActions().getAction("MouseActionGroup" + side.getText());
            final Tool tool = this.tools.get(side);
            ActionManager action = null;
            action = getActionFromParam(side, viewer, tool.getActionManagers());
            // The last tool is seeded with the starting tool, so the first recoverLastTools goes
            // back to it. setLastTool skips this seeding for a cancelable start tool such as
            // ActionNull.
            setTool(action, side, false);
            tool.setLastTool(action);

            if (actionGroup != null) {
                actions.add(actionGroup);
            }
        }

        return actions;
    }

    /**
     * Tells (if necessary) to all buttons that their icons must be changed
     */
    public void updateButtons() {
        final ToolSides[] values = ToolSides.values();
        final ImageSliceViewerActions actions = this.imageSliceViewer.getActions();
        if (actions != null) {
            for (final ToolSides side : values) {
                final MouseActionGroup action = (MouseActionGroup) actions.getAction("MouseActionGroup" + side.getText());
                if (action != null) {
                    action.updateIcon();
                }
            }
        }
    }

    /**
     * Returns all actions possible when we click on the button of the mouse.
     *
     * @param isMedNucViewer
     *            whether the associated viewer is a MedNuc one
     * @param isDefaultConfiguration
     *            whether the associated configuration is behaving as the default one
     */
    static public List<ActionManager> getButtonsActions(final boolean isMedNucViewer, final boolean isDefaultConfiguration) {
        final List<ActionManager> buttonsActions = new ArrayList<ActionManager>();
        buttonsActions.add(new ActionImageContrast());
        buttonsActions.add(new ActionImageMagnifier());
        buttonsActions.add(new ActionContextMenu());
        buttonsActions.add(new ActionImageSelection());
        buttonsActions.add(new ActionImageMover());
        if (isMedNucViewer) {
            buttonsActions.add(new ActionImageSUVPointer());
        }
        if (!isDefaultConfiguration) {
            buttonsActions.add(new ActionImage3DPointer());
        }
        buttonsActions.add(new ActionImageZoom());
        buttonsActions.add(new ActionImageNavigation());
        return buttonsActions;
    }

    /**
     * Returns all actions possible when we use the mouse wheel
     */
    static public List<ActionManager> getWheelActions() {
        final List<ActionManager> wheelActions = new ArrayList<ActionManager>();
        wheelActions.add(new ActionImageZoom());
        wheelActions.add(new ActionImageNavigation());
        return wheelActions;
    }

    /**
     * Returns the default tool associated with a particular side parameter
     *
     * @param side
     *            the side of the mouse we are checking
     */
    static public ActionManager getDefaultAction(final ToolSides side) {
        // Returns a fresh instance on each call. LEFTANDCENTER and FORWARD share the magnifier.
        // Every other side gets ActionNull, never null.
        switch (side) {
            case LEFT:
                return new ActionImageContrast();

            case RIGHT:
                return new ActionImageZoom();

            case CENTER:
                return new ActionImageMover();

            case WHEEL:
                return new ActionImageNavigation();

            case LEFTANDCENTER:
            case FORWARD:
                return new ActionImageMagnifier();


            /*
             * The other sides have no default tool
             */
            default:
                return new ActionNull();
        }
    }

    /**
     * This method initializes the private field pointerType from the cursor shape property
     */
    private void initPointerType(final ImageSliceViewer viewer, final String cursorProp) {
        int cursorClickUser = 0; // 0 = arrow, 1 = circle, 2 = cross, 3 = axis

        /*
         * Get preset for the shape of the cursor
         */
        try {
            final String prop = thisLorratecApplication.getProperties(cursorProp).trim().toLowerCase();
            switch (prop) {
                case "arrow":
                    cursorClickUser = 0;
                    break;
                case "circle":
                    cursorClickUser = 1;
                    break;
                case "cross":
                    cursorClickUser = 2;
                    break;
                case "axis":
                    cursorClickUser = 3;
                    break;
                default:
                    try {
                        cursorClickUser = Integer.valueOf(prop).intValue();
                    } catch (final Exception e) {
                        LOGGER.error("ImageWindow: 3D cursor preset wrong value: " + e.getMessage(), e);
                    }
                    break;
            }
        } catch (final Exception e) {
            LOGGER.error("ImageWindow: 3D cursor preset wrong value: " + e.getMessage(), e);
        }

        /*
         * Keep the value only if it is one of the known cursor ids
         */

        for (int i = 0; i < ImageWindow.DEFAULT_CURSORS_IDS.length; i++) {
            if (cursorClickUser == ImageWindow.DEFAULT_CURSORS_IDS[i]) {
                this.pointerType = cursorClickUser;
            }
        }

    }

    /**
     * For the given slot of the MouseToolsManager, change the current tool of the ImageWindow.<br>
     * The change consists in :
     * <ul>
     * <li>cancelling the old tool
     * <li>activating the new tool
     * <li>reevaluating which actions are enabled for the viewer
     * <li>transmitting this tool to all the linked image windows if requested
     * </ul>
     *
     * @param am
     *            the new tool
     * @param side
     *            the implicated side
     * @param propagate
     *            we are propagating the change to the linked windows
     * @return whether the tool was changed
     */
    public boolean setTool(final ActionManager am, final ToolSides side, final boolean propagate) {
        return setTool(am, side, propagate, false);
    }

    /**
     * For the given slot of the MouseToolsManager, change the current tool of the ImageWindow.<br>
     * The change consists in :
     * <ul>
     * <li>cancelling the old tool
     * <li>activating the new tool
     * <li>reevaluating which actions are enabled for the viewer
     * <li>transmitting this tool to all the linked image windows if requested
     * </ul>
     *
     * @param am
     *            the new tool
     * @param side
     *            the implicated side
     * @param propagate
     *            we are propagating the change to the linked windows
     * @param toolCancelledByUser
     *            whether the old tool is cancelled by the user
     * @return whether the tool was changed
     */
    public boolean setTool(final ActionManager am, final ToolSides side, final boolean propagate, final boolean toolCancelledByUser) {

        // A null tool changes nothing and returns false. recoverLastTools relies on this for a
        // side whose last tool was never recorded.
        if (am == null) {
            return false;
        }

        final Tool tool = this.tools.get(side);
        final ActionManager action = tool.getTool();

        if (action != null) {
            action.cancel(this.imageSliceViewer, toolCancelledByUser);            
        }

        /*
         * By default DrawingVolume should allways be false if activated only for some actions 
         */
        if (am instanceof ActionObject && ((ActionObject) am).mayObjectBeVolumic()) {
            DrawingVolumeManager.getDrawingVolumeManager().setDrawingVolume(false);
        }

        //In this case, the left tool is a cancellor action
        if (side == ToolSides.LEFT && isCancelable(this.tools.get(ToolSides.LEFT).getTool())) {
            setTool(this.tools.get(ToolSides.RIGHT).getLastTool(), ToolSides.RIGHT, false);
        } else if (side != ToolSides.RIGHT || !isCancelable(this.tools.get(ToolSides.LEFT).getTool())) {
            for (final ToolSides side1 : ToolSides.values()) {
                this.tools.get(side1).setLastTool(this.tools.get(side1).getTool());
            }
        }

        // A LEFT tool can dictate the RIGHT tool: either its secondary action, or ActionCancel
        // when the LEFT tool is itself cancelable. These nested calls do not propagate.
        if (side == ToolSides.LEFT && am instanceof SecondaryActionObject) {
            setTool(((SecondaryActionObject) am).getSecondaryActionObject(), ToolSides.RIGHT, false);
        } else if (side == ToolSides.LEFT && isCancelable(am)) {
            setTool(new ActionCancel(), ToolSides.RIGHT, false);
        }

        this.tools.get(side).setTool(am);

        this.imageSliceViewer.setInfoLine(am.getInstructions());

        /* The tool is technically possibly usable: perform the necessary actions on the viewer side */
        this.imageSliceViewer.transitionBetweenTools();

        if (this.imageSliceViewer.getActions() != null) {
            this.imageSliceViewer.getActions().reevaluateEnabledActions();
        }

        if (propagate) {
            this.imageSliceViewer.propagateToolTransition();
        }

        // Only a change on LEFT can switch the fusion control panel, and it is shown only while
        // LEFT holds a CorregistrationAction.
        if (side == ToolSides.LEFT) {
            this.imageSliceViewer.updateFusionControlPanel(getTool(ToolSides.LEFT).getTool() instanceof CorregistrationAction);
        }
        this.imageSliceViewer.repaint();
        return true;
    }

    /**
     * @param aName
     *            the side of the tool
     * @return MouseToolsManager.Tool
     */
    public Tool getTool(final ToolSides aName) {
        return this.tools.get(aName);
    }

    /**
     * Makes sure all the tools that were changed in the current window get recovered to their proper value
     */
    public void recoverLastTools() {
        recoverLastTools(false);
    }

    /**
     * Makes sure all the tools that were changed in the current window get recovered to their proper value
     *
     * @param toolCancelledByUser whether the current tools are cancelled by the user
     */
    public void recoverLastTools(final boolean toolCancelledByUser) {

        // Restores the sides in declaration order. LEFT comes first, so its coupling with RIGHT is
        // resolved before RIGHT is restored. Each restore propagates to linked windows.
        for (final ToolSides side : ToolSides.values()) {
            setTool(this.tools.get(side).getLastTool(), side, true, toolCancelledByUser);
            this.imageSliceViewer.getMouseToolsManager().tools.get(side).getToolGroup().valueChanged();
        }
    }

    /**
     * Cancels each current tool that is no longer enabled and restores the last tool of its side.
     */
    public void updateTools() {
        for (final ToolSides side : ToolSides.values()) {
            final ActionManager tool = this.tools.get(side).getTool();
            // A disabled tool is cancelled explicitly here, and setTool cancels it again through
            // the user-flag variant before switching.
            if (tool != null && !tool.isActionEnabled(this.imageSliceViewer)) {
                tool.cancel(this.imageSliceViewer);
                setTool(this.tools.get(side).getLastTool(), side, true);
                this.imageSliceViewer.getMouseToolsManager().tools.get(side).getToolGroup().valueChanged();
            }
        }
    }

    /**
     * Copies the current tools selected in a mouseToolsManager
     *
     * @param mouseToolsManager
     *            the one where we take the list of tools
     */
    public void copyFrom(final MouseToolsManager mouseToolsManager) {

        /* Copy the current tools */
        for (final ToolSides side : ToolSides.values()) {
            // When the source's LEFT tool is cancelable, its RIGHT tool is one that LEFT imposed.
            // It is not copied, because setting LEFT already sets RIGHT again.
            if (side != ToolSides.RIGHT || !isCancelable(mouseToolsManager.tools.get(ToolSides.LEFT).getTool())) {
                final ActionManager am = mouseToolsManager.tools.get(side).getTool();
                setTool(am, side, false);

                this.tools.get(side).setLastTool(mouseToolsManager.tools.get(side).getLastTool());
            }
        }

        updateButtons();
    }

    /**
     * @param am
     *            the action to check
     * @return {@code true} if the action is cancelable, {@code false} otherwise
     */
    public static boolean isCancelable(final ActionManager am) {
        return am == null || !am.is2DAction() && !am.is3DAction();
    }

    /**
     * Based on which side you give, return all the actions usable with them
     *
     * @param side
     *            Which side is used to call this method?
     * @return the list of possible actions for that side of the mouse
     */
    static public List<ActionManager> getDefaultClickPossibilities(final ToolSides side) {
        final List<ActionManager> result = new ArrayList<>();

        if (side.isSingleDirection()) {
            result.addAll(getWheelActions());
        } else {
            result.addAll(getButtonsActions(
                    true, false));
        }

        result.add(new ActionNull());
        return result;
    }

    /**
     * Returns a string array containing the names of all adequate tools
     *
     * @param side
     *            the side for which we want to have all possible tools. The information returned is related to each
     *            side
     * @return the array of string containing the name of each tool
     */
    static public String[] getPossibleToolNames(final ToolSides side) {
        // The names are in the same order as getDefaultClickPossibilities, and a manager with no
        // tool name leaves a null slot.
        final List<ActionManager> defaultClickPossibilities = getDefaultClickPossibilities(side);
        final String[] result = new String[defaultClickPossibilities.size()];

        for (int i = 0; i < defaultClickPossibilities.size(); i++) {
            final ActionManager manager = defaultClickPossibilities.get(i);
            result[i] = manager.getToolName();
        }

        return result;
    }

    /**
     * Simply gives access to the field pointerType
     *
     * @return pointerType
     */
    public int getPointerType() {
        return this.pointerType;
    }

    /**
     * @param action
     *            action to select
     * @param sel
     *            selected or not
     */
    public void setActionSelected(final String action, final boolean sel) {
        // An unknown action name is ignored instead of failing.
        final Action a = this.imageSliceViewer.getActions().getAction(action);
        if (a == null) {
            return;
        }
        a.getButtonModel().setSelected(sel);
    }

    /**
     * @param action
     *            action to check
     * @return true if the action "action" is selected
     */
    public boolean isActionSelected(final String action) {
        final Action a = this.imageSliceViewer.getActions().getAction(action);
        if (a == null) {
            return false;
        }
        return a.getButtonModel().isSelected();
    }

    /**
     * @param prop
     *            the property the preference is based on
     * @param viewer
     *            the actual viewer
     * @param side
     *            the side of the tool
     * @return the tool parsed from the properties
     */
    public ActionManager getToolFromProperty(final String prop, final ImageSliceViewer viewer, final ToolSides side) {
        if (prop == null || prop.isEmpty()) {
            return null;
        }
        ActionManager result = null;

        final List<ActionManager> actionManagers = getDefaultClickPossibilities(side);

        // Try to find first if the user used a tool name
        for (final ActionManager manager : actionManagers) {
            if (manager.getToolName() != null && !manager.getToolName().isEmpty() && prop.equalsIgnoreCase(manager.getToolName())) {
                result = manager;
                break;
            }
        }

        // If the preference is not the tool name, we might be with an action ID
        try {
            if (result == null) {
                // The property is none of the correct tool name, we
                // search for
                // its number
                final int propNumber = Integer.valueOf(prop).intValue();
                for (final ActionManager manager : actionManagers) {
                    // Managers with a negative property number can never be chosen by number.
                    if (manager.getPropertyNumber() >= 0 && propNumber == manager.getPropertyNumber()) {
                        result = manager;
                        break;
                    }
                }
            }
        } catch (final Exception e) {
            // Userpref is wrong
            LOGGER.error("ImageWindow.getToolFromProperty(" + prop + "): user preset wrong value: " + e.getMessage(), e);
        }

        if (result != null && result.isActionValid(viewer)) {
            return result;
        }

        return null;
    }

    /**
     * Sets the property file so that the property {@code propName} contains the tool name of the action managed by
     * {@code am}
     *
     * @param propName
     *            name of the property in which we store the user preference
     * @param am
     *            actual action manager
     */
    public void setPropertyFromTool(final String propName, final ActionManager am) {
        // The tool name is stored, and getToolFromProperty matches names first when reading the
        // value back.
        thisLorratecApplication.setProperty(propName, am.getToolName());
    }

    /**
     * @return {@code true} if the last mouse event should be ignored
     */
    public static boolean isIgnoreLastMouseEvent() {
        return ignoreLastMouseEvent;
    }

    /**
     * Sets whether the last mouse event should be ignored
     */
    public static void setIgnoreLastMouseEvent(boolean ignoreLastMouseEvent) {
        MouseToolsManager.ignoreLastMouseEvent = ignoreLastMouseEvent;
    }

    /**
     * Allows to know whether or not one of the tools is in the form of the class provided in the parameter
     *
     * @param actionClass
     *            the class we want to know if it is currently one of the tools
     * @return whether any slot of the viewer uses a tool of type actionClass
     */
    public boolean isToolActive(final Class<?> actionClass) {
        // A side with no tool never matches, since isInstance is false for null. The first
        // matching side in declaration order wins.
        boolean active = false;
        for (final ToolSides side : ToolSides.values()) {
            if (actionClass.isInstance(getTool(side).getTool())) {
                active = true;
                break;
            }
        }
        return active;
    }

    /**
     * If the tool is in the form of the class provided in the parameter, it is returned
     *
     * @param actionClass
     *            the class we want to know if it is currently one of the tools
     * @return the tool if one of the slot contains that type of action, null otherwise
     */
    public ActionManager getToolIfActive(final Class<?> actionClass) {
        ActionManager tool = null;
        for (final ToolSides side : ToolSides.values()) {
            final ActionManager currentTool = getTool(side).getTool();
            if (actionClass.isInstance(currentTool)) {
                tool = currentTool;
                break;
            }
        }
        return tool;
    }

    /**
     * True when the two masks share at least one bit, even if neither holds all of the other's
     * bits. A zero mask on either side always gives false.
     */
    public static boolean checkIfPressed(int triggeringModifiers, int modifiersToCheck) {
        return (triggeringModifiers & modifiersToCheck) != 0;
    }

}
