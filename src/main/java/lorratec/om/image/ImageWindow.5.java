package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import lorratec.awt.ScreenUtilities;
import lorratec.awt.ViewerManager;
import lorratec.awt.actions.ActionList;
import lorratec.db.Correspondancies;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.om.Viewer;
import lorratec.om.image.action.window.ImageWindowActions;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.layer.DoseLayerToolbar;
import lorratec.om.image.layer.quicktext.CustomSequenceLabelManagerDialog;
import lorratec.om.image.mammo.MammoCompareWithHistory;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.DicomUtilities;
import lorratec.util.LorratecDBException;
import lorratec.util.couple;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.Point3D;

public class ImageWindow extends ImageSliceViewer implements Runnable, MousePointer.OrthoPointerWindow, RefLineManager.RefLinePresenter {

	protected static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	protected static final Logger COMP_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REGISTRATION);
	private ImageWindowActions actions;

	private Thread myThread;

	private int nextOneToSetCurrent = -1; // -1: nothing to do, >= 0 = num of the
	// slice to set as current

	// true if continuous display is ON.
	private boolean isContinuedDisplay = true;
	private int numberOfImagesDecompressed;
	private boolean exportOverlay;

	private IEventListener CustomSequenceLabelManagerDialogListener;

	protected JScrollBar mainScrollBar;
	protected JPanel imageSliceContainerPanel = new JPanel(); // panel in which
	// all the
	// slices are
	// displayed

	protected JPanel mainPanel = new JPanel();

	private JMenuBar mainMenuBar = new JMenuBar();

	private JPanel toolPanel = new JPanel();
	private ImageWindowComponentAdapter myPanelAdapter;
	private int mouseSensibility = 50; // Percentage of the window height
	// to move the mouseScroller

	private ActionList.KeyboardAcceleratorManager acceleratorManager;
	private boolean display3DPointer;

	protected ImageWindowSlice[] myImageSlices;

	private boolean resized;

	private DoseLayerToolbar doseLayerToolbar;

	@Override
    public boolean isDecompressionFinished() {
		try {
			// Counts as finished when there is no study, when the compression type is "Unknown"
			// for a study not named as joined, or when every resolution of the compressor has been
			// decompressed. A zero count is never finished, even if the compressor reports zero
			// resolutions.
			return getDicomStudy() == null
					|| (getDicomStudy().getCompressionType() == Correspondancies
					.getIFromCompressionType("Unknown") && (getDicomStudy().getName() == null || !getDicomStudy()
					.getName().contains("(joined)")))
					|| (numberOfImagesDecompressed > 0 && getDicomStudy().getCompressor() != null && numberOfImagesDecompressed == ((DicomStudyCompressor) getDicomStudy()
					.getCompressor()).getNumberOfResolutions());
		} catch (IllegalArgumentException | LorratecDBException e) {
			LOGGER.error(e.getMessage(), e);
		}
		// Reached only when the check threw, and then decompression is reported as not finished.
		return false;

	}

	@Override
    public void cleanMemory() {
		try {
			if (acceleratorManager != null) {
				acceleratorManager.clean();
				acceleratorManager = null;
			}

			if (cineWindow != null) {
				cineWindow.finish();
			}

			if (actions != null) {
				actions.cleanMemory();
			}

			// A command with code 2 goes to the head of the queue so the worker thread handles it
			// before any pending command, and notifyAll wakes a waiting worker.
			if (myThread != null) {
				synchronized (commandQueue) {
					commandQueue.add(0, new couple(Integer.valueOf(2), null));
					commandQueue.notifyAll();
				}
			}

			if (myImageSlices != null) {
				for (ImageWindowSlice myImageSlice : myImageSlices) {
					if (myImageSlice != null) {
						myImageSlice.finish();
					}
				}
				myImageSlices = null;
			}

			lastClickedImageSlice = null;

			cineWindow = null;
			actions = null;

			if (doseLayerToolbar != null) {
				doseLayerToolbar.cleanMemory();
				doseLayerToolbar = null;
			}

			if (toolPanel != null) {
				toolPanel.removeAll();
				toolPanel = null;
			}

			if (fusionControlPanel != null) {
				fusionControlPanel.removeNotify();
				fusionControlPanel = null;
			}

			// dispose is deferred to the event thread and runs only if the window is still
			// showing.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
                public void run() {
					if (isShowing()) {
						dispose();
					}
				}
			});

			if (mainPanel != null) {
				for (Component component : mainPanel.getComponents()) {
					mainPanel.remove(component);
				}
				mainPanel = null;
			}

			mainMenuBar = null;

			mainScrollBar = null;

			if (imageSliceContainerPanel != null) {
				imageSliceContainerPanel.removeComponentListener(myPanelAdapter);
				imageSliceContainerPanel = null;
			}
			CustomSequenceLabelManagerDialog.getEventProducer().removeEventListener(
                                    CustomSequenceLabelManagerDialogListener);

			RefLineManager.getInstance().clear();

			// The superclass cleanup runs last, after the fields owned here are released.
			super.cleanMemory();
		} catch (Throwable t) {
			LOGGER.error(" trying to clean " + this, t);
		}

	}

	private void adjustCoordinates(Point3D dmm, boolean isAdjusting) {
		synchro.adjustCoordinates(dmm, isAdjusting);
	}

	@Override
	public boolean isContinuousDisplay() {
		return isContinuedDisplay;
	}

	void setContinuousDisplay(boolean continuous) {
		isContinuedDisplay = continuous;
		getMouseToolsManager().setActionSelected("ShowContinuousDisplay", continuous);
	}

	private void burnObjectInDicomImage(dicomImage di) {
		di.burnObjects(this, true);
	}

	public Dimension exportADicomImage(dicomImage di, ImageExportParam options, boolean sliceSize) {
		return exportADicomImage(exportOverlay, di, options, sliceSize);

	}

	@Override
	public void redrawInside() {
		// Redraw is skipped while the resized flag is set or once cleanup has cleared the scroll
		// bar.
		if (!resized) {
			if (mainScrollBar != null) {
				// Swing components must be touched on the event thread, so calls from other
				// threads re-post themselves there and return at once.
				if (!SwingUtilities.isEventDispatchThread()) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							redrawInside();
						}
					});
					return;
				}

				try {
					setGlobalWindowTitle();

					int start = getImageWindowParam().getNumberOfFirstSlice(getDicomStudy());
					// The view parameters are recomputed only when the scroll bar no longer
					// matches the first slice to display.
					if (start != mainScrollBar.getValue()) {
						updateTheViewForParametersForScrollBar();
					}

					if (myImageSlices != null && myImageSlices.length > 0) {
						for (int i = 0; i < myImageSlices.length; i++) {
							if (myImageSlices[i] != null) {
                                                            // -- mise à jour des slices
								updateSlice(i);

								// A pending current slice, stored as an absolute slice number, is
								// applied when the cell showing it is drawn, and then reset to -1
								// so it is applied only once. Mammo mode never applies it.
								if ((getImageWindowParam().getMode() != ViewerMode.MAMMO) && (nextOneToSetCurrent >= 0)) {
									if (nextOneToSetCurrent == start + i) {
										nextOneToSetCurrent = -1;
										setLastClickedImageSlice(myImageSlices[i]);
									}
								}

								// fire slice change event
								eventProducer.fireEvent(new ImageSlicesChangedEvent(this));

								if (getURL() != null) {
									getMeasureManager().updateSop(this);
									getMeasureManager().loadMeasureManagementOnViewer(false, this);
								}
							}
						}
					}

					firstTimeDraw = false;

				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}
				repaint();
			}
		}
	}

	protected void updateSlice(int i) {
		DicomImageAndParam di = getImageWindowParam().getImageAtSliceIndex(getBaseDisplayedStudy(), i,
				getViewersForPropagation(false, true).size() + 1);

		// Cells beyond the last image get a filler image numbered from its absolute position, so
		// that every cell of the matrix shows something.
		if (di == null) {
			// case of not enough images to fill the display
			di = new DicomImageAndParam(dicomImage.createFillerDicomImage(getImageWindowParam().getNumberOfFirstSlice(
					getDicomStudy())
					+ i));
		}
		myImageSlices[i].setDisplayedImage(di);
	}

	@Override
    public void setInfoLine(String inform, Color color, Icon icon, int delay, int keyWord) {
		super.setInfoLine(inform, color, icon, delay, keyWord);

		// Only keyword 2 messages are repeated to the other viewers of a continuous display. The
		// four-argument call is used for them, so they are not propagated again.
		if (keyWord == 2
                            && isContinuousDisplay()) {
			List<ImageSliceViewer> propagate = getViewersForPropagation(false, true);

            for (ImageSliceViewer aPropagate : propagate) {
                ImageWindow iw = (ImageWindow) aPropagate;
                iw.setInfoLine(inform, color, icon, delay);
            }
		}


	}

	/**
	 * Method called when the app want to put the windows of the study in
	 * function of the quantity of screen present
	 */
	public void optimizeDisplayOnScreens() {
		int total = getImageWindowParam().getMatrixDimension().width
				* getImageWindowParam().getMatrixDimension().height;

		List<ImageSliceViewer> viewerListForDoc = getViewersForPropagation(false, true);
		if (getImageWindowParam().getMode() == ViewerMode.MAMMO) {
			// Mammo uses one viewer per screen, so nothing is redistributed when the count already
			// matches.
			if (viewerListForDoc.size() + 1 == ScreenUtilities.getNumberOfScreen()) {
				return;
			}
		} else {
			if (getImageWindowParam().getNumberOfDisplayableSlices(getBaseDisplayedStudy()) >= total) {
				// The number of viewers needed is the displayable slices divided by the cells per
				// viewer, rounded up, and capped at the screen count. For 50 slices on a 4x4
				// matrix that is ceil(50/16) = 4. The early return applies only when the slices
				// fill at least one viewer.
				int nbViewers = (int) Math.ceil(getImageWindowParam().getNumberOfDisplayableSlices(
						getBaseDisplayedStudy())
						/ (float) total);
				if (viewerListForDoc.size() + 1 == Math.min(nbViewers, ScreenUtilities.getNumberOfScreen())) {
					return;
				}
			}
		}

		// On ferme toutes les autres viewers
		for (int i = 0; i < ViewerManager.getViewerList().size(); i++) {
			Viewer v = (Viewer) ViewerManager.getViewerList().get(i);
			if (v instanceof ImageWindow & v != this) {
				if (((ImageWindow) v).getDicomStudy() == getDicomStudy()) {
					v.finish(true);
				}
			}
		}

		getImageWindowParam().setNumberOfTheScreen(1);

		getImageWindowParam().setContinuousViewerIndex(0);

		// Change params to optimize
		getImageWindowParam().setAlreadyDisplay(false);
		getImageWindowParam().setUseAllScreens(false);
		updateFromImageWindowParam();

		// Change position (screen modified)
		if (getImageWindowParam().isAbsoluteCoordinatesXY()) {
			// Convert absolute to relative
			Point screenLeftCorner = ScreenUtilities.getScreenLeftCorner(getImageWindowParam().getScreenNumber());
			Point offsetPosition = getImageWindowParam().getOffsetPosition();
			Point relative = new Point(offsetPosition.x - screenLeftCorner.x, offsetPosition.y - screenLeftCorner.y);
			getImageWindowParam().setOffSetWindow(relative);
		}
		getImageWindowParam().setAbsoluteCoordinatesXY(false);

		// Launch once for each screen
		setContinuousDisplay(true);

		// Screen 1 keeps this viewer. Each further screen i gets a copy of the study list with
		// continuous viewer index i-1, which decides which block of slices it shows.
		for (int i = 2; i <= ScreenUtilities.getNumberOfScreen(); i++) {
			// The list is cloned so each new viewer gets its own parameters. Whether the parameter
			// objects are shared depends on clone.
			DisplayedStudyList studies = (DisplayedStudyList) getDisplayedStudies().clone();
            for (DisplayedStudy study : studies) {
                ImageWindowParam next = (ImageWindowParam) study.getImageWindowParam();
                next.setAlreadyDisplay(false);
                next.setUseWindowDimension(true);
                next.setAbsoluteCoordinatesXY(false);
                next.setNumberOfTheScreen(i);
                next.adaptOffsetPositionForContinuous(getImageWindowParam());
                next.setContinuousViewerIndex(i - 1);
                next.setToolsApplicationDomain(getSelectedTAD());
            }

			ImageWindow newTemp = (ImageWindow) startNewInstanceAt(studies, ViewerType.VIEWER_2D);
			newTemp.setContinuousDisplay(true);
		}
	}

    public void selectionChanged(dicomImage di) {
		displaySelectedSlices();

		// Update concerned viewers actions
		reevaluateConcernedViewersActions();
	}

	/**
	 * set the proper values to numberOfFirstSlice depending on the differents
	 * conditions.
	 */
	private void updateStartingSlices() {

		int first = 0;
		int totalDisplay = getImageWindowParam().getMatrixDimension().width
				* getImageWindowParam().getMatrixDimension().height;

		if (getImageWindowParam().getMode() == ViewerMode.MAMMO) {
			// mammo : do not take account for scroll bar
			first = Math.max(0, (getImageWindowParam().getContinuousViewerIndex()) * (totalDisplay));
		} else if (getLastClickedImageSlice() != null && getLastClickedImageSlice().getDicomImage() != null) {
			int selectedNumber = getLastClickedImageSlice().getCurrentImageNumber();
			// The selected image is centred and clamped so the last page stays full. With 30
			// slices, 9 cells and slice 28 selected, first = min(24, 21) = 21.
			first = Math.max(0, selectedNumber - totalDisplay / 2);
			first = Math.min(first, Math.max(0, getImageWindowParam().getNumberOfDisplayableSlices(getBaseDisplayedStudy())
					- totalDisplay));
		}

		getImageWindowParam().setNumberOfFirstSlice(first);
	}

	@Override
    public void setTitle() {
		super.setTitle(windowTitle + " (" + getImageWindowParam().getContinuousViewerIndex() + ")");
	}

	@Override
    public void changeNavigationDisplay(ImageSlice is, int diffInPixel, boolean absolute, boolean quality,
										boolean isAdjusting) {

		int offset = diffInPixel;

		if (!absolute) {
			// calcul of the moving between beginning and current position

			if (quality) {

				// Quality mode ignores the drag size and moves at most one slice per event,
				// following only the sign of the movement since the last drag position.
				int currentPosY = diffInPixel + is.originalNavPosition.y;
				int delta = currentPosY - is.lastDragPosition.y;

				if (delta > 0) {
					offset = -1; // scroll is going down
				} else if (delta < 0) {
					offset = 1; // Scroll is going up
				} else {
					offset = 0; // same position
				}
			} else {
				// Converts a pixel drag into a slice shift, scaled so that dragging across
				// mouseSensibility percent of the slice height (less 20 pixels) moves through
				// every slice. With 200 slices, height 420 and sensibility 50, the divisor is 200,
				// so a 100 pixel drag shifts 100 slices. The divisor is zero when the height is at
				// most 20.
				int numberOfImagesShift = diffInPixel * getDicomStudy().getNbSlices()
						/ (((is.getHeight() - 20) * mouseSensibility) / 100);
				int initialCounter = is.originalNavImageNumber;
				int currentImageMustBe = initialCounter + numberOfImagesShift;
				// Offset is measured from the slice shown now, so that subtracting it below lands
				// on initialCounter + shift.
				offset = is.getSliceParam().getSliceNumber() - currentImageMustBe;
			}

		}

		// The target slice is clamped to 0 .. nbSlices-1, so a large drag stops at the first or
		// last slice.
		int num = Math.min(getDicomStudy().getNbSlices() - 1, Math.max(0, is.getSliceParam().getSliceNumber() - offset));

		if (DicomUtilities.isMammoHistoryByName(getDicomStudy())) {
			boolean goToNextDate = true;

			if (getDicomStudy().getJoinedDocuments() != null) {
				List<dicomImage> currentDocs = new ArrayList<>();
                for (DocMM docmm : getDicomStudy().getJoinedDocuments()) {
                    if (sameDateAsCurrentHistoryDate(((ElMM) docmm.getFirstElement())
                            .getAcquisitionDateAsDicomString())) {
                        currentDocs.add(((dicomStudy) docmm.getFirstElement()).getDicomImage(0));
                    }
                }

				// With several documents on the current history date, the viewer first scrolls
				// through them and changes date only at the first or last one.
				if (currentDocs.size() > 1) {
					// do not switch study if at first or last same
					// study slice in the first displayed image
					if ((offset < 0 && currentDocs.indexOf(((DisplayedImage) getDisplayedImages().get(0)).getDicomImage()) < currentDocs
							.size() - 1)
							|| (offset > 0 && currentDocs.indexOf(((DisplayedImage) getDisplayedImages().get(0)).getDicomImage()) > 0)) {
						goToNextDate = false;
					}
				}

			}

			if (goToNextDate) {
				// A negative offset moves to a later index in the sorted dates; an index outside
				// the list keeps the current date.
				int dateIndex = computeCurrentHistoryDateIndex() - offset;
				List<String> sortedDates = MammoCompareWithHistory.computeSortedDates();
				if ((dateIndex >= 0) && (dateIndex < sortedDates.size())) {
					setMammoCurrentHistoryDate(sortedDates.get(dateIndex));
				}

				// keep current image when switching study
				List<dicomImage> currentDocs = new ArrayList<>();
				if (getDicomStudy().getJoinedDocuments() != null) {
                    for (DocMM docmm : getDicomStudy().getJoinedDocuments()) {
                        if (sameDateAsCurrentHistoryDate(((ElMM) docmm
                                .getFirstElement()).getAcquisitionDateAsDicomString())) {
                            currentDocs.add(((dicomStudy) docmm.getFirstElement())
                                    .getDicomImage(0));
                        }
                    }
                }
				// With exactly one document on the new date, the slice moves to the first image of
				// that date. If none matches, num reaches the list size and the previous slice
				// number is kept.
				if (currentDocs.size() == 1) {
					int previousNum = num;
					num = 0;
					DicomImageAndParamList images = getBaseDisplayedStudy().getDicomImageAndParams();

					for (DicomImageAndParam dicomImageAndParam : getBaseDisplayedStudy().getDicomImageAndParams()) {
						if (sameDateAsCurrentHistoryDate(dicomImageAndParam.getDicomImage().getDicomHeader()
								.getStudyDateAsString())) {
							break;
						}
						num++;
					}
					if (num >= images.size()) {
						num = previousNum;
					}

				}
			}
		}

		int previousSliceNumber = is.getSliceParam().getSliceNumber();
		setSliceImage(is, num);

		if (isAdjusting) {
			synchro.updateFromPixelZ(num, isAdjusting);
		}

		String reason = null;
		String nameForLog = null;

		// The log text is built only when trace is on; otherwise reason stays null.
		if (LOGGER.isTraceEnabled()) {
			String sliceName = !StringUtils.isBlank(is.getName()) ? (" Slice " + is.getName() + " ") : "";
			String mprID = !StringUtils.isBlank(is.getMprId()) ? (" MprID " + is.getMprId() + " ") : "";

			nameForLog = !mprID.isEmpty() ? mprID : sliceName;
			reason = "changeNavigationDisplay '" + nameForLog + "', diffInPixel '" + diffInPixel + "', "
					+ (absolute ? "absolute, " : "") + (quality ? "quality, " : "") + (isAdjusting ? "adjusting, " : "")
					+ "from slice #" + (previousSliceNumber + 1) + " to slice #" + (num + 1);
		}

		onUserNavigated(reason);

		propagateSynchronization(is);

	}

	@Override
    protected void updateSynchronization(Point3D dmm, dicomStudy otherStudy, boolean isAdjusting,
			PatientPosition3D position, String date) {

		if ((ViewerManager.getCurrentImageSliceViewer() != null)
				&& DicomUtilities.isMammoContextWithoutComparison(ViewerManager.getCurrentImageSliceViewer()
						.getDicomStudy())) {

			// In a mammo context without comparison, only history studies that share history are
			// synchronised.
			if (!DicomUtilities.isMammoHistoryByName(ViewerManager.getCurrentImageSliceViewer().getDicomStudy())
					|| !getImageWindowParam().getShareHistory()) {
				if (COMP_LOGGER.isTraceEnabled()) {
					COMP_LOGGER.trace("Synchronization skipped: mammo viewer series not compatible");
				}
				return;
			}
		}

		// While the user is dragging, synchronisation happens only during live comparison or when
		// the 3D pointer text is shown.
		if ((!isAdjusting || isLiveNavigationComparison())
				|| (getImageWindowParam().getDisplayText() && display3DPointer)) {

			// history mode with another study
			if ((ViewerManager.getCurrentImageSliceViewer() != null)
					&& DicomUtilities.isMammoHistoryByName(ViewerManager.getCurrentImageSliceViewer().getDicomStudy())
					&& otherStudy.getId() != getDicomStudy().getId()) {

				if (StringUtils.isNotEmpty(date)) {
					boolean differentStudy = StringUtils.isNotEmpty(otherStudy.getStudyInstanceUID())
							&& StringUtils.isNotEmpty(getDicomStudy().getStudyInstanceUID())
							&& !otherStudy.getStudyInstanceUID().equals(getDicomStudy().getStudyInstanceUID());
					// If the date is unchanged and the study is the same, nothing is done, which
					// stops the update from bouncing between viewers.
					if (!date.equals(getMammoCurrentHistoryDate()) || differentStudy) {
						setMammoCurrentHistoryDate(date);
					} else {
						return;
					}
				}

				adjustCoordinates(dmm, isAdjusting);
				updateHistoFromSynchronization();
			} else {
				// synchro = compute diff coordinate
				PatientPosition3D current = synchro.getFreezePoint();

				// compute force synchro position in case of
				// incompatible study
				if (getComparisonMode() != 1) {

					if ((otherStudy != null) && (otherStudy == getDicomStudy())) {
						if (current != null) {
							dmm = position.minus(current);
						} else {
							dmm = position;
						}
					}
                    // incompatible study case
                    else {
						// 2097234 = tag (0020,0052) Frame of Reference UID
						dicomImage origDImage = (otherStudy != null) ? otherStudy.getDicomImage(0) : null;
						String origFrame = (origDImage != null) ? origDImage.dh.getTLV(
								2097234).getValueAsString().trim() : "";

						dicomImage destDImage = (getDicomStudy() != null) ? getDicomStudy().getDicomImage(0) : null;
						String destFrame = (destDImage != null) ? destDImage.dh.getTLV(
								2097234).getValueAsString().trim() : "";

						ComparisonManager cm = ComparisonManager.getInstance();
						PatientPosition3D newPosition = cm.convertPatientPosition(position, origFrame, destFrame);

						if (newPosition != null) {
							dmm = newPosition.minus(current);
						}

					}
				}

				adjustCoordinates(dmm, isAdjusting);
				updateFromSynchronization();
			}

		}
	}

	public void updateHistoFromSynchronization() {
		int sliceNb = 0;
		boolean imageExist = false;
		int index = 0;

		if ((getDicomStudy() != null) && (getDicomStudy().getJoinedDocuments() != null)) {
            // index counts every joined document, not only studies, so the slice number matches
            // the position in the joined list.
            for (DocMM docMM : getDicomStudy().getJoinedDocuments()) {
                if (docMM.getFirstElement() instanceof dicomStudy) {
                    String date = ((dicomStudy) docMM.getFirstElement()).getAcquisitionDateAsDicomString();

                    if (sameDateAsCurrentHistoryDate(date)) {
                        sliceNb = index;
                        imageExist = true;

                        break;
                    }
                }

                index++;
            }

			if (imageExist) {
				updateFromSynchronizationToSlice(sliceNb);
			}
		}
	}

}
