package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.util.List;
import java.util.Vector;
import javax.swing.JPanel;
import javax.swing.UIManager;
import org.slf4j.Logger;
import lorratec.awt.MessageDisplayer;
import lorratec.awt.ViewerManager;
import lorratec.entity.tmr.BrowserInterface;
import lorratec.entity.tmr.tmr;
import lorratec.generic.Capabilities;
import lorratec.om.ExportManager;
import lorratec.om.dm;
import lorratec.om.image.dicomprint.enums.PrintedImageSize;
import lorratec.om.image.dicomprint.image.FilmerObjectsProvider;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.events.ReplaceDicomImageEvent;
import lorratec.om.image.layer.ImageLayerObjects;
import lorratec.om.image.layer.StudyLayer;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.layer.calibrationSpecification;
import lorratec.om.image.mammo.factory.ImageWindowSliceFactory;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.DefaultProgressModel;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.LorratecDialog;
import lorratec.util.couple;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.ScreenPoint;

public class ImageWindow extends ImageSliceViewer implements Runnable, MousePointer.OrthoPointerWindow,RefLineManager.RefLinePresenter
{
	protected static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private int nextOneToSetCurrent = -1;
	private int numberOfImagesDecompressed;

	// command read from the queue by run(); 2 ends the run loop
	private int command = 0;
	private boolean exportOverlay;

        protected JPanel imageSliceContainerPanel = new JPanel();
	/*****************************************************************************
	 * IMAGE DISPLAY AREAS
	 *****************************************************************************/
	protected ImageWindowSlice[] myImageSlices;

	private boolean checkUserSelection(String message, List<dicomImage> dicomImages) {
		for (dicomImage image : dicomImages) {
			if (image.isSelected()) {
				return true;
			}
		}
		// none selected
		if (dicomImages.size() != 1 && LorratecDialog.dialog(Language.translate("No slices selected"),
				message,
				Language.translate("OK"), Language.translate("Cancel"), this, LorratecDialog.ICON_QUESTION) == 1)
			return false;
		selectAll(dicomImages, true);
		return true;
	}

	private ExportManager.ExportSource getExportSource() {
		return ExportManager.ExportSource.BASE_IMAGES;
	}

	public boolean doFileExportAs() {
		dicomStudy sourceStudy = getSourceStudyToExport(getExportSource());
		// sourceStudy is dereferenced here, before the null check below. Cancelling returns false
		// before the export dialog opens.
		if (! checkUserSelection(Language.translate("No slices are currently selected.") + "\n"+ Language.translate("Would you like to save them all?"), sourceStudy.getData()))
			return false;

		exportOverlay = false;
		if ( !tmr.isTmrLite()) {
			// The first image with visible overlay objects triggers the question. A "Yes" stops
			// asking and sets exportOverlay; each "No" asks again for the next such image.
			if (sourceStudy != null) {
				// ask for each image with visible overlays until the user accepts
				for (dicomImage dicomImage : sourceStudy.getImages()) {
					if ((dicomImage.getImageLayers().getCurrentLayerObjects() != null) && !dicomImage.getImageLayers().getCurrentLayerObjects().getVisibleObjects().isEmpty()
							&& LorratecDialog.dialog(Language.translate("Export with overlays ?"),
								Language.translate("Export the overlay drawn on the examination ?"),
								Language.translate("Yes"), Language.translate("No"), this, LorratecDialog.ICON_QUESTION) == 0) {
						exportOverlay = true;
						break;
					}
				}
			}
		}
		dicomStudy studyToExport = getDicomStudyToExport(sourceStudy);
		ExportManager em = new ExportManager(studyToExport, this, exportOverlay);
		em.show();
		return true;
	}

	private dicomStudy getSourceStudyToExport(ExportManager.ExportSource source) {
		dicomStudy sourceStudy;
		sourceStudy = getDicomStudy();
		return sourceStudy;
	}

	@Override
	public dicomStudy getDicomStudyToExport() {
		dicomStudy sourceStudy = getSourceStudyToExport(getExportSource());
		boolean isThereASelection = false;
		Vector<dicomImage> dicomImages = sourceStudy.getImages();
		for (dicomImage image : dicomImages) {
			if (image.isSelected()) {
				isThereASelection = true;
			}
		}
		//si il ny a pas de selections, tout est choisit
		if (!isThereASelection) {
			sourceStudy.selectAll();
		}
		return getDicomStudyToExport(sourceStudy);
	}

