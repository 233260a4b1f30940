/*
 * Swing table model that lists every viewer known to ViewerManager in five read-only columns:
 * title, simple class name, hanging protocol name, display layout names and screen position. It
 * registers as a viewer listener when built, and each add or remove event runs the overridden
 * fireTableDataChanged, which reloads the list before the table is told to redraw. getViewer also
 * fetches the list again on each call, so cell values follow ViewerManager's current list, and a
 * row that no longer exists shows empty text. getFileName maps the hanging protocol and display
 * columns to the underlying file names.
 */
package lorratec.awt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageWindowParam;
import lorratec.util.StringUtilities;

/**
 * This class is a table model for a list of viewers.
 */
public class ViewersTableModel extends AbstractTableModel implements Serializable, ViewerManager.ViewerListener {

    // attributes

    private List<Viewer> viewerList;

    // API

    /**
     * This constructor sets the list of viewers which this table displays.
     */
    public ViewersTableModel()
    {
        // get notified when viewers are added or removed
        ViewerManager.addViewerListener(this);

        // The first copy lets getRowCount report a size before any add or remove event arrives.
        this.viewerList = ViewerManager.getViewerList();
    }

    @Override
    public String getColumnName(int column)
    {
        switch(column) {
            case 0:
                return "title";
            case 1:
                return "type";
            case 2:
                return "hanging protocol";
            case 3:
                return ".display";
            case 4:
                return "position";
            default:
                return "";
        }
    }

    @Override
    public int getColumnCount()
    {
        return 5;
    }

    @Override
    public int getRowCount()
    {
        // Before any list is loaded the table shows zero rows instead of failing.
        if (viewerList != null) {
            return viewerList.size();
        }

        return 0;
    }

    /**
     * Turns one viewer into the text for one column; the hanging protocol and display columns only
     * have content for DicomStudyViewer.
     */
    private String getStringsFromViewer(Viewer v, int columnIndex) {
        switch(columnIndex) {
            case 0:
                //title
                return v.getTitle();
            case 1:
            {
                //type
                String classNameWithPackage = v.getClass().getName();
                String[] tokens = StringUtilities.getTokens(classNameWithPackage, ".", false);
                // For example, "lorratec.om.image.DicomStudyViewer" shows as "DicomStudyViewer".
                return tokens[tokens.length - 1];             // return the simple class name
            }
            case 2:
            {
                //hp
                String hpFile = "";
                // Other viewers keep an empty cell, and study viewers without hanging protocol
                // parameters show "none". A hanging protocol parameter with a null name also
                // leaves the cell empty.
                if (v instanceof DicomStudyViewer) {
                    ImageWindowParam imageWindowParam = ((DicomStudyViewer)v).getImageWindowParam();
                    if (imageWindowParam instanceof HangingProtocolParam) {
                        String originalHPName = ((HangingProtocolParam) imageWindowParam).getOriginalHangingProtocolName();
                        if (originalHPName != null) {
                            hpFile = originalHPName;
                        }
                    } else {
                        hpFile = "none";
                    }
                }
                return hpFile;
            }
            case 3:
                //display
                if (v instanceof DicomStudyViewer) {
                    List<String> displays = new ArrayList<String>();
                    // Adds one entry per displayed study and joins them with commas; two studies
                    // where only the second lacks a layout give "X,none".
                    for (DisplayedStudy displayedStudy : ((DicomStudyViewer)v).getDisplayedStudies()) {
                        ImageWindowParam imageWindowParam = displayedStudy.getImageWindowParam();
                        String originalDisplayLayoutName = imageWindowParam.getOriginalDisplayLayoutName();
                        if (originalDisplayLayoutName != null) {
                            displays.add(originalDisplayLayoutName);
                        } else {
                            displays.add("none");
                        }
                    }
                    return StringUtilities.concatenateStrings(displays, ",");
                } else {
                    // Viewers that are not study viewers show "-".
                    return "-";
                }
            case 4:
                return "(" + v.getX() + "," + v.getY() + ")";
            default:
                return "";
        }
    }

    /**
     * Returns the layout file name, not the display name, taken from the viewer's own image window
     * parameters rather than from each displayed study; null for other viewers.
     */
    private String getDisplayFileNameFromViewer(Viewer v) {
        String displayFile = null;
        if (v instanceof DicomStudyViewer)
        {
            displayFile = ((DicomStudyViewer)v).getImageWindowParam().getOriginalDisplayLayoutFileName();
        }
        return displayFile;
    }

    /**
     * Null when the viewer is not a study viewer, has no hanging protocol parameters, or has no
     * file name.
     */
    private String getHangingProtocolFileNameFromViewer(Viewer v) {
        String hpFile = null;
        if (v instanceof DicomStudyViewer) {
            ImageWindowParam imageWindowParam = ((DicomStudyViewer)v).getImageWindowParam();
            if (imageWindowParam instanceof HangingProtocolParam) {
                String originalHPName  = ((HangingProtocolParam) imageWindowParam).getOriginalHangingProtocolFileName();
                if (originalHPName != null)
                    hpFile = originalHPName;
            }
        }
        return hpFile;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // A stale or out-of-range row gives an empty string instead of an exception.
        Viewer v = getViewer(rowIndex);
        if (v != null) {
            return getStringsFromViewer(v, columnIndex);
        } else {
            return "";
        }
    }

    public Viewer getViewer(int rowIndex) {
        // Each lookup reloads the list, so a row index is resolved against ViewerManager's current
        // viewers even between refresh events.
        this.viewerList = ViewerManager.getViewerList();

        if (viewerList != null && rowIndex >= 0 && rowIndex < viewerList.size()) {
            return viewerList.get(rowIndex);
        }

        return null;
    }

    /**
     * Column 2 is the hanging protocol and column 3 the display, matching getColumnName; any other
     * column, or an invalid row, returns null.
     */
    public String getFileName(int selectedRow, int selectedCol) {
        Viewer v = getViewer(selectedRow);
        if (v != null) {
            if (selectedCol == 2) {
                return getHangingProtocolFileNameFromViewer(v);
            } else if (selectedCol == 3) {
                return getDisplayFileNameFromViewer(v);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public void addViewer(Viewer v)
    {
        fireTableDataChanged();
    }

    @Override
    public void removeViewer(Viewer v)
    {
        fireTableDataChanged();
    }

    @Override
    public void fireTableDataChanged() {
        // The list must be reloaded before the table is notified, or the JTable would read the row
        // count of the old list.
        this.viewerList = ViewerManager.getViewerList();
        super.fireTableDataChanged();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
}
