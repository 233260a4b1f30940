/*
 * Computes where image viewers go on one or more screens and writes the result into each study's
 * ImageWindowParam (size, offset, absolute-coordinate and screen flags). The public
 * optimizeDisplay entry points choose a path: booked slots from the hanging protocol, a
 * frozen/non-frozen split, a current-versus-history split, or a plain matrix. Each path sizes
 * viewers from getUsablePortionOfScreen, which trims a screen for the single toolbar and displayed
 * previewers. RelativeViewerBounds translates between pixel positions and 1-based matrix cells. A
 * second group scrolls the previewer's icon range by one screen or to an end, working out which
 * icons to open and which viewers to close or shift before handing off to the previewer; no state
 * is kept here, all shared data comes from singleton managers and ScreenUtilities.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;

import lorratec.awt.ScreenUtilities;
import lorratec.awt.ScreenUtilitiesCommon;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.enums.Action;
import lorratec.om.hangingprotocol.enums.CompareWithHistoryLayout;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.hangingprotocol.utils.HangingProtocolSorter;
import lorratec.om.hangingprotocol.wrappedcomponent.Screen;
import lorratec.om.image.displaySlot.DisplaySlot;
import lorratec.om.image.displaySlot.DisplaySlotManager;
import lorratec.om.image.enums.DisplayOptimisationMethod;
import lorratec.om.image.enums.DisplayOptimisationSlotMode;
import lorratec.om.image.enums.ScreenPortionType;
import lorratec.om.image.oneclickcompare.HistoryComparisonManager;
import lorratec.om.image.oneclickcompare.HistoryComparisonViewer;
import lorratec.om.image.previewer.PreviewFrame;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.om.image.toolbar.SingleToolbarArrangement;
import lorratec.om.image.toolbar.SingleToolbarManager;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.VectorUtilities;

/**
 * Holds only static methods; the private constructor blocks instantiation.
 */
public final class DisplayOptimizer {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private DisplayOptimizer() {
    }

    /**
     * Lowest and highest previewer icon indexes found among open viewers, as returned by
     * calculateIndexesAndViewersToCloseAndToMove; the scroll methods use the minimum or the
     * maximum as the border from which the next range to open starts.
     */
    private static class Indexes {
        private int maximum;
        private int minimum;

        public Indexes(final int minimum, final int maximum) {
            this.minimum = minimum;
            this.maximum = maximum;
        }

        public int getMinimum() {
            return this.minimum;
        }

        public int getMaximum() {
            return this.maximum;
        }
    }

