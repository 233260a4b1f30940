/*
 * Runs a background history lookup for a study viewer and launches comparisons from its result.
 * When decompression of the viewer's document finishes, a worker thread asks
 * SilentCheckForHistoryManager to count comparable prior studies per level. The action becomes
 * enabled once the manager reports history available. Triggering it compares against the first
 * level that has a study, while the popup lists one item per level summary. Both listeners are
 * registered through weak wrappers, so fields hold strong references to keep them reachable while
 * the action lives.
 */
package lorratec.om.image.action.study;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.entity.tmr.IDMManagerProvider;
import lorratec.entity.tmr.tmr;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceService;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.SilentCheckForHistory;
import lorratec.om.image.SilentCheckForHistoryManager;
import lorratec.om.image.action.slice.impl.CompareWithHistoryAction;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.oneclickcompare.HistoryComparisonManager;
import lorratec.util.DebugTools;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.event.DecompressionFinishedEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

/**
 * The SilentCompareWithHistoryAction is bound to a series and provides the result
 * of comparison with exam most easily comparable with the series.
 *
 */

public class SilentCompareWithHistoryAction extends DicomStudyViewerAction {

    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Kept in a field because the producer receives only a weak wrapper; without this reference
     * the listener could be collected and the search would never start.
     */
    private DecompressionFinishedEventProducer.DecompressionFinishedListener decompressionFinishedListener;

    //Strong reference to the history availability listener, which is only registered through a weak listener
    private IEventListener historyAvailabilityListener;


