package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.slf4j.Logger;

import lorratec.awt.ScreenInformation;
import lorratec.awt.ScreenUtilities;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.ElBundle;
import lorratec.db.ElObjects;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.TMRCommander;
import lorratec.generic.Capabilities;
import lorratec.generic.MemoryManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.image.display.DisplayLayout;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.Archivable;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 *
 * <b>Manager of the display layouts.</b>
 * <p>
 * This class manages the loading of the display layout presets,
 * then for a document or a document group, it tries to find a display layout which may be applied.
 * </p>
 * <p>
 * This manager is composed of a list of criteria associated to each display layout preset.
 * Using these criteria, a document can or cannot be opened with the display layout.
 * </p>
 */
public class DisplayLayoutManager extends PresetManager implements PresetManager.PresetIndexer, IEventListener
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger HPDISPLAY_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_HPDISPLAY);

    /**
     * length of series (in number of slices) under which layouts other than <b>Native</b>
     * are switched to <b>Native</b> when selecting M.P.R. viewing mode.
     */
    private static final int MIN_SLICES_SIZE_FOR_LAYOUTS_OTHER_THAN_NATIVE = 10;

    /**
     * Option for the method {@link DisplayLayoutManager#optimizeDisplay(List, int)}:
     * the documents are just opened.
     */
    public static final int DISPLAY_OPTIMISE_MODE_JUST_OPEN = 0;

    /**
     * Option for the method {@link DisplayLayoutManager#optimizeDisplay(List, int)}:
     * when several series are opened, the comparison tools application domain is applied.
     */
    public static final int DISPLAY_OPTIMISE_MODE_FULL_COMPARISON = 1;

    /**
     * Option for the method {@link DisplayLayoutManager#optimizeDisplay(List, int)}:
     * the documents are opened with a comparison layout.
     */
    public static final int DISPLAY_OPTIMISE_MODE_OPEN_WITH_COMPARISON_LAYOUT = 2;

    private static final DisplayLayoutManager INSTANCE = new DisplayLayoutManager();

    public static DisplayLayoutManager getInstance() {
        return INSTANCE;
    }

    private DisplayLayoutManager() {
        registerPresetManager(this);
        ViewerManager.getEventProducer().addEventListener(this);
    }

    public DisplayLayoutManager(File directory) {
        super(directory);
        registerPresetManager(this);
    }

    @Override
    public List<String> getExtension() {
        return Collections.singletonList(".display");
    }

    @Override
    public String getDirectory() {
        return "display";
    }

    @Override
    protected List<File> getPrioritaryPresetPaths() {
        List<File> paths = new ArrayList<>();
        String path = thisLorratecApplication.getProperties("displayCfgPath");
        if (path != null && !path.trim().isEmpty()) {
            paths.add(new File(path.trim()));
        }
        return paths;
    }

    /**
     * Returns the highest analyse order among the loaded presets, or -1 when there are none.
     */
    public int getMaxAnalysisNumber() {
        int m = -1;
        for (int i = 0; i < allPreset.size(); i++) {
            DisplayLayout d = (DisplayLayout) allPreset.elementAt(i);
            if (d.getAnalyseOrder() > m) {
                m = d.getAnalyseOrder();
            }
        }
        return m;
    }

    /**
     * Moves a layout one place up or down in allPreset and exchanges its analyse order with its
     * neighbour. Returns false for null, for a layout not in the list, or when it is already at
     * the requested end.
     */
    public boolean movePreset(DisplayLayout d1, boolean up) {
        if (d1 == null) {
            return false;
        }
        int index = allPreset.indexOf(d1);
        if (index < 0) {
            return false;
        }
        int newIndex = 0;
        if (up) {
            if (index == 0) {
                return false;
            }
            newIndex = index - 1;
        } else {
            if (index == allPreset.size() - 1) {
                return false;
            }
            newIndex = index + 1;
        }
        // Swap the analyse orders as well as the list positions, so getIndex and the order shown
        // by the renderer follow the move. When both orders are equal, the neighbour's order is
        // nudged first so the two still differ after the swap. For example, with both at 5 and
        // moving up, the moved layout gets 4 and the neighbour keeps 5; at 0 moving up, the moved
        // layout gets 1 instead.
        DisplayLayout d2 = (DisplayLayout) allPreset.get(newIndex);
        if (d2 == null) {
            return false;
        }
        int a1 = d1.getAnalyseOrder();
        int a2 = d2.getAnalyseOrder();
        if (a1 == a2) {
            if (up && a2 > 0) {
                a2--;
            } else {
                a2++;
            }
        }
        d1.setAnalyseOrder(a2);
        d2.setAnalyseOrder(a1);
        Collections.swap(allPreset, index, newIndex);
        return true;
    }

    /**
     * Returns the {@link ImageWindowParam} of the first display layout matching the study.
     * If there is none, returns default parameters.
     *
     * @param ds the study.
     * @return the displayLayout.
     */
    public ImageWindowParam findAndApplyDisplay(dicomStudy ds) {
        return findAndApplyDisplay(ds, false, ViewerType.VIEWER_UNKNOWN, null);
    }

    /**
     * Returns the {@link ImageWindowParam} of a display layout matching the study.
     * If there is none, returns default parameters.
     *
     * @param ds the study.
     * @param forceSingleViewer
     *            <ul>
     * 			  <li>true : if a display layout exists in the config file, it will be used,
     *                         but displayed in a single viewer.<li>
     * 			  <li>false: if a display layout exists in the config file, it will be used and
     * 						 the viewers will be launched as required by this display layout<li>
     *            </ul>
     * @param viewerType the type of viewer which must be applied.
     * @param layout the layout which must be applied.
     * @return the displayLayout.
     */
    public ImageWindowParam findAndApplyDisplay(dicomStudy ds, boolean forceSingleViewer, ViewerType viewerType, String layout) {
        ImageWindowParam param = findAndApplyExistingDisplay(ds, forceSingleViewer, viewerType, layout);
        if (param == null) {
            // A 3D request with no matching 3D display falls back to any matching display. It then
            // goes to the per-screen defaults, and the viewer type and layout are still forced
            // onto the result below.
            if (viewerType == ViewerType.VIEWER_3D) {
                // No display found for the 3D viewer type, so we search again without forcing the viewer type.
                param = findAndApplyDisplay(ds, forceSingleViewer, ViewerType.VIEWER_UNKNOWN, layout);
            }
            if (param == null) {
                // No special screen layout, we put one window per screen.
                param = ImageWindowParam.findDefaultParameters(ds, (forceSingleViewer ? 1 : ScreenUtilities.getNumberOfScreen()));
            }
            if (viewerType != ViewerType.VIEWER_UNKNOWN) {
                param.setViewerType(viewerType);
                if (layout != null) {
                    param.setViewerLayout(layout);
                    // For 3D with an explicit layout, the fallback parameters are kept off the
                    // extra screens.
                    if (viewerType == ViewerType.VIEWER_3D) {
                        param.setUseAllScreens(false);
                    }
                }
            }
        }
        // This runs on every path, not only the fallback. A matched display that carries no viewer
        // layout of its own still receives the requested one.
        if ((param != null) && (param.getViewerLayout() == null) && (layout != null)) {
            param.setViewerLayout(layout);
        }
        return param;
    }

    /**
     * Returns the {@link ImageWindowParam} of a display layout matching the study.
     *
     * @param ds the study.
     * @return the displayLayout or null if none found.
     */
    public ImageWindowParam findAndApplyExistingDisplay(dicomStudy ds, boolean forceSingleViewer, ViewerType viewerType, String layout) {
        return findAndApplyExistingDisplay(ds, forceSingleViewer, viewerType, layout, true);
    }

    /**
     * Returns the {@link ImageWindowParam} of a display layout matching the study.
     *
     * @param ds the study.
     * @param log indicates if all the application process has to be logged.
     * @return the displayLayout or null if none found.
     */
    public ImageWindowParam findAndApplyExistingDisplay(dicomStudy ds,
                                                        boolean forceSingleViewer,
                                                        ViewerType viewerType,
                                                        String layout,
                                                        boolean log) {
        List<DisplayLayout> displays = findApplicablePresets(ds);
        if (!displays.isEmpty()) {
            // With no viewer type, the first applicable preset wins, so list order decides the
            // winner. That order comes from allPreset, or from the forced presets when any of them
            // match.
            if (ViewerType.VIEWER_UNKNOWN.equals(viewerType)) {
                DisplayLayout myDisplay = displays.get(0);
                if (log) {
                    HPDISPLAY_LOGGER.debug(" Selection process -- Found all the applicable displayLayouts:  {} for doc ID [ {} ] and doc name [ {} ] ", displays.toArray(), ds.getId(), ds.getName());
                    HPDISPLAY_LOGGER.info(" UNKNOWN_ViewerType -> Using the first displayLayout -> display name: [ {} ] for doc ID [ {} ] and doc name [ {} ] ",
                            myDisplay.getName(), ds.getId(), ds.getName());
                }
                return myDisplay.createParamForStudy(ds, forceSingleViewer);
            } else {
                for (DisplayLayout displayLayout : displays) {
                    ImageWindowParam imageWindowParam = displayLayout.getImageWindowParam();
                    // A preset qualifies only when its viewer type equals the requested one and
                    // its viewer layout is unset, empty, or equal to the requested layout. A null
                    // requested layout accepts any preset of that type.
                    if ((imageWindowParam.getViewerType() == viewerType) &&
                            ((imageWindowParam.getViewerLayout() == null) ||
                                    (imageWindowParam.getViewerLayout().isEmpty()) ||
                                    ((layout != null) && layout.equals(imageWindowParam.getViewerLayout())) ||
                                    ((layout == null)))) {
                        ImageWindowParam param = displayLayout.createParamForStudy(ds, forceSingleViewer);
                        // The requested layout overrides whatever the chosen preset declared.
                        if (layout != null) {
                            param.setViewerLayout(layout);
                        }
                        HPDISPLAY_LOGGER.info(" Using display layout: [ {} ] for doc ID [ {} ] and doc name [ {} ] ", layout, ds.getId(), ds.getName());
                        return param;
                    }
                }
            }
        }
        // The default logger's level gates this, even though the message goes to the display
        // logger.
        if (LOGGER.isDebugEnabled()) {
            HPDISPLAY_LOGGER.debug("Nothing found for the display");
        }
        return null;
    }

    /**
     * Returns the {@link ImageWindowParam} of a display layout matching the study AND
     * that contains the sliceID to view.
     * <p>
     * The list of the display layouts is always scanned from the first to the last position (no random order).
     * </p>
     * @param ds : the study.
     * @param layout : not used
     * @param mprSliceID : the slice ID to be seeked
     * @return the displayLayout or null if none found.
     */
    public ImageWindowParam findAndApplyMprSliceDisplay(dicomStudy ds, String layout, String mprSliceID) {
        List<DisplayLayout> displays = findApplicablePresets(ds);
        if (displays != null && !displays.isEmpty()) {
            for (DisplayLayout dl : displays) {
                // The first applicable display that contains the slice ID is returned. Its own
                // parameters are returned directly, not a copy built for the study as
                // createParamForStudy gives.
                if (dl.getImageWindowParam().isSliceIDContained(mprSliceID)) {
                    return dl.getImageWindowParam();
                }
            }
        }
        return null;
    }

    /**
     * Indique si un displaylayout <code>layout</code> est en portée avec l'étude <code>ds</code>,
     * i.e. si les critères de l'étude correspondent à ceux du displaylayout.
     */
    public static boolean isInScope(dicomStudy ds, DisplayLayout layout) {
        DisplayCriteria original = new DisplayCriteria(ds);
        DisplayCriteria fromDisplay = new DisplayCriteria(layout);
        return DisplayCriteria.matches(original, fromDisplay, ds);
    }

    public List<ImageWindowParam> optimizeDisplay(List<DocMM> d, int optimisationMode) throws NotEnoughMemoryException {
        return optimizeDisplay(d, optimisationMode, ViewerType.VIEWER_UNKNOWN, null);
    }

    /**
     * Computes the {@link ImageWindowParam} corresponding to the document groups.
     * <p>
     * If several studies are opened, the display is optimized; if the option
     * {@link DisplayLayoutManager#DISPLAY_OPTIMISE_MODE_FULL_COMPARISON} is used,
     * the comparison tools application domain is set on every study.
     * </p>
     *
     * @param d the docMM to be displayed
     * @param optimisationMode - mode used, e.g. {@link DisplayLayoutManager#DISPLAY_OPTIMISE_MODE_FULL_COMPARISON}
     *                           or {@link DisplayLayoutManager#DISPLAY_OPTIMISE_MODE_JUST_OPEN}
     * @return the {@link ImageWindowParam} to be used for each docMM in the list. If no {@link ImageWindowParam} can
     * be found for a docMM, a null value will be set at the corresponding rank in the array
     * @throws NotEnoughMemoryException if the user selects more series than available memory to open
     */
    public List<ImageWindowParam> optimizeDisplay(List<DocMM> d, int optimisationMode, ViewerType viewerType, String layout)
            throws NotEnoughMemoryException {
        // There is one entry per non-null docMM, in input order, with null where no parameters can
        // be made. A null docMM adds no entry, so indices can drift from the input list when it
        // contains nulls.
        List<ImageWindowParam> iwps = new Vector<ImageWindowParam>();
        if (d == null) {
            return iwps;
        }

        //## Contains the total number of documents to be opened
        int nbViewers = d.size();

        //## Computes the list of displayed study descriptors; a null value is set
        //## for the docMM which cannot be displayed
        Vector<DisplayedStudy> studies = new Vector<DisplayedStudy>();
        for (DocMM docMM : d) {
            if (docMM != null) {
                basicElHeader firstElement = docMM.getFirstElement();
                if (firstElement instanceof dicomStudy) {
                    dicomStudy bel = (dicomStudy) firstElement;
                    String layoutToUse = layout;
                    // Ten slices or fewer, with the 3D viewer, forces the "Native" layout. For
                    // example, an 8-slice series gets "Native" whatever layout was asked for.
                    if (viewerType == ViewerType.VIEWER_3D && bel.getNbSlices() <= MIN_SLICES_SIZE_FOR_LAYOUTS_OTHER_THAN_NATIVE) {
                        // M.P.R. viewer has been called but series have a length under MIN_SLICES_SIZE_FOR_LAYOUTS_OTHER_THAN_NATIVE slices
                        // mode MPR cannot be applied thus we force viewer layout to "Native"
                        layoutToUse = "Native";
                        LOGGER.info("M.P.R. with layout '" + layout + "' switched to layout '" + layoutToUse +
                                    "' because the series size is less than {} slices", MIN_SLICES_SIZE_FOR_LAYOUTS_OTHER_THAN_NATIVE);
                    }
                    // studies.size() > 1 means single-viewer mode is forced only from the third
                    // study on. The first two are laid out as their display requires.
                    ImageWindowParam iwp = findAndApplyDisplay(bel, studies.size() > 1, viewerType, layoutToUse);
                    studies.addElement(new DisplayedStudy(bel, iwp));
                    iwps.add(iwp);
                } else if ((firstElement instanceof ElObjects) || (firstElement instanceof ElBundle)) {
                    if (DicomUtilities.isPdf(firstElement)) {
                        dicomStudy ds = DicomUtilities.toDicomStudy(firstElement);
                        // PDFs are converted to a study and pass through the same lookup. The
                        // original layout is kept here, because the slice rule applies only to
                        // real studies.
                        ImageWindowParam iwp = findAndApplyDisplay(ds, studies.size() > 1, viewerType, layout);
                        studies.addElement(new DisplayedStudy(ds, iwp));
                        iwps.add(iwp);
                    } else {
                        iwps.add(null);
                    }
                }
                else {
                    // neither a dicomStudy nor a ElObjects :
                    // we cannot create an ImageWindowParams, so it will be
                    // 'null' at this rank.

                    iwps.add(null);
                }
            }
        }

        //## Checks if it there is enough memory to open all the docMM
        checkAvailableMemory(studies, viewerType);

        //## Optimizes the displays if several studies are opened
        if (studies.size() <= 1) {
            // only ONE series can be opened
            return iwps;
        }

        if (!studies.isEmpty()) {
            // The number of viewers is capped by the count of displayable studies, not by the raw
            // input size.
            DisplayOptimizer.optimizeDisplay(studies, Math.min(nbViewers, studies.size()));

            // ## apply the comparison interaction to every viewer
            for (DisplayedStudy study : studies) {
                if (optimisationMode == DISPLAY_OPTIMISE_MODE_FULL_COMPARISON) {
                    // In full-comparison mode, every displayed study gets tools application domain
                    // 3.
                    study.getImageWindowParam().setToolsApplicationDomain(ImageSliceViewer.TAD_LINKED_VIEWERS);
                }
            }
        }
        return iwps;
    }

    /**
     * Throws a {@link NotEnoughMemoryException} if there is not enough memory to open all documents
     */
    public static void checkAvailableMemory(List<DisplayedStudy> studies, ViewerType viewerType) throws NotEnoughMemoryException {
        // This shows a modal error dialog before throwing, so it needs a GUI frame.
        if (!enoughMemoryToOpenStudies(studies, viewerType)) {
            LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(),
                                      Language.translate("Error opening documents"),
                                      Language.translate("Not enough memory to open all these documents"));
            throw new NotEnoughMemoryException("Not enough memory to open all these documents");
        }
    }

    /**
     * Checks if it there is enough memory to open all the docMM
     */
    public static boolean enoughMemoryToOpenStudies(List<DisplayedStudy> studies, ViewerType viewerType) {
        //## the memory calculation is launched up to twice
        if (enoughMemoryToOpenStudiesInternal(studies, viewerType)) {
            //## Enough memory ? Bravo
            return true;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("DisplayLayoutManager.enoughMemoryToOpenStudies : Try again");
        }
        //## If not, waiting 200ms before calculating the space needed again
        try {
            Thread.sleep(200); // 200ms
        } catch (InterruptedException e) {
            LOGGER.error("Problem while sleeping", e);
        }
        return enoughMemoryToOpenStudiesInternal(studies, viewerType);
    }

    /**
     * Checks if it there is enough memory to open all the docMM
     */

    private static boolean enoughMemoryToOpenStudiesInternal(List<DisplayedStudy> studies, ViewerType viewerType) {
        //## total estimated memory need
        long estimatedNeededMemory = 0;

        //## Cumulates the estimated space needed to open all the docs
        int compt = 0;
        for (DisplayedStudy study : studies) {
            estimatedNeededMemory += study.getEstimatedMemorySize(viewerType);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("DisplayLayoutManager.enoughMemoryToOpenStudies : [Cumulated space needed so far (doc. #" + (++compt) + "/" + studies.size() + ")] : " + estimatedNeededMemory);
            }
        }

        //## Calculates the total available memory
        Long availableMemory = MemoryManager.getInstance().getAvailableMemory();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("DisplayLayoutManager.enoughMemoryToOpenStudies : [available memory BEFORE Garbage Collector] : " + availableMemory);
        }
        // A strict comparison is used, so an exact fit counts as not enough.
        if (estimatedNeededMemory < availableMemory) {
            return true;
        } else {
            //## Calls the Garbage collector
            System.gc();

            //## Calculates the total available memory
            availableMemory = MemoryManager.getInstance().getAvailableMemory();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("DisplayLayoutManager.enoughMemoryToOpenStudies : [available memory AFTER Garbage Collector] : " + availableMemory);
            }
            // A negative available-memory value is treated as enough, so the check never blocks in
            // that case.
            return ((estimatedNeededMemory < availableMemory) || (availableMemory < 0));
        }
    }

    public static class NotEnoughMemoryException extends Exception {
        NotEnoughMemoryException(String message) {
            super(message);
        }
    }

    /**
     * <p>
     * This method returns true if it seems reasonable
     * to display <i>nbOfDocsToOpen</i> additional images viewers window,
     * given the size and resolution of the screens of the working station.
     * </p>
     *
     * <p>
     * The maximum number of viewers is computed from the area of the biggest screen, the number of screens,
     * a minimum viewer area and a maximum number of viewers per screen, and is compared to the number of viewers
     * already opened plus the additional ones.
     * </p>
     *
     * <p>
     * If too many viewers would be displayed (and not in mammo mode), a dialog asks the user
     * whether to open all the documents anyway.
     * </p>
     *
     * @param nbOfDocsToOpen (int): number of stacks
     * @return boolean: true if it is reasonable to display the correct number of additional viewers
     */
    public static boolean checkIfReasonableToOpen(int nbOfDocsToOpen, Frame parentForDialog) {
        //## screen information
        int nbOfScreen = ScreenUtilities.getNumberOfScreen();
        List<ScreenInformation.Screen> screens = ScreenInformation.getInstance().getList();

        //## compute the amount of available display area: must be conservative, in case every viewer opens on the largest (and not best) available screen
        ScreenInformation.Screen biggestScreen = (ScreenInformation.Screen) VectorUtilities
                .sort(screens, new Comparator<ScreenInformation.Screen>() {
                    public int compare(ScreenInformation.Screen s1, ScreenInformation.Screen s2) {
                        return (s2.getDimension().width * s2.getDimension().height - s1.getDimension().width * s1.getDimension().height);
                    }
                }).get(0);
        int biggestScreenArea = biggestScreen.getDimension().width * biggestScreen.getDimension().height;
        int availableDisplayArea = biggestScreenArea * nbOfScreen;

        final int MIN_VIEWER_AREA = 400 * 400;
        final int MAX_NUMBER_VIEWERS_PER_SCREEN = 12; //## 4 viewers per row x 3 rows

        //## compute the maximum desired number of open viewers
        int maxNbOfViewers = Math.min(availableDisplayArea / MIN_VIEWER_AREA, MAX_NUMBER_VIEWERS_PER_SCREEN * nbOfScreen);

        //## compute the total number of open viewers required
        int totalNbViewers = ViewerManager.getViewerList().size() + nbOfDocsToOpen;

        //## build the warning message
        String warningMsg = "";
        // This case is equal only when no viewer is open yet.
        if (totalNbViewers == nbOfDocsToOpen) //## this is the case where no viewer is already open
        {
            warningMsg = Language.translate("If you open this large amount of documents") + ", \n";
        } else {
            warningMsg = Language.translate("If you open these additional documents") + ", \n";
        }
        warningMsg = warningMsg + Language.translate("it might result in displaying numerous very small viewers.") + "\n\n" +
                Language.translate("Do you still want to open all the selected documents ?");

        //## return whether it is OK or not to open additional viewers
        if ((totalNbViewers <= maxNbOfViewers) || Capabilities.isMammo()) {
            //## so OK: no message
            return true;
        } else {
            // Returns true only when the first button, "Yes", is chosen. Closing the dialog counts
            // as no.
            return ((LorratecDialog.dialog(
                    Language.translate("Large amount of documents"),
                    Language.translate(warningMsg),
                    Language.translate("Yes"),
                    Language.translate("No"),
                    parentForDialog,
                    LorratecDialog.ICON_WARNING
            ) == 0));
        }
    }

    /** Object containing the criteria of a study
     */
    static final class DisplayCriteria {
        //## array containing the names of the criteria
        private static String[] criteriaNames = new String[]{ "docName", "modality", "examType", "examOrientation", "description", "advancedCondition" };

        //## array containing the values of the criteria for a given study
        private String[] criteriaValues = new String[]{ "", "", "", "", "", "" };

        //## static fields containing the indices of the different criteria in the array of criteria
        private static int cDocName = 0;
        private static int cModality = 1;
        private static int cExamType = 2;
        private static int cExamOrientation = 3;
        private static int cDescription = 4;
        private static int cAdvCondition = 5;

        /** Constructor from a dicomStudy
         */
        private DisplayCriteria(dicomStudy ds) {
            String s = null;
            // The name of the referenced document, when there is one, takes precedence over the
            // study name.
            if (ds.getDmRef() != null) {
                s = ds.getDmRef().getName();
            } else {
                s = ds.getName();
            }
            if (s != null) {
                criteriaValues[cDocName] = s.trim().toLowerCase();
            }

            s = ds.getModality();
            if (s != null) {
                criteriaValues[cModality] = s.trim();
            }

            s = ds.getExamType();
            if (s != null) {
                criteriaValues[cExamType] = s.trim();
            }

            s = ds.getExamOrientation();
            if (s != null) {
                criteriaValues[cExamOrientation] = s.trim();
            }

            s = ds.getDescription();
            if (s != null) {
                criteriaValues[cDescription] = s.trim();
            }
        }

        /** Constructor from a display layout
         */
        private DisplayCriteria(DisplayLayout disp) {
            String s = disp.getPropertyValue("MATCHING_CRITERIA");
            if (s != null) {
                criteriaValues[cDocName] = s.trim();
            }

            s = disp.getPropertyValue("MODALITY");
            if (s != null) {
                criteriaValues[cModality] = s.trim();
            }

            s = disp.getPropertyValue("EXAM_TYPE");
            if (s != null) {
                criteriaValues[cExamType] = s.trim();
            }

            s = disp.getPropertyValue("EXAM_ORIENTATION");
            if (s != null) {
                criteriaValues[cExamOrientation] = s.trim();
            }

            s = disp.getPropertyValue("DESCRIPTION");
            if (s != null) {
                criteriaValues[cDescription] = s.trim();
            }

            s = disp.getPropertyValue("ADVANCED_CONDITION");
            if (s != null) {
                // The advanced condition is kept untrimmed, unlike the other properties.
                criteriaValues[cAdvCondition] = s;
            }
        }

        /**
         * Routine testing whether 2 study's criteria are matching
         *
         * @param original the criteria of the study
         * @param fromDisplay the criteria of the display
         * @return true if no criterion rejects the display and at least one criterion matches, false otherwise
         * <p>
         * An empty criterion of the display layout does not reject it
         * </p>
         * (for instance, if the modality is CR and the display layout modality is MR the display
         * layout must be rejected but if the modality is CR but the display layout modality is empty
         * the display layout will not be rejected)
         */
        private static boolean matches(DisplayCriteria original, DisplayCriteria fromDisplay, dicomStudy ds) {
            boolean atLeastOneMatch = false;
            for (int i = 0; i < criteriaNames.length; i++) {
                int matching = 0;
                if (i != cAdvCondition) {
                    // A study without a modality neither rejects nor confirms a display on
                    // modality.
                    if (i == cModality && original.criteriaValues[i].isEmpty()) {
                        // if for the document the modality is not specified (= "") all the displays are applicable.
                        matching = 0;
                    } else {
                        matching = getMatching(original.criteriaValues[i], fromDisplay.criteriaValues[i]);
                    }
                } else {
                    if (!fromDisplay.criteriaValues[cAdvCondition].isEmpty()) {
                        matching = getMatchingAdvancedCondition(fromDisplay.criteriaValues[cAdvCondition], ds);
                    }
                }

                if (matching == -1) { // On a un problème
                    return false;
                } else if (matching == 1) { // On a au moins un match
                    atLeastOneMatch = true;
                }
            }
            return atLeastOneMatch;
        }

        /**
         * Getting the comparison result with an advanced criteria
         */
        private static int getMatchingAdvancedCondition(String condition, dicomStudy ds) {
            Archivable cond = new Archivable();
            try {
                cond.addTest(condition);
                if (cond.isToBeArchived(ds)) {
                    return 1;
                } else {
                    //## not OK
                    return -1;
                }
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         *
         * @param original the criteria of the study.
         * @param fromDisplay the criteria of the display.
         * @return -1 if the 2 objects are not matching,
         * 0 if the criteria of the display layout is empty
         * 1 if OK.
         */
        private static int getMatching(String original, String fromDisplay) {
            // A non-empty display criterion rejects a study whose value is empty. Both sides are
            // compared lower-cased.
            if ((fromDisplay != null) && (!fromDisplay.trim().isEmpty())) {
                if ((original != null) && (!original.trim().isEmpty())) {
                    if (matchesCriteria(fromDisplay.trim().toLowerCase(), original.trim().toLowerCase())) {
                        return 1;
                    } else {
                        return -1;
                    }
                } else {
                    return -1;
                }
            } else {
                return 0;
            }
        }

        /** Return true if one of the comma-separated criteria is contained in the ref string
         */
        private static boolean matchesCriteria(String criteria, String ref) {
            StringTokenizer st = new StringTokenizer(criteria, ",");
            while (st.hasMoreTokens()) {
                if (ref.contains(st.nextToken().trim())) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected Info createPreset() {
        return new DisplayLayout();
    }

    /**
     * @return list of {@link DisplayLayout} whose criteria match the given study,
     * taken from the forced display layouts if any match there.
     */
    public List<DisplayLayout> findApplicablePresets(dicomStudy study) {
        List<DisplayLayout> forcedPresets = findForcedApplicablePresets(study);
        // Forced presets replace this manager's own presets entirely whenever at least one of them
        // matches.
        if (forcedPresets != null) {
            return forcedPresets;
        } else {
            return findMyOwnApplicablePresets(study);
        }
    }

    /**
     * @return the list of applicable layouts among the forced preset manager
     */
    private List<DisplayLayout> findForcedApplicablePresets(dicomStudy study) {
        // Forced layouts exist only when the reference frame is a TMRCommanderGUI. Null means that
        // none apply, which is different from an empty list.
        if (thisLorratecApplication.getReferenceFrame() instanceof TMRCommander.TMRCommanderGUI) {
            DisplayLayoutManager forcedDisplayLayouts = ((TMRCommander.TMRCommanderGUI) thisLorratecApplication.getReferenceFrame()).getForcedDisplayLayouts();
            if (forcedDisplayLayouts != null) {
                List<DisplayLayout> found = forcedDisplayLayouts.findMyOwnApplicablePresets(study);
                if (!found.isEmpty()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Force display " + found.get(0).getRealName());
                    }
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * @return the list of applicable layouts among its own presets
     */
    private List<DisplayLayout> findMyOwnApplicablePresets(dicomStudy study) {
        List<DisplayLayout> result = new ArrayList<DisplayLayout>();
        // A null study gives an empty list.
        if (study != null) {
            DisplayCriteria studyCrit = new DisplayCriteria(study);
            for (Info info : allPreset) {
                DisplayLayout spec = (DisplayLayout) info;
                DisplayCriteria layoutCrit = new DisplayCriteria(spec);
                if (DisplayCriteria.matches(studyCrit, layoutCrit, study)) {
                    result.add(spec);
                }
            }
        }
        return result;
    }

    @Override
    protected boolean isNameUnique() {
        // Names must be unique in mammo mode or when the presets come from a server source.
        return Capabilities.isMammo() || getSource() instanceof PresetManagerSourceServer;
    }

    @Override
    public ListCellRenderer getCellRenderer() {
        return new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                String s = null;

                if (!(value instanceof DisplayLayout)) {
                    if (value != null) {
                        s = value.toString();
                    } else {
                        s = null;
                    }
                } else {
                    DisplayLayout info = (DisplayLayout) value;
                    // Entries are shown as "order - name", for example "3 - Chest".
                    s = info != null ? info.getAnalyseOrder() + " - " + info.getName() : "";
                }

                return super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
            }
        };
    }

    @Override
    public int getIndex(Info preset) {
        // The analyse order serves as the preset index. This keeps it consistent with movePreset.
        return ((DisplayLayout) preset).getAnalyseOrder();
    }

    @Override
    public void eventReceived(Event event) {
        if (event instanceof ViewerManager.RemoveViewerEvent) {
            Viewer viewer = ((ViewerManager.RemoveViewerEvent) event).getSource();
            if (viewer instanceof DicomStudyViewer) {
            }
        }
    }
}
