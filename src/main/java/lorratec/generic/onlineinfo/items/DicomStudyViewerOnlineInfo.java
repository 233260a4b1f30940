/*
 * Describes one DICOM study viewer under Lorratec/Viewers, named by the viewer's title, with a
 * table holding the study id followed by the viewer's own name/value items. getOnlineSubInfos
 * nests the viewer's further infos one level below this entry by wrapping each in SubOnlineInfo.
 */
package lorratec.generic.onlineinfo.items;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.om.image.DicomStudyViewer;

public class DicomStudyViewerOnlineInfo implements IOnlineInfo {

	private final DicomStudyViewer viewer;

	/**
	 * Warning: it is displayed in the online info
	 * 
	 */
	public static class DicomStudyViewerOnlineInfoItem {
		public String name;
		public Object value;

		public DicomStudyViewerOnlineInfoItem(String name, Object value) {
			this.name = name;
			this.value = value;
		}
	}

	public DicomStudyViewerOnlineInfo(DicomStudyViewer viewer) {
		this.viewer = viewer;
	}

	public Vector<String> getPath() {
		Vector<String> path = new Vector<String>();
		path.addElement("Lorratec");
		path.addElement("Viewers");
		return path;
	}

	public String getName() {
		return viewer.getTitle();
	}

	public TableModel getTableModel() {
		DefaultReadOnlyTableModel defaultTableModel = new DefaultReadOnlyTableModel(new String[] { "name", "value" }, 0);
		defaultTableModel.addRow(new String[] { "Id", viewer.getDicomStudy().getId() });
		List<DicomStudyViewerOnlineInfoItem> items = viewer.getOnlineInfoItems();
		for (DicomStudyViewerOnlineInfoItem item : items) {
			// Values are arbitrary objects, so the row is built as Object[] rather than String[].
			defaultTableModel.addRow(new Object[] { item.name, item.value });
		}
		return defaultTableModel;
	}

	public int[] getColumnWidth() {
		return null;
	}

	public Collection<IOnlineInfo> getOnlineSubInfos() {
		Collection<IOnlineInfo> onlineInfos = viewer.getOnlineInfos();
		Collection<IOnlineInfo> result = new ArrayList<IOnlineInfo>();
		// getPath returns a fresh vector, so appending the title here leaves this entry's own path
		// unchanged; the result, e.g. Lorratec/Viewers/<title>, is the same vector passed to every
		// wrapper.
		Vector<String> path = getPath();
		path.add(getName());
		for (IOnlineInfo iOnlineInfo : onlineInfos) {
			result.add(new SubOnlineInfo(iOnlineInfo, path) );
		}
		return result;
	}
}
