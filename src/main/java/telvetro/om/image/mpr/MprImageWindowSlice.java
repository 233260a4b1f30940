/*
 * Shows one plane of a voxel volume, resliced along axes held by its filter, and keeps that plane
 * in step with a shared focus point. Axis changes go through setVoxelResliceAxes, which fires axes
 * events and then either shifts the existing image or asks the image producer for a new one
 * through updateImageData. The producer callback installs the image, and when a fusion producer
 * exists it also fetches the fusion image. That fusion image comes from a second filter and
 * producer, built when fusion decompression finishes. Listeners registered in the constructor and
 * in onFirstDecompressionFinished drive the refreshes, and cleanMemory removes the refresh and
 * focus listeners before releasing both filters. The filter also converts points between screen,
 * image, space, voxel and patient coordinates.
 */
package telvetro.om.image.mpr;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.awt.IActionProvider;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.CBPreset;
import lorratec.om.image.Clut;
import lorratec.om.image.ClutManager;
import lorratec.om.image.ContrasteAndLuminance;
import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayLayoutManager;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.DisplayedImageParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.ISRenderingInterface;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.Laterality;
import lorratec.om.image.MipMethod;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.displayedtexts.mammo.DisplayedTextIndex;
import lorratec.om.image.events.AxesParamEvent;
import lorratec.om.image.layer.ObjectOverlay;
import lorratec.om.image.layer.ObjectReferences;
import lorratec.om.image.propagation.DisplayedParamApplicationPropagationHub;
import lorratec.om.image.sliceParam;
import lorratec.om.image.suv.SUVContrastParameters;
import lorratec.util.Language;
import lorratec.util.MathTools;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Line2D;
import lorratec.util.geometry.Line3D;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.Plane;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.Rect2D;
import lorratec.util.geometry.Rectangle3D;
import lorratec.util.geometry.ScreenPoint;
import lorratec.util.geometry.SpacePosition2D;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.actions.MprFilmerActionOnSlice;
import telvetro.om.image.mpr.actors.SUVSphereActor;
import telvetro.om.image.mpr.events.AxesEvent;
import telvetro.om.image.mpr.events.FocusPointEvent;
import telvetro.om.image.mpr.events.ImageWindowParamEvent;
import telvetro.om.image.mpr.events.MipEvent;
import telvetro.om.image.mpr.events.PartialDecompressionFinishedEvent;
import telvetro.om.image.mpr.events.PixelSizeEvent;
import telvetro.om.image.mpr.export.MprExport;
import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.util.ScreenPosition2D;
import telvetro.om.image.mpr.workspaces.IWorkspaceWithMaximizableSlices;
import telvetro.om.image.mpr.workspaces.MprWorkspace;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;
import telvetro.vtk.enums.VtkLoggerSubCategory;
import telvetro.vtk.interfaces.vtkImageDataInterface;

