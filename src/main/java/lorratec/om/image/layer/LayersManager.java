/*
 * Shows the layers of the viewer's study in a non-modal dialog and lets the user change them. Each
 * layer category gets its own table: objects and planes always, and texts only when RT capability
 * is on. The tables are stacked in split panes. createTableAndModel builds each table and
 * registers this dialog as a data listener on that category's list model and as a selection
 * listener on the category list. The four listener callbacks work out the category from the event
 * source and refresh the matching table. Popup actions act on the single selected row of the
 * objects table. finish() detaches every table and listener that was registered.
 */
package lorratec.om.image.layer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.Document;

import lorratec.awt.ViewerManager;
import lorratec.entity.tmr.tmr;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * The LayersManager is a dialog that provides information
 * and ways to manipulate the layers of an image viewer's study.
 */

public class LayersManager extends JDialog implements ListDataListener, ListSelectionListener {

    /**
     * Owner of the dialog: its study supplies the layer list, its mouse tools are switched by the
     * "Current layer" items, and it is redrawn after layer changes.
     */
    private ImageSliceViewer myImageWindow = null;

    /**
     * Taken once in the constructor, so this dialog keeps showing the study that was open when it
     * was created.
     */
    private StudyLayerList myLayerList = null;

    /**
     * Filled only by createTableAndModel, so a category whose pane was never built has no entry;
     * TEXTS is absent when isRT is false.
     */
    private Map<StudyLayerList.LayerCategory,LayerCategoryManagerProperties> layerCategoryProperties = new Hashtable<>();

    /**
     * Read once; it decides the pane titles, the third (text) pane, the Compare button and the
     * RT-only popup entries.
     */
    private boolean isRT = false;

    /**
     * The popup items are created once and get their listeners in the constructor, so every popup
     * reuses the same items instead of building new ones.
     */
    private final JMenuItem copyButton = new JMenuItem(Language.translate("Copy"));
    private final JMenuItem delButton = new JMenuItem(Language.translate("Delete"));
    private final JMenuItem exportButton = new JMenuItem(Language.translate("DICOM export"));
    private final JMenuItem sendButton = new JMenuItem(Language.translate("DICOM Send"));
    private final JMenuItem infoButton = new JMenuItem(Language.translate("DICOM info"));
    private final JMenuItem projectButton = new JMenuItem(Language.translate("Project on images"));
    private final JMenuItem volumesButton = new JMenuItem(Language.translate("ROI"));
    /**
     * Both Details items share a label but switch to different mouse tools: this one to
     * "ManageDoses", the next one to "ManagePlans".
     */
    private final JMenuItem planeDetailsButton = new JMenuItem(Language.translate("Details"));
    private final JMenuItem textDetailsButton = new JMenuItem(Language.translate("Details"));


