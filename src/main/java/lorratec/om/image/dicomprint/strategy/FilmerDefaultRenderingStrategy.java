package lorratec.om.image.dicomprint.strategy;

import java.awt.BasicStroke;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageUtilities;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.RenderingStrategy;

/**
 * This rendering strategy will be used for all the rendering (Lines & Labels) that have to be drawn on a printed image
 * Default Rendering strategy 
 */
public class FilmerDefaultRenderingStrategy extends RenderingStrategy {
   
   /**
    * On screen the focused stroke doubles from 2 to 4px. On a printed slice both strokes are 2px,
    * so focus never shows on film.
    */
   @Override
   public void setContext(final ImageSlice sl, final ComplexObject co) {
      super.setContext(sl, co);
      if (!(sl instanceof ImageUtilities.FilmerImageSlice)) {
         normalStroke = new BasicStroke(2);
         focusedStroke = new BasicStroke(4);
      } else {
         // The slice is a printed image , we are in the Filmer
         normalStroke = new BasicStroke(2);
         focusedStroke = new BasicStroke(2);
      }
   }

}
