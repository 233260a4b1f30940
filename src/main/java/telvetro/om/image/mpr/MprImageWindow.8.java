package telvetro.om.image.mpr;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import lorratec.db.DocMM;
import lorratec.momo.IDownloadStrategy;
import lorratec.momo.IDownloadStrategyFactory;
import lorratec.net.ViewerURL;
import lorratec.om.MultiPhaseNavigation;
import lorratec.om.ViewerWithBookmarks;
import lorratec.om.ViewerWithFusion;
import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageSliceViewerWithSUV;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.MousePointer;
import lorratec.om.image.RefLineManager;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomWindowSpy;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.freezeworkspace.states.FrozenStateRestorable;
import lorratec.om.image.irm.BasicKeySerieGenerator;
import lorratec.om.image.irm.KeySerieSequencer;
import lorratec.om.image.irm.VoxelDicomImage;
import lorratec.om.image.irm.VoxelDicomImages;
import lorratec.om.image.layer.DefaultFusionControlPanel;
import lorratec.om.image.layer.FusionControlPanel;
import lorratec.om.image.layer.StudyLayer;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.layer.fusion.FusionCorregistrationModel;
import lorratec.om.image.propagation.IDisplayedParamViewerPropagationStrategy;
import lorratec.om.image.sliceParam;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.displayedtexts.DisplayedTextXYZMpr;
import telvetro.om.image.mpr.propagationStrategy.MprWindowPropagationStrategy;
import telvetro.om.image.mpr.workspaces.IWorkspaceWithWorkingPanel;
import telvetro.om.image.mpr.workspaces.MprWorkspace;

