package lorratec.om;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.awt.ScreenUtilities;
import lorratec.awt.ScreenUtilitiesCommon;
import lorratec.awt.ShadowGlassPane;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.TrackingDiagramCreator;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.MeasureManager;
import lorratec.net.ViewerURL;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceService;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.WindowSpy;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.displayedtexts.DisplayedTextCache;
import lorratec.om.image.freezeworkspace.Freezable;
import lorratec.om.image.freezeworkspace.states.FrozenStateRestorable;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.om.image.synchronization.ImageSliceViewerSynchronizationManager;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.Condition;
import lorratec.util.Controler;
import lorratec.util.DebugTools;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.geometry.PatientPosition3D;

/**
 * Base frame for every viewer window. Registration in ViewerManager happens through setURL, so
 * only viewers built with a URL (or given one later) are tracked and closed with their document.
 */
public abstract class Viewer extends JFrame implements Controler, Freezable {

    
    private static final Logger LOGGER= LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger PERF_LOGGER= LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);
    
    /* private static*/
    private static int counter = 0; ///<unused///
    
    /* private but not static*/
    private int controlerState = 2; ///<Used to hold the controler status///
    private boolean decompressionFinished = false;
    private long lastActivationDate = -1L;
    private long lastNavigationDate = -1L;
    private long lastUserNavigationDate = -1L;
    private ShadowGlassPane shadowGlassPane = new ShadowGlassPane();
    
    
    /*protected*/
    protected boolean isViewerActivated = false ; ///<to know which viewer is activated///
    
    
    /*private*/
    private boolean adjustBounds = false;
    
    public enum ToFrontPolicy{
        START("start"),
        END("end"),
        NONE("never");
        
        private final String config;
        
        ToFrontPolicy(String cfg)
        {
            config=cfg;
        }
        
        /**
         * Matches case-insensitively against the lower-case config words "start", "end" and
         * "never". Any unknown value falls back to START, e.g. "END" gives END but "always" gives
         * START. A null cfg throws.
         */
        public static ToFrontPolicy fromConfig(String cfg)
        {
            ToFrontPolicy result= START;
            ToFrontPolicy[] values= values();
            
            for(ToFrontPolicy toFrontPolicy:values )
            {
                if(toFrontPolicy.config.equals(cfg.toLowerCase()))
                {
                    result=toFrontPolicy;
                    break;
                    
                }
                
            }
            return  result;
            
        }
        
    }
    
    /**
     * Read once per instance at construction from the "viewerToFront" property. Changes to the
     * property afterwards do not affect existing viewers.
     */
    protected ToFrontPolicy toFrontPolicy= ToFrontPolicy.fromConfig(thisLorratecApplication.getProperties("viewerToFront", "start")); //Start by default
    
    
    
    protected ViewerURL viewerURL = null;
    
    /**
     * Constructor
     */
    public Viewer( ) {
        buildViewer();
    }
    
    public Viewer( ViewerURL v ) {
        setURL(v);
        buildViewer();
    }
    
    void buildViewer()
    {
        addWindowListener(new MyWindowAdapter());
    }
    
    public Viewer(String name) {
        super(name);
        buildViewer();
    }
    
    public Viewer(String name, ViewerURL v) {
        super(name);
        setURL(v);
        buildViewer();
    }
    
    
    /**
     * Reapplying the current bounds after showing lets setBounds adjust them, because the window
     * insets are only known once the frame is displayable.
     */
    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        setBounds(getBounds());
    }
    
    /**
     * Adjusts the bounds to the window borders when needed, the first time or when the location changes.
     */
    @Override
    public void setBounds( Rectangle bounds ) {
        // Adjusts the first time, then only when the x or y of the location changes. A pure resize
        // after the first adjustment keeps the given bounds.
        if ( adjustmentNeeded() && (!adjustBounds || (getBounds() != null && (getBounds().x != bounds.x || getBounds().y != bounds.y))) ) {
            bounds = calculateBound(this, bounds);
            adjustBounds = true;
        }
        super.setBounds(bounds);
    }
    
    /**
     * When this viewer sits in the current previewer and the previewer's bottom edge falls within
     * the upper half of the requested bounds, the top is pushed down past that edge. Otherwise the
     * fit is checked against the screen height minus the previewer height.
     */
    public static Rectangle calculateBound(Viewer viewer, Rectangle bounds ){
        PreviewFramesManager pm = PreviewFramesManager.getInstance();
        
        if ( pm != null && pm.getCurrentPreviewer() != null ) {
            int index = pm.getCurrentPreviewer().getViewerIndexInThisPreviewer(viewer);
            if ( index != -1 ) {
                Insets insets = new Insets(0, 0, 0, 0);
                int yEnd = pm.getCurrentPreviewer().getY() + pm.getCurrentPreviewer().getHeight();
                
                if ( yEnd > bounds.getY() && yEnd < bounds.getY() + viewer.getHeight() / 2 ) {
                    // Example: previewer bottom at 300, bounds.y at 200 gives a top inset of |300
                    // - 200 - 8| = 92.
                    insets.top += Math.abs(yEnd - bounds.getY() - 8);
                }
                
                if ( insets.top != 0 ) {
                    bounds = ScreenUtilitiesCommon.adjustBounds(bounds, viewer.getInsets(), insets);
                }
                else {
                    bounds = calculateBounds(viewer, bounds, pm.getCurrentPreviewer().getHeight());
                }
            }
            else {
                bounds = calculateBounds(viewer, bounds, 0);
            }
        }
        else {
            bounds = calculateBounds(viewer, bounds, 0);
        }
        
        return bounds;
    }
    
    
    /**
     * Border adjustment happens only when the bounds height divides the usable screen height
     * almost exactly, i.e. the viewer tiles the screen. Example: a screen of 1080 and a height of
     * 540 give 2.0, so it adjusts. A height of 500 gives 2.16, so it does not.
     */
    private static Rectangle calculateBounds( Viewer viewer, Rectangle bounds, int previewerHeight ) {
        double doubleValue = ( ( ScreenUtilitiesCommon.getOneScreenSize().getHeight() - previewerHeight ) / bounds.getHeight() );
        int decimal = ( ( int ) doubleValue );
        double fractionDecial = doubleValue - decimal;
        
        // The tolerance of 1.5% on either side of a whole number absorbs rounding of tiled
        // heights.
        if ( fractionDecial <= 0.015 || fractionDecial >= 0.985 ) {
            bounds = ScreenUtilitiesCommon.adjustBounds(bounds, viewer.getInsets(), viewer.getJMenuBar());
        }
        
        return bounds;
    }
    
    /**
     * Adjusts only when border removal is enabled and the frame has at least one non-zero inset.
     */
    private boolean adjustmentNeeded() {
        Insets insets = getInsets();
        return insets != null && ScreenUtilities.removeBorder() && ( insets.top != 0 || insets.bottom != 0 || insets.right != 0 || insets.left != 0 );
    }
    
    
    /**
     * getters and setters
     */
    
    /**
     * Returns URL of this viewer
     *
     * @return ViewerURL This Viewer URL
     */
    public ViewerURL getURL() {
        return viewerURL;
    }
    
    /**
     * Sets URL of this viewer
     *
     * @param v ViewerUR this viewer URL
     */
    public void setURL(ViewerURL v) {
        this.viewerURL = v;
        ViewerManager.addViewer(this);
    }
    
    /**
     * returns viewer identification for activity log
     *
     * @return String string describing the viewer
     */
    public String toString() {
        if (viewerURL != null) {
            return "Viewer " + viewerURL.toString();
        }
        return "Unknown viewer";
    }
    
    
    /**
     * Services
     */
    
    
    /**
     * Shuts down everything related to this viewer
     *
     * @return boolean true => viewer finished
     */
    public boolean forceFinish() {
        
        return forceFinish(true);
    }
    
    /**
     * Shuts down everything related to this viewer
     *
     * @param renumberContinuous boolean not used here
     * @return boolean true => viewer finished
     */
    public boolean forceFinish(boolean renumberContinuous) {
        try {
            if(Capabilities.isMammo()&&getCurrentEm()!=null)
                HangingProtocolSequenceService.getInstance().removeViewerFromCache(getCurrentEm().getDmRef());
            dispose();
            
        } catch ( Exception e) {
            LOGGER.error("Error disposing", e);
        }
        
        // Only viewers that have a URL were registered, so only those are removed from
        // ViewerManager.
        if (getURL() != null) {
            ViewerManager.removeViewer(this);
            if (this instanceof ImageSliceViewer) {
                MeasureManager.getInstance().removeImageSlice((ImageSliceViewer) this);
            }
        }
        
        cleanMemory();
        
        return true;
        
    }
    
    
    
    
    /**
     * Brings the other viewers of the same document to front. The documents themselves are closed
     * only when this is the last such viewer and it is visible. Otherwise only this viewer is torn
     * down. Returns false when the user cancels closing.
     */
    public boolean finish(boolean force) {
        final String logMsgViewerString = "#"+this.hashCode()+" -> "+toString();
        try {
            PERF_LOGGER.info("Start closing viewer: "+logMsgViewerString);
            // This local counter shadows the unused static field. It starts at 1 for this viewer.
            int counter=0;
            basicElHeader ds = getCurrentEm();
            // Without a current element or document there is nothing to share, so the viewer is
            // simply torn down.
            if (ds == null || ds.getDmRef() == null)
                return (forceFinish());
            String th = ds.getDmRef().getId();
            List<Viewer> viewerList = ViewerManager.getViewerList();
            counter++;
            // The document ids are compared after trimming. A registered viewer with a null
            // document id would throw here.
            for (Viewer v : viewerList) {
                if (
                        (v!=this)&&
                                (v.getURL() != null) &&
                                (v.getURL().getDmId().trim().compareTo(th.trim()) == 0)
                        ) {
                    counter++;
                    v.toFront();
                    v.setVisible(true);
                }
                
            }
            
            // last visible viewer of this document: close the documents themselves
            if ((counter == 1) && isVisible()) {
                if ( !mayViewerBeClosed(force) ) {
                    return false;
                }
                return closeDocuments();
            }
            
            return forceFinish();
        } finally {
            PERF_LOGGER.info("End closing viewer: "+logMsgViewerString);
        }
    }
    
    
    /**
     * Without force, a confirmation is asked only when "confirmViewerClosing" is set. Choosing
     * Cancel (index 1) refuses the close.
     */
    protected boolean mayViewerBeClosed(boolean force) {
        return force || !thisLorratecApplication.getBooleanProperty("confirmViewerClosing", false) || LorratecDialog.dialog(
                Language.translate("Closing a document"),
                Language.translate("This is the last viewer of the document.") + "\n" +
                        Language.translate("Close this viewer ?"),
                Language.translate("OK"),
                Language.translate("Cancel"),
                this,
                LorratecDialog.ICON_QUESTION
        ) != 1;
    }
    
    /**
     * close all the documents associated to the viewer
     *
     * @return true to ask the viewer to continue closing
     */
    public boolean closeDocuments() {
        basicElHeader ds = getCurrentEm();
        if (ds != null && ds.getDmRef() != null) {
            return ((dm) ds.getDmRef()).killChildren();
        }
        return true;
    }
    
    /**
     * Closes (finish(); as it is this viewer-an ImageSliceViewer - inheriting) all existing viewers for the em
     * linked to this ImageSliceViewer.
     *
     * @param force		Indicates whether viewers that need user confirmation have to be closed anyway.
     */
    public void closeViewersForThisElement( boolean force ) {
        closeViewersForThisElement( force, true );
    }
    
    /**
     * Closes (finish(); as it is this viewer-an ImageSliceViewer - inheriting) all viewers for the em
     * linked to this ImageSliceViewer, except if thisViewerAlso is set to false.
     *
     * @param force			Indicates whether viewers that need user confirmation have to be closed anyway.
     * @param thisViewerAlso	Indicates whether this viewer also should be closed or not.
     */
    void closeViewersForThisElement( boolean force, boolean thisViewerAlso ) {
        basicElHeader ds = getCurrentEm();
        Viewer v = null;
        //Possible ds==null
        if( ds != null && ds.getDmRef() != null ) {
            String th = ds.getDmRef().getId();
            List<Viewer> viewerList = ViewerManager.getViewerList();
            for( int i = viewerList.size() - 1; i >= 0; i-- ) {	//looking for all the viewers for the same dm
                v = viewerList.get(i);
                // Assumes every registered viewer has a URL. The comparison is exact, without
                // trimming.
                if( v.getURL().getDmId().compareTo(th) == 0 && !v.getURL().equals(getURL()) ) {
                    v.finish( force );
                }
            }
        }
        
        if(thisViewerAlso) {
            v = null;
            ds = null;
            this.finish( force ); //shutting down this previous viewer
        }
    }
    
    
    /**
     * The goal of this method is to close viewers displaying images of the same study. This requires
     * that all history viewers are also closed.
     *
     * @param force Indicates whether viewers that need user confirmation have to be closed anyway.
     */
    public void closeViewersForThisStudy(boolean force) {
        if(!(this instanceof DicomStudyViewer))
        {
            this.finish(force);
            return;
        }
        
        DicomStudyViewer thisIw = (DicomStudyViewer) this;
        List<DocMM> initialDocs = thisIw.getConcernedDocuments(); // contains only current documents, without history
        
        // docs will also contain the history documents
        final Vector<DocMM> docs = new Vector<>(initialDocs);
        // addUniqueElements keeps the combined list free of duplicate documents when several
        // documents share history.
        for(DocMM doc : initialDocs)
            VectorUtilities.addUniqueElements(docs,  HangingProtocolManager.getInstance().getHistoryDocs(doc));
        
        Vector viewersToClose = new Vector();
        for(int ii = 0; ii < docs.size(); ++ii) {
            final DocMM doc = docs.elementAt(ii);
            
            if(doc.getNumberElements() == 0) {
                LOGGER.warn("Doc has no elements:" + doc);
                continue;
            }
            
            // Collecting viewers whose doc contains same study
            for(int jj  =0; jj < doc.getElementsVector().size(); ++jj) {
                final ElMM elmm = (ElMM) doc.getElementsVector().elementAt(jj);
                final List<Viewer> viewers = ViewerManager.getViewerList();
                
                for(Viewer viewer:viewers) {
                    if(viewer == this)
                        continue;
                    
                     final List<DocMM> concDocs = viewer.getConcernedDocuments();
                     // Only the first element of each concerned document is compared, so the study
                     // check relies on documents holding a single study.
                     boolean sameStudy = VectorUtilities.atLeastOne(concDocs, new Condition() {
                         public boolean test(Object object) {
                             DocMM d = (DocMM) object;
                             return d.getFirstElement().isSameStudy(elmm);
                         }
                     });
                     
                    if(sameStudy)
                        viewersToClose.addElement(viewer);
                }
            }
            
        }
        
        // Viewers are closed afterwards, because finish (<= close document) may remove viewers from ViewerManager in turn.
        for(int i = 0; i < viewersToClose.size(); ++i) {
            Viewer viewer = (Viewer) viewersToClose.elementAt(i);
            viewer.finish(force);
        }
        
        // removes the previewers containing these documents
        PreviewFramesManager.getInstance().removePreviewersContainsTheseDocuments(docs);
        
        this.finish(force);
        // Notified only after every viewer and previewer has been closed.
        ViewerManager.notifyCloseManyDocs();
    }
    
    /**
     * refresh the status information shown by this att only
     *
     * @param refreshInfo a refresh information
     * @param progress a progress value
     */
    public boolean refresh(WindowSpy.RefreshInfo refreshInfo, int progress) {
        return true;
    }
    
    /**
     * Returns the current element associated with this viewer
     */
    public basicElHeader getCurrentEm() {
        return null;
    }
    
    /**
     * Sets the decompressionFinished flag
     */
    public void setDecompressionFinished() {
        decompressionFinished = true;
    }
    
    /**
     * Returns the decompressionFinished flag
     */
    public boolean isDecompressionFinished() {
        return decompressionFinished;
    }
    
    public boolean isAdjustBounds() {
        return adjustBounds;
    }
    
    /**
     * Cleans the memory occupied by this viewer
     */
    public void cleanMemory() {
    }
    
    /**
     * ***************************************************************************
     * Controler interface implementation
     * ***************************************************************************
     */
    
    /**
     * Sets a state overloading the actual state
     *
     * @param state  The state to be set: Controler.AVAILABLE, Controler.THINKING...
     * @param number The state number
     * @return boolean True if device is controled, false if control refused
     */
    public boolean setProgressState(int state, int number) {
        return true;
    }
    
    /**
     * Gets the current state
     *
     * @param number The state number
     * @return int The current state of viewer
     */
    public int getState(int number) {
        return controlerState;
    }
    
    /**
     * Sets a state
     *
     * @param state  The state to reach: Controler.AVAILABLE, Controler.THINKING...
     * @param number The state number
     * @return boolean True if device is controled, false if control refused
     */
    public boolean setState(int state, int number) {
        controlerState = state;
        return true;
    }
    
    /**
     * Sets information message string (displayed in status bar or somewhere...)
     *
     * @param l      The string to be displayed<
     * @param number is the string number
     * @return boolean true if controlled
     */
    public boolean setInfoLine(String l, int number) {
        return true;
    }
    
    /**
     * Sets the cursor of this viewer
     *
     * @param c The new cursor is coming
     */
    public void setCursor(int c) {
        // Nothing: method is implemented by inherited viewer
    }
    
    /**
     * Brings the viewer to front (visible over other viewers or applications)
     */
    @Override
    public void toFront()
    {
        Runnable r =new  Runnable() {
            public void run() {
                LorratecSwingUtilities.setToFront(Viewer.this);
                Viewer.this.superToFront();
            }
        };
        
        SwingUtilities.invokeLater(r);
    }
    
    
    
    private void superToFront() {
        
        super.toFront();
    }
    
    public abstract String getViewerType();
    
    public abstract List<DocMM> getConcernedDocuments();
    
    public boolean concernsDoc(String id)
    {
        boolean result=false;
        basicElHeader bel=getCurrentEm();
        if(bel!=null)
        {
            DocMM doc= bel.getDmRef();
            if(doc!=null)
            {
                String docId= doc.getId();
                if((docId!=null)&&id.equals(docId))
                {
                    result=true;
                }
                
            }
            
        }
        return result;
        
    }
    
    
    public void dispatchKeyEvent(KeyEvent e) {        // do nothing by default
    }
    
    @Override
    public void setTitle(String title) {
        if(thisLorratecApplication.getBooleanProperty("prototype", false)){
            title+=thisLorratecApplication.getPrototypeTitleSuffix();
        }
        super.setTitle(title);
    }
    
    
    public void setToFront(ToFrontPolicy policy)
    {
        // Raises the window only when the given phase matches this viewer's configured policy.
        // NONE never matches START or END.
        if(this.toFrontPolicy==policy)
        {
            this.requestFocus();
            this.toFront();
        }
        
    }
    
    public void setFrontPolicy(ToFrontPolicy frontPolicy)
    {
        this.toFrontPolicy= frontPolicy;
    }
    
    public FrozenStateRestorable getFrozenState() {
        // default => no zoom, pan/offset etc
        return null;
    }
    
    @Override
    public void removeNotify() {
        super.removeNotify();
        LorratecSwingUtilities.swingMemoryLeakHacks(this);
    }
    
    public long getLastActivationDate() {
        return lastActivationDate;
    }
    
    // window event hooks, called by the window listener
    protected void onWindowActivated() {
        isViewerActivated = true;
        lastActivationDate = Calendar.getInstance().getTimeInMillis();
    }
    
    protected void onWindowDeactivated() {
        isViewerActivated = false;
    }
    
    protected void onWindowIconified() {
    }
    
    protected void onWindowDeiconified() {
    }
    
    /**
     * Shows or hides a shadow over the viewer
     *
     * @param obscure true to obscure the viewer
     */
    public void obscureViewer(boolean obscure) {
        // The shadow is installed only when no visible glass pane is in place, so an active glass
        // pane is not replaced.
        if (obscure) {
            Component oldGlassPane = getGlassPane();
            if (oldGlassPane == null || !oldGlassPane.isVisible()) {
                setGlassPane(shadowGlassPane);
            }
        }
        shadowGlassPane.setVisible(obscure);
    }
    
    private class MyWindowAdapter extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            // Closing an image viewer first lets a tracking diagram listener finish. Only if that
            // listener succeeds, and the viewer is not a previewer with "askforpreviewer", are
            // unsaved measures offered for saving.
            if(Viewer.this instanceof ImageSliceViewer){
                String autoSaveMeasures = thisLorratecApplication.getProperties("autoSaveMeasures", "askIfOpened");
                boolean ignore = false;
                
                // viewer is in a preview mode, just ignore saving of the measure
                if (PreviewFramesManager.getInstance() != null && PreviewFramesManager.getInstance().getCurrentPreviewer() != null
                    && PreviewFramesManager.getInstance().getCurrentPreviewer().getViewerIndexInThisPreviewer(Viewer.this) >= 0 && "askforpreviewer".equalsIgnoreCase(autoSaveMeasures)) {
                    ignore = true;
                }
                
                boolean newTrackingDiagramSaved = true;
                // This cast assumes that every ImageSliceViewer is a DicomStudyViewer.
                final TrackingDiagramCreator.TrackingDiagramWindowFinishListener trackingDiagramWindowFinishListener = ( (DicomStudyViewer) Viewer.this ).getTrackingDiagramWindowFinishListener();
                if( trackingDiagramWindowFinishListener != null ) {
                    newTrackingDiagramSaved = trackingDiagramWindowFinishListener.onWindowFinish( Viewer.this );
                }
                
                if (newTrackingDiagramSaved && !ignore && MeasureManager.getInstance().checkModifications((ImageSliceViewer)Viewer.this)) {
                    int ret = LorratecDialog.dialog(Language.translate("Unsaved measures"), Language.translate("Some measures have not been saved. Do you want to close the viewer anyway ?")
                        ,Language.translate("Save and close"), Language.translate("Close without saving"), Language.translate("Cancel"),
                        Viewer.this, LorratecDialog.ICON_WARNING);
                    
                    
                    switch (ret) {
                        case 0: // yes
                            MeasureManager.getInstance().save((ImageSliceViewer)Viewer.this);
                            Viewer.this.finish(false);
                            break;
                        case 1: // no
                            Viewer.this.finish(false);
                            break;
                        // Cancel keeps the viewer open and shows the measures window instead.
                        case 2: // cancel
                            // shows window
                            MeasureManager.getInstance().showWindow((ImageSliceViewer)Viewer.this);
                            return;
                    }
                }
                else {
                    Viewer.this.finish(false);
                }
            }
            else
                Viewer.this.finish(false);
        }
        
        @Override
        public void windowActivated(WindowEvent e) {
            onWindowActivated();
        }
        
        @Override
        public void windowDeactivated(WindowEvent e) {
            onWindowDeactivated();
        }
        
        @Override
        public void windowIconified(WindowEvent e) {
            onWindowIconified();
        }
        
        @Override
        public void windowDeiconified(WindowEvent e) {
            onWindowDeiconified();
        }
    }
    
    public long getLastNavigationDate() {
        return lastNavigationDate;
    }
    
    public String getLastNavigationDateReadable() {
        String printout;
        if(lastNavigationDate == -1L) {
            printout = "Undefined";
        } else {
            printout = DebugTools.getTimeStamp(lastNavigationDate);
        }
        
        return printout;
    }
    
    public long getLastUserNavigationDate() {
        return lastUserNavigationDate;
    }
    
    public String getLastUserNavigationDateReadable() {
        String printout;
        if(lastUserNavigationDate == -1L) {
            printout = "Undefined";
        } else {
            printout = DebugTools.getTimeStamp(lastUserNavigationDate);
        }
        
        return printout;
    }
    
    /**
     * Returns an empty string for non-image viewers. 2D positions are 1-based, e.g. a slice number
     * of 4 out of 20 gives "5/20".
     */
    public String getCurrentSlicePosition() {
        String currentSlicePosition = "";
        
        if(this instanceof ImageSliceViewer) {
            ImageSliceViewer isv = (ImageSliceViewer)this;
            if(isv.getTypeOfViewer()==ViewerType.VIEWER_3D) {
                DisplayedTextCache sharedDisplayedTextCache = isv.getDisplayedTextCache();
                currentSlicePosition = sharedDisplayedTextCache.getDicomImageTextIndex();
            } else {
                dicomStudy study = isv.getDicomStudy();
                ImageSlice is = isv.getLastClickedImageSlice();
                int sliceNb = is.getSliceParam().getSliceNumber();
                int totalNbSlices = study.getNbSlices();
                currentSlicePosition = (sliceNb+1)+"/"+totalNbSlices;
            }
        }
        
        return currentSlicePosition;
    }
    
    /**
     * Triggered by ourselves (e.g. auto-update of sliders);
     * Do not include sync triggers!
     *
     * @param reason what triggered the navigation
     */
    public void onViewerNavigated(String reason) {
        lastNavigationDate = System.currentTimeMillis();
        
        if(LOGGER.isTraceEnabled()) {
            String extraDetailLog = null;
            if(this instanceof ImageSliceViewer) {
                ImageSliceViewer isv = (ImageSliceViewer)this;
                ImageSliceViewerSynchronizationManager synchro = isv.getSynchro();
                PatientPosition3D synchroPosition = synchro.toPatientPosition();
                PatientPosition3D focusPointPosition = isv.getFocusPoint();
                
                extraDetailLog = "(patient ";
                if(synchroPosition != null) {
                    extraDetailLog += synchroPosition.toString();
                }
                
                extraDetailLog += ", focuspoint ";
                if(focusPointPosition != null) {
                    extraDetailLog += focusPointPosition.toString();
                }
                
                extraDetailLog += ", "+getCurrentSlicePosition();
                extraDetailLog += ")";
            }
            
            LOGGER.trace("Viewer {} #{} navigated to position {} @{}. Triggered by {}", getViewerType(), hashCode(), extraDetailLog != null ? extraDetailLog : "", DebugTools.getTimeStamp(lastNavigationDate), reason);
        }
    }
    
    /**
     * Triggered by the user himself/herself / keyboard triggers etc (e.g. scroll slice, set presentation);
     * sync. triggers etc do count as well!
     *
     * @param reason what triggered the navigation
     */
    public void onUserNavigated(String reason) {
        lastUserNavigationDate = System.currentTimeMillis();
        
        if(LOGGER.isTraceEnabled()) {
            String extraDetailLog = null;
            if(this instanceof ImageSliceViewer) {
                ImageSliceViewer isv = (ImageSliceViewer)this;
                ImageSliceViewerSynchronizationManager synchro = isv.getSynchro();
                PatientPosition3D synchroPosition = synchro.toPatientPosition();
                PatientPosition3D focusPointPosition = isv.getFocusPoint();
                
                extraDetailLog = "(patient ";
                if(synchroPosition != null) {
                    extraDetailLog += synchroPosition.toString();
                }
                
                extraDetailLog += ", focuspoint ";
                if(focusPointPosition != null) {
                    extraDetailLog += focusPointPosition.toString();
                }
                
                extraDetailLog += ", "+getCurrentSlicePosition();
                extraDetailLog += ")";
            }
            
            LOGGER.trace("Viewer {} #{} user navigated to position {} @{}. Triggered by {}", getViewerType(), hashCode(), extraDetailLog != null ? extraDetailLog : "", DebugTools.getTimeStamp(lastUserNavigationDate), reason);
        }
    }
    
    public void setFullScreen() {
        setExtendedState(JFrame.MAXIMIZED_BOTH);
    }
}
