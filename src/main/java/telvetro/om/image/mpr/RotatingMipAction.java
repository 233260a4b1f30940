/*
 * Precomputes a turntable of maximum-intensity projections by repeatedly rotating the MIP panel's
 * reslice axes about the z axis, then opens the images as a separate 2D study in a floating
 * viewer. The action starts a background PrecomputeThread that calls initializeRotation, calls
 * nextImage once per angle step until 360 degrees are covered, pads every image to a common width,
 * and finally calls terminateRotation to restore the panel. When 180 is a multiple of the step,
 * the second half-turn is built by mirroring first-half images instead of re-rendering. After one
 * successful run, later invocations only reopen or raise the viewer.
 */
package telvetro.om.image.mpr;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.List;

import lorratec.generic.thisLorratecApplication;
import lorratec.net.ViewerURL;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.om.image.ContrasteAndLuminance;
import lorratec.om.image.DisplayLayoutManager;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.DisplayedImageParam;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.MipMethod;
import lorratec.om.image.PixelRaster;
import lorratec.om.image.colorInfo;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.display.DisplayLayout;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.DefaultProgressModel;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.System_Out_Display;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.workspaces.generic.IWorkspaceWithRotatingPanel;

/**
 * Only one viewer is tracked; while it is visible isActionEnabled reports false, and the window
 * listener re-evaluates that state once the viewer closes.
 */
public class RotatingMipAction extends MprImageWindowActions.MprImageWindowAction {

   private static final String MIP_ROTATION_ANGLE_PROPERTY                                          = "MipRotationAngle";
   
   /**
    * The trailing space separates this prefix from the dm and study names it is prepended to.
    */
   private static final String ROTATING_MIP                                                         = "ROTATING_MIP ";   
   private static final String DEFAULT_NAME                                                         = "Rotating MIP";

   public static final String ACTION_ID = "RotatingMip";


   private static final long serialVersionUID = 1L;


   final static float DEFAULT_ROTATION_ANGLE = 10.f;
   /**
    * Step between two consecutive projections, in degrees; init overwrites it with the
    * MipRotationAngle application property, defaulting to 10.
    */
   float rotationAngle = DEFAULT_ROTATION_ANGLE;
   /**
    * Set only after a precomputation run finishes without being canceled; it is never reset here,
    * so later starts reuse the same images.
    */
   boolean isPrecomputed = false;
   private boolean isRotationInitialized = false;;
   /**
    * Angle of the next image to produce; nextImage adds rotationAngle to it and the run stops once
    * it reaches 360.
    */
   private int currentPrecomputeAngle = 0;
   
   private PrecomputeThread precomputeThread;
   /**
    * Copy of the MIP filter parameters taken in initializeRotation, so terminateRotation can put
    * the panel back as it was.
    */
   MprImageWindowSliceFilterParam sliceParamBackup;
   
   Viewer viewer; // 2D cardiac slice view
   
   
   dicomStudy rotatingMipDicomStudy;
   /**
    * Display text level of the panel's viewer before rotation; the level is forced to 0 while
    * images are rendered and restored afterwards.
    */
   int displayTextLevelBackup;
   /**
    * Decided in initializeRotation; when true, images from 180 degrees on are mirrored copies of
    * earlier ones.
    */
   boolean optimizationEnabled = false;


   private class PrecomputeThread extends Thread {
      private boolean isStop = false;
      private ProgressModel aProgressModel;
      private int millis;

      public PrecomputeThread() {
         super("RotatingMipActionPrecomputation");
      }
      
      public void setStop(boolean stop) {
         isStop = stop;
      }

      /**
       * Runs the whole precomputation off the event thread, showing a cancelable progress bar on
       * the window's glass pane.
       */
      public void run() {
         aProgressModel = new DefaultProgressModel();
         try {           
            initializeRotation();

            aProgressModel.setMinimum(0);
            // With mirroring only the first half-turn is really rendered, so the scale covers 180;
            // otherwise it covers the full 360.
            aProgressModel.setMaximum(optimizationEnabled ? 180 : 360);
            aProgressModel.setValue(0);
            aProgressModel.setMessage(Language.translate("Precompute"));
            aProgressModel.setCancelable(true);
            getMprImageWindow().getProgressGlassPane().setProgressModel(aProgressModel);
            getMprImageWindow().getProgressGlassPane().setVisible(true);
            
            while (!isStop) {
               nextImage();
               // Each pass advances the bar by one angle step, including the last pass, in which
               // nextImage only raises the stop flag.
               aProgressModel.setValue((int) (aProgressModel.getValue() + rotationAngle));
               if (aProgressModel.isCanceled())
                  isStop = true;
            } 
            // On cancel the partial images are neither normalized nor marked as precomputed, so
            // the next start renders them all again.
            if (!aProgressModel.isCanceled()) {
               normalizeImageWidth();
               isPrecomputed = true;
            }
         } finally {
            // In the finally block, so the panel is restored and the thread reference cleared even
            // when rendering throws; a viewer is opened only if the run was not canceled.
            terminateRotation(aProgressModel.isCanceled());
            aProgressModel.stop();
         }

      }
   }

