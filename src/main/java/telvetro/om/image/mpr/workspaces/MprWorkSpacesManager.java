/*
 * Keeps the list of MPR workspace layouts available to one MPR window, tracks which one is live,
 * and builds the menu actions that open or switch to them. The constructor fills the list, and a
 * property listener refills it and drops the cached actions when the VRT permission property
 * changes; getActions then rebuilds them on its next call. setCurrentWorkspace hides the old
 * workspace, shows the new one, fires an event and pushes the workspace param into the window
 * param, so setMprWindow must be called first. switchWorkspace saves window and fusion slice
 * params, installs a fresh copy of the target layout, restores the params and can repeat the
 * switch on linked MPR windows. duplicateWorkspace opens a second window on the same voxel data,
 * placed on a neighbouring screen when there is more than one.
 */
package telvetro.om.image.mpr.workspaces;

import com.lorratec.core.plugin.PluginManager;
import com.lorratec.core.plugin.PluginType;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.KeyStroke;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.IActionProvider;
import lorratec.awt.ScreenUtilities;
import lorratec.awt.ViewerManager;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionGroup;
import lorratec.entity.tmr.tmr;
import lorratec.generic.PropertiesChangeListener;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.interactivity.tmr.InteractiveMaster;
import lorratec.net.ViewerURL;
import lorratec.om.image.DisplayOptimizer;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.enums.ScreenPortionType;
import lorratec.om.image.irm.VoxelDicomImages;
import lorratec.om.image.propagation.IDisplayedParamViewerPropagationStrategy;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowParam;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprMipParams;
import telvetro.om.image.mpr.actions.MprWorkspaceOpenAction;
import telvetro.om.image.mpr.actions.MprWorkspaceSwitchAction;
import telvetro.om.image.mpr.enums.MprLoggerSubCategory;
import telvetro.om.image.mpr.workspaces.generic.MipController;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;
import telvetro.om.image.mpr.workspaces.generic.layouts.BasicWorkspaces;
import telvetro.om.image.mpr.workspaces.generic.layouts.MednucWorkspaces;
import telvetro.om.image.mpr.workspaces.generic.layouts.TestWorkspaces;
import telvetro.om.image.mpr.workspaces.generic.layouts.WorkspaceConfig3D;
import telvetro.om.image.mpr.workspaces.generic.layouts.WorkspaceConfig3ViewOblique3D;
import telvetro.om.image.mpr.workspaces.generic.layouts.WorkspaceConfig4ViewAsymSplit;
import telvetro.om.image.mpr.workspaces.generic.layouts.WorkspaceConfig4ViewAsymSplit3D;
import telvetro.om.image.mpr.workspaces.generic.layouts.WorkspaceConfig4ViewDoubleAxial1;
import telvetro.om.image.mpr.workspaces.generic.layouts.WorkspaceConfig4ViewDoubleAxial2;
import telvetro.om.image.mpr.workspaces.generic.layouts.WorkspaceConfig4ViewNative;
import telvetro.om.image.mpr.workspaces.generic.layouts.WorkspaceConfigAxialCoro;
import telvetro.om.image.mpr.workspaces.generic.layouts.WorkspaceConfigDoubleAxial;
import telvetro.om.image.mpr.workspaces.generic.layouts.WorkspaceConfigDoubleOrtho;
import telvetro.om.image.mpr.workspaces.generic.layouts.WorkspaceConfigOrtho;

public class MprWorkSpacesManager implements IActionProvider {