	private dicomStudy getDicomStudyToExport(dicomStudy sourceStudy) {
		DisplayedStudy ds = null;
		for (DisplayedStudy displayedStudy : getDisplayedStudies()) {
			if (displayedStudy.getDicomStudy() == sourceStudy) {
				ds = displayedStudy;
			}
		}
		dicomStudy toExport = sourceStudy;
		if (ds != null) {
			for(int i=0;i< sourceStudy.getData().size();i++) {
				DicomImageAndParamList dicomImageAndParams = ds.getDicomImageAndParams();
				// Post-processings are copied only where the displayed list holds the same image
				// object at the same index, so a reordered or shorter list is skipped per
				// position.
				if(i < dicomImageAndParams.size() && sourceStudy.getData().get(i) == dicomImageAndParams.get(i).getDicomImage()){
					((dicomImage) sourceStudy.getData().get(i)).getSliceParam().setManualPostProcessings(dicomImageAndParams.get(i).getParameters().getManualPostProcessings());
				}
			}
		}
		// A fresh study is built only when several studies are displayed; with one, the source
		// study is returned with its manual post-processings copied in.
		if (getDisplayedStudies().size() > 1) {
			//Generate a new dicomStudy for export
			toExport = new dicomStudy();
			toExport.setPatient(sourceStudy.getPatient());
			Vector<dicomImage> imagesToExport = sourceStudy.getImages();
			for (dicomImage di : imagesToExport ) {
				dicomImage image = di;
				// Each selected image is re-rendered as a snapshot at real size with zoom reset,
				// so the exported pixels hold what the viewer draws. Unselected images are added
				// unchanged.
				if (di.isSelected()) {
					di.resetZoom();
					DisplayedImage displayedImage = new DisplayedImage(di,new DisplayedImageParam(di.getSliceParam().copy()));
					ImageUtilities.SnapshotTarget target = ImageUtilities.SnapshotTarget.DICOM_IMAGE;
					ImageSlice slice = ImageUtilities.createImageSlice(
							this, getImageWindowParam(), null, displayedImage,
							PrintedImageSize.REAL_SIZE, false, -1, new FilmerObjectsProvider(di,this), null);
					BufferedImage colorImage = ImageUtilities.createSnapshot(slice,null,target.getImageType());
					image = ImageUtilities.createDicomImage(colorImage,
							di.getDicomHeader(),
							target,
							false);
					Point2D.Float originalPixelSpacing = di.getDicomHeader().getPixelSpacing(0);
					if (originalPixelSpacing != null) {
						ImagePoint imagePoint1 = slice.computeImagePoint(new ScreenPoint(0.0,0.0));
						ImagePoint imagePoint2 = slice.computeImagePoint(new ScreenPoint(image.getWidth(),image.getHeight()));
						PatientPosition3D patientPosition1 = di.computePatientPosition(imagePoint1);
						PatientPosition3D patientPosition2 = di.computePatientPosition(imagePoint2);
						PatientPosition3D patientPositionDiff = patientPosition2.minus(patientPosition1);

						// The new spacing is the patient-space extent of the snapshot divided by
						// its pixel size. For example, a 120 mm span over 512 pixels gives about
						// 0.234 mm per pixel.
						image.setPixelSpacing((float)Math.abs(patientPositionDiff.getX() / image.getWidth()),
								(float)Math.abs(patientPositionDiff.getY() / image.getHeight()), "mm");
					}
					//remove the patient position and image geometry attributes
					image.getDicomHeader().removeTLV(1593600);
					image.getDicomHeader().removeTLV(2097184);
					image.getDicomHeader().removeTLV(2097207);
					image.getDicomHeader().removeTLV(2097202);
					image.getDicomHeader().removeTLV(2101313);
				}
				image.setSelected(di.isSelected());
				toExport.addThisSliceToStudy(image);
			}
			// New numbers and UIDs are derived from a tag of the first image; an empty study would
			// throw here.
			toExport.createDicomNumbersAndUids((String) (imagesToExport.get(0).getDicomHeader().getTlvValue(2097165)));
		}
		return toExport;
	}

