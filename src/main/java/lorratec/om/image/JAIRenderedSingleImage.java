/*
 * Renders one DICOM image through a chain of JAI operations and decides when that chain can be
 * reused. The displayed image's pixel raster becomes a PlanarImage source, with indexed images
 * first redrawn as RGB. createOps then chains overlay merges, post-processing, an optional
 * convolution, a lookup table and a scale, with getOperationsOrder placing the scale before or
 * after the lookup. createOrUpdateDisplayedImage keeps an existing instance only when
 * mustBeRecreated finds the raster, overlays, kernel and transpositions unchanged. Contrast
 * updates and resets run on the Swing event thread, switching to it with invokeAndWait when called
 * from elsewhere.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.renderable.ParameterBlock;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.media.jai.KernelJAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.operator.TransposeType;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.om.image.layer.ImageLayerPlane;
import lorratec.om.image.layer.StudyLayer;
import lorratec.util.ArrayUtilities;
import lorratec.util.VectorUtilities;

import telvetro.video2.gui.VideoImageWindowSlice;

/**
 * Holds the state that mustBeRecreated compares: the raster used, its modification stamp, the
 * overlays merged and the kernel applied.
 */
public class JAIRenderedSingleImage extends JAIRenderedImage {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  /**
   * Raster the source was built from; when rescaleFactor is positive it is the scaled copy.
   */
  protected PixelRaster pixels = null;
  protected PlanarImage mySourceImage = null;
  protected DisplayedImage displayedImage;
  /**
   * Modification stamp of the image's raster, read once at construction; mustBeRecreated passes it
   * to isModified to detect edits made later to the same raster object.
   */
  private Object pixelRasterTimeStamp;
  /**
   * Overlay layers merged by the last createOps; mustBeRecreated compares this list with
   * computeDisplayedLayers.
   */
  private List<StudyLayer> displayedOverlays = new ArrayList<>();
  /**
   * Kernel used by the last createOps, or null when no filter block was added; compared with a
   * fresh getKernel result.
   */
  private KernelJAI kernel = null;

  protected JAIRenderedSingleImage(JAIRenderingInterface renderer, DisplayedImage image) {
    super(renderer);

    displayedImage = image;
    pixelRasterTimeStamp = displayedImage.getDicomImage().getPixelRaster().getModificationTimeStamp();
  }



  /**
   * Reuses the given rendered image if it can display the given image, otherwise creates a new one.
   */
  protected static JAIRenderedImage createOrUpdateDisplayedImage(JAIRenderingInterface renderer,
      JAIRenderedImage imageToRender, DisplayedImage image) {

    // Reuse only swaps in the new DisplayedImage and keeps the chain built for the previous one,
    // so mustBeRecreated must first confirm that every input shaping that chain is unchanged.
    if (imageToRender != null && imageToRender instanceof JAIRenderedSingleImage
        && !((JAIRenderedSingleImage) imageToRender).mustBeRecreated(image)) {

      ((JAIRenderedSingleImage) imageToRender).displayedImage = image;
    } else {

      // A new instance builds its whole operation chain at once through createImage.
      imageToRender = new JAIRenderedSingleImage(renderer, image);
      imageToRender.createImage();
    }

    return imageToRender;
  }



  /**
   * It is the first time we create all the operations so we have to compute the mySourceImage. We
   * create all the operations.
   */
  @Override
  protected void createImage() {
    // Without a raster nothing is built and the chain stays empty.
    if (!resetSourceImage())
      return;

    /*
     * Images with an indexed color model don't support the lookup operation so we exclude it.
     */
    if (pixels.getColorModel() instanceof IndexColorModel)
      excludedOperators.add(Operator.LOOKUP);

    // The exclusion must be recorded before createAllOps, because createOps and getLUT both check
    // it; an indexed image then gets no lookup block, and mayImageBeInterpolated returns false for
    // it.
    createAllOps();
  }




