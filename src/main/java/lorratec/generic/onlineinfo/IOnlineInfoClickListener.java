package lorratec.generic.onlineinfo;

import javax.swing.table.TableModel;

/**
 * Online information notified when the user clicks rows of its table.
 */
public interface IOnlineInfoClickListener extends IOnlineInfo{
	   /**
	    * This method is called when the user clicked some rows of the table model.
	    * @param model the table model
	    * @param selectedColumns the columns inside the model
	    * @param selectedRows the selected rows inside the model
	    */
	   public void onClicked(TableModel model, int[] selectedColumns, int selectedRows);

}