   /**
    * Only windowClosed does work: it lets the action become enabled again once the rotating MIP
    * viewer is gone.
    */
   private class RotatingMipWindowListener implements WindowListener {      
      public void windowOpened(WindowEvent e) {
      }
      
      public void windowClosing(WindowEvent e) {
      }
      
      public void windowClosed(WindowEvent e) {
         reevaluateEnabledAction();
      }
      
      public void windowIconified(WindowEvent e) {
      }
      
      public void windowDeiconified(WindowEvent e) {
      }
      
      public void windowActivated(WindowEvent e) {
      }
      
      public void windowDeactivated(WindowEvent e) {
      }      
   }
   
   
   public RotatingMipAction(MprImageWindow imageWindow, String id, String name, String iconFile) {
      super(imageWindow, id, name, iconFile);
      init();
   }
   

   
   /**
    * Adjust all dicom images to have the same size
    */
   public void normalizeImageWidth() {
      // First pass finds the widest image; the second pass pads each image to that width plus one,
      // centered with zero pixels.
      int width = 0;
      for (int i=0; i<rotatingMipDicomStudy.getNbSlices(); i++) {
         dicomImage dicomImage = rotatingMipDicomStudy.getDicomImage(i);
         if (dicomImage.getWidth() > width)
            width = dicomImage.getWidth();
      }
      // Adding one makes every image narrower than the target, so all of them get a new raster of
      // identical width.
      width++;
      
      for (int i=0; i<rotatingMipDicomStudy.getNbSlices(); i++) {
         dicomImage dicomImage = rotatingMipDicomStudy.getDicomImage(i);
         if (dicomImage.getWidth() < width) {
            PixelRaster pr = dicomImage.getPixelRaster();
            int srcWidth = pr.getWidth();

            // Example: a target width of 512 and a 500-pixel image give a margin of 6, so source
            // columns land on x 6 to 505 and the rest is 0.
            int margin = (width - srcWidth)/2;
            
            // extend image
            PixelRaster newPixelRaster = PixelRaster.createImagePixels(width, pr.getHeight(), pr.getBitsPerPixel());
            for (int y=0; y<pr.getHeight(); y++) {
               for (int x=0; x<width; x++) {
                  if (x >= margin && x < margin+srcWidth) {
                     newPixelRaster.setPixel(x, y, pr.getPixel(x-margin, y));
                  } else {
                     newPixelRaster.setPixel(x, y, 0);
                  }
               }
            }
            dicomImage.setPixelRaster(newPixelRaster);
         }
      }      
   }
   public RotatingMipAction(MprImageWindow imageWindow, String id, String name) {
      super(imageWindow, id, name);
      init();
   }


   private void init() {
      rotationAngle = thisLorratecApplication.getFloatProperty(MIP_ROTATION_ANGLE_PROPERTY, 10.f);
   }



   public RotatingMipAction(MprImageWindow imageWindow, String id) {
      super(imageWindow, id, DEFAULT_NAME);
      init();
   }


   public void actionPerformed(ActionEvent e) {
      start();
   }



   /**
    * Synchronized so that two quick invocations cannot start two threads; precomputeThread stays
    * non-null until terminateRotation clears it.
    */
   public void startPrecomputation(int startTimeoutInMillis) {    
      synchronized (this) {
         if (precomputeThread == null) {
            currentPrecomputeAngle = 0;
            // A fresh empty study is created for each run, and nextImage appends the rendered
            // slices to it.
            rotatingMipDicomStudy = createRotatingMipDicomStudy(getRotatingMipPanel());
            precomputeThread = new PrecomputeThread();
            precomputeThread.start();
         }
      }
   }