    public LayersManager(ImageSliceViewer iw) {
        // The last argument makes the dialog non-modal, so the viewer stays usable while it is
        // open.
        super(iw, Language.translate("Layers manager"), false);

        myImageWindow = iw;
        myLayerList = myImageWindow.getDicomStudy().getStudyLayers();
        isRT = Capabilities.isRT();

        // actions
        copyButton.addActionListener(new CopyLayerListener());
        delButton.addActionListener(new DeleteLayerListener());
        exportButton.addActionListener(new ExportLayerListener());
        sendButton.addActionListener(new SendLayerListener());
        infoButton.addActionListener(new ShowInfoListener());
        projectButton.addActionListener(new ProjectLayerListener());
        // The ROI item switches the viewer's mouse tool to "ManageObjects" rather than acting on
        // the selected row.
        volumesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                myImageWindow.getMouseToolsManager().setActionSelected("ManageObjects", true);
            }
        });
        planeDetailsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                myImageWindow.getMouseToolsManager().setActionSelected("ManageDoses", true);
            }
        });
        textDetailsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                myImageWindow.getMouseToolsManager().setActionSelected("ManagePlans", true);
            }
        });

        // the GUI...
        Container pane = getContentPane();

        JPanel contentPane = new JPanel();
        pane.add(contentPane);
        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        // layout of the three parts
        // The top is always visible
        JPanel objectPane = buildObjectPane();

        // the bottom is a bit more complicated
        // the bottom can be splitted in half, with the two bottom parts of the split pane beeing resizeable
        JPanel planePane = buildPlanePane();
        // Without RT the dialog is split(objects, planes); with RT the lower half is itself
        // split(planes, texts), so both lower panes can be resized.
        JComponent lowerComponent = planePane;
        if (isRT) {
            JPanel textPane = buildTextPane();
            lowerComponent = new JSplitPane(JSplitPane.VERTICAL_SPLIT, lowerComponent, textPane);
        }
        JSplitPane totalPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, objectPane, lowerComponent);

        contentPane.add(totalPane, "Center");

        // Sizes the dialog to the preferred sizes of the panes built above; this must come after
        // all panes are added.
        pack();
    }


    /**
     * Builds one single-selection table for a category and ties it to that category's layer list,
     * which is why each category is built once.
     */
    private LayersTableModel.LayersTable createLayersTable(StudyLayerList.LayerCategory type) {
        LayersTableModel model =  new LayersTableModel(myLayerList, type, LayersTableModel.propertiesExtended);
        LayersTableModel.LayersTable table = model.tableFactory(DefaultListSelectionModel.SINGLE_SELECTION);
        // String cells go through MyStringRenderer so the current layer's row is drawn in bold.
        table.setDefaultRenderer(String.class, new MyStringRenderer());

        // Context menus exist only when tmr.isTmrHE(); both press and release are checked because
        // Swing platforms differ on which of the two is the popup trigger.
        if (tmr.isTmrHE()) {
            table.addMouseListener(new MouseAdapter() {
               @Override
               public void mouseReleased(MouseEvent e) {
                    showTablePopup(e);
                }
                @Override
                public void mousePressed(MouseEvent e) {
                    showTablePopup(e);
                }
            });

        }

        // one ListDataListener for each model
        StudyLayerList.LayerCategoryProperties list = myLayerList.getLayerList(type);
        // Each category has its own list model and list, so the callbacks below can identify the
        // category by comparing the event source with each of them.
        list.getModel().addListDataListener(this);

        // one ListSelectionListener for each table
        list.addListSelectionListener(this);

        return table;
    }

    /**
     * Builds the top pane for the OBJECTS category; when tmr.isTmrHE() is false, objectButtons
     * stays null and the panel is created without buttons.
     */
    private JPanel buildObjectPane() {
        LayerCategoryManagerProperties props = createTableAndModel(StudyLayerList.LayerCategory.OBJECTS);

        JButton newButton;
        JCheckBox displayAll;

        // buttons
        JComponent[] objectButtons = null;
        if (tmr.isTmrHE()) {
            newButton = new JButton(Language.translate("New"));
            newButton.addActionListener(new NewLayerListener());

            displayAll = new DisplayAllCheckBox(Language.translate("Display all"), false, StudyLayerList.LayerCategory.OBJECTS);

            // With RT the button row is New, Compare, Display all; without RT it is New, Display
            // all.
            if (isRT) {
                objectButtons = new JComponent[3];
                objectButtons[0] = newButton;
                JButton compare = new JButton(Language.translate("Compare"));
                compare.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // The comparator receives the whole layer list and the viewer, not the
                        // current selection.
                        LayerObjectsComparator loc = new LayerObjectsComparator(myLayerList, myImageWindow);
                        loc.setVisible(true);
                    }
                });
                objectButtons[1] = compare;
                objectButtons[2] = displayAll;
            } else {
                objectButtons = new JComponent[2];
                objectButtons[0] = newButton;
                objectButtons[1] = displayAll;
            }
        }


        // Only the title depends on isRT: "ROI layers" with RT, "Object layers" without.
        JPanel objectPane = props.layersTable.panelFactory(isRT ?
                Language.translate("ROI layers") : Language.translate("Object layers"), objectButtons);

        return objectPane;
    }


    /**
     * The planes pane always has a single Display all box, whatever the tmr.isTmrHE() setting.
     */
    private JPanel buildPlanePane() {
        LayerCategoryManagerProperties props = createTableAndModel(StudyLayerList.LayerCategory.PLANES);

        JCheckBox displayAll = new DisplayAllCheckBox(Language.translate("Display all"), false, StudyLayerList.LayerCategory.PLANES);

        JComponent[] planeButtons = new JComponent[1];
        planeButtons[0] = displayAll;

        JPanel planePane = props.layersTable.panelFactory(isRT ?
                Language.translate("Dose layers") : Language.translate("Overlay layers"), planeButtons);

        return planePane;
    }


    /**
     * Called only when isRT is true, so the TEXTS table, its map entry and its listeners exist
     * only in that case.
     */
    private JPanel buildTextPane() {
        LayerCategoryManagerProperties props = createTableAndModel(StudyLayerList.LayerCategory.TEXTS);

        JPanel textPane = props.layersTable.panelFactory(Language.translate("Plan layers"), null);

        return textPane;
    }

    
    /**
     * Every pane must be built through this method, because it fills the map that the listener
     * callbacks and finish() read. Calling it twice for one category would replace the map entry
     * and register this dialog as a listener a second time.
     */
    private LayerCategoryManagerProperties createTableAndModel(StudyLayerList.LayerCategory cat) {
        LayerCategoryManagerProperties props = new LayerCategoryManagerProperties();
        props.layersTable = createLayersTable(cat);
        props.layersModel = props.layersTable.getLayersModel();
        layerCategoryProperties.put(cat, props);

        return props;
    }

    /**
     * The box pushes its own state onto every layer of its category; it does not change when
     * single layers are shown or hidden elsewhere.
     */
    private class DisplayAllCheckBox extends JCheckBox {
        public DisplayAllCheckBox(String text, boolean selected, final StudyLayerList.LayerCategory layerType) {
            super(text, selected);
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    StudyLayerList.LayerCategoryProperties layers = myLayerList.getLayerList(layerType);
                    // Assumes the category's model is a DefaultListModel whose elements are
                    // StudyLayer objects.
                    DefaultListModel dlm = (DefaultListModel) layers.getModel();
                    // For example, with three plane layers, ticking the box sets displayed to true
                    // on all three, and clearing it sets all three to false.
                    for (int i = 0; i < dlm.size(); i++) {
                        StudyLayer sl = (StudyLayer) dlm.getElementAt(i);
                        sl.setDisplayed(isSelected());
                    }

                    // The table is refreshed here before the viewer redraws the study with the new
                    // display flags.
                    layerCategoryProperties.get(layerType).layersModel.fireTableDataChanged();
                    myImageWindow.redrawMyDicomStudy();
                }
            });
        }
    }

    /**
     * Assumes the table's model is a LayersTableModel and uses the rendered row index to fetch the
     * layer.
     */
    private static class MyStringRenderer extends DefaultTableCellRenderer {
        public Component
        getTableCellRendererComponent(JTable table, Object
                                value, boolean isSelected, boolean hasFocus,
                                      int row, int column) {

            Component c = super.getTableCellRendererComponent(table,value,
                    isSelected,hasFocus,row,column);
            // Only the current layer gets the bold font; every other row keeps the default
            // renderer's font.
            if ( (((LayersTableModel) table.getModel()).getLayer(row)).isCurrent() ) {
                Font f = table.getFont();
                c.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
            }
            return c;
        }
    }

    /**
     * Returns early unless the event is a popup trigger on a LayersTable, so ordinary clicks keep
     * normal table selection.
     */
    protected void showTablePopup(MouseEvent e) {
        if (!e.isPopupTrigger() || !(e.getSource() instanceof LayersTableModel.LayersTable)) {
            return;
        }
        
        // set selection
        LayersTableModel.LayersTable table = (LayersTableModel.LayersTable) e.getSource();
        // rowAtPoint gives -1 when the click is below the last row; the null check below ends the
        // method when getLayer finds no layer for the row.
        int row = table.rowAtPoint(e.getPoint());
        // Clicking on an unselected row replaces the selection with that row, so the menu actions,
        // which read the selection, apply to the clicked layer.
        if ( !table.isRowSelected(row) ) {
            table.getSelectionModel().clearSelection();
            table.getSelectionModel().addSelectionInterval(row, row);
        }


        // build list of components to be displayed
        StudyLayer sl = table.getLayersModel().getLayer(row);
        if (sl == null) {
            return;
        }

        JPopupMenu menu = new JPopupMenu();

        addMenuItems(menu, sl);

        // show the popup menu
        if (menu.getComponents().length > 0) {
            // A menu can end up empty, for example for an RTDOSE layer that is not current, and
            // then nothing is shown.
            menu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * Chooses entries by layer type. Example: an RTSTRUCT layer that is current and modifiable,
     * with RT on, gets Copy, Project on images, Delete, a DICOM submenu (info, export, send) and a
     * Current layer submenu with ROI. A non-modifiable TMSTRUCT without RT gets only Copy.
     */
    private void addMenuItems(JPopupMenu menu, StudyLayer sl) {
        JMenu dicomMenu;
        switch (sl.getType()) {
            case RTSTRUCT:
            case TMSTRUCT:
            case CURVE:
                menu.add(copyButton);
                if (isRT) {
                    menu.add(projectButton);
                }
                if (sl.isModifiable()) {
                    menu.add(delButton);
                }
                if (isRT) {
                    dicomMenu = new JMenu("DICOM");
                    dicomMenu.add(infoButton);
                    dicomMenu.add(exportButton);
                    dicomMenu.add(sendButton);
                    menu.add(dicomMenu);

                    // The ROI tool entry is offered only for the current RTSTRUCT layer, not for
                    // TMSTRUCT or CURVE layers.
                    if (sl.isCurrent() && sl.getType() == StudyLayer.LayerType.RTSTRUCT) {
                        JMenu currentMenu = new JMenu(Language.translate("Current layer"));
                        currentMenu.add(volumesButton);
                        menu.add(currentMenu);
                    }
                }
                break;
            case RTDOSE:
                if (isRT && sl.isCurrent()) {
                    JMenu currentMenu = new JMenu(Language.translate("Current layer"));
                    currentMenu.add(planeDetailsButton);
                    menu.add(currentMenu);
                }
                break;
            case RTPLAN:
                if (isRT && sl.isCurrent()) {
                    JMenu currentMenu = new JMenu(Language.translate("Current layer"));
                    currentMenu.add(textDetailsButton);
                    menu.add(currentMenu);
                }
                break;
        }
    }


    /**
     * Matches the category by comparing the event source with each category's model by identity,
     * then refreshes that whole table.
     */
    public void contentsChanged(ListDataEvent e) {
        // a layer list changed: refresh the matching table model
        for (StudyLayerList.LayerCategory cat : StudyLayerList.LayerCategory.values()) {
            if ( e.getSource() == myLayerList.getLayerList(cat).getModel() ) {
                layerCategoryProperties.get(cat).layersModel.fireTableDataChanged();
            }
        }
    }

    public void intervalAdded(ListDataEvent e) {
        // a layer was added
        // update models
        for (StudyLayerList.LayerCategory cat : StudyLayerList.LayerCategory.values()) {
            if ( e.getSource() == myLayerList.getLayerList(cat).getModel() ) {
                // The inserted row reported is the category's layer count after the add, not the
                // event's interval: with 3 layers it fires rows 3 to 3.
                int last = myLayerList.getNumberOfLayers(cat);
                layerCategoryProperties.get(cat).layersModel.fireTableRowsInserted(last, last);
            }
        }
    }

    public void intervalRemoved(ListDataEvent e) {
        // a layer was removed
        // update models
        for (StudyLayerList.LayerCategory cat : StudyLayerList.LayerCategory.values()) {
            if ( e.getSource() == myLayerList.getLayerList(cat).getModel() ) {
                // Reports rows 0 through the current layer count as deleted rather than using the
                // event's interval.
                layerCategoryProperties.get(cat).layersModel.fireTableRowsDeleted(0, myLayerList.getNumberOfLayers(cat));
            }
        }
    }

    /**
     * Skips adjusting events so a drag selection repaints only once.
     */
    public void valueChanged(ListSelectionEvent e) {
        if ( e.getValueIsAdjusting() ) {
            return;
        }

        for (StudyLayerList.LayerCategory cat : StudyLayerList.LayerCategory.values()) {
            // Here the source is compared with the category list itself, not its model, because
            // the selection listener was added to the list.
            if ( e.getSource() == myLayerList.getLayerList(cat)) {
                layerCategoryProperties.get(cat).layersTable.repaint();
            }
        }
    }

    /**
     * Every new layer is created as TMSTRUCT and then retyped to RTSTRUCT when RT is on. Origin is
     * set to "Lorratec" and institution comes from the application property "hospitalName". The
     * table learns of the new row through the list data events above.
     */
    private class NewLayerListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            StudyLayerObjects sl = ((StudyLayerObjects) myLayerList.createLayer(StudyLayer.LayerType.TMSTRUCT));
            sl.setType(isRT ? StudyLayer.LayerType.RTSTRUCT : StudyLayer.LayerType.TMSTRUCT);
            sl.setOrigin("Lorratec");
            sl.setInstitution(thisLorratecApplication.getProperties("hospitalName"));
        }
    }

    // the selected object layer, or null unless exactly one row is selected
    private StudyLayerObjects getSelectedLayerObjects() {
        // The OBJECTS entry is always present because buildObjectPane runs unconditionally in the
        // constructor.
        LayerCategoryManagerProperties props = layerCategoryProperties.get(StudyLayerList.LayerCategory.OBJECTS);
        if (props.layersTable.getSelectedRowCount() == 1) {
            // The selected row index is passed straight to the model, so the cast relies on the
            // objects table holding only StudyLayerObjects.
            return (StudyLayerObjects) props.layersModel.getLayer(props.layersTable.getSelectedRow());
        }

        return null;
    }

    /**
     * Works on the selected object layer; nothing happens when no row or several rows are
     * selected.
     */
    private class CopyLayerListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            StudyLayerObjects sl = getSelectedLayerObjects();
            if (sl == null) {
                return;
            }

            myLayerList.createCopyOfLayer(sl);
            myImageWindow.repaintMyDicomStudySlices();
            // the model is notified automatically
        }
    }


    private class DeleteLayerListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            StudyLayerObjects sl = getSelectedLayerObjects();
            if (sl == null) {
                return;
            }

            // Modifiability is checked again when the action runs; a layer that may not be deleted
            // gets an error dialog instead.
            if (sl.isModifiable()) {
                myLayerList.removeLayer(sl);
                myImageWindow.repaintMyDicomStudySlices();
                // the model is notified automatically
            } else {
                LorratecDialog.dialog(Language.translate("Permission denied"),
                        Language.translate("This layer may not be deleted."),
                        Language.translate("OK"), null, myImageWindow, LorratecDialog.ICON_ERROR);
            }
        }
    }

    /**
     * Opens the exporter dialog for the selected layer; the export itself is left to
     * LayerExporter.
     */
    private class ExportLayerListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            StudyLayerObjects sl = getSelectedLayerObjects();
            if (sl == null) {
                return;
            }

            LayerExporter exporter = new LayerExporter(myImageWindow, sl);
            exporter.setVisible(true);
        }
    }

    /**
     * Opens the sender dialog for the selected layer; sending is left to LayerSender.
     */
    private class SendLayerListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            StudyLayerObjects sl = getSelectedLayerObjects();
            if (sl == null) {
                return;
            }

            LayerSender exporter = new LayerSender(myImageWindow, sl);
            exporter.setVisible(true);
        }
    }

    /**
     * Looks for another image window showing a different study with the same number of selected
     * images; if several match, the last one in the viewer list wins. Example: this viewer has 5
     * images selected, A shows the same study and B shows another study with 5 selected, so B is
     * chosen.
     */
    private class ProjectLayerListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            StudyLayerObjects sl = getSelectedLayerObjects();
            if (sl == null) {
                return;
            }

            List<Viewer> viewerList = ViewerManager.getViewerList();
            ImageWindow iwTo = null;
            for (Viewer aViewerList : viewerList) {
                if (aViewerList instanceof ImageWindow) {
                    ImageWindow iw = (ImageWindow) aViewerList;
                    if (iw != myImageWindow && iw.getDicomStudy() != myImageWindow.getDicomStudy() && iw.getSelectedCount() == myImageWindow.getSelectedCount()) {
                        iwTo = iw;
                    }
                }
            }
            if (iwTo != null) {
                sl.copyOnto(myImageWindow, iwTo);
            } else {
                LorratecDialog.dialog(Language.translate("Project layer"),
                        Language.translate("Please select the same number of images in this viewer and the desired target viewer."),
                        Language.translate("OK"), null, myImageWindow, LorratecDialog.ICON_ERROR);
            }
        }
    }

    /**
     * Opens the header dialog only when the layer carries a DICOM header; otherwise an error
     * dialog explains there is nothing to show.
     */
    private class ShowInfoListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            StudyLayerObjects sl = getSelectedLayerObjects();
            if (sl == null) {
                return;
            }

            if ( sl.getDicomHeader() != null ) {
                DicomInfoDisplayer did = new DicomInfoDisplayer(sl, myImageWindow);
                did.pack();
                did.setVisible(true);
            } else {
                LorratecDialog.dialog(Language.translate("Permission denied"),
                    Language.translate("This layer has no specific information."),
                    Language.translate("OK"), null, myImageWindow, LorratecDialog.ICON_ERROR);
            }
        }
    }

    /**
     * A modal dialog that lists the layer's DICOM header as read-only text, one header string per
     * line.
     */
    private static class DicomInfoDisplayer extends JDialog {
        DicomInfoDisplayer(StudyLayer sl, ImageSliceViewer myImageWindow) {
            super(myImageWindow, Language.translate("DICOM info for layer") +
                    " \"" + sl.getExtendedName() +"\"", true);

            Container pane = getContentPane();

            JPanel contentPane = new JPanel();
            pane.add(contentPane);
            contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            contentPane.setLayout(new BorderLayout());

            JTextPane infoPane = new JTextPane();
            infoPane.setEditable(false);
            // Giving the text pane the panel's background makes the read-only text blend into the
            // dialog.
            infoPane.setBackground(contentPane.getBackground());

            if ( sl.getDicomHeader() != null ) {
                String[] temp = null;
                temp = sl.getDicomHeader().toStrings();
                Document dd = infoPane.getDocument();
                try {
                    // Clears the document before the header lines are appended at its end.
                    dd.remove(0, dd.getLength());
                    for (String aTemp : temp) {
                        dd.insertString(dd.getLength(), aTemp + "\n", null);
                    }
                    // Moves the caret back to the start so the scroll pane opens at the first line
                    // rather than the last.
                    infoPane.setCaretPosition(0);
                }
                catch (Exception e) {}
            }
            
            JScrollPane scrollPane = new JScrollPane(infoPane);
            contentPane.add(scrollPane, "Center");
        }
    }

    // cleanup method
    public void finish() {
        // Undoes what createLayersTable registered, but only for categories that have a table, so
        // the TEXTS category is skipped when it was never built.
        for (StudyLayerList.LayerCategory cat : StudyLayerList.LayerCategory.values()) {
            LayersTableModel.LayersTable layersTable = layerCategoryProperties.containsKey(cat) ? layerCategoryProperties.get(cat).layersTable : null;
            if ( layersTable != null ) {
                layersTable.finish();
                myLayerList.getLayerList(cat).getModel().removeListDataListener(this);
                myLayerList.getLayerList(cat).removeListSelectionListener(this);
            }
        }
    }

    // grouped properties of the TableModels and JTables
    private static class LayerCategoryManagerProperties {
        /**
         * This is the model the table was created from, obtained through the table's
         * getLayersModel, so both fields always refer to the same category.
         */
        private LayersTableModel layersModel = null;
        private LayersTableModel.LayersTable layersTable = null;
    }
}
