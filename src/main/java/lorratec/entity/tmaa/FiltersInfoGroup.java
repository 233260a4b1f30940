/*
 * Publishes every filter held by the FilterListManager singleton as one online-info entry under
 * the path Lorratec, Filters. getOnlineinfos builds a fresh vector of adapters on each call, while
 * the manager is fetched once and kept in a static field shared by all instances. Each adapter
 * names itself after its filter, takes its table from the filter, and offers a popup to open the
 * filter's file or its containing folder.
 */
package lorratec.entity.tmaa;

import java.awt.Frame;
import java.io.File;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.TableModel;

import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.util.FileActions;

public class FiltersInfoGroup implements IOnlineInfoGroup
{
	static private FilterListManager filterListMgr = null;
	protected static class FilterOnlineInfoAdapter implements IOnlineInfo, IOnlineInfoPopupListener
	{
		public Filter filter;
		
		protected FilterOnlineInfoAdapter(Filter filter)
		{
			this.filter = filter;
		}

		public String getName()
		{
			return filter.getFilterName();
		}

		public Vector getPath()
		{
			Vector path = new Vector();
			path.addElement("Lorratec");
			path.addElement("Filters");
			return path;
		}

		public TableModel getTableModel()
		{
			return filter.buildTableModel();
		}
		
	  	public int[] getColumnWidth()
	  	{
	  		return null;
	  	}

		@Override
		public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol, Frame parentFrame)
		{
			// The popup ignores the selection; both items act on the filter's own file.
			JPopupMenu popupMenu = new JPopupMenu();
			String fileName = filter.getFilterFileName();
			File file = new File(fileName);
			popupMenu.add(new JMenuItem(new FileActions.OpenFileAction(file)));
			popupMenu.add(new JMenuItem(new FileActions.OpenContainingFolderAction(file)));
			return popupMenu;
		}
	}

	public Vector getOnlineinfos()
	{
		Vector infos = new Vector();

		if(filterListMgr == null)
			filterListMgr = FilterListManager.getUniqueInstance();

		for (int i=0; i < filterListMgr.getNumberOfFilters(); i++)
		{
			Filter filter = filterListMgr.getFilter(i);		
			infos.addElement(new FilterOnlineInfoAdapter(filter));
		}
		return infos;
	}
}