	/*****************************************************************************
	 * NEW VIEWER
	 *****************************************************************************/

	public boolean doDisplayNewViewer() {
		startNewInstance(ViewerType.VIEWER_2D, null, null);
		return true;
	}

	/*****************************************************************************
	 * VIEW MENU
	 *****************************************************************************/

	@Override
	public boolean doDisplayRefreshTheView() {
		redrawInside();
		return true;
	}

	public boolean doRecalibrateRealSize() {
		if (myImageSlices == null || myImageSlices.length < 1)
			return false;
		ImageSlice is = myImageSlices[0];
		if (is == null)
			return false;
		RealSizeDialog rsd = new RealSizeDialog(is, this);
		rsd.pack();
		rsd.setVisible(true);
		getMouseToolsManager().recoverLastTools();
		return true;
	}

	public boolean doDisplayContinuousDisplay() {
		if (!isContinuousDisplay()) {
			synchro.updateFromPixelZ(getImageWindowParam().getNumberOfFirstSlice(getDicomStudy()), false);
			// si affichage non continu alors mettre la derniere slice affichee
			// en position par defaut
			synchro.freezeSynchronizationPoint();
		}
		else {
			redrawInside();
			propagateOffsetAndChangings();
		}
		return true;
	}

	public boolean doEditSelectMargins() {
		int min = -1;
		int max = -1;
		for (int i = 0; i < getDicomStudy().data.size(); i++) {
			boolean selected = getDicomStudy().isSelected(i);

			// min is the first selected index and max the last; the loop below fills the gap. With
			// no selection, both stay -1 and nothing happens.
			if ((min == -1) & selected) {
				min = i;
			}
			if (selected) {
				max = i;
			}
		}
		for (int i = min; i < max; i++) {
			getDicomStudy().select(i, true);
		}
		repaintMyDicomStudySlices();
		//Display number of selected slices
		selectionChanged(null);
		return true;
	}

	private void displaySelectedSlices() {
		int selectedSlicesCount = 0;
		for (int i=0; i<getDicomStudy().data.size(); i++) {
			if (getDicomStudy().isSelected(i)) {
				selectedSlicesCount++;
			}
		}
		setInfoLine(selectedSlicesCount+" "+Language.translate("Selected slices"));
	}

	public void selectBetweenMargins(int first, int second){
		int min = Math.min(first, second);
		int max = Math.max(first, second);
		// Both ends are inclusive and the arguments may come in either order.
		for (int i = min; i<=max; i++) {
			getDicomStudy().select(i, true);
		}
		repaintMyDicomStudySlices();
		//Display number of selected slices
		selectionChanged(null);
	}

	public boolean selectAll(boolean selected) {
		return selectAll(getDicomImages(), selected);
	}

	public boolean selectAll(List<dicomImage> dicomImages, boolean selected) {
		for (dicomImage image : dicomImages) {
			image.setSelected(selected);
		}
		repaintMyDicomStudySlices();
		//Display number of selected slices
		selectionChanged(null);
		return true;
	}

	public boolean doEditClearSelection() {
		getDicomStudy().clearSelection();
		repaintMyDicomStudySlices();
		//Display number of selected slices
		selectionChanged(null);
		return true;
	}

	public boolean doEditInvertSelection() {
		getDicomStudy().revertSelection();
		repaintMyDicomStudySlices();
		//Display number of selected slices
		selectionChanged(null);
		return true;
	}

	public boolean doToolsEditCalibrationMeasure() {
		dicomImage di;
		if (getLastClickedImageSlice() != null)
			di = getLastClickedImageSlice().getDicomImage();
		else
			di = myImageSlices[0].getDicomImage();
		calibrationSpecification cs = new calibrationSpecification(this,
				di.getPixelSpacingX(),
				di);
		cs.pack();
		cs.setVisible(true);
		return true;
	}

	/*****************************************************************************
	 * TOOLS MENU
	 *****************************************************************************/

	public boolean doToolsBurnObjects() {
		return burnObjects();
	}

