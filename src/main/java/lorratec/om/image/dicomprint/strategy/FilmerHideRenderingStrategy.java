package lorratec.om.image.dicomprint.strategy;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageUtilities;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.RenderingStrategy;

/**
 * This rendering strategy will be used for all the rendering (Lines & Labels) that have to be drawn on a printed image
 * Hide Rendering Strategy
 */
public class FilmerHideRenderingStrategy extends RenderingStrategy {
   
   /**
    * Objects stay visible on screen and are hidden only when the slice is a printed
    * FilmerImageSlice.
    */
   @Override
   public void setContext(final ImageSlice sl, final ComplexObject co) {
      super.setContext(sl, co);
      // Set after super.setContext so this value wins over whatever the parent assigned.
      visible = !(sl instanceof ImageUtilities.FilmerImageSlice);
   }

}
