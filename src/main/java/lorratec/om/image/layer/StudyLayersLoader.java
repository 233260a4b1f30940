package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.FileDialog;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.SilentCheckForHistoryManager;
import lorratec.om.image.action.slice.impl.ActionOnLayerLoaded;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.layer.StudyLayer.LayerType;
import lorratec.om.image.layer.StudyLayerList.LayerCategory;
import lorratec.util.DebugTools;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;

/**
 * Initialise the study layers : RTSTRUCT, RTDOSE, RTPLAN, overlays, curves, key object notes, fusion...
 * 
 */

public abstract class StudyLayersLoader {

    // LOGGER
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);


    // Values for modifications on actions
    protected static final int ACTION_ENABLE = 0;
    protected static final int ACTION_DISABLE = 1;

    // Attributes
    protected StudyLayerList myStudyLayerList = null;
    protected List<LayerType> supportedTypes = new Vector<LayerType>();
    protected enum LayerFileType {
        UNKNOWN(null),
        RTROI_STRUCT(LayerType.RTSTRUCT),
        RTDOSE_STRUCT(LayerType.RTDOSE),
        RTPLAN(LayerType.RTPLAN),
        RTDOSE_PLANE(LayerType.RTDOSE),
        KON(LayerType.KEY_IMAGE_NOTE),
        TM_STRUCT(LayerType.TMSTRUCT),
        FUSION(LayerType.FUSION);
        private LayerType type;
        LayerFileType(LayerType type) {
            this.type = type;
        }
        public LayerType getLayerType() {
            return type;
        }
    }


    private static final Map<String, Boolean> showLayersByExam = new HashMap<String, Boolean>();
    
    // Constructor
    protected StudyLayersLoader(StudyLayerList sll) {
        // Init
        myStudyLayerList=sll;
    }

    // Abstract Method
    protected abstract void initLayers(ImageSliceViewer myImageSliceViewer, String layerPath);

    // Private and protected static constants
    private static final int NO_PAINT=0;
    private static final int REPAINT=1;
    private static final int REDRAW=2;

    /**
     * This method initializes the layers of the given types for this DICOM study.
     */
    protected void initLayers(ImageSliceViewer myImageSliceViewer, String layerPath, List<LayerType> types) {
        Set<LayerCategory> initCat = new HashSet();
        String studyKey = myImageSliceViewer.getDicomStudy().getStudyDiscriminatorKey();
        for (LayerType type : types) {
            try {
                if (checkForLayerType(type)) {
                    modifyActionState(type, ACTION_ENABLE);
                    // Whether layers are shown is decided once per study
                    synchronized (showLayersByExam) {
                        // The cache is keyed by study and layer type, so the answer given for a
                        // type in a study also decides that type for every later viewer of that
                        // study, for the life of the process.
                        String showKey = studyKey + "|" + type.name();
                        Boolean show = showLayersByExam.get(showKey);
                        if (show==null) {
                            // Put false first so that a concurrent call for the same study,
                            // blocked on this monitor, never sees null and asks again; the monitor
                            // is held while doInitLayerType runs, which may show a dialog.
                            showLayersByExam.put(showKey,false);
                            boolean answer = myStudyLayerList.doInitLayerType(type,myImageSliceViewer);
                            showLayersByExam.put(showKey,answer);
                            if (answer) {
                                initCat.add(type.getCategory());
                            }
                        } else if (show.booleanValue()) {
                            initCat.add(type.getCategory());
                        }
                    }
                }
            } catch (Throwable e) {
                // A failure on one type is logged and the loop goes on with the remaining types.
                LOGGER.error("(" + type.getName() + ")", e);
            }
        }
        // each category of layers is loaded in a different thread
        for (LayerCategory lc : initCat) {
            try {
                loadLayerCat(lc);
            } catch (Throwable e) {
                LOGGER.error("(" + lc.getName() + ")", e);
            }
        }
    }

    protected boolean checkForLayerType(LayerType type) {
        return isLayerTypeSupported(type);
    }

    /**
     * Starts a new unpooled thread per call, so initLayerCat runs off the caller's thread and
     * callers cannot wait for it or see its exceptions.
     */
    protected void loadLayerCat(final LayerCategory cat) {
        Runnable r=new Runnable() {
            public void run() {
                initLayerCat(cat, myStudyLayerList.getReferenceImageWindow());
            }
        };
        new Thread(r).start();
    }

    /**
     * Each type's action is marked not loaded before its init, and types that StudyLayer does not
     * allow are skipped entirely; a failing type is logged and the rest of the category still
     * loads.
     */
    protected void initLayerCat(LayerCategory cat, ImageSliceViewer myImageWindow) {
        boolean repaint=false;
        boolean redraw=false;
        for (LayerType type : LayerType.values()) {
            if (type.getCategory() == cat) {
                modifyActionState(type, ACTION_DISABLE);
                if (StudyLayer.isTypeInitAllowed(type)) {
                    try {
                        int paint = initLayerType(type, myImageWindow);
                        if (paint == REDRAW) {
                            redraw = true;
                        }
                        if (paint == REPAINT) {
                            repaint = true;
                        }
                    } catch (Throwable e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
            }
        }
        // Repaint and redraw are each done at most once per category, after all its types, and
        // both run if both were requested.
        if (repaint && (myImageWindow != null)) {
            myImageWindow.repaintMyDicomStudySlices();
        }
        if (redraw && (myImageWindow != null)) {
            myImageWindow.redrawMyDicomStudy();
        }
        System.gc();
    }

    /**
     * init a layertype and it may need a repaint of the image.
     * 
     * @param type the layer to init
     * @param myImageWindow
     * @return
     */
    private int initLayerType(LayerType type, ImageSliceViewer myImageWindow) {
        // Rechecked here because this runs later on another thread, and support can depend on the
        // current study name and the RT capability.
        if (!isLayerTypeSupported(type)) {
            return NO_PAINT;
        }
        PERF_LOGGER.info("Start initialising layers of type " + type);
        boolean repaint=false;
        boolean redraw=false;
        // The current layer is captured before init so it can be restored afterwards; init may add
        // new layers to the category.
        StudyLayer sl=myStudyLayerList.getCurrentLayer(type.getCategory());
        boolean setPreviousCurrent=true;
        
        switch (type) {
        case CURVE:
            repaint=initCurveLayers(myImageWindow);
            break;
        case RTSTRUCT:
            repaint=initStructLayers(myImageWindow);
            if (repaint) {
                // When structures were loaded, the first RTSTRUCT layer becomes current instead of
                // the previous one.
                setPreviousCurrent=false;
            }
            break;
        case TMSTRUCT:
            repaint=initTMStructLayers(myImageWindow);
            break;
        case OVERLAY:
            redraw=initBinaryOverlays(myImageWindow);
            break;
        case RTDOSE:
            redraw=initDoseLayers(myImageWindow);
            // A previous current layer of another type is dropped in favour of the first dose
            // layer; a previous dose layer is kept.
            if ((sl != null) && (sl.getType() != LayerType.RTDOSE)) {
                setPreviousCurrent=false;
            }
            break;
        case RTPLAN:
            initPlanLayers(myImageWindow);
            break;
        case KEY_IMAGE_NOTE:
            initKeyObjectNotesLayers(myImageWindow);
            redraw=true;
            break;
        case FUSION:
            redraw = initFusionLayers(myImageWindow);
            // The study reference is copied so the history search works on its own DocMM rather
            // than the study's.
            DocMM docmm = new DocMM();
            docmm.copyFrom(myImageWindow.getDicomStudy().getDmRef());
            final String logTracer = "Fusion" + " ( " + DebugTools.getTimeStamp(System.currentTimeMillis()) + " )";
            LOGGER.info("History search for doc [ {} ] with action [ {} ]", docmm.getAllElementIDs(), logTracer);
            SilentCheckForHistoryManager.getInstance().getNumberOfStudiesForEachLevel(myImageWindow, docmm, logTracer);
            myImageWindow.getActions().reevaluateEnabledActions();
            break;
        default:
            break;
        }
        // Without a previous current layer the first layer of this type is made current, even if
        // setPreviousCurrent is still true.
        if (setPreviousCurrent && (sl != null)) {
            myStudyLayerList.setCurrentLayer(sl);
        } else {
            myStudyLayerList.setFirstLayerCurrent(type);
        }
        // REDRAW wins over REPAINT when both are set.
        if (redraw) {
            return REDRAW;
        }
        if (repaint) {
            return REPAINT;
        }
        return NO_PAINT;
    }

    /**
     * Init a plan, need to be implemented by contractor
     * 
     * @param myImageSliceViewer
     * @return
     */
    protected abstract boolean initPlanLayers(ImageSliceViewer myImageSliceViewer);

    /**
     * Init the Dosemap layers, need to be implemented by contractor
     * 
     * @param myImageSliceViewer
     * @return
     */
    protected abstract boolean initDoseLayers(ImageSliceViewer myImageSliceViewer);

    /**
     * Init the binary overlays layers, need to be implemented by contractor
     * 
     * @param myImageSliceViewer
     * @return
     */
    protected abstract boolean initBinaryOverlays(ImageSliceViewer myImageSliceViewer);

    /**
     * Init Struct layers, need to be implemented by contractor.
     * 
     * @param myImageSliceViewer
     * @return
     */
    protected abstract boolean initStructLayers(ImageSliceViewer myImageSliceViewer);

    /**
     * Init Curve layers, need to be implemented by contractor.
     * 
     * @param myImageSliceViewer
     * @return
     */
    protected abstract boolean initCurveLayers(ImageSliceViewer myImageSliceViewer);
    
    /**
     * Init TMStruct layers, need to be implemented by contractor.
     * 
     * @param myImageSliceViewer
     * @return
     */
    protected abstract boolean initTMStructLayers(ImageSliceViewer myImageSliceViewer);

    /**
     * Init Key Object Note layers, need to be implemented by contractor.
     * 
     * @param myImageSliceViewer
     * @return
     */
    protected abstract boolean initKeyObjectNotesLayers(ImageSliceViewer myImageSliceViewer);
    
    /**
     * Init Fusion layers, need to be implemented by contractor.
     * 
     * @param myImageSliceViewer
     * @return
     */
    protected abstract boolean initFusionLayers(ImageSliceViewer myImageSliceViewer);

    /**
     * With autoLayers on (the default) the per-category property decides, defaulting to true; with
     * it off the user is asked, and with no viewer the answer is true.
     */
    protected static boolean isLayerCategoryToBeInitialised(StudyLayerList.LayerCategory cat, ImageSliceViewer myImageSliceViewer) {
        String prop=cat.getPropertyName();
        boolean auto=thisLorratecApplication.getProperties().getBooleanProperty("autoLayers", true);
        boolean answer=true;
        if (auto) {
            answer=thisLorratecApplication.getProperties().getBooleanProperty(prop, true);
        }
        if (!auto && (myImageSliceViewer != null)) {
            String title=cat.getName();
            // The inner translate is applied to the second sentence before concatenation, then the
            // outer call translates the whole joined text.
            String question=StringUtilities.formatMessage(Language.translate("There are {0} on this study.\n" + Language.translate("Do you want to display them?")),
                    new String[] { title });
            answer=LorratecDialog.dialog(title, question, Language.translate("Yes"), Language.translate("No"), myImageSliceViewer, LorratecDialog.ICON_QUESTION) == 0;
        }
        return answer;
    }

    /**
     * check if the MANDATORY TAGs are present in both RandomAccessFile. <br>
     * 1. Check on Study Instance UID if present in both file. <br>
     * 2. Check on Frame Of Reference UID if present in both file. <br>
     * 3. Check on Study ID if present in both file. <br>
     * 4. Check on PatientName if present in both file. <br>
     * 5. Check on PatientID if present in both file.<br>
     * 
     * @param origDh
     * @param newRaf
     */
    protected static boolean basicRefCheck(dicomHeader origDh, RandomAccessFile newRaf) {
        // StudyInstanceUID
        if (matchTlvValue(origDh, newRaf, 0x0020000D))
            return true;

        // FrameOfReferenceUID
        if (matchTlvValue(origDh, newRaf, 0x00200052))
            return true;

        // StudyID + PatientName + PatientID
        if (matchTlvValue(origDh, newRaf, 0x00200010) && matchTlvValue(origDh, newRaf, 0x00100010)
                && matchTlvValue(origDh, newRaf, 0x00100020)) {
            // Any single rule matching is enough: study UID, or frame of reference UID, or all
            // three of study ID, patient name and patient ID.
            return true;
        }
        return false;
    }

    protected static boolean basicRefCheck(dicomHeader origDh, dicomHeader newDh) {
        // StudyInstanceUID
        if (matchTlvValue(origDh, newDh, 0x0020000D))
            return true;

        // FrameOfReferenceUID
        if (matchTlvValue(origDh, newDh, 0x00200052))
            return true;

        // StudyID + PatientName + PatientID
        if (matchTlvValue(origDh, newDh, 0x00200010) && matchTlvValue(origDh, newDh, 0x00100010)
                && matchTlvValue(origDh, newDh, 0x00100020)) {
            return true;
        }
        // Unlike the RandomAccessFile overload, this one logs when nothing matches.
        LOGGER.error("no matching StudyInstanceUID or FrameOfReferenceUID or StudyID or PatientName or PatientID");
        return false;
    }

    /**
     * Compare dicom header values. <br>
     * If the two values are equal, return true. <br>
     * If one or both values are null, return false.
     * 
     * @param origDh the header of the original image study layer.
     * @param newRaf the header of the new layer to load.
     * @param TLV_TAG the TAG to check.
     * @return true if both value are not null and equal.
     * @see #matchTlvValue(dicomHeader, dicomHeader, int)
     */
    protected static boolean matchTlvValue(dicomHeader origDh, RandomAccessFile newRaf, int TLV_TAG) {
        // Any exception while reading either value counts as a mismatch rather than propagating.
        try {
            Object origValue=dicomHeader.getTlvValue(TLV_TAG, origDh);
            Object newValue=dicomHeader.getTlvValue(TLV_TAG, newRaf);
            if ((origValue == null) || (newValue == null))
                return false;

            if (!origValue.equals(newValue))
                return false;

            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Compare dicom header values. <br>
     * If the two values are equal, return true. <br>
     * If one or both values are null, return false.
     * 
     * @param origDh the header of the original image study layer.
     * @param newDh the header of the new layer to load.
     * @param TLV_TAG the TAG to check.
     * @return true if both value are not null and equal.
     * @see #matchTlvValue(dicomHeader, RandomAccessFile, int)
     */
    protected static boolean matchTlvValue(dicomHeader origDh, dicomHeader newDh, int TLV_TAG) {
        try {
            Object origValue=dicomHeader.getTlvValue(TLV_TAG, origDh);
            Object newValue=dicomHeader.getTlvValue(TLV_TAG, newDh);
            if ((origValue == null) || (newValue == null))
                return false;

            if (!origValue.equals(newValue))
                return false;

            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    protected void addLayersFromDir(ImageSliceViewer iw) {
        FileDialog fd=new FileDialog(iw, Language.translate("Choose DICOM DIR path"), FileDialog.LOAD);
        fd.setFile("[" + Language.translate("Find layers here") + " ...]");
        fd.setVisible(true);
        // getFile is null when the dialog is cancelled; only the chosen directory is used, not the
        // file name.
        if (fd.getFile() != null) {
            String path=fd.getDirectory();
            initLayers(iw, path);
        }
    }

    /**
     * Updates the "layer loaded" state of the action associated with the LayerCategory of the given layer type.
     */
    protected void modifyActionState(StudyLayer.LayerType layerType, int modification) {
        // Null types and types StudyLayer does not allow leave the action untouched.
        if (layerType != null) {
            if (!StudyLayer.isTypeInitAllowed(layerType))
                return;
        } else {
            return;
        }
        StudyLayerList.LayerCategory layerCat=(layerType != null ? layerType.getCategory() : null);
        if (layerCat != null) {
            if (myStudyLayerList.getReferenceImageWindow() != null) {
                ActionOnLayerLoaded action=(ActionOnLayerLoaded) myStudyLayerList.getReferenceImageWindow().getActions().getAction(layerCat.getActionName());
                if (action != null) {
                    // Values other than ACTION_ENABLE or ACTION_DISABLE change nothing but still
                    // trigger re-evaluation.
                    switch (modification) {
                    case ACTION_ENABLE:
                        action.setLayerLoaded(true);
                        break;
                    case ACTION_DISABLE:
                        action.setLayerLoaded(false);
                    }
                    // Re-evaluate the enabled actions
                    myStudyLayerList.getReferenceImageWindow().getActions().reevaluateEnabledActions();
                }
            }
        }
    }

    protected boolean isLayerTypeSupported(LayerType type) {
        // RT types need the RT capability, whatever supportedTypes holds.
        if ((type == null) || (type.isRT() && !Capabilities.isRT()))
            return false;
        // Overlays are not supported on FUSION elements
        if ((type == StudyLayer.LayerType.OVERLAY) && (myStudyLayerList != null) && (myStudyLayerList.getDicomStudy() != null) && (myStudyLayerList.getDicomStudy().getDmRef() != null)
                && (myStudyLayerList.getDicomStudy().getDmRef().getName() != null) && myStudyLayerList.getDicomStudy().getDmRef().getName().startsWith("FUSION"))
            return false;
        // supportedTypes starts empty, so subclasses must fill it or every type is refused.
        return supportedTypes.contains(type);
    }

}