    public SilentCompareWithHistoryAction(DicomStudyViewer iw) {
        super(iw, "SilentCompareWithHistory", Language.translate("Result of the comparison with history"));
        // The listener is created only when the viewer has a study and the action is valid, so
        // invalid configurations never start background searches.
        if (iw.getDicomStudy() != null && isValid()) {
            decompressionFinishedListener = new DecompressionFinishedEventProducer.DecompressionFinishedListener(iw.getDicomStudy().getDmRef()) {
                @Override
                public void onDecompressionFinished(DocMM doc) {
                    // runs in a thread to avoid blocking the interface
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE).info("SilentCompareWithHistoryAction.onDecompressionFinished: doc = {} - thread dump: {}",
                                        (doc!=null?doc.getId():"null"), StringUtilities.getInlineStackTrace());

                                // A search needs a study, plus either a non-local study or a
                                // connected DM manager, plus a document name without FUSION; a
                                // local study with the manager disconnected gets no search.
                                boolean notOnlyLocal = ((iw.getDicomStudy() != null)
                                        && (!iw.getDicomStudy().isLocal()
                                        || ((IDMManagerProvider) ViewerManager.getReferenceBrowser()).getDMManager().isCurrentlyConnected())
                                        && (doc.getName() == null || !doc.getName().contains("FUSION")));

                                // In mammography, a viewer shown by an active historic hanging
                                // protocol whose joined documents span more than one study is
                                // treated as a history view, and no search is started for it.
                                boolean viewerIsForMammoHistory = false;
                                if (Capabilities.isMammo()) {
                                    HangingProtocolSequenceService hangingProtocolSequenceService = HangingProtocolSequenceService.getInstance();
                                    viewerIsForMammoHistory = hangingProtocolSequenceService.isActive() && hangingProtocolSequenceService.getCurrentHp().isHistoric()
                                            && containsDifferentStudies(doc);
                                }

                                if (notOnlyLocal && !viewerIsForMammoHistory) {
                                    // The search receives a new DocMM filled by copyFrom from the
                                    // study's reference rather than the reference itself.
                                    DocMM docmm = new DocMM();
                                    docmm.copyFrom(iw.getDicomStudy().getDmRef());

                                    // The tracer tags this search's log lines with its trigger and
                                    // the current time.
                                    String logTracer = "Decompression ( " + DebugTools.getTimeStamp(System.currentTimeMillis()) + " )";

                                    LOGGER.info("History search for doc [ {} ] with action [ {} ]", docmm.getAllElementIDs(), logTracer);

                                    //This will check whether there is history available
                                    //If yes, the result is stored in the instance of SilentCheckForHistoryManager
                                    SilentCheckForHistoryManager.getInstance()
                                            .getNumberOfStudiesForEachLevel(iw, docmm
                                                    , logTracer);
                                    // Re-evaluating the enabled state after the search lets the
                                    // action reflect the result the manager has just stored.
                                    reevaluateEnabledAction();
                                }
                            } catch (Exception e) {
                                // Any failure is logged and absorbed, so the worker thread simply
                                // ends.
                                LOGGER.error("Trying to get the history for " + this, e);
                            }
                        }
                    }, "onDecompFinished thread for History").start();
                }
            };
            // Only a weak wrapper is registered; the field set above keeps the listener alive.
            DecompressionFinishedEventProducer.getInstance().addEventListener(new WeakEventListener(decompressionFinishedListener));

        }
    }

    /**
     * Returns true only when the document's first element is a study with at least two joined
     * documents and some joined document's StudyIdentifier differs from the first one's. For
     * example, studies A, A, B give true; A, A give false; a single document gives false.
     */
    static boolean containsDifferentStudies(DocMM doc) {
        boolean result = false;
        if (doc.getFirstElement() != null && doc.getFirstElement() instanceof dicomStudy) {
            dicomStudy study = (dicomStudy) doc.getFirstElement();
            List<DocMM> joinedDocuments = study.getJoinedDocuments();
            if (joinedDocuments != null && joinedDocuments.size() > 1) {
                ElMM.StudyIdentifier firstStudyID = new ElMM.StudyIdentifier(joinedDocuments.get(0));
                result = joinedDocuments.stream().anyMatch(currentDoc -> !new ElMM.StudyIdentifier(currentDoc).equals(firstStudyID));
            }
        }
        return result;
    }

    @Override
    public boolean isToolbarable() {
        return false;
    }

    /**
     * Static check that combines the isValid conditions with the document tests used by the
     * decompression listener: the document is non-local or the manager is connected, and its name
     * does not contain FUSION.
     */
    public static boolean isActionValid(DocMM docMM) {
        return tmr.isTmrHE()
                && thisLorratecApplication.getBooleanProperty("autoSearchForHistory", false)
                && ((!docMM.isLocal())
                || ((IDMManagerProvider) ViewerManager.getReferenceBrowser()).getDMManager()
                .isCurrentlyConnected())
                && (docMM.getName() == null || !docMM.getName().contains("FUSION"));
    }

    @Override
    public boolean isValid() {
        // Requires tmr.isTmrHE and the autoSearchForHistory property, which defaults to false when
        // unset.
        return tmr.isTmrHE() && thisLorratecApplication.getBooleanProperty("autoSearchForHistory", false);
    }

    @Override
    public boolean isActionEnabled() {
        // While a history comparison is active, the action is disabled whatever the availability.
        if(HistoryComparisonManager.getInstance().isHistoryComparisonActivated()) {
            return false;
        } else if (getDicomStudyViewer() != null && getDicomStudyViewer().getDicomStudy() != null &&
                getDicomStudyViewer().getDicomStudy().getDmRef() !=null) {
            SilentCheckForHistoryManager.HistoryAvailability historyAvailability = SilentCheckForHistoryManager.getInstance().isThereHistoryAvailable(getDicomStudyViewer().getDicomStudy().getDmRef());
            if(historyAvailability== SilentCheckForHistoryManager.HistoryAvailability.NO_INFO_YET) {
                // With no information yet, a listener is registered at most once per action,
                // thanks to the null check. It re-evaluates the enabled state when the manager
                // announces availability for this study; the action stays disabled meanwhile.
                if(historyAvailabilityListener==null) {
                    // The descriptor is captured now so incoming events can be matched by string
                    // equality alone.
                    final String thisStudyDescriptor = SilentCheckForHistory.extractExamDescriptorFromDoc(getDicomStudyViewer().getDicomStudy().getDmRef());
                    historyAvailabilityListener=new IEventListener() {
                        @Override
                        public void eventReceived(Event event) {
                            if(event instanceof SilentCheckForHistoryManager.HistoryAvailabilityEvent
                                    && ((SilentCheckForHistoryManager.HistoryAvailabilityEvent)event).getDescriptor().equals(thisStudyDescriptor)) {
                                reevaluateEnabledAction();
                            }
                        }
                    };
                    SilentCheckForHistoryManager.getInstance().getEventProducer().addEventListener(new WeakEventListener(historyAvailabilityListener));
                }
            } else if(historyAvailability== SilentCheckForHistoryManager.HistoryAvailability.HISTORY_AVAILABLE) {
                return true;
            }
        }
        // Reached for a missing viewer, study or reference, for NO_INFO_YET, and for any
        // availability other than HISTORY_AVAILABLE.
        return false;
    }

    /**
     * Normal action activation
     * Launch the best comparison possible
     * @param e
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        DicomStudyViewer viewer = getDicomStudyViewer();

        if(viewer!=null && viewer.getDicomStudy()!=null && viewer.getDicomStudy().getDmRef()!=null) {
            String logTracer = "History availability ( " + DebugTools.getTimeStamp(System.currentTimeMillis()) + " )";

            LOGGER.info("History search for doc [ {} ] with action [ {} ]", viewer.getDicomStudy().getDmRef().getAllElementIDs(), logTracer);

            // The manager returns one study count per history level, starting at index 0.
            int[] numbers = SilentCheckForHistoryManager.getInstance().getNumberOfStudiesForEachLevel(viewer,
                                                                                                      viewer.getDicomStudy().getDmRef(),
                                                                                                      logTracer);
            // A null or empty result means nothing to compare, so the action stops.
            if (numbers == null || numbers.length == 0) {
                return;
            }
            // Picks the lowest level with a positive count; counts [0, 3, 1] give level 1. If
            // every count is zero, -1 is kept and still passed to compare.
            int firstNonNullLevel = -1;
            for (int i = 0; i < numbers.length; i++) {
                if (numbers[i] > 0) {
                    firstNonNullLevel = i;
                    break;
                }
            }

            // The comparison itself is delegated to the viewer's CompareWithHistory action, and is
            // skipped when that action is absent.
            CompareWithHistoryAction action = (CompareWithHistoryAction) viewer.getActions().getAction("CompareWithHistory");
            if (action != null) {
                action.compare(firstNonNullLevel, firstNonNullLevel);
            }
        }
    }

    /**
     * Pop up menu activation
     * Shows one entry per history level
     * @param component
     * @param x
     * @param y
     */
    public void popupActionTriggered(Component component, int x, int y) {
        DicomStudyViewer viewer = getDicomStudyViewer();
        if(viewer!=null && viewer.getDicomStudy()!=null && viewer.getDicomStudy().getDmRef()!=null) {

            JPopupMenu menu = new JPopupMenu();

            // One summary string per level; null means the manager has nothing to show, and no
            // menu appears.
            String[] elements = SilentCheckForHistoryManager.getInstance().getSummaryForEachLevel(viewer.getDicomStudy().getDmRef());

            if (elements == null) return;

            // Width becomes the widest label and height the sum of label heights; together they
            // position the menu above and to the left of the click point.
            int width = 0;
            int height = 0;
            for (int i = 0; i < elements.length; i++) {
                Dimension dim = addSubMenu(menu, elements[i], i);
                width = Math.max(width, dim.width);
                height += dim.height;
            }
            // The menu is shown only when at least one item was added, that is, when the summary
            // array was non-empty.
            if (menu.getComponentCount() > 0) {
                // For a click at (500, 400) with a widest label of 120 and a total height of 60,
                // the menu opens at (340, 340), including the extra 40-pixel left margin.
                menu.show(component, x - width - 40, y - height);
            }

        }
    }

    /**
     * Adds one item for a level and returns its estimated text size. Choosing the item compares at
     * that level with 0 as the second argument, unlike actionPerformed, which passes the same
     * level twice.
     */
    private Dimension addSubMenu(JPopupMenu menu, String description, final int level) {
        JMenuItem menuItem = new JMenuItem(description);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                CompareWithHistoryAction action = (CompareWithHistoryAction) getDicomStudyViewer().getActions().getAction("CompareWithHistory");
                action.compare(level, 0);
            }
        });
        FontMetrics fm = menuItem.getFontMetrics(menuItem.getFont());
        // The size is estimated from font metrics, width from the text and height as font height
        // plus ascent minus descent, not from the item's preferred size.
        Dimension dim = new Dimension(fm.stringWidth(description), fm.getHeight() + fm.getAscent() - fm.getDescent());
        menu.add(menuItem);
        return dim;
    }
}
