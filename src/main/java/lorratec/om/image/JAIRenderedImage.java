package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.renderable.ParameterBlock;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.media.jai.BorderExtender;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.awt.JAIEngine;
import lorratec.enums.PacsLoggerSubCategory;
import lorratec.util.DicomUtilities;
import lorratec.util.thisLorratecApplicationCommon;

@SuppressWarnings("JavadocReference")
public abstract class JAIRenderedImage
{
  /**
   * JAI operation names, looked up by id through getOperator; the three transpose kinds share the
   * id "transpose", so getOperator("transpose") always returns FLIP_HORIZ.
   */
  public enum Operator
  {
    FILTER("convolve"), LOOKUP("lookup"), SCALE("scale"), CONSTANT("constant"), COMPOSE("composite"), OVERLAY("xor"),
    FLIP_HORIZ("transpose"), FLIP_VERT("transpose"), ROTATE("transpose"), TRANSLATE("translate"), BORDER("border"),
    CROP("crop");

    Operator(String id)
    {
      this.id = id;
    }

    public String id;

    /**
     * Returns the first operator whose JAI id equals name, or null when none matches.
     */
    public static Operator getOperator(String name)
    {
      for (Operator operator : Operator.values())
      {
        if (operator.id.equals(name))
        {
          return operator;
        }
      }
      return null;
    }

    /**
     * Names that may be requested as the last op of the chain: "any" plus the lookup and scale
     * ids.
     */
    public static List<String> getLastOperatorNames()
    {
      ArrayList<String> result = new ArrayList<String>();
      result.add("any");
      result.add(LOOKUP.id);
      result.add(SCALE.id);

      return result;
    }

  }

  protected enum OperationsOrder
  {
    NONE, CONTRAST_BEFORE_SCALE, SCALE_BEFORE_CONTRAST
  }


  private static final Logger
      LOGGER =
      LoggerFactory.getInstance().getDefaultLogger();

  private static final Logger
      JAI_SCALE_LOGGER =
      LoggerFactory.getInstance()
                   .getLogger(LoggerCategory.TM_JAI, PacsLoggerSubCategory.PACS_JAI_SCALE);

  private JAI jai;

  /**
   * Last op created per operator; a later op of the same operator replaces the earlier entry.
   */
  Map<Operator, RenderedOp> singleOps = new Hashtable<Operator, RenderedOp>();
  // Op blocks keyed by operator; a block may be registered under several operators.
  Map<Operator, RenderedOpBlock> blockOps = new Hashtable<Operator, RenderedOpBlock>();
  /**
   * Blocks in chain order: each block's first op takes its source from the previous block's last
   * op, the first block reads getSource().
   */
  Vector<RenderedOpBlock> orderedBlockOps = new Vector<RenderedOpBlock>();

  /**
   * -1 marks "no zoom params built yet", so the next getZoomParams call cannot match and returns a
   * full parameter vector.
   */
  private float zoomX = -1;
  private float zoomY = -1;
  private float offsetX = 0;
  private float offsetY = 0;
  private Interpolation interpolationType = null;
  protected JAIRenderingInterface renderer = null;
  protected List<Operator> excludedOperators = new Vector<Operator>();
  protected boolean isPartOfFusionImage = false;


  protected float rescaleFactor = -1;
  protected List<TransposeType> transposeTypes = new ArrayList<TransposeType>();

  private boolean forceTileMode;

  /**
   * A flag that should be used while debugging or benchmarking, which disables tile caching in the JAI engine. The
   * final application
   * should always set this to false!
   */
  public static boolean forceDisableTileCache = false;

  /**
   * create a new JAIRenderedImage object.
   *
   * @param r the renderer for this image
   */
  protected JAIRenderedImage(JAIRenderingInterface r)
  {
    super();
    renderer = r;
    // When set, the tile-caching JAI instance is used even if the size and modality rules disable
    // the cache.
    forceTileMode = thisLorratecApplicationCommon.getBooleanProperty("JAI.forceTileCache", false);
  }

  /**
   * reset precomputed values
   */
  public void resetPrecomputedValue()
  {
    updateZoomParams(false);
  }

  public boolean optimizeForNavigation()
  {
    return setLastOp(Operator.SCALE);
  }

  public boolean optimizeForMagnifier()
  {
    return setLastOp(Operator.SCALE);
  }