    /**
     * Calculate the matrix of viewers for each screen, the same matrix being used for every screen.
     */
    public static Dimension[] getNumberHorizAndVertViewersPerScreen(int nbViewers, int nbScreens,
            List<DocMM> objectsToBeLayedOut, boolean allMpr) {
        // Viewers are spread evenly over the screens, rounding up, with at least one per screen: 7
        // viewers on 2 screens gives ceil(3.5) = 4.
        int nbViewersPerScreen = (int) Math.max(1, Math.ceil((float) nbViewers / nbScreens));
        // An odd count above three is raised to the next even number so it splits into two equal
        // rows: 5 becomes 6, laid out as 3 columns by 2 rows.
        if (nbViewersPerScreen % 2 != 0 && nbViewersPerScreen > 3) {
            // nb viewers > 3 are aligned on 2 rows. We might need
            // to add one viewer to the list
            nbViewersPerScreen++;
        }
        // check if we can calculate the viewer shape
        boolean checkViewersShape = true;
        // Shapes are only read when there is exactly one document per viewer; otherwise the
        // counter below stays at zero and the 3-viewer case falls back to 2x2.
        if (objectsToBeLayedOut == null || objectsToBeLayedOut.size() != nbViewers) {
            checkViewersShape = false;
        }
        int nbHorizViewersPerScreen, nbVertViewersPerScreen;
        if (nbViewersPerScreen == 3) {
            // we can have either 3x1 or 2x2; we have to choose accordingly with the check for elements
            // shape.
            // if there are more portrait than landscape, we use 3x1.
            // Otherwise, we use two columns
            int vertVsHoriz = 0; // this counter will count the positive and negative vertical/horizontal
            // Each document whose first element is an El2D votes +1 when taller than wide and -1
            // otherwise; documents with any other first element do not vote.
            if (checkViewersShape) {
                for (DocMM doc : objectsToBeLayedOut) {
                    if (doc.getFirstElement() instanceof El2D) {
                        El2D bel = (El2D) doc.getFirstElement();
                        if (bel.getXSize() < bel.getYSize()) {
                            vertVsHoriz++;
                        } else {
                            // we are landscape or square, both considered as landscape
                            vertVsHoriz--;
                        }
                    }
                }
            }
            // A strictly positive tally gives three columns in one row; a tie or a landscape
            // majority gives a 2x2 grid, leaving one cell empty. Example: two portrait and one
            // landscape give +1, so 3x1.
            if (vertVsHoriz > 0) {
                nbHorizViewersPerScreen = nbViewersPerScreen;
                nbVertViewersPerScreen = 1;
                // 3x1
            } else {
                nbHorizViewersPerScreen = 2;
                nbVertViewersPerScreen = 2;
                // otherwise 2x2
            }
        } else if (nbViewersPerScreen > 3) {
            // Even counts above three become two rows: 8 per screen gives 4 columns by 2 rows.
            nbHorizViewersPerScreen = (nbViewersPerScreen / 2);
            nbVertViewersPerScreen = 2;
            // and in this case there is only two vertical positions
        } else {
            // there is less than 4 viewer per screen: 1 horizontal and the number of vertical
            // or the contrary depending on the layout.
            final Dimension display = ScreenUtilities.getOneScreenSize();
            // With one or two viewers they sit side by side when the screen is landscape or its
            // size is unknown; when allMpr is set they are always stacked in one column.
            if (!allMpr && (display == null || display.width > display.height)) {
                // on met tout en horizontal ou 1vs display non dispo
                nbHorizViewersPerScreen = nbViewersPerScreen;
                nbVertViewersPerScreen = 1;
            } else {
                // on met tout en vertical
                nbHorizViewersPerScreen = 1;
                nbVertViewersPerScreen = nbViewersPerScreen;
            }
        }

        // Every screen gets the same Dimension, width being columns and height rows; the array has
        // nbScreens entries so callers index it by screen number minus one.
        final Dimension[] result = new Dimension[nbScreens];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Dimension(nbHorizViewersPerScreen, nbVertViewersPerScreen);

        }
        return result;
    }

    /**
     * Stacks up to nbViewers studies as full-width rows in usableScreen. Row height is
     * integer-divided: 1000 px for 3 viewers gives 333 px rows at offsets 0, 333 and 666, leaving
     * 1 px unused. Studies beyond the count keep their parameters; callers must pass at least one
     * study and a positive count, since the count is a divisor.
     */
    private static void optimizeDisplayHorizontal(final List<DisplayedStudy> studies, final int nbViewers,
            final Rectangle usableScreen, final HangingProtocolData hp) {
        final int nbVertViewers = Math.min(studies.size(), nbViewers);

        final int viewerHeight = usableScreen.height / nbVertViewers;

        for (int i = 0; i < nbVertViewers; i++) {
            final ImageWindowParam myParam = studies.get(i).getImageWindowParam();
            myParam.setMaximalSpaceUse(false);
            myParam.setUseWindowDimension(true);
            myParam.setWindowDimension(new Dimension(usableScreen.width, viewerHeight));
            myParam.setOffSetWindow(new Point(usableScreen.x, usableScreen.y + i * viewerHeight));
            myParam.setAbsoluteCoordinatesXY(true);
        }
    }

    /**
     * Same as the horizontal variant but with full-height columns, and it also sets mirror flip
     * from the hanging protocol, off when hp is null. Example: 1920 px for 2 studies gives 960 px
     * columns at x offsets 0 and 960.
     */
    private static void optimizeDisplayVertical(final List<DisplayedStudy> studies, final int nbViewers,
            final Rectangle usableScreen, final HangingProtocolData hp) {
        final int nbHorizViewers = Math.min(studies.size(), nbViewers);

        final int viewerWidth = usableScreen.width / nbHorizViewers;

        for (int i = 0; i < nbHorizViewers; i++) {
            final ImageWindowParam myParam = studies.get(i).getImageWindowParam();
            myParam.setWindowDimension(new Dimension(viewerWidth, usableScreen.height));
            myParam.setOffSetWindow(new Point(usableScreen.x + i * viewerWidth, usableScreen.y));
            myParam.setMaximalSpaceUse(false);
            myParam.setUseWindowDimension(true);
            myParam.setAbsoluteCoordinatesXY(true);
            myParam.setMirrorFlip(hp != null && hp.isMirrorFlip(myParam));
        }
    }

    /**
     * Core placement for one list of studies under one DisplayOptimisationMethod. It stamps the
     * compare layout (hp's or the default) onto every HangingProtocolParam, tries the single-image
     * shortcut in frozen and non-frozen modes when Capabilities.isMammo() is true, then either
     * splits one screen into rows or columns, or walks the studies through a columns-by-rows grid
     * screen after screen.
     */
    private static void optimizeDisplay(final List<DisplayedStudy> studies, int nbViewers, int nbScreen,
            final DisplayOptimisationMethod mode, Dimension[] nbViewersPerScreen, final HangingProtocolData hp) {

        // proceed with layout as specified by hp
        HangingProtocolParam.CompareLayout layout = HangingProtocolParam.DEFAULT_COMPARE_LAYOUT;
        if (hp != null) {
            layout = hp.getCompareLayout();
        }
        for (DisplayedStudy study : studies) {
            ImageWindowParam param = study.getImageWindowParam();
            if (param instanceof HangingProtocolParam) {
                ((HangingProtocolParam) param).setCompareLayout(layout);
            }

        }

        // No more viewers are placed than there are studies, since studies.get(i) is read for each
        // placed viewer.
        nbViewers = Math.min(nbViewers, studies.size());
        // Default region is screen 1 minus previewers and toolbar; the row and column layouts use
        // only this region, while the matrix loop below recomputes it for each viewer.
        Rectangle usableScreen = getUsablePortionOfScreen(1, true, ScreenPortionType.ALL);

        if (mode == DisplayOptimisationMethod.OPTIMIZE_FROZEN || mode == DisplayOptimisationMethod.OPTIMIZE_NON_FROZEN) {
            // When the shortcut succeeds each study already fills a whole screen, so nothing else
            // is placed.
            if (Capabilities.isMammo() && optimizeViewerBoundsForSingleImage(studies, hp)) {
                return;
            }
        }

        if (layout == HangingProtocolParam.CompareLayout.HORIZONTAL) {
            optimizeDisplayHorizontal(studies, nbViewers, usableScreen, hp);
        } else if (layout == HangingProtocolParam.CompareLayout.VERTICAL) {
            optimizeDisplayVertical(studies, nbViewers, usableScreen, hp);
        } else { // any other layout: viewers are placed in a matrix on the screens
            Dimension[] dim = nbViewersPerScreen;
            boolean compareWithHistoryLayoutPresentAndSet2Screen = false;
            if (hp != null) {
                CompareWithHistoryLayout compareWithHistoryLayout = hp.getCompareWithHistoryLayout();
                if (compareWithHistoryLayout != null && compareWithHistoryLayout == CompareWithHistoryLayout.SCREEN) {
                    compareWithHistoryLayoutPresentAndSet2Screen = true;
                }
            }
            // The grid is recomputed when none was given or when the history layout is SCREEN.
            // allMpr stays true only if every study is a VIEWER_3D whose viewer layout is null,
            // "classic" or "ortho", compared ignoring case.
            if (dim == null || compareWithHistoryLayoutPresentAndSet2Screen) {
                // we must calculate the supposed number of horiz/vertical placement
                final List<DocMM> docs = new ArrayList<>();
                boolean allMpr = true;
                for (final DisplayedStudy study : studies) {
                    docs.add(study.getDicomStudy().getDmRef());
                    if (study.getImageWindowParam().getViewerType() != ViewerType.VIEWER_3D
                            || study.getImageWindowParam().getViewerLayout() != null
                            && !"classic".equalsIgnoreCase(study.getImageWindowParam().getViewerLayout())
                            && !"ortho".equalsIgnoreCase(study.getImageWindowParam().getViewerLayout())) {
                        allMpr = false;
                    }
                }

                dim = DisplayOptimizer.getNumberHorizAndVertViewersPerScreen(nbViewers, nbScreen, docs, allMpr);

            }
            // screen1 is a 1-based display number; the history-screen mode starts at display 2 so
            // history studies land on even displays while current studies start on display 1.
            int screen1 = 1;
            if (mode == DisplayOptimisationMethod.OPTIMIZE_HISTORY_SCREEN) {
                screen1 = 2;
            }
            // hViewer and vViewer are the column and row cursor inside the current screen's grid,
            // filled row by row. Example with a 2x2 grid on a 1920x1080 region at the origin:
            // viewers 0 to 3 get 960x540 at (0,0), (960,0), (0,540) and (960,540), then the cursor
            // resets and screen1 advances.
            for (int i = 0, hViewer = 0, vViewer = 0; i < nbViewers; i++) {

                // The display number is mapped to the matrix screen number, which selects both the
                // screen region and the dim entry.
                final int screenNumber = ScreenUtilities.convertDisplayToMatrixScreenNumber(screen1);

                // The region depends on the mode and is fetched per viewer because screenNumber
                // changes as screens fill; in frozen mode it is the frozen bounds whatever the
                // screen, and modes without a case keep the previous region.
                switch (mode) {
                case OPTIMIZE_FROZEN:
                    usableScreen = ScreenUtilities.getFrozenDisplayBounds();
                    break;
                case OPTIMIZE_HISTORY_HORIZONTAL:
                    usableScreen = getUsablePortionOfScreen(screenNumber, true, ScreenPortionType.HISTORY_HORIZONTAL);
                    break;
                case OPTIMIZE_HISTORY_VERTICAL:
                    usableScreen = getUsablePortionOfScreen(screenNumber, true, ScreenPortionType.HISTORY_VERTICAL);
                    break;
                case OPTIMIZE_CURRENT_HORIZONTAL:
                    usableScreen = getUsablePortionOfScreen(screenNumber, true,
                            ScreenPortionType.CURRENT_STUDY_HORIZONTAL);
                    break;
                case OPTIMIZE_CURRENT_VERTICAL:
                    usableScreen = getUsablePortionOfScreen(screenNumber, true,
                            ScreenPortionType.CURRENT_STUDY_VERTICAL);
                    break;
                case OPTIMIZE_CURRENT_SCREEN:
                    usableScreen = getUsablePortionOfScreen(screenNumber, true,
                            ScreenPortionType.CURRENT_STUDY_SCREEN);
                    break;
                case OPTIMIZE_HISTORY_SCREEN:
                    usableScreen = getUsablePortionOfScreen(screenNumber, true, ScreenPortionType.HISTORY_STUDY_SCREEN);
                    break;
                default:
                    break;
                }

                // Non-frozen mode always takes the full usable region of the current screen.
                if (mode == DisplayOptimisationMethod.OPTIMIZE_NON_FROZEN) {
                    // we may also remove the frozen bounds
                    usableScreen = getUsablePortionOfScreen(screenNumber, true, ScreenPortionType.ALL);
                }

                // Cells come from integer division of the region by the grid, so a remainder of a
                // few pixels stays unused at the right and bottom.
                final int viewerWidth = usableScreen.width / dim[screenNumber - 1].width;
                final int viewerHeight = usableScreen.height / dim[screenNumber - 1].height;
                final int x = usableScreen.x + viewerWidth * hViewer;
                final int y = usableScreen.y + viewerHeight * vViewer;

                final DisplayedStudy study = studies.get(i);

                // must not use the flag useAllScreens, else we won't be able to find the
                // correct screen number for this viewer
                // EXCEPT if there is only one viewer to move
                if (studies.size() > 1) {
                    study.getImageWindowParam().setUseAllScreens(false);
                }

                study.getImageWindowParam().setMaximalSpaceUse(false);
                study.getImageWindowParam().setUseWindowDimension(true);
                study.getImageWindowParam().setWindowDimension(new Dimension(viewerWidth, viewerHeight));
                // When Capabilities.isMammo() is true and the upper-cased modality occurs inside
                // the string "MG,CR", the parameter is asked to adapt the image orientation from
                // the study's pixel size to the computed cell size.
                if (study.getDicomStudy() != null && Capabilities.isMammo()
                        && study.getDicomStudy().getModality() != null
                        && "MG,CR".contains(study.getDicomStudy().getModality().toUpperCase())) {
                    study.getImageWindowParam().optimizeViewerOrientation(
                            new Dimension(study.getDicomStudy().getXSize(), study.getDicomStudy().getYSize()),
                            new Dimension(viewerWidth, viewerHeight));
                }

                study.getImageWindowParam().setOffSetWindow(new Point(x, y));
                study.getImageWindowParam().setAbsoluteCoordinatesXY(true);
                hViewer++;
                // A full row moves the cursor to the next row; a full grid moves it to the next
                // display, skipping one display in the two screen-by-screen modes so current
                // studies stay on 1, 3, 5 and history studies on 2, 4, 6.
                if (hViewer == dim[screenNumber - 1].width) {
                    hViewer = 0;
                    vViewer++;
                    if (vViewer == dim[screenNumber - 1].height) {
                        vViewer = 0;
                        hViewer = 0;
                        if (mode == DisplayOptimisationMethod.OPTIMIZE_CURRENT_SCREEN
                                || mode == DisplayOptimisationMethod.OPTIMIZE_HISTORY_SCREEN) {
                            screen1 += 2;
                        } else {
                            screen1++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the screen coordinates from the relative viewer bounds.
     *
     * @param relBounds         the relative viewer bounds
     * @param screenPortionType the screen portion type
     * @return the screen coordinates
     */
    public static Rectangle getScreenCoordinatesFromRelativeViewerBounds(final RelativeViewerBounds relBounds,
            final ScreenPortionType screenPortionType) {
        // relBounds gives a 1-based cell position and the grid size as Points. Example: grid 2x2,
        // position (2,1), usable region 1920x1080 at the origin gives the rectangle (960, 0, 960,
        // 540).
        final int nbHorizViewersPerScreen = relBounds.getViewerMatrix().x;
        final int nbVertViewersPerScreen = relBounds.getViewerMatrix().y;
        final int screenNumber = ScreenUtilities.convertDisplayToMatrixScreenNumber(relBounds.getScreenIndex());

        final Rectangle screenDim = getUsablePortionOfScreen(screenNumber, true, screenPortionType);

        final int viewerWidth = screenDim.width / nbHorizViewersPerScreen;
        final int viewerHeight = screenDim.height / nbVertViewersPerScreen;
        final int x = screenDim.x + viewerWidth * (relBounds.getViewerPosition().x - 1);
        final int y = screenDim.y + viewerHeight * (relBounds.getViewerPosition().y - 1);

        return new Rectangle(x, y, viewerWidth, viewerHeight);
    }

    private static RelativeViewerBounds getRelativeViewerBoundsOfThisViewer(final Viewer v,
            final Dimension[] nbViewersHVperScreen) {
        // Probes the point a quarter of the way into the viewer rather than its top-left corner,
        // so the lookup lands inside the area the viewer covers.
        final Rectangle viewerBounds = v.getBounds();
        final Point p = new Point(viewerBounds.x + viewerBounds.width / 4, viewerBounds.y + viewerBounds.height / 4);
        return getRelativeViewerBoundsAtThisLocation(p, nbViewersHVperScreen);
    }

    private static RelativeViewerBounds getRelativeViewerBoundsAtThisLocation(final Point p,
            final Dimension[] nbViewersHVperScreen) {
        // Uses the whole usable screen, not a comparison half.
        return getRelativeViewerBoundsAtThisLocation(p, nbViewersHVperScreen, ScreenPortionType.ALL);
    }

    /**
     * Get the relative viewer bounds at a given location.
     *
     * @param p               the location
     * @param nbViewersHVperScreen the number of viewers per screen (horizontal and vertical)
     * @param portionType     the portion of the screen
     * @return the relative viewer bounds
     */
    public static RelativeViewerBounds getRelativeViewerBoundsAtThisLocation(final Point p,
            final Dimension[] nbViewersHVperScreen, final ScreenPortionType portionType) {

        // Screens are matched on their full size, not the trimmed usable region; -1 means the
        // point is on no screen and the result is null.
        int screenIndex = -1;

        final Dimension screenTotalDim = ScreenUtilities.getOneScreenSize();
        // Display numbers 1..n are mapped to matrix numbers, and the matching matrix number is
        // what indexes nbViewersHVperScreen.
        for (int i = 0; i < ScreenUtilities.getNumberOfScreen(); i++) {
            final int index = ScreenUtilities.convertDisplayToMatrixScreenNumber(i + 1);
            final Point screenLeftCorner = ScreenUtilities.getScreenLeftCorner(index);
            if (new Rectangle(screenLeftCorner, screenTotalDim).contains(p)) {
                screenIndex = index;
                break;
            }
        }
        if (screenIndex == -1) {
            return null;
        } else {
            final Rectangle usableScreenDim = getUsablePortionOfScreen(screenIndex, true, portionType);

            final int viewerWidth = usableScreenDim.width / nbViewersHVperScreen[screenIndex - 1].width;
            final int viewerHeight = usableScreenDim.height / nbViewersHVperScreen[screenIndex - 1].height;

            // Positions are 1-based and truncated toward zero. Example: usable region at x=100,
            // 1800 px wide, 2 columns gives 900 px cells; p.x=1050 gives 950/900+1 = 2.05, column
            // 2; p.x=60 gives 0.95, column 0, which the range check below rejects.
            final int posX = (int) (((float) (p.x - usableScreenDim.x) / viewerWidth) + 1);
            final int posY = (int) (((float) (p.y - usableScreenDim.y) / viewerHeight) + 1);
            // Points outside the grid, such as in the toolbar or previewer margin or in the pixel
            // remainder past the last cell, return null.
            if (posX > 0 && posX <= nbViewersHVperScreen[screenIndex - 1].width && posY > 0
                    && posY <= nbViewersHVperScreen[screenIndex - 1].height) {
                return new RelativeViewerBounds(new Point(posX, posY),
                        new Point(nbViewersHVperScreen[screenIndex - 1].width,
                                nbViewersHVperScreen[screenIndex - 1].height), screenIndex);
            }
            return null;
        }
    }

    /**
     * Uses the active hanging protocol from HistoryComparisonManager; when it has a screen
     * configuration, that list is converted to a per-screen grid, otherwise the grid is null and
     * is worked out later from the studies.
     */
    public static void optimizeDisplay(final List<DisplayedStudy> studies, int nbViewers) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Optimizing display- With {} studies and {} viewers", studies.size(), nbViewers);
        }
        final HangingProtocolData hangingProtocol = HistoryComparisonManager.getInstance().getActiveHangingProtocol();
        optimizeDisplay(studies, nbViewers, hangingProtocol != null ? hangingProtocol.getScreenConfiguration() != null
                ? Screen.convertListOfScreenToDimensionArray(hangingProtocol.getScreenConfiguration())
                : null : null, hangingProtocol);

    }

    /**
     * Chooses the placement path. With no frozen region: booked slots when hp has a viewers
     * configuration, else a current/history split by the history layout, else plain non-frozen
     * placement. With a frozen region, studies already positioned inside it are laid out again on
     * one screen while the others use the non-frozen screens.
     */
    public static void optimizeDisplay(final List<DisplayedStudy> studies, int nbViewers, Dimension[] nbViewersPerScreen,
            final HangingProtocolData hp) {
        // we put the viewers in the bounds of the viewer zone without taking account
        // of the frozen screen.
        final Rectangle frozen = ScreenUtilities.getFrozenDisplayBounds();
        if (frozen == null) {
            // if hp has stored booking data, then try using it
            if (hp != null && hp.getViewersConfiguration() != null && !hp.getViewersConfiguration().isEmpty()) {
                optimizeDisplayWithBooking(studies, hp);
            } else {
                CompareWithHistoryLayout compareWithHistoryLayout = hp != null ? hp.getCompareWithHistoryLayout() : null;
                Action compareWithHistoryAction = hp != null ? hp.getAction() : null;

                // adjust when there are not enough screens for a screen by screen comparison
                if (compareWithHistoryLayout == CompareWithHistoryLayout.SCREEN
                        && ScreenUtilities.getNumberOfScreen() < (nbViewers * 2)) {
                    LOGGER.info("Compare with history layout is " + compareWithHistoryLayout
                            + " but less than 2 screens are available. The layout " + CompareWithHistoryLayout.VERTICAL
                            + " will be used.");
                    hp.setCompareWithHistoryLayout(CompareWithHistoryLayout.VERTICAL);
                    compareWithHistoryLayout = CompareWithHistoryLayout.VERTICAL;
                }

                if (compareWithHistoryLayout != null) {
                    final List<DisplayedStudy> currentStudies = new ArrayList<>();
                    final List<DisplayedStudy> historyStudies = new ArrayList<>();
                    // The two lists are filled only for a ONE_CLICK_COMPARE action or an active
                    // history comparison; otherwise both stay empty and the layout calls below
                    // receive empty lists.
                    if (compareWithHistoryAction == Action.ONE_CLICK_COMPARE || HistoryComparisonManager
                            .getInstance().isHistoryComparisonActivated()) {
                        classifyStudiesForHistoryComparison(studies, currentStudies, historyStudies);
                    }
                    // Each layout places current studies in their portion, then history studies in
                    // theirs, then realigns every mapped history viewer on its current viewer,
                    // which overrides the history positions just computed for mapped pairs.
                    switch (compareWithHistoryLayout) {
                    case HORIZONTAL:
                        optimizeDisplay(currentStudies, nbViewers, ScreenUtilities.getNumberOfScreen(),
                                DisplayOptimisationMethod.OPTIMIZE_CURRENT_HORIZONTAL, nbViewersPerScreen, hp);
                        optimizeDisplay(historyStudies, nbViewers, ScreenUtilities.getNumberOfScreen(),
                                DisplayOptimisationMethod.OPTIMIZE_HISTORY_HORIZONTAL, nbViewersPerScreen, hp);
                        DisplayOptimizer.rePositionDisplayForHistoryLayoutComparison(currentStudies, historyStudies,
                                new ArrayList<DisplayedStudy>(), compareWithHistoryLayout);
                        break;
                    case VERTICAL:
                        optimizeDisplay(currentStudies, nbViewers, ScreenUtilities.getNumberOfScreen(),
                                DisplayOptimisationMethod.OPTIMIZE_CURRENT_VERTICAL, nbViewersPerScreen, hp);
                        optimizeDisplay(historyStudies, nbViewers, ScreenUtilities.getNumberOfScreen(),
                                DisplayOptimisationMethod.OPTIMIZE_HISTORY_VERTICAL, nbViewersPerScreen, hp);
                        DisplayOptimizer.rePositionDisplayForHistoryLayoutComparison(currentStudies, historyStudies,
                                new ArrayList<DisplayedStudy>(), compareWithHistoryLayout);
                        break;
                    case SCREEN:
                        optimizeDisplay(currentStudies, nbViewers, ScreenUtilities.getNumberOfScreen(),
                                DisplayOptimisationMethod.OPTIMIZE_CURRENT_SCREEN, nbViewersPerScreen, hp);
                        optimizeDisplay(historyStudies, nbViewers, ScreenUtilities.getNumberOfScreen(),
                                DisplayOptimisationMethod.OPTIMIZE_HISTORY_SCREEN, nbViewersPerScreen, hp);
                        DisplayOptimizer.rePositionDisplayForHistoryLayoutComparison(currentStudies, historyStudies,
                                new ArrayList<DisplayedStudy>(), compareWithHistoryLayout);
                        break;
                    // NONE ignores the split and lays out all studies together.
                    case NONE:
                        optimizeDisplay(studies, nbViewers, ScreenUtilities.getNumberOfScreen(),
                                DisplayOptimisationMethod.OPTIMIZE_NON_FROZEN, nbViewersPerScreen, hp);
                        break;
                    default:
                        break;
                    }
                } else {
                    optimizeDisplay(studies, nbViewers, ScreenUtilities.getNumberOfScreen(),
                            DisplayOptimisationMethod.OPTIMIZE_NON_FROZEN, nbViewersPerScreen, hp);
                }
            }
        } else {
            // we calculate two lists
            final List<DisplayedStudy> frozenStudies = new Vector<>();
            final List<DisplayedStudy> anyStudies = new Vector<>();
            for (final DisplayedStudy study : studies) {
                if (study.getImageWindowParam().isAbsoluteCoordinatesXY()
                        && ScreenUtilities.isInFrozenDisplayBounds(study.getImageWindowParam().getOffsetPosition())) {
                    frozenStudies.add(study);
                } else {
                    anyStudies.add(study);
                }
            }
            // Non-frozen studies are placed first; the frozen group is given a single screen, and
            // in frozen mode each of its viewers takes the frozen bounds as region.
            optimizeDisplay(anyStudies, Math.min(anyStudies.size(), nbViewers), ScreenUtilities.getNumberOfScreen(),
                    DisplayOptimisationMethod.OPTIMIZE_NON_FROZEN, nbViewersPerScreen, hp);
            // not checking for Mammo here because the method already check for that
            optimizeDisplay(frozenStudies, Math.min(frozenStudies.size(), nbViewers), 1,
                    DisplayOptimisationMethod.OPTIMIZE_FROZEN, nbViewersPerScreen, hp);

        }
    }

    /**
     * After reset(studies, hp) has produced the bookings, each study that got a slot is placed in
     * it; a study without a slot keeps its current parameters.
     */
    private static void optimizeDisplayWithBooking(final List<DisplayedStudy> studies, final HangingProtocolData hp) {
        // get the booking manager
        final DisplaySlotManager slotManager = DisplaySlotManager.getInstance();
        // ask for bookings
        slotManager.reset(studies, hp);
        // then place the viewers as specified in booked slots
        for (DisplayedStudy study : studies) {
            DisplaySlot slot = slotManager.getSlotForStudy(study);
            if (slot != null) {
                bookViewer(slot, study, slotManager.getOptimizedScreens(true));
            } // else this viewer is unlucky, nothing for now to do
        }
    }

    /**
     * Writes the slot rectangle as absolute offset and size, pins the viewer to the slot's screen
     * id with use-all-screens off, and sets the booking flag; the optimized screens map supplies
     * each screen's viewer grid.
     */
    private static void bookViewer(DisplaySlot slot, DisplayedStudy study, Map<Integer, Screen> screens) {
        // get the coordinate
        // arranging the viewer
        final Rectangle usableScreen = getUsablePortionOfScreen(slot, study, screens, true, true);

        final ImageWindowParam myParam = study.getImageWindowParam();
        myParam.setNumberOfTheScreen(slot.getScreenId());
        myParam.setMaximalSpaceUse(false);
        myParam.setUseWindowDimension(true);
        myParam.setWindowDimension(new Dimension(usableScreen.width, usableScreen.height));
        myParam.setOffSetWindow(new Point(usableScreen.x, usableScreen.y));
        myParam.setAbsoluteCoordinatesXY(true);
        myParam.setUseAllScreens(false);
        // mandatory flag to set to true to for HP
        myParam.setUseHPBooking(true);

    }

    /**
     * Picks the first grid in a fixed list whose cells on all screens hold every viewer; landscape
     * screens try wider grids, others taller ones. Example: 5 viewers on 2 landscape screens: 1x1
     * holds 2, 2x1 holds 4, 3x1 holds 6, so 3 columns by 1 row per screen. More than 9 viewers per
     * screen throws IllegalArgumentException.
     */
    public static void automaticOptimizeDisplay(final List<DisplayedStudy> displayedStudies) {
        final int nbViewers = displayedStudies.size();
        final int nbScreens = ScreenUtilities.getNumberOfScreen();
        Dimension[] availableDimsH = new Dimension[] { new Dimension(1, 1), new Dimension(2, 1), new Dimension(3, 1),
                new Dimension(2, 2), new Dimension(2, 3), new Dimension(3, 3) };
        Dimension[] availableDimsV = new Dimension[] { new Dimension(1, 1), new Dimension(1, 2), new Dimension(1, 3),
                new Dimension(2, 2), new Dimension(3, 2), new Dimension(3, 3) };
        Dimension[] matrixToUse = null;
        for (Dimension dim : (ScreenUtilities
                .getScreensOrientation() == ScreenUtilitiesCommon.ScreenOrientation.HORIZONTAL ? availableDimsH
                        : availableDimsV)) {
            int tmp = dim.width * dim.height;
            if (tmp * nbScreens >= nbViewers) {
                matrixToUse = new Dimension[nbScreens];
                // Every screen shares the same Dimension instance.
                Arrays.fill(matrixToUse, dim);
                break;
            }
        }
        if (matrixToUse == null) {
            throw new IllegalArgumentException("No available matrix found!");
        }
        // When any preview frame is shown, the current previewer's viewer count is set to the
        // chosen grid before placement.
        if (!PreviewFramesManager.getInstance().getListOfDisplayedPreviewFrames().isEmpty()) {
            PreviewFrame pf = PreviewFramesManager.getInstance().getCurrentPreviewer();
            pf.setNbViewers(matrixToUse);
        }

        // No hanging protocol is passed, so the booking and history-split paths are skipped and
        // only the frozen check decides the path.
        optimizeDisplay(displayedStudies, nbViewers, matrixToUse, null);
    }

    /**
     * A vertical/horizontal comparison of two studies is starting. The current studies are placed on the left of the
     * screen[s], and the
     * compare on the right. movement of each viewer.
     *
     * @param currentStudies
     * @param historyStudies
     * @param layout
     */
    private static void rePositionDisplayForHistoryLayoutComparison(final List<DisplayedStudy> currentStudies,
            final List<DisplayedStudy> historyStudies, final List<DisplayedStudy> pseudoHistoryStudies,
            final CompareWithHistoryLayout layout) {

        // Current viewers are the keys of the comparison mapping, each paired with its history
        // viewer through the map.
        final Map<Viewer, Viewer> viewerMapping = HistoryComparisonManager.getInstance().getViewerMapping();
        List<Viewer> currentViewers = new Vector<>(viewerMapping.keySet());
        // if sorting had happened before, it might be lost so we pass using documentComporator
        HangingProtocolData hp = HistoryComparisonManager.getInstance().getActiveHangingProtocol();
        // When hp has sort criteria, the comparator is cleared so getDocumentComparator builds it
        // again, and the viewers are sorted with it; without criteria the key set's order is used.
        if (hp != null && hp.getSortCriteria() != null && !hp.getSortCriteria().isEmpty()) {
            hp.setDocumentComparator(null); // reset any comparator to ensure it is recalculated
            currentViewers = HangingProtocolSorter.sortViewers(hp.getDocumentComparator(), currentViewers);
        }
        for (final Viewer currentViewer : currentViewers) {

            // Keys are cast to DicomStudyViewer, so the mapping must hold only such viewers as
            // keys.
            if (((DicomStudyViewer) currentViewer).getDisplayedStudies().isEmpty()) {
                // case the viewer is not in study publication
                continue;
            }
            DisplayedStudy currentDisplayedStudy = ((DicomStudyViewer) currentViewer).getBaseDisplayedStudy();

            final Viewer mappedViewer = viewerMapping.get(currentViewer);
            if (mappedViewer != null) {
                DisplayedStudy historyDisplayedStudy = null;

                // The history study is the base study of an ImageSliceViewer or the study of a
                // HistoryComparisonViewer; any other mapped viewer type is skipped.
                if (mappedViewer instanceof ImageSliceViewer) {
                    historyDisplayedStudy = ((DicomStudyViewer) mappedViewer).getBaseDisplayedStudy();
                } else if (mappedViewer instanceof HistoryComparisonViewer) {
                    historyDisplayedStudy = ((HistoryComparisonViewer) mappedViewer).getDisplayedStudy();

                }
                if (historyDisplayedStudy != null) {
                    final ImageWindowParam currentParam = currentDisplayedStudy.getImageWindowParam();
                    final ImageWindowParam historyParams = historyDisplayedStudy.getImageWindowParam();
                    // The current viewer's screen selects both portions; in SCREEN layout the
                    // history portion is on the next display number.
                    final int screenNb = getScreenIndexFromPoint(currentParam.getOffsetPosition());

                    final Rectangle currentPortionOfScreen;
                    final Rectangle historyPortionOfScreen;

                    switch (layout) {
                    case HORIZONTAL:
                        currentPortionOfScreen = getUsablePortionOfScreen(screenNb, true,
                                ScreenPortionType.CURRENT_STUDY_HORIZONTAL);
                        historyPortionOfScreen = getUsablePortionOfScreen(screenNb, true,
                                ScreenPortionType.HISTORY_HORIZONTAL);
                        break;
                    case VERTICAL:
                        currentPortionOfScreen = getUsablePortionOfScreen(screenNb, true,
                                ScreenPortionType.CURRENT_STUDY_VERTICAL);
                        historyPortionOfScreen = getUsablePortionOfScreen(screenNb, true,
                                ScreenPortionType.HISTORY_VERTICAL);
                        break;
                    case SCREEN:
                        currentPortionOfScreen = getUsablePortionOfScreen(screenNb, true,
                                ScreenPortionType.CURRENT_STUDY_SCREEN);
                        historyPortionOfScreen = getUsablePortionOfScreen(screenNb + 1, true,
                                ScreenPortionType.HISTORY_STUDY_SCREEN);
                        break;
                    // Any other layout, including NONE, uses the vertical halves.
                    default:
                        currentPortionOfScreen = getUsablePortionOfScreen(screenNb, true,
                                ScreenPortionType.CURRENT_STUDY_VERTICAL);
                        historyPortionOfScreen = getUsablePortionOfScreen(screenNb, true,
                                ScreenPortionType.HISTORY_VERTICAL);
                        break;
                    }
                    historyParams.setMaximalSpaceUse(currentParam.isMaximalSpaceUsed());
                    historyParams.setUseWindowDimension(currentParam.isWindowDimensionUsed());

                    // Size is scaled by the ratio of the two portions while the offset is
                    // translated, keeping the viewer's place relative to its portion. Example with
                    // vertical halves of a 1920x1080 screen: a current window of 480x540 at (480,
                    // 0) maps to 480x540 at (1440, 0).
                    final Dimension currentDimension = currentParam.getWindowDimension();
                    int width = currentDimension.width * historyPortionOfScreen.width / currentPortionOfScreen.width;
                    int height = currentDimension.height * historyPortionOfScreen.height / currentPortionOfScreen.height;

                    historyParams.setWindowDimension(new Dimension(width, height));

                    final Point currentPosition = currentParam.getOffsetPosition();
                    int x = currentPosition.x - currentPortionOfScreen.x + historyPortionOfScreen.x;
                    int y = currentPosition.y - currentPortionOfScreen.y + historyPortionOfScreen.y;

                    historyParams.setOffSetWindow(new Point(x, y));
                    // History viewers get the linked-viewers tools domain, and the updated
                    // parameters are written back to their study.
                    historyParams.setToolsApplicationDomain(ImageSliceViewer.TAD_LINKED_VIEWERS);
                    historyDisplayedStudy.setImageWindowParam(historyParams);

                }
            }
        }
    }

    /**
     * A vertical/horizontal comparison of two studies is starting. The current studies are placed on the left of the
     * screen[s], and the
     * compare on the right. movement of each viewer.
     *
     * @param historyStudies
     * @param pseudoHistoryStudies
     * @param layout
     */
    public static void rePositionDisplayForHistoryLayoutComparison(final List<DisplayedStudy> historyStudies,
            final List<DisplayedStudy> pseudoHistoryStudies, final CompareWithHistoryLayout layout) {
        // The current side is rebuilt from every open DicomStudyViewer accepted by
        // isCompatibleOCCViewer, taking the first displayed study of each, so each such viewer
        // must show at least one study.
        final List<DisplayedStudy> existingDisplayedStudies = new Vector<>();

        final List<Viewer> viewerList = ViewerManager.getViewerList();
        for (final Viewer viewer : viewerList) {
            if (viewer instanceof DicomStudyViewer && HistoryComparisonManager.getInstance().isCompatibleOCCViewer(viewer)) {
                final DicomStudyViewer dicomStudyViewer = (DicomStudyViewer) viewer;
                final DisplayedStudy displayedStudy = dicomStudyViewer.getDisplayedStudies().get(0);

                existingDisplayedStudies.add(displayedStudy);
            }
        }
        rePositionDisplayForHistoryLayoutComparison(existingDisplayedStudies, historyStudies, pseudoHistoryStudies,
                layout);
    }

    private static void classifyStudiesForHistoryComparison(List<DisplayedStudy> studies,
            List<DisplayedStudy> currentStudies, List<DisplayedStudy> historyStudies) {
        // HistoryComparisonManager fills the two output lists from studies.
        HistoryComparisonManager.getInstance().classifyStudiesForHistoryComparison(studies, currentStudies,
                historyStudies);
    }

    /**
     * Counts open viewers whose screen, as found by ScreenUtilities.findTheScreen, equals
     * screenNumber; 0 when none match.
     */
    public static int getNbViewersOnMyScreen(int screenNumber) {
        List<Viewer> viewers = ViewerManager.getViewerList();

        int nbViewers = 0;
        for (Viewer viewer : viewers) {
            int screen = ScreenUtilities.findTheScreen(viewer);

            if (screen == screenNumber) {
                nbViewers++;
            }

        }
        return nbViewers;
    }

    /**
     * Get the bounds of a portion of a screen, given a point. The bounds of the screen will be calculated according to
     * the position of the
     * previewers. Portion of the screen containing a previewer will not be calculated.
     *
     * @param p                         the point to use for detecting screen and viewer
     * @param takePreviewersIntoAccount if true, the displayed previewers are taken into account.
     * @return the usable bounds, or null if the point is on no screen
     */
    public static Rectangle getUsablePortionOfScreen(final Point p, boolean takePreviewersIntoAccount) {
        int screenIndex = getScreenIndexFromPoint(p);
        if (screenIndex > 0) {
            return getUsablePortionOfScreen(screenIndex, takePreviewersIntoAccount, ScreenPortionType.ALL);
        } else {
            return null;
        }
    }

    public static Rectangle getUsablePortionOfScreen(final int numScreen, final boolean takePreviewersIntoAccount,
            final ScreenPortionType type) {
        // Always subtracts the single toolbar when it is enabled.
        return getUsablePortionOfScreen(numScreen, takePreviewersIntoAccount, true, type);

    }

    public static Rectangle getUsablePortionOfScreen(final int numScreen, final boolean takePreviewersIntoAccount,
            boolean takeSingleToolbarIntoAccount, final ScreenPortionType type) {
        // Portion types are derived from the screen's ALL region, computed with the toolbar
        // included, then halved or gated. Example: region (0,0,1920,1080) gives HISTORY_HORIZONTAL
        // (0,540,1920,540) and CURRENT_STUDY_VERTICAL (0,0,960,1080).
        if (type != ScreenPortionType.ALL) {
            final Rectangle rect = getUsablePortionOfScreen(numScreen, takePreviewersIntoAccount,
                    ScreenPortionType.ALL);
            switch (type) {
            case HISTORY_HORIZONTAL:
                return new Rectangle(rect.x, rect.y + rect.height / 2, rect.width, rect.height / 2);
            case CURRENT_STUDY_HORIZONTAL:
                return new Rectangle(rect.x, rect.y, rect.width, rect.height / 2);
            case HISTORY_VERTICAL:
                return new Rectangle(rect.x + rect.width / 2, rect.y, rect.width / 2, rect.height);
            case CURRENT_STUDY_VERTICAL:
                return new Rectangle(rect.x, rect.y, rect.width / 2, rect.height);
            case HISTORY_STUDY_SCREEN:
                // In screen-by-screen mode history may only use even screens; any odd screen gets
                // a 1x1 rectangle at the origin.
                if (numScreen % 2 == 0) {
                    return rect;
                } else {
                    return new Rectangle(0, 0, 1, 1);
                }
            case CURRENT_STUDY_SCREEN:
                // Current studies may only use odd screens that have a screen after them; with 3
                // screens, screen 1 gets the region and screen 3 gets the 1x1 rectangle.
                if (numScreen < ScreenUtilities.getNumberOfScreen() && numScreen % 2 == 1) {
                    return rect;
                } else {
                    return new Rectangle(0, 0, 1, 1);
                }
            default:
                break;
            }
        }
        final List<PreviewFrame> previewers;
        if (takePreviewersIntoAccount) {
            previewers = PreviewFramesManager.getInstance().getListOfDisplayedPreviewFrames();
        } else {
            previewers = new Vector<>();
        }
        // Screen 0 means the browser area; any other number is the shared single-screen size
        // placed at that screen's left corner.
        final Rectangle screenBounds = numScreen == 0 ? ScreenUtilities.getBrowserBoundsRectangle(true)
                : new Rectangle(ScreenUtilities.getScreenLeftCorner(numScreen), ScreenUtilities.getOneScreenSize());
        final Rectangle viewerBounds = new Rectangle(new Point(screenBounds.x, screenBounds.y),
                new Dimension(screenBounds.width, screenBounds.height));

        // The toolbar position is looked up with a 0-based index, hence numScreen - 1; LEFT shifts
        // and narrows the region, RIGHT only narrows it, any other position leaves it unchanged.
        if (SingleToolbarManager.getInstance().isSingleToolbarEnable() && takeSingleToolbarIntoAccount) {
            SingleToolbarArrangement.SingleToolbarPosition position = SingleToolbarManager.getInstance()
                    .getSingleToolbarArrangement().getSingleToolbarPositionForScreen(numScreen - 1);
            int singleToolbarWidth = SingleToolbarManager.getInstance().getSingleToolbarWidth();
            if (position != null) {
                switch (position) {
                case LEFT:
                    viewerBounds.x += singleToolbarWidth;
                    viewerBounds.width -= singleToolbarWidth;
                    break;
                case RIGHT:
                    viewerBounds.width -= singleToolbarWidth;
                    break;
                default:
                    break;
                }
            }
            // viewerBounds are set considering the single toolbar.
        }

        // Only the first displayed previewer overlapping the screen trims the region.
        for (final PreviewFrame pi : previewers) {
            if (screenBounds.intersects(pi.getBounds())) {
                adaptViewerBounds(viewerBounds, pi, screenBounds);
                return viewerBounds;
            }
        }

        return viewerBounds;

    }

    /**
     * Trims viewerBounds in place for a previewer on the same screen. A horizontal previewer
     * within a tenth of the screen height of the region's top or bottom reserves its
     * always-visible height there; a vertical one does the same with widths at the left or right.
     * Example: 1080 px height gives a 108 px threshold; a top previewer with 80 px always visible
     * moves the region's top down by 80 and shrinks its height by 80.
     */
    private static void adaptViewerBounds(final Rectangle viewerBounds, final PreviewFrame pi,
            final Rectangle screenBounds) {
        final Dimension prevAlwVis = pi.getPreviewerAlwaysVisibleSize();
        final Rectangle previewerBounds = pi.getBounds();
        if (pi.isHorizontal()) {
            if (Math.abs(viewerBounds.y - previewerBounds.y) < screenBounds.height / 10) {
                // we may add at the top
                final int newY = previewerBounds.y + prevAlwVis.height;
                viewerBounds.height -= newY - viewerBounds.y;
                viewerBounds.y = newY;
            }
            // The bottom edge is set so the region ends the always-visible height above the
            // previewer's bottom edge.
            if (Math.abs((viewerBounds.y + viewerBounds.height) - (previewerBounds.y + previewerBounds.height)) < screenBounds.height
                    / 10) {
                // we may use the bounds at the bottom
                viewerBounds.height = previewerBounds.y + previewerBounds.height - prevAlwVis.height - viewerBounds.y;
            }
        } else {
            if (Math.abs(viewerBounds.x - previewerBounds.x) < screenBounds.width / 10) {
                // we may add at the left
                final int newX = previewerBounds.x + prevAlwVis.width;
                viewerBounds.width -= newX - viewerBounds.x;
                viewerBounds.x = newX;

            }
            if (Math.abs((viewerBounds.x + screenBounds.width) - (previewerBounds.x + previewerBounds.width)) < screenBounds.width
                    / 10) {
                // we may use the bounds at the right
                viewerBounds.width = previewerBounds.x + previewerBounds.width - prevAlwVis.width - viewerBounds.x;
            }
        }
    }

    /**
     * Region for one booked study: the slot's screen is trimmed for the toolbar and for every
     * overlapping previewer, then the screen's viewer grid from screens gives the slot's cell by
     * column and row. screens must hold the slot's screen id. Example: 1920x1080 with a 2x2 grid,
     * slot column 1 row 0 gives (960, 0, 960, 540).
     */
    public static Rectangle getUsablePortionOfScreen(final DisplaySlot slot, final DisplayedStudy study,
            final Map<Integer, Screen> screens, final boolean takePreviewersIntoAccount,
            boolean takeSingleToolbarIntoAccount) {
        // Screen id -1 means the browser area, sized from the browser bounds.
        final Rectangle screenBounds = new Rectangle(ScreenUtilities.getScreenLeftCorner(slot.getScreenId()),
                getScreenSize(slot.getScreenId() == -1));
        final Rectangle viewerBounds = new Rectangle(new Point(screenBounds.x, screenBounds.y),
                new Dimension(screenBounds.width, screenBounds.height));

        if (SingleToolbarManager.getInstance().isSingleToolbarEnable() && takeSingleToolbarIntoAccount) {
            SingleToolbarArrangement.SingleToolbarPosition position = SingleToolbarManager.getInstance()
                    .getSingleToolbarArrangement().getSingleToolbarPositionForScreen(slot.getScreenId() - 1);
            int singleToolbarWidth = SingleToolbarManager.getInstance().getSingleToolbarWidth();
            if (position != null) {
                switch (position) {
                case LEFT:
                    viewerBounds.x += singleToolbarWidth;
                    viewerBounds.width -= singleToolbarWidth;
                    break;
                case RIGHT:
                    viewerBounds.width -= singleToolbarWidth;
                    break;
                default:
                    break;
                }
            }
            // viewerBounds are set considering the single toolbar.
        }

        final List<PreviewFrame> previewers;
        if (takePreviewersIntoAccount) {
            previewers = PreviewFramesManager.getInstance().getListOfDisplayedPreviewFrames();
        } else {
            previewers = new Vector<>();
        }
        for (final PreviewFrame pi : previewers) {
            if (screenBounds.intersects(pi.getBounds())) {
                adaptViewerBounds(viewerBounds, pi, screenBounds);
            }
        }
        // we got the base rectangle, we just modify it now

        viewerBounds.width /= screens.get(slot.getScreenId()).getViewerHorizontally();
        viewerBounds.height /= screens.get(slot.getScreenId()).getViewerVertically();
        viewerBounds.x += slot.getColumn() * viewerBounds.width;
        viewerBounds.y += slot.getRow() * viewerBounds.height;

        // With the slot mode fixed to stack, the counts stay 1 and the positions 0, so the
        // divisions below leave the slot cell unchanged and each study fills its whole slot.
        final DisplayOptimisationSlotMode slotMethod = DisplayOptimisationSlotMode.OPTIMIZE_SLOT_STACK; // for
        // now
        // don't
        // know
        // how
        // to
        // define
        // this
        int horizontalNumberOfViewers = 1;
        int verticalNumberOfViewers = 1;
        int horizontalPosition = 0;
        int verticalPosition = 0;
        int numberOfViewers = slot.getViewers().size();
        int viewerIndex = slot.getViewerIndex(study);
        switch (slotMethod) {
        case OPTIMIZE_SLOT_STACK:
            // nothing, the viewer occupies the whole slot
            break;
        case OPTIMIZE_SLOT_HORIZONTAL_SPLIT:
            horizontalNumberOfViewers = numberOfViewers;
            horizontalPosition = viewerIndex;
            break;
        case OPTIMIZE_SLOT_VERTICAL_SPLIT:
            verticalNumberOfViewers = numberOfViewers;
            verticalPosition = viewerIndex;
            break;
        case OPTIMIZE_SLOT_ARRAY_SPLIT:
            if (screenBounds.width > screenBounds.height) {
                horizontalNumberOfViewers = (int) Math.ceil(Math.sqrt(numberOfViewers));
                verticalNumberOfViewers = (int) Math.round(Math.sqrt(numberOfViewers));
            } else {
                horizontalNumberOfViewers = (int) Math.round(Math.sqrt(numberOfViewers));
                verticalNumberOfViewers = (int) Math.ceil(Math.sqrt(numberOfViewers));
            }
            horizontalPosition = viewerIndex % horizontalNumberOfViewers;
            verticalPosition = viewerIndex / verticalNumberOfViewers;
            break;
        }
        viewerBounds.width /= horizontalNumberOfViewers;
        viewerBounds.height /= verticalNumberOfViewers;
        viewerBounds.x += horizontalPosition * viewerBounds.width;
        viewerBounds.y += verticalPosition * viewerBounds.height;

        return viewerBounds;

    }

    /**
     * Browser width and height are read from elements 2 and 3 of the getBrowserBounds array.
     */
    private static Dimension getScreenSize(boolean browserScreen) {
        if (browserScreen) {
            int[] browserBounds = ScreenUtilitiesCommon.getBrowserBounds(true);
            return new Dimension(browserBounds[2], browserBounds[3]);
        } else {
            return ScreenUtilities.getOneScreenSize();
        }
    }

    /**
     * screenIndex is a 0-based index into the local graphics devices, unlike the 1-based screen
     * numbers elsewhere; -1 reports a missing device. The returned depth may be
     * DisplayMode.BIT_DEPTH_MULTI when the mode allows several depths.
     */
    public static int getDisplayColorDepth(int screenIndex) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        if (gs == null) {
            LOGGER.error("getDisplayColorDepth returned no result");
            return -1;
        }
        if (gs.length < (screenIndex + 1)) {
            LOGGER.error("getDisplayColorDepth returned " + gs.length + " screen " + "while requesting data for screen ["
                    + screenIndex + "]");
            return -1;
        }
        DisplayMode dm = gs[screenIndex].getDisplayMode();
        return dm.getBitDepth();
    }

    /**
     * Returns the first 1-based screen, in numeric order, whose full rectangle contains p, or -1
     * when none does; all screens are assumed to share getOneScreenSize.
     */
    public static int getScreenIndexFromPoint(Point p) {
        Dimension screenSize = ScreenUtilities.getOneScreenSize();
        for (int i = 1; i <= ScreenUtilities.getNumberOfScreen(); i++) {
            final Point leftCorner = ScreenUtilities.getScreenLeftCorner(i);
            if (new Rectangle(leftCorner, screenSize).contains(p)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Open the next viewers with HP
     *
     * @param previewer     the previewer that has been switched
     * @param scrollAllScreen if scroll all screen is enabled
     */
    public static void scrollOneTwoScreenLeftRight(final PreviewFrame previewer, boolean scrollAllScreen,
            boolean moveFromRightToLeft) {
        List<Integer> indexes;
        List<Integer> previewIconsIndexesOfAlreadyOpened = new ArrayList<>();
        final List<Viewer> viewersToClose = new ArrayList<>();
        // -1 tells the previewer to close viewers on all screens; otherwise it holds the edge
        // screen being emptied, the last when moving from right to left and the first otherwise. A
        // single screen always scrolls everything.
        int screenIndexOfViewersToClose = -1; // value -1 for all screens
        int nbScreens = ScreenUtilities.getNumberOfScreen();
        if (nbScreens == 1) {
            scrollAllScreen = true;
        }
        if (!scrollAllScreen) {
            screenIndexOfViewersToClose = moveFromRightToLeft ? nbScreens : 1;
        }
        List<Viewer> viewersToMove = new ArrayList<>();
        final List<Integer> previewerIndexesToOpen = new ArrayList<>();
        // Fills the close and move lists and the sorted already-opened indexes, and returns the
        // min and max icon indexes that bound the next range.
        Indexes indexesToOpen = calculateIndexesAndViewersToCloseAndToMove(viewersToClose, viewersToMove,
                previewIconsIndexesOfAlreadyOpened, previewer, scrollAllScreen, screenIndexOfViewersToClose,
                moveFromRightToLeft);
        if (moveFromRightToLeft) {
            indexes = moveScreenFromRightToLeft(scrollAllScreen, indexesToOpen, previewer,
                    previewIconsIndexesOfAlreadyOpened);
        } else {
            indexes = moveScreenFromLeftToRight(scrollAllScreen, indexesToOpen, previewer,
                    previewIconsIndexesOfAlreadyOpened);
        }

        for (Integer index : indexes) {
            previewerIndexesToOpen.add(index);
        }

        // Kept viewers shift one screen width: to the right when moving from right to left, which
        // empties the first screen, and to the left otherwise.
        if (!viewersToMove.isEmpty()) {
            moveViewersOfScreens(viewersToMove, moveFromRightToLeft ? 1 : -1);
        }

        previewer.openGivenPreviewIconsWithHP(previewerIndexesToOpen, screenIndexOfViewersToClose, viewersToClose);
    }

    /**
     * Computes the icon range before the current one. When not scrolling everything, it steps down
     * from the highest kept index to the first index not already open and takes one screen's worth
     * ending there. Example: kept indexes 4..7 with 4 viewers per screen give last 3 and first 0.
     */
    private static List<Integer> moveScreenFromRightToLeft(final boolean scrollAllScreen, final Indexes indexesToOpen,
            final PreviewFrame previewer, final List<Integer> previewIconsIndexesOfAlreadyOpened) {
        List<Integer> indexes;
        int lastIndexToOpen;
        int firstIndexToOpen;

        if (!scrollAllScreen) {
            lastIndexToOpen = indexesToOpen.getMaximum();
            // decrement lastIndexToOpen till match the available index
            outerloop: while (lastIndexToOpen > 0) {
                lastIndexToOpen--;
                boolean alreadyOpened = false;
                for (Integer aPreviewIconsIndexesOfAlreadyOpened : previewIconsIndexesOfAlreadyOpened) {
                    if (aPreviewIconsIndexesOfAlreadyOpened == lastIndexToOpen) {
                        alreadyOpened = true;
                    }
                }
                if (!alreadyOpened) {
                    break outerloop;
                }
            }
            firstIndexToOpen = Math.max(lastIndexToOpen + 1 - previewer.getDispositionPanel().getNumberOfViewersForScreen(1),
                    0);
        } else {
            // Scrolling everything: the block ends just before the lowest open index and holds as
            // many indexes as there are viewers. Example: lowest 8 with 4 viewers gives 4..7;
            // lowest 2 gives -2..1, shifted to 0..3.
            lastIndexToOpen = indexesToOpen.getMinimum() - 1;
            firstIndexToOpen = lastIndexToOpen - previewer.getDispositionPanel().getNbViewers() + 1;

            if (firstIndexToOpen <= 0) { // equal 0 is OK because it is included in the range
                lastIndexToOpen -= firstIndexToOpen;
                firstIndexToOpen = 0;
            }
            List<Integer> displayedPreviewIconsIndexes = previewer.getDisplayedPreviewIconsIndexes();
            Integer lowestDisplayedIndex = displayedPreviewIconsIndexes.get(0);
            Integer highestDisplayedIndex = displayedPreviewIconsIndexes.get(displayedPreviewIconsIndexes.size() - 1);
            // The block is then pushed up to start at the lowest icon the previewer shows, keeping
            // its length; if it starts past the highest shown icon, it restarts at the lowest
            // shown one with one viewer count of indexes.
            if (firstIndexToOpen < lowestDisplayedIndex) {
                lastIndexToOpen += lowestDisplayedIndex - firstIndexToOpen;
                firstIndexToOpen = lowestDisplayedIndex;
            }

            if (firstIndexToOpen > highestDisplayedIndex) {
                firstIndexToOpen = lowestDisplayedIndex;
                lastIndexToOpen = previewer.getDispositionPanel().getNbViewers() - 1;
            }
        }
        indexes = generateDisplayedIndexesListFromBorderValues(previewer, firstIndexToOpen, lastIndexToOpen, false);
        return indexes;
    }

    /**
     * Mirror of the right-to-left case for the range after the current one. When not scrolling
     * everything, it steps up from the lowest kept index to the first index not open, stopping at
     * the last icon, and takes one screen's worth capped at the icon count. Example: kept 0..3, 4
     * per screen, 10 icons give 4..7.
     */
    private static List<Integer> moveScreenFromLeftToRight(final boolean scrollAllScreen, final Indexes indexesToOpen,
            final PreviewFrame previewer, final List<Integer> previewIconsIndexesOfAlreadyOpened) {
        int firstIndexToOpen;
        int lastIndexToOpen;
        List<Integer> indexes;
        if (!scrollAllScreen) {
            firstIndexToOpen = indexesToOpen.getMinimum();
            // increment firstIndexToOpen till it matches an index not already opened
            outerloop: while (firstIndexToOpen < previewer.getNbPreviewIcons() - 1) {
                firstIndexToOpen++;
                boolean alreadyOpened = false;
                for (Integer aPreviewIconsIndexesOfAlreadyOpened : previewIconsIndexesOfAlreadyOpened) {
                    if (aPreviewIconsIndexesOfAlreadyOpened == firstIndexToOpen) {
                        alreadyOpened = true;
                    }
                }
                if (!alreadyOpened) {
                    break outerloop;
                }
            }
            lastIndexToOpen = Math.min(firstIndexToOpen + previewer.getDispositionPanel().getNumberOfViewersForScreen(1) - 1,
                    previewer.getNbPreviewIcons() - 1);
        } else {
            // Scrolling everything: the block starts right after the highest open index; if it
            // runs past the last icon it is shifted down keeping its length. Example: highest 7, 4
            // viewers, 10 icons gives 8..11, shifted to 6..9.
            firstIndexToOpen = indexesToOpen.getMaximum() + 1;
            lastIndexToOpen = firstIndexToOpen + previewer.getDispositionPanel().getNbViewers() - 1;

            if (lastIndexToOpen >= previewer.getNbPreviewIcons()) { // equal not considered because the index is
                // included in the range
                firstIndexToOpen -= lastIndexToOpen + 1 - previewer.getNbPreviewIcons();
                lastIndexToOpen = previewer.getNbPreviewIcons() - 1;
            }
            List<Integer> displayedPreviewIconsIndexes = previewer.getDisplayedPreviewIconsIndexes();
            Integer highestDisplayedIndex = displayedPreviewIconsIndexes.get(displayedPreviewIconsIndexes.size() - 1);

            // It is also shifted down, keeping its length, so it ends at the highest icon the
            // previewer shows.
            if (lastIndexToOpen > highestDisplayedIndex) {
                firstIndexToOpen -= lastIndexToOpen - highestDisplayedIndex;
                lastIndexToOpen = highestDisplayedIndex;
            }
        }
        indexes = generateDisplayedIndexesListFromBorderValues(previewer, firstIndexToOpen, lastIndexToOpen, true);
        return indexes;
    }

    /**
     * Turns an inclusive index range into icons the previewer shows. Each index not shown is
     * dropped and replaced by the next shown index beyond the range border in the scroll
     * direction; the border keeps advancing, so later replacements continue outward. Example
     * upwards: range 4..7 with 5 hidden and 8 shown yields 4, 6, 7, 8.
     */
    private static List<Integer> generateDisplayedIndexesListFromBorderValues(final PreviewFrame previewer,
            int firstIndexToOpen, int lastIndexToOpen, final boolean upwards) {
        List<Integer> results = IntStream.rangeClosed(firstIndexToOpen, lastIndexToOpen).boxed()
                .collect(Collectors.toList());
        List<Integer> displayedPreviewIconsIndexes = previewer.getDisplayedPreviewIconsIndexes();
        Integer borderSelectedIndex = upwards ? results.get(results.size() - 1) : results.get(0);
        Integer extremeDisplayedIndex = upwards
                ? displayedPreviewIconsIndexes.get(displayedPreviewIconsIndexes.size() - 1)
                : displayedPreviewIconsIndexes.get(0);
        List<Integer> toBeDeletedIndexes = new ArrayList<>();
        boolean isExtremity = false;
        // ListIterator.add inserts after the current element and the iterator does not return it,
        // so inserted indexes are never checked again in this loop.
        for (ListIterator<Integer> i = results.listIterator(); i.hasNext();) {
            Integer index = i.next();
            if (!displayedPreviewIconsIndexes.contains(index)) {
                while (true) {
                    borderSelectedIndex = upwards ? ++borderSelectedIndex : --borderSelectedIndex;
                    // Going past the extreme shown index means no replacement exists; the gap is
                    // filled after the loop.
                    if (upwards && borderSelectedIndex > extremeDisplayedIndex
                            || !upwards && borderSelectedIndex < extremeDisplayedIndex) {
                        isExtremity = true;
                        break;
                    } else if (displayedPreviewIconsIndexes.contains(borderSelectedIndex)) {
                        i.add(borderSelectedIndex);
                        break;
                    }
                }
                toBeDeletedIndexes.add(index);
            }
        }
        // indexes that are not displayed in the previewer are removed
        results = ListUtils.subtract(results, toBeDeletedIndexes);
        // At the extremity, shown indexes not yet chosen are taken from the far end, the highest
        // when going up and the lowest when going down, one per dropped index; the sorted list is
        // then cut to the viewer count from that same end.
        if (isExtremity) {
            // if new index out of bound are produced, they must be discarded
            int nbrViewer = previewer.getDispositionPanel().getNbViewers();
            // get the displayed viewers that have not been selected
            // they are used then to build the custom listDispositionIndex through which load the previewer
            displayedPreviewIconsIndexes = ListUtils.subtract(displayedPreviewIconsIndexes, results);
            if (upwards) {
                // the number of elements to be added at the end of results is toBeDeleteIndexes.size()
                results.addAll(displayedPreviewIconsIndexes.subList(
                        displayedPreviewIconsIndexes.size() - toBeDeletedIndexes.size(),
                        displayedPreviewIconsIndexes.size()));
                Collections.sort(results);
                results = results.subList(results.size() - nbrViewer, results.size());
            } else {
                // toBeDeleteIndexes.size() elements need to be added at pos 0
                results.addAll(displayedPreviewIconsIndexes.subList(0, toBeDeletedIndexes.size()));
                Collections.sort(results);
                results = results.subList(0, nbrViewer);
            }
        }
        return results;
    }

    /**
     * Walks every open viewer once. Viewers on the screen being emptied, or all viewers when the
     * index is -1, go to viewersToClose; the rest go to viewersToMove, and their non-negative icon
     * indexes are inserted in sorted order into previewIconsIndexesOfAlreadyOpened. Min and max
     * track every viewer when scrolling everything, otherwise only kept ones; with none counted
     * they stay MAX_VALUE and -1.
     */
    private static Indexes calculateIndexesAndViewersToCloseAndToMove(List<Viewer> viewersToClose,
            List<Viewer> viewersToMove, List<Integer> previewIconsIndexesOfAlreadyOpened, PreviewFrame previewer,
            boolean scrollAllScreen, int screenIndexOfViewersToClose, boolean moveFromRightToLeft) {
        int minIndex;
        int maxIndex;
        maxIndex = -1;
        minIndex = Integer.MAX_VALUE;
        for (final Viewer viewer : ViewerManager.getViewerList()) {
            int indexOfViewerInPreviewer = previewer.getViewerIndexInThisPreviewer(viewer, moveFromRightToLeft);
            if (scrollAllScreen) {
                if (indexOfViewerInPreviewer > maxIndex) {
                    maxIndex = indexOfViewerInPreviewer;
                }
                if (indexOfViewerInPreviewer < minIndex) {
                    minIndex = indexOfViewerInPreviewer;
                }
            }

            // The viewer's screen is found from its cell in the previewer's per-screen grid.
            final RelativeViewerBounds viewerBounds = getRelativeViewerBoundsOfThisViewer(viewer,
                    previewer.getDispositionPanel().getNumberOfHorizAndVertViewerPerScreen());
            if ((screenIndexOfViewersToClose == -1)
                    || (viewerBounds.getScreenIndex() == screenIndexOfViewersToClose)) {
                viewersToClose.add(viewer); // add to close
            } else {
                // viewers on the other screens are kept and moved by one screen;
                // their indexes are recorded as already opened
                if (indexOfViewerInPreviewer >= 0) {
                    VectorUtilities.addInSortedVector(previewIconsIndexesOfAlreadyOpened, indexOfViewerInPreviewer,
                            new VectorUtilities.IntegerComparator());
                }
                if (indexOfViewerInPreviewer > maxIndex) {
                    maxIndex = indexOfViewerInPreviewer;
                }
                if (indexOfViewerInPreviewer < minIndex) {
                    minIndex = indexOfViewerInPreviewer;
                }
                viewersToMove.add(viewer);
            }
        }
        return new Indexes(minIndex, maxIndex);
    }

    /**
     * Open the first or last viewers of the screen with HP.
     *
     * @param previewer the previewer that has been selected
     * @param left      if true the viewers are placed at the left (start of the dsplay) otherwise they are placed at the
     *                  right (end of the display).
     */
    public static void scrollToExtremityLeftRight(final PreviewFrame previewer, final boolean left) {

        // Every open viewer is closed, since the whole display is replaced.
        final List<Viewer> viewersList = ViewerManager.getViewerList();
        final List<Viewer> viewersToClose = new ArrayList<>();
        for (final Viewer viewer : viewersList) {
            viewersToClose.add(viewer);
        }

        final List<Integer> previewerIndexesToOpen;
        final List<Integer> displayedPreviewIconsIndexes = previewer.getDisplayedPreviewIconsIndexes();
        if (left) {
            Integer lowestDisplayedIndex = displayedPreviewIconsIndexes.get(0);
            int firstIndexToOpen = 0;
            // This end is inclusive, so the block holds as many indexes as the viewer count before
            // the shift.
            int lastIndexToOpen = previewer.getDispositionPanel().getNbViewers() - 1;
            // The block is capped at the last icon, then moved to begin at the lowest shown icon;
            // as it started at 0, lowestDisplayedIndex is added to both ends.
            if (lastIndexToOpen >= previewer.getNbPreviewIcons()) {
                lastIndexToOpen = previewer.getNbPreviewIcons() - 1;
            }

            if (firstIndexToOpen < lowestDisplayedIndex) {
                lastIndexToOpen += lowestDisplayedIndex;
                firstIndexToOpen = lowestDisplayedIndex;
            }
            previewerIndexesToOpen = generateDisplayedIndexesListFromBorderValues(previewer, firstIndexToOpen,
                    lastIndexToOpen, false);
        } else {
            Integer highestDisplayedIndex = displayedPreviewIconsIndexes.get(displayedPreviewIconsIndexes.size() - 1);
            // The end block finishes at the last icon, starts no lower than 0, and is then shifted
            // down so it finishes at the highest shown icon.
            int lastIndexToOpen = previewer.getNbPreviewIcons() - 1;
            int firstIndexToOpen = lastIndexToOpen - previewer.getDispositionPanel().getNbViewers() + 1;

            if (firstIndexToOpen < 0) {
                firstIndexToOpen = 0;
            }
            if (lastIndexToOpen > highestDisplayedIndex) {
                firstIndexToOpen -= lastIndexToOpen - highestDisplayedIndex;
                lastIndexToOpen = highestDisplayedIndex;
            }
            previewerIndexesToOpen = generateDisplayedIndexesListFromBorderValues(previewer, firstIndexToOpen,
                    lastIndexToOpen, true);
        }
        // -1 makes the previewer close viewers on all screens.
        previewer.openGivenPreviewIconsWithHP(previewerIndexesToOpen, -1, viewersToClose);
    }

    /**
     * Shifts each viewer horizontally by stepToMove screen widths, positive to the right, keeping
     * y and size. Example: width 1920, step 1 moves x from 100 to 2020.
     */
    private static void moveViewersOfScreens(final List<Viewer> viewersToMove, final int stepToMove) {
        if (stepToMove == 0) {
            return;
        }
        final Dimension oneScreenSize = ScreenUtilities.getOneScreenSize();
        for (final Viewer v : viewersToMove) {
            final Rectangle bounds = v.getBounds();
            final Point newLocation = new Point(bounds.x + stepToMove * oneScreenSize.width, bounds.y);
            v.setBounds(new Rectangle(newLocation, bounds.getSize()));
        }
    }

    /**
     * Move viewer (oriented if needed) manages the slices. the viewers are positioned in the top left corner of
     * each screen.
     *
     * <p>
     * This can be useful in MAMMO for instance
     * </p>
     *
     * @param studies
     * @param hp
     * @return true if every study is single slice and the viewers have been placed, false otherwise
     */
    public static boolean optimizeViewerBoundsForSingleImage(final List<DisplayedStudy> studies,
            final HangingProtocolData hp) {
        if ((studies.size() == 1) || (studies.size() > ScreenUtilities.getNumberOfScreen())) {
            // if only one, no issue,
            // if more viewers than screen, then we have to fill and must not reuse the screens
            return false;
        }

        // loop to check that every image is single slice. if so we return true and we handle otherwise we return
        // false
        int i = 0;
        // A study blocks the shortcut only when both the parameter's displayable slice count and
        // the study's slice count exceed one.
        for (final DisplayedStudy study : studies) {
            if (study.getImageWindowParam().getNumberOfDisplayableSlices(study) > 1
                    && study.getDicomStudy().getNbSlices() > 1) {
                return false;
            }
        }
        // all single slice we must update the display
        while (i < studies.size()) {
            // Study i goes to screen number i+1, used as is without the display mapping, and fills
            // that screen's usable region.
            ImageWindowParam param = studies.get(i).getImageWindowParam();

            // we force the flag useAllscreens to false as we know that there are as many screen as viewers
            param.setUseAllScreens(false);
            // we can only count on screenSize to calculate the viewer size
            final Rectangle screen = getUsablePortionOfScreen(i + 1, true, ScreenPortionType.ALL);
            // the viewer fills the usable portion of the screen
            param.setWindowDimension(screen.getSize());
            // we set the top at the top of the screen
            param.setOffSetWindow(screen.getLocation());
            // finally we use both window dimension and absolute coordinates
            param.setMaximalSpaceUse(false);
            param.setUseWindowDimension(true);
            param.setAbsoluteCoordinatesXY(true);
            // if needed we setMirror
            param.setMirrorFlip(hp != null && hp.isMirrorFlip(param));
            // we continue to the next image
            i++;
        }
        return true;
    }

    /**
     * Get the getAutoArrangeProperty.
     * @return the getAutoArrangeProperty
     */
    public static boolean getAutoArrangeProperty() {
        if (Capabilities.isMammo()) { // no, cannot approve auto arrange for mammo
            return false;
        }
        // Otherwise the application's boolean property "autoArrange" decides, false when it is not
        // set.
        return thisLorratecApplication.getBooleanProperty("autoArrange", false);
    }

    /**
     * Check if can use continuous viewers.
     * @return true if can use, false otherwise
     */
    public static boolean canUseContinuousViewers() {
        // not while the history comparison (OCC) is active
        return !HistoryComparisonManager.getInstance().isHistoryComparisonActivated();
    }

}
