/*
 * Builds a Swing panel of preview icons, one per document, grouped into study buttons, and turns
 * clicks on those icons into opening or closing viewers. The constructor and updatePreviewPanel
 * run the same chain: sortReceivedDocMM groups documents by study and registers one pattern per
 * study in the frame's study map, buildPreviewPanel sets the layout axis and menu checkboxes, then
 * constructAndDisplayIcons assigns colors or numbers to those patterns and creates the icons. The
 * owning PreviewFrame is shared state throughout: it supplies orientation, the text flag, the
 * mouse listener and disposition slots, and holds the study map filled here. Filtering and
 * reframeDrawableArea then adjust visibility and preferred size once icons exist.
 */
package lorratec.om.image.previewer;

import com.lorratec.core.collection.CollectionsUtils;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.DefaultFont;
import lorratec.awt.PreviewDisposition;
import lorratec.awt.ViewerManager;
import lorratec.db.AcquisitiondateKeyExtractor;
import lorratec.db.DescriptionKeyExtractor;
import lorratec.db.DocMM;
import lorratec.db.DocMMHelper;
import lorratec.db.ElMM;
import lorratec.db.ExamTypeKeyExtractor;
import lorratec.db.ModalityKeyExtractor;
import lorratec.db.Patient;
import lorratec.db.StudyDescriptionKeyExtractor;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BrowserExam;
import lorratec.entity.tmr.BrowserPatient;
import lorratec.entity.tmr.BrowserPatientList;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.LoadCodedCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MailboxDisplayer;
import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.DisplayOptimizer;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.RelativeViewerBounds;
import lorratec.om.image.previewer.enums.PreviewAction;
import lorratec.om.image.previewer.enums.ShapePattern;
import lorratec.util.CalendarUtilities;
import lorratec.util.DateUtilities;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.IPropertyObject;
import lorratec.util.properties.PropertiesObjects;

/**
 * In vertical orientation icons sit in one grid panel per study group under a label; in horizontal
 * orientation they are added directly to this panel in a single row.
 */
public class PreviewPanel extends JPanel {

    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Property holding the template of a study button description.<br>
     * The template can use the keys modalities, date, examType, studyDescription and description.<br>
     */
    private final static String HISTORY_TEMPLATE_PROPERTY_NAME = "previewer.history.template";
    /**
     * Fallback template used by getButtonDescription when the property is unset; it renders the
     * formatted oldest date, a space, then the space-joined modalities.
     */
    private final static String HISTORY_TEMPLATE_DEFAULT_VALUE = "{$date$} {$modalities$}";

    /**
     * Upper bound of the threshold above which a number is used to identify patients/studies instead of stickers<br>
     */
    private final static int NO_MORE_STICKERS_MAX = 28;
    /**
     * The property name of the threshold for replacing the stickers by numbers<br>
     * inferior to {@link PreviewPanel#NO_MORE_STICKERS_MAX}<br>
     */
    private final static String PREVIEWER_NUMBERS_INSTEAD_OF_STICKERS_THRESHOLD_PROPERTY = "previewer.useNumbersInsteadOfStickers.threshold";

    /**
     * Clamped in the constructor to at most NO_MORE_STICKERS_MAX, e.g. a property of 40 becomes
     * 28; with more studies than this value, assignColorsToPatientsStudies gives numbered patterns
     * instead of color and shape stickers.
     */
    private int numbersInsteadOfStickersThreshold;
    /**
     * Cap on each icon's font size, applied even when the default font is larger.
     */
    private final static int MAX_PREVIEW_ICON_FONT_SIZE = 14;

    /**
     * Shapes repeat every 4 entries and the colors below every 7; since 4 and 7 share no factor,
     * indexes 0 to 27 give 28 distinct color and shape pairs, matching both list lengths.
     */
    private final static List<ShapePattern> SHAPES_FOR_PATIENTS_STUDIES = Arrays.asList(new ShapePattern[] {
            ShapePattern.OVAL, ShapePattern.RECT, ShapePattern.TRIANGLE, ShapePattern.CROSS, ShapePattern.OVAL, ShapePattern.RECT, ShapePattern.TRIANGLE, ShapePattern.CROSS, ShapePattern.OVAL, ShapePattern.RECT, ShapePattern.TRIANGLE, ShapePattern.CROSS, ShapePattern.OVAL, ShapePattern.RECT, ShapePattern.TRIANGLE, ShapePattern.CROSS, ShapePattern.OVAL, ShapePattern.RECT, ShapePattern.TRIANGLE, ShapePattern.CROSS, ShapePattern.OVAL, ShapePattern.RECT, ShapePattern.TRIANGLE, ShapePattern.CROSS, ShapePattern.OVAL, ShapePattern.RECT, ShapePattern.TRIANGLE, ShapePattern.CROSS });
    /**
     * Indexed in step with SHAPES_FOR_PATIENTS_STUDIES through the same colorIndex; both lists
     * hold 28 entries.
     */
    private final static List<Color> COLORS_FOR_PATIENTS_STUDIES = Arrays.asList(new Color[] {
            Color.red, Color.yellow, Color.white, Color.blue, Color.pink, Color.green, Color.orange, Color.red, Color.yellow, Color.white, Color.blue, Color.pink, Color.green, Color.orange, Color.red, Color.yellow, Color.white, Color.blue, Color.pink, Color.green, Color.orange, Color.red, Color.yellow, Color.white, Color.blue, Color.pink, Color.green, Color.orange });

    /**
     * Width available for icons, used to derive nbCol; in horizontal orientation
     * constructAndDisplayIcons overwrites it with the summed icon extent.
     */
    public int drawableAreaWidth = 300;
    private DMManager dmManager = null;
    private MailboxDisplayer mailboxDisplayer = null;

    private String titlePatient = null;
    private String titleStudy = null;