  /**
   * @return the basic image (to be overriden by subclasses)
   */
  protected abstract PlanarImage getSource();

  protected abstract void createImage();

  /**
   * Create all initial ops, choosing whether the JAI tile cache is used from the image size and modality.
   */
  protected void createAllOps()
  {
    // Locked on orderedBlockOps so setLastOp cannot reorder the chain while it is being rebuilt.
    synchronized (orderedBlockOps)
    {
      singleOps = new Hashtable<Operator, RenderedOp>();
      blockOps = new Hashtable<Operator, RenderedOpBlock>();
      orderedBlockOps.removeAllElements();

      boolean isTileCacheEnabled = true;
      // Volumic studies with more than 8 slices start without the tile cache; the raster size test
      // below can still turn it back on.
      if (renderer != null
          && getImageSlice() != null
          && getImageSlice().getDicomImage() != null
          && getImageSlice().getDicomImage().getDicomStudy() != null
          && DicomUtilities.isPotentialVolumicModality(getImageSlice().getDicomImage().getDicomStudy().getModality())
          && getImageSlice().getDicomImage().getDicomStudy().getNbSlices() > 8)
      {
        isTileCacheEnabled = false;
      }
      if (renderer != null && getImageSlice() != null && getImageSlice().getDicomImage() != null
          && getImageSlice().getDicomImage().getPixelRaster() != null)
      {
        // Raster size in bits; 512 x 512 at 16 bits gives 4,194,304, exactly the 4 * 1024 * 1024
        // limit, so no cache. Sizes between the two limits keep the volumic decision.
        int
            size =
            getImageSlice().getDicomImage().getPixelRaster().height
            * getImageSlice().getDicomImage().getPixelRaster().width
            * getImageSlice().getDicomImage().getPixelRaster().getBitsPerPixel();
        if (size <= 4 * 1024 * 1024)
        {
          isTileCacheEnabled = false;
        }
        else if (size >= 15 * 1024 * 1000)
        {
          isTileCacheEnabled = true;
        }
      }

      // The static debugging flag overrides every size rule.
      final boolean enableTileCache = isTileCacheEnabled && !forceDisableTileCache;
      JAIEngine.setTileCacheEnabled(enableTileCache);
      if (!enableTileCache && !forceTileMode)
      {
        jai = JAIEngine.getJAIWithoutTileCache();
      }
      else
      {
        jai = JAIEngine.getJAIWithTileCache();
      }
      createOps();
    }
  }


  /**
   * Generate all required JAI 'ops' for this image.
   */
  protected abstract void createOps();