   /**
    * Called repeatedly by the precompute thread; each call adds one image at the current angle, or
    * asks the thread to stop once the full turn is done.
    */
   private void nextImage() {
      MprImageWindowSlice panel = getRotatingMipPanel();
      
      if (currentPrecomputeAngle < 360) {
         dicomImage dicomImage;
         
         // optimize by generating mirrored images
         if (optimizationEnabled && currentPrecomputeAngle >= 180) {
            dicomImage = createSymmetricImage();            
         } else {
            dicomImage = createRotatedImage(panel);            
         }
         
         // mark the image
         dicomImage.getDicomHeader().addTextTLV(0x00204000, "ROTATING_MIP");
         
         currentPrecomputeAngle += rotationAngle;
         
         // add image to dicom study
         rotatingMipDicomStudy.addThisSliceToStudy(dicomImage);
      } else {
         precomputeThread.setStop(true);
      }
   }


   /**
    * The rotation builds on the filter's current axes, so each call turns the view one more step;
    * the k-th call shows the volume rotated by k times the step.
    */
   public dicomImage createRotatedImage(MprImageWindowSlice panel) {
      MprImageWindowSliceFilter mipFilter = getMipFilter();
      VoxelResliceAxes voxelResliceAxes = new VoxelResliceAxes(mipFilter.getVoxelResliceAxes()); 
      VoxelResliceAxes rotatedAxes = voxelResliceAxes.rotateInDegrees(new VoxelPosition3D(0, 0, 1), rotationAngle);
      mipFilter.setVoxelResliceAxes(rotatedAxes);
      // Re-renders the panel with the new axes; the displayed image is then cloned so the next
      // render does not replace the stored slice.
      panel.updateImageData(null);
      return panel.getCurrentDisplayedImage().getDicomImage().clone();
   }


   public dicomImage createSymmetricImage() {
      
      // Number of images in a half-turn, for example 360 / 20 = 18 with a 10 degree step.
      int nbImages = (int) (360 / (2*rotationAngle));
      // Picks the image exactly 180 degrees earlier: at 200 degrees with a 10 degree step the
      // index is (200 - 180) / 10 = 2.
      int imageIdx = (int) ((currentPrecomputeAngle-180)/rotationAngle);
      
      dicomImage srcDicomImage = rotatingMipDicomStudy.getDicomImage(imageIdx);
      dicomImage dicomImage = srcDicomImage.clone();
      PixelRaster sourcePixelRaster = dicomImage.getPixelRaster();
      PixelRaster flippedPixelRaster = sourcePixelRaster.copy();
      int width = sourcePixelRaster.getWidth();
      int height = sourcePixelRaster.getHeight();
      for (int y=0; y<height; y++) {
         for (int x=0; x<width; x++) {
            // Horizontal mirror: column x goes to width - x - 1, so for a width of 512 column 0
            // becomes 511.
            flippedPixelRaster.setPixel(width - x - 1, y, sourcePixelRaster.getPixel(x, y));
            dicomImage.setPixelRaster(flippedPixelRaster);
         }
      }
      
      // update DICOM header
      dicomHeader dh = (dicomHeader)srcDicomImage.getDicomHeader().clone();
      dh.modifyTLV(0x00200013, ""+nbImages+imageIdx);
      dicomImage.setDicomHeader(dh);
      
      return dicomImage;
   }


   /**
    * Uses the panel's fusion filter when the MIP source is fusion data distinct from the current
    * volume and such a filter exists, otherwise the main filter.
    */
   private MprImageWindowSliceFilter getMipFilter() {      
      MprImageWindowSlice panel = getRotatingMipPanel();
      if (getMipDataSource() != getMprImageWindow().getCurrentVoxelData() && panel.getFusionFilter() != null)
         return panel.getFusionFilter();
      else
         return panel.getFilter();
   }


   private MprImageWindowSlice getRotatingMipPanel() {
      // Assumes the window's workspace implements IWorkspaceWithRotatingPanel; another workspace
      // type makes this cast throw.
      IWorkspaceWithRotatingPanel workspace = (IWorkspaceWithRotatingPanel)getMprImageWindow().getWorkspace();
      return workspace.getRotatingMipPanel();
   }



   /**
    * Fusion data is preferred only once its first import has finished; until then the window's
    * current volume is the source.
    */
   private VoxelData getMipDataSource() {
      VoxelData fusionSource = getMprImageWindow().getFusionVoxelData();
      if (fusionSource != null && fusionSource.isFirstImportationFinished())
         return fusionSource;
      else
         return getMprImageWindow().getCurrentVoxelData();
   }


