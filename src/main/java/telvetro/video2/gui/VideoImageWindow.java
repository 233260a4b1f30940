/*
 * Plays one video file in an image window in place of a stack of image slices. When decompression
 * is reported finished, startPlaying picks a path from the DICOM study or the instantiated
 * element. setupGui then gets a controller from PlayerFactory, sizes the slice container, starts
 * playback, adds the controls panel on the event thread and fires a ready event. Controller update
 * events reach the first slice, which createImageSlice always makes a VideoImageWindowSlice.
 * Closing terminates the controller and cancels pending subsequence export jobs. The status-bar
 * progress monitor is shared by saving and exports.
 */
package telvetro.video2.gui;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.awt.ProgressGlassPane;
import lorratec.awt.ScreenInformation;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.db.DocMM;
import lorratec.db.ElBundle;
import lorratec.db.basicElHeader;
import lorratec.om.ExportManager;
import lorratec.om.image.ActionImageMagnifier;
import lorratec.om.image.ActionNull;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.ImageWindowSlice;
import lorratec.om.image.InstantiatedEl;
import lorratec.om.image.JAIRenderedImage;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.action.window.impl.ImageWindowAction;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.freezeworkspace.states.FrozenStateRestorable;
import lorratec.om.image.freezeworkspace.states.VideoImageWindowFrozenState;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.PatientPosition3D;

import telvetro.video2.actions.SubsequenceDicomMPEGExportLocalAction;
import telvetro.video2.actions.SubsequenceJob;
import telvetro.video2.actions.SubsequenceMPEGExportLocalAction;
import telvetro.video2.launchers.PlayerFactory;
import telvetro.video2.launchers.TMAbstractVideoController;
import telvetro.video2.model.Subsequence;
import telvetro.video2.utils.SimpleProgressMonitor;

public class VideoImageWindow extends ImageWindow {