  /**
   * Add a scale operation for the given image.
   *
   * @param pi the image to rescale.
   * @return the rendered op
   */
//todo TO CHECK: don't add the scale op if the zoom factor is '1'?
  protected PlanarImage createScaleOp(PlanarImage pi)
  {
    if (!excludedOperators.contains(Operator.SCALE))
    {
      // ensure that next call to updateZoomParams(...) will always build new zoom params (and thus create the zoom op)
      zoomX = -1;
      zoomY = -1;
      offsetX = 0;
      offsetY = 0;
      interpolationType = null;

      RenderedOpBlock opScale = new RenderedOpBlock();
      ParameterBlock pb_scale = new ParameterBlock();
      pb_scale.addSource(pi);
      pb_scale.setParameters(getZoomParams());
      RenderedOp result = createSingleOp(Operator.SCALE, pb_scale, opScale);
      result.getRenderingHints().put(
          RenderingHints.KEY_ALPHA_INTERPOLATION,
          RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
      result.getRenderingHints().put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
      // The BORDER_COPY extender makes the scale op read edge pixels instead of
      // leaving blanks at the image edges.
      result.setRenderingHint(JAI.KEY_BORDER_EXTENDER, BorderExtender.createInstance(BorderExtender.BORDER_COPY));
      addBlockOp(opScale, new Operator[]{Operator.SCALE});
      return result;
    }
    return pi;
  }

  protected PlanarImage createPostProcessingOp(PlanarImage pi)
  {
    // Transposes come from the first displayed image only and are chained in list order, each fed
    // by the previous result.
    transposeTypes =
        getImageSlice().getDisplayedImages().get(0).getParameters().getTransposeTypes();

    for (TransposeType transposeType : transposeTypes)
    {
      Operator op = null;
      if (transposeType == TransposeDescriptor.FLIP_HORIZONTAL)
        op = Operator.FLIP_HORIZ;
      else if (transposeType == TransposeDescriptor.FLIP_VERTICAL)
        op = Operator.FLIP_VERT;
      else if (transposeType == TransposeDescriptor.ROTATE_90 || transposeType == TransposeDescriptor.ROTATE_180
          || transposeType == TransposeDescriptor.ROTATE_270)
        op = Operator.ROTATE;

      // Transpose types other than flips and the three rotations are skipped.
      if (op != null && !excludedOperators.contains(op))
      {
        RenderedOpBlock opPostPro = new RenderedOpBlock();
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(pi).add(transposeType);
        pi = createSingleOp(op, pb, opPostPro);
        addBlockOp(opPostPro, new Operator[]{op});
      }
    }
    return pi;
  }


  /**
   * Send a new Operation to JAI
   *
   * @param op    the name of the operation, following the JAI op registry name.
   * @param pb    the parameter block to send to createOp
   * @param block the block to add the created op to
   */
  protected RenderedOp createSingleOp(Operator op, ParameterBlock pb, RenderedOpBlock block)
  {
    RenderedOp operation = null;
    operation = getJAI().createNS(op.id, pb, null);
    singleOps.put(op, operation);
    block.addOp(operation);
    return operation;
  }


  /**
   * Appends the block to the chain and maps each listed operator to it.
   */
  protected void addBlockOp(RenderedOpBlock op, Operator... ops)
  {
    orderedBlockOps.addElement(op);
    for (Operator op1 : ops)
    {
      blockOps.put(op1, op);
    }
  }

  /**
   * A run of ops moved as one unit by setLastOp; ops are in chain order, first op is the block's
   * input.
   */
  protected static class RenderedOpBlock
  {
    Vector<RenderedOp> ops = new Vector<RenderedOp>();

    public RenderedOpBlock()
    {
    }

    void addOp(RenderedOp op)
    {
      ops.addElement(op);
    }

    public RenderedOp getFirstOp()
    {
      if (ops.isEmpty())
        return null;
      return ops.firstElement();
    }

    public RenderedOp getLastOp()
    {
      if (ops.isEmpty())
        return null;
      return ops.lastElement();
    }
  }


////////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////      ops order management
////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Sets the operation provided in first arguments as last applied in the image.
   *
   * @param op the operation that is to be send last
   * @return true if the new last op has properly been set, or false if this was not possible or had no effect.
   */
  protected boolean setLastOp(Operator op)
  {
    // Only acts when the subclass keeps no fixed contrast/scale order; returns false if the
    // operator is excluded, has no block or is already last.
    if (!excludedOperators.contains(op))
    {

      if (getOperationsOrder() == OperationsOrder.NONE)
        synchronized (orderedBlockOps)
        {
          RenderedOpBlock opBlock = blockOps.get(op);
          if (opBlock == null)
            return false;
          else
          {
            int index = orderedBlockOps.indexOf(opBlock);
            if (index == orderedBlockOps.size() - 1) // opBlock is already at the end, abort.
              return false;
            else
            {
              RenderedOpBlock afterBlock = orderedBlockOps.elementAt(index + 1);

              // remove current op binding
              if (index > 0)
                afterBlock.getFirstOp().setSources(opBlock.getFirstOp().getSources());
              else
                afterBlock.getFirstOp().setSource(getSource(), 0);

              orderedBlockOps.removeElementAt(index);

              RenderedOpBlock lastOpBlock = orderedBlockOps.elementAt(orderedBlockOps.size() - 1);
              // The moved block now reads the output of what was last, so the chain stays linear.
              opBlock.getFirstOp().setSource(lastOpBlock.getLastOp(), 0);
              orderedBlockOps.addElement(opBlock);

              return true;
            }
          }

        }
    }
    return false;
  }

  protected RenderedOp getLastOp()
  {
    if (orderedBlockOps.isEmpty())
      return null;
    else
    {
      RenderedOp lastOp = orderedBlockOps.lastElement().getLastOp();
      return lastOp;
    }
  }
////////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////      ops parameters update
////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Sets the brightness and contrast values of the underlying {@link javax.media.jai.operator.RescaleDescriptor} op
   *
   * @return true if the operation was succesful.
   */
  public abstract boolean updateContrastAndBrightness();

  /**
   * Sets the transparency value of the underlying {@link javax.media.jai.operator.RescaleDescriptor} op.
   * <br>This is valid for multi-layer renderers only. <br>For single-layer renderers: does nothing and returns false.
   *
   * @return true if the operation was succesful.
   */
  @SuppressWarnings({"SameReturnValue", "WeakerAccess"})
  public boolean updateTransparency()
  {
    return false;
  }

  /**
   * Sets the parameters of the specified op, in order to redraw the result image with a different scale.
   *
   * @return true if the proces was succesful, false if either an exception has been thrown, or if no operation has
   *         been made.
   */
  public boolean updateZoom()
  {
    // Off the Swing thread, the update is run synchronously on the event dispatch thread and its
    // result returned; on interruption or failure it logs and returns false.
    if (!SwingUtilities.isEventDispatchThread())
    {
      try
      {
        final List<Boolean> result = new ArrayList<Boolean>();
        SwingUtilities.invokeAndWait(new Runnable()
        {
          public void run()
          {
            result.add(updateZoom());
          }
        });
        return result.get(0);
      }
      catch (InterruptedException | InvocationTargetException e)
      {
        LOGGER.error(e.getMessage(), e);
        return false;
      }
    }
    else
      return updateZoomParams(true);
  }

  /**
   * Set the parameters of the op, and make it the last one executed if asked for.
   *
   * @param op          the name of the op whose parameters are to be set
   * @param v           the parameters
   * @param setOpAsLast whether this op must be sent the last one.
   * @return true if the op has been set as last op.
   */
  protected boolean setOpParameters(Operator op, Vector<Object> v, boolean setOpAsLast)
  {
    if (excludedOperators.contains(op))
    {
      return false;
    }

    // No op for this operator means nothing is updated and false is returned.
    RenderedOp operation = singleOps.get(op);
    if (operation != null)
    {
      operation.setParameters(v);
      if (setOpAsLast)
      {
        return setLastOp(op);
      }
    }

    return false;
  }


  /**
   * Set the parameters of the 'scale' step in rendering image.
   *
   * @param applyOpAsLast whether the scale operation must be the last applied in the computed image.
   * @return true if the scale op has been set as last op.
   */
  protected boolean updateZoomParams(boolean applyOpAsLast)
  {
    Vector<Object> v = getZoomParams();

    // Null means excluded scale or unchanged parameters, so no op update is made.
    if (v != null)
    {
      return setOpParameters(Operator.SCALE, v, applyOpAsLast);
    }

    return false;
  }

  protected Vector<Object> getZoomParams()
  {
    if (excludedOperators.contains(Operator.SCALE))
    {
      return null;
    }

    float myZoomX = renderer.myImageSlice.getZoomFactorX();
    float myZoomY = renderer.myImageSlice.getZoomFactorY();
    // Non-positive zoom factors fall back to 1.
    if (myZoomX <= 0 || myZoomY <= 0)
    {
      myZoomX = myZoomY = 1;
    }

    // Apply the rescale factor, if any
    if (rescaleFactor > 0)
    {
      // Example: zoom 2 with rescaleFactor 0.5 gives an effective zoom of 1.
      myZoomX *= rescaleFactor;
      myZoomY *= rescaleFactor;
    }


    // Offsets are where image coordinate 0 lands on the display.
    float myOffsetX = (float) renderer.myImageSlice.computeDisplayXDouble(0.);
    float myOffsetY = (float) renderer.myImageSlice.computeDisplayYDouble(0.);

    Interpolation myInterpolationType = getInterpolationType();
    // At zoom 1 no resampling happens, so nearest neighbour avoids needless smoothing.
    if ((myZoomX == 1.) && (myZoomY == 1.))
    {
      myInterpolationType = javax.media.jai.Interpolation.getInstance(javax.media.jai.Interpolation.INTERP_NEAREST);
    }

    // Identical parameters return null so callers skip the op update.
    if (zoomX == myZoomX && zoomY == myZoomY && offsetX == myOffsetX && offsetY == myOffsetY && interpolationType
                                                                                               == myInterpolationType)
    {
      return null;
    }

    zoomX = myZoomX;
    zoomY = myZoomY;
    offsetX = myOffsetX;
    offsetY = myOffsetY;
    interpolationType = myInterpolationType;

    // Order follows the JAI scale op: xScale, yScale, xTrans, yTrans, interpolation.
    Vector<Object> res = new Vector<Object>();
    res.addElement(myZoomX);
    res.addElement(myZoomY);
    res.addElement(myOffsetX);
    res.addElement(myOffsetY);
    res.addElement(myInterpolationType);

    if (JAI_SCALE_LOGGER.isTraceEnabled())
    {
      JAI_SCALE_LOGGER.trace(
          String.format(
              "JAI: new zoom params, z: %4.2f, %4.2f (%3.0f x %3d), off: %5.1f, %5.1f, img: %d x %d",
              myZoomX,
              myZoomY,
              renderer.myImageSlice.getSliceParam().getZoomInside(),
              renderer.myImageSlice.getSliceParam().getLastRatio(),
              myOffsetX,
              myOffsetY,
              renderer.myImageSlice.getDisplayedImageDimension().width,
              renderer.myImageSlice.getDisplayedImageDimension().height));
    }
    return res;
  }

  /**
   * Generates a rescaled image, that can be used in order to create a magnifying effect.
   *
   * @param magnification the magnification factor for the new op
   * @param center        the point around which the magnified image will be centered. Should be expressed in window
   *                      coordinates (ie, current image coordinates on the <b>screen</b>).
   */
  protected RenderedOp getMagnifiedImage(int magnification, Point center)
  {
    // Moving SCALE last lets its current parameters be reused below.
    setLastOp(Operator.SCALE); // ensure that operations prior to the scaling op are redrawn

    ParameterBlock pb = new ParameterBlock();
    // whether magnified image results from a scale action on an already scaled image, or it is the first scale operation of image super chain.
    if (getLastOp() == singleOps.get(Operator.SCALE))
    { // if last op is SCALE, magnified params are a X'multiple' of current zoom params, around point center.
      // Each translation keeps center fixed: with offset 10, magnification 3 and center.x 100,
      // xTrans becomes 30 + 100 * (1 - 3) = -170.
      Vector<Object> params = getLastOp().getParameters();
      params.set(0, ((Float) params.get(0)) * magnification);
      params.set(1, ((Float) params.get(1)) * magnification);
      params.set(2, ((Float) params.get(2)) * magnification + center.x * (1 - magnification));
      params.set(3, ((Float) params.get(3)) * magnification + center.y * (1 - magnification));
      params.set(4, getInterpolationType());

      pb.setParameters(params);
      // The new scale reads the scale's input, replacing the current zoom instead of stacking on
      // it.
      pb.addSource(getLastOp().getSourceObject(0));
    }
    else
    {
      Vector<Object> params = new Vector<Object>();
      params.add((float) magnification);
      params.add((float) magnification);
      // Scale by magnification about center: translation is center * (1 - magnification).
      params.add((float) (center.x * (1 - magnification)));
      params.add((float) (center.y * (1 - magnification)));
      params.add(getInterpolationType());
      pb.setParameters(params);
      pb.addSource(getLastOp());
    }

    // The returned op is not added to the chain maps, so the displayed chain is left unchanged.
    return getJAI().createNS(Operator.SCALE.id, pb, null);
  }

  private Interpolation getInterpolationType()
  {
    if (!mayImageBeInterpolated())
    {
      return Interpolation.getInstance(Interpolation.INTERP_NEAREST);
    }
    return Interpolation.getInstance(Interpolation.INTERP_BILINEAR);
  }

  protected abstract boolean mayImageBeInterpolated();

  /**
   * @return true if the JAI chain is ready to be displayed, false if it is empty.
   */
  protected boolean isReady()
  {
    return (!singleOps.isEmpty()) && (!orderedBlockOps.isEmpty());
  }

  /**
   * @return the requested order between contrast changes and image scaling.
   */
  protected OperationsOrder getOperationsOrder()
  {
    return OperationsOrder.NONE;
  }

  protected JAI getJAI()
  {
    // Falls back to the default engine when createAllOps has not picked an instance.
    if (jai == null)
      jai = JAIEngine.getDefaultInstance();
    return jai;
  }

  protected ImageSlice getImageSlice()
  {
    return renderer.myImageSlice;
  }

}