    /**
     * Grid column count in vertical orientation, recomputed by constructAndDisplayIcons and
     * reframeDrawableArea and also read by setSize to size icons.
     */
    private int nbCol = 1;
    /**
     * Holds the caller's list reference, so removeDocMM removes entries from that same list.
     */
    private List<DocMM> originalDocuments = null;
    private List<PreviewIcon> previewIcons = new Vector<PreviewIcon>();
    /**
     * A list of filters of studies, which will be used to display only the requested previews when calling
     * {@link PreviewPanel#filterPreviewIcons()}
     */
    private List<String> previewIconFilters = new Vector<>();
    /**
     * Set from the icon height by buildPreviewPanel; constructAndDisplayIcons divides by it, so
     * buildPreviewPanel must run first.
     */
    private int pictureHeight = -1;
    private int spaceBetweenIcons = 0;
    /**
     * Height taken by group labels and their spacing in vertical orientation, added to the icon
     * rows when computing the preferred height.
     */
    private int drawableAreaBasicHeight = 0;
    /**
     * Patient and exam tree built from the documents; getAllPatients and getAllExams read it to
     * set titles and to tell icons whether several patients or studies are shown.
     */
    private BrowserPatientList browserPatientList = new BrowserPatientList();
    /**
     * The real number of previews showed, used according to filtered previews
     */
    private int nbPreviewIconsShowed = -1;
    /**
     * Kept so updatePreviewPanel can rebuild with the icon height given to the constructor.
     */
    private int iconHeight;
    private boolean pictureOn = true;
    /**
     * Parallel to groupedDescription: entry i holds the documents of the study button whose label
     * is groupedDescription entry i.
     */
    private List<List<DocMM>> groupedDocMM = new Vector<List<DocMM>>();
    private List<String> groupedDescription = new Vector<String>();
    /**
     * One grid panel per non-empty group, filled only in vertical orientation; reframeDrawableArea
     * relays out these panels.
     */
    private List<JPanel> myJPanels = new Vector<JPanel>();

    /**
     * Owning frame; supplies orientation, the text flag, the mouse listener, the disposition panel
     * and the study map that this panel fills.
     */
    private PreviewFrame previewFrame;

    //--------------------------------CONSTRUCTOR---------------------------------------------//
    public PreviewPanel(PreviewFrame previewFrame, List<DocMM> myDocMM, DMManager dmmm, MailboxDisplayer mdd, int expectedWidth, int iconHeight) {

        this.dmManager = dmmm;
        this.mailboxDisplayer = mdd;

        this.previewFrame = previewFrame;

        this.drawableAreaWidth = expectedWidth;
        this.originalDocuments = myDocMM;

        this.iconHeight = iconHeight;

        // Read before the null-manager return, so the threshold is set even for a panel that
        // builds no icons.
        numbersInsteadOfStickersThreshold = thisLorratecApplication.getIntProperty(PREVIEWER_NUMBERS_INSTEAD_OF_STICKERS_THRESHOLD_PROPERTY, NO_MORE_STICKERS_MAX);
        if (numbersInsteadOfStickersThreshold > NO_MORE_STICKERS_MAX) {
            numbersInsteadOfStickersThreshold = NO_MORE_STICKERS_MAX;
        }
        // With no manager the panel keeps its fields but gets no layout, groups or icons.
        if (dmmm == null) {
            return;
        }

        // Grouping must come before icon building, which reads groupedDocMM and the study map
        // filled here.
        sortReceivedDocMM(myDocMM);

        buildPreviewPanel(iconHeight);
        constructAndDisplayIcons();
    }

    //-----------------------------Accessor/IHM method-------------------------------------------------//
    /**
     * Return the number of icons constructed in this previewer
     *
     * @return the NumberOfConstructedPreviewIcons
     */
    int getNbIcons() {
        // Counts every constructed icon, whether visible or hidden by filtering.
        return previewIcons.size();
    }

    /**
     * @return The number of previews showed according to some filters
     */
    int getNbPreviewIconsShowed() {
        // Stays -1 until filterPreviewIcons has run once, so before any filtering every icon
        // counts as shown.
        if (nbPreviewIconsShowed >= 0) {
            return nbPreviewIconsShowed;
        }
        return getNbIcons();
    }

    void resetPreviewIconsFilter() {
        // Clears only the filter list; icon visibility and the shown count change on the next
        // filterPreviewIcons call.
        previewIconFilters.clear();
    }

    /**
     * Add a filter of study, on which the preview can be displayed
     *
     * @param descriptor the descriptor of the study
     */
    void addPreviewIconsFilter(String descriptor) {
        // Duplicates are kept, but matching uses contains, so a repeated descriptor has no extra
        // effect.
        previewIconFilters.add(descriptor);
    }

