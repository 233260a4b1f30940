/*
 * Swing table model that shows viewers in four columns: title, simple class name, display layout
 * file for image slice viewers, and screen position. The constructor that takes a list registers
 * with ViewerManager, so each viewer added or removed triggers a full table refresh. Rows are read
 * straight from the list it was given.
 */
package lorratec.awt;

import java.io.Serializable;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import lorratec.om.Viewer;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.StringUtilities;

public class ViewerManagerTableModel extends AbstractTableModel implements Serializable, ViewerManager.ViewerListener {
	
	private List<Viewer> viewers = null;

	public ViewerManagerTableModel() {
		super();
	}

	public ViewerManagerTableModel(List<Viewer> viewers) {
		super();
		this.viewers = viewers;
		ViewerManager.addViewerListener(this);
	}

	@Override
	public String getColumnName(int column) { 
		switch(column){
			case 0: return "Name";
			case 1: return "class";
			case 2: return "type";
			case 3: return "position";			
		}
		return "";
	}

	public int getColumnCount() {
		return 4;
	}

	public int getRowCount() {
		return viewers.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Viewer v = viewers.get(rowIndex);
		switch(columnIndex){
		case 0: return v.getTitle();
		case 1: {
			String classNameWithPackage = v.getClass().getName();
			// The class name is split on dots and the last token kept, so
			// "lorratec.om.image.ImageSliceViewer" shows as "ImageSliceViewer".
			String tokens[] = StringUtilities.getTokens(classNameWithPackage, ".", false);
			String className = tokens[tokens.length - 1];
			return className;
		}
		case 2:
			String displayFile = "";
			// Only image slice viewers have a layout name; other viewers leave the cell empty.
			if (v instanceof ImageSliceViewer) 
				displayFile = ((ImageSliceViewer)v).getImageWindowParam().getOriginalDisplayLayoutName() + ".display";
			return displayFile; 
		case 3: {
			return "(" + v.getX() + "," + v.getY() + ")";
		}
	}
		return "";
	}
	
	/**
	 * The event carries no row index, so the whole table is redrawn from its list.
	 */
	@Override
	public void addViewer(Viewer v) {
		fireTableDataChanged();
	}
	@Override
	public void removeViewer(Viewer v) {
		fireTableDataChanged();
	}
}
