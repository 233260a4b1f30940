package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import org.slf4j.Logger;
import lorratec.awt.PreviewDispositionUpdater;
import lorratec.awt.ScreenUtilities;
import lorratec.awt.ViewerManager;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.extension.Extension;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.HangingProtocolComposition;
import lorratec.om.image.action.slice.ImageSliceViewerActions;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.mammo.heightSynchronization.MammoImageHeightSynchronization;
import lorratec.om.image.previewer.Preview;
import lorratec.om.image.propagation.DisplayedParamApplicationPropagationHub;
import lorratec.util.DefaultProgressModel;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.couple;

/**
 * classe qui affiche les images contenues dans une imagestudy. Elle les affiche suivant une matrice
 * definie dans la imagewindow parameter.
 * 
 * @see ImageSlice
 */
@SuppressWarnings("serial")
public class ImageWindow extends ImageSliceViewer implements Runnable, MousePointer.OrthoPointerWindow, RefLineManager.RefLinePresenter
{
    protected static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private int numberOfImagesDecompressed;

    private boolean finishAlreadyClicked;

    protected ImageWindowSlice[] myImageSlices;

    protected void refreshImageSlice(int image, DicomImageAndParam di)
    {
        if (myImageSlices != null && myImageSlices.length > 0)
        {
            dicomImage im = di.getDicomImage();
            for (int i = 0; i < myImageSlices.length; i++)
            {
                ImageSlice is = myImageSlices[i];
                if (is != null)
                {
                    // The image count passed in includes this viewer plus the viewers that receive
                    // propagation.
                    DicomImageAndParam params = getImageWindowParam().getImageAtSliceIndex(getBaseDisplayedStudy(), i, 1+getViewersForPropagation(false, true).size());
                    if (params != null)
                    {
                        if (params.getDicomImage() == im)
                        {
                            is.setDisplayedImage(di);
                            // The first image to arrive becomes the clicked slice when none is set
                            // yet. setLastClickedImageSlice already repaints it, so it is
                            // repainted here only in the other case.
                            if (getLastClickedImageSlice() == null && image == 0)
                            {
                                setLastClickedImageSlice(is);
                            }
                            else
                            {
                                is.repaint();
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean updateFirstValue(int v, boolean isAdjusting)
    {
        // The update is skipped only when the first slice did not change and the adjusting state
        // is also the same. A change in adjusting alone still triggers a redraw, for example when
        // a scrollbar drag ends.
        if (!getImageWindowParam().setNumberOfFirstSlice(v))
        {
            if (getImageWindowParam().isAdjusting() == isAdjusting) { return false; }
        }
        getImageWindowParam().setAdjusting(isAdjusting);
        updateTheViewForParametersForScrollBar();
        // Viewers receiving propagation share this window's slice indexes, so they scroll
        // together.
        for (ImageSliceViewer viewer : getViewersForPropagation(false, true))
        {
            final SliceIndex sliceIndexes = getImageWindowParam().getSliceIndexes();
            viewer.getImageWindowParam().setSliceIndexes(sliceIndexes);
            viewer.redrawInside();
        }
        redrawInside();
        synchro.updateFromPixelZ(v, isAdjusting);
        propagateSynchronization(null);
        return true;
    }

    @Override
    public void handleEndNavigationTool(ImageSlice is)
    {
        int counter = -1;
        for (int i = 0; i < myImageSlices.length; i++)
        {
            if (myImageSlices[i] == is)
            {
                counter = i;
                break;
            }
        }
        // A slice that does not belong to this window is ignored.
        if (counter < 0) return;
        final int numberOfFirstSlice = getImageWindowParam().getNumberOfFirstSlice(getDicomStudy());
        int sliceNumber = is.getSliceParam().getSliceNumber();
        // diff is how far the slice shown in this cell is from the slice the cell would show with
        // the current first slice. For example, first slice 10, cell 2 showing slice 15 gives diff
        // -3, so the new first slice is 13 and slice 15 lands in cell 2.
        int diff = numberOfFirstSlice + counter - sliceNumber;
        if (LOGGER.isDebugEnabled()) LOGGER.debug("ImageWindow.handleEndNavigationTool: IWP.get#Of1slice=" + numberOfFirstSlice + ", is.mySP.slice#=" + sliceNumber
                        + ", slice index on screen=" + (sliceNumber + 1) + ", diff=" + diff + ", decompFinished = " + isDecompressionFinished());
        updateFirstValue(numberOfFirstSlice - diff, false);
    }

    public void setSelectedOnly(boolean b)
    {
        if (getImageWindowParam().isSelectedOnly() == b) return;
        getImageWindowParam().setSelectedOnly(b);
        if (getImageWindowParam().isSelectedOnly())
        {
            setSelectedDicomImages(getDicomStudy().getSelectedImages());
            getImageWindowParam().setNumberOfFirstSlice(0);
            redrawInside();
        }
        else
        {
            setSelectedDicomImages(new Vector<dicomImage>());
            redrawInside();
        }
    }

    @Override
    public void restoreThisViewer()
    {
        super.restoreThisViewer();
        LOGGER.info("M:IW.restoreThisViewer: " + getDicomStudy().getId());
        final Collection<DicomImageAndParam> imagesToUpdate = getCurrentlyDisplayedImagesInToolsApplicationDomainOfThisViewer();
        // Propagation is turned off while the parameters are reset, so that restoring this viewer
        // does not push values to other viewers. The previous state is put back even if an error
        // occurs.
        boolean propagationActive = DisplayedParamApplicationPropagationHub.isPropagationActive();
        try
        {
            DisplayedParamApplicationPropagationHub.setPropagationActive(false);
            for (DicomImageAndParam dicomImageAndParam : imagesToUpdate)
            {
                dicomImageAndParam.getDicomImage().forceInitializeParam();
                dicomImageAndParam.getDicomImage().updateFromImageWindowParam(getImageWindowParam());
                dicomImageAndParam.getParameters().copyFrom(dicomImageAndParam.getDicomImage().getSliceParam());
            }
            updateLastAppliedCBPreset(getImageWindowParam().getCBPreset());
        }
        finally
        {
            DisplayedParamApplicationPropagationHub.setPropagationActive(propagationActive);
        }
        final List<ImageSlice> imageSlices = getImageSlices();
        for (ImageSlice imageSlice : imageSlices)
        {
            imageSlice.setOffsets();
            imageSlice.getSliceParam().setFilteringKernelName(getImageWindowParam().getFilteringKernelName());
        }
        redrawInside();
        if (getImageWindowParam() != null && getImageWindowParam().getMode() == ViewerMode.MAMMO)
        {
            MammoImageHeightSynchronization.getInstance().performOnViewers(true);
            HangingProtocolComposition composition = HangingProtocolComposition.getInstance();
            if (composition.isPartialViewInitialized()) composition.performOnViewers();
        }
    }

    @Override
    public void setLastClickedImageSlice(ImageSlice is)
    {
        // Reselecting the same slice does nothing. Otherwise the old slice is repainted to clear
        // its highlight, and the reference lines follow the new slice. A null argument fails at
        // the repaint.
        if (super.getLastClickedImageSlice() == is) return;
        if (super.getLastClickedImageSlice() != null)
        {
            super.getLastClickedImageSlice().repaint();
        }
        super.setLastClickedImageSlice(is);
        RefLineManager.getInstance().updateReference(this);
        is.repaint();
    }

    @Override
    public ImageSlice getLastClickedImageSlice()
    {
        // The getter forces a clicked slice to exist first, so callers usually get a non-null
        // slice.
        forceLastClickedImageSlice();
        return super.getLastClickedImageSlice();
    }

    private void betterWindowing(Rectangle area)
    {
        if (area != null)
        {
            if (getLastClickedImageSlice() != null)
            {
                DisplayedImage image = getLastClickedImageSlice().getCurrentDisplayedImage();
                if (image != null)
                {
                    dicomImage dicomImage = image.getDicomImage();
                    dicomImage.betterContrast(area);
                    sliceParam dip = dicomImage.getSliceParam();
                    int C = dip.getContraste();
                    int W = dip.getLuminance();
                    image.getParameters().setContrasteAndLuminance(new ContrasteAndLuminance(C, W));
                }
            }
        }
        else
        {
            final Collection<DicomImageAndParam> imagesToUpdate = getCurrentlyDisplayedImagesInToolsApplicationDomain();
            final int selectedTAD = getSelectedTAD();
            // The whole-area case temporarily widens the tool application domain to 0 and restores
            // the user's selection afterwards, even on error.
            toolApplicationDomain = 0;
            try
            {
            for (DicomImageAndParam image : imagesToUpdate)
            {
                dicomImage dicomImage = image.getDicomImage();
                dicomImage.betterContrast(area);
                sliceParam sliceParamM = dicomImage.getSliceParam();
                int C = sliceParamM.getContraste();
                int W = sliceParamM.getLuminance();
                image.getParameters().setContrasteAndLuminance(new ContrasteAndLuminance(C, W));
            }
            }
            finally
            {
                toolApplicationDomain = selectedTAD;
            }
        }
    }

    private Collection<DicomImageAndParam> getCurrentlyDisplayedImagesInToolsApplicationDomain()
    {
        final int selectedTAD = getSelectedTAD();
        
        Set<DicomImageAndParam> result = new HashSet<DicomImageAndParam>();
        // Domain 3 also includes the viewers that domain 2 would leave out, judging from the flag
        // passed here. Results go into a set, so an image reached twice is updated only once.
        final List<ImageSliceViewer> viewersForPropagation = getViewersForPropagation(selectedTAD == 3, true);
        final List<ImageSliceViewer> viewers = new ArrayList<ImageSliceViewer>(viewersForPropagation);
        viewers.add(this);
        for (ImageSliceViewer imageSliceViewer : viewers)
        {
            result.addAll(getCurrentlyDisplayedImagesInToolsApplicationDomainOfThisViewer()); 
        }
        return result;
    }

    private Collection<DicomImageAndParam> getCurrentlyDisplayedImagesInToolsApplicationDomainOfThisViewer()
    {
        final int selectedTAD = getSelectedTAD();

        Set<DicomImageAndParam> result = new HashSet<DicomImageAndParam>();

        ImageSlice slice = getLastClickedImageSlice();
        DisplayedImage currentDisplayedImage = null;
        // Domain 0 means only the image in the clicked slice, domain 1 the selected images, and
        // domains 2 and 3 every displayed image. Other values yield an empty set.
        if (selectedTAD == 0 && slice != null)
            currentDisplayedImage = slice.getCurrentDisplayedImage();
        final DisplayedStudy study = getCurrentDisplayedStudy();
        final DicomImageAndParamList displayedImages = study.getDicomImageAndParams();
        for (int i = 0; i<displayedImages.size(); i++) 
        {
            DicomImageAndParam displayedImage = displayedImages.get(i);
            if (selectedTAD == 0)
            {
                if (displayedImage.getDicomImage() == currentDisplayedImage.getDicomImage() )
                    result.add(displayedImage);
            }
            else
            if (selectedTAD == 1)
            {
                if ( study.getDicomStudy().isSelected(i)) result.add(displayedImage);
            } 
            else
            if (selectedTAD == 2 ||
                selectedTAD == 3)
            {
                result.add(displayedImage);
            } 
        }
        return result;
    }
    
    private void betterWindowingWholeSeries()
    {
        int appli = getSelectedTAD();
        // In domain 0 nothing is done until a slice has been clicked.
        if (appli == 0 && getLastClickedImageSlice() == null) return;
        getCurrentDisplayedStudy().getDicomStudy().betterWindowing(null, null);
        for (DicomImageAndParam imageAndParam : getCurrentDisplayedStudy().getDicomImageAndParams())
        {
            sliceParam sliceParam = imageAndParam.getDicomImage().getSliceParam();
            imageAndParam.getParameters().setContrasteAndLuminance( new ContrasteAndLuminance(sliceParam.getContraste(), sliceParam.getLuminance()));
        }
        redrawMyDicomStudy();
    }

    public boolean containsColor()
    {
        boolean r = false;
        if (getDicomStudy() != null)
        {
            List<dicomImage> data = getDicomStudy().getData();
            for (dicomImage image : data)
            {
                // The study is checked again inside the loop, since it can be cleared while the
                // images are being scanned.
                if (getDicomStudy() == null) return r;
                if (image.getPixelRaster() != null)
                {
                    // A depth of 24 bits is treated as a colour image.
                    if (image.getDepth() == 24)
                    {
                        r = true;
                        break;
                    }
                }
            }
        }
        return r;
    }

    public boolean convertTo8Bits()
    {
        if (!containsColor())
        {
            LorratecDialog.dialog(Language.translate("Convert to gray scale"), Language
                            .translate("There is no colored slices to convert in this element."), Language
                            .translate("OK"), null, this, LorratecDialog.ICON_WARNING);
            return false;
        }
        if (LorratecDialog
                        .dialog(
                                        Language.translate("Convert to gray scale"),
                                        Language
                                                        .translate("Convert all the colored slices included in this element to gray scale ?"),
                                        Language.translate("OK"), Language.translate("Cancel"), this,
                                        LorratecDialog.ICON_QUESTION) == 1)
        {
            return false;
        }

        getDicomStudy().convertColorTo8Bits_display();

        return true;
    }

    @Override
    public void doMaximizeOnOneScreen()
    {
        getImageWindowParam().setAlreadyDisplay(false);
        getImageWindowParam().setMaximalSpaceUse(true);
        updateFromImageWindowParam();
    }

    @Override
    public void updateFromImageWindowParam()
    {
        updateFromImageWindowParam(getImageWindowParam(), false);
    }

    @Override
    public void updateFromImageWindowParam(ImageWindowParam iwp, boolean updateSlices)
    {
        updateInnerFromImageWindowParam(iwp, null, updateSlices, true);
    }

    @Override
    public void updateFromImageWindowParam(dicomStudy ds, ImageWindowParam iwp)
    {
        updateInnerFromImageWindowParam(ds, iwp);
    }

    @Override
    public void updateCurrentFromImageWindowParam(ImageWindowParam iwp)
    {
        updateInnerFromImageWindowParam(iwp, null, true, true);
    }

    @Override
    public void setJMenuBar(JMenuBar menubar)
    {
        if (getJMenuBar() == menubar) return;
        super.setJMenuBar(menubar);
    }

    private String getElementId(boolean last)
    {
        String id = getDicomStudy().getId();
        if (getDicomStudy().joinedDocuments != null && !getDicomStudy().joinedDocuments.isEmpty())
        { // take the elements of the last joined document
            final Vector elmms = getDicomStudy().joinedDocuments
                            .get(getDicomStudy().joinedDocuments.size() - 1).getElementsVector();
            if (last)
                id = ((ElMM) (elmms.lastElement())).getId();
            else
                id = ((ElMM) (elmms.firstElement())).getId();
        }
        return id;
    }

    public void displayPreviousDoc()
    {
        ViewerManager.getReferenceBrowser().documentPreviousOpen(this, getElementId(false));
    }

    public void displayNextDoc()
    {
        ViewerManager.getReferenceBrowser().documentNextOpen(this, getElementId(true));
    }

    public void displayPreviousStudy()
    {
        ViewerManager.getReferenceBrowser().documentPreviousStudyOpen(this, getElementId(false));
    }

    public void displayNextStudy()
    {
        ViewerManager.getReferenceBrowser().documentNextStudyOpen(this, getElementId(true));
    }

    public void displayNextPatient()
    {
        ViewerManager.getReferenceBrowser().documentNextPatientOpen(this, getElementId(true));
    }

    public void displayPreviousPatient()
    {
        ViewerManager.getReferenceBrowser().documentPreviousPatientOpen(this, getElementId(false));
    }

    /** displays the cine windows **/
    public void startCine()
    {
        if (cineWindow != null) cineWindow.forceFinish();
        cineWindow = new CineWindow(getBaseDisplayedStudy(), this);
        Dimension sc = ScreenUtilities.getOneScreenSize();
        int screenNumber = ScreenUtilities.findTheScreen(this);
        Point screenCorner = ScreenUtilities.getScreenLeftCorner(screenNumber);
        Point temp = new Point(getBounds().x + getBounds().width, getBounds().y);
        // The cine window opens to the right of this window, and is moved left if it would run
        // past the right edge of the current screen.
        if (temp.x + cineWindow.getBounds().width > screenCorner.x + sc.width)
        {
            temp.setLocation(screenCorner.x + sc.width - cineWindow.getBounds().width, temp.y);
        }
        cineWindow.setLocation(temp.x, temp.y);
        cineWindow.setVisible(true);
    }

    class ImageWindowPrintProvider implements IImageWindowPrintProvider
    {
        boolean printAll;

        ImageWindowPrintProvider(boolean printall)
        {
            printAll = printall;
        }

        @Override
        public int getNumberOfPages()
        {
            if (printAll)
            {
                int slicesPerPages = getImageWindowParam().getMatrixDimension().width * getImageWindowParam().getMatrixDimension().height;
                int numberOfPages = getDicomStudy().getNbSlices() / slicesPerPages;
                // The page count is rounded up. With a 3x4 matrix and 25 slices it is 25/12 = 2,
                // raised to 3.
                if (numberOfPages * slicesPerPages < getDicomStudy().getNbSlices()) numberOfPages++;
                return numberOfPages;
            }
            else
                return 1;
        }

        @Override
        public void printInGraphics(Graphics pjg, int pageNumber, Dimension dim, Point startPosition, float realSizeFactor)
        {
            if (printAll)
            {
                int slicesPerPages = getImageWindowParam().getMatrixDimension().width * getImageWindowParam().getMatrixDimension().height;
                // Print-all pages the window: page n starts at slice n times the cells per matrix,
                // and the window is redrawn before the slices are printed.
                getImageWindowParam().setNumberOfFirstSlice(pageNumber * slicesPerPages);
                redrawInside();
            }

            List<? extends ImageSlice> slices = getImageSlices();

            ImageWindow.this.printInGraphics(pjg, dim, startPosition, realSizeFactor, slices);
        }

        @Override
        public String getJobName()
        {
            return "TM-Reception : " + getDicomStudy().getDmRef().getName();
        }

        @Override
        public java.awt.Frame getReferenceFrame()
        {
            return ImageWindow.this;
        }
    }

    /**
     * interface for extensions of the image window
     */
    public interface IImageWindowExtension extends Extension
    {
        void addMenu(ImageWindow iw, JMenuBar menubar);

        void addAction(ImageWindow iw, ImageSliceViewerActions sw);

        String getName();
        
        ImageSliceViewer createViewer(DisplayedStudy displayedStudy);
    }

    private void printCurrentWindow()
    {
        LorratecPrintJob extention = new LorratecPrintJob(progressGlassPane, new DefaultProgressModel());
        IImageWindowPrintProvider printProvider = new ImageWindowPrintProvider(false);
        extention.print(printProvider, null);
    }

    private void printAllWindow()
    {
        LorratecPrintJob job = new LorratecPrintJob(progressGlassPane, new DefaultProgressModel());
        IImageWindowPrintProvider printProvider = new ImageWindowPrintProvider(true);
        job.print(printProvider, null);
    }

    public void printPreview()
    {
        Preview pp = new Preview(new Dimension(400, 500), this, new ImageWindowPrintProvider(false));
        pp.setResizable(false);
        pp.show();
    }

    public void applyMatrixDimensionModification()
    {
        // Starting slices and offsets are updated before the slices are rebuilt, so the new matrix
        // uses the new values.
        updateStartingSlices();
        propagateOffsetAndChangings();
        createImageSlices();
    }

    @Override
    public boolean finish(boolean force)
    {
        for (PreviewDispositionUpdater.WindowFinishListener windowFinishListener : windowFinishListeners)
        {
            windowFinishListener.onWindowFinish(this);
        }
        windowFinishListeners.clear();
        windowPositionListeners.clear();

        boolean res = true;
        int numberOfRes = -1;
        if (getDicomStudy() != null && getDicomStudy().getCompressor() != null)
        {
            numberOfRes = ((DicomStudyCompressor) getDicomStudy().getCompressor()).getNumberOfResolutions();
        }

        boolean doClose = true;
        // Closing is held back once, and only in interactive use, while decompression is still
        // incomplete (the resolution count is unknown, or fewer resolutions than the compressor
        // reports are done). If this window is the only viewer of the document, it switches state
        // instead of closing, and a second close request goes through. A forced finish always
        // closes.
        if (thisLorratecApplication.isUserInteractive() && !finishAlreadyClicked && (numberOfRes == -1 || numberOfImagesDecompressed < numberOfRes))
        {
            synchronized (this)
            {
                basicElHeader currentEm = getCurrentEm();
                if (currentEm != null && currentEm.getDmRef() != null)
                {
                    Vector<Viewer> viewers = ViewerManager.getViewerListForDoc(currentEm.getDmRef().getId());
                    if (viewers.size() == 1 && viewers.firstElement().equals(this))
                    {
                        setState(0, 2);
                        finishAlreadyClicked = true;
                        doClose = false;
                    }
                }
            }

        }
        if (doClose || force)
        {
            res = super.finish(force);
            synchronized (commandQueue)
            {
                // The close command goes to the head of the queue so that the worker thread
                // handles it before any pending command. notifyAll wakes a worker blocked waiting
                // on the queue.
                commandQueue.add(0, new couple(Integer.valueOf(2), null));
                commandQueue.notifyAll();
            }

            // Memory is released only when the superclass actually finished the window; a refused
            // finish keeps the data usable.
            if (res) cleanMemory();
        }
        return res;
    }

    @Override
    public void setDecompressionFinished()
    {
        super.setDecompressionFinished();

        if (getDicomStudy() != null)
        {
            // Once decompression ends, the decompressed count is set to the full number of
            // resolutions. A later finish call then no longer holds the window back.
            numberOfImagesDecompressed = ((DicomStudyCompressor) getDicomStudy().getCompressor()).getNumberOfResolutions();
        }
        // Preparing the images must not stop the rest of the end-of-decompression handling, so any
        // error is logged and processing continues.
        if (isVisible()) 
            try { prepareImages(-1); }
            catch ( Throwable e) { LOGGER.error( e.getMessage(), e); }
        try
        {
            notifyDecompressionFinished();
        } 
        catch (Throwable t) 
        {
            LOGGER.error("Unexpected error while notifying end of decompression", t);
        }
        if (displayRefLinesEverywhere) RefLineManager.getInstance().removeAllRefLines();
        if (isVisible() && getImageWindowParam().getAutoContrast()) 
            SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                doImgProcAutoContrast(null, false);
            }
        });
        try
        {
            // For an enhanced DICOM study whose first image is not a pseudo image, reference lines
            // are no longer shown everywhere. If the check itself fails, the same setting is
            // chosen as a fallback.
            if ( getDicomStudy() != null && 
                 getDicomStudy().getData() != null &&
                 !getDicomStudy().getData().isEmpty() && 
                 !( (dicomImage) getDicomStudy().getData().get( 0)).isPseudo() &&
                 DicomUtilities.isDicomEnhanced(((dicomImage) getDicomStudy().getData().get( 0)).getDicomHeader() )) 
                displayRefLinesEverywhere = false;
        } 
        catch ( Exception e) 
        { 
            LOGGER.error(e.getMessage(), e);
            displayRefLinesEverywhere = false; 
        }
        
        // Testing hook: a positive index jumps to that image once, and the property is then
        // cleared so the jump does not repeat on the next decompression.
        int testingGoToImageIndex = thisLorratecApplication.getIntProperty( "testing.navigate.goToImageIndex", -1);
        if ( testingGoToImageIndex > 0) 
        {
            final ImageSlice is = this.getLastClickedImageSlice();
            setSliceImage( is, testingGoToImageIndex);
            DisplayedImageParam dip = is.getSliceParam();
            dip.setSliceNumber( testingGoToImageIndex);
            thisLorratecApplication.setProperty( "testing.navigate.goToImageIndex", "");
        }
        if ( thisLorratecApplication.getBooleanProperty( "testing.autoExport.enable", false))
        {
            selectAll(true);            
            testingExportImagesAndExitTmrhe(getDicomStudy());
        }
        // This takes the first slice, so it assumes at least one image slice exists when running
        // in mammography mode.
        if (Capabilities.isMammo()) MammoImageHeightSynchronization.getInstance().performOnViewers(getImageSlices().get(0));
    }
}
