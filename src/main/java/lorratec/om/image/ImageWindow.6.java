package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import org.slf4j.Logger;
import lorratec.awt.MessageDisplayer;
import lorratec.awt.PreviewDispositionUpdater;
import lorratec.awt.ViewerListDecompressionFinishedListener;
import lorratec.awt.ViewerManager;
import lorratec.awt.actions.ActionList;
import lorratec.db.DocMM;
import lorratec.db.basicElHeader;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ViewerURL;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.om.image.action.slice.ImageSliceViewerActions;
import lorratec.om.image.action.window.ImageWindowActions;
import lorratec.om.image.layer.ObjectOverlay;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.om.image.IDicomImageConsumer;

public class ImageWindow extends ImageSliceViewer implements Runnable, MousePointer.OrthoPointerWindow, RefLineManager.RefLinePresenter {

	protected static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	protected static final Logger COMP_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REGISTRATION);

	public static int MIN_NUMBER_OF_SLICE_FOR_VOLUME = thisLorratecApplication.getIntProperty("volume.size.minNumberOfSlice", 6);

	private ImageWindowActions actions;
	private Thread myThread;
	private boolean exportOverlay;
	private int lastSelectedSliceIndex;
	protected JPanel imageSliceContainerPanel = new JPanel();
	protected JPanel mainPanel = new JPanel();
	private JMenuBar mainMenuBar = new JMenuBar();

	private final Vector<IDicomImageConsumer> imageConsumers = new Vector<IDicomImageConsumer>();

	private ActionList.KeyboardAcceleratorManager acceleratorManager;
	private boolean display3DPointer;
	protected ImageWindowSlice[] myImageSlices;

	@Override
	public void updateFromSynchronization() {
		if (DicomUtilities.isMammoHistoryByName(getDicomStudy())) {
			updateHistoFromSynchronization();
		} else {
			boolean outOfRange = false;
			// The synchro's Z pixel coordinate is truncated to a slice index; any negative value
			// means the target lies before this study.
			int sliceNb = (int) synchro.toPixelPosition().getZ();

			if (sliceNb < 0) {
				outOfRange = true;
				if (COMP_LOGGER.isTraceEnabled()) {
					String targetPosition = "Pixel :" + synchro.toPixelPosition().toString() + ", Patient :" + synchro.toPatientPosition();
					COMP_LOGGER.trace("Can't get slice number from Synchronization Manager for 2D Viewer #{}: Synchro Out Of Range. Position '{}' bring slice to #'{}'", Integer.valueOf(hashCode()), targetPosition, Integer.valueOf(sliceNb));
				}
			} else {
				updateFromSynchronizationToSlice(sliceNb);
				if (isDisplay3DPointer()) {
					// Voxel positions are computed from the first non-scout image, because a
					// scout's geometry differs from the stack; the first image is used only when
					// every image is a scout.
					dicomImage di = DicomUtilities.getFirstNonScoutImage(getDicomImages());
					if (di == null)
						di = getDicomImages().get(0);
					VoxelPosition3D voxelPosition = di.computeImageVoxelPosition(synchro.toPatientPosition());
					// With the 3D pointer shown, in-range is decided by the voxel bounds of the
					// whole study, not only by the slice index, so a valid slice can still be
					// flagged out of range.
					outOfRange = !(getDicomStudy().getBounds().contains(voxelPosition));

					if (COMP_LOGGER.isTraceEnabled()) {
						String logMsg = "Viewer : " + this + "\nSynchro (pixel)  : " + synchro.toPixelPosition() + "\nSynchro (patient): "
								+ synchro.toPatientPosition() + "\nBounds (voxel)   : " + getDicomStudy().getBounds().getLowerBound() + " => "
								+ getDicomStudy().getBounds().getUpperBound() + "\nSynchro (voxel)  : " + voxelPosition + " => outOfRange = "
								+ outOfRange;
						COMP_LOGGER.trace(logMsg);
					}
				}
			}
			setSynchroOutOfRange(outOfRange);

			// The extra diagnostics, including the search for the closest image, are built only
			// when trace logging is on.
			if (outOfRange && LOGGER.isTraceEnabled()) {
				dicomStudy study =  getDicomStudy();
				Vector<dicomImage> imagesVector = study.getImages();
				dicomImage[] images = imagesVector.toArray( new dicomImage[imagesVector.size()] );
				PatientPosition3D focusPoint = getFocusPoint();
				PatientPosition3D patientPosition = synchro.toPatientPosition();
				String extraLogInfo = "";
				if (focusPoint != null) {
					dicomImage image = study.getClosestDicomImage(focusPoint, images);
					if (image != null) {
						int totalNbSlices = study.getNbSlices();
						// The slice number is shown one-based, so slice 0 of 40 reads "1/40".
						String closestDicomImageTextIndex = image.getSliceParam().getSliceNumber()+1 +"/" + totalNbSlices;
						extraLogInfo = "Resulting focus point " + focusPoint + " is located near the synchronisation area " + closestDicomImageTextIndex;
					}
				}


				LOGGER.trace("Unable to UpdateFromSynchronization for 2D Viewer #{}: Synchro PatientPosition {} leads to Synchro Out Of Range. {}", Integer.valueOf(hashCode()), patientPosition !=null? patientPosition: "undefined", extraLogInfo);
			}
		}
	}

	private void updateFromSynchronizationToSlice(int sliceNb) {

		// A negative slice number flags the synchro out of range and leaves the displayed slices
		// as they are.
		if (sliceNb < 0) {
			setSynchroOutOfRange(true);
			if (COMP_LOGGER.isTraceEnabled())
				COMP_LOGGER.trace("Synchro is Out of Range (SliceNB:{})",sliceNb);
			return;
		} else {
			setSynchroOutOfRange(false);
			if (COMP_LOGGER.isTraceEnabled())
				COMP_LOGGER.trace("Synchro is In Range (SliceNB:{})",sliceNb);
		}

		ImageSliceViewer currentImageSliceViewer = ViewerManager.getCurrentImageSliceViewer();
		// Another current viewer takes priority: this window follows the synchro only when that
		// viewer is in a mammo context without comparison, or when this study has enough slices to
		// count as a volume.
		if (currentImageSliceViewer != null
				&& !DicomUtilities.isMammoContextWithoutComparison(currentImageSliceViewer.getDicomStudy()) && !isStudyVolume()) {
			return;
		}
		// While the synchro is adjusting, only the default slice is switched directly, which keeps
		// dragging cheap; the full scroll happens once adjusting ends.
		if (synchro.isAdjusting()) {
			ImageSlice slice = getDefaultImageSlice();
			if (!setSliceImage(slice, sliceNb)) {
				if (display3DPointer) {
					slice.repaint();
				}
			}
		} else {
			// Outside drag adjustment the window scrolls by the offset from the default slice's
			// current number, so going from slice 10 to 14 passes 4; a false result means nothing
			// moved and only the 3D pointer needs a repaint.
			if (!updateFirstValue(sliceNb - getNumberOfSlice(getDefaultImageSlice()), false)) {
				if (display3DPointer) {
					repaint();
				}
			}
		}
	}

	private boolean isStudyVolume() {
		return getDicomStudy() != null && getDicomStudy().getNbSlices() >= MIN_NUMBER_OF_SLICE_FOR_VOLUME;
	}

	/**
	 * Returns false only when the slice already shows image num. Otherwise it always changes the
	 * displayed image and returns true, even when num is outside the displayed study, in which
	 * case a filler image numbered num is shown and the synchro is flagged out of range.
	 */
	public boolean setSliceImage(ImageSlice is, int num) {
		if (num == is.getSliceParam().getSliceNumber()) {
			return false;
		}

		if (num >= 0 && getBaseDisplayedStudy() != null) {
			DicomImageAndParamList images = getBaseDisplayedStudy().getDicomImageAndParams();
			if (images != null && num < images.size()) {
				is.setDisplayedImage(images.get(num));
				setSynchroOutOfRange(false);
				return true;
			} else {
				setSynchroOutOfRange(true);
			}
		} else {
			setSynchroOutOfRange(true);
		}
		is.setDisplayedImage(new DisplayedImage(dicomImage.createFillerDicomImage(num)));
		return true;
	}

	@Override
	public void applyNewClut(String choice) {
		ImageSlice is = getLastClickedImageSlice();

		List<ImageSlice> slices = getImageSlices();
		// Falls back to the first slice when no slice was clicked or the clicked one is not in
		// this window; with no slices at all, nothing changes.
		if ((is == null || !slices.contains(is)) && !slices.isEmpty()) {
			is = slices.get(0);
		}

		if (is != null) {
			DisplayedImage currentDisplayedImage = is.getCurrentDisplayedImage();
			if (currentDisplayedImage != null) {
				currentDisplayedImage.getParameters().setClutName(choice);
			}
		}
	}

	public static void updateDicomHeader(dicomImage newone, dicomImage originalOne, String seriesDescription,
			DisplayedImageParam displayedImageParam) {
		dicomHeader dh = newone.getDicomHeader();
		dicomHeader odh = originalOne.getDicomHeader();
		dh.transferTLV(odh, 0x100010);
		dh.transferTLV(odh, 0x100020);
		dh.transferTLV(odh, 0x100040);
		dh.transferTLV(odh, 0x101010);
		dh.transferTLV(odh, 0x101030);
		dh.transferTLV(odh, 0x100030);
		dh.transferTLV(odh, 0x80022);
		dh.transferTLV(odh, 0x80032);
		dh.transferTLV(odh, 0x8002A);
		dh.transferTLV(odh, 0x20000D);
		dh.transferTLV(odh, 0x80020);
		dh.transferTLV(odh, 0x80030);
		dh.transferTLV(odh, 0x81030);
		dh.transferTLV(odh, 0x80090);
		dh.transferTLV(odh, 0x200010);
		dh.transferTLV(odh, 0x80050);
		dh.transferTLV(odh, 0x280004);
		// Window centre and width are not copied; they are derived from the current contrast and
		// brightness, so the new image opens with what the user sees.
		dh.addTextTLV(0x281050, "" + originalOne.contrastToCenter((int) displayedImageParam.getContrasteAndLuminance().getContraste()));
		dh.addTextTLV(0x281051, "" + originalOne.brightnessToWidth((int) displayedImageParam.getContrasteAndLuminance().getLuminance()));
		dh.transferTLV(odh, 0x281053);
		dh.transferTLV(odh, 0x281052);
		dh.transferTLV(odh, 0x280100);
		dh.transferTLV(odh, 0x280101);
		dh.transferTLV(odh, 0x280102);

		// PET and NM images are stored as NM; other modalities are kept (OT if empty)
		// and stored as Secondary Capture
		String modality = odh.getTLV(0x80060).getString().toUpperCase().trim();
		if ("PET".equals(modality) || "PT".equals(modality) || "NM".equals(modality)) {
			dicomTLV t = new dicomTLV(0x80060, "NM".getBytes());
			dh.addATLV(t);
			t = new dicomTLV(0x80016, "1.2.840.10008.5.1.4.1.1.20".getBytes());
			dh.addATLV(t);
		} else {
			dicomTLV t = new dicomTLV(0x80060, modality.isEmpty() ? "OT".getBytes() : modality.getBytes());
			dh.addATLV(t);
			t = new dicomTLV(0x80016, "1.2.840.10008.5.1.4.1.1.7".getBytes());
			dh.addATLV(t);
			t = new dicomTLV(0x80064, "WSD".getBytes());
			dh.addATLV(t);
		}

		dh.transferTLV(odh, 0x80080);
		// Pixel description is adapted to the new image after all attributes are copied, so it
		// reflects the new pixels rather than the original's.
		dh.adaptImagePixelInfo(newone, null);

	}

	private int getImageSlicePosition(ImageSlice is) {
		for (int i = 0; i < myImageSlices.length; i++) {
			if (myImageSlices[i] == is)
				return i;
		}
		// -1 when the slice is not one of this window's slices.
		return -1;
	}

	/**
	 * -1 signals that no first slice exists to give a ratio.
	 */
	public float getImageRatioToPrint() {
		if (myImageSlices != null && myImageSlices.length > 0 && myImageSlices[0] != null)
			return myImageSlices[0].getImageRatioToPrint();
		return -1;
	}

	public void setLastSelected(int sel) {
		this.lastSelectedSliceIndex = sel;
	}

	public int getLastSelected() {
		return this.lastSelectedSliceIndex;
	}

	public void doFileChangeDemographics() {
		dm myDocument = (dm) getDicomStudy().getDmRef();
		myDocument.changeDemographic(this);
		redrawInside();
	}

	private void setCalibration(float f) {
		for (int i = 0; i < getDicomStudy().getNbSlices(); i++) {
			getDicomStudy().data.get(i).pixelSpacingX = f;
			getDicomStudy().data.get(i).pixelSpacingY = f;
			List<ObjectOverlay> ob = getDicomStudy().data.get(i).getObjects();
			if (ob != null) {
				for (ObjectOverlay anOb : ob) {
					anOb.getObjectOverlayParams().setMeasureDisplayUnit("mm");
				}
			}

		}
	}

	public static void changeElementURL(DocMM theDoc, basicElHeader bel, String oldDocId, String oldElId) {
		List<Viewer> viewers = ViewerManager.getViewerList();
		for (Viewer viewer : viewers) {
			ViewerURL url = viewer.getURL();
			// Every viewer showing the old element id is re-pointed to the new element and
			// document.
			if (url.getEmId().equals(oldElId)) {
				url.setEmId(bel.getId());
				url.setDmId(theDoc.getId());
				ViewerManager.updateElementId(bel, oldElId);
			}
		}
	}

	private void updateIcon(dicomStudy ds) {
		// The preview is taken from the middle slice; for 7 slices that is index 3.
		int i = ds.getNbSlices() / 2;
		ds.setIcon(((DicomStudyCompressor) getDicomStudy().getCompressor()).createPreviewForDicomImage(ds.data.get(i), 128, 50));
	}

	public boolean isOverlaysExported() {
		return exportOverlay;
	}

	public boolean isOrthoWindow() {
		return false;
	}

	public void repaintSlicesExcept(dicomImage di) {
		if (myImageSlices == null) {
			return;
		}

		for (ImageWindowSlice is : myImageSlices) {
			if (is.getDicomImage() != di) {
				is.repaint();
			}
		}

	}

	public static void repaintDicomImage(dicomImage di) {
		dicomStudy ds = di.getDicomStudy();
		// We have to search in all viewer to take on the di
		List<Viewer> list = ViewerManager.getViewerList();
		for (Viewer aList : list) {
			if (aList instanceof ImageWindow) {
				ImageWindow iw = (ImageWindow) aList;
				// When the image has a study, only windows on that same study are searched;
				// without one, every image window is.
				if (ds != null)
					if (iw.getDicomStudy() != ds)
						continue;
				ImageSlice is = iw.getImageSlice(di);
				if (is != null) {
					is.repaint();
				}
			}
		}
	}

	private ImageSlice getImageSlice(dicomImage di) {
		if (myImageSlices == null) {
			return null;
		}

		for (ImageWindowSlice myImageSlice : myImageSlices) {
			if (myImageSlice.getDicomImage() == di) {
				return myImageSlice;
			}
		}
		return null;
	}

	@Override
	public ImageSliceViewerActions getActions() {
		return actions;
	}

	@Override
	public List<ImageSlice> getImageSlices() {
		if (myImageSlices != null)
			return new ArrayList<>(VectorUtilities.toVector(myImageSlices));
		else
			return new ArrayList<>();
	}

	public boolean isAscendingOnZ() {
		dicomImage[] mprImages = getBaseDisplayedStudy().getMprImages();

		// Only neighbouring images with the same orientation are compared, so scouts or other
		// planes between them do not decide the direction. Fewer than two images count as
		// ascending.
		for (int i = 0; i < mprImages.length - 1; i++) {
			dicomImage firstImage = mprImages[i];
			dicomImage secondImage = mprImages[i + 1];

			if (!Arrays.equals(firstImage.getImageOrientation(), secondImage.getImageOrientation())) {
				continue;
			}
			if (secondImage.getImagePositionZ() < firstImage.getImagePositionZ()) {
				return false;
			}
		}

		return true;
	}

	public boolean doImgProcInvertImageStack() {
		DisplayedStudy displayedStudy = getCurrentDisplayedStudy();
		if (displayedStudy != null) {
			dicomStudy displayedDicomStudy = displayedStudy.getDicomStudy();
			// The study, the displayed list and the numbering are all reversed together so slice
			// indexes keep matching image order; the flag toggles, so calling twice restores the
			// original.
			displayedDicomStudy.upsideDown();
			DicomImageAndParamList dicomImageAndParams = displayedStudy.getDicomImageAndParams();
			ArrayList<DicomImageAndParam> newList = new ArrayList<>(dicomImageAndParams.getList());
			Collections.reverse(newList);
			dicomImageAndParams.clear();
			dicomImageAndParams.addAll(newList);
			displayedStudy.renumberImages();
			prepareImages(-1);
			redrawInside();
			isImageStackInverted = !isImageStackInverted;
		}

		return true;
	}

	public void doZoom100() {
		setZoomFactor(100, true);
	}
	
	public ImageWindow cloneButCB() {
	    // Continuous viewers on this document are closed first so the copy does not join their
	    // continuous chain.
	    ViewerManager.closeContinuousViewers(VectorUtilities.newVector(getDicomStudy().getDmRef().getId()), this);

	    DisplayedStudyList studies = getDisplayedStudies().clone();
	    for (DisplayedStudy study : studies) {
	        // Each study is cloned but keeps the same document reference, so both windows belong
	        // to one document while their display state stays separate.
	        dicomStudy ds = (dicomStudy) study.getDicomStudy().clone();
	        ds.setDmRef(study.getDicomStudy().getDmRef());
	        study.setDicomStudy(ds);
	        // Reset so the copy is placed as a new display rather than reusing this window's
	        // screen.
	        study.getImageWindowParam().setAlreadyDisplay(false);
	        study.getImageWindowParam().setNumberOfTheScreen(-1);
	    }
	    DicomStudyViewer viewer = startNewInstanceAt(studies, ViewerType.VIEWER_2D);
	    if (viewer instanceof ImageWindow) {
	        final ImageWindow iw = (ImageWindow) viewer;
	        iw.setContinuousDisplay(false);
	        Runnable r = new Runnable() {
	            public void run() {
	                // The title is set later on the event thread, after the new window has
	                // finished its own setup.
	                iw.setTitle(getTitle() + " (Copy)");
	            }
	        };
	        SwingUtilities.invokeLater(r);
	        
	        this.getMouseToolsManager().setActionSelected("ShowSharedContrast", false);
	        iw.getMouseToolsManager().setActionSelected("ShowSharedContrast", false);
	        
	        getImageWindowParam().copySliceIndex(iw.getImageWindowParam());
	        iw.redrawInside();
	        
	        // Ensures a last-clicked slice exists, so the position below is never -1 when the copy
	        // has the same slice layout.
	        forceLastClickedImageSlice();
	        int curPos = this.getImageSlicePosition(this.getLastClickedImageSlice());
	        iw.setLastClickedImageSlice(iw.myImageSlices[curPos]);
	
	        iw.getMouseToolsManager().setActionSelected("FreeComparison", true);
	        
	        return iw;
	    }
	    return null;
	}

	@Override
	public List<dicomImage> getDicomImages() {
		return getDicomStudy() != null ? getDicomStudy().data : new Vector<>();
	}

	@Override
	public List<dicomImage> getDicomImagesWithObjects() {
		return getDicomImages();
	}

	@Override
	public boolean forceFinish(boolean renumberContinuous) {
		if (renumberContinuous) {
			// Continuous viewers are renumbered in propagation order; each keeps its first slice,
			// which is read before the index changes and set again after.
			List<ImageSliceViewer> viewers = getViewersForPropagation(false, true);
			int index = 0;
			for (ImageSliceViewer viewer : viewers) {
				int firstSlice = viewer.getImageWindowParam().getNumberOfFirstSlice(viewer.getDicomStudy());
				viewer.getImageWindowParam().setContinuousViewerIndex(index++);
				viewer.getImageWindowParam().setNumberOfFirstSlice(firstSlice, true);
			}
		}

		super.forceFinish(renumberContinuous);

		// Listeners are told before the lists are cleared, and each is notified only once.
		for(PreviewDispositionUpdater.WindowFinishListener windowFinishListener : windowFinishListeners) {
			windowFinishListener.onWindowFinish(this);
		}
		windowFinishListeners.clear();
		windowPositionListeners.clear();

		acceleratorManager = null;
		getRootPane().removeAll();
		getContentPane().removeAll();

		setJMenuBar(null);
		mainMenuBar = null;
		mainPanel = null;
		imageSliceContainerPanel = null;
		myThread = null;
		// A fresh root pane replaces the emptied one so no component of the finished window stays
		// referenced.
		setRootPane(new JRootPane());
		imageConsumers.clear();
		return true;
	}

	public boolean saveLayers() {
		setInfoLine(Language.translate("Saving layers"));
		boolean ok = false;
		try {
			dicomStudy ds = getDicomStudy();
			DocMM doc = ds.getDmRef();
			if (doc instanceof dm) {
				ok = ((dm) doc).saveLinks(ds.getRecipients());
			}
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			ok = false;
		}
		if (!ok) {
			LorratecDialog.errorDialog("Save layers", this);
			// Clears the info line after the error dialog.
			setInfoLine(Language.translate(""));
		} else {
			setInfoLine(Language.translate("Layers correctly saved"));
		}
		return ok;
	}

	@Override
	public void setToFront(Viewer.ToFrontPolicy policy) {
		super.setToFront(policy);

		// Focus is requested later on the event thread, and the panel is checked again because the
		// window may have been finished meanwhile.
		if (imageSliceContainerPanel != null && toFrontPolicy == policy) {
			Runnable run = new Runnable() {
				public void run() {
					if (imageSliceContainerPanel != null)
						imageSliceContainerPanel.requestFocus();
				}
			};
			SwingUtilities.invokeLater(run);
		}
		// Mammo history windows re-read the synchro each time they come to front.
		if (DicomUtilities.isMammoHistoryByName(getDicomStudy())) {
			updateFromSynchronization();
		}
	}

	public void addImageConsumer(IDicomImageConsumer newImageConsumer) {
		imageConsumers.addElement(newImageConsumer);
	}

	public void drawHistogram() {
		MessageDisplayer md = new MessageDisplayer(this);
		md.setInfo(Language.translate("Build histogram"));
		if (getLastClickedImageSlice() != null) {
			Histogram histo = new Histogram(getLastClickedImageSlice().getDicomImage());
			histo.computeHistogram(histo.tab, 0);
			LOGGER.info("Histogram: nb non null values = " + getNbNonNullValuesInArray(histo.getTab()) + "/" + histo.getTab().length);
			histo.findStart();
			histo.setVisible(true);
		}
		md.dispose();
	}

	/**
	 * Counts only strictly positive entries.
	 */
	private long getNbNonNullValuesInArray(int[] array) {
		int nb = 0;
		for (int anArray : array) {
			if (anArray > 0)
				nb++;
		}
		return nb;
	}

	private dicomImage[] getDicomImageArray() {
		List<dicomImage> dicomImagesToExport = getDicomImages();
		int numberOfDicomImagesToExport = dicomImagesToExport.size();
		dicomImage[] result = new dicomImage[numberOfDicomImagesToExport];
		for (int i = 0; i < numberOfDicomImagesToExport; i++) {
			result[i] = dicomImagesToExport.get(i);
		}
		return result;
	}

	void notifyDecompressionFinished() {
		if (getDicomStudy() != null) {
			getDicomStudy().onDecompressionFinished();
		}

		EventGroupManager manager = EventGroupManager.getInstance();
		// Notification runs while holding the event group manager's lock, and any error is logged
		// so the consumers below are still fed.
		synchronized (manager) {
			try {
				ViewerListDecompressionFinishedListener.notifyLastResolutionAvailable(getDicomStudy());
			} catch (Throwable e) {
				LOGGER.error(e.getMessage(), e);
			}
		}

		// Each consumer gets a new array of the current images; one failing consumer does not stop
		// the rest.
		for (int i = 0; i < imageConsumers.size(); i++) {
			IDicomImageConsumer currentConsumer = imageConsumers.elementAt(i);
			try {
				currentConsumer.loadDicomImages(getDicomImageArray());
			} catch (Throwable e) {
				LOGGER.error(e.getMessage(), e);
			}
		}

		// Action states are re-evaluated only when the window is visible.
		if (actions != null && isVisible()) {
			actions.reevaluateEnabledActions();
		}
	}

	@Override
	public void applyFilteringKernel(String name) {
		super.applyFilteringKernel(name);
		redrawInside();
	}
}