    /**
     * Shared MPR logger; here it only reports a failed duplicateWorkspace.
     */
    protected static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR, MprLoggerSubCategory.MPR_MPR);

    /**
     * Boolean property read with a default of true, so the 3D layouts are offered unless it is
     * explicitly false. It is also the only property the constructor's listener watches.
     */
    private static final String PROPERTY_NAME_VRT_PERMISSION = "vrt.permission";

    /**
     * When true, which is the default, duplicateWorkspace copies the current window's display and
     * fusion slice params into the new window.
     */
    private static final String PROPERTY_NAME_DUPLICATE_WITH_CURRENT_PARAMS = "viewer.mpr.duplicate.withCurrentParams";
    private static final boolean PROPERTY_DEFAULT_DUPLICATE_WITH_CURRENT_PARAMS = true;

    /**
     * Window this manager serves. buildActions, setCurrentWorkspace and the screen lookup in
     * duplicateWorkspace dereference it. cleanMemory sets it to null.
     */
    private MprImageWindow mprWindow;

    /**
     * Layouts kept as templates, in insertion order. The order sets menu order, and index 0 is
     * what getDefaultWorkspace returns. getWorkspace returns the first entry whose ids match.
     */
    private List<MprWorkspace> workspaces = new ArrayList<>();
    /**
     * Live workspace. It stays null until the first setCurrentWorkspace call, and buildActions
     * then offers every generic layout.
     */
    private MprWorkspace currentWorkspace;

    /**
     * Fires an event with this manager as source on every setCurrentWorkspace call. It is null
     * after cleanMemory.
     */
    private DefaultEventProducer eventProducer = new DefaultEventProducer();

    /**
     * Id of the first workspace ever made current. It is set once and never reset, and
     * buildActions binds the Home shortcuts to it.
     */
    private String originalWoarkspaceId = null;
    /**
     * Id to fall back to when switchWorkspace is asked for the layout that is already current. On
     * the very first setCurrentWorkspace call it equals the new id.
     */
    private String previousWorkspaceId = null;

    /**
     * Cached action lists. Both null means they have not been built yet, which is what getActions
     * tests for.
     */
    private List<Action> switchingActions = null;
    private List<Action> openActions = null;

    /**
     * MIP params copied into every slice after a switch when the MIP controller has "all" set. The
     * instance is handed out by getPreviousMprMipParams, so callers can fill it before switching.
     */
    private MprMipParams previousMprMipParams = new MprMipParams();

    static {
        // Runs once per class load, so the MPR info group is registered once however many managers
        // are created.
        OnlineInfoManager onlineInfoManager = OnlineInfoManager.getOnlineInfoManager();
        onlineInfoManager.registerOnlineInfoGroup(new MprInfoGroup());
    }

    public MprWorkSpacesManager() {
        this.initWorkspaces();
        // The listener reacts only to the VRT permission property, the one that decides whether
        // the 3D layouts are included.
        PropertiesChangeListener listener = new PropertiesChangeListener(Collections.singletonList(PROPERTY_NAME_VRT_PERMISSION));
        listener.addEventListener(new IEventListener() {
            @Override
            public void eventReceived(Event<?> event) {
                // Only properties events trigger a rebuild; any other event type is ignored.
                if (event instanceof LorratecProperties.LorratecPropertiesEvent) {
                    // initWorkspaces only appends, so the list must be emptied first or every
                    // layout would appear twice.
                    workspaces.clear();
                    initWorkspaces();
                    if (switchingActions != null) {
                        switchingActions.clear();
                    }
                    if (openActions != null) {
                        openActions.clear();
                    }
                    // Clearing alone is not enough: getActions rebuilds only when both lists are
                    // null, so nulling them forces a rebuild that sees the new layout list.
                    switchingActions = null;
                    openActions = null;
                }
            }
        });
    }

    /**
     * Appends every layout in a fixed order: the single views, the combined views, the gated
     * dev-mode and 3D ones, the ortho layouts, the mednuc set, then plugin and prototype layouts.
     * Because it appends, calling it twice without clearing the list duplicates entries. It is
     * final, so the call in the constructor cannot be overridden.
     */
    public final void initWorkspaces() {
        // Added first, so Axial is the default workspace and the fallback used by switchWorkspace.
        workspaces.add(new MprWorkspaceGeneric(new BasicWorkspaces.WorkspaceConfigAxial("Axial", Language.translate("Axial"))));
        workspaces.add(new MprWorkspaceGeneric(new BasicWorkspaces.WorkspaceConfigCoronal("Coronal", Language.translate("Coronal"))));
        workspaces.add(new MprWorkspaceGeneric(new BasicWorkspaces.WorkspaceConfigSagittal("Sagittal", Language.translate("Sagittal"))));
        workspaces.add(new MprWorkspaceGeneric(new BasicWorkspaces.WorkspaceConfigNative("Native", Language.translate("Native"))));

        workspaces.add(new MprWorkspaceGeneric(new WorkspaceConfigAxialCoro("AxialCoro",
                Language.translate("Axial+Coro"))));
        workspaces.add(new MprWorkspaceGeneric(new WorkspaceConfigDoubleAxial("DoubleAxial",
                Language.translate("Double axial"))));

        // Built from an id and a label only, with no config object, unlike its neighbours.
        workspaces.add(new MprWorkspaceGeneric("4ViewsOblique", Language.translate("4 Views (oblique)")));
        // This layout is listed only when dev mode is enabled.
        if (thisLorratecApplication.isDevModeEnabled()) {
            workspaces.add(new MprWorkspaceGeneric(new WorkspaceConfig4ViewNative("4ViewsNative",
                    Language.translate("3 Views (oblique) + Native"))));
        }
        workspaces.add(new MprWorkspaceGeneric(new WorkspaceConfig4ViewDoubleAxial1( // Axial MIP 1
                "4ViewsDoubleAxial1", Language.translate("3 Views + Axial MIP 1"))));
        workspaces.add(new MprWorkspaceGeneric(new WorkspaceConfig4ViewDoubleAxial2(
                "4ViewsDoubleAxial2", Language.translate("3 Views + Axial MIP 2"))));
        workspaces.add(new MprWorkspaceGeneric(new WorkspaceConfig4ViewAsymSplit(
                "4ViewAsymR", Language.translate("4 Asymmetric Views (oblique)"))));
        // The three 3D layouts need all four conditions: not Mac OS X, neither of the two negated
        // checks true, and the VRT permission property not false. A missing property counts as
        // true.
        if (!thisLorratecApplication.isMacOsX() && !tmr.isTmrGP() && !tmr.isTmrLite()) {
            if (thisLorratecApplication.getBooleanProperty(PROPERTY_NAME_VRT_PERMISSION, true)) {
                workspaces.add(new MprWorkspaceGeneric(new WorkspaceConfig3D("3D", Language.translate("3D only"))));
                workspaces.add(new MprWorkspaceGeneric(new WorkspaceConfig3ViewOblique3D("3ViewsOblique4D",
                        Language.translate("3 Views (oblique) + 3D"))));
                workspaces.add(new MprWorkspaceGeneric(new WorkspaceConfig4ViewAsymSplit3D(
                        "4ViewAsymR3D", Language.translate("3D + 3 Small views"))));
            }
        }
        workspaces.add(new MprWorkspaceGeneric(new WorkspaceConfigDoubleOrtho("DoubleOrthoNew",
                Language.translate("Double Ortho (new)"))));
        workspaces.add(new MprWorkspaceGeneric(new WorkspaceConfigOrtho("Ortho", Language.translate("Ortho (new)"))));

        // Mednuc layouts come as ready MprWorkspace instances and are added as they are, without a
        // generic wrapper.
        for (MprWorkspace workspace : MednucWorkspaces.getWorkspaces()) {
            workspaces.add(workspace);
        }

        // Unchecked cast of whatever the plugin manager returns for the MPR layout type. A null or
        // empty result adds nothing. Each plugin's layout is wrapped in a generic workspace and
        // appended after the built-in ones.
        final List<MprWorkspaceLayoutPlugin> plugins = (List<MprWorkspaceLayoutPlugin>) PluginManager.getPlugins(PluginType.MPR_LAYOUT);
        if (plugins != null && !plugins.isEmpty()) {
            System_Out_Display.addSaveMsg(plugins.size() + " MPR layout(s) dynamically loaded");
            for (MprWorkspaceLayoutPlugin plug : plugins) {
                workspaces.add(new MprWorkspaceGeneric(plug.getLayout()));
            }
        }

        // Test layouts are appended last, and only when the "prototype" property is true (default
        // false).
        if (thisLorratecApplication.getBooleanProperty("prototype", false)) {
            for (MprWorkspace workspace : TestWorkspaces.getWorkspaces()) {
                workspaces.add(workspace);
            }
        }
    }

    /**
     * Also hands the window to the live workspace, if any, so a window replaced later reaches the
     * workspace already shown.
     */
    public void setMprWindow(MprImageWindow mprImageWindow) {
        this.mprWindow = mprImageWindow;
        if (currentWorkspace != null) {
            currentWorkspace.setMprWindow(mprImageWindow);
        }
    }

    /**
     * Fills both action lists from the layout list. Only generic workspaces qualify, and only when
     * one of these holds: no workspace is current yet, prototype mode is on, the current layout's
     * group matches (both null, or equal names), or the study name starts with "FUSION". For
     * example, with a current group of "mednuc" and a non-fusion study, only mednuc layouts are
     * listed.
     */
    private void buildActions() {
        switchingActions = new ArrayList<>();
        openActions = new ArrayList<>();
        final MprWorkspace currentWorkspace = this.getCurrentWorkspace();
        for (final MprWorkspace workspace : this.workspaces) {
            if (workspace instanceof MprWorkspaceGeneric && (currentWorkspace == null || thisLorratecApplication.getBooleanProperty("prototype",
                    false) || currentWorkspace.getGroupName() == workspace.getGroupName() || ((currentWorkspace.
                    getGroupName() != null && currentWorkspace.getGroupName().equals(workspace.getGroupName()))
                    || mprWindow.getDicomStudy().getName().startsWith("FUSION")))) {
                // Each kept layout gets a pair: an open action, which opens a new window, and a
                // switch action, which changes this window.
                openActions.add(new MprWorkspaceOpenAction(mprWindow, (MprWorkspaceGeneric) workspace)); // new window
                switchingActions.add(new MprWorkspaceSwitchAction(mprWindow, (MprWorkspaceGeneric) workspace));
            }
        }

        // Adds a second pair for the first layout ever shown, bound to Ctrl+Home for opening and
        // plain Home for switching. That layout can therefore appear twice, once from the loop and
        // once here.
        if (originalWoarkspaceId != null) {
            MprWorkspace originalWrk = getWorkspace(originalWoarkspaceId);
            if (originalWrk instanceof MprWorkspaceGeneric) {
                MprWorkspaceGeneric mwg = (MprWorkspaceGeneric) originalWrk;
                openActions.add(new MprWorkspaceOpenAction(mprWindow, mwg,
                        KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_MASK)));
                switchingActions.add(new MprWorkspaceSwitchAction(mprWindow, mwg,
                        KeyStroke.getKeyStroke(KeyEvent.VK_HOME,
                                0)));
            }
        }
        // Builds the "New MPR layout" group. Actions with a non-empty group name go into one
        // subgroup per name, created on first sight and added to the top group once. The rest go
        // directly into the top group. The top group is then appended to openActions itself, so
        // the list holds both the flat actions and the group.
        if (!openActions.isEmpty()) {
            Map<String, ActionGroup> groupMap = new HashMap<>();
            ActionGroup openActionGroup = new ActionGroup("NewMprWindow", null, Language.translate("New MPR layout"),
                    "mpr_32.png", mprWindow);
            for (Action act : openActions) {
                if (act instanceof MprWorkspaceOpenAction) {
                    MprWorkspaceOpenAction openAct = (MprWorkspaceOpenAction) act;
                    String group = openAct.getWorkspace().getGroupName();
                    if (group != null && !group.isEmpty()) {
                        ActionGroup actGroup = groupMap.get(group);
                        if (actGroup == null) {
                            actGroup = new ActionGroup("NewMprWindowGroup" + group, null, group, mprWindow);
                            groupMap.put(group, actGroup);
                            openActionGroup.addAction(actGroup);
                        }
                        actGroup.addAction(act);
                    } else {
                        openActionGroup.addAction(act);
                    }
                }
            }
            openActions.add(openActionGroup);
        }
        // Builds the "Switch MPR layout" group the same way. Subgroups are keyed with the
        // SwitchMprWindowGroup prefix, and the finished group is appended to switchingActions.
        if (!switchingActions.isEmpty()) {
            Map<String, ActionGroup> groupMap = new HashMap<>();
            ActionGroup switchActionGroup = new ActionGroup("SwitchMprWindow", null, Language.translate("Switch MPR layout"), "mpr_32.png", mprWindow);

            for (Action act : switchingActions) {
                if (act instanceof MprWorkspaceOpenAction) {
                    MprWorkspaceOpenAction switchAct = (MprWorkspaceOpenAction) act;
                    String group = switchAct.getWorkspace().getGroupName();
                    if (group != null && !group.isEmpty()) {
                        ActionGroup actGroup = groupMap.get(group);
                        if (actGroup == null) {
                            actGroup = new ActionGroup("SwitchMprWindowGroup" + group, null, group, mprWindow);
                            groupMap.put(group, actGroup);
                            switchActionGroup.addAction(actGroup);
                        }
                        actGroup.addAction(act);
                    } else {
                        switchActionGroup.addAction(act);
                    }
                }
            }
            switchingActions.add(switchActionGroup);
        }
    }

    public DefaultEventProducer getEventProducer() {
        return this.eventProducer;
    }

    /**
     * Returns index 0, which is Axial with the order set in initWorkspaces. It needs a non-empty
     * list.
     */
    public MprWorkspace getDefaultWorkspace() {
        return this.workspaces.get(0);
    }

    public MprWorkspace getCurrentWorkspace() {
        return this.currentWorkspace;
    }

    /**
     * The order matters. The old workspace is hidden before the new one gets the window and is
     * shown. Listeners are notified before the workspace param is written into the window param.
     * The window must already be set, because its param object is dereferenced at the end.
     */
    public void setCurrentWorkspace(MprWorkspace workspace) {
        if (this.currentWorkspace != null) {
            this.previousWorkspaceId = this.currentWorkspace.getId();
            this.currentWorkspace.hide();
        } else {
            // On the first call there is no old workspace, so the previous id becomes the new id.
            // A later request for the current id then stays on the same layout.
            this.previousWorkspaceId = workspace.getId();
        }
        // Only the first call records the original id. Every later switch leaves it alone.
        if (originalWoarkspaceId == null) {
            originalWoarkspaceId = workspace.getId();
        }
        this.currentWorkspace = workspace;
        this.currentWorkspace.setMprWindow(mprWindow);
        this.currentWorkspace.show();
        this.eventProducer.fireEvent(new Event<>(this));
        mprWindow.getMprImageWindowParam().setWorkspaceParam(this.currentWorkspace.getParam());
    }

    /**
     * Uses the stored template itself, not a copy, and returns false without changing anything
     * when the id is unknown.
     */
    public boolean setCurrentWorkspace(String workspaceId) {
        MprWorkspace workspace = getWorkspace(workspaceId);
        if (workspace != null) {
            setCurrentWorkspace(workspace);
            return true;
        }
        return false;
    }

    /**
     * Unlike the public setter, it installs a copy of a generic template made by
     * createNewWorkspace, so the template in the list is never the live instance. The main panels
     * are refreshed afterwards. It returns false and does nothing for an unknown id.
     */
    boolean switchCurrentWorkspace(String workspaceId) {
        MprWorkspace workspace = getWorkspace(workspaceId);
        if (workspace != null) {
            if (workspace instanceof MprWorkspaceGeneric) {
                workspace = ((MprWorkspaceGeneric) workspace).createNewWorkspace();
            }
            setCurrentWorkspace(workspace);
            InteractiveMaster.updateMainPanels();
            return true;
        }
        return false;
    }

    /**
     * Compares the given id case-insensitively with every id the workspace reports, and returns
     * the first workspace in list order with a match. For example, "AXIAL" matches a workspace
     * listing "Axial". A null id matches nothing, because equalsIgnoreCase(null) is false, so the
     * result is null.
     */
    MprWorkspace getWorkspace(final String workspaceId) {
        for (MprWorkspace ws : workspaces) {
            if (CollectionUtils.exists(ws.getIds(), new Predicate<String>() {
                @Override
                public boolean evaluate(String s) {
                    return s.equalsIgnoreCase(workspaceId);
                }
            })) {
                return ws;
            }
        }
        return null;
    }

    @Override
    public List<Action> getActions() {
        // Actions are built lazily. After a property change the listener clears and nulls both
        // lists, so they are rebuilt here on the next call.
        if (switchingActions == null && openActions == null) {
            buildActions();
        }
        // Returns a fresh list with the switch actions first, then the open actions, so callers
        // cannot change the cached lists.
        List<Action> actions = new ArrayList<Action>();
        actions.addAll(switchingActions);
        actions.addAll(openActions);
        return actions;
    }

    public String getPreviousWorkspaceId() {
        return this.previousWorkspaceId;
    }

    public MprMipParams getPreviousMprMipParams() {
        return this.previousMprMipParams;
    }

    /**
     * Releases every slice and then its workspace, and drops the references. After this, the
     * layout list and the event producer are null, so the manager must not be used again. The
     * action lists are cleared but not nulled, so getActions would not rebuild them.
     */
    public void cleanMemory() {
        currentWorkspace = null;
        eventProducer = null;
        if (workspaces != null) {
            for (MprWorkspace workspace : workspaces) {
                // Null entries in a workspace's panels are skipped.
                for (MprImageWindowSlice slice : workspace.getPanels()) {
                    if (slice != null) {
                        slice.cleanMemory();
                    }
                }
                workspace.cleanMemory();
            }
            workspaces.clear();
            workspaces = null;
        }
        mprWindow = null;
        if (switchingActions != null) {
            switchingActions.clear();
        }
        if (openActions != null) {
            openActions.clear();
        }
    }

    /**
     * Hands out a copy, so callers can change their list without touching the manager's.
     */
    public List<MprWorkspace> getWorkspaces() {
        return new ArrayList<>(workspaces);
    }

    /**
     * Opens a second MPR window on the given layout id. It shares the current voxel data objects,
     * uses a clone of the displayed-study list, and has a URL whose viewer name is the current
     * window name plus "-" and an increment. If the property allows, the current params, including
     * per-slice fusion params, are copied over.
     */
    public void duplicateWorkspace(MprImageWindow currentMprWindow, String newWorkspaceId) {
        try {
            MprImageWindow newWindow = new MprImageWindow(
                    currentMprWindow.getDisplayedStudies().clone(),
                    false,
                    currentMprWindow.getCurrentVoxelData(),
                    currentMprWindow.getFusionVoxelData(),
                    newWorkspaceId,
                    currentMprWindow.getCurrentPixelSizeManager(),
                    null);

            ImageWindowParam iwp = currentMprWindow.getImageWindowParam().cloneMe();
            iwp.setAlreadyDisplay(false);
            // The URL is cloned before the viewer name is changed, so the current window's URL is
            // not altered. For example, name "X" and increment 7 give viewer "X-7".
            ViewerURL v = (ViewerURL) currentMprWindow.getURL().clone();
            String inst = currentMprWindow.getName() + "-" + dicomStudy.getIncrement();
            v.setViewer(inst);

            // set VoxelDataImages and fusion
            VoxelDicomImages newVoxelDataImages = new VoxelDicomImages(newWindow);
            // New containers are bound to the new window but filled with the current window's
            // entries, and they keep its current sequencers. The main and fusion sets are handled
            // alike.
            newVoxelDataImages.putAll(currentMprWindow.getVoxelDatas());
            newWindow.setVoxelDatas(newVoxelDataImages);
            newVoxelDataImages.setCurrentSequencer(currentMprWindow.getCurrentKeySerieSequencer());
            VoxelDicomImages newFusionVoxelDataImages = new VoxelDicomImages(newWindow);
            newFusionVoxelDataImages.putAll(currentMprWindow.getFusionVoxelDatas());
            newWindow.setFusionVoxelDatas(newFusionVoxelDataImages);
            newFusionVoxelDataImages.setCurrentSequencer(currentMprWindow.getFusionKeySerieSequencer());

            newWindow.setURL(v);
            newWindow.setVisible(true);

            // By default the new window takes the current window's bounds. With more than one
            // screen it goes to the next screen, or to the previous one when already on the last.
            // With two screens, a found screen of 1 gives screen 2, and 2 gives screen 1.
            Rectangle bounds = currentMprWindow.getBounds();
            final int numberOfScreen = ScreenUtilities.getNumberOfScreen();
            if (numberOfScreen > 1) {
                final int originalScreen = ScreenUtilities.findTheScreen(mprWindow);
                if (originalScreen < numberOfScreen) {
                    bounds = DisplayOptimizer.getUsablePortionOfScreen(originalScreen + 1, true, ScreenPortionType.ALL);
                } else if (originalScreen > 1) {
                    bounds = DisplayOptimizer.getUsablePortionOfScreen(originalScreen - 1, true, ScreenPortionType.ALL);
                }
            }
            newWindow.setBounds(bounds);
            newWindow.setVisible(true);
            // The listeners are set up after the window is placed and shown.
            newWindow.initFocusPointListener();
            newWindow.initAxeListeners();

            if (thisLorratecApplication.getBooleanProperty(PROPERTY_NAME_DUPLICATE_WITH_CURRENT_PARAMS, PROPERTY_DEFAULT_DUPLICATE_WITH_CURRENT_PARAMS)) {
                // set new param from current viewer
                newWindow.setParam(currentMprWindow.buildParam());

                // special case for fusion (need to copy param specific to the corresponding fusion studies)
                DisplayedStudyList currentDisplayedStudies = currentMprWindow.getDisplayedStudies();
                // More than one displayed study means fusion. Index 1 is the fused study whose
                // per-slice params are saved and restored.
                if (currentDisplayedStudies != null && currentDisplayedStudies.size() > 1) {
                    Map<String, ImageWindowParam> currentFusionWindowSliceParams = new HashMap<>();

                    final DisplayedStudy currentFusion2ndDisplayedStudy = currentDisplayedStudies.get(1);
                    final dicomStudy currentFusion2ndStudy = currentFusion2ndDisplayedStudy == null ? null : currentFusion2ndDisplayedStudy.getDicomStudy();
                    // Saved params are keyed by lower-case slice id, so ids that differ only in
                    // case collide.
                    if (currentFusion2ndStudy != null && currentMprWindow.getWorkspace() != null) {
                        for (MprImageWindowSlice slice : currentMprWindow.getWorkspace().getPanels()) {
                            ImageWindowParam currentFusionWindowSliceParam = currentMprWindow.
                                    getImageWindowParamToSave(currentFusion2ndStudy, slice.getMprId());
                            if (currentFusionWindowSliceParam != null) {
                                currentFusionWindowSliceParams.put(slice.getMprId().toLowerCase(), currentFusionWindowSliceParam);
                            }
                        }
                    }

                    DisplayedStudyList newDisplayedStudies = newWindow.getDisplayedStudies();
                    // Fusion must be initialized in the new window before its slices can take the
                    // saved params.
                    DisplayedStudy newFusion2ndDisplayedStudy = newDisplayedStudies == null ? null : newDisplayedStudies.get(1);
                    dicomStudy newFusion2ndStudy = null;
                    if (newFusion2ndDisplayedStudy != null) {
                        newWindow.initializeFusion(newFusion2ndDisplayedStudy);
                        newFusion2ndStudy = newFusion2ndDisplayedStudy.getDicomStudy();
                    }
                    // Each new slice takes the saved params of the slice id picked by
                    // getMatchingFusionSliceId. Slices with no match keep their defaults.
                    if (newFusion2ndStudy != null && newWindow.getWorkspace() != null && !currentFusionWindowSliceParams.isEmpty()) {
                        for (MprImageWindowSlice slice : newWindow.getWorkspace().getPanels()) {
                            final String matchingId = getMatchingFusionSliceId(currentMprWindow.getWorkspace(), newWindow.getWorkspace(), slice.getMprId().toLowerCase(), currentFusionWindowSliceParams.keySet());
                            if (matchingId != null) {
                                slice.updateFromImageWindowParam(
                                        newFusion2ndStudy,
                                        currentFusionWindowSliceParams.get(matchingId));
                            }
                        }
                    }
                }
                // force update for current slice
                if (newWindow.getWorkspace() instanceof MprWorkspaceGeneric) {
                    ((MprWorkspaceGeneric) newWindow.getWorkspace()).updateCurrentSlice();
                }
            }
        } catch (MprImageWindow.UnableToOpenInMPRException e) {
            // The failure is logged with the current workspace id and is not rethrown, so callers
            // get no signal.
            LOGGER.error("Impossible to duplicate the M.P.R workspace for id '{}', {} ", currentMprWindow.
                    getWorkspaceId(), e.toString());
        }
    }

    /**
     * Changes this window's layout while keeping its display state. It captures the params, fusion
     * slice params and linked viewers, tears down the slices, and installs a copy of the target
     * layout. It then restores phase, params and fusion, cleans up the old workspace, and with
     * propagate set repeats the switch on linked MPR windows.
     */
    public void switchWorkspace(MprImageWindow currentMprWindow, String newWorkspaceId, boolean propagate) {
        if (currentMprWindow.getWorkspace() instanceof MprWorkspaceGeneric) {
            ((MprWorkspaceGeneric) currentMprWindow.getWorkspace()).cancelMprExport();
        }
        // This test and the lookups below assume the displayed-study list and the current
        // workspace are not null.
        final boolean isFusion = currentMprWindow.getDisplayedStudies().size() > 1;
        // The params must be captured before removeSlices, while the old slices still exist.
        MprImageWindowParam windowParam = currentMprWindow.buildParam();
        // The old workspace is kept for fusion id matching and is released only once the new
        // layout is fully set up.
        MprWorkspace oldWorkspace = this.currentWorkspace;
        Map<String, ImageWindowParam> fusionParams = new HashMap<String, ImageWindowParam>();
        if (isFusion) {
            dicomStudy ds = currentMprWindow.getDisplayedStudies().get(1).getDicomStudy();
            for (MprImageWindowSlice slice : oldWorkspace.getPanels()) {
                ImageWindowParam param = currentMprWindow.getImageWindowParamToSave(ds, slice.getMprId());
                if (param != null) {
                    fusionParams.put(slice.getMprId().toLowerCase(), param);
                }
            }
        }

        // Linked viewers are collected before the slices are removed.
        List<ImageSliceViewer> linkedViewers = currentMprWindow.getViewersForPropagation(true, false);

        currentMprWindow.setFusionControlPanel(null);
        currentMprWindow.removeSlices();
        // Asking for the layout already shown toggles back. With current "Axial" and previous
        // "Coronal", a request for "Axial" switches to "Coronal".
        if (newWorkspaceId.equals(this.currentWorkspace.getId())) {
            newWorkspaceId = this.previousWorkspaceId;
        }
        // switchCurrentWorkspace works on a fresh copy made by createNewWorkspace, so the template
        // stored in "workspaces" is never the live instance. If the id is unknown, the default
        // workspace is used instead.
        if (!switchCurrentWorkspace(newWorkspaceId)) {
            newWorkspaceId = getDefaultWorkspace().getId();
            switchCurrentWorkspace(newWorkspaceId);
        }

        // The old strategy is detached from its hub before the new workspace's strategy replaces
        // it.
        final IDisplayedParamViewerPropagationStrategy currentPropagationStrategy = currentMprWindow.getPropagationStrategy();
        if (currentPropagationStrategy != null) {
            currentPropagationStrategy.setPropagationHub(null);
        }
        currentMprWindow.setPropagationStrategy(this.currentWorkspace.getPropagationStrategy(currentMprWindow));

        // Uses the id actually applied, which may be the previous or the default id rather than
        // the one requested.
        ViewerManager.notifyImageSliceViewerLayoutChanged(this.mprWindow, newWorkspaceId);
        // The voxel data, the captured params and the current phase index are reapplied to the
        // fresh slices, in that order.
        currentMprWindow.setMainVoxelData(currentMprWindow.getCurrentVoxelData());
        currentMprWindow.setParam(windowParam);
        currentMprWindow.changePhase(currentMprWindow.getVoxelDatas().getCurrentIndex());

        if (isFusion) {
            DisplayedStudy ds = currentMprWindow.getDisplayedStudies().get(1);
            // The new slices get the fusion voxel data and fusion setup before they take the saved
            // per-slice fusion params.
            currentMprWindow.onFusionDecompressionFinished(currentMprWindow.getFusionVoxelData());
            currentMprWindow.initializeFusion(ds);
            for (MprImageWindowSlice slice : currentMprWindow.getWorkspace().getPanels()) {
                final String matchingId = getMatchingFusionSliceId(oldWorkspace, currentWorkspace, slice.getMprId().toLowerCase(), fusionParams.keySet());
                if (matchingId != null) {
                    slice.updateFromImageWindowParam(
                            ds.getDicomStudy(),
                            fusionParams.get(matchingId));
                }
            }
        }
        // force update for current slice
        if (currentMprWindow.getWorkspace() instanceof MprWorkspaceGeneric) {
            ((MprWorkspaceGeneric) currentMprWindow.getWorkspace()).updateCurrentSlice();
        }

        // Cleaned only after the new layout and its params are in place, since the matching above
        // still reads the old workspace's group.
        oldWorkspace.cleanMemory();

        if (currentMprWindow.getWorkspace() instanceof MprWorkspaceGeneric) {
            ((MprWorkspaceGeneric) currentMprWindow.getWorkspace()).onMprWindowResized();
        }

        // When the MIP controller has "all" set, every slice's MIP params are overwritten from
        // previousMprMipParams.
        MipController mipController = currentMprWindow.getWorkspace().getControlPanel().getMipController();
        if (mipController != null && mipController.isMipAllSet()) {
            final List<? extends MprImageWindowSlice> slices = currentMprWindow.getWorkspace().getPanels();
            for (MprImageWindowSlice slice : slices) {
                final MprMipParams mipParams = slice.getCurrentFilter().getParam().getMipParams();
                mipParams.copyParams(this.previousMprMipParams);
            }
        }

        // Linked windows are switched with propagate false, so they do not propagate back and the
        // chain stops after one level.
        if (propagate && linkedViewers != null && !linkedViewers.isEmpty()) {
            for (ImageSliceViewer isv : linkedViewers) {
                if (isv instanceof MprImageWindow) {
                    MprImageWindow miw = (MprImageWindow) isv;
                    miw.getWorkspacesManager().switchWorkspace(miw, newWorkspaceId, false);
                }
            }
        }
        // The gantry tilt check runs last, on the voxel data now shown.
        currentMprWindow.checkAndWarnIfGantryTilt(currentMprWindow.getCurrentVoxelData());
    }

    /**
     * Picks which saved fusion slice id feeds a slice in the new layout; null means no params are
     * copied. Within the same group, the exact id is used, else any saved id with the same suffix
     * from the first dash. Moving into mednuc, a "-fusion" slice takes its "-r" counterpart, or
     * any "-r" id. Moving out of mednuc, an "-r" slice takes its "-fusion" counterpart, or any
     * "-fusion" id. When several ids fit, set iteration order decides.
     */
    private static String getMatchingFusionSliceId(MprWorkspace oldWorkspace, MprWorkspace newWorkspace, final String originalId, final Set<String> availableIds) {
        String matchingId = null;
        if (availableIds != null && !availableIds.isEmpty()) {
            // Groups match when both are null, or when the names are equal ignoring case.
            if (oldWorkspace.getGroupName() == newWorkspace.getGroupName() || (oldWorkspace.getGroupName() != null && oldWorkspace.
                    getGroupName().equalsIgnoreCase(newWorkspace.getGroupName()))) {
                if (!availableIds.contains(originalId.toLowerCase())) {
                    // The suffix runs from the first dash, so the id needs a dash or substring
                    // fails. For example, "axial-2" gives "-2", and saved "coronal-2" would match.
                    String type = originalId.substring(originalId.indexOf("-"));
                    for (String id : availableIds) {
                        if (StringUtils.isNotEmpty(type) && id.endsWith(type.toLowerCase())) {
                            matchingId = id;
                            break;
                        }
                    }
                } else {
                    matchingId = originalId;
                }
            } else if (StringUtils.isNotEmpty(newWorkspace.getGroupName()) && newWorkspace.getGroupName().equalsIgnoreCase("mednuc")) {
                if (originalId.endsWith("-fusion")) {
                    // Example: "coronal-fusion" maps to "coronal-r" if that was saved, otherwise
                    // to the first saved id ending in "-r".
                    if (!availableIds.contains(originalId.replace("-fusion", "-r"))) {
                        for (String id : availableIds) {
                            if (id.endsWith("-r")) {
                                matchingId = id;
                                break;
                            }
                        }
                    } else {
                        matchingId = originalId.replace("-fusion", "-r");
                    }
                }
            } else if (StringUtils.isNotEmpty(oldWorkspace.getGroupName()) && oldWorkspace.getGroupName().
                    equalsIgnoreCase("mednuc")) {
                if (originalId.endsWith("-r")) {
                    // Example: "axial-r" maps to "axial-fusion" if saved, otherwise to the first
                    // saved id ending in "-fusion". replace swaps every "-r" in the id, not just
                    // the last one.
                    if (!availableIds.contains(originalId.replace("-r", "-fusion"))) {
                        for (String id : availableIds) {
                            if (id.endsWith("-fusion")) {
                                matchingId = id;
                                break;
                            }
                        }
                    } else {
                        matchingId = originalId.replace("-r", "-fusion");
                    }
                }
            }
        }
        return matchingId;
    }

}
