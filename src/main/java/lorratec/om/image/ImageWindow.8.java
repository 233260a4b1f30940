package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.ExportManager;
import lorratec.om.controlpanel.ControllerContainer;
import lorratec.om.image.action.window.ImageWindowActions;
import lorratec.om.image.anatomicalcomparison.Transformation;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.layer.DefaultFusionControlPanel;
import lorratec.om.image.layer.DoseLayerToolbar;
import lorratec.om.image.layer.FusionControlPanel;
import lorratec.om.image.layer.StudyLayer;
import lorratec.om.image.layer.StudyLayerDosePlane;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.layer.fusion.FusionCorregistrationModel;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.om.image.propagation.IDisplayedParamViewerPropagationStrategy;
import lorratec.om.image.propagation.ImageWindowPropagationStrategy;
import lorratec.om.image.userdisplaypreset.UserDisplayPreset;
import lorratec.util.Condition;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.VoxelPosition3D;

/**
 * Two-dimensional slice viewer that shows slices in a matrix, hosts fusion and dose toolbars, and
 * synchronises slice position with linked viewers through its synchro point.
 */
public class ImageWindow extends ImageSliceViewer implements Runnable, MousePointer.OrthoPointerWindow, RefLineManager.RefLinePresenter {

	//ATTRIBUTES===========================================================================================================
   
    protected static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
      
    private ImageWindowActions actions;    	// Actions per Imagewindow	    
    
    private boolean isContinuedDisplay = true;
    
    private ImageWindowMatrixDim lastMatrixDim;
    
	/** Top level panel for the content of the viewer */
	protected JPanel imageSliceContainerPanel = new JPanel();
	
	private JMenuBar mainMenuBar = new JMenuBar(); // Main menu bar
		
	private JPanel toolPanel = new JPanel(); 

	private float gapBetweenSlices; // The distance between each slice

	private boolean display3DPointer;

	/** The image slices being displayed */
	protected ImageWindowSlice[] myImageSlices;
	
	private boolean resized;
	
	private DoseLayerToolbar doseLayerToolbar;
	 	
	protected Transformation transformation;
		
	private JPanel toolbarsPanel = new JPanel();
	
	// 3D pointer ===============================================================
	@Override
	public void update3DPointerPosition(ImageSlice is) {
	     // The pointer is placed at the synchro pixel X/Y mapped to display coordinates. Null
	     // hides it when the 3D pointer is off.
	     if (display3DPointer) {
	    	 PixelPosition3D pixelPosition 	= synchro.toPixelPosition();
	 	     is.pointer3DPosition= new Point(is.computeDisplayX((int) pixelPosition.getX()),  is.computeDisplayY((int) pixelPosition.getY()));
	     } else {
	    	 is.pointer3DPosition = null;
	     }
	}
	
	
	@Override
	public String getToolPropertyName(MouseToolsManager.ToolSides side) {
	
		switch (side) {
		case LEFT:
			return "leftTools"; //$NON-NLS-1$
		case RIGHT:
			return "rightTools"; //$NON-NLS-1$
		case CENTER:
			return "centerTools"; //$NON-NLS-1$
		case WHEEL:
			return "wheelTools"; //$NON-NLS-1$
		case LEFTANDRIGHT:
			return "leftAndRightTools"; //$NON-NLS-1$
		case CENTERANDRIGHT:
			return "centerAndRightTools"; //$NON-NLS-1$
		case LEFTANDCENTER:
			return "leftAndCenterTools"; //$NON-NLS-1$
		case BACK:
			return "backTools"; //$NON-NLS-1$
		case FORWARD:
			return "forwardTools"; //$NON-NLS-1$
		default:
			return null;
		}
	}
	
	
	/**
	 * Get the {@link ImageWindowParam} that contains general window parameters. 
	 * Create a new one if needed
	 */
	@Override
	public ImageWindowParam getImageWindowParam() {
		// The parameter object is created and stored when missing, so callers never get null.
		ImageWindowParam iwp = super.getImageWindowParam();
		
		// We may need to instantiate a new ImageWindowParam , if the super method has not found it
		if (iwp == null) {
			iwp = new ImageWindowParam();
			setImageWindowParam(iwp);
		}
		return iwp;
	}
	
