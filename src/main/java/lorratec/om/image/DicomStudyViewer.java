/*
 * Base for windows that show one or more DICOM studies: it holds the displayed-study list, whose
 * first entry supplies the window parameters, a status bar with a text line and a progress bar,
 * and the window title. The static createViewer factory picks the concrete window and always
 * builds it on the Swing event thread. It tries the MPR viewer unless 2D is requested, and falls
 * back to an extension, video, PDF or plain image window. updateInnerFromImageWindowParam turns
 * the base parameters into window bounds, and setGlobalWindowTitle builds the title from patient,
 * modality, acquisition date and study ID. Document lists come from joined documents or a copy of
 * the reference document, and can be narrowed to network documents through the reference browser.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.awt.InfoLine;
import lorratec.awt.PreviewDispositionUpdater;
import lorratec.awt.ScreenUtilities;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.TrackingDiagramCreator;
import lorratec.awt.ViewerManager;
import lorratec.awt.actions.ActionList;
import lorratec.db.DocMM;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserElement;
import lorratec.extention.AbstractImageWindowExtension;
import lorratec.generic.Capabilities;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.items.DicomStudyViewerOnlineInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceService;
import lorratec.om.image.enums.ScreenPortionType;
import lorratec.om.image.viewer.ViewerType;
import lorratec.om.pdf.DicomPdfViewer;
import lorratec.util.Condition;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;

import telvetro.video2.gui.VideoImageWindow;

/**
 * Subclasses supply the current study, the study list, the action list and the parameter refresh;
 * this class supplies layout, status reporting, titles and window creation.
 */