public class MprImageWindowSlice extends ImageSlice implements IActionProvider, IBookmarkHistoryProvider,
  IWorkspaceWithMaximizableSlices.WorkspaceMaximizableComponent {

    private static final Logger      LOGGER                     = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * setVoxelResliceAxes traces its refresh-optimization decisions on this sub-category logger.
     * Decompression and import checks are logged on MPR_LOGGER instead.
     */
    private static final Logger      MPR_VTK_LOGGER             = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR, VtkLoggerSubCategory.VTK);
    private static final Logger      MPR_LOGGER             = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR);
    /**
     * Application property read once, when the instance is built, into optimizeSliceRefresh. It
     * defaults to true when the property is not set.
     */
    static final String              OPTIMIZE_SLICE_REFRESH_PROPERTY = "mpr.optimizeSliceRefresh";

    /**
     * Selects which displayed images reach the rendering interface. FUSION overlays the images
     * that share the first image's position, CT keeps only the first image, and PT keeps only the
     * second image when one exists. CT also stops the fusion filter from being built, and PT picks
     * the second image's colour table for the background.
     */
    public static enum FusionVoxelDataSourceToUse {
        FUSION, CT, PT
    }

    /**
     * When true, paint sets the background to an end colour of the current colour table, so the
     * area around the image matches it.
     */
    protected boolean                useClutColorAsBackground   = false;

    /**
     * Created on the first decompression. It is replaced by a new actor each time fusion
     * decompression finishes.
     */
    private SUVSphereActor           suvSphereActor             = null;
    private MprImageWindowSliceFilter    filter;



    /**
     * Stays null until onFusionDecompressionFinished runs with a source other than CT.
     * getCurrentFilter returns it for every displayed image except the first, so callers of that
     * method may receive null.
     */
    private MprImageWindowSliceFilter      fusionFilter;
    /**
     * Produces the primary resliced image from filter. updateImageData requests images from it and
     * receives them through a listener callback.
     */
    private MprDicomImageProducer    dicomImageProducer;
    /**
     * Null until the fusion filter exists. Its presence is what makes updateImageData also fetch
     * and attach a fusion image.
     */
    private MprDicomImageProducer    fusionDicomImageProducer;
    private MprFocusPointManager         focusPointManager          = null;
    /**
     * Percentage used only by the cursor logic. Values strictly between 0 and 100 show the wait
     * cursor; 0 and 100 show the default one.
     */
    protected int                    progress;
    /**
     * Percentage that scales how many drag pixels make up the full depth of the volume in
     * navigate. It is read from an application property and defaults to 50.
     */
    private int                      mouseSensibility;
    private String                   mprId;
    /**
     * True from a drag until the next release or mouse exit. It lets an overview panel in
     * fast-redraw mode still repaint and update while the user drags inside it.
     */
    private boolean                  isActive                   = false;
    /**
     * Held in a field so that cleanMemory can remove it from the patient orientation producer. The
     * same instance is also registered on the filter.
     */
    private IEventListener           refreshEventListener;
    /**
     * Called before and after each axes change so that zoom can follow navigation. It can be
     * replaced through setZoomNavigationAdjuster.
     */
    private MprZoomNavigationAdjuster    zoomNavigationAdjuster;
    private FusionVoxelDataSourceToUse fusionVoxelDataSourceToUse = FusionVoxelDataSourceToUse.FUSION;
    /**
     * When false, every accepted axes change computes a new image instead of shifting the existing
     * one.
     */
    private boolean                  optimizeSliceRefresh       = thisLorratecApplication.getBooleanProperty(OPTIMIZE_SLICE_REFRESH_PROPERTY, true);
    /**
     * Filled in order by setNextConstrainPlan. Once both are set, navigation moves along the cross
     * product of their Z axes instead of along this slice's own Z axis.
     */
    MprImageWindowSlice                  constrainPlane1;
    MprImageWindowSlice                  constrainPlane2;
    /**
     * Per-slice switch that is ANDed with the window's SUV flags in isSUVActivated and
     * isSUVSphereDisplayed.
     */
    private boolean                  displaySUVSphere           = true;
    private MprConstants.MprViewOrientation defaultOrientation         = MprConstants.MprViewOrientation.AXIAL;

    /**
     * Set between hideComponentBeforeExport and showComponentAfterExport, and read through
     * isDuringExportImage.
     */
    private boolean                  duringExportImage;

    private String workSpaceName = null;

    /**
     * The viewer must be an MprImageWindow, because its focus point manager is taken through a
     * cast.
     */
    public MprImageWindowSlice(ImageSliceViewer iw, String id) {
        this(iw, id, ((MprImageWindow) iw).getFocusPointManager());
    }

    /**
     * The steps run in a fixed order. Slice parameters must exist before the filter is built from
     * their filter parameters. The filter must exist before the producer that wraps it and before
     * refreshEventListener is attached to it. Registering the listeners last means each callback
     * finds filter and producer already set.
     */
    public MprImageWindowSlice(ImageSliceViewer iw, String id, MprFocusPointManager focusPointManager) {
        super(iw, true);
        // MPR slices drop this text entry from the overlay list that the base class builds.
        getDisplayedTextList().removeTextFromList(DisplayedTextIndex.class);
        this.focusPointManager = focusPointManager;

        imageSliceObjectProvider = new MprImageWindowSliceObjectsProvider();

        mprId = id;
        zoomNavigationAdjuster = new DefaultMprZoomNavigationAdjuster(this);

        // The base constructor can leave the first displayed image without parameters. An
        // MPR-specific parameter object is installed so that getParam() below returns one.
        if (getSliceParam() == null) {
            getDisplayedImages().get(0).setParameters(createNewSliceParam());
        }
        // A failed property read is logged and construction continues.
        try {
            mouseSensibility = thisLorratecApplication.getIntProperty("mouseSensibility", 50);
        } catch (Exception e) {
            LOGGER.error("problem during definition " + e.getMessage(),e);
        }
        filter = new MprImageWindowSliceFilter(getParam().getFilterParam(), id);
        // The primary producer works on the study of the first displayed study.
        dicomImageProducer = new MprDicomImageProducer(filter, getMprImageWindow().getDisplayedStudies().get(0).getDicomStudy());

        // Only a fusion decompression flagged as the first one builds the fusion filter. Later
        // partial fusion decompressions are ignored by this listener.
        getMprImageWindow().getFusionVoxelData().getEventProducer().addEventListener(new IEventListener() {
            @Override
            public void eventReceived(Event event) {
                if (event instanceof PartialDecompressionFinishedEvent && ((PartialDecompressionFinishedEvent) event).isFirstDecompression()) {
                    onFusionDecompressionFinished();
                }
            }

        });
        // After a pixel size change, zoom is recomputed only once the new image has arrived, so
        // the zoom update runs inside the producer callback.
        getMprImageWindow().getCurrentPixelSizeManager().addEventListener(new IEventListener() {
            @Override
            public void eventReceived(Event event) {
                if (event instanceof PixelSizeEvent) {
                    updateImageData(new Runnable() {
                        @Override
                        public void run() {
                            getRenderingInterface().updateZoom();
                            setZoomFactor();
                            refresh();
                        }
                    });
                }
            }

        });
        // Any change to the window parameters triggers a plain refresh, without computing a new
        // image.
        getMprImageWindow().getEventProducer().addEventListener(new IEventListener() {
            @Override
            public void eventReceived(Event event) {
                if (event instanceof ImageWindowParamEvent) {
                    refresh();
                }

            }
        });
        // One listener serves two producers. A MIP change or a partial decompression requests a
        // new image, then refreshes.
        refreshEventListener = new IEventListener() {

            @Override
            public void eventReceived(Event event) {
                if (event instanceof MipEvent || event instanceof PartialDecompressionFinishedEvent) {
                    updateImageData(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            }
        };
        getFilter().getEventProducer().addEventListener(refreshEventListener);
        getMprImageWindow().getCurrentVoxelData().getPatientOrientation().getEventProducer().addEventListener(refreshEventListener);
    }

    /**
     * With deleteAll, keeps only the displayed images that have no image position. Otherwise it
     * keeps every image whose position differs from the removed image's position. It returns true
     * only in the second case, and only when a kept image still has a position, meaning another
     * fusion image remains. Example: images A at p1 and B at p2; removing p1 keeps B and returns
     * true, while deleteAll keeps neither.
     */
    @Override
    public boolean removeFusionImage(dicomImage image, boolean deleteAll) {
        List<DisplayedImage> images = new ArrayList<DisplayedImage>();
        boolean fusionImageStillExist = false;
        float[] fusionPosition = image.getImagePosition();
        for (DisplayedImage img : getDisplayedImages()) {
            if (deleteAll) {
                if (img.getImagePosition() == null) {
                    images.add(img);
                }
            } else {
                if (!img.isSamePosition(fusionPosition)) {
                    images.add(img);
                }
            }
        }
        if (!deleteAll) {
            for (DisplayedImage img : images) {
                if (img.getImagePosition() != null) {
                    fusionImageStillExist = true;
                }
            }
        }

        // The list is rebuilt in place and the rendering side is then told to reload it.
        displayedImages.clear();
        displayedImages.addAll(images);
        refreshDisplayedImages();
        return fusionImageStillExist;
    }

    /**
     * Every resize recomputes the zoom to fit the new bounds. refreshCompletely then rebuilds
     * colour tables, contrast and zoom.
     */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        setZoomFactor();
        refreshCompletely();
    }

    @Override
    public Cursor getImageWindowSliceCursor(MouseEvent mouseEvent) {
        // A cursor chosen by the base class, for example by the current tool, takes precedence
        // over the progress-based choice.
        Cursor cursor = super.getImageWindowSliceCursor(mouseEvent);
        if (cursor == null) {
            if (progress > 0 && progress < 100) {
                cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
            } else {
                cursor = Cursor.getDefaultCursor();
            }
        }
        return cursor;
    }

    /**
     * Every slice belongs to an MprImageWindow; any other viewer makes this cast fail.
     */
    public MprImageWindow getMprImageWindow() {
        return (MprImageWindow) getImageSliceViewer();
    }

    public MprImageWindowSliceParam getParam() {
        return getSliceParam();
    }

    /**
     * Builds a separate snapshot. The slice parameters are copied first, then the filter part is
     * replaced with the live filter's parameters and the id is stamped on it.
     */
    public MprImageWindowSliceParam buildParam() {
        MprImageWindowSliceParam param = new MprImageWindowSliceParam();
        getSliceParam().copyTo(param);
        param.getFilterParam().copyParams(getFilter().getParam());
        param.setMprId(getMprId());
        return param;
    }

    public void setSliceParam(MprImageWindowSliceParam param) {
        setImageSliceParam(param);
    }

    /**
     * An overview panel in fast-redraw mode skips repainting unless live navigation comparison is
     * on or the user is dragging in this slice. updateImageData applies the same test.
     */
    @Override
    public void repaint() {
        if (getFilter() != null && getFilter().isFastRedraw() && getFilter().getParam().isOverviewPanel()
          && !getMprImageWindow().isLiveNavigationComparison() && !isActive) {
            return;
        }
        super.repaint();
    }

    /**
     * Both updates are skipped while the window reports processing. refresh also tolerates a null
     * window.
     */
    @Override
    public void updateDisplayedImages() {
        if (getMprImageWindow().isProcessing()) {
            return;
        }
        super.updateDisplayedImages();
    }

    @Override
    public void refresh() {
        MprImageWindow mprImageWindow = getMprImageWindow();
        if (mprImageWindow != null && mprImageWindow.isProcessing()) {
            return;
        }
        super.refresh();
    }

    /**
     * Passes a listener to the primary producer. When a non-null image arrives, the listener
     * installs or refreshes it, sets the zoom if none exists yet, fetches the fusion image when a
     * fusion producer exists, and finally runs the given runnable. The runnable therefore never
     * runs if the overview gate returns early or the image is null.
     */
    public void updateImageData(final Runnable runnable) {
        if (getFilter() != null && getFilter().isFastRedraw() && getFilter().getParam().isOverviewPanel()
          && !getMprImageWindow().isLiveNavigationComparison() && !isActive) {
            return;
        }

        MprDicomImageProducer.IDicomImageListener listener = new MprDicomImageProducer.IDicomImageListener() {

            @Override
            public void onDicomImageAvailable(dicomImage newDicomImage, int progress, int maxProgress) {
                if (newDicomImage == null) {
                    return;
                }
                // Fusion is handled separately below, so the non-fusion refresh branch only runs
                // when no fusion producer exists.
                boolean displayFusion = fusionDicomImageProducer != null;
                // Computed here but not read in the rest of the callback.
                boolean isFirstDisplayedImage = getDisplayedImages().isEmpty() || getDicomImage().getState() == 2;

                // With no current image, or a current image in state 2, the new image is added to
                // the first reconstruction study and becomes the displayed image.
                if (getDicomImage() == null || getDicomImage().getState() == 2) {
                    DicomImageAndParam newDisplayedImage = getMprImageWindow().getMprReconstructionDisplayedStudies().get(0).addDicomImage(newDicomImage);
                    setDisplayedImage(newDisplayedImage);
                } else if (!displayFusion) {

                    // An image that carries a fusion image needs its displayed list rebuilt.
                    // Otherwise the current list is pushed to the renderer, unless the window is
                    // processing, and then refreshed.
                    if (newDicomImage.getFusionImage() != null) {
                        refreshDisplayedImages();
                    } else {
                        if (!getMprImageWindow().isProcessing()) {
                            getRenderingInterface().setDisplayedImages(getDisplayedImages());
                        }
                        refresh();
                    }

                }

                // A zoom factor of 0 on either axis means no zoom has been computed yet, as for
                // the first image.
                if (getZoomFactorX() == 0 || getZoomFactorY() == 0) {
                    setZoomFactor();
                }
                if (displayFusion) {
                    // The fusion image is set up only while fewer than two displayed images exist.
                    // After that, each new fusion image only refreshes the rendering list.
                    fusionDicomImageProducer.getDicomImage(new MprDicomImageProducer.IDicomImageListener() {
                        @Override
                        public void onDicomImageAvailable(dicomImage dicomImage, int progress, int maxProgress) {
                            if (dicomImage != null) {
                                if (getDisplayedImages().size() < 2) {
                                    setupFusionImage(dicomImage);
                                } else {
                                    getRenderingInterface().setDisplayedImages(getDisplayedImagesForRenderingInterface());
                                    refresh();
                                }
                            }
                        }
                    }, null, null);
                }
                if (runnable != null) {
                    runnable.run();
                }

            }
        };
        dicomImageProducer.getDicomImage(listener, null, null);
    }

    /**
     * Contrast and luminance are read from the image before it is added to the second
     * reconstruction study, then applied to the new displayed parameters together with the fusion
     * filter's whole-body MIP flag. Each call registers a FusionParamsListener and a MIP listener.
     * The method is reached only while fewer than two displayed images exist.
     */
    private void setupFusionImage(dicomImage dicomImage) {
        int contraste = dicomImage.getSliceParam().getContraste();
        int luminance = dicomImage.getSliceParam().getLuminance();
        DicomImageAndParam displayedImage = getMprImageWindow().getMprReconstructionDisplayedStudies().get(1).addDicomImage(dicomImage);
        ((MprImageWindowSliceParam) displayedImage.getParameters()).getFilterParam().getMipParams().setWholeBody(getFusionFilter().getParam().getMipParams().isWholeBody());
        displayedImage.getParameters().setContrasteAndLuminance(new ContrasteAndLuminance(contraste, luminance));

        // The second displayed study's window parameters are applied to the fusion image.
        ImageWindowParam imageWindowParam = getMprImageWindow().getDisplayedStudies().get(1).getImageWindowParam();
        dicomImage.updateFromImageWindowParam(imageWindowParam);


        setDisplayedImageFusion(new DisplayedImage(displayedImage));
           getRenderingInterface().setDisplayedImages(getDisplayedImagesForRenderingInterface());
        getEventProducer().addEventListener(new FusionParamsListener());
        getFusionFilter().getEventProducer().addEventListener(new IEventListener() {

            @Override
            public void eventReceived(Event event) {
                if (event instanceof MipEvent) {
                    updateImageData(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            }
        });

        // Links the fusion image to the primary image. refreshCompletely checks for this link and
        // then rebuilds the displayed list.
        getDicomImage().setFusionImage(dicomImage);

        // Best-display presets for the second study are applied when the source is FUSION, or when
        // it is PT and at least two studies are shown. The CT source skips them.
        if ((getMprImageWindow().getDisplayedStudies().size() > 1 && getFusionVoxelDataSourceToUse() == FusionVoxelDataSourceToUse.PT)
          || getFusionVoxelDataSourceToUse() == FusionVoxelDataSourceToUse.FUSION) {
            dicomStudy ds = getMprImageWindow().getDisplayedStudies().get(1).getDicomStudy();
            updateWithBestDisplay(ds);
        }

        // An SUV contrast stored in the window parameters overrides the contrast set above.
        SUVContrastParameters suvContract = imageWindowParam.getSUVContrast();
        if (suvContract != null) {
            suvContract.applySUVContrast(getMprImageWindow(), dicomImage);
        }

    }

    /**
     * Copies each axes change fired by setVoxelResliceAxes, including the adjusting flag, onto the
     * fusion filter. This keeps the fusion slice on the same plane as the primary slice.
     */
    private class FusionParamsListener implements IEventListener {

        @Override
        public void eventReceived(Event event) {
            if (event instanceof AxesEvent) {
                fusionFilter.setIsAdjusting(((AxesEvent) event).isAdjusting());
                fusionFilter.setVoxelResliceAxes(((AxesEvent) event).getAxes());
            }

        }
    }

    /**
     * Applies the window parameters to the primary image. Each displayed image's own slice
     * parameters are then copied into its displayed parameters.
     */
    public void updateFromImageWindowParam(ImageWindowParam windowParam) {
        dicomImage dicomImage = getDicomImage();
        if (dicomImage != null && dicomImage.getDicomStudy() != null) {
            dicomImage.updateFromImageWindowParam(windowParam);
            for (DisplayedImage displayedImage : getDisplayedImages()) {
                copySliceParamInfo(displayedImage.getDicomImage().getSliceParam(), displayedImage.getParameters());
            }
        }
    }

    /**
     * Same update for the image of one study. It does nothing when that study has no displayed
     * image.
     */
    public void updateFromImageWindowParam(dicomStudy ds, ImageWindowParam windowParam) {
        DisplayedImage dispImage = getDisplayedImage(ds);
        if (dispImage == null) {
            return;
        }
        dicomImage dicomImage = dispImage.getDicomImage();
        if (dicomImage != null && dicomImage.getDicomStudy() != null) {
            dicomImage.updateFromImageWindowParam(windowParam);
            copySliceParamInfo(dicomImage.getSliceParam(), dispImage.getParameters());
        }
    }
    /**
     * Same update for the image currently chosen by getCurrentDisplayedImage.
     */
    public void updateCurrentFromImageWindowParam(ImageWindowParam windowParam) {
        DisplayedImage dispImage = getCurrentDisplayedImage();
        if (dispImage == null) {
            return;
        }
        dicomImage dicomImage = dispImage.getDicomImage();
        if (dicomImage != null && dicomImage.getDicomStudy() != null) {
            dicomImage.updateFromImageWindowParam(windowParam);
            copySliceParamInfo(dicomImage.getSliceParam(), dispImage.getParameters());
        }
    }

    /**
     * Delegates to the primary filter's spacing in millimetres.
     */
    public SpacePosition3D getPixelSpacing() {
        return filter.getPixelSpacingInMM();
    }

    /**
     * The right-side label comes from the reslice X axis and the bottom label from the Y axis;
     * left and top are their opposites. setVoxelResliceAxes calls this after each new image.
     */
    private void updateLaterality() {
        PatientOrientation patientOrientation = getMprImageWindow().getCurrentVoxelData().getPatientOrientation();
        Laterality newLaterality = new Laterality();
        newLaterality.setRight(patientOrientation.computeLateralityString(getVoxelResliceAxes().getXAxe()));
        newLaterality.setLeft(Laterality.getOpposite(newLaterality.getRight()));
        newLaterality.setBottom(patientOrientation.computeLateralityString(getVoxelResliceAxes().getYAxe()));
        newLaterality.setTop(Laterality.getOpposite(newLaterality.getBottom()));
        getDicomImage().setLaterality(newLaterality);
    }

    /**
     * Configures the primary filter once the volume is available: processing server, viewer id and
     * phase, then initialize with the data, then the importer. On the first call it creates the
     * SUV sphere actor and reloads the SUV computer. On a later call it removes the existing actor
     * and does not create a new one.
     */
    public void onFirstDecompressionFinished() {
        VoxelData voxelDataSource = getMprImageWindow().getCurrentVoxelData();
        filter.setProcessingServer(voxelDataSource.getProcessingServer());
        // The viewer id joins the slice id and the viewer URL with a dash. For example, id Axial
        // and URL u give Axial-u.
        filter.setViewerId(mprId + "-" + getImageSliceViewer().getURL());
        filter.setPhaseNumber(getMprImageWindow().getCurrentPhaseNumber());

        // only one filter is used in this method, no need to explicitly use getCurrentFilter
        filter.initialize(voxelDataSource);
        filter.setVoxelDataImporter(getMprImageWindow().getVoxelDataImporter());

        if (MPR_LOGGER.isTraceEnabled()) {
            MPR_LOGGER.trace("MprImageWindowSlice (" + mprId + "): decompression finished -  data size " + voxelDataSource.getDataSize()
                    + " size " + voxelDataSource.getXSize() + ", " + voxelDataSource.getYSize() + ", " + voxelDataSource.getZSize()
                    + " bounds " + voxelDataSource.getBounds() + " spacing " + Arrays.toString(voxelDataSource.getSpacingArray()));

            try {
                vtkImageDataInterface output = voxelDataSource.getOutput();
                MPR_LOGGER.trace("MprImageWindowSlice (" + mprId + "): voxel data -  size " + Arrays.toString(output.GetDimensions())
                + " bounds " + Arrays.toString(output.GetBounds())
                + " spacing " + Arrays.toString(output.GetSpacing()));
            } catch (RemoteException ex) {
                MPR_LOGGER.trace("MprImageWindowSlice (" + mprId + "): cannot get vtk data info): " + ex.getMessage(), ex);
            }
        }

        // Empty dimensions only produce a warning, with a stack trace from a new Exception; the
        // method carries on.
        try {
            vtkImageDataInterface output = voxelDataSource.getOutput();
            if (output.GetDimensions()[0] <= 0) {
                MPR_LOGGER.warn("Data not available after VTK import", new Exception("Data not available after VTK import"));
            }
        } catch (RemoteException ex) {
            MPR_LOGGER.error("Could not get VTK data to check correct importation: " + ex.getMessage(), ex);
        }

        // Each later partial decompression refines the volume and fetches a new image. Events
        // flagged as the first decompression are ignored by this listener.
        voxelDataSource.getEventProducer().addEventListener(new IEventListener() {

            @Override
            public void eventReceived(Event event) {
                if (event instanceof PartialDecompressionFinishedEvent && !((PartialDecompressionFinishedEvent) event).isFirstDecompression()) {
                    updateImageData(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            }

        });

        // The focus listener is attached only after the first image has arrived. The slice whose
        // id is Reconstruction never listens to the focus manager.
        updateImageData(new Runnable() {
            @Override
            public void run() {
                if (!"Reconstruction".equals(getMprId())) {
                    focusPointManager.addEventListener(focusManagerListener);
                }
            }
        });
        if (suvSphereActor == null) {
            suvSphereActor = new SUVSphereActor(this);
            sliceActorList.addImageSliceActor(suvSphereActor);

            getImageSliceViewer().getBestSUVDisplayedStudy().getDicomStudy().getSUVParam().reloadSUVComputer();
        } else {
            sliceActorList.removeImageSliceActor(suvSphereActor);
        }
    }

    /**
     * Builds nothing when the source is CT. Otherwise the fusion filter copies the slice's filter
     * parameters with default axes. It uses the primary filter's spacing as its output spacing, so
     * the fusion image always follows the primary grid spacing.
     */
    void onFusionDecompressionFinished() {
        if (fusionVoxelDataSourceToUse != FusionVoxelDataSourceToUse.CT) {
            MprImageWindowSliceFilterParam filterParam = new MprImageWindowSliceFilterParam();
            filterParam.copyParams(getParam().getFilterParam());
            filterParam.setVoxelResliceAxes(new VoxelResliceAxes());
            VoxelData fusionVoxelDataSource = getMprImageWindow().getFusionVoxelData();
            this.fusionFilter = new MprImageWindowSliceFilter(filterParam, "FUSION-" + mprId);
            fusionFilter.setProcessingServer(fusionVoxelDataSource.getProcessingServer());
            fusionFilter.setOutputSpacingComputationStrategy(new MprOutputSpacingComputationStrategy() {

                @Override
                public SpacePosition3D getComputedOutputSpacing() {
                    return filter.getSpacing();
                }
            });
            // The fusion viewer id uses the separator .F- so that it differs from the primary id
            // built in onFirstDecompressionFinished.
            fusionFilter.setViewerId(mprId + ".F-" + getImageSliceViewer().getURL());
            fusionFilter.initialize(fusionVoxelDataSource);
            fusionFilter.setVoxelDataImporter(getMprImageWindow().getFusionVoxelDataImporter());
            fusionDicomImageProducer = new MprDicomImageProducer(fusionFilter, fusionVoxelDataSource.getDicomStudy());
            // The axes are set after initialize, starting from the current primary axes. Later
            // changes arrive through FusionParamsListener.
            fusionFilter.setVoxelResliceAxes(this.getVoxelResliceAxes().clone());

            if (MPR_LOGGER.isTraceEnabled()) {
                MPR_LOGGER.trace("MprImageWindowSlice (" + mprId + "): fusion decompression finished -  data size " + fusionVoxelDataSource.getDataSize()
                        + " size " + fusionVoxelDataSource.getXSize() + ", " + fusionVoxelDataSource.getYSize() + ", " + fusionVoxelDataSource.getZSize()
                        + " bounds " + fusionVoxelDataSource.getBounds() + " spacing " + Arrays.toString(fusionVoxelDataSource.getSpacingArray()));
                try {
                    vtkImageDataInterface output = fusionVoxelDataSource.getOutput();
                    MPR_LOGGER.trace("MprImageWindowSlice (" + mprId + "): fusion voxel data -  size " + Arrays.toString(output.GetDimensions())
                    + " bounds " + Arrays.toString(output.GetBounds())
                    + " spacing " + Arrays.toString(output.GetSpacing()));
                } catch (RemoteException ex) {
                    MPR_LOGGER.trace("MprImageWindowSlice (" + mprId + "): cannot get vtk data info): " + ex.getMessage(), ex);
                }
            }

            try {
                vtkImageDataInterface output = fusionVoxelDataSource.getOutput();
                if (output.GetDimensions()[0] <= 0) {
                    MPR_LOGGER.warn("Fusion data not available after VTK import", new Exception("Fusion data not available after VTK import"));
                }
            } catch (RemoteException ex) {
                MPR_LOGGER.error("Could not get VTK data to check correct importation: " + ex.getMessage(), ex);
            }
            // The zoom update is posted to the Swing event thread once the fusion image has
            // arrived.
            updateImageData(new Runnable() {
                @Override
                public void run() {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            getRenderingInterface().updateZoom();
                        }
                    });
                }
            });
            refreshCompletely();

            // The SUV sphere actor is rebuilt after the fusion filter exists.
            sliceActorList.removeImageSliceActor(suvSphereActor);
            suvSphereActor = new SUVSphereActor(this);
            sliceActorList.addImageSliceActor(suvSphereActor);



        }
    }

    /**
     * Null parameters are ignored. MPR parameters also set the axes, through setVoxelResliceAxes
     * so that events fire, and copy the filter parameters into both the live filter and the stored
     * slice parameters. With a current image, the parameters are pushed into the image, pulled
     * back into the slice, and the earlier zoom ratio is restored when a zoom already exists;
     * otherwise the zoom is computed afresh.
     */
    public void setImageSliceParam(DisplayedImageParam param) {
        if (param == null) {
            return;
        }
        if (param instanceof MprImageWindowSliceParam) {
            MprImageWindowSliceParam mprParam = (MprImageWindowSliceParam) param;
            VoxelResliceAxes voxelResliceAxes = mprParam.getFilterParam().getVoxelResliceAxes();
            setVoxelResliceAxes(voxelResliceAxes);
            getFilter().getParam().copyParams(mprParam.getFilterParam());
            getParam().getFilterParam().copyParams(mprParam.getFilterParam());
        }
        if (getDicomImage() != null) {
            param.copyTo(getDicomImage().getSliceParam());
            // The current zoom ratio is saved first, because copyFrom below takes the image's
            // values.
            int currentZoom = getSliceParam().getLastRatio();
            getSliceParam().copyFrom(getDicomImage().getSliceParam());
            getColors().createClut(this);
            if (getZoomFactorX() != 0 && getZoomFactorY() != 0) {
                getSliceParam().setLastRatio(currentZoom);
                getRenderingInterface().updateZoom();
            } else {
                setZoomFactor();
            }
            // The restored zoom is pushed back so that the image and the slice agree.
            getSliceParam().copyTo(getDicomImage().getSliceParam());
            getRenderingInterface().updateContrastAndBrightness();
            refreshCompletely();
        }
    }

    @Override
    protected DisplayedImageParam createNewSliceParam() {
        return new MprImageWindowSliceParam();
    }

    /**
     * Copies only display fields: contrast and luminance, inversion, colour table, filtering
     * kernel and registration algorithm. Axes and zoom are left unchanged.
     */
    public void copySliceParamInfo(sliceParam sliceParamOrigin, DisplayedImageParam sliceParamDestination) {
        sliceParamDestination.setContrasteAndLuminance(new ContrasteAndLuminance(sliceParamOrigin.getContraste(), sliceParamOrigin.getLuminance()));
        sliceParamDestination.setColorInverted(sliceParamOrigin.isColorInverted());
        sliceParamDestination.setClutName(sliceParamOrigin.getClutName());
        sliceParamDestination.setFilteringKernelName(sliceParamOrigin.getFilteringKernelName());
        sliceParamDestination.setRegistrationAlgorithm(sliceParamOrigin.getRegistrationAlgorithm());
    }

    /**
     * Rebuilds every displayed image's colour table and its display flag from the viewer
     * parameters. Contrast and zoom are pushed to the renderer only when one exists. An image
     * linked to a fusion image also needs its displayed list rebuilt before the final refresh.
     */
    public void refreshCompletely() {
        for (DisplayedImage di : getDisplayedImages()) {
            di.getColors().createClut(this);
            di.getColors().setDisplayClut(getImageSliceViewer().getImageWindowParam().isDisplayClut());
        }
        ISRenderingInterface ri = getRenderingInterface();
        if (ri != null) {
            ri.updateContrastAndBrightness();
            ri.updateZoom();

        }
        dicomImage currentlyDisplayedDicomImage = getCurrentlyDisplayedDicomImage();
        if (currentlyDisplayedDicomImage != null && currentlyDisplayedDicomImage.getFusionImage() != null) {
            refreshDisplayedImages();
        }
        refresh();
    }

    /**
     * Keeps the orientation and moves only the origin, working on a clone of the current axes.
     */
    public void setFocusPoint(VoxelPosition3D focusPoint, boolean isAdjusting) {
        VoxelResliceAxes voxelResliceAxes = getVoxelResliceAxes().clone();
        voxelResliceAxes.setOrigin(focusPoint);
        setVoxelResliceAxes(voxelResliceAxes, isAdjusting);
    }

    /**
     * Converts the window's patient-space focus point into voxel space and recentres the axes
     * there, always as an adjusting change. It does nothing when the voxel data, the orientation
     * or the current axes are missing.
     */
    public void toPositionForOutOfRange() {
        MprImageWindow mprImageWindow = getMprImageWindow();
        VoxelData voxelData = mprImageWindow.getCurrentVoxelData();
        if (voxelData != null) {
            PatientOrientation patientOrientation = voxelData.getPatientOrientation();
            if (patientOrientation != null) {
                PatientPosition3D focusPoint = mprImageWindow.getFocusPoint();
                VoxelPosition3D voxelPosition3D = patientOrientation.computeVoxelPosition3D(focusPoint);
                VoxelResliceAxes currentVoxelResliceAxes = getVoxelResliceAxes();
                if (currentVoxelResliceAxes != null) {
                    VoxelResliceAxes refreshedVoxelResliceAxes = currentVoxelResliceAxes.clone();
                    refreshedVoxelResliceAxes.setOrigin(voxelPosition3D);
                    setVoxelResliceAxes(refreshedVoxelResliceAxes, true);
                }
            }
        }

    }

    public void setVoxelResliceAxes(VoxelResliceAxes voxelResliceAxes, boolean isAdjusting) {
        setVoxelResliceAxes(voxelResliceAxes, isAdjusting, true);
    }

    /**
     * Main entry point for axes changes. Events and image work happen only when the adjusting flag
     * changed or the filter accepted new axes. The method then decides between computing a new
     * image and shifting the old one. A shift is chosen for the same orientation, ignoring origin,
     * combined with either the same plane or whole-body MIP, and only when optimizeSliceRefresh is
     * on.
     */
    public void setVoxelResliceAxes(VoxelResliceAxes voxelResliceAxes, boolean isAdjusting, boolean propagateAxes) {
        boolean refresh = false;
        if (filter.isAdjusting() != isAdjusting) {
            filter.setIsAdjusting(isAdjusting);
            refresh = true;
        }

        // Runs before the filter changes, so the adjuster still sees the old axes through this
        // slice.
        zoomNavigationAdjuster.beforeChangeResliceAxes(voxelResliceAxes, isAdjusting);

        VoxelResliceAxes oldVoxelResliceAxes = filter.getVoxelResliceAxes();
        // Copy of the new axes carrying the old origin, so that equalsApprox compares orientation
        // only.
        VoxelResliceAxes orientationOnlyVoxelResliceAxes = new VoxelResliceAxes(voxelResliceAxes);
        orientationOnlyVoxelResliceAxes.setOrigin(oldVoxelResliceAxes.getOrigin());
        boolean sameOrientation = orientationOnlyVoxelResliceAxes.equalsApprox(oldVoxelResliceAxes);

        if (MPR_VTK_LOGGER.isTraceEnabled()) {
            MPR_VTK_LOGGER.trace("MprImageWindowSlice: refresh optimization (" + getMprId() + "), delta orientation X: " + oldVoxelResliceAxes.getXAxe().minus(orientationOnlyVoxelResliceAxes.getXAxe()));
            MPR_VTK_LOGGER.trace("MprImageWindowSlice: refresh optimization (" + getMprId() + "), delta orientation Y: " + oldVoxelResliceAxes.getYAxe().minus(orientationOnlyVoxelResliceAxes.getYAxe()));
            MPR_VTK_LOGGER.trace("MprImageWindowSlice: refresh optimization (" + getMprId() + "), delta orientation Z: " + oldVoxelResliceAxes.getZAxe().minus(orientationOnlyVoxelResliceAxes.getZAxe()));
        }

        // The new origin is expressed in the old slice's space, because the filter still holds the
        // old axes here; Z is the out-of-plane shift. A shift within 0.001 counts as the same
        // plane, so Z 0.0004 keeps the plane and Z 1.2 leaves it.
        SpacePosition3D deltaSpacePostion = computeSpacePosition3D(voxelResliceAxes.getOrigin());
        boolean samePosition = MathTools.compare(deltaSpacePostion.getZ(), 0, 0.001) == 0;

        if (MPR_VTK_LOGGER.isTraceEnabled()) {
            MPR_VTK_LOGGER.trace("MprImageWindowSlice: refresh optimization (" + getMprId() + "), delta position: " + deltaSpacePostion);
        }

        // The fusion filter's MIP parameters decide when a fusion filter exists.
        boolean wholeMip = false;
        MprMipParams mipParams;
        if (fusionFilter != null) {
            mipParams = fusionFilter.getParam().getMipParams();
            wholeMip = mipParams.isWholeBody() && mipParams.isMipEnabled();
        } else {
            mipParams = filter.getParam().getMipParams();
            wholeMip = mipParams.isWholeBody() && mipParams.isMipEnabled();
        }

        boolean refreshImage;
        if (mipParams.isBackgroundComputation() && mipParams.isMipEnabled() && !mipParams.isWholeBody() && !isAdjusting) {
            // navigation on a mip slice is finished -> refresh must occur in background
            refreshImage = true;

            if (MPR_VTK_LOGGER.isTraceEnabled()) {
                MPR_VTK_LOGGER.trace("MprImageWindowSlice: refresh optimization (" + getMprId() + "), MIP active + background computation + navigation end => refresh image = " + refreshImage);
            }
        } else {
            // Example: same orientation, Z shift 2 and no whole-body MIP give true. Same
            // orientation with whole-body MIP gives false. Any orientation change gives true.
            refreshImage = !sameOrientation || ((!samePosition) && !wholeMip);
            if (MPR_VTK_LOGGER.isTraceEnabled()) {
                MPR_VTK_LOGGER.trace("MprImageWindowSlice: refresh optimization (" + getMprId() + "), sameOrientation = " + sameOrientation + " same position = " + samePosition + " whole MIP = " + wholeMip
                  + " => refresh image = " + refreshImage + " optimize = " + optimizeSliceRefresh);
            }

        }
        // The filter returns true when it took the new axes. Either this or a change of the
        // adjusting flag lets the events and image work below run.
        if (filter.setVoxelResliceAxes(voxelResliceAxes)) {
            refresh = true;
        }
        if (refresh) {
            // The AxesEvent reaches FusionParamsListener among others. The parameter-level
            // AxesParamEvent is fired only when propagateAxes is true.
            AxesEvent event = new AxesEvent(this, voxelResliceAxes, isAdjusting);
            getEventProducer().fireEvent(event);
            if (propagateAxes) {
                DisplayedImage currentDisplayedImage = getCurrentDisplayedImage();
                if (currentDisplayedImage != null) {
                    try {
                        currentDisplayedImage.getParameters().getEventProducer().fireEvent(new AxesParamEvent(currentDisplayedImage.getParameters(), voxelResliceAxes, isAdjusting));
                    } catch (CloneNotSupportedException e) {
                        MPR_LOGGER.error(e.getMessage(), e);
                    }
                }
            }

            // Shifting by the negated delta moves the existing image opposite to the new origin's
            // offset in the old slice space, so no reslice is needed.
            if (optimizeSliceRefresh && !refreshImage) {
                if (MPR_VTK_LOGGER.isTraceEnabled()) {
                    MPR_VTK_LOGGER.trace("MprImageWindowSlice: refresh optimization (" + getMprId() + "), image will not be updated. Moving existing one, delta position: " + deltaSpacePostion);
                }
                filter.moveImageSpacePosition(deltaSpacePostion.multiply(-1));
            } else {
                if (MPR_VTK_LOGGER.isTraceEnabled()) {
                    MPR_VTK_LOGGER.trace("MprImageWindowSlice: refresh optimization (" + getMprId() + "), Image needs to be updated");
                }
                // A new image also re-attaches the focus listener, updates the laterality labels
                // and lets the zoom adjuster finish the change.
                updateImageData(new Runnable() {
                    @Override
                    public void run() {
                        if (!"Reconstruction".equals(getMprId())) {
                            focusPointManager.addEventListener(focusManagerListener);
                        }
                        updateLaterality();
                        zoomNavigationAdjuster.afterChangeResliceAxes(isAdjusting);
                    }
                });
            }
        }
    }

    public void setVoxelResliceAxes(VoxelResliceAxes voxelResliceAxes) {
        setVoxelResliceAxes(voxelResliceAxes, false);
    }

    /**
     * Returns null once cleanMemory has released the filter.
     */
    @Override
    public VoxelResliceAxes getVoxelResliceAxes() {
        return (filter != null ? filter.getVoxelResliceAxes() : null);
    }

    public MprMipParams getMipParams() {
        return filter.getParam().getMipParams();
    }

    /**
     * Index 0 maps to the primary filter. Any other index maps to the fusion filter, which may be
     * null; this includes -1 when the current image is not in the list.
     */
    public MprImageWindowSliceFilter getCurrentFilter() {
        DisplayedImage currentDisplayedImage = getCurrentDisplayedImage();
        int idx = getDisplayedImages().indexOf(currentDisplayedImage);
        MprImageWindowSliceFilter currentFilter;
        if (idx != 0) {
            currentFilter = fusionFilter;
        } else {
            currentFilter = filter;
        }
        return currentFilter;
    }

    /**
     * Slice space to voxel space through the primary filter. The overloads below chain to it:
     * screen, then image pixel, then 2D slice space, then 3D voxel.
     */
    public VoxelPosition3D computeVoxelPosition(SpacePosition3D position3D) {
        return filter.computeVoxelPosition(position3D);
    }

    public VoxelPosition3D computeVoxelPosition(SpacePosition2D position2D) {
        return computeVoxelPosition(new SpacePosition3D(position2D));
    }


    public VoxelPosition3D computeVoxelPosition(ScreenPosition2D position2D) {
        SpacePosition2D spacePosition = computeSpacePosition(position2D);
        return computeVoxelPosition(spacePosition);
    }

    public SpacePosition2D computeSpacePosition(ScreenPosition2D position2D) {
        ImagePoint pixelImagePosition = computeImagePoint(new ScreenPoint(position2D.getX(), position2D.getY()));
        return filter.computeVoxelPosition(pixelImagePosition);
    }

    /**
     * Returns null when the filter cannot place the point in the image. The line and voxel
     * variants below pass that null on.
     */
    public ScreenPosition2D computeScreenPosition(SpacePosition2D position2D) {
        ImagePoint pixelImagePosition = filter.computePixelDataPosition(position2D);
        if (pixelImagePosition == null) {
            return null;
        }
        ScreenPoint computeScreenPoint = computeScreenPoint(pixelImagePosition);
        return new ScreenPosition2D(computeScreenPoint);
    }

    @Override
    public ImagePoint computeImagePosition(SpacePosition3D position3D) {
        return computeImagePosition(new SpacePosition2D(position3D));
    }

    public ImagePoint computeImagePosition(SpacePosition2D position2D) {
        return filter.computePixelDataPosition(position2D);
    }

    /**
     * Returns null for an invalid line, a line without two points, or a line with either end off
     * the image.
     */
    public Line2D<ScreenPosition2D> computeScreenLine(Line2D<SpacePosition2D> line) {
        if (!line.isValid()) {
            return null;
        }
        List<SpacePosition2D> twoPoints = line.getTwoPoints();
        if (twoPoints == null) {
            return null;
        }
        ScreenPosition2D firstPoint = computeScreenPosition(twoPoints.get(0));
        ScreenPosition2D secondPoint = computeScreenPosition(twoPoints.get(1));
        if (firstPoint == null || secondPoint == null) {
            return null;
        }
        return new Line2D<ScreenPosition2D>(firstPoint, secondPoint);
    }

    /**
     * Converts both screen end points to slice space. Unlike the method above, it also accepts a
     * null line.
     */
    public Line2D<SpacePosition2D> computeSpaceLine(Line2D<ScreenPosition2D> line) {
        if (line == null || !line.isValid()) {
            return null;
        }
        List<ScreenPosition2D> twoPoints = line.getTwoPoints();
        if (twoPoints == null) {
            return null;
        }
        return new Line2D<SpacePosition2D>(computeSpacePosition(twoPoints.get(0)), computeSpacePosition(twoPoints.get(1)));
    }

    public ScreenPosition2D computeScreenPosition(SpacePosition3D position3D) {
        return computeScreenPosition(new SpacePosition2D(position3D));
    }

    @Override
    public ScreenPoint computeScreenPoint(SpacePosition3D position3d) {
        ScreenPosition2D screenPosition = computeScreenPosition(position3d);
        return new ScreenPoint(screenPosition.getX(), screenPosition.getY());
    }

    public ScreenPosition2D computeScreenPosition(VoxelPosition3D voxelPosition) {
        return computeScreenPosition(computeSpacePosition3D(voxelPosition));
    }

    /**
     * Voxel to slice space, where Z is the distance from the slice plane. Both drawing and the
     * refresh decision in setVoxelResliceAxes use it.
     */
    public SpacePosition3D computeSpacePosition3D(VoxelPosition3D voxelPosition3D) {
        return filter.computeSpacePosition3D(voxelPosition3D);
    }

    @Override
    protected void onMouseDragged(MouseEvent e) {
        super.onMouseDragged(e);
        isActive = true;
    }

    /**
     * The flag is cleared before delegating, so any repaint triggered by the release already
     * applies the overview gate.
     */
    @Override
    protected void onMouseReleased(MouseEvent e) {
        isActive = false;
        super.onMouseReleased(e);
    }

    @Override
    protected void onMouseExited(MouseEvent e) {
        super.onMouseExited(e);
        isActive = false;
    }

    public VoxelPosition3D getFocusPoint() {
        return focusPointManager.getFocusPoint();
    }

    /**
     * Adjusting focus moves are skipped unless fine rendering is on or this slice is the
     * navigation panel. Other slices then follow only when the move ends.
     */
    private IEventListener focusManagerListener = new IEventListener() {

        @Override
        public void eventReceived(Event event) {
            if (event instanceof FocusPointEvent) {
                FocusPointEvent evt = (FocusPointEvent) event;
                VoxelPosition3D focusPoint = evt.getFocusPoint();
                if (evt.isAdjusting() && !getMprImageWindow().getMprImageWindowParam().isFineRendering()
                  && !getFilter().getParam().isNavigationPanel()) {
                    return;
                }
                setFocusPoint(focusPoint, evt.isAdjusting());
            }
        }
    };

    public MprImageWindowSliceFilter getFilter() {
        return filter;
    }

    public MprImageWindowSliceFilter getFusionFilter() {
        return fusionFilter;
    }

    /**
     * The first displayed study maps to the primary filter and the second to the fusion filter. A
     * third or unknown study returns null.
     */
    public MprImageWindowSliceFilter getFilterForStudy(dicomStudy ds) {
        DisplayedStudyList dsl = getMprImageWindow().getDisplayedStudies();
        for (int i = 0; i < dsl.size(); i++) {
            if (dsl.get(i).getDicomStudy().equals(ds)) {
                switch (i) {
                    case 0:
                        return getFilter();
                    case 1:
                        return getFusionFilter();
                }
            }
        }
        return null;
    }

    /**
     * Re-sends the current focus point as non-adjusting, so every listening slice updates,
     * including the ones that skip adjusting events.
     */
    @Override
    public void setNavigating(boolean navigating) {
        getFilter().setNavigationMode(navigating);
        if (!"Reconstruction".equals(getMprId())) {
            focusPointManager.setFocusPoint(focusPointManager.getFocusPoint(), false);
        }
    }

    /**
     * Records the focus point's depth along the reslice Z axis, measured with the origin at voxel
     * 0, as the starting image number for relative drags in navigate. The int cast truncates, so
     * depth 37.8 gives 37.
     */
    @Override
    public void onNavigationStarted() {
        getImageSliceViewer().setSynchroOutOfRange(false);
        getFilter().setNavigationMode(true);
        VoxelResliceAxes resliceAxes = new VoxelResliceAxes(getFilter().getParam().getVoxelResliceAxes());
        resliceAxes.setOrigin(new VoxelPosition3D(0, 0, 0));
        SpacePosition3D point = resliceAxes.computeSpacePosition3D(focusPointManager.getFocusPoint());
        originalNavImageNumber = (int) point.getZ();
    }

    @Override
    public void onNavigationStopped() {
        getFilter().setNavigationMode(false);
        getMprImageWindow().setAndAjustFocusPoint(getFocusPoint(), false);
    }

    /**
     * Moves the focus point along the navigation direction, and only on the navigation panel.
     * Quality or absolute mode steps by whole volume pixels. Otherwise the drag distance is scaled
     * to a depth over the volume's extent along Z. The result goes through the window, which
     * adjusts and propagates it.
     */
    public void navigate(int diffInPixel, boolean absolute, boolean quality, boolean isAdjusting) {
        if (!getFilter().getParam().isNavigationPanel()) {
            return;
        }
        VoxelPosition3D newOrigin;
        // In relative quality mode only the drag direction counts: a positive delta steps -1, a
        // negative delta steps +1 and no movement steps 0. Absolute mode uses diffInPixel as the
        // step count.
        if (quality || absolute) {
            int offset;
            if (!absolute) {
                int currentPosY = diffInPixel + (originalNavPosition == null ? 0 : originalNavPosition.y);
                int delta = currentPosY - (lastDragPosition == null ? 0 : lastDragPosition.y);
                if (delta > 0) {
                    offset = -1;
                } else if (delta < 0) {
                    offset = 1;
                } else {
                    offset = 0;
                }
            } else {
                offset = diffInPixel;
            }


            VoxelResliceAxes resliceAxes = getFilter().getParam().getVoxelResliceAxes();
            VoxelPosition3D directionVector = getNavigationDirection();
            VoxelPosition3D origin = resliceAxes.getOrigin();
            PixelPosition3D originPixelPosition = getFilter().getVoxelData().computePixelPosition(origin);
            // Starts from a vector of maximal length, so that the first plane hit replaces it.
            PixelPosition3D pixelIncrement = new PixelPosition3D(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
            PixelPosition3D pixelDirectionVector = getFilter().getVoxelData().computePixelPosition(origin.plus(directionVector)).minus(originPixelPosition);

            Line3D<PixelPosition3D> line = new Line3D<PixelPosition3D>(
              new PixelPosition3D(0, 0, 0),
              pixelDirectionVector
            );

            // Intersecting the direction line through the pixel origin with the planes x=1, y=1
            // and z=1 gives the shortest step along the direction that reaches the next pixel on
            // some axis. Example: direction (0,0,2) meets only z=1, at (0,0,1), a one-pixel step.
            Collection<Plane<PixelPosition3D>> planes = new ArrayList<Plane<PixelPosition3D>>();
            planes.add(new Plane<PixelPosition3D>(new PixelPosition3D(1, 0, 0), new PixelPosition3D(1, 0, 0)));
            planes.add(new Plane<PixelPosition3D>(new PixelPosition3D(0, 1, 0), new PixelPosition3D(0, 1, 0)));
            planes.add(new Plane<PixelPosition3D>(new PixelPosition3D(0, 0, 1), new PixelPosition3D(0, 0, 1)));
            for (Plane<PixelPosition3D> plane : planes) {
                PixelPosition3D intersection = plane.computeIntersectionWithLine(line);
                if (intersection != null && intersection.getLength() < pixelIncrement.getLength()) {
                    pixelIncrement = intersection;
                }
            }

            // If the chosen intersection points backwards along the direction, the step sign is
            // flipped, so a positive offset always advances.
            if (pixelDirectionVector.innerProduct(pixelIncrement) < 0) {
                offset *= -1;
            }
            PixelPosition3D newOriginPixelPosition = originPixelPosition.plus(pixelIncrement.multiply(offset));

            newOrigin = getFilter().getVoxelData().computeVoxelPosition(newOriginPixelPosition);
        } else {

            // Relative drag: the slice height minus 20 pixels, scaled by mouseSensibility percent,
            // spans the volume's length along Z. Example: height 520, sensibility 50 and extent
            // 250 give a denominator of 500*50/100=250, so a drag of -10 pixels shifts the focus
            // by 10 images.
            VoxelData voxelDataSource = getMprImageWindow().getCurrentVoxelData();
            VoxelPosition3D upperBounds = voxelDataSource.getBounds();
            VoxelPosition3D lowerBounds = new VoxelPosition3D(0, 0, 0);
            final Rectangle3D<VoxelPosition3D> rectBounds = new Rectangle3D<VoxelPosition3D>(lowerBounds, upperBounds);
            Line3D<VoxelPosition3D> zAxeLine = new Line3D<VoxelPosition3D>(getVoxelResliceAxes().getOrigin(), getVoxelResliceAxes().getOrigin().plus(getVoxelResliceAxes().getZAxe()));
            final Collection<VoxelPosition3D> intersectionPoints = rectBounds.computeIntersectionWithLine(zAxeLine);
            // The extent defaults to 1 unless the Z line crosses the volume box in exactly two
            // points.
            double max = 1;
            if (intersectionPoints.size() == 2) {
                Iterator<VoxelPosition3D> it = intersectionPoints.iterator();
                VoxelPosition3D firstIntersection = it.next();
                VoxelPosition3D secondIntersection = it.next();
                max = firstIntersection.computeDistanceTo(secondIntersection);
            }
            int numberOfImagesShift = (int) (-diffInPixel * max / ((getHeight() - 20) * mouseSensibility / 100));
            int initialZ = originalNavImageNumber;
            try {
                // An inverted image stack reverses the shift. A NullPointerException from the
                // orientation lookup leaves the shift as it is.
                if (getFilter().getVoxelData().getPatientOrientation().isImageStackInverted()) {
                    numberOfImagesShift = -numberOfImagesShift;
                }
            } catch (NullPointerException ex) {
            }
            int newZ = initialZ + numberOfImagesShift;
            // Depth is measured in a frame with its origin at voxel 0, as in onNavigationStarted.
            // Setting Z to newZ places the focus on image newZ and keeps its in-plane coordinates.
            VoxelResliceAxes resliceAxes = getVoxelResliceAxes().clone();
            resliceAxes.setOrigin(new VoxelPosition3D(0, 0, 0));
            VoxelPosition3D oldOrigin = focusPointManager.getFocusPoint();
            SpacePosition3D spaceFocusPoint = resliceAxes.computeSpacePosition3D(oldOrigin);
            spaceFocusPoint.setZ(newZ);
            newOrigin = resliceAxes.computeVoxelPosition(spaceFocusPoint);

            // Outside the volume, the point snaps to a Z-line intersection if one lies no farther
            // from it than the distance just moved; the nearest such intersection wins. Otherwise
            // the computed point is kept.
            if (!rectBounds.contains(newOrigin)) {
                double minDistance = newOrigin.computeDistanceTo(oldOrigin);
                for (VoxelPosition3D intersection : intersectionPoints) {
                    double distance = intersection.computeDistanceTo(newOrigin);
                    if (distance <= minDistance) {
                        minDistance = distance;
                        newOrigin = intersection;
                    }
                }
            }
            // In the native workspace layout the focus is projected onto the nearest acquired
            // image plane.
            if (getMprImageWindow().isNativeWorkspaceLayout()) {
                final Plane<VoxelPosition3D>  plane = getBestPlane(newOrigin);
                final VoxelPosition3D newFocusPoint = plane.computeProjection(newOrigin);
                newOrigin = newFocusPoint;
            }
        }
        MprImageWindow mprIW = getMprImageWindow();
        mprIW.setAndAjustFocusPoint(newOrigin, isAdjusting);
        // The reason lists the inputs. For example, 3 with quality and adjusting gives navigate
        // diffInPixel '3' quality adjusting.
        String reason = "navigate diffInPixel '" + diffInPixel + "' " + (absolute ? "absolute " : "") + (quality ? "quality " : "") + (isAdjusting ? "adjusting" : "");
        mprIW.onUserNavigated(reason);
    }

    /**
     * Builds one plane per displayed image of the current voxel data, with a voxel Z normal
     * through the image's patient position converted to voxel space. It returns the nearest plane
     * found before the distance grows, or null when there are no images.
     */
    public Plane<VoxelPosition3D> getBestPlane(VoxelPosition3D newOrigin) {
        Plane<VoxelPosition3D> result = null;
        // Assumes the displayed images are ordered along Z. The loop stops as soon as the distance
        // stops decreasing. minimumDistance stores the absolute distance, as used by the test.
        double minimumDistance = Double.MAX_VALUE;
        for (VoxelDataSourceDisplayedImage image : getMprImageWindow().getCurrentVoxelData().getDisplayedImages()) {
            final Plane<VoxelPosition3D> plane = new Plane<VoxelPosition3D>(new VoxelPosition3D(0, 0, 1),
              getMprImageWindow().getCurrentVoxelData().getPatientOrientation().computeVoxelPosition3D(new PatientPosition3D(
                image.getDicomHeader().getImagePositionSingleFrame()[0],
                image.getDicomHeader().getImagePositionSingleFrame()[1],
                image.getDicomHeader().getImagePositionSingleFrame()[2])));
            double distance = plane.computeDistanceToPoint(newOrigin);
            if (Math.abs(distance) < minimumDistance) {
                minimumDistance = Math.abs(distance);
                result = plane;
            } else {
                break;
            }
        }
        return result;
    }

    @Override
    public void fillTheText() {
        // Comments are recomputed before the base class lays out the text, so the overlay reflects
        // the current state.
        if (displayedTextList != null) {
            displayedTextList.recomputeComments();
        }
        super.fillTheText();
    }

    @Override
    public List<Action> getActions() {
        return getActorsList().getActions();
    }

    @Override
    public dicomImage getDicomImageForExport() {
        // Exports the images selected for rendering under the current source choice, not every
        // displayed image.
        List<DisplayedImage> displayedImages = getDisplayedImagesForRenderingInterface();
        return getDicomImageForExport(displayedImages);
    }

    @Override
    public void reshape(final int x, final int y, final int w, final int h) {
        super.reshape(x, y, w, h);
        // The renderer's zoom is updated after every reshape, in addition to setBounds.
        getRenderingInterface().updateZoom();
    }

    /**
     * The MPR submenu gathers actor and workspace entries and is added only when it is not empty.
     * The filmer action goes straight into the main menu.
     */
    @Override
    public void buildSystemPopupMenu(JPopupMenu menu, MouseEvent me) {
        super.buildSystemPopupMenu(menu, me);
        JMenu mprMenu = new JMenu(Language.translate("MPR"));
        getActorsList().buildPopupMenu(mprMenu, me);

        ActionList.addActionMenuItem(menu, new MprFilmerActionOnSlice(this));
        getMprImageWindow().getWorkspace().buildPopupMenu(mprMenu, this, me);


        if (mprMenu.getMenuComponentCount() > 0) {
            menu.add(mprMenu);
        }
    }

    @Override
    public String getMprId() {
        return mprId;
    }

    /**
     * The listeners are removed before the base cleanup and before the filters are released.
     * Afterwards filter and fusionFilter are null, and getVoxelResliceAxes returns null.
     */
    @Override
    public void cleanMemory() {
        if (getMprImageWindow() != null && getMprImageWindow().getCurrentVoxelData() != null
          && getMprImageWindow().getCurrentVoxelData().getPatientOrientation() != null) {
            getMprImageWindow().getCurrentVoxelData().getPatientOrientation().getEventProducer().removeEventListener(refreshEventListener);
        }
        super.cleanMemory();
        focusPointManager.removeEventListener(focusManagerListener);
        if (filter != null) {
            filter.cleanMemory();
        }
        filter = null;
        
        if(fusionFilter != null) {
            fusionFilter.cleanMemory();
        }
        fusionFilter = null;
    }

    @Override
    public boolean isNavigating() {
        return getFilter().isNavigating();
    }

    @Override
    public void selectImage() {
        super.selectImage();
        // Each call flips the current image's selection and repaints.
        getDicomImage().setSelected(!getDicomImage().isSelected());
        repaint();
    }

    @Override
    public ObjectReferences getObjectReferences() {
        // Returns an empty reference set once the filter or its parameters are gone.
        if (filter == null || filter.getParam() == null) {
            return new ObjectReferences();
        }
        return new ObjectReferences(getCurrentlyDisplayedDicomImage());
    }

    @Override
    public MprBookmarkHistory getBookmarkHistory() {
        return getMprImageWindow().getBookmarkHistory();
    }

    /**
     * Does nothing when the X and Y axes already match approximately. Otherwise each patient-space
     * axis becomes a voxel direction by mapping origin plus axis and subtracting the mapped
     * origin. Z is X cross Y, normalised, and the focus point becomes the origin.
     */
    public void setPatientAxes(PatientAxes axes) {
        if (getPatientAxes().getXAxe().equalsApprox(axes.getXAxe()) && getPatientAxes().getYAxe().equalsApprox(axes.getYAxe())) {
            return;
        }
        PatientOrientation patientOrientation = getMprImageWindow().getCurrentVoxelData().getPatientOrientation();
        VoxelPosition3D origin = patientOrientation.computeVoxelPosition3D(axes.getOrigin());
        VoxelPosition3D xAxe = patientOrientation.computeVoxelPosition3D(axes.getXAxe().plus(axes.getOrigin())).minus(origin).getNormalized();
        VoxelPosition3D yAxe = patientOrientation.computeVoxelPosition3D(axes.getYAxe().plus(axes.getOrigin())).minus(origin).getNormalized();
        VoxelResliceAxes voxelResliceAxes = new VoxelResliceAxes();
        voxelResliceAxes.setOrigin(getFocusPoint());
        voxelResliceAxes.setXAxe(xAxe);
        voxelResliceAxes.setYAxe(yAxe);
        voxelResliceAxes.setZAxe(xAxe.crossProduct(yAxe).getNormalized());
        setVoxelResliceAxes(voxelResliceAxes);
    }

    public PatientAxes getPatientAxes() {
        return dicomImageProducer.getPatientAxes();
    }

    /**
     * FUSION keeps the images without a position plus those at the first image's position. CT
     * keeps only the first image. PT keeps only the second, or the whole list when there are fewer
     * than two. Any exception, for example from an empty list, falls back to the full list.
     */
    @Override
    public List<DisplayedImage> getDisplayedImagesForRenderingInterface() {
        List<DisplayedImage> displayedImages = super.getDisplayedImages();
        try {
            switch (fusionVoxelDataSourceToUse) {
                case FUSION:
                    float[] slicePosArray = displayedImages.get(0).getDicomImage().getImagePosition();
                    ArrayList<DisplayedImage> list1 = new ArrayList<DisplayedImage>();
                    for (DisplayedImage displayedImage : displayedImages) {
                        if (displayedImage.getImagePosition() != null) {
                            if (displayedImage.isSamePosition(slicePosArray)) {
                                list1.add(displayedImage);
                            }
                        } else {
                            list1.add(displayedImage);
                        }
                    }
                    return list1;
                case CT:
                    list1 = new ArrayList<DisplayedImage>();
                    list1.add(displayedImages.get(0));
                    return list1;
                case PT:
                    if (displayedImages.size() < 2) {
                        return displayedImages;
                    }
                    list1 = new ArrayList<DisplayedImage>();
                    list1.add(displayedImages.get(1));
                    return list1;
                default:
                    return displayedImages;
            }
        } catch (Exception ex) {
            return displayedImages;
        }
    }

    @Override
    public DisplayedImage getCurrentDisplayedImage() {
        // With a single rendered image, that image is current whatever the base class's selection.
        List<DisplayedImage> displayedImagesForRenderingInterface = getDisplayedImagesForRenderingInterface();
        if (displayedImagesForRenderingInterface.size() == 1) {
            return displayedImagesForRenderingInterface.get(0);
        }
        return super.getCurrentDisplayedImage();
    }

    /**
     * Image point to screen, then to voxel, then to the pixel index of the primary volume.
     */
    @Override
    public PixelPosition3D computePixelPosition3D(ImagePoint imagePoint) {
        ScreenPoint screenPoint = computeScreenPoint(imagePoint);
        ScreenPosition2D screenPosition2D = new ScreenPosition2D(screenPoint.getX(), screenPoint.getY());
        VoxelPosition3D voxelPosition = computeVoxelPosition(screenPosition2D);
        return getFilter().getVoxelData().computePixelPosition(voxelPosition);
    }

    @Override
    public ImagePoint computeImagePoint(PixelPosition3D pixelPosition3D) {
        VoxelPosition3D voxelPosition3D = getFilter().getVoxelData().computeVoxelPosition(pixelPosition3D);
        SpacePosition3D spacePosition3d = computeSpacePosition3D(voxelPosition3D);

        // Returns null unless the voxel lies within a third of the transformed Z pixel size from
        // the plane. With size 3, depth 0.9 passes and 1.2 does not.
        if (Math.abs(spacePosition3d.getZ()) <= Math.abs(getFilter().getTransformedPixelSize().getZ()/3)) {
            ScreenPosition2D screenPosition2D = computeScreenPosition(voxelPosition3D);
            return computeImagePoint(new ScreenPoint(screenPosition2D.getX(), screenPosition2D.getY()));
        }
        return null;
    }

    /**
     * Patient positions pass through unchanged. Image points are taken at depth 0 in the patient
     * axes. Any other point type gives null.
     */
    public PatientPosition3D computePatientPosition3D(Point3D point) {
        if (point instanceof PatientPosition3D) {
            return (PatientPosition3D) point;
        }
        if (point instanceof ImagePoint) {
            return getPatientAxes().computePatientPosition(new VoxelPosition3D(point.getX(), point.getY(), 0));
        }
        return null;
    }

    @Override
    public void paint(Graphics g) {
        // Colour 0 of the colour table is used, or the last colour when inverted. The second
        // image's table is chosen when the source is PT and a fusion image exists.
        if (useClutColorAsBackground) {
            int imageToUse = 0;
            if (fusionVoxelDataSourceToUse == FusionVoxelDataSourceToUse.PT && getDisplayedImages().size() > 1) {
                imageToUse = 1;
            }
            DisplayedImageParam parameters = getDisplayedImages().get(imageToUse).getParameters();
            String clutName = parameters.getClutName();
            Clut clut = (Clut) ClutManager.getInstance().getPreset(clutName);
            if (clut != null) {
                if (parameters.isColorInverted()) {
                    setBackgroundColor(clut.getColor(clut.getNumberOfColor() - 1));
                } else {
                    setBackgroundColor(clut.getColor(0));
                }
            }
        }
        super.paint(g);
    }

    /**
     * Finds how many image pixels cover one volume pixel along X and along Y, by stepping until
     * the volume position has moved at least 0.99. It then fills a rectangle of that size plus one
     * screen pixel. Both loops stop at half the image width, and a spacing stays 1 when no step
     * reaches 0.99.
     */
    @Override
    public void paintPixel(Graphics g, ImagePoint imagePoint) {
        // we need to know the size of the active area
        int xSpacing = 1;
        int ySpacing = 1;

        PixelPosition3D initialPoint = computePixelPosition3D(new ImagePoint(0,0));
        for (int x = 0; x < getDicomImage().getWidth() / 2; x++) {
            PixelPosition3D pos3D = computePixelPosition3D(new ImagePoint(x, 0));
            if (pos3D.computeDistanceTo(initialPoint) >= 0.99) {
                xSpacing = Math.round(x);
                break;
            }
        }
        for (int y = 0; y < getDicomImage().getWidth() / 2; y++) {
            PixelPosition3D pos3D = computePixelPosition3D(new ImagePoint(0, y));
            if (pos3D.computeDistanceTo(initialPoint) >= 0.99) {
                ySpacing = Math.round(y);
                break;
            }
        }

        ScreenPoint screenPoint = computeScreenPoint(imagePoint);
        Rect2D<ScreenPoint> pixelSize = computeDisplayRectangle(new Rect2D<ImagePoint>(new ImagePoint(0, 0), new ImagePoint(xSpacing, ySpacing)));
        g.fillRect((int) screenPoint.getX(), (int) screenPoint.getY(), (int)pixelSize.getWidth()+1, (int)pixelSize.getHeight()+1);
    }

    /**
     * Decides which overlays of the displayed image belong on this slice, based on their object
     * references.
     */
    public class MprImageWindowSliceObjectsProvider extends AbstractImageSliceObjectsProvider {

        public MprImageWindowSliceObjectsProvider() {
            super();
        }

        /**
         * Keeps only the visible overlays whose references match the given slice. Overlays without
         * references are left out.
         */
        @Override
        public List<ObjectOverlay> getObjectsToPaint(ImageSlice is) {
            List<ObjectOverlay> visibleObjects = getCurrentlyDisplayedDicomImage().getImageLayers().getVisibleObjects();
            List<ObjectOverlay> visibleObjectsOnThisSlice = new ArrayList<ObjectOverlay>();
            for (ObjectOverlay objectOverlay : visibleObjects) {
                ObjectReferences objectReferences = objectOverlay.getObjectOverlayParams().getObjectReferences();
                if (objectReferences != null && objectReferences.areReferencesOK(is)) {
                    visibleObjectsOnThisSlice.add(objectOverlay);
                }
            }
            return visibleObjectsOnThisSlice;
        }

        @Override
        public boolean isObjectPainted(ObjectOverlay objectOverlay) {
            ObjectReferences objectReferences = objectOverlay.getObjectOverlayParams().getObjectReferences();
            if (objectReferences.areReferencesOK(MprImageWindowSlice.this)) {
                return true;
            }
            return false;
        }
    }

    @Override
    public MprImageWindowSliceParam getSliceParam() {
        return (MprImageWindowSliceParam) super.getSliceParam();
    }

    public FusionVoxelDataSourceToUse getFusionVoxelDataSourceToUse() {
        return fusionVoxelDataSourceToUse;
    }

    public void setFusionVoxelDataSourceToUse(FusionVoxelDataSourceToUse fusionVoxelDataSourceToUse) {
        this.fusionVoxelDataSourceToUse = fusionVoxelDataSourceToUse;
    }

    @Override
    public dicomImage getFillerDicomImage() {
        dicomImage fillerDicomImage = super.getFillerDicomImage();
        // The filler image shown while waiting carries a translated loading remark.
        fillerDicomImage.setRemark(Language.translate("Loading") + " ...");
        return fillerDicomImage;
    }

    @Override
    protected void paintText(Graphics g, int offx, int offy, Color c, boolean lateralityOnly) {
        dicomImage currentlyDisplayedDicomImage = getCurrentlyDisplayedDicomImage();
        // Text is hidden at display level 0, when there is no current image, or when that image is
        // in state 2.
        if (getMprImageWindow().getImageWindowParam().getDisplayTextLevel() == 0
          || currentlyDisplayedDicomImage == null || currentlyDisplayedDicomImage.getState() == 2) {
            return;
        }
        super.paintText(g, offx, offy, c, lateralityOnly);
    }

    @Override
    public void bookmarkCurrentPosition() {
        super.bookmarkCurrentPosition();
        // Also records a clone of the current axes in the window's bookmark history.
        getBookmarkHistory().doObjectRecord(getVoxelResliceAxes().clone());
    }


    @Override
    public boolean isDetailedTextDisplayed() {
        // Detailed text requires both the base setting and this slice being the navigation panel.
        return super.isDetailedTextDisplayed() && getParam().getFilterParam().isNavigationPanel();
    }

    public void setZoomNavigationAdjuster(MprZoomNavigationAdjuster zoomNavigationAdjuster) {
        this.zoomNavigationAdjuster = zoomNavigationAdjuster;
    }

    /**
     * Ignored for the Reconstruction slice. Otherwise the focus listener is moved from the old
     * manager to the new one.
     */
    public void setFocusPointManager(MprFocusPointManager focusPointManager) {
        if (!"Reconstruction".equals(getMprId())) {
            if (this.focusPointManager != null) {
                this.focusPointManager.removeEventListener(focusManagerListener);
            }
            this.focusPointManager = focusPointManager;
            focusPointManager.addEventListener(focusManagerListener);
        }
    }

    public MprFocusPointManager getFocusPointManager() {
        return focusPointManager;
    }

    /**
     * Calls after both slots are filled are ignored.
     */
    public void setNextConstrainPlan(MprImageWindowSlice constrainPlane) {
        if (constrainPlane1 == null) {
            constrainPlane1 = constrainPlane;
        } else if (constrainPlane2 == null) {
            constrainPlane2 = constrainPlane;
        }
    }

    /**
     * Example: constrain planes with Z axes (1,0,0) and (0,1,0) give (0,0,1). It is flipped to
     * (0,0,-1) when this slice's Z axis points the other way, so navigation keeps this slice's
     * sense of direction.
     */
    public VoxelPosition3D getNavigationDirection() {
        VoxelPosition3D directionVector;
        if (constrainPlane1 == null || constrainPlane2 == null) {
            VoxelResliceAxes resliceAxes = getFilter().getParam().getVoxelResliceAxes();
            directionVector = resliceAxes.getZAxe();
        } else {
            directionVector = constrainPlane1.getVoxelResliceAxes().getZAxe().crossProduct(constrainPlane2.getVoxelResliceAxes().getZAxe());
            directionVector = directionVector.getNormalized();
            if (directionVector.innerProduct(getVoxelResliceAxes().getZAxe()) < 0) {
                directionVector = directionVector.multiply(-1.d);
            }
        }
        return directionVector;
    }

    /**
     * Maps the single rendered image back to the displayed study at the same index. It falls back
     * to the base study when several images are rendered or when that index has no study.
     */
    public DisplayedStudy getDisplayedStudyForRenderingInterface() {
        DisplayedStudy displayedStudy = null;
        List<DisplayedImage> displayedImagesForRenderingInterface = getDisplayedImagesForRenderingInterface();
        if (displayedImagesForRenderingInterface.size() == 1) {
            DisplayedImage displayedImage = displayedImagesForRenderingInterface.get(0);
            int idx = getDisplayedImages().indexOf(displayedImage);
            if (idx >= 0 && idx < getMprImageWindow().getDisplayedStudies().size()) {
                displayedStudy = getMprImageWindow().getDisplayedStudies().get(idx);
            }
        }
        if (displayedStudy == null) {
            displayedStudy = getMprImageWindow().getBaseDisplayedStudy();
        }
        return displayedStudy;
    }

    @Override
    public boolean isSUVActivated() {
        return displaySUVSphere && getMprImageWindow().isSUVActivated();
    }

    @Override
    public boolean isSUVSphereDisplayed() {
        return displaySUVSphere && getMprImageWindow().isSUVActivated() && getMprImageWindow().isSUVSphereDisplayed();
    }

    public void setSUVSphereDisplayed(boolean isDisplayed) {
        this.displaySUVSphere = isDisplayed;
    }

    @Override
    public boolean isOverviewSlice() {
        return getFilter().getParam().isOverviewPanel();
    }

    @Override
    public String toString() {
        return String.format("MprImageWindowSlice [%12s]", mprId);
    }

    @Override
    protected void onMouseClicked(MouseEvent e) {
        super.onMouseClicked(e);
        // An unconsumed left double-click, with a tool that allows it, toggles the whole window's
        // maximized state in the Axial, Coronal, Native and Sagittal workspaces, using XOR with
        // MAXIMIZED_BOTH. In other workspaces it toggles maximizing this slice. The event is
        // consumed so it is handled only once.
        if (!e.isConsumed() && e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && getCurrentTool().allowDoubleClick()) {
            String id = getMprImageWindow().getWorkspacesManager().getCurrentWorkspace().getId();
            if ("Axial".equals(id) || "Coronal".equals(id) || "Native".equals(id) || "Sagittal".equals(id)) {
                getMprImageWindow().setExtendedState(getMprImageWindow().getExtendedState() ^ Frame.MAXIMIZED_BOTH);
            } else {
                getMprImageWindow().toggleMaximizeSlice(MprImageWindowSlice.this, true);
            }
            e.consume();
        }
    }

    public void setUseClutColorAsBackground(boolean useClutColorAsBackground) {
        this.useClutColorAsBackground = useClutColorAsBackground;
    }

    public void setDefaultOrientation(MprConstants.MprViewOrientation defaultOrientation) {
        this.defaultOrientation = defaultOrientation;
    }

    public MprConstants.MprViewOrientation getDefaultOrientation() {
        return defaultOrientation;
    }

    /**
     * When a stored layout matches this study, workspace and slice, it is recorded for the slice
     * and applied with propagation switched off, so the change is not propagated. Otherwise the
     * study's own window parameters are recorded.
     */
    public void updateWithBestDisplay(dicomStudy ds) {
        ImageWindowParam iwp = DisplayLayoutManager.getInstance().findAndApplyMprSliceDisplay(ds, getMprImageWindow().getWorkspaceId(), getMprId());
        if (iwp != null) {
            getMprImageWindow().addSpecificParamsForSlice(getMprId(), ds, iwp);
            DisplayedParamApplicationPropagationHub.setPropagationActive(false);
            applySpecificParameterOnSlice(ds, iwp);
            DisplayedParamApplicationPropagationHub.setPropagationActive(true);
        } else {
            getMprImageWindow().addSpecificParamsForSlice(getMprId(), ds, ((MprImageWindow) getImageSliceViewer()).getDisplayedStudy(ds).getImageWindowParam());
        }
    }

    /**
     * Contrast from the preset is applied only for a positive width. MIP settings are applied only
     * when a MIP method is set, and only to the filter that belongs to the study.
     */
    public void applySpecificParameterOnSlice(dicomStudy ds, ImageWindowParam iwp) {
        DisplayedImage dispImage = getDisplayedImage(ds);
        if (dispImage == null) {
            return;
        }
        dicomImage dicomImage = dispImage.getDicomImage();
        if (dicomImage != null && dicomImage.getDicomStudy() != null) {
            dicomImage.updateFromImageWindowParam(iwp);

            DisplayedImageParam dip = dispImage.getParameters();
            dip.setClutName(iwp.getClutName());
            dip.setColorInverted(iwp.isColorInverted());
            dip.setFilteringKernelName(iwp.getFilteringKernelName());
            dip.setRegistrationAlgorithm(iwp.getRegistrationAlgorithm());

            // contrast and brightness are taken from the preset's center and width
            CBPreset.CBCenterWidth cb = iwp.getCBPreset().getCenterWidth(dicomImage);
            if (cb != null && cb.getCbWidth() > 0) {
                dip.setContrasteAndLuminance(new ContrasteAndLuminance(dicomImage.centerToContrast(cb.getCbCenter()), dicomImage.widthToBrightness(cb.getCbWidth())));
            }
            SUVContrastParameters suvContract = iwp.getSUVContrast();
            if (suvContract != null) {
                suvContract.applySUVContrast(getMprImageWindow(), dicomImage);
            }

            if (iwp.getMprMipMethod() != MipMethod.MIP_NONE) {
                MprImageWindowSliceFilter sliceFilter = getFilterForStudy(ds);
                if (sliceFilter != null) {
                    MprMipParams mipParams = sliceFilter.getParam().getMipParams();
                    mipParams.setMipMethod(iwp.getMprMipMethod());
                    mipParams.setMipSize(iwp.getMprMipSize());
                    mipParams.setWholeBody(iwp.isMprMipWholeBody());
                    // The background-computation flag can be null; null leaves the current setting
                    // unchanged.
                    if (iwp.isMprMipBackgroundComputation() != null) {
                        mipParams.setBackgroundComputation(iwp.isMprMipBackgroundComputation());
                    }
                }
            }
        }
    }

    @Override
    public boolean isPixelSpacingErrorDetected() {
        return filter.isPixelSpacingErrorDetected();
    }

    @Override
    public String getPixelSpacingErrorMessage() {
        return filter.getPixelSpacingErrorMessage();
    }

    public MprDicomImageProducer getDicomImageProducer() {
        return dicomImageProducer;
    }

    @Override
    public VoxelResliceAxes buildResliceAxes(double[] data) {
        return MprImageWindowSliceParam.buildResliceAxesKeepingOrigin(getMprImageWindow(), data);
    }

    /**
     * A generic workspace panel used for export sends navigation to the current export's reference
     * panel, or returns null when no export is running. Every other case navigates this slice.
     */
    @Override
    public ImageSlice getImageSliceForNavigation() {
        MprImageWindow mprImageWindow = (MprImageWindow) getImageSliceViewer();
        MprWorkspace workspace = mprImageWindow.getWorkspace();
        if(workspace instanceof MprWorkspaceGeneric) {
            MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam layoutSliceParam = ((MprWorkspaceGeneric) workspace).getWorkspacePanelLayoutParams(this);
            if(layoutSliceParam != null && layoutSliceParam.isUsedForExport()) {
                MprExport currentExport = mprImageWindow.getExportManager().getCurrentExport();
                if(currentExport == null) {
                    // can't determine workspace for navigation
                    return null;
                } else {
                    return currentExport.getRefPanel();
                }
            } else {
                return this;
            }
        }  else {
            return this;
        }

    }

    public boolean isDuringExportImage() {
        return duringExportImage;

    }

    @Override
    public void hideComponentBeforeExport() {
        duringExportImage = true;
    }

    @Override
    public void showComponentAfterExport() {
        duringExportImage = false;
    }

    /**
     * Takes one image of the current filter's volume and uses its thickness, then its slice
     * spacing, then 1.0.
     */
    @Override
    public Float getMinThickness() {
        dicomImage dicomImage = null;
        float thickness = 1.0f;
        MprImageWindowSliceFilter filter = getCurrentFilter();
        if(filter != null) {
            VoxelData voxelData = filter.getVoxelData();
            if(voxelData != null) {
                dicomImage = voxelData.getOneDisplayedImage();
            }
        }
        if(dicomImage != null) {
            Float foundMinThickness = dicomImage.getThickness();
            if(foundMinThickness != null) {
                thickness = foundMinThickness;
            } else {
                Float sliceSpacing = dicomImage.getSliceSpacing();
                if(sliceSpacing != null) {
                    thickness = sliceSpacing;
                }
            }
        }
        return thickness;
    }

}
