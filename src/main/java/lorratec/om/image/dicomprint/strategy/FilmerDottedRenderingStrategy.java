package lorratec.om.image.dicomprint.strategy;

import java.awt.BasicStroke;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageUtilities;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.RenderingStrategy;

/**
 * This rendering strategy will be used for all the rendering (Lines & Labels) that have to be drawn on a printed image
 * Dotted Rendering strategy
 */
public class FilmerDottedRenderingStrategy extends RenderingStrategy {

   /**
    * Dotted 2px line (2 on, 2 off), 4px when focused on screen; printed slices keep 2px in both states.
    */
   @Override
   public void setContext(final ImageSlice sl, final ComplexObject co) {
      // super.setContext runs first, because the strokes set after it must replace whatever the
      // parent assigned.
      super.setContext(sl, co);
      // The dash array {2} means 2 on and 2 off. The stroke is rebuilt on every context change.
      normalStroke = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { 2 }, 0);
      // Printed slices keep the same width when focused, so a selected object does not print
      // thicker than the others.
      if (!(sl instanceof ImageUtilities.FilmerImageSlice)) {
         focusedStroke = new BasicStroke(4, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { 2 }, 0);
      } else {
         focusedStroke = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { 2 }, 0);
      }
   }
}