	/**
	 * Handle <b>burn</b> menu item.
	 */
	private boolean burnObjects() {
		if (LorratecDialog.dialog(Language.translate("Merging tools"),
				Language.translate("Are you sure that you want to merge these tools ?"),
				Language.translate("OK"), Language.translate("Cancel"), this, LorratecDialog.ICON_QUESTION) ==
				1)
			return false;

		MessageDisplayer md = new MessageDisplayer(this);
		md.show();
		md.setInfo(Language.translate("Burning tools"));
		int total = getDicomStudy().getNbSlices();
		// Objects are burnt into every slice, not just the selected ones. Numbers and UIDs are
		// then regenerated from the existing study UID, since the pixel data has changed.
		for (int i = 0; i < total; i++) {
			md.setInfo(Language.translate("Burning tools") + " ... " + i + " / " + total);
			burnObjectInDicomImage(getDicomStudy().data.get(i));
		}
		getDicomStudy().createDicomNumbersAndUids(getDicomStudy().getStudyInstanceUID());
		md.dispose();
		redrawMyDicomStudy();
		return true;
	}

	/**
	 * Handle <b>erase all</b> menu item.
	 * only the current StudyLayer is erased.
	 */
	@Override
	public boolean doToolsDeleteAllItems() {
		return deleteObjects();
	}

