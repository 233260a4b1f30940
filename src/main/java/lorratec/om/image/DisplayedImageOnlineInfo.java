/*
 * Exposes a DisplayedImage as an online-info entry. The modality from the image's DICOM header
 * serves as its name, and a read-only two-column table lists the image's min, max, rescale slope
 * and rescale intercept.
 */
package lorratec.om.image;

import java.util.Vector;

import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;

public class DisplayedImageOnlineInfo implements IOnlineInfo {

   private final DisplayedImage displayedImage;

   public DisplayedImageOnlineInfo(DisplayedImage displayedImage) {
       this.displayedImage = displayedImage;
   }

   /**
    * {@inheritDoc }
    */
   @SuppressWarnings("unchecked")
   public java.util.Vector getPath() {
      // Returns a fresh empty Vector on each call, so this entry reports no path.
      return new Vector();
   }

   /**
    * {@inheritDoc }
    */
   public String getName() {
      return this.displayedImage.getDicomImage().getDicomHeader().getModality();
   }

   /**
    * {@inheritDoc }
    */
   public javax.swing.table.TableModel getTableModel() {
      // Built anew on every call, so the values reflect the image at call time; the intercept row
      // reads getShift.
      DefaultReadOnlyTableModel model = new DefaultReadOnlyTableModel(new String[]{"name", "value"}, 0);
      model.addRow(new Object[]{"min", this.displayedImage.getDicomImage().getMin()});
      model.addRow(new Object[]{"max", this.displayedImage.getDicomImage().getMax()});
      model.addRow(new Object[]{"rescale slope", this.displayedImage.getDicomImage().getSlope()});
      model.addRow(new Object[]{"rescale intercept", this.displayedImage.getDicomImage().getShift()});
      return model;
   }

   /**
    * {@inheritDoc }
    */
   public int[] getColumnWidth() {
      return null;
   }

}