   /**
    * Restores the axes and the other filter parameters from the backup, then the text level, then
    * refreshes the panel once its image data is updated.
    */
   private void terminateRotation(boolean canceled) {
      if (isRotationInitialized) {         
         MprImageWindowSlice panel = getRotatingMipPanel();
         
         // Terminate Mip
         getMipFilter().setVoxelResliceAxes(sliceParamBackup.getVoxelResliceAxes());
         getMipFilter().setParam(sliceParamBackup);
         ImageSliceViewer iw = panel.getImageSliceViewer();
         iw.getImageWindowParam().setDisplayTextLevel(displayTextLevelBackup);
         panel.updateImageData(new Runnable() {
            public void run() {
               panel.refresh();               
            }
         });
         
         if (!canceled)
            createRotatingMipViewer();
         
         precomputeThread = null;
         isRotationInitialized  = false;
      }
   }


   private void createRotatingMipViewer() {
      // The instance number comes from dicomStudy.getIncrement and appears both in the viewer URL
      // and in its title.
      String inst = String.valueOf(dicomStudy.getIncrement());
      int num = getMprImageWindow().getDicomStudy().getDmRef().getElementsVector().indexOf(rotatingMipDicomStudy);
      ViewerURL viewerUrl = new ViewerURL(thisLorratecApplication.getName(), rotatingMipDicomStudy.getDmRef().getId(), rotatingMipDicomStudy.getId(), inst, rotatingMipDicomStudy.getDmRef().getName() + " me " +  num + " (n°" + inst +")");
      ImageWindowParam param;
      List<DisplayLayout> applicableLayouts = DisplayLayoutManager.getInstance().findApplicablePresets(rotatingMipDicomStudy);
      // Starts from the first display layout that applies to the study, or from default window
      // parameters when none does.
      if (!applicableLayouts.isEmpty()) {
         DisplayLayout layout = applicableLayouts.get(0);
         param = layout.getImageWindowParam();
      } else {
         param = new ImageWindowParam();
      }
      // Whatever the layout says, the viewer is forced to a bare 2D viewer with no toolbar or
      // menu.
      param.setDynamicViewerType("CARDVIEW");
      param.setViewerType(ViewerType.VIEWER_2D);
      param.setToolbarDisplayed(false);
      param.setMenuDisplayed(false);
      
      // find CB params
      List<DisplayedImage> displayedImages = getRotatingMipPanel().getDisplayedImages();
      // Display settings are copied from the last image shown in the rotating panel; its contrast
      // and luminance are converted to a center and width through that image.
      DisplayedImage displayedImage = displayedImages.get(displayedImages.size()-1);
      DisplayedImageParam parameters = displayedImage.getParameters();
      ContrasteAndLuminance contrasteAndLuminance = parameters.getContrasteAndLuminance();
      dicomImage dicomImage = displayedImage.getDicomImage();
      colorInfo colorInfo = new colorInfo(dicomImage.contrastToCenter(contrasteAndLuminance.getContraste()), dicomImage.brightnessToWidth(contrasteAndLuminance.getLuminance()), "name");
      param.setCBPreset(colorInfo);
      param.setClutName(parameters.getClutName());
      param.setColorInverted(parameters.isColorInverted());
      
      
      // The images are moved into a freshly created study before each opening, so every viewer
      // shows a study of its own.
      cloneMipDicomStudy();
      viewer = rotatingMipDicomStudy.playItOverview(viewerUrl, "", param);
      if (viewer != null) {
         viewer.addWindowListener(new RotatingMipWindowListener());
         if (viewer instanceof ImageSliceViewer) {
            ((ImageSliceViewer)viewer).getInfoPanel().setVisible(false);
         }
         reevaluateEnabledAction();
      } 
   }


   /**
    * Create a derived dicom study from the generated Mip images 
    * @param panel     the panel whose displayed image gives the base study 
    * @return   the created RotationMip study
    */
   private dicomStudy createRotatingMipDicomStudy(MprImageWindowSlice panel) {
      dicomStudy baseDicomStudy = panel.getCurrentDisplayedImage().getDicomImage().getDicomStudy();
      return  createRotatingMipDicomStudy(baseDicomStudy);
   }