	private boolean deleteObjects() {
		StudyLayer sl = getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.OBJECTS);
		if (sl == null)
			return false;
		if (!sl.isModifiable()) {
			StudyLayer.unmodifiableLayer(this);
			return false;
		}
		boolean allDeleted = true;
		for (DisplayedStudy study : getDisplayedStudies()) {
			Vector<dicomImage> images = study.getDicomStudy().getImages();
			for (int i=0; i<images.size(); i++) {
				dicomImage di = images.elementAt(i);
				if (di != null) {
					ImageLayerObjects ilo = (ImageLayerObjects) di.getImageLayers().getImageLayer(sl);
					if (ilo != null) {
						// The result is evaluated before the && so that every layer is cleared
						// even after one has failed.
						allDeleted = ilo.deleteAllObjects() && allDeleted;
					}
				}
			}
		}
		if (! allDeleted) {
			LorratecDialog.infoDialog(this,
					Language.translate("Delete all new items"),
					Language.translate("Some objects were not deleted because")+"\n"
							+Language.translate("either they are already saved in the database")+"\n"
							+Language.translate("or they are used in a measure follow-up."));
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Some objects were not deleted.");
		}
		repaintMyDicomStudySlices();
		reevaluateConcernedViewersActions();
		return true;
	}

	@Override
	public void doImgProcAutoContrast(Rectangle area, boolean takeValuesFromWholeSeries) {
		// The whole series is used only when it has more than one slice; otherwise the given area
		// drives the windowing.
		if (takeValuesFromWholeSeries && getDicomStudy().getNbSlices() > 1)
			betterWindowingWholeSeries();
		else
			betterWindowing(area);
	}

	/****************************************************************************
	 * IMAGE HANDLING METHODS
	 ****************************************************************************/

	/**
	 * @see ImageSlice
	 */
	public void createImageSlices() {
		if (mainToolbar != null)
			((MainToolbar)mainToolbar).updateTheViewForParametersForMatrix();
		
		updateTheViewForParametersForScrollBar();
		imageSliceContainerPanel.removeAll();
		int height = getImageWindowParam().getMatrixDimension().height;
		int width = getImageWindowParam().getMatrixDimension().width;
		imageSliceContainerPanel.setLayout(new GridLayout(height, width,1,1));
		// Multi-cell grids outside mammo mode take the panel colour, so the 1-pixel gaps show as
		// separators. A single cell or mammo mode uses black.
		if ((getImageWindowParam().getMode() != ViewerMode.MAMMO) && ((height != 1) || (width != 1)))
			imageSliceContainerPanel.setBackground(UIManager.getColor("Panel.background"));
		else
			imageSliceContainerPanel.setBackground(Color.black);

		// delete the existing image slices
		cleanupImageSlices();

		// create the image slices
		int numberOfImageSlicesToCreate = width * height;
		myImageSlices = new ImageWindowSlice[numberOfImageSlicesToCreate];
		for (int sliceIndex = 0; sliceIndex < numberOfImageSlicesToCreate; sliceIndex++) {
			ImageWindowSlice imageSlice = createImageSlice(sliceIndex);
			// A null slice from the factory leaves its cell empty, so later code must cope with
			// null entries in myImageSlices.
			if (imageSlice != null) {
				myImageSlices[sliceIndex] = imageSlice;
				imageSliceContainerPanel.add(myImageSlices[sliceIndex]);
			}
		}
		imageSliceContainerPanel.doLayout();
		imageSliceContainerPanel.repaint();

		redrawInside();
		eventProducer.fireEvent(new ImageSlicesChangedEvent(this));
	}

	protected void setBackgroundColor(int height, int width) {
		if ((height != 1) || (width != 1))
			imageSliceContainerPanel.setBackground(UIManager.getColor("Panel.background"));
	}

	protected ImageWindowSlice createImageSlice(int sliceIndex) {
		return ImageWindowSliceFactory.getInstance().getImageWindowSlice(this);
	}

	private void cleanupImageSlices() {
		if (myImageSlices != null) {
			for (int sliceIndex = 0; sliceIndex < myImageSlices.length; sliceIndex++) {
				// Remembers the number of the image last clicked so it can be made current again
				// through synchronisation after the rebuild.
				if (getLastClickedImageSlice() == myImageSlices[sliceIndex]) {
					if ((lastClickedImageSlice != null) && (lastClickedImageSlice.getDicomImage() != null)) {
						// we keep information to set as the current one thanks to synchronization
						nextOneToSetCurrent = lastClickedImageSlice.getDicomImage().number;
					}
					lastClickedImageSlice = null;
				}
				if (myImageSlices[sliceIndex] != null) {
					myImageSlices[sliceIndex].finish();
					myImageSlices[sliceIndex] = null;
				}
			}
			eventProducer.fireEvent(new ImageSlicesChangedEvent(this));
		}
	}

	/**
	 * Main thread for the window. Processes the queued commands
	 * until command 2 is received.
	 *
	 */
	@Override
	public void run() {
		command = 0;
		couple commandLine = null;

		// When the window is shown automatically, no command is taken until it is visible, polled
		// every 10 ms.
		if (autoShowImageWindow)
			while (!this.isVisible()) {
				try {
					Thread.sleep(10);
				}
				catch (Exception e) {
				}
			}

		// Loops until command 2; the wait sits inside the same lock as the isEmpty check, so a
		// notify between the check and the wait cannot be lost. After an InterruptedException,
		// commandLine keeps its previous value and that command is re-run.
		while (command != 2) {
			try {
				synchronized (commandQueue) {
					if (commandQueue.isEmpty()) {
						commandQueue.wait();
					}
					commandLine = (couple) commandQueue.get(0);
					commandQueue.remove(0);
				}
			}
			catch (InterruptedException e) {
				LOGGER.error(e.getMessage(), e);
			}

			// A null queue entry or a non-Integer first element throws here, outside the
			// RuntimeException handler, and ends the thread without calling
			// cineWindow.forceFinish().
			command = ((Integer) commandLine.getFirst()).intValue();
			Vector param = (Vector) commandLine.getSecond();

			try {
				switch (command) {
					case 3:
						printCurrentWindow();
						break;
					case 4:
						printAllWindow();
						break;
					case 6:
						if (param != null) {
							// Command 6 expects param as [dm, path, force flag, save-links flag],
							// in that order; the two Booleans are unboxed and must not be null.
							dm theDm = (dm) param.elementAt(0);
							String path = (String) param.elementAt(1);
							boolean force = (Boolean) param.elementAt(2);
							boolean saveLinks = (Boolean) param.elementAt(3);
							try {
								// Linked elements are loaded and user links generated before
								// saving, so saveToDisk can write them when saveLinks is set.
								if (saveLinks) {
									theDm.loadLinkedElements(false, true);
									theDm.generateUserCreatedLinks(false);
								}
								theDm.saveToDisk(path, force, saveLinks);
								setInfoLine(Language.translate("Document correctly saved"));
								BrowserInterface referenceBrowser = ViewerManager.getReferenceBrowser();
								// After a successful save the reference browser re-indexes the
								// written path so the local database lists the document.
								if (referenceBrowser != null)
									referenceBrowser.rebuildLocalDatabase(path);
							}
							catch (IOException e) {
								LorratecDialog.dialog(Language.translate("Disk full"),
										Language.translate("An error occured during a disk writing operation.")+"\n"
												+Language.translate("Your hard disk is probably full.")
												+Language.translate("Clean your disk and if you can't recover enough free space, lower the disk cache size."),
										Language.translate("OK"), null, this, LorratecDialog.ICON_ERROR);
								setInfoLine(Language.translate("Disk full"));
							}
							theDm = null;
						}
						break;
				}
				// Cleared after every command, including an unknown one; a RuntimeException thrown
				// by the switch skips this line.
				firstTimeDraw = false;
			}
			catch (RuntimeException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		if (cineWindow != null) {
			cineWindow.forceFinish();
		}
	}

	@Override
	public boolean refresh(WindowSpy.RefreshInfo refreshInfo, int progress) {
		/* progress in percent yet loaded */
		boolean returnValue;
		int image = refreshInfo.getNextToRefresh();
		int nbRes = refreshInfo.getNbResAdded();
		// An index outside the loaded data, or a missing study, refreshes nothing and returns
		// false.
		if ((getDicomStudy() == null) || (getDicomStudy().data == null) || (image < 0)
				|| (image >= getDicomStudy().data.size())) {
			returnValue = false;
		}
		else {
			dicomImage di = getDicomStudy().data.get(image);
			DisplayedStudy baseDisplayedStudy = getBaseDisplayedStudy();
			setProgressState(progress, 2);
			returnValue = baseDisplayedStudy.initMammoParams(di);
			ImageWindowParam param = getImageWindowParam();
			if (param != null && di != null)
				di.updateFromImageWindowParam(getImageWindowParam());
			else returnValue = false;
			// replace an indexed-colour image by a 3-byte BGR one
			BufferedImage originalImage = di.getPixelRaster().getImage();
			// An indexed-colour image is replaced by a 3-byte BGR copy so that the later rendering
			// works on direct colour.
			if (originalImage != null && originalImage.getColorModel() instanceof IndexColorModel) {
				BufferedImage bi = ImageUtilities.convertImage(originalImage, BufferedImage.TYPE_3BYTE_BGR);

				di.getPixelRaster().setImage(bi);
			}
			DicomImageAndParam displayedImage = baseDisplayedStudy.getDicomImageAndParams().get(image);
			displayedImage.getEventProducer().fireEvent(new ReplaceDicomImageEvent(displayedImage,displayedImage.getDicomImage(), di));
			numberOfImagesDecompressed += nbRes;
			//Only for the first image of a fusion or tomosynthesis study, create the progressbar
			boolean firstImage = (image == 0);
			boolean isFusion = !getDicomStudy().getLinkedElements().getAllUninitialisedElements().isEmpty() && getDicomStudy().getDmRef() != null &&
					getDicomStudy().getDmRef().getName().toLowerCase().startsWith("fusion");
			boolean isTomo = Capabilities.isMammo() && DicomUtilities.isTomoContext(getDicomStudy()) && progressGlassPane.getProgressModel() == null;
			// The progress bar is created only at image 0, and for tomosynthesis only when none
			// exists yet.
			if (firstImage && (isFusion || isTomo)) {
				DefaultProgressModel progressModel = new DefaultProgressModel();
				progressModel.setMinimum(0);
				progressModel.setMaximum(100);
				progressGlassPane.setProgressModel(progressModel);
				progressModel.setMessage(Language.translate("Decompressing images") + "...");
			}
			ProgressModel progressModel = progressGlassPane.getProgressModel();
			if (progressModel != null) {
				// A cancel from the progress bar moves the window to state 1 but does not stop
				// this refresh.
				if (progressModel.isCanceled()) {
					setState(1, 2);
				}
				progressModel.setValue(progress);
				// The progress model stops once progress reaches 100 percent.
				if (progress == 100)
					progressModel.stop();
			}
			if (returnValue) {
				refreshImageSlice(image, displayedImage);
			}
		}
		return returnValue;
	}
}
