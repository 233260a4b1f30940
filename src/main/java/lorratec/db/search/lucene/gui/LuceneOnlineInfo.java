/*
 * Exposes the Lucene search state as an online-info page: it is its own single-entry group, fills
 * a two-column table with the search mode plus rows from IndexManager, and offers a popup that
 * flips between Lucene and pure SQL search. The mode lives in thisLorratecApplication and is read
 * each time the table or popup is built.
 */
package lorratec.db.search.lucene.gui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.db.search.lucene.IndexManager;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

public class LuceneOnlineInfo implements IOnlineInfo, IOnlineInfoGroup, IOnlineInfoPopupListener
{
	public Vector getOnlineinfos()
	{
		// The group holds exactly one entry, this object.
		return VectorUtilities.newVector(this);
	}

	public Vector getPath()
	{
		return VectorUtilities.toVector(new String[] {"Lorratec","Database"});
	}

	public String getName()
	{
		return "Lucene";
	}

	public TableModel getTableModel()
	{
		DefaultTableModel model = new DefaultReadOnlyTableModel(new String[]{"Variable","Value"},0);
		// Shows "On" when pure SQL search is off, meaning Lucene is in use.
		model.addRow(new String[] { "Lucene accelerated search", (!thisLorratecApplication.isUsePureSqlSearch()) ? "On" : "Off"});
    List<String[]> list = null;
    try
    {
      list = IndexManager.getInstance().getOnlineInfos();
    }
    catch (IOException e)
    {
      // A failure is logged and the table is still returned with just the mode row.
      System_Out_Display.addSaveError("LuceneOnlineInfo.getTableModel: impossible to get infos from IndexManager: " + e);
    }

    if (list != null)
    {
      for (String [] info : list)
      {
        model.addRow(info);
      }
    }

		return model;
	}

	public int[] getColumnWidth()
	{
		// One width per column: 150 for Variable, 500 for Value.
		return new int[] {150,500};
	}

	public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol,Frame parentFrame)
	{
		JPopupMenu popup = new JPopupMenu();
    
    // The mode is captured once when the popup is built; the item's label and its action both use
    // this value, so clicking sets the opposite of what the label described.
    final boolean isUsePureSql = thisLorratecApplication.isUsePureSqlSearch();
		JMenuItem changeMenuItem = new JMenuItem(isUsePureSql
        ? "Switch to Lucene search mode"
        : "Switch to pure SQL search mode");
		changeMenuItem.addActionListener(new ActionListener()
        {public void actionPerformed(ActionEvent e)
        {
          thisLorratecApplication.setUsePureSqlSearch(!isUsePureSql);
          OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(LuceneOnlineInfo.this);
        }});
		popup.add(changeMenuItem);

		return popup;
	}

}