	@Override
	public Boolean isSliceOnCorner(ImageSlice slice, DisplayedTextList.Corner corner) {
		final Dimension matrix 	= getImageWindowParam().getMatrixDimension();
		int index 				= -1;
	
		for(int i = 0; i < myImageSlices.length && index < 0; i++) {
			if(myImageSlices[i] == slice) {
				index = i;
			}
		}
		if (index == -1) {
			return null;
		}
		// Top corners need the first row, which is indexes 0 to width-1.
		if(corner.isTop() && index >= matrix.width) {
			return false;
		}
		// Bottom corners need the last row. With a 2x3 matrix (width 2, height 3), indexes below 4
		// are refused.
		if(!corner.isTop() && index < (matrix.height - 1) * matrix.width) {
			return false;
		}
		if(corner.isLeft() && ((index % matrix.width) != 0)) {
			return false;
		}
		// Reached only for a slice in the required row (and, for a left corner, in the first
		// column). A left corner is true from here. A right corner is true only in the last
		// column, for example index 5 with width 3.
		if(corner.isLeft() || ((index % matrix.width) == matrix.width - 1)) {
			return true;
		}
		return false;
	}

	@Override
	void checkDisplayedStudies() {
		super.checkDisplayedStudies();
		// Fusion controls are built only when exactly two studies are displayed. The dose toolbar
		// is added only when one of them has a dose-plane layer.
		if (getDisplayedStudies().size() == 2) { // must display Fusion menu
			fusionControlPanel = new FusionControlPanel(this);
			JPanel fusionControllerPanel = new ControllerContainer(fusionControlPanel,"FUS");
			addPanelInMainPanel(fusionControllerPanel);
			if (isRTDoseOpened(getDisplayedStudies())){
				doseLayerToolbar = new DoseLayerToolbar(this); 
				JPanel doseControllerPanel = new ControllerContainer(doseLayerToolbar,"RTDOSE");
				addPanelInMainPanel(doseControllerPanel);
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Sending FusionFinishedEvent for {} viewer #{}",this.getViewerType(),hashCode()); //$NON-NLS-1$
			}
			getEventProducer().fireEvent(new FusionFinishedEvent(this));
			
			//Change the currentDisplayedStudy with the SUV one
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					ImageWindow viewer					= ImageWindow.this;
				    DisplayedStudyList displayedStudies = viewer.getDisplayedStudies();
				    DisplayedStudy suvDS = viewer.getBestSUVDisplayedStudy();
				    if (displayedStudies != null && !displayedStudies.isEmpty()) {
					   
					    if (suvDS != null && (suvDS.getDicomStudy() != null && suvDS.getDicomStudy().isSUVStudy() || viewer.getCurrentDisplayedStudy() == null)) {
							viewer.setCurrentDisplayedStudy(suvDS);
						}
					}
				}
			});
		}
	}
	
	/**
	 * 
	 * @param displayedStudyList
	 * @return True if a RTDose is opened in this viewer
	 */
	 
	private boolean isRTDoseOpened(DisplayedStudyList displayedStudyList){
			
		
		for ( DisplayedStudy displayedStudy : displayedStudyList.getList()){
			
			
			if ( displayedStudy.getStudyLayer() != null && displayedStudy.getStudyLayer() instanceof StudyLayerDosePlane){
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void dispatchKeyEvent(KeyEvent e) {
		imageSliceContainerPanel.dispatchEvent(e);
	}
	

	public int getNumberOfSlice(ImageSlice slice) {
		
		// Returns -1 when there are no slices or the slice is not found.
		if (myImageSlices == null)
			return -1;
			
		for (int i = 0; i < myImageSlices.length; i ++)
			if (myImageSlices[i] == slice)
				return i;
		return -1; 
	}// getNumberOfSlice	
	
	
	/**
	 * Switches two images in the current displayed study
	 * @param di1 A dicomImage in the current dicomStudy
	 * @param di2 Another dicomImage in the current dicomStudy
	 * @return true if the two images have been switched, false if not
	 */
	 
	public boolean switchImages(dicomImage di1, dicomImage di2){
		
		// State 2 images are never switched, and neither is an image with itself. Both images must
		// belong to this viewer's images.
		if ( di1 == null || di2 == null || di1 == di2 || di1.getState() == 2 || di2.getState() == 2 )
			return false;
		
		List<dicomImage> dicomImages = getDicomImages();
			if ( !dicomImages.contains( di1 ) || !dicomImages.contains( di2 ) )
				return false;
			
			
		if ( getImageWindowParam().getSliceIndexes().switchIndexes( di1, di2, getBaseDisplayedStudy(),  getImageWindowParam().isSelectedOnly() ) ){
			redrawInside();
			List<ImageSliceViewer> viewersForPropagation = this.getViewersForPropagation(false, true);
			for (ImageSliceViewer imageWindow: viewersForPropagation) {
				// Linked viewers get a copy of this viewer's new slice order so they show the same
				// sequence.
				this.getImageWindowParam().copySliceIndex(imageWindow.getImageWindowParam());
				if (imageWindow instanceof ImageWindow)
					((ImageWindow)imageWindow).redrawInside();
			}
			
			return true;
		
		}		else
			
			return false;
	}
	
	@Override
	public StudyLayerList getStudyLayers() {
		// Returns null when no study is current.
		if (getCurrentDisplayedStudy() == null) 
			return null;
		else 
			return getDicomStudy().getStudyLayers();
	}
	
	
	@Override
	public void propagateOffsetAndChangings(boolean toSharedViewers, boolean updateSlicesFromParam) {
		super.propagateOffsetAndChangings(toSharedViewers,updateSlicesFromParam);
		
		
		// Leaves while synchro is updating or propagating, so a change started by synchronisation
		// is not sent out again.
		if (synchro.isUpdating()) return;
		if (synchro.isPropagating()) {
            return;
        }
				
		// Only when sharing with other viewers and the selected domain is 3. The first slice shown
		// becomes the synchro Z before its adjustment and axes are copied to the targets.
		if (toSharedViewers & getSelectedTAD() == 3) {
				synchro.updateFromPixelZ(getImageWindowParam().getNumberOfFirstSlice(getDicomStudy()),false); 			
				
				Point3D dmm = synchro.getAdjustmentCoordinates();
			
				Map<String,PatientAxes> patientAxes = synchro.getAllPatientAxes();
				 
				//copy the imageWindowParam of the current viewer to the compatible propagating viewers
				List<ImageSliceViewer> propagate = getViewersForPropagation(true, false);
				for (final ImageSliceViewer iw : propagate) {
					// Only viewers with continuous index 0 that share at least one modality with
					// this viewer get the copied parameters.
					if (iw.getImageWindowParam().getContinuousViewerIndex() == 0 && VectorUtilities.atLeastOne(getModalities(), new Condition<String>() {
						@Override
						public boolean test(final String modality1) {
							return VectorUtilities.atLeastOne(iw.getModalities(), new Condition<String>() {
								@Override
								public boolean test(final String modality2) {
									return (modality1.equals(modality2));
								}
							});
						}
					})) {

						final ImageWindowParam iwpp = prepareParamsForPropagation(iw, false);; 

						
						// Compatible viewers take their first slice from the adjusted synchro Z.
						// Other viewers keep their own first slice, so only offsets and changes
						// spread to them.
						if (synchro.isCompatibleWith(iw.synchro)) {
							iw.synchro.adjustCoordinates(dmm, false);
							if (patientAxes != null){
								iw.synchro.adjustAllAxes(patientAxes);
							}

							iwpp.setNumberOfFirstSlice((int) iw.synchro.toPixelPosition().getZ());
						}else {
							iwpp.setNumberOfFirstSlice(iw.getImageWindowParam().getNumberOfFirstSlice(iw.getDicomStudy()));
						}

						applyImageWindowParamModification((ImageSliceViewer)iw, iwpp, updateSlicesFromParam );
						// Calls the target with propagation to shared viewers turned off, so the
						// change does not bounce back through this method.
						iw.propagateOffsetAndChangings(false);
					}
				}
				
		}
		
		
			
	}// propagateOffsetAndChangings
	
	@Override
	protected void updateSynchronization(ImageSlice sourceSlice, Map<String, PatientAxes> patientAxes, dicomStudy dicomStudy,
			boolean isAdjusting) {
		
	}

	@Override
	public void localBedPositionComparison(PatientPosition3D position,
			PatientAxes patientAxes, boolean anatomicalMode) {
		super.localBedPositionComparison(position,patientAxes,anatomicalMode);
		PixelPosition3D pp = synchro.toPixelPosition();

		if (getImageWindowParam().setNumberOfFirstSlice((int)pp.getZ(), true) )
			redrawInside(); // The slice change, so redraw this viewer
		
	}

	@Override
	public PatientPosition3D getFocusPoint() {
		if ( getLastClickedImageSlice() != null){
			dicomImage dicomImage 			= getLastClickedImageSlice().getDicomImage();
			
			// The focus point is null for state 2 images. With the 3D pointer it is the synchro
			// position. Otherwise it is the centre voxel of the clicked image, but only if
			// decompression is finished and that image is among the MPR images.
			if ( dicomImage.getState() != 2){
				if ( isDisplay3DPointer())
					return synchro.toPatientPosition();
				else if ( isDecompressionFinished() && 
						VectorUtilities.contains(Arrays.asList(getDicomStudy().getMprDicomImages()), dicomImage, new VectorUtilities.EqualComparator<dicomImage>() )) {
						VoxelPosition3D vp 			= new VoxelPosition3D( dicomImage.getFinalWidth() / 2, dicomImage.getFinalHeight() / 2, 0.0); 				
						return dicomImage.computePatientPosition(vp);
				}else 
					return null;
			}else 
				return null;
		} else 
			return null;
	}
	
	/**
	 * Propagate free comparison to the linked viewers
	 * @param propagate whether the comparison is propagated
	 */
	@Override
	public void localFreeComparison(boolean propagate) {
		// When index names are set, the comparison restarts from slice 0. Otherwise it starts from
		// the current first slice. Synchro is then frozen at that point before the linked viewers
		// are told.
		int first=0;
		if (getImageWindowParam().getIndexNames() == null ) {
			first = getImageWindowParam().getNumberOfFirstSlice(getDicomStudy());
		}
		synchro.updateFromPixelZ(first,false);
		synchro.freezeSynchronizationPoint();
		if (getImageWindowParam().setNumberOfFirstSlice(first, true) ) {
			redrawInside();
		}
		super.localFreeComparison(propagate);
	}

	/**
	 * Add a fusion layer, then call checkDisplayedStudies() to set the image layers.
	 */
	@Override
    public void addFusionLayer(DisplayedStudy disp, StudyLayer.LayerType layerType) { 	
    	addDisplayedStudy(disp);
		PreviewFramesManager.getInstance().checkPreviewDisplayIcon(this, true);
		checkDisplayedStudies();  
    }

	 
	@Override
	public void initVolumeCurves(String studyId){
	}

	@Override
	public boolean isLiveNavigationComparison(){

		
		return true;
	}
	
	@Override
	public void addPanelInMainPanel(JComponent panel){
		toolPanel.add(panel);
	}
	
	@Override
	public void addFusionControlPanelInMainPanel(DefaultFusionControlPanel panel){
		boolean found = false;
		// At most one fusion control panel is kept in the tool panel. Any later one is ignored.
		for ( int i = 0; i < toolPanel.getComponents().length && !found; i ++ ){
			if ( toolPanel.getComponent(i) instanceof DefaultFusionControlPanel )
				found = true;
		}
		
		if (!found)
			toolPanel.add(panel);
	}
	
	
	@Override
	public void removeFusionControlPanel(DefaultFusionControlPanel panel){
		toolPanel.remove(panel);
		toolPanel.revalidate();
	}

	@Override
	public StudyLayer getCurrentLayer(){
		
		// Expects getStudyLayers to be non-null, which means a current displayed study must exist.
		return getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.OBJECTS);
	}

	@Override
	protected List<ImageSliceViewer> getLinkedViewersForSynchronization() {
		List<ImageSliceViewer> viewersForSynchronization 	= super.getLinkedViewersForSynchronization();

		List<ImageSliceViewer> linkedViewers 				= viewersForSynchronization.stream()
																							.filter(v -> (!getDicomStudy().getId().equals(v.getDicomStudy().getId()) || v.getToolApplicationDomain() == 3))
																							.collect(Collectors.toList());
		
		
		return linkedViewers;
	}

	@Override
	public void setBounds(int x, int y, int width, int height){

				
		// In MAMMO mode a real size change (not just a move) sets the resized flag. The flag stays
		// set until setResized clears it.
		if ( getImageWindowParam() != null && getImageWindowParam().getMode() == ViewerMode.MAMMO && ! getBounds().equals(new Rectangle(x, y, width, height) ) ){

			
			if ( !getSize().equals(new Dimension(width,height) ) )
				resized = true;
				

			super.setBounds(x, y, width, height);
		}else
				
			super.setBounds(x, y, width, height);

	}
	
	@Override
	public DicomImageAndParam createNewDicomImageAndParam( DisplayedStudy displayedStudy, dicomImage dicomImage ){
		
		sliceParam 			sliceParam 			;
		DisplayedImageParam displayedImageParam	;
		
		sliceParam=dicomImage.getSliceParam();

		// The image takes its settings from the study's window parameters first. Its own slice
		// parameters, if there are any, then seed the displayed parameters.
		dicomImage.updateFromImageWindowParam(displayedStudy.getImageWindowParam());

	
		if (sliceParam!=null)
			displayedImageParam = new DisplayedImageParam(sliceParam);
		else 
			displayedImageParam = new DisplayedImageParam();

		
		return new DicomImageAndParam(dicomImage, displayedImageParam);

	}
	
	// ImageWindow propagation strategy
	@Override
	public IDisplayedParamViewerPropagationStrategy getPropagationStrategy() {
		return imageWindowPropagationStrategy;
	}
	
	/**
	 * If successful, redraw the viewer
	 * @return true if successful, false if not
	 */
	public boolean doEditDeleteUnselected( boolean graphical ){
			DisplayedStudy displayedStudy = getCurrentDisplayedStudy();;
			if ( displayedStudy == null )
				return false;
			

		
			Vector<DicomImageAndParam> unselectedDicomImageAndParam = VectorUtilities.collect(displayedStudy.getDicomImageAndParams(), new Condition<DicomImageAndParam>(){
													@Override
													public boolean test(DicomImageAndParam dicomImage){
														return !dicomImage.getDicomImage().isSelected();
													}
											});
		
			// Dialog result 1 means the cancel choice, so nothing is deleted. Without graphical
			// mode, or with no unselected slices, deletion goes ahead without asking.
			if ( graphical && !unselectedDicomImageAndParam.isEmpty() &&  LorratecDialog.dialog(Language.translate("Delete unselected slices")+" ...", Language.translate("Are you sure to delete the unselected slices ?") , Language.translate ("OK"), Language.translate ("Cancel"), this, LorratecDialog.ICON_QUESTION) == 1) 
				return false;
		
			for ( DicomImageAndParam dicomImageAndParam : unselectedDicomImageAndParam ){
		
				dicomImageAndParam.getDicomImage().deleteAllObjects();
				// Each image is removed from both the study data and the displayed list. The
				// remaining images are then renumbered.
				displayedStudy.getDicomStudy().data.remove( dicomImageAndParam.getDicomImage() );
				displayedStudy.getDicomImageAndParams().remove( dicomImageAndParam );
			}
		
			displayedStudy.renumberImages();
			displayedStudy.getDicomStudy().clearSelection();
		
			// An open cine window is rebuilt over the reduced image set, except for special
			// dynamic viewer types, where it is only closed.
			if ( cineWindow != null ){
				cineWindow.dispose();
				if ( !getImageWindowParam().isSpecialDynamicViewerType()){
					cineWindow = new CineWindow(getBaseDisplayedStudy(), this);
					cineWindow.setVisible(true);
				}
			}
		
			redrawInside();
			propagateOffsetAndChangings();
		
			return true;

	}
	/**
	 * Deletes the unselected slices after confirmation. If successful, redraw the viewer
	 * @return true if successful, false if not
	 */
	public boolean doEditDeleteUnselected() {

		return doEditDeleteUnselected(true);
		
	}
	
	@Override
	public List<String> getExportFormats(List<ExportManager.SpecialExport> specialExports) {
		List<String> formats = new Vector<String>();
		
		// Which formats are offered depends on the edition. DICOM and optional DICOM-MPEG are
		// offered on all three editions shown. PGMX needs HE and the prototype property. "lorratec"
		// needs dev mode outside Lite and GP.
		boolean isDicomMPEGExportEnabled = thisLorratecApplication.getBooleanProperty("isDicomMPEGExportEnabled",false); //$NON-NLS-1$
		
		String[] imageFormats = ImageUtilities.getExportFormats();
		Collections.addAll(formats, imageFormats);
		if (tmr.isTmrLite() || tmr.isTmrGP()) {
			formats.add("DICOM"); //$NON-NLS-1$
			if (isDicomMPEGExportEnabled)
				formats.add("DICOM-MPEG"); //$NON-NLS-1$
		} else {
			if (tmr.isTmrHE()) {
				formats.add("DICOM"); //$NON-NLS-1$
				if (isDicomMPEGExportEnabled)
					formats.add("DICOM-MPEG");  //$NON-NLS-1$
				if (thisLorratecApplication.getBooleanProperty("prototype",false)) //$NON-NLS-1$
				    formats.add("PGMX");  //$NON-NLS-1$
			}

			if (thisLorratecApplication.isDevModeEnabled())
				formats.add("lorratec"); //$NON-NLS-1$
		}
		
		if (!specialExports.isEmpty()){
			for (ExportManager.SpecialExport se: specialExports){
				formats.add( se.getFormat() );
			}
		}
		
		return formats;
	}

	@Override
	/**
	 * Export Study to a format or a module
	 * 
	 * @param ext Target format or module
	 * @param manager ExportManager
	 */
	public Boolean export(String ext, ExportManager manager) {
		// PGMX matches case-sensitively, "lorratec" matches ignoring case, and every other format
		// goes to the base class.
		if (ext.compareTo("PGMX") == 0) { //$NON-NLS-1$
            return manager.exportInPGMX();
		} else if (StringUtils.equalsIgnoreCase(ext, "lorratec")) { //$NON-NLS-1$
			return manager.exportInLorratec();
		} else {
			return super.export(ext, manager);
		}
	}

	@Override
	public boolean isWindowSupportingOrthoPointer() {
		return true;
	}
	
	public JMenuBar getMainMenuBar() {
		return mainMenuBar;
	}
		
	protected void setActions(ImageWindowActions actions) {
		this.actions=actions;
	}
	
	@Override
	public JPanel getToolbarPanel() {
		return toolbarsPanel;
	}
	
	/**
	 * Saves the current matrix and first slice so setMatrixPreviousDim can restore them, then
	 * shows a single 1x1 slice with matrix optimisation off.
	 */
	protected void setMatrixDimSingle() {
		ImageWindowParam param = getImageWindowParam();
		lastMatrixDim = new ImageWindowMatrixDim(param.getMatrixDimension(), getImageWindowParam().getNumberOfFirstSlice(null));
		
		param.setMatrixDimension(new Dimension(1,1));
		param.setOptimizeMatrixDim(false);
		updateStartingSlices();
		createImageSlices();
		
	}
	
	protected void setMatrixPreviousDim() {
		// Restoring clears the saved state, so a second call does nothing until setMatrixDimSingle
		// runs again.
		if (lastMatrixDim != null) {
			ImageWindowParam param = getImageWindowParam();
			
			param.setMatrixDimension(lastMatrixDim.getMatrixDim());
			param.setNumberOfFirstSlice(lastMatrixDim.getSliceIndex());
			param.setOptimizeMatrixDim(false);
			lastMatrixDim = null;
			createImageSlices();
		}
	}
	
	protected ImageWindowMatrixDim getLastMatrixDim() {
		return lastMatrixDim;
	}

	/**
	 * -1 means not yet computed. getPixelSize fills it on first use and caches it.
	 */
	private float sliceGap = -1.f; 
	private final ImageWindowPropagationStrategy imageWindowPropagationStrategy;

	/**
	 * 
	 * @return the real sizes (in mm) of a pixel of the image according to the DicomImages
	 */
	@Override
	public PatientPosition3D getPixelSize() {
		// Spacing is taken from the first MPR image only. The result is null when there are no MPR
		// images.
		dicomImage[] images = getDicomStudy().getMprDicomImages();
		
		if (images != null && images.length > 0) {
			dicomImage dim = images[0];

			float pixelSpacingX = dim.getPixelSpacingX();
			float pixelSpacingY = dim.getPixelSpacingY();
			float gapBetweenSlices = this.sliceGap;
			if (this.sliceGap == -1.f) {
				gapBetweenSlices = sliceGap =DicomUtilities.computeGapBetweenSlices(images, this, -1.f, false);
			}
			
			return new PatientPosition3D(pixelSpacingX,pixelSpacingY,gapBetweenSlices);
		}
		return null;
	}
	
	@Override
	public void applyFusionCorregistrationOffset( FusionCorregistrationModel controller ){
		redrawInside();
	}

	@Override
	public String getViewerType(){
		
		return "2D";
	}
	
	private void setDisplay3DPointer(boolean display) {
		this.display3DPointer = display;

	}
	
	public boolean isResized(){
		return resized;
	}
	 
	public void setResized(boolean resized){
		this.resized = resized;
	}

	public void setContinuedDisplay(boolean continuedDisplay) {
		this.isContinuedDisplay = continuedDisplay; 
	}

	@Override
	public void setRemoveAllRefLines(boolean removeAllRefLines) {
		this.removeAllRefLines=removeAllRefLines;
	}

	@Override
	public boolean isRemoveAllRefLines() {
		return removeAllRefLines;
	}

	@Override
	public boolean isRefLinesEnabled() {
		return true;
	}

	@Override
	public void setImageOrientations(String propValue) {

	}

	@Override
	public void fillUserDisplayPreset (UserDisplayPreset preset) {
		
		String modality = null;
		
		ImageSlice sliceRef	= getLastClickedImageSlice() != null ? getLastClickedImageSlice() : getDefaultImageSlice() ;
		 
		if ( ( sliceRef != null ) &&( sliceRef.getCurrentDisplayedImage() != null )
				&&( sliceRef.getCurrentDisplayedImage().getDicomImage() != null )
				&&( sliceRef.getCurrentDisplayedImage().getDicomImage().getDicomStudy() != null )) {
			modality = sliceRef.getCurrentDisplayedImage().getDicomImage().getDicomStudy().getModality();
		} else {
			modality = "undefined"; //$NON-NLS-1$
		}
		
		preset.setPropertyValue("MODALITY", modality); //$NON-NLS-1$
	}
	
	@Override
	public String getImageOrientations() {
		return "";
	}
	
	@Override
	public Transformation getTransformation() {
		return transformation;
	}
	
}// ImageWindow