   /**
    * Create a derived dicom study from the generated Mip images 
    * @param baseDicomStudy     the base study (first slice of the initial data source) 
    * @return   the created RotationMip study
    */
   private dicomStudy createRotatingMipDicomStudy(dicomStudy baseDicomStudy) {
      // The copy gets a dm of its own, built from the window's dm, emptied and holding only this
      // study; both names get the ROTATING_MIP prefix.
      dicomStudy newDicomStudy = new dicomStudy();
      newDicomStudy.copyFrom(baseDicomStudy);

      // Creates the new dm
      dm dm = new dm(getMprImageWindow().getDicomStudy().getDmRef());
      dm.setName(ROTATING_MIP + dm.getName());
      dm.removeAllElements();
      dm.addElement(newDicomStudy);

      // Updates the new dicomStudy description
      newDicomStudy.setName(ROTATING_MIP + newDicomStudy.getName());
      return newDicomStudy;
   }


   /**
    * Replaces the rotating MIP study by a new study holding the same images
    */
   private void cloneMipDicomStudy() {
      dicomStudy newDicomStudy = createRotatingMipDicomStudy(getRotatingMipPanel());
      // The same image objects are added in their current order, so rotation order is kept.
      for (dicomImage di : rotatingMipDicomStudy.getData()) {
         newDicomStudy.addThisSliceToStudy(di);
      }
      rotatingMipDicomStudy = newDicomStudy;
   }

   
   /**
    * Guarded by isRotationInitialized so a second call before terminateRotation changes nothing
    * and keeps the first backup.
    */
   private void initializeRotation() {
      if (!isRotationInitialized) {
         MprImageWindowSlice panel = getRotatingMipPanel();
         
         // set panel selected (if several panels)
         getMprImageWindow().setLastClickedImageSlice(panel);   
         
         sliceParamBackup = new MprImageWindowSliceFilterParam();
         sliceParamBackup.copyParams(getMipFilter().getParam());
         
         ImageSliceViewer iw = panel.getImageSliceViewer();
         displayTextLevelBackup = iw.getImageWindowParam().getDisplayTextLevel();

         MprImageWindowSliceFilterParam filterParam = getMipFilter().getParam();
         MprMipParams mipParams = filterParam.getMipParams();         
         // The slab thickness is set to the diagonal of the source slice, so every rotated
         // projection spans the whole in-plane extent of the volume.
         double size = computeMipSize();
         mipParams.setMipSize(size, true);
         mipParams.setBackgroundComputation(false);
         mipParams.setMipMethod(MipMethod.MIP_MAXIMUM);
         mipParams.setMipSize(size, false);
         iw.getImageWindowParam().setDisplayTextLevel(0);
         getMipFilter().setIsAdjusting(true);
      
         
         // Example: a step of 10 leaves a remainder of 0 and enables mirroring; a step of 7 leaves
         // 5, so all 52 images from 0 to 357 degrees are rendered.
         optimizationEnabled = 180.f % rotationAngle == 0;
         if (optimizationEnabled)
            System_Out_Display.addSaveMsg("Rotating MIP: enabling optimization");
         else
            System_Out_Display.addSaveError("Rotating MIP: optimization disabled: rotation angle is not a divier of 180°");
         
         isRotationInitialized = true;
      }
   }
   
   
   /**
    * Computes MIP size
    */
   private double computeMipSize() {
      // Uses the first MPR image of the source study; for 512 by 512 pixels at 0.5 mm the result
      // is the diagonal of a 256 mm square, about 362 mm.
      dicomImage dicomImage = getMipDataSource().getDicomStudy().getMprDicomImages()[0];
      double width = dicomImage.getWidth() * dicomImage.getPixelSpacingX();
      double height = dicomImage.getHeight() * dicomImage.getPixelSpacingY();
      double size = Math.sqrt(width*width + height*height);
      
      return size;
   }
   
   /**
    * First use runs the precomputation; after it succeeds, a visible viewer is raised and a
    * missing or closed one is rebuilt from the stored images.
    */
   private void start() {
 	  if (!isPrecomputed) {
         startPrecomputation(1500);
	  } else {
	     if (viewer != null && viewer.isVisible()) {
	        viewer.setToFront(Viewer.ToFrontPolicy.START);
	     } else {
	        createRotatingMipViewer();
	     }
	  }
   }

   public boolean isActionEnabled() {
      // this action should be disabled if the floating viewer is opened
      return viewer == null || !viewer.isVisible();
   }
}
