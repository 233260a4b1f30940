package lorratec.generic.onlineinfo;

import java.awt.Frame;

import javax.swing.JPopupMenu;
import javax.swing.table.TableModel;

/**
 * Supplies the popup menu for selected rows of an online information table.
 */
public interface IOnlineInfoPopupListener {
   /**
    * Builds the popup menu shown for the selected rows of the table model.
    * @param model the table model.
    * @param selectedColumns the columns inside the model
    * @param selectedRows the selected rows inside the model
    * @param owner the owner frame
    * @return the popup menu
    */
   public JPopupMenu buildPopup(TableModel model, int[] selectedColumns, int selectedRows, Frame owner);
}
