/*
 * Wraps each layout in its own info item that lists the layout's main fields and its criteria, and
 * that offers file actions in its popup when the layout has a file. The factory list is fetched on
 * every call to getOnlineinfos, so the items are built afresh each time.
 */
package lorratec.generic.onlineinfo.items;

import java.awt.Frame;
import java.io.File;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.entity.tmpTool.Criterion;
import lorratec.entity.tmpTool.LayoutFactory;
import lorratec.entity.tmpTool.LayoutLight;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.util.FileActions;

/**
 * One info item per layout returned by the factory, each shown under Lorratec/Layouts.
 */
public class LayoutsInfoGroup implements IOnlineInfoGroup {

    public LayoutsInfoGroup() {
    }

    // ..........................................................................................
    //
    // IOnlineInfoGroup implementation
    //
    // ..........................................................................................
    @Override
    public Vector getOnlineinfos() {
        Vector infos = new Vector();
        Vector layouts = LayoutFactory.generateLayoutLightList();
        for (int i = 0; i < layouts.size(); i++) {
            // Items follow the order of the factory's list; each element must be a LayoutLight or
            // the cast fails.
            LayoutLight layout = (LayoutLight) layouts.elementAt(i);
            infos.addElement(new LayoutLightOnlineInfoAdapter(layout));
        }
        return infos;
    }

    // ..........................................................................................
    //
    // Layout online info adapter
    //
    // ..........................................................................................
    protected static class LayoutLightOnlineInfoAdapter implements IOnlineInfo, IOnlineInfoPopupListener {

        /**
         * The wrapped layout supplies the item's name, rows and file; all items share the same
         * path, so they are told apart only by layout name.
         */
        public LayoutLight layout;

        protected LayoutLightOnlineInfoAdapter(LayoutLight lay) {
            layout = lay;
        }

        @Override
        public String getName() {
            return layout.getName();
        }

        @Override
        public Vector getPath() {
            Vector path = new Vector();
            path.addElement("Lorratec");
            path.addElement("Layouts");
            return path;
        }

        @Override
        public TableModel getTableModel() {
            // Five fixed rows come first, then two rows per criterion numbered from 0; a layout
            // with two criteria gives 5 + 4 = 9 rows, ending with "Criteria 1: value".
            DefaultTableModel model = new DefaultReadOnlyTableModel(new String[] { "Name", "value" }, 0);
            model.addRow(new String[] { "Name", layout.getName() });
            model.addRow(new String[] { "Nickname", layout.getNickname() });
            // Concatenating with an empty string turns the media type into text, since every row
            // holds strings.
            model.addRow(new String[] { "Media Type", "" + layout.getMediaType() });
            model.addRow(new String[] { "Media Type Name", layout.getMediaTypeName() });
            model.addRow(new String[] { "Description", layout.getDescription() });
            // layout.getCriteria() must not return null, and its vector must hold Criterion
            // objects.
            Vector criteria = layout.getCriteria().getCriteria();
            for (int i = 0; i < criteria.size(); i++) {
                Criterion criterion = (Criterion) criteria.elementAt(i);
                model.addRow(new String[] { "Criteria " + i + ": attribute", criterion.getAttribute() });
                model.addRow(new String[] { "Criteria " + i + ": value", criterion.getValue() });
            }

            return model;
        }

        @Override
        public int[] getColumnWidth() {
            return null;
        }

        @Override
        public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol, Frame parentFrame) {
            // A layout without a file gets an empty popup; otherwise the menu offers opening the
            // file itself and its containing folder.
            JPopupMenu popupMenu = new JPopupMenu();
            File file = layout.getLayoutFile();
            if (file != null) {
                popupMenu.add(new JMenuItem(new FileActions.OpenFileAction(file)));
                popupMenu.add(new JMenuItem(new FileActions.OpenContainingFolderAction(file)));
            }
            return popupMenu;
        }
    }
}