public class MprImageWindow extends ImageSliceViewer implements MousePointer.OrthoPointerWindow, ViewerWithFusion, ImageSliceViewerWithSUV, IDownloadStrategyFactory, 
        ViewerWithBookmarks, dicomWindowSpy.MaximumDecompressionQueueSizeViewer, RefLineManager.RefLinePresenter
{
    private Map<String, List<StudyParams>> specificSliceParam = new HashMap<String, List<StudyParams>>();
    
    private MprImageWindowActions actions;
    
    private VoxelDataImporter voxelDataImporter;
    private VoxelData currentVoxelData;
    
    private VoxelDicomImages voxelDatas;

    private VoxelDicomImages fusionVoxelDatas;

    
    private VoxelDataImporter fusionVoxelDataImporter;
    private VoxelData fusionVoxelData;
    private final DisplayedStudyList mprReconstructionDisplayedStudies = new DisplayedStudyList();
    
    private boolean isAxeRotating;
    private boolean xyzDisplayAdded;
    private String workspaceId;
    
    private boolean atLeastOneSerieRemoved;
    private MprWindowPropagationStrategy mprWindowPropagationStrategy;

    public class UnableToOpenInMPRException extends Exception {
        public UnableToOpenInMPRException(String s) {
            super(s);
        }
    }

    private static class StudyParams {
        private dicomStudy ds;
        private ImageWindowParam params;  
        public StudyParams(dicomStudy ds, ImageWindowParam params)
        {
            this.ds=ds;
            this.params=params;
            
        }
        public dicomStudy getDicomStudy() {
            return ds;
        }
        public ImageWindowParam getParams() {
            return params;
        }  
    }
    
    public void setAndAjustFocusPoint(MprFocusPointManager focuPointManager, VoxelPosition3D focusPoint, boolean isAdjusting)
    {
        focuPointManager.setFocusPoint(focusPoint, isAdjusting);
    }
        
    private void onFirstFusionDecompressionFinished()
    {
        // The fusion match parameters are updated here on the calling thread. The UI work is
        // deferred to the EDT, and reconstruction is disabled right away.
        updateFusionMatchParameters();

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // The fusion panel is created only once, and only after the first fusion import
                // has finished. Mouse tools are refreshed on every call either way.
                if (fusionControlPanel == null)
                {
                    if (getFusionVoxelData().isFirstImportationFinished())
                    {
                        fusionControlPanel = new FusionControlPanel(MprImageWindow.this);
                        MprWorkspace mprWorkspace = getWorkspace();
                        if (mprWorkspace != null)
                        {
                            mprWorkspace.addPanelToToolPanel(fusionControlPanel,"FUS");
                            mprWorkspace.onFirstFusionDecompressionFinished();
                        }
                    }
                }
                updateDefaultMouseTools();
                actions.updateMouseConfigPossibilities();
            }
        });
        getWorkspace().getControlPanel().setReconstructionEnabled(false);      
    }
    
    public void updateMenus()
	{
		if(getJMenuBar()!= null)
		{
			menuConstructor();
		}
	}
    
    public dicomStudy getDicomStudyToExport() {
    	// With two or more studies displayed (fusion), transparency picks what to export. At 0 the
    	// first study is exported, at 255 the second, and in between a new study is built from the
    	// blended image of one slice.
    	if ((getDisplayedStudies()).size() > 1) {

            if (getImageWindowParam().getTransparency()==0)
    		  return (getDisplayedStudies().get(0)).getDicomStudy();
            else if (getImageWindowParam().getTransparency()==255)
                return (getDisplayedStudies().get(1)).getDicomStudy();
            else
            {
                dicomStudy toExport = new dicomStudy();
                toExport.setPatient(getDicomStudy().getPatient());
                MprImageWindowSlice slice;
                // Slice choice order is the working panel when the workspace has one, else the
                // last clicked slice, else the first MPR slice.
                if (getWorkspace() instanceof IWorkspaceWithWorkingPanel) {
                    slice = getWorkspace().getWorkingPanel();
                } else {
                    slice = (MprImageWindowSlice) getLastClickedImageSlice();
                }
                if (slice == null) {
                    slice = (MprImageWindowSlice) getMprImageSlices().get(0);
                }

                dicomImage image = slice.getDicomImageForExport();
                toExport.addThisSliceToStudy(image);
                return toExport;
            }
    	
    	}

    	return getCurrentDisplayedStudy().getDicomStudy();
    }

    
    public void addPanelInMainPanel(JComponent panel)
    {
    	getWorkspace().addPanelToToolPanel(panel);
    }
    
    public void addFusionControlPanelInMainPanel(DefaultFusionControlPanel panel)
    {
    	getWorkspace().addFusionControlPanelInMainPanel(panel);
    }
    
    public void removeFusionControlPanel(DefaultFusionControlPanel panel)
    {
    	getWorkspace().removePanelFromToolPanel(panel);
    }
    
    
    public synchronized IDownloadStrategy getDownloadStrategy()
	{
		return voxelDataImporter.getDownloadStrategy();
	}



	public void addBookmark() {
		getBookmarkHistory().doRecord();
	}

    public StudyLayer getCurrentLayer()
    {
    	return getMprStudy().getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.OBJECTS);
    }
	
    /**
     * Maximizes the given slice, or restores the layout if it is already maximized
     * or if the given slice is null.
     * @param imageSlice
     * @param propagate
     */
    public void toggleMaximizeSlice(MprImageWindowSlice imageSlice, boolean propagate)
    {
        String sliceId = null;
        // A null slice, or the slice that is already maximized, means "restore the layout".
        // Otherwise the given slice becomes the maximized one.
        if (imageSlice == null || imageSlice.getMprId().equals(getMprImageWindowParam().getMaximizedSliceId()))
        {
            // With a null argument the maximized slice is looked up by id, so the XYZ text can be
            // removed from it. If nothing was maximized it stays null, and the removal below then
            // relies on xyzDisplayAdded being false.
            if (imageSlice == null && getMprImageWindowParam().getMaximizedSliceId() != null) {
	            imageSlice = getSliceFromMprId(getMprImageWindowParam().getMaximizedSliceId());
            }
            if (xyzDisplayAdded)
            {
                imageSlice.getDisplayedTextList().removeTextFromList(DisplayedTextXYZMpr.class);
                xyzDisplayAdded = false;
            }
            getMprImageWindowParam().setMaximizedSliceId(null);
        }
        else
        {
            sliceId = imageSlice.getMprId();
            getMprImageWindowParam().setMaximizedSliceId(sliceId);
            // The XYZ text is added only if the slice does not already show it. xyzDisplayAdded
            // records whether this method added it, so that restoring removes only text it put
            // there.
            if (!imageSlice.getDisplayedTextList().containsClass(DisplayedTextXYZMpr.class))
            {
            	imageSlice.getDisplayedTextList().addText(new DisplayedTextXYZMpr(imageSlice,
            			DisplayedTextList.Corner.BOTTOMLEFT, 0.0F));
            	xyzDisplayAdded = true;
            }
            else
            {
                xyzDisplayAdded = false;
            }
        }
        // Only linked MPR windows in the same current workspace get the new maximized id, because
        // a slice id is meaningful only within one workspace layout. Their own XYZ text is not
        // touched here.
        List<ImageSliceViewer> linkedViewers = getViewersForPropagation(true, false);
        if(propagate && linkedViewers != null && !linkedViewers.isEmpty())
        {
            for (ImageSliceViewer isv : linkedViewers)
            {
                if (isv instanceof MprImageWindow)
                {
                    MprImageWindow miw = (MprImageWindow) isv;
                    // A null sliceId here makes linked windows restore their layout as well.
                    if (miw.getWorkspacesManager().getCurrentWorkspace().getId().equals(getWorkspacesManager().getCurrentWorkspace().getId()))
                        miw.getMprImageWindowParam().setMaximizedSliceId(sliceId);
                }
            }
        }
    }
    
    public boolean isSliceMaximized(MprImageWindowSlice imageSlice)
    {
        return imageSlice != null && imageSlice.getMprId().equals(getMprImageWindowParam().getMaximizedSliceId()); 
    }
    
    private synchronized void onVtkConnectionProblem(final RemoteException e)
    {
        // This can be called from a remote or worker thread. It re-posts itself to the EDT so that
        // the dialog and finish() run on the Swing thread.
        if (!SwingUtilities.isEventDispatchThread())
        {
            // handle the error on the EDT
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    onVtkConnectionProblem(e);
                }
            });
            return;
        }
        // The dialog is shown and the window closed only while it is visible. An error for a
        // window that is already hidden is dropped.
        if (isVisible())
        {
            LorratecDialog.errorDialog(this, Language.translate("Internal error"),
                "An internal error occured, try to reopen the images.\nIf the problem persists contact your system administrator");
            finish(true);
        }
    }

    public int getMaximumDecompressionQueueSize()
    {
        // The decompression queue is bounded to between 30 and 50 entries for this viewer.
        return 50;
    }
    
    @Override
    public Integer getMinimumDecompressionQueueSize()
    {
        return 30;
    };
    
    /**
     * Keeps the viewers showing another study, the other MPR windows and the
     * viewers whose tool application domain is 3.
     */
    protected List<ImageSliceViewer> getLinkedViewersForSynchronization()
    {
        final List<ImageSliceViewer> viewersForSynchronization = super.getLinkedViewersForSynchronization();
        
        // Keeps a viewer if it shows a different study, is another MPR window, or has tool
        // application domain 3. Non-MPR viewers of the same study with another domain are
        // excluded.
        return VectorUtilities.collect(viewersForSynchronization, new Condition<ImageSliceViewer>() {
            public boolean test(ImageSliceViewer imageSliceViewer)
            {
                //same Doc
                boolean isSameDoc = getDicomStudy().getId().equals(
                        imageSliceViewer.getDicomStudy().getId());

                return !isSameDoc || imageSliceViewer instanceof MprImageWindow ||
                imageSliceViewer.getToolApplicationDomain() == 3;
            }
        });
    }
    
    @Override
    public DicomImageAndParam createNewDicomImageAndParam(DisplayedStudy displayedStudy, dicomImage image)
    {
        image.updateFromImageWindowParam(displayedStudy.getImageWindowParam());
        sliceParam sliceParam = image.getSliceParam();
        MprImageWindowSliceParam mprImageWindowSliceParam = new MprImageWindowSliceParam();
        mprImageWindowSliceParam.copyFrom(sliceParam);
        
        return new DicomImageAndParam(image, mprImageWindowSliceParam);
    }
    
    public IDisplayedParamViewerPropagationStrategy getPropagationStrategy()
    {
        return mprWindowPropagationStrategy;
    }
    
    public void setPropagationStrategy(MprWindowPropagationStrategy mprWindowConversionPropagationStrategy)
    {
        this.mprWindowPropagationStrategy = mprWindowConversionPropagationStrategy;
    }
    
    public DisplayedStudyList getMprReconstructionDisplayedStudies()
    {
        DisplayedStudyList displayedStudies = this.getDisplayedStudies();
        if(displayedStudies != null && displayedStudies.size()!= mprReconstructionDisplayedStudies.size())
        {
            // Only appends reconstructed studies for displayed studies added since the last call,
            // by index. The cache is never shrunk or realigned, so it stays valid only while
            // displayed studies are only appended, never removed or reordered.
            for(int i = mprReconstructionDisplayedStudies.size(); i < displayedStudies.size(); i++)
            {
                final DisplayedStudy displayedStudy = displayedStudies.get(i);
                final dicomStudy reconstructedStudy = new dicomStudy();
                reconstructedStudy.copyFrom(displayedStudy.getDicomStudy());
                // The reconstructed study keeps the metadata of the displayed study but starts
                // with no image data; MPR images are added to it later through the
                // MprDisplayedImageFactory set below.
                reconstructedStudy.getData().clear();
                
                DisplayedStudy reconstructedDisplayedStudy = new DisplayedStudy(reconstructedStudy, displayedStudy.getImageWindowParam());
                reconstructedDisplayedStudy.setDicomImageAndParamFactory(new MprDisplayedImageFactory());
                mprReconstructionDisplayedStudies.add(reconstructedDisplayedStudy);
            }
        }
        return mprReconstructionDisplayedStudies;
    }

    public ImageWindowParam getImageWindowParamsToSave()
    {
    	ImageWindowParam params = super.getImageWindowParamsToSave();
    	getWorkspace().updateImageWindowParams(params); 
    	return params;
   }
    
    @Override
    public ImageWindowParam getImageWindowParamsToSave(dicomStudy ds){
        ImageWindowParam params = super.getImageWindowParamsToSave(ds);
        getWorkspace().updateImageWindowParams(params); 
        return params;
    }

    public ImageWindowParam getImageWindowParamToSave(dicomStudy ds, String sliceId)
    {
    	ImageWindowParam params = null;
    	MprImageWindowSlice slice = null;
    	// Slice ids are matched ignoring case. A null is returned when no slice matches.
    	for (MprImageWindowSlice sl: getWorkspace().getMprImageWindowSlices())
    	{
    		if (((MprImageWindowSlice) sl).getMprId().equalsIgnoreCase(sliceId))
    		{
    			slice = (MprImageWindowSlice) sl;
    			break;
    		}
    	}
    	if (slice != null)
    	{
    	    // The study parameters are cloned before the slice's image values are filled in, so
    	    // the live parameters stay unchanged.
    	    params = getImageWindowParam(ds).cloneMe();
		fillImageWindowParams(params, slice.getDisplayedImage(ds));
    	}
		return params;
    }

	public boolean isWindowSupportingOrthoPointer() {
		return true;
	}

    public VoxelDataImporter getFusionVoxelDataImporter() {
        return this.fusionVoxelDataImporter;
    }
    
    public VoxelDataImporter getVoxelDataImporter() {
        return this.voxelDataImporter;
    }
	
    public FrozenStateRestorable getFrozenState() {
        
        // The synchro point is refreshed from the current focus before it is converted to a
        // patient position for the frozen state.
        synchro.updateFrom(getFocusPoint(), false);
        
        Map<DocMM, ImageWindowParam> docsToSave = new HashMap<DocMM, ImageWindowParam>();
        // Each displayed study is keyed by its DocMM reference. Studies that share a reference
        // overwrite each other, and the last one wins.
        for (final DisplayedStudy ds: getDisplayedStudies().getList()){
            docsToSave.put(ds.getDicomStudy().getDmRef(), getImageWindowParamsToSave(ds.getDicomStudy()));
        }
        final MprImageWindowFrozenState frozenState = new MprImageWindowFrozenState(docsToSave, this.buildParam(), getWorkspace(), synchro.toPatientPosition(), getLastActivationDate());
        
        // Per-slice, per-image parameters are recorded on top of the per-study parameters so that
        // each panel can be restored on its own.
        for (final MprImageWindowSlice slice: getWorkspace().getPanels())
        {
        	for (final DisplayedImage image: slice.getDisplayedImages())
        	{
        		frozenState.addParams(image.getDicomImage().getDicomStudy(), slice.getMprId(), image.getParameters());
        	}
        }
        
        if (getCurrentVoxelData() != null)
        {
            PatientOrientation po = getCurrentVoxelData().getPatientOrientation();
            if (po!=null && po.isImageStackInverted())
            {
            	frozenState.setImageStackInverted(true);
            }
        }
        
        frozenState.setCurrentSlice(getWorkspace().getCurrentSliceId());
            
            
        return frozenState;
    }
    
    public PatientPosition3D getPixelSize() {
        return new PatientPosition3D(getCurrentVoxelData().getPixelSize());
    }

    public boolean isFilteringEnabled() {
        return getWorkspace() != null && getWorkspace().isFilteringEnable();
    }
    
    public boolean shouldTheGapBetweenSlicesBeChecked()
    {
        return true;
    }
    
	public boolean isAxeRotating() {
		return isAxeRotating;
	}

	public void setAxeRotating(boolean isAxeRotating) {
		this.isAxeRotating = isAxeRotating;
	}
	
    public void applyFusionCorregistrationOffset(FusionCorregistrationModel controller) {
        // Nothing happens unless there is a controller and the fusion data is a VoxelDataSource,
        // since only that type takes an offset.
        if(controller != null && fusionVoxelData != null && fusionVoxelData instanceof VoxelDataSource)
        {
            VoxelDataSource fusionVoxel = (VoxelDataSource) fusionVoxelData;
            // Offsets are given in patient space. Converting both the origin and the offset into
            // voxel space and subtracting gives a pure voxel displacement without the
            // orientation's translation. For example, if origin maps to (10,5,0) and offset maps
            // to (12,5,3), the fusion offset is (2,0,3).
            PatientPosition3D patientOrigin = new PatientPosition3D(0.0,0.0,0.0);
            PatientPosition3D patientOffset = new PatientPosition3D(controller.getOffsetX(), controller.getOffsetY(), controller.getOffsetZ());
            VoxelPosition3D voxelOrigin = fusionVoxel.getPatientOrientation().computeVoxelPosition3D(patientOrigin);
            VoxelPosition3D voxelOffset = fusionVoxel.getPatientOrientation().computeVoxelPosition3D(patientOffset);
            
            voxelOffset = voxelOffset.minus(voxelOrigin);
            fusionVoxel.setFusionOffsetX(voxelOffset.getX());
            fusionVoxel.setFusionOffsetY(voxelOffset.getY());
            fusionVoxel.setFusionOffsetZ(voxelOffset.getZ());
            updateFusionMatchParameters();
        }
    }

    public String getViewerType() 
    {
        return "3D";
    }

    public String getWorkspaceId()
    {
        return workspaceId;
    }
    
    public boolean isMednucWorkspace()
    {
    	MprWorkspace mprWorkspace = getWorkspace();
    	if (mprWorkspace == null) {
            return false;
        }
    	return "MedNuc".equals(mprWorkspace.getGroupName());
    }

    public void setWorkspaceId(String workspace)
    {
        this.workspaceId = workspace;
    }
    
    public void changeAxesOnSlice(VoxelResliceAxes axes, ImageSlice is)
    {
        is.bookmarkCurrentPosition();
        ((MprImageWindowSlice) is).setVoxelResliceAxes(axes);
    }

    public ImageSlice getWorkingPanel() {
        return getWorkspace().getWorkingPanel();
    }

    
    public ImageSliceViewer changeMprLayout(String mprLayout)
    {
        // The new window gets a cloned parameter set marked as not yet displayed, plus a URL clone
        // with a new viewer instance name "<workspace>-<increment>", so it does not share state
        // with this window.
        final ImageWindowParam iwp = getImageWindowParam().cloneMe();
    	iwp.setAlreadyDisplay(false);
    	final ViewerURL v = (ViewerURL) getURL().clone();
    	String inst = getWorkspace().getName() + "-" + dicomStudy.getIncrement();
    	v.setViewer(inst);
    	ImageSliceViewer newWindow = null;
        try
        {
            newWindow = new MprImageWindow(getDisplayedStudies().clone(), false, getCurrentVoxelData(), getFusionVoxelData(),
                mprLayout, getCurrentPixelSizeManager(),null);
            newWindow.setURL(v);
            newWindow.setBounds(getBounds());
            newWindow.setVisible(true);
        }
        catch (UnableToOpenInMPRException e)
        {
            LOGGER.error("Impossible to switch to the M.P.R layout '{}': {} ", mprLayout, e.getMessage());
            newWindow = null;
        }
    	return newWindow;
    }

	public void addSpecificParamsForSlice(String sliceID, dicomStudy ds,
			ImageWindowParam params) {
        List<StudyParams> studies= specificSliceParam.get(sliceID);
        if (studies ==null)
        {
            studies=new ArrayList<MprImageWindow.StudyParams>();
            specificSliceParam.put(sliceID, studies);
        }
        
        // Only the first parameters registered for a given study and slice are kept; later calls
        // for the same pair are ignored.
        boolean isContained=false;
        for (StudyParams studyParam : studies)
        {
            if (studyParam.getDicomStudy().equals(ds))
            {
                isContained=true;
                break;
            }
        }
		if (!isContained)
		{
		    studies.add(new StudyParams( ds, params));
		}
	}
	
    public boolean isMultiPhase()
    {
        return this.voxelDatas.isMultiPhases();
    }
	
	public boolean isNativeWorkspaceLayout()
	{
		MprWorkspace workspace = getWorkspace();
		// This compares references with ==, not equals(), so it is true only when the workspace
		// returns that same String instance.
		return workspace != null ? "Native-R" == workspace.getCurrentSliceId() : false;
	}
	
	public KeySerieSequencer getCurrentKeySerieSequencer()
	{
	    return this.currentVoxelData.getKeySerieSequencer();
	}
	
	public KeySerieSequencer getFusionKeySerieSequencer()
	{
	    return fusionVoxelDatas.getCurrentSequencer();
	}
    
    public java.util.List<java.util.List<dicomImage>> getAllDicomImages()
    {
        final List<List<dicomImage>> dicomImages = new ArrayList<List<dicomImage>>();
        for(VoxelDicomImage voxelDicomImage : voxelDatas.values())
        {
            dicomImages.add(voxelDicomImage.getDicomImages());
        }
        return dicomImages;
    }
    
    
    public void changePhase(dicomImage image)
    {
        final BasicKeySerieGenerator generator = new BasicKeySerieGenerator(image.getDicomStudy());
        // The image's header is turned into a key series key, and its phase index is used to
        // switch phase. The key must be present in voxelDatas.
        changePhase(voxelDatas.getIndex(generator.generateKey(image.getDicomHeader())).intValue());
    }

    public List<dicomImage> getCurrentDicomImages()
    {
        if(getCurrentKeySerieSequencer() == null)
        {
            return new ArrayList<dicomImage>();
        } 
        final VoxelDicomImage voxelDicomImage = voxelDatas.get(getCurrentKeySerieSequencer());
        if(voxelDicomImage == null)
        {
            // Returning an empty list rather than null when no sequencer or no images exist for
            // the current key lets callers iterate the result without a null check.
            return new ArrayList<dicomImage>();
        }
        return voxelDicomImage.getDicomImages();
    }
	
    public boolean isAtLeastOneSerieRemoved()
    {
    	return atLeastOneSerieRemoved;
    }

    public MultiPhaseNavigation getMultiPhaseNavigation()
    {
        return voxelDatas;
    }

    public void setVoxelDatas(VoxelDicomImages voxelDatas)
    {
        this.voxelDatas = voxelDatas;
    }
    
    public void setFusionVoxelDatas(VoxelDicomImages voxelDatas)
    {
        this.fusionVoxelDatas = voxelDatas;
    }
    
    public VoxelDicomImages getVoxelDatas ()
    {
    	return voxelDatas;
    }
    
    public VoxelDicomImages getFusionVoxelDatas ()
    {
    	return fusionVoxelDatas;
    }
    
	public void setImageOrientations(String propValue) 
	{
		Map<String, String> props = parseImageProp(propValue);
		for (String key : props.keySet())
		{
			MprImageWindowSlice slice = getSliceFromMprId(key);
			if (slice!=null)
			{
				// 2097207 = 0x00200037, Image Orientation (Patient)
				slice.getDicomImage().getDicomHeader().modifyTLV(
						2097207, props.get(key));
				slice.getDicomImage().recomputePatientAxes();
			}
		}
		
	}

	public String getImageOrientations() 
	{
		Map<String, String> imagePositions = new HashMap<String, String>();
		for (MprImageWindowSlice slice : getMprImageSlices())
		{
			imagePositions.put(slice.getMprId(), slice.getDicomImage().getDicomHeader().getTLVString(2097207));
		}
		
		return buildImageProp(imagePositions);
	}

	public MprImageWindowSlice getSliceFromMprId(String mprId) 
	{
		for (MprImageWindowSlice slice : getMprImageSlices())
		{
			// The call is made on mprId, so a null id throws instead of returning null.
			if (mprId.equals(slice.getMprId()))
			{
				return slice;
			}
		}
		return null;
	}
}