    /**
     * Filter icons according to the studies of each preview, which must be included in PreviewPanel#previewIconFilters
     */
    void filterPreviewIcons() {
        if (previewIconFilters.isEmpty() && LOGGER.isDebugEnabled()) {
            LOGGER.debug("PreviewPanel.filterPreviewIcons: no filter");
        }
        for (String previewIconFilter : previewIconFilters) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("PreviewPanel.filterPreviewIcons: filter on [" + previewIconFilter + "]");
            }
        }

        // An icon is shown when its study descriptor is non-null and either no filter is set or
        // the descriptor is among the filters; a null descriptor is always hidden. E.g. filters
        // [A] with icons of descriptors A, B and null shows one icon and stores a count of 1.
        int nbPrevIconsShowed = 0;
        for (PreviewIcon icon : previewIcons) {
            String descr = icon.getStudyDescriptor();

            // Only in vertical orientation is the icon's parent, its group grid panel, given the
            // same visibility; in horizontal orientation icons sit directly in this panel, whose
            // visibility is left alone.
            Component parent = !previewFrame.isHorizontal() ? icon.getParent() : null;

            if (descr != null && (previewIconFilters.isEmpty() || (!previewIconFilters.isEmpty() && previewIconFilters.contains(descr)))) {
                icon.setVisible(true);
                nbPrevIconsShowed++;
                if (parent != null) {
                    parent.setVisible(true);
                }
                continue;
            }
            icon.setVisible(false);
            if (parent != null) {
                parent.setVisible(false);
            }
        }

        // Stored so getNbPreviewIconsShowed and the horizontal branch of reframeDrawableArea use
        // the filtered count.
        nbPreviewIconsShowed = nbPrevIconsShowed;
    }

    @Override
    public void setSize(Dimension d) {

        for (PreviewIcon previewIcon : previewIcons) {
            // Icons are resized before the panel itself; a height of 120 gives each icon a size of
            // 110 by 230. In vertical orientation the width is split among nbCol columns, e.g.
            // width 300 with 3 columns gives a maximum and preferred size of 90 by 290.
            previewIcon.setSize(d.height - 10, 2 * d.height - 10);
            if (previewFrame.isHorizontal()) {
                previewIcon.setMaximumSize(new Dimension(d.height - 10, 2 * d.height - 10));
            } else {
                previewIcon.setMaximumSize(new Dimension(d.width / nbCol - 10, d.width - 10));
                previewIcon.setPreferredSize(new Dimension(d.width / nbCol - 10, d.width - 10));
            }
        }

        super.setSize(d);
    }

    private void buildPreviewPanel(int pHeight) {

        // Stored for constructAndDisplayIcons and reframeDrawableArea, which derive the column
        // count as drawableAreaWidth / pictureHeight.
        pictureHeight = pHeight;

        // Axis follows frame orientation: icons in a row when horizontal, labels and grid panels
        // stacked when vertical.
        setLayout(new BoxLayout(this, previewFrame.isHorizontal() ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
        setAlignmentY(JPanel.TOP_ALIGNMENT);
        // Each call creates new checkbox menu items on the frame, initialised from application
        // properties that default to true; updatePreviewPanel calls this again, replacing the
        // items and attaching fresh listeners.
        previewFrame.setCloseViewersWhenClosingPreviewerCB(new JCheckBoxMenuItem(
                Language.translate("Close viewers on exit"),
                thisLorratecApplication.getBooleanProperty("previewerClosingClosesAssociatedViewers", true)));
        previewFrame.setPreviewerSelectAll(new JCheckBoxMenuItem(Language.translate("Select \"All studies\" when open previewer"),
                thisLorratecApplication.getBooleanProperty("previewer.select.all", true)));
        // Each toggle writes the checkbox state back to the same property as "true" or "false", so
        // the next previewer starts from it.
        previewFrame.getCloseViewersWhenClosingPreviewerCB().addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                thisLorratecApplication.setProperty("previewerClosingClosesAssociatedViewers",
                        previewFrame.getCloseViewersWhenClosingPreviewerCB().isSelected() ? "true" : "false");
            }
        });
        previewFrame.getPreviewerSelectAll().addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                thisLorratecApplication.setProperty("previewer.select.all",
                        previewFrame.getPreviewerSelectAll().isSelected() ? "true" : "false");
            }
        });

    }

    boolean containsDocument(String docId) {
        // Matches by document id over all icons, hidden or not; unlike getPreviewIconOfDocMM, it
        // expects every icon to have a document with a non-null id.
        for (PreviewIcon pi : previewIcons) {
            if (pi.getDocMM().getId().equals(docId)) {
                return true;
            }
        }
        return false;
    }

    void showTextOn(boolean show) {
        // The frame flag is set as well so icons created later by constructAndDisplayIcons start
        // with the same text state.
        previewFrame.setTextOn(show);
        for (PreviewIcon pi : previewIcons) {
            pi.setTextOn(show);
        }
        repaint();
    }

    /**
     * Remove the doc from this preview panel, from the vector of vectors of docMM(#groupedDocMM) sorted by study AND from
     * this real list containing the documents not already sorted by study(#originalDocuments)
     *
     * @param doc the document to remove
     */
    void removeDocMM(DocMM doc) {
        if (doc == null) {
            return;
        }
        // Removes only the first document with this id from the grouped lists and the first from
        // originalDocuments; icons, labels and layout are untouched, so the display changes only
        // after a rebuild.
        String docId = doc.getId();

        boolean done = false;
        List<DocMM> currentVector;
        for (int i = 0; i < groupedDocMM.size() && !done; i++) {
            currentVector = groupedDocMM.get(i);
            if (currentVector != null && !currentVector.isEmpty()) {
                for (int j = 0; j < currentVector.size() && !done; j++) {
                    if (currentVector.get(j).getId().equals(docId)) {
                        currentVector.remove(j);
                        done = true;
                    }
                }
            }
        }
        done = false;
        // Because originalDocuments is the constructor's argument list, the caller holding that
        // list sees this removal.
        for (int i = 0; i < originalDocuments.size() && !done; i++) {
            if (originalDocuments.get(i).getId().equals(docId)) {
                originalDocuments.remove(i);
                done = true;
            }
        }

    }

    /**
     * Open the viewer if no one is open, close it oth.
     *
     * @param pi the previewIcon
     * @param behaviour the behaviour when clicking the preview
     */
    public void handleClickedPreviewIcon(PreviewIcon pi, PreviewAction behaviour) {
        // Delegates with no load callback and no window parameters, so a new parameter list is
        // created if a load is issued.
        this.handleClickedPreviewIcon(pi, behaviour, null, null);
    }

    public void handleClickedPreviewIcon(PreviewIcon pi, PreviewAction behaviour, DMManager.DocumentLoadedCallback documentLoadedCallback, List<ImageWindowParam> iwps) {
        // Two phases: every open viewer showing the document is found and, for toggle or force
        // close, finished; then a load is queued when toggling a document not shown, or on every
        // force open, even one already shown.
        boolean isShown = false;

        String id = pi.getDocMM().getId();

        List<Viewer> viewerList = ViewerManager.getViewerList();
        if (viewerList != null) {
            // Viewers are scanned from last to first, each matched on its current element's
            // document and, for an ImageSliceViewer, also on its concerned documents.
            for (int i = viewerList.size() - 1; i >= 0; i--) {
                Viewer v = viewerList.get(i);
                basicElHeader bel = v.getCurrentEm();
                if (bel != null) {
                    DocMM doc = bel.getDmRef();
                    if (doc != null) {
                        String docId = doc.getId();
                        if (docId != null && id.equals(docId)) {
                            isShown = true;
                            // Closing finishes the viewer, unselects the icon and rearranges
                            // windows when auto-arrange is on and the viewer list is not empty.
                            if (behaviour == PreviewAction.PREVIEW_TOGGLE || behaviour == PreviewAction.PREVIEW_FORCE_CLOSE) {
                                v.finish(false);
                                pi.setUnselected();
                                if (!viewerList.isEmpty() && DisplayOptimizer.getAutoArrangeProperty()) {
                                    ViewerManager.getReferenceBrowser().arrangeWindows();
                                }
                            }
                        }
                    }
                }

                // A slice viewer can show several documents, so all of them are checked; the inner
                // loop stops at the first match that closes the viewer.
                if (v instanceof ImageSliceViewer) {
                    List<DocMM> associatedDocs = v.getConcernedDocuments();
                    for (DocMM doc : associatedDocs) {
                        String docId = doc.getId();
                        if (docId != null && id.equals(docId)) {
                            isShown = true;
                            if (behaviour == PreviewAction.PREVIEW_TOGGLE || behaviour == PreviewAction.PREVIEW_FORCE_CLOSE) {
                                v.finish(false);
                                pi.setUnselected();
                                if (!viewerList.isEmpty() && DisplayOptimizer.getAutoArrangeProperty()) {
                                    ViewerManager.getReferenceBrowser().arrangeWindows();
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        // E.g. toggling a shown document leaves isShown true, so nothing loads; force close never
        // loads.
        if ((!isShown && behaviour == PreviewAction.PREVIEW_TOGGLE) || behaviour == PreviewAction.PREVIEW_FORCE_OPEN) {
            DocMM doc = pi.getDocMM();

            LoadCodedCommand cmd = new LoadCodedCommand(doc, mailboxDisplayer);

            cmd.setDocumentLoadedCallback(documentLoadedCallback);

            // A list passed by the caller is extended in place with the slot parameter below.
            if (iwps == null) {
                iwps = new ArrayList<>();
            }

            PreviewDisposition dispositionPanel = previewFrame.getDispositionPanel();

            // With a free disposition slot, a hanging protocol parameter forces the new viewer
            // into it, converting the slot's relative bounds to screen coordinates within the
            // frame's portion of screen; with no free slot, only the caller's parameters are used.
            RelativeViewerBounds targetViewerBounds = dispositionPanel.getNextFreeTargetViewerBounds();
            if (targetViewerBounds != null) {
                HangingProtocolParam iwp = previewFrame.createHPParamForDoc(doc, true);
                iwp.setForceViewerBoundsToAPreviewDispositionSlot(true);
                iwp.setViewerBounds(DisplayOptimizer.getScreenCoordinatesFromRelativeViewerBounds(targetViewerBounds, previewFrame.getPortionOfScreenToUse()));
                iwps.add(iwp);
            }
            cmd.setImageWindowParam(iwps);
            // The load goes through the manager at normal priority and the icon is put in its
            // waiting state right after queuing.
            dmManager.setCommand(cmd, CommandPriority.PRIORITY_NORMAL);
            pi.setWaiting();
        }
    }

    public int getNbSelectedPreviewIcons() {
        // Counts selected icons, including any hidden by filtering.
        int nb = 0;

        for (PreviewIcon pi : previewIcons) {
            if (pi.isSelected()) {
                nb++;
            }
        }

        return nb;
    }

    /**
     *
     * @return the PreviewIcon displaying the docMM of id <code>docId</code>, null if it doesn't exist in this previewPanel
     */
    public PreviewIcon getPreviewIconOfDocMM(String docId) {
        // Null-safe lookup returning the first icon whose document id equals docId.
        if (docId == null) {
            return null;
        }
        for (PreviewIcon pi : previewIcons) {
            if (pi.getDocMM() != null && pi.getDocMM().getId() != null && pi.getDocMM().getId().equals(docId)) {
                return pi;
            }
        }

        return null;
    }

    /**
     * Highlight the PreviewIcon displaying a doc with {@code docId} id, if it exists
     *
     * @param docId the id of the document to highlight
     * @param on true if the icon must be hightlighted
     */
    public void checkDisplayedIcon(String docId, boolean on) {
        // Every icon with that document id is updated, not just the first; ids are not
        // null-checked here.
        for (PreviewIcon pi : previewIcons) {
            if (pi.getDocMM().getId().equals(docId)) {
                if (on) {
                    pi.setOn();
                } else {
                    pi.setOff();
                }
            }
        }
    }

    /**
     * Handle clicking on a preview icon, toggling the viewer of its document<br>
     *
     * @param pi the preview icon
     */
    public void handleClickedPreviewIcon(PreviewIcon pi) {
        // The default click behaviour is toggle.
        this.handleClickedPreviewIcon(pi, PreviewAction.PREVIEW_TOGGLE);
    }

    //--------------------------------IMPLEMENTATION-------------------------------------------//
    /**
     * Sort received docMM and fill the List to be finally displayed in PreviewIcons
     */
    private void sortReceivedDocMM(List<DocMM> myDocMM) {

        // A fresh patient list is built on each call, so titles and the multiple-patient and
        // multiple-study checks reflect only these documents.
        browserPatientList = new BrowserPatientList();
        browserPatientList.fillFromDocMMs(myDocMM, null);
        Map<String, List<DocMM>> mapStudies1 = new HashMap<>();

        // First pass: documents are bucketed by their first element's study discriminator key,
        // after resetting its patient key; the first element must be an ElMM for the cast.
        for (DocMM doc : myDocMM) {
            ElMM elMM = (ElMM) doc.getFirstElement();
            elMM.resetPatientKey();
            String studyId = elMM.getStudyDiscriminatorKey();
            List<DocMM> docs = mapStudies1.computeIfAbsent(studyId, k -> new ArrayList<>());
            docs.add(doc);
        }

        //same button => studies merged
        Map<String, List<DocMM>> mapStudies2 = new HashMap<>();
        // Second pass: study buckets with an equal sorting descriptor (date, modality, exam index)
        // merge under one button key, so two studies with the same descriptor show as one group.
        for (String studyId : mapStudies1.keySet()) {
            List<DocMM> docs = mapStudies1.get(studyId);
            String currentSpec = getStudySortingDescriptor(docs);
            if (mapStudies2.get(currentSpec) != null) {
                mapStudies2.get(currentSpec).addAll(docs);
            } else {
                mapStudies2.put(currentSpec, docs);
            }
        }

        List<String> studyDescs = new ArrayList<>();
        studyDescs.addAll(mapStudies2.keySet());

        //sort the buttons alphabetically or by oldest acquisition date
        List<String> sortedStudyDesc = new ArrayList<>();
        // Insertion into a list kept sorted; the comparator reads the alphabetical property on
        // every comparison, default false. Alphabetical mode compares keys directly, otherwise
        // keys compare by their documents' oldest acquisition date; null keys or dates compare as
        // equal.
        for (String descr : studyDescs) {
            VectorUtilities.addInSortedVector(sortedStudyDesc, descr, new Comparator<String>() {
                @Override
                public int compare(String key1, String key2) {
                    boolean alphabeticalSort = thisLorratecApplication.getBooleanProperty("previewer.sort.alphabetical", false);
                    if (alphabeticalSort) {
                        if (key1 != null && key2 != null) {
                            return key1.compareTo(key2);
                        } else {
                            return 0;
                        }
                    } else {
                        List<DocMM> docs1 = mapStudies2.get(key1);
                        List<DocMM> docs2 = mapStudies2.get(key2);
                        Date oldestAcquisitionDate1 = getOldestAcquisitionDate(docs1);
                        Date oldestAcquisitionDate2 = getOldestAcquisitionDate(docs2);
                        if (oldestAcquisitionDate1 != null && oldestAcquisitionDate2 != null) {
                            return Long.compare(oldestAcquisitionDate1.getTime(), oldestAcquisitionDate2.getTime());
                        }
                    }
                    return 0;
                }
            });
        }

        // Walking from the end appends groups in reverse of the sorted order, e.g. sorted keys K1,
        // K2, K3 become groups K3, K2, K1.
        for (int i = sortedStudyDesc.size() - 1; i >= 0; i--) {
            String buttonId = sortedStudyDesc.get(i);

            List<DocMM> docs = mapStudies2.get(buttonId);
            List<String> studyDescsForThisButtonId = getStudyDescriptors(docs);

            // Each study inside the button gets its own pattern in the frame's study map with no
            // color or shape yet; assignColorsToPatientsStudies fills those during icon
            // construction.
            for (String studyDesc : studyDescsForThisButtonId) {
                List<DocMM> docsForThisButtonId = mapStudies1.get(studyDesc);
                previewFrame.getStudies().put(studyDesc, new PatientStudyPattern(null, null, getButtonDescription(docsForThisButtonId), getButtonExtendedDescription(docsForThisButtonId), studyDesc, getOldestAcquisitionDate(docsForThisButtonId)));
            }

            boolean alreadyIn = false;
            // A button whose trimmed key equals an existing description is merged into that group
            // rather than added again.
            for (int j = 0; j < groupedDescription.size(); j++) {
                if (buttonId.trim().equals(groupedDescription.get(j))) {
                    alreadyIn = true;
                    List<DocMM> v = groupedDocMM.get(j);
                    v.addAll(docs);
                    break;
                }
            }
            if (!alreadyIn) {
                // A new list is made so later merges into the group do not change the bucket lists
                // held by the maps.
                List<DocMM> temp = new Vector<DocMM>();
                temp.addAll(docs);
                groupedDocMM.add(temp);
                groupedDescription.add(buttonId);
            }
        }

        // Titles are set only when exactly one patient, or one exam, remains after skipping dummy
        // and empty entries; otherwise they keep their previous value, null for a new panel.
        if (!this.isMultiplePatients() && !getAllPatients().isEmpty()) {
            this.titlePatient = getAllPatients().get(0).getPatient().getName();
        }
        if (!this.isMultipleStudies() && !getAllExams().isEmpty()) {
            this.titleStudy = getExamTitle(getAllExams().get(0));
        }
    }

    private String getStudySortingDescriptor(List<DocMM> docs) {
        // Builds the merge key "date-modality-examIndex"; the date comes from the first document
        // of the largest acquisition-date group, or the most common raw date key when that
        // document's first element is not an ElMM. E.g. date D, modality CT and exam index 2 give
        // "D-CT-2"; null or empty input gives "".
        if (docs != null && !docs.isEmpty()) {
            String modality = CollectionsUtils.getMostCommonValue(docs, new ModalityKeyExtractor());
            DocMM doc = getMostCommonDocMM(docs, new AcquisitiondateKeyExtractor());
            String date = doc != null && doc.getFirstElement() != null && doc.getFirstElement() instanceof ElMM
                    ? DateUtilities.formatDateAndHours(((ElMM) doc.getFirstElement()).getAcquisitionDate(), false)
                    : CollectionsUtils.getMostCommonValue(docs, new AcquisitiondateKeyExtractor());
            String examIndex = CollectionsUtils.getMostCommonValue(docs, new CollectionsUtils.KeyExtractor<String, DocMM>() {
                @Override
                public String getKey(DocMM docmm) {
                    if (docmm != null && docmm.getFirstElement() != null) {
                        if (docmm.getFirstElement() instanceof ElMM) {
                            return ((ElMM) docmm.getFirstElement()).getExamIndex();
                        }
                    }
                    return null;
                }
            });
            return date + "-" + modality + "-" + examIndex;
        }
        return "";
    }

    private static DocMM getMostCommonDocMM(List<DocMM> list, CollectionsUtils.KeyExtractor<String, DocMM> keyExtractor) {
        // Groups by key and keeps the key with the largest group; a tie keeps the first key met in
        // the map's iteration order, since only a strictly larger size replaces it. The first
        // document of that group is returned, or null for a null list or extractor.
        if (list != null && keyExtractor != null) {
            Map<String, List<DocMM>> classified = CollectionsUtils.classify(list, keyExtractor);
            String maxKey = null;
            int max = -1;
            for (String key : classified.keySet()) {
                List<DocMM> items = classified.get(key);
                if (items.size() > max) {
                    max = items.size();
                    maxKey = key;
                }
            }
            return classified.get(maxKey).get(0);
        }
        return null;
    }

    /**
     *
     * @param docs
     * @return study descriptors sorted lexicographically
     */
    List<String> getStudyDescriptors(final List<DocMM> docs) {
        // ElMM documents take their descriptor from PreviewFrame, others from the exam template of
        // getExamDescriptor; null documents yield a null key, and a null list returns null rather
        // than an empty list.
        if (docs != null) {
            return CollectionsUtils.getSortedUniqueValues(docs, new CollectionsUtils.KeyExtractor<String, DocMM>() {
                @Override
                public String getKey(DocMM docmm) {
                    if (docmm != null && docmm.getFirstElement() != null) {
                        if (docmm.getFirstElement() instanceof ElMM) {
                            return PreviewFrame.getStudyDescriptorFromElMM((ElMM) docmm.getFirstElement());
                        } else {
                            return getExamDescriptor(new BrowserExam(docmm.getFirstElement().getPatient(), docmm.getFirstElement()));
                        }
                    }
                    return null;
                }
            });
        }
        return null;
    }

    private String getButtonDescription(List<DocMM> docs) {
        try {
            // Modalities are sorted unique values joined by spaces, e.g. CT and MR give "CT MR".
            List<String> mods = CollectionsUtils.getSortedUniqueValues(docs, new ModalityKeyExtractor());
            String modalities = String.join(" ", mods);
            // The date ignores documents whose modality is in DocMMHelper.PARTICULAR_MODALITIES,
            // and falls back to all documents only when every document has such a modality.
            List<DocMM> docsWithoutParticularModalities = docs.stream()
                    .filter(doc -> !DocMMHelper.PARTICULAR_MODALITIES.contains(doc.getModalityOfFirstElement()))
                    .collect(Collectors.toList());
            Date d = getOldestAcquisitionDate(docsWithoutParticularModalities);
            String date = null;
            // Oldest date formatted as dd-MM-yyyy; an empty filtered list yields null here,
            // replaced by the fallback below.
            DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            if (d != null) {
                date = dateFormat.format(d);
            }
            if (docsWithoutParticularModalities.isEmpty()) {
                d = getOldestAcquisitionDate(docs);
                if (d != null) {
                    date = dateFormat.format(d);
                }
            }
            // NotEmptyKeyExtractor maps blank values to null before the most common non-null value
            // is chosen.
            String examType = CollectionsUtils.getMostCommonValueNotNull(docs, new NotEmptyKeyExtractor(new ExamTypeKeyExtractor()));
            String studyDescription = CollectionsUtils.getMostCommonValueNotNull(docs, new NotEmptyKeyExtractor(new StudyDescriptionKeyExtractor()));
            String description = CollectionsUtils.getMostCommonValueNotNull(docs, new NotEmptyKeyExtractor(new DescriptionKeyExtractor()));

            // These keys are the ones the history template may reference; the template text comes
            // from the property or the default.
            PropertiesObjects context = new PropertiesObjects();
            context.put("modalities", modalities);
            context.put("date", date);
            context.put("examType", examType);
            context.put("studyDescription", studyDescription);
            context.put("description", description);
            FileTemplate template = new FileTemplate(context);
            return template.generateFromString(thisLorratecApplication.getProperties(HISTORY_TEMPLATE_PROPERTY_NAME, HISTORY_TEMPLATE_DEFAULT_VALUE));
        } catch (Exception e) {
            LOGGER.error("Problem while getting button description", e);
            return "Error";
        }
    }

    private String getButtonExtendedDescription(List<DocMM> docs) {
        // Builds an HTML block: patient name with "^" replaced by spaces, identifier and optional
        // birth date on the first line, then the button description; patient details come from the
        // first document only.
        if (docs != null && !docs.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            Patient patient = docs.get(0).getUniquePatient();
            sb.append("<html><head><style>body {background-color: white; color: black}</style></head><body>");
            sb.append(StringUtils.replace(patient.getName(), "^", " ")).append(" - ").append(patient.getPrimaryIdentifierValue());
            if (patient.getBirthDate() != null) {
                sb.append(" - ").append(CalendarUtilities.getStringFromDateCalendar(patient.getBirthDate(), 0));
            }
            String buttonDescription = getButtonDescription(docs);
            sb.append("<br>\n").append(buttonDescription);
            String examType = CollectionsUtils.getMostCommonValue(docs, new ExamTypeKeyExtractor());
            // Exam type is added only when non-empty and not already contained in the button
            // description.
            if (examType != null && !examType.isEmpty() && (buttonDescription == null || !buttonDescription.contains(examType))) {
                sb.append("<br>\n").append(examType);
            }
            String studyDescription = CollectionsUtils.getMostCommonValue(docs, new StudyDescriptionKeyExtractor());
            // Study description is added unless empty or equal to the exam type ignoring case,
            // avoiding a repeated line.
            if (studyDescription != null && !studyDescription.isEmpty() && !studyDescription.equalsIgnoreCase(examType)) {
                sb.append("<br>\n").append(studyDescription);
            }
            sb.append("</body></html>");
            return sb.toString();
        }
        return "";
    }

    private Date getOldestAcquisitionDate(List<DocMM> docs) {
        // Starts from the current time and keeps any earlier acquisition date of an ElMM first
        // element, so a non-empty list always yields a date, the current time when none is
        // earlier; null or empty input gives null.
        if (docs != null && !docs.isEmpty()) {
            Date date = new Date();
            for (DocMM doc : docs) {
                if (doc != null && doc.getFirstElement() != null && doc.getFirstElement() instanceof ElMM
                        && date.after(((ElMM) doc.getFirstElement()).getAcquisitionDate().getTime())) {
                    date = ((ElMM) doc.getFirstElement()).getAcquisitionDate().getTime();
                }
            }
            return date;
        }
        return null;
    }

    private String getExamDescriptor(BrowserExam browserExam) {
        try {
            // Template combining study id and the patient's last exam date; a template failure
            // yields "Error".
            return getDescription(browserExam, "{$studyid$}-{$patientlastexamdate.date$}");
        } catch (FileTemplateException e) {
            LOGGER.error("Prolem while getting exam descriptor", e);
            return "Error";
        }
    }

    private String getExamTitle(BrowserExam browserExam) {
        try {
            // getExamDescriptor catches its own failure, so only the modality template can reach
            // the catch below.
            return getDescription(browserExam, "{$modality$}") + " " + getExamDescriptor(browserExam);
        } catch (FileTemplateException e) {
            LOGGER.error("Prolem while getting exam title", e);
            return "Error";
        }
    }

    private String getDescription(IPropertyObject object, String template) throws FileTemplateException {
        // Exposes the object's properties with an empty prefix so the template can name them
        // directly.
        PropertiesObjects propertiesObjects = new PropertiesObjects("", object);
        FileTemplate fileTemplate = new FileTemplate(propertiesObjects);
        return fileTemplate.generateFromString(template);
    }

    /**
     * Rebuild the sorted list #groupedDocMM/#groupedDescription and the icons from <code>newDocs</code><br>
     *
     * @param newDocs List of docMMs updating this PreviewPanel
     */
    public void updatePreviewPanel(List<DocMM> newDocs) {
        // The grouped lists are cleared too, since sortReceivedDocMM only appends or merges into
        // them.
        this.groupedDocMM.clear();
        this.groupedDescription.clear();
        this.previewFrame.getStudies().clear();
        // The study map is cleared before sorting, since sorting only adds entries to it.
        // Filtering runs once the icons are rebuilt, so the new icons and their count follow it.
        sortReceivedDocMM(newDocs);
        buildPreviewPanel(iconHeight);
        constructAndDisplayIcons();
        filterPreviewIcons();
    }

    /**
     *
     * @return True if this previewer is currently displaying several docMMs coming from several patients
     */
    boolean isMultiplePatients() {
        // Counts only real patients, dummy and empty entries excluded.
        return getAllPatients().size() > 1;
    }

    /**
     *
     * @return The list of patients displays by this previewer
     */
    private List<BrowserPatient> getAllPatients() {
        // Reads the list built by the last sortReceivedDocMM call.
        List<BrowserPatient> result = new ArrayList<BrowserPatient>();
        for (BrowserPatient browserPatient : browserPatientList.getData()) {
            if (!browserPatient.isGlobalDummy() && !browserPatient.isEmpty()) {
                result.add(browserPatient);
            }
        }
        return result;
    }

    private List<BrowserExam> getAllExams() {
        // Exams of those patients, again skipping dummy and empty exams.
        List<BrowserExam> result = new ArrayList<BrowserExam>();
        for (BrowserPatient browserPatient : getAllPatients()) {
            for (BrowserExam browserExam : browserPatient.getData()) {
                if (!browserExam.isGlobalDummy() && !browserExam.isEmpty()) {
                    result.add(browserExam);
                }
            }
        }
        return result;
    }

    /**
     *
     * @return True if this previewer is currently displaying several docMMs associated to several studies
     */
    boolean isMultipleStudies() {
        return getAllExams().size() > 1;
    }

    void constructAndDisplayIcons() {

        // Colors and numbers are assigned first so the patterns are complete when each new icon
        // looks up its study below.
        assignColorsToPatientsStudies();

        // Previous icons, group panels and child components are discarded, so the whole content is
        // rebuilt on every call.
        if (this.previewIcons == null) {
            this.previewIcons = new Vector<PreviewIcon>();
        } else {
            this.previewIcons.clear();
        }
        myJPanels.clear();
        removeAll();

        int drawableAreaPIHeight = 0;

        drawableAreaBasicHeight = 0;

        // Columns are width over picture height, at least 1, e.g. width 300 and picture height 100
        // give 3 columns.
        nbCol = Math.max(drawableAreaWidth / pictureHeight, 1);
        List<DocMM> currentVector;
        for (int i = 0; i < groupedDocMM.size(); i++) {
            currentVector = groupedDocMM.get(i);

            if (currentVector != null && !currentVector.isEmpty()) {

                if (!previewFrame.isHorizontal()) {
                    // Each vertical group adds 10 pixels plus 1.3 times the label font size to the
                    // base height, e.g. a size 12 font adds 10 + 15 = 25.
                    drawableAreaBasicHeight += 10;
                    JLabel lab = new JLabel(groupedDescription.get(i));
                    add(lab);
                    drawableAreaBasicHeight += (int) (lab.getFont().getSize() * 1.3);
                    lab.setAlignmentX(LEFT_ALIGNMENT);

                }

                JPanel tempPanel = new JPanel();
                tempPanel.setLayout(new GridLayout(0, nbCol, spaceBetweenIcons, spaceBetweenIcons));
                tempPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);

                PreviewIcon pi = null;
                int fontSize;

                for (DocMM aCurrentVector : currentVector) {

                    // isMultiplePatients and isMultipleStudies walk the patient list again for
                    // each icon.
                    pi = new PreviewIcon(aCurrentVector, pictureOn, previewFrame.isTextOn(), pictureHeight, previewFrame, isMultiplePatients(), isMultipleStudies(), previewFrame.isHorizontal());

                    String patientStudyDescriptor = PreviewFrame.getStudyDescriptorFromDocMM(aCurrentVector);

                    // Icons with a null descriptor keep their default pattern.
                    if (patientStudyDescriptor != null) {
                        pi.setPatientOrStudyPattern(previewFrame.getStudies().get(patientStudyDescriptor));
                    }

                    if (previewFrame.isHorizontal()) {
                        add(pi);
                    } else {
                        tempPanel.add(pi);
                    }

                    // Every icon forwards mouse and motion events to the frame's single listener.
                    pi.addAndPropagateMouseAndMotionListener(previewFrame.getMyMouseListener());

                    previewIcons.add(pi);
                    // Font capped at MAX_PREVIEW_ICON_FONT_SIZE while keeping the icon's family
                    // and style.
                    fontSize = DefaultFont.getDefaultFontSize();
                    if (fontSize > MAX_PREVIEW_ICON_FONT_SIZE) {
                        fontSize = MAX_PREVIEW_ICON_FONT_SIZE;
                    }
                    pi.setFont(new Font(pi.getFont().getFamily(), pi.getFont().getStyle(), fontSize));

                }

                if (!previewFrame.isHorizontal()) {
                    myJPanels.add(tempPanel);
                    add(tempPanel);
                    // Rows times icon height, e.g. 7 documents in 3 columns make ceil(7/3) = 3
                    // rows; the height comes from the group's last icon, or pictureHeight + 20 if
                    // none was built.
                    drawableAreaPIHeight += ((int) Math.ceil((double) currentVector.size() / nbCol))
                            * (pi != null ? pi.getExpectedHeight() : pictureHeight + 20);
                    tempPanel.setAlignmentX(LEFT_ALIGNMENT);
                } else {
                    // Horizontal extent is one icon height per document, later used as the panel's
                    // preferred width.
                    drawableAreaPIHeight += currentVector.size()
                            * (pi != null ? pi.getExpectedHeight() : pictureHeight + 20);
                }
            }
        }
        if (!previewFrame.isHorizontal()) {
            // Preferred width is one less than the drawable width; the trailing glue takes extra
            // vertical space so groups stay at the top.
            this.setPreferredSize(new Dimension(drawableAreaWidth - 1, drawableAreaPIHeight + drawableAreaBasicHeight));

            add(Box.createGlue());
        } else {
            // The horizontal panel gets a fixed preferred height of 200, and drawableAreaWidth
            // becomes the summed extent.
            setPreferredSize(new Dimension(drawableAreaPIHeight, 200));
            drawableAreaWidth = drawableAreaPIHeight;
        }
    }

    /**
     * Assign a color and a shape to each patient/study on which the previewer must be paint, or a number when there are
     * more patients/studies than the threshold<br>
     * If only one patient/study is showed in the map #previewFrame.getStudies(), its pattern is left unchanged<br>
     */
    private void assignColorsToPatientsStudies() {
        // A null map or a single study leaves patterns without color or shape, so a lone study
        // gets no sticker.
        if (previewFrame.getStudies() == null || previewFrame.getStudies().size() == 1) {
            return;
        }

        Set<String> patientsOrStudies = previewFrame.getStudies().keySet();
        // Above the threshold every study gets a pattern without color or shape, e.g. 30 studies
        // with threshold 28; otherwise each gets the next color and shape pair in key-set
        // iteration order, wrapping to index 0 after 28.
        boolean putNumbersInsteadOfStickers = patientsOrStudies.size() > numbersInsteadOfStickersThreshold;
        int colorIndex = 0;
        for (String key : patientsOrStudies) {

            PatientStudyPattern descr = previewFrame.getStudies().get(key);
            if (putNumbersInsteadOfStickers) {
                previewFrame.getStudies().put(key,
                        new PatientStudyPattern(descr.getButtonDescription(), descr.getExtendedButtonDescription(), descr.getStudyDescriptor(), descr.getAcquisitionDate()));
            } else {
                previewFrame.getStudies().put(key,
                        new PatientStudyPattern(COLORS_FOR_PATIENTS_STUDIES.get(colorIndex), SHAPES_FOR_PATIENTS_STUDIES.get(colorIndex), descr.getButtonDescription(), descr.getExtendedButtonDescription(), descr.getStudyDescriptor(), descr.getAcquisitionDate()));
                colorIndex++;
                if (colorIndex >= COLORS_FOR_PATIENTS_STUDIES.size()) {
                    colorIndex = 0;
                }
            }

        }
    }

    /**
     * Function used to avoid displaying blank columns on the right if the number of columns is larger than the number of
     * images.
     */
    public void reframeDrawableArea() {

        // Vertical only: columns are capped at the icon count so few icons leave no empty columns,
        // e.g. width 300 and picture height 50 give 6 columns, cut to 4 with 4 icons.
        if (!previewFrame.isHorizontal()) {
            int drawableAreaPIHeight = 0;

            nbCol = Math.max(drawableAreaWidth / pictureHeight, 1);
            if (nbCol > getNbIcons()) {
                nbCol = getNbIcons();
            }
            List<DocMM> currentVector;
            JPanel tempPanel;

            // Every group's rows use the first icon's expected height, or pictureHeight + 20 with
            // no icons.
            int previewIconHeight = !previewIcons.isEmpty() ? previewIcons.get(0).getExpectedHeight() : pictureHeight + 20;

            // Group panel i is paired with groupedDocMM entry i.
            for (int i = 0; i < myJPanels.size(); i++) {
                currentVector = groupedDocMM.get(i);
                tempPanel = myJPanels.get(i);
                tempPanel.setLayout(new GridLayout(0, nbCol, spaceBetweenIcons, spaceBetweenIcons));

                drawableAreaPIHeight += ((int) Math.ceil((double) currentVector.size() / nbCol)) * previewIconHeight;
            }
            this.setPreferredSize(new Dimension(drawableAreaWidth - 1, drawableAreaPIHeight + drawableAreaBasicHeight));
        } else {
            // Horizontal: each shown icon gets a square cell of the current panel height, e.g. 5
            // shown icons at height 120 give width 600; setSize then also resizes every icon
            // through the override above.
            setPreferredSize(new Dimension(getNbPreviewIconsShowed() * getHeight(), getHeight()));
            setSize(new Dimension(getNbPreviewIconsShowed() * getHeight(), getHeight()));
        }
        this.repaint();
    }

    //----------------------------------Getter/Setter------------------------------------

    public List<PreviewIcon> getPreviewIcons() {
        // Returns the live list, so changes by a caller affect this panel.
        return previewIcons;
    }

    public String getTitlePatient() {
        return titlePatient;
    }

    public String getTitleStudy() {
        return titleStudy;
    }

    public List<DocMM> getOriginalDocuments() {
        return originalDocuments;
    }

    public DMManager getDMManager() {
        return dmManager;
    }

    public MailboxDisplayer getMailboxDisplayer() {
        return mailboxDisplayer;
    }

    /**
     * Wraps another extractor and turns blank keys (null, empty or whitespace only) into null, so
     * getButtonDescription treats blank values like missing ones.
     */
    private static class NotEmptyKeyExtractor implements CollectionsUtils.KeyExtractor<String, DocMM> {

        CollectionsUtils.KeyExtractor<String, DocMM> originalKeyExtractor;

        public NotEmptyKeyExtractor(CollectionsUtils.KeyExtractor<String, DocMM> keyExtractor) {
            this.originalKeyExtractor = keyExtractor;
        }

        @Override
        public String getKey(DocMM docmm) {
            // A null wrapped extractor yields null for every document.
            if (originalKeyExtractor != null) {
                String key = originalKeyExtractor.getKey(docmm);
                return StringUtils.isNotBlank(key) ? key : null;
            }
            return null;
        }

    }
}