public abstract class DicomStudyViewer extends Viewer implements PreviewDispositionUpdater, TrackingDiagramCreator
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final long serialVersionUID = 1L;
	
    @Override
    public List<WindowFinishListener> getWindowFinishListeners() {
        return windowFinishListeners;
    }

    @Override
    public List<WindowPositionListener> getWindowPositionListeners() {
        return windowPositionListeners;
    }

    /**
     * Final, so it is never reassigned; its first entry is the base study used by
     * getImageWindowParam and getBaseDisplayedStudy.
     */
    protected final DisplayedStudyList displayedStudies = new DisplayedStudyList();
    /**
     * Put before the generated part of the title; an empty prefix leaves the title unchanged.
     */
    protected String windowTitlePrefix = "";
    /**
     * Last title built by setGlobalWindowTitle; it is also compared against a new title to skip
     * rebuilding.
     */
    protected String windowTitle;

    protected JPanel infoPanel=new JPanel();
    protected InfoLine infoLineOnInfoPanel = new InfoLine();
    protected JProgressBar progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
    protected ViewerType typeOfViewer;

    /**
     * Only read here, as a condition for moving the window to (0,0) under the multi-monitor
     * optimization.
     */
    protected boolean firstTimeDraw = true;
    /**
     * Real target location, saved when the multi-monitor optimization first places the window at
     * (0,0) instead.
     */
    protected Point finalWindowLocation;
    
    // PreviewDispositionUpdater
    protected List<WindowFinishListener> windowFinishListeners = new Vector<WindowFinishListener>();
    protected List<WindowPositionListener> windowPositionListeners = new Vector<WindowPositionListener>();

    // TrackingDiagramWindowFinishListener
    protected TrackingDiagramWindowFinishListener trackingDiagramWindowFinishListener = null;
    
    public DicomStudyViewer()
    {
        // Only the info line loses focus here; buildStatusBar does the same for the progress bar.
        LorratecSwingUtilities.disableFocus(infoLineOnInfoPanel);
    }

    public DisplayedStudyList getDisplayedStudies() {
        return displayedStudies;
    }
    
    public final void setDisplayedStudies(final DisplayedStudyList studies) {
        if (displayedStudies == null) {
            return;
        }
        
        for (final DisplayedStudy study : studies) {
            addDisplayedStudy(study);
        }
    }
    
    protected void addDisplayedStudy(final DisplayedStudy study) {
        if (displayedStudies == null) {
            return;
        }
        // Missing study or parameters are replaced by empty instances, so later code can call
        // their getters without null checks.
        if (study.getDicomStudy() == null) {
            study.setDicomStudy(new dicomStudy());
        }
        if (study.getImageWindowParam() == null) {
            study.setImageWindowParam(new ImageWindowParam());
        }
        displayedStudies.add(study);
    }
    
    public abstract dicomStudy getDicomStudy();
    
    public abstract List<dicomStudy> getDicomStudies();
    
    public ViewerType getTypeOfViewer() {
        return typeOfViewer;
    }
    
    @Override
    public basicElHeader getCurrentEm() {
        return getDicomStudy();
    }
    
    @Override
    public void cleanMemory() {
        // Detaches this window from its study before the status-bar fields are dropped; the null
        // checks in setInfoLine and setProgressState make later updates do nothing.
        if (getDicomStudy() != null) {
            getDicomStudy().removeWindowInstance(this);
        }
        infoPanel = null;
        progressBar = null;
        infoLineOnInfoPanel = null;
        super.cleanMemory();
    }
    
    /**
     * Must run before the info panel is shown; it lays out the text line and progress bar in one
     * row of a GridBagLayout.
     */
    protected void buildStatusBar()
    {
        infoPanel.setMinimumSize(new Dimension(100,20));
        final GridBagLayout gbl = new GridBagLayout();
        final GridBagConstraints c=new GridBagConstraints();
        c.gridheight=1;
        c.gridwidth=1;
        c.gridx=0;
        c.gridy=0;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The text line takes weight 2 against the progress bar's 0.01, so almost all extra width
        // goes to the text.
        c.weightx=2;
        c.anchor=GridBagConstraints.WEST;
        infoLineOnInfoPanel.setAlignmentX(0);
        infoPanel.setLayout(gbl);
        infoPanel.add( infoLineOnInfoPanel, c);
        infoLineOnInfoPanel.setFont(new Font("Dialog", Font.PLAIN, 10));
        infoLineOnInfoPanel.setMinimumSize(new Dimension(70,20));
        c.gridx++;
        c.insets=new Insets(1,3,1,3);
        // NONE keeps the bar at its 150-pixel preferred width, within the 40 to 150 range set
        // below.
        c.fill = GridBagConstraints.NONE;
        progressBar.setMinimumSize(new Dimension(40,15));
        progressBar.setMaximumSize(new Dimension(150,15));
        progressBar.setPreferredSize(new Dimension(150,15));
        c.weightx=0.01;
        infoPanel.add( progressBar,c);
        progressBar.setValue(0);
        LorratecSwingUtilities.disableFocus(progressBar);
    }
    
    public void setInfoLine(final String inform)
    {
        setInfoLine(inform, InfoLine.getNormalForeground(), null, 0);
    }
    
    public void setInfoLine( final String inform, final Color color, final Icon icon, final int delay )
    {
        if (infoLineOnInfoPanel!=null) {
            infoLineOnInfoPanel.update(inform, color, icon, delay);
        }
    }
    
    @Override
    public boolean setInfoLine(final String line, final int keyWord) {
        setInfoLine(line, InfoLine.getNormalForeground(), null, 0, keyWord);
        return true;
    }
    
    public void setInfoLine( final String inform, final Color color, final Icon icon, final int delay, final int keyWord )
    {
        // Only key word 2 reaches the info line; any other key word is dropped, although the
        // overridden boolean form still returns true.
        if (keyWord == 2) {
            setInfoLine(inform, color, icon, delay);
        }
    }
    
    @Override
    public boolean setProgressState(int amount, final int keyWord)
    {
        if (progressBar != null) {
            // -1 is shown as an empty bar; the key word is ignored and true is always returned.
            if (amount == -1) {
                amount = 0;
            }
            progressBar.setValue(amount);
        }
        return true;
    }
    
    public void setIndeterminateProgressState(final boolean activate) {
        if (progressBar != null) {
            progressBar.setIndeterminate(activate);
        }
    }

    public abstract ActionList getActions();
    
    /** Return a Vector containing the docMM of the displayed images.
     * Without joined documents, the reference document is returned as a copy.
     */
    @Override
    public List<DocMM>  getConcernedDocuments()
    {
        final List<DocMM>        docs;
        
        // A new Vector on each call, so getConcernedNetworkDocuments can remove entries without
        // touching the study's joined-document list.
        docs = new Vector<DocMM> ();
        if (getDicomStudy() != null && getDicomStudy().getJoinedDocuments() != null) {
            docs.addAll(getDicomStudy().getJoinedDocuments());
        } else {
            final basicElHeader bel = getCurrentEm();
            if (bel != null && bel.getDmRef() != null) {
                // The reference document is copied into a new dm, so callers get a separate object
                // rather than the study's own reference.
                final DocMM dmRef = new dm();
                dmRef.copyFrom(bel.getDmRef());
                docs.add(dmRef);
            }
        }
        return docs;
    }
    
    public List<DocMM> getConcernedNetworkDocuments() {
        final List<DocMM> docs = getConcernedDocuments();
        // Keeps only network documents; with a reference browser that is not a BorneGUI, every
        // entry is removed and the list ends up empty.
        VectorUtilities.removeIf(docs, new Condition<DocMM>() {
            @Override
            public boolean test(DocMM object) {
                return !isNetworkDocument(object);
            }
        });
        return docs;
    }

    public static boolean isNetworkDocument(final DocMM doc) {
        // Returns false whenever the reference browser is not a BorneGUI, whatever the document.
        return ViewerManager.getReferenceBrowser() instanceof BorneGUI &&
               ((BorneGUI) ViewerManager.getReferenceBrowser()).isNetworkDocument(doc);
    }
    
	public static DicomStudyViewer createViewer (final DisplayedStudy study, final boolean serieAlreadyLoaded) {
		// Off the event thread, the call re-enters itself on the event thread and waits; the list
		// carries the result out of the anonymous Runnable.
		if(!SwingUtilities.isEventDispatchThread()) {
			final List<DicomStudyViewer> viewers = new ArrayList<DicomStudyViewer>();
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						try {
							final DicomStudyViewer viewer = createViewer(study, serieAlreadyLoaded);
							if(viewer != null) {
								viewers.add(viewer);
							}
						} catch(final Throwable t) {
							// Any failure during creation is logged here and leads to a null
							// result instead of an exception in the caller.
							LOGGER.error("DicomViewer failed to start : {}", t);
						}
					}
				});
			} catch (InterruptedException | InvocationTargetException e) {
				LOGGER.error(e.getMessage(), e);
			}

			// Null when creation threw, was interrupted, or produced no viewer.
			return viewers.isEmpty() ? null : viewers.get(0);
		}

		DicomStudyViewer		iw=null;
		boolean					openIn2D = false;

		// Create MPR viewer or fallback to 2D version
		if (study.getImageWindowParam().getViewerType() == ViewerType.VIEWER_2D) {
			openIn2D = true;
		} else {
			// Build or get the OrthoWindow instance
			iw = OrthoWindowUtilities.createInstance(serieAlreadyLoaded, study);

			if(iw != null) {
				openIn2D = false;
			} else {
				// Fallback to 2D viewer if loading failed
				study.getImageWindowParam().setViewerType(ViewerType.VIEWER_2D);
				openIn2D = true;

				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("The selected series cannot be opened in M.P.R., fallback to 2D viewer");
				}
			}
		}

		// 2D viewer requested = standard open mode
		if(openIn2D){

			if (study.getImageWindowParam().isSpecialDynamicViewerType()) {
				// The registered extension is looked up by the dynamic viewer type; an unknown
				// type gives null and the checks below continue.
				final ImageWindow.IImageWindowExtension extension = (ImageWindow.IImageWindowExtension) AbstractImageWindowExtension.getExtensions().
						get(study.getImageWindowParam().getDynamicViewerType());

				if (extension != null) {
					iw = extension.createViewer(study);
				}
			}

			final String photoMetric = study.getDicomStudy().getPhotometricInterpretation() != null
					? study.getDicomStudy().getPhotometricInterpretation().getValue()
					: null;

			// Video is chosen by any of: a video file path, a video photometric interpretation, a
			// video transfer syntax check or US video check on that value, or compression type 1,
			// version 1 with modality US.
			if (study.getDicomStudy().getVideoFilePath() != null || DicomUtilities.isVideoPhotometricInterpretation(study.getDicomStudy())
				|| DicomUtilities.isVideoTransferSyntax(photoMetric) || DicomUtilities.isUSVideo(photoMetric, study.getDicomStudy().getModality())
				|| study.getDicomStudy().getCompressionType() == 1
					&& study.getDicomStudy().getCompressionVersion() == 1
					&& "US".equals(study.getDicomStudy().getModality())) {

				// Stays empty when the reference browser is not a BorneGUI; otherwise it holds the
				// URLs of every selected browser element, in selection order.
				final List<String> filePaths = new ArrayList<String>();

				if (ViewerManager.getReferenceBrowser() instanceof BorneGUI) {
					final BorneGUI borneGUI = (BorneGUI) ViewerManager.getReferenceBrowser();
					final List<BrowserElement> browserElements = borneGUI.getSelectedBrowserElements();

					for (final BrowserElement be : browserElements) {
						filePaths.add(be.getElement().getUrl());
					}
				}

				// A video is shown as a single slice in a 1x1 matrix.
				study.getDicomStudy().setNbSlices(1);
				study.getImageWindowParam().setMatrixDimension(new Dimension(1, 1));
				iw = new VideoImageWindow(study, false);
				((VideoImageWindow) iw).setFiles(filePaths);
			}

			// 2D viewer for PDF viewer
			if (iw == null && "1.2.840.10008.5.1.4.1.1.104.1".equals(study.getDicomStudy().getDicomSOPClassUID())) {
				// Only when no viewer exists yet and the SOP class UID equals this constant is the
				// PDF viewer built.
				iw = new DicomPdfViewer(study);
			} 
			
			// 2D viewer
			if (iw == null) {
				if (DicomUtilities.isMammoHistory(study.getDicomStudy())) {
					// For mammography history studies no new image window is made when the
					// hanging-protocol cache already holds a viewer for that document, so the
					// factory may return null here.
					if (!HangingProtocolSequenceService.getInstance().isCacheContainingViewerForDoc(study.getDicomStudy().getDmRef())) {
						iw = new ImageWindow(new DisplayedStudyList(study), true);
					}
				} else {
					iw = new ImageWindow(new DisplayedStudyList(study), true);
				}
			}
		}
		
		// add 2D viewer in cache for next hanging protocol layout
		if (iw != null && iw instanceof ImageSliceViewer && Capabilities.isMammo()) {
			// addNotify makes the window displayable before it is stored in the hanging-protocol
			// cache.
			if (!iw.isDisplayable()) {
				iw.addNotify();
			}

			HangingProtocolSequenceService.getInstance().addViewerToCache((ImageSliceViewer)iw);
		}
		
		// Marks the new slice viewer as the last one navigated, only when its parameters ask for
		// it and at least one comparison group exists.
		if (iw instanceof ImageSliceViewer && 
				study.getImageWindowParam().isViewerMustBeLastUserNavigated() &&
				ComparisonManager.getInstance().getNumberOfComparisonGroups() > 0) {
			iw.onUserNavigated("createViewer");
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Manually setting the viewer #{} as the last one the user was navigating", iw.hashCode());
			}
		}
		
		return iw;
	}
		
    public static DicomStudyViewer createViewer (final DisplayedStudy study) {
    	// Same as passing false, meaning the series is not treated as already loaded.
    	return createViewer(study, false);
    }	

    @Override
    public void setDecompressionFinished()
    {
        super.setDecompressionFinished();
        // The info line is cleared on the event thread; the progress bar is reset right away
        // through key word 2.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setInfoLine("");
            }
        });
        setProgressState(0, 2);
        // The END front policy is only applied when the checkForEPRLink property is true; it
        // defaults to false.
        if (thisLorratecApplication.getBooleanProperty("checkForEPRLink", false)) {
        	setToFront(Viewer.ToFrontPolicy.END);
        }
    }
    
    public JPanel getInfoPanel() {
        return infoPanel;
    }
    
    @Override
    public void setVisible(final boolean b) {
        super.setVisible(b);
        if (b) {
            // Bringing the window to front is deferred until after the current event, so it runs
            // once the show has been processed.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setToFront(Viewer.ToFrontPolicy.START);
                }
            });
        }
    }
    
    public List<DicomStudyViewerOnlineInfo.DicomStudyViewerOnlineInfoItem> getOnlineInfoItems() {
        final List<DicomStudyViewerOnlineInfo.DicomStudyViewerOnlineInfoItem> items = new ArrayList<DicomStudyViewerOnlineInfo.DicomStudyViewerOnlineInfoItem>();
        
        items.add(new DicomStudyViewerOnlineInfo.DicomStudyViewerOnlineInfoItem("Title", getTitle()));
        // Position is written as "(x,y)", for example "(100,50)".
        items.add(new DicomStudyViewerOnlineInfo.DicomStudyViewerOnlineInfoItem("Position", "(" +getX() + "," + getY() + ")"));
        items.add(new DicomStudyViewerOnlineInfo.DicomStudyViewerOnlineInfoItem("Class", getClass().getName()));
        
        return items;
    }
    
    public Collection<IOnlineInfo> getOnlineInfos() {
        return new ArrayList<IOnlineInfo>();
    }
    
    public abstract void updateFromImageWindowParam();

    protected void updateInnerFromImageWindowParam(final ImageWindowParam iwp, final Dimension previousDim, final boolean updateSlices, final boolean waitFinished) {
        if (getImageWindowParam()==null) {
            return;
        }

        // First case: fill the usable part of one screen, once, when maximal space is requested
        // and the window has not been placed yet.
        if (iwp.isMaximalSpaceUsed() & !iwp.isAlreadyDisplayed()) {
            int numScreen = 1;
            // When all screens are used, screen 1 is passed; otherwise the requested number is
            // validated against this window.
            if (!iwp.getUseAllScreens()) {
                numScreen = ScreenUtilities.validateScreenNumber(iwp.getScreenNumber(), this);
            }
            Rectangle usableScreen = DisplayOptimizer.getUsablePortionOfScreen(numScreen, true, ScreenPortionType.ALL);
            getImageWindowParam().setOffSetWindow(usableScreen.getLocation());
            getImageWindowParam().setWindowDimension(usableScreen.getSize());
            getImageWindowParam().setAbsoluteCoordinatesXY(true);
            // Marking the parameters as displayed keeps later calls from refitting the window to
            // the screen.
            iwp.setAlreadyDisplay(true);
            
            // On the first draw with the property on, a window aimed at a non-primary screen is
            // opened at (0,0) and its real location kept in finalWindowLocation; the parameters
            // still hold the real offset.
            if (thisLorratecApplication.getBooleanProperty("optimizeMultiMonitorSpeed", false) &&
                    firstTimeDraw &&
                    !ScreenUtilities.isOnPrimaryScreen(new int[]{usableScreen.x, usableScreen.y})) {
                finalWindowLocation = usableScreen.getLocation();
                usableScreen.setLocation(0, 0);
                if (LOGGER.isDebugEnabled()) {
                	LOGGER.debug(getClass().getName() + " - updateInnerFromImageWindowParam() - Multi-monitor optimization applied");
                }
            }            

            setBounds(usableScreen);
        } else if (iwp.isWindowDimensionUsed() || getDicomStudy().getXSize() == 0) {
            int width = iwp.getWindowDimension().width;
            int height = iwp.getWindowDimension().height;
            Point start;
            // Absolute offsets are used as they are; relative ones are added to the top-left
            // corner of the validated screen.
            if (iwp.isAbsoluteCoordinatesXY()) {
                start = new Point(iwp.getOffsetPosition().x, iwp.getOffsetPosition().y);
            } else {
                int numScreen = ScreenUtilities.validateScreenNumber(iwp.getScreenNumber(), this);
                Point startSc = ScreenUtilities.getScreenLeftCorner(numScreen);
                start=new Point(startSc.x + iwp.getOffsetPosition().x, startSc.y + iwp.getOffsetPosition().y);
            }
            boolean frozen = false;
            // When the start point lies in the frozen display, its bounds limit the size;
            // otherwise one screen's size does.
            if (ScreenUtilities.isInFrozenDisplayBounds(start)) {
                frozen = true;
            }
            Dimension screenDim;
            if (frozen) {
                screenDim = ScreenUtilities.getFrozenDisplayBounds().getSize();
            } else {
                screenDim = ScreenUtilities.getOneScreenSize();
            }
            getImageWindowParam().setAbsoluteCoordinatesXY(true);
            // Height is capped by the screen or frozen height; this capped height is only written
            // back to the parameters when the width is clipped too.
            if (height > screenDim.height) {
                height = screenDim.height;
            }

            // Clip the width to the frozen display when the window overflows it
            if (frozen && !ScreenUtilities.isInFrozenDisplayBounds(new Point(start.x + width - 1, start.y))) {
                // Example: frozen bounds x=0 width=1920, start.x=1500 and width 800 put the right
                // edge at 2299, outside, so width becomes 0+1920-1500=420.
                width = ScreenUtilities.getFrozenDisplayBounds().x + ScreenUtilities.getFrozenDisplayBounds().width - start.x;
                Dimension myDim = new Dimension(width, height);
                getImageWindowParam().setWindowDimension(myDim);
            }
            getImageWindowParam().setOffSetWindow(start);
            
            if (thisLorratecApplication.getBooleanProperty("optimizeMultiMonitorSpeed", false) &&
                    firstTimeDraw &&
                    !ScreenUtilities.isOnPrimaryScreen(new int[]{start.x, start.y})) {
                finalWindowLocation = start;
                start = new Point(0, 0);
                if (LOGGER.isDebugEnabled()) {
                	LOGGER.debug(getClass().getName() + " - updateInnerFromImageWindowParam() - Multi-monitor optimization applied");
                }
            }            
            
            setBounds(new Rectangle(start.x, start.y, width, height));
        } else if (!iwp.isAlreadyDisplayed()) {
            // Example: 2x1 matrix, 512x512 image, zoom 50 and zero insets give x = 2*512*50/100 +
            // 120 = 632 and y = 512*50/100 + 100 = 356.
            int x = iwp.getMatrixDimension().width * getDicomStudy().getXSize() * iwp.getZoomFactorToSetWindowDim() / 100 + getInsets().left + getInsets().right + 120;
            int y = iwp.getMatrixDimension().height * getDicomStudy().getYSize() * iwp.getZoomFactorToSetWindowDim() / 100 + getInsets().bottom + getInsets().top + 100;//100 pour le séparateur et les boutons de paramètres
            Point start;
            if (iwp.isAbsoluteCoordinatesXY()) {
                // With absolute coordinates the offset is still added to screen 1's corner, not to
                // the requested screen.
                Point startSc = ScreenUtilities.getScreenLeftCorner(1);
                start = new Point(startSc.x + iwp.getOffsetPosition().x, startSc.y + iwp.getOffsetPosition().y);
            } else {
                int numScreen = ScreenUtilities.validateScreenNumber(iwp.getScreenNumber(), this);
                Point startSc = ScreenUtilities.getScreenLeftCorner(numScreen);
                start = new Point(startSc.x + iwp.getOffsetPosition().x, startSc.y + iwp.getOffsetPosition().y);
            }

            // The usable screen is looked up for a point 20 pixels inside the window's top-left
            // corner.
            Rectangle usableScreen = DisplayOptimizer.getUsablePortionOfScreen(new Point(start.x + 20, start.y + 20), true);
            LOGGER.info("ISV.updateInnerFromIWP: usableScreen for point (" + new Point(start.x + 20, start.y + 20) + ") = [" + usableScreen + "]");

            // Reduce window size if the default size don't fit in the screen
            if (usableScreen != null && (x > usableScreen.width || y > usableScreen.height)) {
                // One ratio for both axes keeps the aspect: x=800, y=600 on a 400x400 usable area
                // gives min(0.5, 0.667)=0.5, so 400x300.
                float ratio = Math.min((float) usableScreen.width / (float) x, (float) usableScreen.height / (float) y);
                x = (int) (x * ratio);
                y = (int) (y * ratio);
            }

            // The offset is stored before the multi-monitor step, so the parameters keep the real
            // location even when the window opens at (0,0).
            getImageWindowParam().setOffSetWindow(start);
            getImageWindowParam().setAbsoluteCoordinatesXY(true);
            
            if (thisLorratecApplication.getBooleanProperty("optimizeMultiMonitorSpeed", false) &&
                    firstTimeDraw &&
                    !ScreenUtilities.isOnPrimaryScreen(new int[]{start.x, start.y})) {
                finalWindowLocation = start;
                start = new Point(0, 0);
                if (LOGGER.isDebugEnabled()) {
                	LOGGER.debug(getClass().getName() + " - updateInnerFromImageWindowParam() - Multi-monitor optimization applied");
                }
            }
            
            setBounds(start.x, start.y, x, y);
            LOGGER.info("default " + start + " " + x + " " + y);
        }
    }
    
    public ImageWindowParam getImageWindowParam() {
        // Returns null when no study is displayed; updateInnerFromImageWindowParam returns early
        // in that case.
        final DisplayedStudy baseDisplayedStudy = getBaseDisplayedStudy();
        if (baseDisplayedStudy == null) {
            return null;
        }
        return baseDisplayedStudy.getImageWindowParam();
    }
    
    public DisplayedStudy getBaseDisplayedStudy() {
        if (displayedStudies != null && !displayedStudies.isEmpty()) {
            return displayedStudies.get(0);
        }
        return null;
    }

    protected void setGlobalWindowTitle() {
        String newWindowTitle = windowTitlePrefix;

        // A configured title template is used when present; if resolving it throws, the error is
        // logged and the default pattern below is used instead.
        ImageWindowParam.LorratecTypes instr = getImageWindowParam().getViewerTitle();
        if (instr != null) {
            try {
                newWindowTitle += instr.resolve(getDicomStudy(), " - ");
            } catch (Throwable t) {
                LOGGER.error("ImageWindow.setGlobalWindowTitle(" + getURL() + "):" + t.getMessage(), t);
                instr = null;
            }
        }

        if (instr == null) {
            if (getDicomStudy() != null && getDicomStudy().getPatient() != null) {
                // Default pattern: prefix, then patient name and primary identifier, modality,
                // acquisition date and study ID, each followed by " - ".
                newWindowTitle += getDicomStudy().getPatient().getName() + " - " + getDicomStudy().getPatient().getPrimaryIdentifierValue() + " - ";
            } else {
                newWindowTitle += Language.translate("Unknown patient") + " - ";
            }
            if (getDicomStudy().getModality() != null) {
                newWindowTitle += getDicomStudy().getModality() + " - ";
            }

            // Stop if the current title already starts with this one
            if (windowTitle != null && windowTitle.startsWith(newWindowTitle)) {
                return;
            }

            if (getDicomStudy().getAcquisitionDate() != null) {
                newWindowTitle += util_2.getStringFromCalendar(getDicomStudy().getAcquisitionDate(), 0) + " - ";
            }
            if (getDicomStudy().getExamIndex() != null) {
                newWindowTitle += Language.translate("Study ID")
                        + ":" + getDicomStudy().getExamIndex() + " - ";
            }

            // Removes the trailing separator, so "Name - 123 - CT - " becomes "Name - 123 - CT".
            if (newWindowTitle.endsWith(" - ")) {
                newWindowTitle = newWindowTitle.substring(0, newWindowTitle.length() - 3);
            }
        }

        windowTitle = newWindowTitle;
        // Copies the stored title to the frame; the template branch also reaches here and skips
        // the early-return check.
        setTitle();
    }
    
    public void setWindowTitlePrefix(final String prefix) {
        // The title is rebuilt at once, so the new prefix shows straight away.
        this.windowTitlePrefix = prefix;
        setGlobalWindowTitle();
    }
    
    void setTitle() {
        super.setTitle(windowTitle);
    }

    public JProgressBar getProgressBar() {
        return progressBar;
    }

    @Override
    public TrackingDiagramWindowFinishListener getTrackingDiagramWindowFinishListener() {
    	return trackingDiagramWindowFinishListener;
    }
    
    @Override
    public void setTrackingDiagramWindowFinishListener(final TrackingDiagramWindowFinishListener listener) {
    	this.trackingDiagramWindowFinishListener = listener;
    }
    
    @Override
    public void removeTrackingDiagramWindowFinishListener() {
    	this.trackingDiagramWindowFinishListener = null;
    }
}
