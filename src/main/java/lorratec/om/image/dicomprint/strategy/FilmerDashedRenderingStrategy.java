package lorratec.om.image.dicomprint.strategy;

import java.awt.BasicStroke;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageUtilities;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.RenderingStrategy;

/**
 * This rendering strategy will be used for all the rendering (Lines & Labels) that have to be drawn on a printed image
 * Dashed Rendering strategy
 */
public class FilmerDashedRenderingStrategy extends RenderingStrategy {

   /**
    * The stroke is chosen per slice: on-screen slices get a 2px dashed line that thickens to 4px
    * when focused, printed slices keep 2px in both states.
    */
   @Override
   public void setContext(final ImageSlice sl, final ComplexObject co) {
      super.setContext(sl, co);
      if (!(sl instanceof ImageUtilities.FilmerImageSlice)) {
         // Dash array { 9 } gives 9px dashes alternating with 9px gaps, starting at phase 0.
         normalStroke = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { 9 }, 0);
         focusedStroke = new BasicStroke(4, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { 9 }, 0);
      } else {
         normalStroke = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { 9 }, 0);
         // Same width as normalStroke so focus does not change the line on film.
         focusedStroke = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { 9 }, 0);
      }
   }
}