  /** L'image change ! */
  protected void updateSourceImage() {
    // Rebuilds pixels and mySourceImage from the current raster; if the image has no raster, the
    // old source is kept.
    resetSourceImage();

    /* SET SOURCE OF FIRST OPS */
    /* The source of the image changed */
    if (!orderedBlockOps.isEmpty()) {
      // Only the first op of the first block is re-pointed at the new source, so the rest of the
      // chain is reused; the change is queued on the event thread and may run after this method
      // returns.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          orderedBlockOps.get(0).getFirstOp().setSource(mySourceImage, 0);
        }
      });
    }
  }



  private boolean resetSourceImage() {
    PixelRaster newPixels = displayedImage.getDicomImage().getPixelRaster();
    if (newPixels == null)
      return false;
    // A rescaleFactor of 2, for example, scales the raster by 0.5 in both directions; zero or
    // negative values leave it at full size.
    if (rescaleFactor > 0) {
      newPixels = newPixels.scale(1 / rescaleFactor, 1 / rescaleFactor);
    }
    this.pixels = newPixels;

    // Must follow the assignment above, since it reads the pixels field.
    resetBufferedImage();

    return true;
  }



  /**
   * Sets mySourceImage from the pixel raster.
   */
  protected void resetBufferedImage() {
    // With no raster or no image, the previous mySourceImage is left in place.
    if (pixels == null || pixels.getImage() == null)
      return;
    BufferedImage bi;

    if (pixels.getImage().getColorModel() instanceof IndexColorModel) {
      // Convert indexed images to a plain RGB image
      bi = new BufferedImage(pixels.getImage().getWidth(), pixels.getImage().getHeight(),
          BufferedImage.TYPE_3BYTE_BGR);
      Graphics g = bi.getGraphics();

      // Drawing through Graphics expands each palette index into its RGB color, so the later
      // operations receive a plain three-byte image.
      g.drawImage(pixels.getImage(), 0, 0, null);
      g.dispose();
    } else {
      bi = pixels.getImage();
    }

    // Wrapping gives the BufferedImage the PlanarImage type that the JAI operation chain takes as
    // its source.
    PlanarImage pi = PlanarImage.wrapRenderedImage(bi);

    mySourceImage = pi;
  }

  /**
   * Computes the overlay layers currently displayed.
   * 
   * @return the layers displayed
   */
  private List<StudyLayer> computeDisplayedLayers() {
    /*
     * Recalcule la liste des layers affichées : on garde les layers prêts et en overlay.
     */
    List<StudyLayer> result = new ArrayList<>();

    // A layer is kept only when it has a study layer that is displayed, ready and of type OVERLAY,
    // the same test the overlay loop in createOps applies.
    List<ImageLayerPlane> layers = displayedImage.getDicomImage().getImageLayers().getLayerPlanes();


    for (ImageLayerPlane ilp : layers) {
      StudyLayer studyLayer = ilp.getStudyLayer();

      if (studyLayer != null && studyLayer.isDisplayed() && studyLayer.isReady()
          && studyLayer.getType() == StudyLayer.LayerType.OVERLAY) {

        result.add(studyLayer);

      }
    }

    return result;
  }



  /**
   * Computes All Ops (Overlays, Post Processing, Lookup table, Scale) that must be computed.
   * mySourceImage must be computed.
   */
  @Override
  protected void createOps() {
    // image always holds the output of the last op added, so each step below takes the previous
    // step's result as its source.
    PlanarImage image = mySourceImage;

    /* First applies Overlays */
    displayedOverlays.clear();
    // Overlays are skipped while the slice is navigating, which leaves displayedOverlays empty.
    if (!excludedOperators.contains(Operator.OVERLAY) && !renderer.myImageSlice.isNavigating()) {
      List<ImageLayerPlane> layers =
          displayedImage.getDicomImage().getImageLayers().getLayerPlanes();

      for (ImageLayerPlane ilp : layers) {
        StudyLayer studyLayer = ilp.getStudyLayer();

        if (studyLayer != null && studyLayer.isDisplayed() && studyLayer.isReady()
            && studyLayer.getType() == StudyLayer.LayerType.OVERLAY) {
          // The layer is recorded before its raster is checked, so a layer whose image turns out
          // null still counts as displayed.
          displayedOverlays.add(studyLayer);

          RenderedOpBlock opAnd = new RenderedOpBlock();
          PixelRaster overlayPixels = ilp.getOrigin().getPixelRaster();

          // scaled the same way as the source image
          if (rescaleFactor > 0) {
            // Scaled by the same factor as the source raster in resetSourceImage.
            overlayPixels = overlayPixels.scale(1 / rescaleFactor, 1 / rescaleFactor);
          }

          BufferedImage bi = overlayPixels.getImage();

          if (bi == null) {
            continue;
          }
          PlanarImage pi = PlanarImage.wrapRenderedImage(bi);

          // The current image is the first source and the overlay the second, so each overlay is
          // merged onto the result of the previous one, in layer-plane order.
          Vector<Object> sources = new Vector<>();
          sources.add(image);
          sources.add(pi);

          ParameterBlock pb = new ParameterBlock();
          pb.setSources(sources);

          image = createSingleOp(Operator.OVERLAY, pb, opAnd);
          addBlockOp(opAnd, Operator.OVERLAY);
        }
      }
    }

    boolean postPro = false;
    /*
     * Second we have the image processing: post-processing, then the filter
     */
    PlanarImage ppImage = createPostProcessingOp(image);
    // createPostProcessingOp hands back its input when it adds nothing, so an identity check tells
    // whether post-processing took place.
    if (image != ppImage) {
      postPro = true;
    }
    image = ppImage;

    if (!excludedOperators.contains(Operator.FILTER)) {
      // Stored in the field so mustBeRecreated can later compare it with a fresh kernel.
      kernel = getKernel();
      if (kernel != null) {
        RenderedOpBlock opConvolve = new RenderedOpBlock();

        ParameterBlock pbConvolve = new ParameterBlock();
        pbConvolve.addSource(image);
        pbConvolve.add(kernel);

        image = createSingleOp(Operator.FILTER, pbConvolve, opConvolve);
        addBlockOp(opConvolve, Operator.FILTER);
        postPro = true;
      }
    }


    // getAsBufferedImage computes the whole filtered image now, so the lookup and scale that
    // follow read stored pixels rather than the filter chain; special dynamic viewers skip this
    // step.
    if (postPro && // Only with filter or post-processing
        (renderer.myImageSlice.getImageSliceViewer() == null
            || renderer.myImageSlice.getImageSliceViewer().getImageWindowParam() == null
            || !renderer.myImageSlice.getImageSliceViewer().getImageWindowParam()
                .isSpecialDynamicViewerType())) {

      /*
       * Materialize the filtered / post-processed image as a buffered image.
       */
      image = PlanarImage.wrapRenderedImage(image.getAsBufferedImage());
    }

    // now apply lookup object if appropriate

    OperationsOrder operationsOrder = getOperationsOrder();

    // With SCALE_BEFORE_CONTRAST the scale comes first and the lookup then works on the scaled
    // pixels.
    if (operationsOrder == OperationsOrder.SCALE_BEFORE_CONTRAST) {
      /******************** Order: lookup after scale ****************************/

      // First Scale
      image = createScaleOp(image);
    }

    // The LUT comes from the displayed image's current colors; later contrast changes replace it
    // through setOpParameters instead of rebuilding the chain.
    if (!excludedOperators.contains(Operator.LOOKUP)) {
      RenderedOpBlock opLookup = new RenderedOpBlock();

      ParameterBlock pbLookup = new ParameterBlock();
      pbLookup.addSource(image);
      pbLookup.add(getLUT());

      image = createSingleOp(Operator.LOOKUP, pbLookup, opLookup);
      addBlockOp(opLookup, Operator.LOOKUP);
    }

    // NONE also puts the scale last, so each of these three orders adds exactly one scale op.
    if (operationsOrder == OperationsOrder.NONE
        || operationsOrder == OperationsOrder.CONTRAST_BEFORE_SCALE) {
      /* Order: scale after lookup */
      image = createScaleOp(image);
    }
  }

  @Override
  protected PlanarImage getSource() {
    // Also serves getLUT as a check that the source has been built.
    return mySourceImage;
  }



  @Override
  public void resetPrecomputedValue() {
    // Work on the shared op chain is done on the event thread; from another thread the method
    // re-invokes itself there and waits for it.
    if (!SwingUtilities.isEventDispatchThread()) {
      try {
        SwingUtilities.invokeAndWait(new Runnable() {
          @Override
          public void run() {
            resetPrecomputedValue();
          }
        });
      } catch (InterruptedException | InvocationTargetException e) {
        // If the wait is interrupted or the call throws, the error is only logged and the reset
        // may not have happened.
        LOGGER.error(e.getMessage(), e);
      }
      return;
    }

    // The source is rebuilt from pixels first, then cached values are cleared, then the LUT is
    // pushed with setOpAsLast false, unlike updateContrastAndBrightness.
    resetBufferedImage();
    super.resetPrecomputedValue();
    updateContrastAndBrightnessParams(false);
  }

  private KernelJAI getKernel() {
    KernelJAI kernel = null;
    ImageSliceViewer imageSliceViewer = renderer.myImageSlice.getImageSliceViewer();
    DisplayedImageParam params = renderer.myImageSlice.getSliceParam();

    // Window enhancement takes precedence over a preset kernel; its kernel is a fixed 3 by 3 with
    // the key element at the center (1, 1).
    if (imageSliceViewer != null && imageSliceViewer.getImageWindowParam() != null
        && imageSliceViewer.getImageWindowParam().isImageEnhanced()) { // Enhancement
                                                                                                // filter
      kernel = new KernelJAI(3, 3, 1, 1, imageSliceViewer.getImageWindowParam().getFilteringKernelValues());
    } // Custom Filter defined in a preset
    else if (renderer.myImageSlice != null && imageSliceViewer != null && params != null) {
      String name = params.getFilteringKernelName();
      if (name != null && !name.isEmpty()) {
        FilteringKernel k = (FilteringKernel) FilteringKernelManager.getPresetManager().getPreset(name);
        if (k != null) {
          int width = k.getWidth();
          int height = k.getHeight();
          float[][] filterData = k.getData();
          // Flattens row by row: element (i, j) goes to index i * width + j, so in a 3-wide kernel
          // row 1, column 2 lands at index 5.
          float[] dataSingle = new float[width * height];
          for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
              dataSingle[i * width + j] = filterData[i][j];
            }
          }

          // This KernelJAI constructor puts the key element at the kernel's center.
          kernel = new KernelJAI(width, height, dataSingle);
        }
      }
    }
    // Null means createOps adds no filter block.
    return kernel;
  }

  @Override
  public boolean updateContrastAndBrightness() {
    if (!SwingUtilities.isEventDispatchThread()) {
      try {
        // The list carries the result out of the Runnable, since a local variable cannot be
        // assigned from inside it.
        final List<Boolean> result = new ArrayList<>();
        SwingUtilities.invokeAndWait(new Runnable() {
          @Override
          public void run() {
            result.add(updateContrastAndBrightness());
          }
        });

        return result.get(0);
      } catch (InterruptedException | InvocationTargetException e) {
        LOGGER.error(e.getMessage(), e);
      }
      // A failed or interrupted call on the event thread reports false.
      return false;
    }
    return updateContrastAndBrightnessParams(true);
  }

  private boolean updateContrastAndBrightnessParams(boolean setOpAsLast) {
    LookupTableJAI lut = getLUT();

    // Without a LUT nothing is updated and false is returned.
    if (lut != null) {
      Vector<Object> v = new Vector<>();
      v.addElement(lut);
      return setOpParameters(Operator.LOOKUP, v, setOpAsLast);
    }

    return false;
  }

  protected LookupTableJAI getLUT() {
    // Null when the lookup is excluded or the source isn't built yet, so callers skip the lookup
    // update.
    if (excludedOperators.contains(Operator.LOOKUP))
      return null;

    // The source image may not be set yet
    if (getSource() == null) {
      return null;
    }

    LookupTableJAI result = null;

    if (displayedImage.getColors().getClut() != null) {
      // A monochrome CLUT gives a single-band table from the gray map, except for fusion images,
      // which always get three bands.
      if (Clut.isMonochrome(displayedImage.getColors().getClut().getName()) && !isPartOfFusionImage) {
        result = new LookupTableJAI(displayedImage.getColors().getGrayMap());
      } else {

        // Three bands: the red, green and blue maps, in that order.
        result = new LookupTableJAI(new byte[][] {displayedImage.getColors().getRedMap(),
            displayedImage.getColors().getGreenMap(), displayedImage.getColors().getBlueMap()});
      }
    }
    // Also null when the colors have no CLUT.
    return result;
  }



  @Override
  protected OperationsOrder getOperationsOrder() {
    // Checks run in order and the first match wins: a last operation set on the window, then a
    // color CLUT, then size or modality, then existing overlays, then video slices, and finally
    // the parent's default.
    if (renderer.myImageSlice.getImageSliceViewer() != null
        && renderer.myImageSlice.getImageSliceViewer().getImageWindowParam() != null) {
      Operator lastOp = renderer.myImageSlice.getImageSliceViewer().getImageWindowParam().getLastRenderingOperation();
      if (lastOp == Operator.SCALE) {
        return OperationsOrder.CONTRAST_BEFORE_SCALE;
      } else if (lastOp == Operator.LOOKUP) {
        return OperationsOrder.SCALE_BEFORE_CONTRAST;
      }
    }

    dicomImage image = renderer.myImageSlice.getCurrentlyDisplayedDicomImage();

    SliceColor colors = renderer.myImageSlice.getColors();
    if (colors != null) {
      Clut clut = colors.getClut();
      if (clut != null && !Clut.isMonochrome(clut.getName())) {
        return OperationsOrder.SCALE_BEFORE_CONTRAST;
      }
    }

    // For example, a 512 by 200 image takes this branch because its height is under 254.
    if ((mySourceImage.getWidth() < 254 || mySourceImage.getHeight() < 254)
        || (image != null && image.getDicomHeader() != null
            && "NM".equals(image.getDicomHeader().getTlvValue(524384))) // Modality: Nuclear Medicine
    ) {
      /*
       * Small images and NM images get the contrast applied before the scale.
       */
      return OperationsOrder.CONTRAST_BEFORE_SCALE;
    }

    // Overlay blocks already present in this chain also put the contrast before the scale.
    if (blockOps.containsKey(Operator.OVERLAY)) {
      return OperationsOrder.CONTRAST_BEFORE_SCALE;
    }

    if (renderer.myImageSlice instanceof VideoImageWindowSlice) {
      return OperationsOrder.SCALE_BEFORE_CONTRAST;
    }

    return super.getOperationsOrder();
  }

  /**
   * Returns true if the rendered image must be recreated to display the given image: the pixel
   * data, the displayed overlays, the filter kernel or the transpositions changed.
   * 
   * @param displayedImage
   * @return true if the rendered image must be recreated
   **/

  public boolean mustBeRecreated(DisplayedImage displayedImage) {

    // Compared by reference, so a different raster object counts as a change even if its content
    // is equal.
    if (pixels != displayedImage.getDicomImage().getPixelRaster()) {
      return true;
    }

    // Same raster object, but edited since this instance was built.
    if (displayedImage.getDicomImage().getPixelRaster().isModified(pixelRasterTimeStamp)) {
      return true;
    }

    // ===========================================
    // Handle overlays

    if (!VectorUtilities.equals(displayedOverlays, computeDisplayedLayers(),
        new VectorUtilities.EqualComparator())) {
      return true;
    }
    // Handle kernels
    KernelJAI kernelToUse = getKernel();

    // A kernel appearing, disappearing or changing its values each forces a new chain; for
    // example, switching enhancement on makes getKernel return a 3 by 3 kernel where the kernel
    // field was null.
    if (kernelToUse == null && kernel != null) {
      return true;
    }

    if (kernelToUse != null && kernel == null) {
      return true;
    }
    if (kernelToUse != null && !ArrayUtilities.equals(kernel.getKernelData(),
        kernelToUse.getKernelData())) {
      return true;
    }

    // ===========================================
    // Handle rotations

    List<TransposeType> transposeTypesToUse = displayedImage.getParameters().getTransposeTypes();

    // transposeTypes is inherited state; a list of transpositions that differs from the new
    // image's parameters forces a new chain.
    if (!VectorUtilities.equals(transposeTypesToUse, transposeTypes,
        new VectorUtilities.EqualComparator())) {
      return true;
    }

    return false;

  }

  @Override
  protected boolean mayImageBeInterpolated() {
    // Interpolation is off while a zoom drag is in progress, when the window disables it, or when
    // the lookup is excluded, as for indexed images.
    return renderer.myImageSlice.isInterpolationAllowed()
        // is not Dragging a zoom
        && !renderer.myImageSlice.isPerformingDragOnTool(ActionImageZoom.class)
        && (renderer.myImageSlice.getImageSliceViewer() == null
            || renderer.myImageSlice.getImageSliceViewer().getImageWindowParam() == null
            || renderer.myImageSlice.getImageSliceViewer().getImageWindowParam().isInterpolateImages())

        && !excludedOperators.contains(Operator.LOOKUP);
  }

  @Override
  public String toString() {
    // Reports only whether the source is set, not what it contains.
    return "JAIRenderedSingleImage: source image: " + (mySourceImage == null ? "<not set>" : "<set>") + " "
        + (pixels == null ? "PixelRaster not set" : pixels.toString());
  }
}