    /**
     * Used for video playback and sizing messages, while errors and copy results go to LOGGER.
     */
    private final static Logger VIDEO_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_VIDEO);

    public static final int MAX_OPENED_VIDEO_WINDOW_COUNT = 1;

    /**
     * Stays null until setupGui gets a player, so every close path checks for null before
     * terminating it.
     */
    private TMAbstractVideoController videoController = null;
    /**
     * Registered on the controller's event producer in setupGui; it forwards only UpdateEvent
     * instances to update().
     */
    private IEventListener launcherEventListener;
    /**
     * Supplies the file URL in startPlaying only when the window has no DICOM study.
     */
    private InstantiatedEl element;

    private dicomHeader dcmHeader;

    private boolean streaming = false;

    private SimpleProgressMonitor progressMonitor;

    /**
     * Jobs are added through the live list returned by getSubsequenceJobs, and
     * doWindowCloseOperations cancels them and empties the list.
     */
    private List<SubsequenceJob> subsequenceJobs = new LinkedList<>();

    /**
     * Builds a window with no DICOM header and streaming turned off.
     */
    public VideoImageWindow(DisplayedStudy study, boolean autoShow){
        this(study, autoShow, null, false);
        initializeVideoImageWindow();
    }

    @Override
    public void reshape(int x, int y, int width, int height) {
        // make sure that the window will never be larger than the screen hosting it
        Dimension screenSize = getHostingScreenSize();
        // Clamps width and height to the screen that contains the window's current center. If no
        // screen contains that center, the hosting size is 0x0, and the requested size is kept.
        if (screenSize.width <= 0 || screenSize.height <= 0) {
            super.reshape(x, y, width, height);
            return;
        }
        // Example: a request for 2500x1600 on a 1920x1080 screen gives 1920x1080, and the position
        // x, y is kept as requested.
        super.reshape(x, y, Math.min(screenSize.width, width), Math.min(screenSize.height, height));
    }

    /**
     * The super constructor runs first, so the header and streaming flag are set only after the
     * base window exists.
     */
    public VideoImageWindow(DisplayedStudy study, boolean autoShow, dicomHeader dcmHeader, boolean doStreaming){
        super(study, autoShow);
        this.dcmHeader = dcmHeader;
        this.streaming = doStreaming;
        initializeVideoImageWindow();
    }

    /**
     * Sets mouse tools so the center button does nothing and the right button magnifies. Installs
     * a hidden progress glass pane for loading, and adds the close listener.
     */
    private void initializeVideoImageWindow() {
        // Static flag shared by every JAIRenderedImage; dispose sets it back to false.
        JAIRenderedImage.forceDisableTileCache = true;
        mouseToolsManager.setTool(new ActionNull(), MouseToolsManager.ToolSides.CENTER, false);
        mouseToolsManager.setTool(new ActionImageMagnifier(), MouseToolsManager.ToolSides.RIGHT, false);
        progressGlassPane = new ProgressGlassPane(this);
        progressGlassPane.setVisible(false);
        setGlassPane(progressGlassPane);

         /* Listener cycle de vie spécifique à la fenetre de video */
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if(videoController != null) {
                    videoController.terminate();
                }

                doWindowCloseOperations();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                if(videoController != null) {
                    videoController.terminate();
                }

                doWindowCloseOperations();
                finish(false);
            }
        });
    }

    @Override
    public void dispose() {
        JAIRenderedImage.forceDisableTileCache = false;
        super.dispose();
    }

    @Override
    public boolean containsColor(){
        return false;
    }

    @Override
    public boolean isMatrixDimEnabled(){
        return false;
    }

    @Override
    public void setDecompressionFinished(){
        super.setDecompressionFinished();
        startPlaying();
    }

    /**
     * Holds the file list separately from currentFile. setFiles replaces it, while addFiles
     * appends and skips duplicates.
     */
    private List<String> files = new ArrayList<String>();
    private String currentFile;

    /**
     * Null unless computeResizedPictureSize found the first slice narrower than the video.
     */
    private Dimension resizedPictureSize;

    private VideoControlsPanel imageControlPanel;

    /**
     * These strings must match between getExportFormats and export, because export dispatches on
     * the exact name.
     */
    private static final String EXPORT_FORMAT_MPEG = "MPEG";

    /**
     * Captured by isExportAllowed; notifySubsequencesAvailable needs that call to have happened
     * first, or this is still null.
     */
    private ImageWindowAction exportAction;

    /**
     * Sets the files this window should display
     * @param fileNames the file names
     */
    public void setFiles(List<String> fileNames) {
        // Copies the names one by one, so later changes to the caller's list do not affect this
        // window.
        files.clear();
        for( String s : fileNames) {
            files.add(s);
        }
    }

    /**
     * Tests whether this window has more than one file to display
     * @return true if it has, false otherwise
     */
    public boolean hasFiles() {
        // Returns true only for two or more files; a single file gives false.
        return files.size() > 1;
    }

    /**
     * Gets the current file which is displayed
     * @return the file
     */
    public String getCurrentFile() {
        return currentFile;
    }

    public VideoControlsPanel getVideoControlsPanel() {
        return imageControlPanel;
    }

    /**
     * With a study, its video file path is preferred and its URL is the fallback; without one, the
     * element's URL is used.
     */
    private void startPlaying() {
        String fileName = null;

        if( getDicomStudy() != null ) {
            fileName = getDicomStudy().getVideoFilePath();
            if( fileName == null ) fileName = getDicomStudy().getUrl();
            currentFile = fileName;
        } else {
            fileName = element.getUrl();
        }
        currentFile = fileName;
        setupGui();
    }

    /**
     * For each job, marks its progress model canceled, deletes its export file and removes it
     * through the iterator. A repeated call therefore finds no jobs.
     */
    private void doWindowCloseOperations() {
        Iterator<SubsequenceJob> jobIt = subsequenceJobs.iterator(); 
        while(jobIt.hasNext()){
        	SubsequenceJob job = jobIt.next();
        	job.getJobProgressModel().setCanceled(true);
        	job.getSubsequenceExportFile().delete();
        	jobIt.remove();
        }

        setState(1, 1);
        if( videoController != null  ) videoController.doFileCloseOperations();
    }

    /**
     * Needs the controller and at least one slice. Example: slice width 640 and video 1280x720
     * give ratio 2.0 and height round(720/2.0)=360, so the size is 640x360. If the slice is at
     * least as wide as the video, the field is left unchanged.
     */
    private void computeResizedPictureSize(){
        if( getImageSlices().get(0).getWidth() < videoController.getVideoWidth() ){
            double ratio = (double)videoController.getVideoWidth()/getImageSlices().get(0).getWidth();
            int recomputedPictureHeight = (int)Math.round(videoController.getVideoHeight()/ratio);
            
            VIDEO_LOGGER.info("Picture size "+videoController.getVideoWidth()+" --> "+getImageSlices().get(0).getWidth()+" "+videoController.getVideoHeight()+" --> "+recomputedPictureHeight+" ");
            
            resizedPictureSize = new Dimension(getImageSlices().get(0).getWidth(), recomputedPictureHeight);
            VIDEO_LOGGER.info("Size applied "+resizedPictureSize.getWidth()+" "+resizedPictureSize.getHeight());
        }
    }
    
    /**
     * Uses the window's center point and returns the bounds of the first listed screen containing
     * it, or 0x0 when none does.
     */
    private Dimension getHostingScreenSize() { 
        Dimension maxPictureSize = null;
        Rectangle bounds = getBounds();
        Point windowPosition = new Point(bounds.x + bounds.width /2, bounds.y + bounds.height / 2);
        for(ScreenInformation.Screen sc : ScreenInformation.getInstance().getList()) {
            if(!ScreenInformation.isPointOutsideScreen(sc, windowPosition)) {
                maxPictureSize = new Dimension(sc.getBounds(false).width, sc.getBounds(false).height);
                break;
            }
        }
        if(maxPictureSize == null) {
            maxPictureSize = new Dimension(0, 0);
        }
        return maxPictureSize;
    }

    /**
     * The listener is created and the preferred size set before play() starts the controller. An
     * exception in the first block is only logged, and the window is still packed and shown.
     */
    private void setupGui() {

        try {
            videoController = PlayerFactory.getPlayer(currentFile, true);
            videoController.setImageWindow(this);

            launcherEventListener = new IEventListener() {
                @Override
                public void eventReceived(Event event) {
                    if( event instanceof TMAbstractVideoController.UpdateEvent ) {
                        update(videoController);
                    }
                }
            };

            computeResizedPictureSize();

            // Falls back to the video's native size when no downscaling was computed.
            if(resizedPictureSize!=null){
                imageSliceContainerPanel.setPreferredSize(resizedPictureSize);
            }else{
                imageSliceContainerPanel.setPreferredSize(new Dimension(videoController.getVideoWidth(), videoController.getVideoHeight()));
            }

            videoController.getEventProducer().addEventListener( launcherEventListener );

            videoController.play();

            // imageControlPanel stays null until this task runs. isExportAllowed checks for that,
            // while getExportFormats and getFrozenState expect the panel to exist.
            SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run() {
                    imageControlPanel = new VideoControlsPanel(videoController,VideoImageWindow.this);
                    mainPanel.add(imageControlPanel, BorderLayout.NORTH);
                    imageControlPanel.setToolTipText(Language.translate("Video control panel"));
                    mainPanel.doLayout();
                    redrawInside();
                }
            });

            // Fired on the calling thread, so listeners can receive it before the queued
            // controls-panel task has added the panel.
            eventProducer.fireEvent(new VideoImageWindowReadyEvent(this));
        } catch(Exception e) {
            e.printStackTrace();
            LOGGER.error("", e);
        }

        try {
            // Queued after the controls-panel task from the same thread, so the event queue runs
            // pack() once the panel is in the layout.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    pack();
                    setVisible(true);
                }
            });
        } catch(Exception e) {
            LOGGER.error("", e);
        }

        // On every resize, the first slice re-centers its image.
        addComponentListener(new ComponentAdapter(){
            @Override
            public void componentResized(ComponentEvent e) {
                ((VideoImageWindowSlice)getImageSlices().get(0)).doImageCentering();
            }
        });
    }

    void update(TMAbstractVideoController videoController) {
        // The empty check guards against update events that arrive before any slice exists.
        if(!getImageSlices().isEmpty()) ((VideoImageWindowSlice)getImageSlices().get(0)).update(videoController);
    }

    /**
     * Callers get a read-only view; changes go through setFiles or addFiles.
     */
    public List<String> getFiles() { return Collections.unmodifiableList(files); }

    /**
     * Each path is added before the next is checked, so duplicates inside the argument list are
     * also added only once.
     */
    public void addFiles(List<String> files) {
        for( String filepath : files ) {
            if( this.files.contains( filepath ) ) continue;
            this.files.add(filepath);
        }
    }

    @Override
    protected ImageWindowSlice createImageSlice(int sliceIndex) {
        return new VideoImageWindowSlice(this, this.getBaseDisplayedStudy());
    }

    @Override
    protected void updateSlice(int i) { }

    public dicomHeader getDcmHeader() {
        return dcmHeader;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public Dimension getResizedPictureSize(){
        return resizedPictureSize;
    }

    /**
     * Both MPEG formats are offered only when at least one subsequence is recorded; otherwise the
     * list is empty.
     */
    @Override
    public List<String> getExportFormats(List<ExportManager.SpecialExport> specialExports) {
        List<String> formats = new Vector<String>();
        if(!imageControlPanel.getVideoRecordModel().getSubsequences().isEmpty()){
            formats.add(EXPORT_FORMAT_MPEG);
            formats.add("DICOM-MPEG");
        }
        return formats;
    }

    @Override
    public Boolean export(String ext, ExportManager manager) {
        if( (ext.compareTo("DICOM-MPEG") == 0) ) return new SubsequenceDicomMPEGExportLocalAction(videoController, imageControlPanel).performExport(manager.getDestinationFile());
        else if( (ext.compareTo(EXPORT_FORMAT_MPEG) == 0) )	return new SubsequenceMPEGExportLocalAction(videoController, imageControlPanel).performExport(manager.getDestinationFile());
        else return super.export(ext, manager);
    }

    /**
     * There are three paths. A bundle is written uncompressed under its original file name, with a
     * free-space check and progress shown. A plain DICOM study has its video file copied. Any
     * other document is only logged.
     */
    public void saveVideoAs(File destinationDirectory) {
        dicomStudy ds = getDicomStudy();
        DocMM doc = ds.getDmRef();
        basicElHeader element = doc.getFirstElement();

        // With no first element, the study itself is used, so a dicomStudy reaches the copy
        // branch.
        if( element == null ) element = ds;

        if(element instanceof ElBundle) {
            ElBundle bundleElt = (ElBundle)element;
            File destinationFile = new File(destinationDirectory,bundleElt.getOriginalFileName());
            if( destinationFile.exists() ) {
                // Example: if clip.mpg already exists, a unique name is built from base clip and
                // extension .mpg in the same directory.
                destinationFile = FileUtilities.getUniqueFileName(destinationDirectory, FileUtilities.getBaseFileName(destinationFile), "."+FileUtilities.getExtension(destinationFile));
            }
            ProgressModel progressModel = bundleElt.getCompressor().getExportProgressModel();
            progressMonitor.setProgressModel(progressModel);

            String fileSize = "";

            File dataFile = new File(bundleElt.getPureDataFilename());
            // The free-space check and size text need the data file to exist; otherwise the
            // message shows an empty size.
            if(dataFile.exists()) {
                if(dataFile.length() > destinationDirectory.getFreeSpace()) {
                    JOptionPane.showMessageDialog(this, String.format(Language.translate("Not enough free space on disk to save file (required: %s, free space %s)."), FileUtilities.sizeToString(dataFile.length()),FileUtilities.sizeToString(destinationDirectory.getFreeSpace())), Language.translate("Error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                fileSize = FileUtilities.sizeToString(dataFile.length());
            }

            progressMonitor.setMessage(Language.translateMessage("Saving a {0} video file to {1} ...", fileSize, destinationDirectory.getAbsolutePath()));
            progressMonitor.start();

            // A null result from the compressor means the file was not written. Either way the
            // info line and progress monitor are cleared.
            if( bundleElt.getCompressor().generateTempUncompressedFile(destinationDirectory, destinationFile.getName(), null) == null ) {
                VIDEO_LOGGER.info("Could not save video file!");
                infoLineOnInfoPanel.setText("");
                progressMonitor.reset();
                JOptionPane.showMessageDialog(this, Language.translate("The video file could not be saved"), Language.translate("Error"), JOptionPane.ERROR_MESSAGE);
            } else {
                infoLineOnInfoPanel.setText("");
                progressMonitor.reset();

                // When the user canceled during generation, no saved-as message is shown.
                if (!progressModel.isCanceled()) {
                    infoLineOnInfoPanel.setText(Language.translate("Video file saved as") + " : " + destinationFile.getName());
                }
            }
        } else if(element instanceof dicomStudy) {
            File videoFile = new File(ds.getVideoFilePath());
            if(videoFile.exists() && videoFile.isFile()) {
                // Every ".vid" in the name becomes ".mpg"; copy failures are logged and the info
                // line is left unchanged.
                File destinationFile = new File(destinationDirectory, videoFile.getName().replace(".vid", ".mpg"));
                try {
                    FileUtilities.copyFile(videoFile.getPath(), destinationFile.getPath());
                    LOGGER.info("Video exported to [" + destinationFile + "]");
                    infoLineOnInfoPanel.setText(Language.translate("Video file saved as") + " : " + destinationFile);
                } catch (Exception e) {
                    LOGGER.error("Impossible to copy the video file [" + videoFile + "] to the destination [" + destinationFile + "]", e);
                }
            }
        } else LOGGER.info("Save As not implemented for this kind of document:" + doc);
    }

    @Override
    public boolean isExportAllowed(ImageWindowAction action){
        exportAction = action;
        return super.isExportAllowed(action)&&imageControlPanel!=null&&!imageControlPanel.getVideoRecordModel().getSubsequences().isEmpty();
    }

    public void notifySubsequencesAvailable(boolean available){
        exportAction.setEnabled(available);
    }

    /**
     * Returns the live list so export code can register jobs that closing the window will cancel.
     */
    public List<SubsequenceJob> getSubsequenceJobs(){
    	return subsequenceJobs;
    }
    
    @Override
    public void doFileChangeDemographics() {
        // The view is redrawn after the study's demographics change so the new data is shown.
        getDicomStudy().changeDemographics(this);
        redrawInside();
    }

    @Override
    public void restoreThisViewer() {
        // Packing first sizes the window to its content before the base class restores it.
        pack();
        super.restoreThisViewer();
    }

    @Override
    public boolean isWindowSupportingOrthoPointer(){
        return false;
    }

    @Override
    protected void addActions() {
        setActions(new VideoImageWindowActions(this));
    }

    @Override
    public void updateMenus(){
        VideoImageWindowActions.updateVideoImageWindowMenus(this);
    }

    @Override
    protected void menuConstructor(){
        VideoImageWindowActions.constructVideoImageWindowMenu(this);
    }

    @Override
    public boolean isImageSelectionAllowed(){
        return false;
    }

    /**
     * Column 0 holds the info line and takes nearly all extra width (weight 2 against 0.01).
     * Column 1 holds the progress monitor, unstretched, with 1-pixel vertical and 3-pixel
     * horizontal insets.
     */
    @Override
    protected void buildStatusBar() {
        infoPanel.setMinimumSize(new Dimension(100, 20));
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        c.gridheight = 1;
        c.gridwidth  = 1;
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 2;
        c.anchor = GridBagConstraints.WEST;
        infoLineOnInfoPanel.setAlignmentX(LEFT_ALIGNMENT);

        infoPanel.setLayout(gbl);
        infoPanel.add(infoLineOnInfoPanel, c);
        infoLineOnInfoPanel.setFont(new Font("Dialog", Font.PLAIN, 10));
        infoLineOnInfoPanel.setMinimumSize(new Dimension(70, 20));
        c.gridx++;
        c.insets = new Insets(1, 3, 1, 3);
        c.fill = GridBagConstraints.NONE;

        // Created only here, so resetProgress, setProgressModel, setProgressMessage and
        // saveVideoAs need buildStatusBar to have run.
        progressMonitor = new SimpleProgressMonitor();
        progressMonitor.setMessage("Exporting sub-sequence");
        c.weightx = 0.01;
        infoPanel.add(progressMonitor, c);

        LorratecSwingUtilities.disableFocus(progressMonitor);
    }

    public void resetProgress() {
        progressMonitor.reset();
    }

    public void setProgressModel(ProgressModel progressModel) {
        progressMonitor.setProgressModel(progressModel);
    }

    public void setProgressMessage(String message) {
        progressMonitor.setMessage(message);
    }

    /**
     * Returns null when no glass pane exists.
     */
    public ProgressModel getLoadingProgressModel() {
        ProgressModel progressModel = null;

        if( progressGlassPane != null ) progressModel = progressGlassPane.getProgressModel();

        return progressModel;
    }

    public void setLoadingProgressModel(ProgressModel progressModel) {
        if( progressGlassPane != null ) progressGlassPane.setProgressModel(progressModel);
    }

    public void setDcmHeader(dicomHeader dcmHeader) {
        this.dcmHeader = dcmHeader;
    }

    @Override
    public FrozenStateRestorable getFrozenState() {
        // Saves bounds, recorded subsequences, slider position, last activation and one parameter
        // set per document. Studies sharing a DocMM keep only the last parameters put.
        List<Subsequence> subsequences = getVideoControlsPanel().getVideoRecordModel().getSubsequences();
        long currentPosition = getVideoControlsPanel().getSlider().getLongValue();

        Map<DocMM, ImageWindowParam> docsToSave = new HashMap<>();
        for( DisplayedStudy ds : getDisplayedStudies().getList() ) {
            docsToSave.put(ds.getDicomStudy().getDmRef(), getImageWindowParam(ds.getDicomStudy()));
        }

        return new VideoImageWindowFrozenState(this.getBounds(), docsToSave, subsequences, currentPosition, getLastActivationDate());
    }

    /**
     * Fired by setupGui with this window as the source once the player has started.
     */
    public static class VideoImageWindowReadyEvent extends Event {

        public VideoImageWindowReadyEvent(VideoImageWindow viw) {
            super(viw);
        }
    }

    @Override
    public PatientPosition3D getFocusPoint() {
        return null;
    }

    @Override
    public String getViewerType() {
        return "Video";
    }
}
