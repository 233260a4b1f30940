package lorratec.om.image;

import java.awt.image.renderable.ParameterBlock;
import java.util.Vector;

import javax.media.jai.RenderedOp;

/**
 * This class creates and manages the JAI ops for an individual 'layer' of the renderer, sent to the renderer in order
 * to be fused with others. <p>Its specialty when compared to superclass {@link JAIRenderedSingleImage} is that it
 * processes transparency ops.
 */
@SuppressWarnings({"WeakerAccess"})
public class JAIRenderedLayerImage extends JAIRenderedSingleImage
{

  // last transparency value used to build the alpha params
  private int transparency = -1;

  /**
   * Create a JAI renderer for a DisplayedImage
   */
  public JAIRenderedLayerImage(JAIRenderingInterface renderer, DisplayedImage image)
  {
    super(renderer, image);
  }

  /**
   * Generate all required JAI 'ops' for this image.
   */
  @SuppressWarnings("Duplicates")
  protected void createOps()
  {
    // Resetting to -1 lets the next getAlphaParams build parameters even if the transparency value
    // is unchanged.
    transparency = -1; // ensure that the next alpha params request builds new params
    super.createOps();
  }

  /**
   * Get the alpha layer parameters.
   */
  @SuppressWarnings("JavadocReference")
  private Vector<Object> getAlphaParams()
  {
    ImageSliceViewer viewer = renderer.myImageSlice.getImageSliceViewer();
    if (viewer == null)
    {
      return null;
    }
    DisplayedStudy study = viewer.getBaseDisplayedStudy(); // always use the base study
    int trans = study.getImageWindowParam().getTransparency();

    // Parameters are built only when the value changed and lies in 0 to 255; otherwise null is
    // returned.
    if (transparency!=trans && trans>=0 && trans<=255)
    {
      Byte[] bandValues = new Byte[1];
      // Values above 127 become negative bytes; the bit pattern is kept.
      bandValues[0] = (byte)trans;
      transparency = trans;
      Vector<Object> params = new Vector<Object>();
      // Order follows the JAI constant op: width, height, band values, sized to the layer's
      // pixels.
      params.add(new Float( pixels.getWidth() ));
      params.add(new Float( pixels.getHeight() ));
      params.add(bandValues);
      return params;
    }
    return null;
  }

  /** Applies the op, that sets the alpha bands in the parameter.
   *  @return the transparency layer or null if no transparency layer is displayed
   *  */
  @SuppressWarnings({"WeakerAccess", "JavadocReference"})
  public RenderedOp getAlphaChannel()
  {
    // Null when there is no viewer, the transparency is unchanged or out of range.
    Vector<Object> v = getAlphaParams();
    if (v!=null)
    {
      ParameterBlock pbAlpha = new ParameterBlock();
      pbAlpha.setParameters(v);
      return getJAI().createNS(Operator.CONSTANT.id, pbAlpha, null);
    }
    return null;
  }
}
