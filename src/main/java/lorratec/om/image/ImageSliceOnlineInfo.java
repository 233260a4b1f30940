/*
 * Presents one ImageSlice as a group node in the online-info tree, named from its count, with an
 * empty path, an empty read-only table and no column widths. getOnlineinfos builds fresh children
 * on each call: one SubOnlineInfo per displayed image, all under the same one-element path holding
 * this slice's name.
 */
package lorratec.om.image;

import java.util.Vector;

import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.items.SubOnlineInfo;

public class ImageSliceOnlineInfo implements IOnlineInfo, IOnlineInfoGroup
{
    private final ImageSlice imageSlice;
    private final int count;

    public ImageSliceOnlineInfo(ImageSlice imageSlice, int count)
    {
        this.imageSlice = imageSlice;
        this.count = count;
    }

    public Vector getPath()
    {
        return new Vector();
    }

    public String getName()
    {
        return "Slice " + count;
    }

    public TableModel getTableModel()
    {
        return new DefaultReadOnlyTableModel();
    }

    public int[] getColumnWidth()
    {
        return null;
    }

    public Vector<IOnlineInfo> getOnlineinfos()
    {
        Vector<IOnlineInfo> result = new Vector<IOnlineInfo>();
        Vector<String> path = new Vector<String>();
        path.add(getName());
        for (DisplayedImage displayedImage : imageSlice.getDisplayedImages())
        {
            result.add(new SubOnlineInfo(new DisplayedImageOnlineInfo(displayedImage), path));
        }
        return result;
    }
}
