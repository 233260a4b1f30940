/*
 * Compares two regions of interest in two steps. This dialog shows the study's objects layers
 * twice, once for a standard and once for an experimental layer; validateInput needs exactly one
 * row selected in each, then finishes both tables and opens a non-modal ObjectsComparator. That
 * window shows, for each layer, a details table and a table of its objects; its Compare button
 * builds a VolumeBooleanInfo from the two selected objects and puts the result panel in the
 * comparison area, replacing any earlier result.
 */
package lorratec.om.image.layer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import lorratec.awt.AbstractDialogOld;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

/**
 * Dialog to choose 2 objects layers to compare
 */
public class LayerObjectsComparator extends AbstractDialogOld {
    
    /**
     * Each table comes from its own LayersTableModel, so the standard and experimental selections
     * are independent.
     */
    LayersTableModel.LayersTable stdTable;
    LayersTableModel.LayersTable expTable;
    
    
    public LayerObjectsComparator(StudyLayerList sll, ImageSliceViewer iw) {
        super(iw, Language.translate("Select layers to compare"), Language.translate("Compare"));
        buildMainPane();
        buildTheGui(sll, iw);
    }
    
    private void buildTheGui(StudyLayerList sll, ImageSliceViewer iw) {
        JPanel mainPane=getMainPanel();
        mainPane.setLayout(new BoxLayout(mainPane,BoxLayout.Y_AXIS));
        
        
        // The standard panel
        JPanel stdPanel=new JPanel();
        mainPane.add(stdPanel);
        stdPanel.setLayout(new BorderLayout());
        stdPanel.setBorder(BorderFactory.createTitledBorder(new EtchedBorder(), Language.translate("Select a standard ROI layer")));
        
        // Both models are filtered to the OBJECTS category, and the casts to StudyLayerObjects in
        // validateInput rely on that filter.
        LayersTableModel stdTm=new LayersTableModel(sll, StudyLayerList.LayerCategory.OBJECTS, LayersTableModel.propertiesBasic);
        stdTable=stdTm.tableFactory(0);
        stdPanel.add(new JScrollPane(stdTable.panelFactory(null, null)));
        
        
        // The experimental panel
        JPanel expPanel=new JPanel();
        mainPane.add(expPanel);
        
        expPanel.setLayout(new BorderLayout());
        expPanel.setBorder(BorderFactory.createTitledBorder(new EtchedBorder(), Language.translate("Select an experimental ROI layer")));
        
        LayersTableModel expTm=new LayersTableModel(sll, StudyLayerList.LayerCategory.OBJECTS, LayersTableModel.propertiesBasic);
        expTable=expTm.tableFactory(0);
        expPanel.add(new JScrollPane(expTable.panelFactory(null, null)));
        
        pack();
        positionRelativeToOwner();
    }
    
    protected boolean validateInput() throws Exception {
        int [] stdSelection=stdTable.getSelectedRows();
        int [] expSelection=expTable.getSelectedRows();
        // For example one standard row and no experimental row fails this test and throws, leaving
        // both tables live for another try.
        if (stdSelection.length==1 && expSelection.length==1) {
            StudyLayerObjects stdLayer=(StudyLayerObjects)((LayersTableModel)stdTable.getModel()).getLayer(stdSelection[0]);
            StudyLayerObjects expLayer=(StudyLayerObjects)((LayersTableModel)expTable.getModel()).getLayer(expSelection[0]);
            // The tables are finished only on success, just before the comparison window opens.
            stdTable.finish();
            expTable.finish();
            // The comparison dialog is non-modal, so setVisible returns at once and this dialog
            // can close while the comparison stays open.
            new ObjectsComparator(stdLayer, expLayer, (ImageWindow)getOwner()).setVisible(true);
            return true;
        } else {
            throw new Exception(Language.translate("Please select a standard and an experimental layer first"));
        }
    }
    
    private static class ObjectsComparator extends JDialog {
        
        private StudyLayerObjects stdLayer;
        private StudyLayerObjects expLayer;
        private ImageWindow myImageWindow;
        
        /**
         * These tables get their ObjectsTableModel in buildLayerPanel; the Compare button reads
         * their selections and casts their models back.
         */
        private final JTable stdObjectsTable=new JTable();
        private final JTable expObjectsTable=new JTable();
        
        /**
         * Holds at most one result panel, which each Compare click replaces.
         */
        private final JPanel compTextPanel=new JPanel();
        
        
        // Build the dialog
        private ObjectsComparator(StudyLayerObjects layerStd, StudyLayerObjects layerExp, ImageWindow iw ) {
            super(iw, Language.translate("Boolean comparison"), false);
            myImageWindow=iw;
            stdLayer=layerStd;
            expLayer=layerExp;
            
            
            buildTheGui();
        }
        
        
        private void buildTheGui() {
            Container contentPane = getContentPane();
            
            JPanel mainPane=new JPanel();
            mainPane.setLayout(new BorderLayout());
            mainPane.setBorder(new EmptyBorder(10,10,10,10));
            contentPane.add(mainPane);
            
            final JPanel upperPane=new JPanel();
            BoxLayout box=new BoxLayout(upperPane,BoxLayout.Y_AXIS);
            upperPane.setLayout(box);
            
            // On the upper pane, there's a split pane with a standard on the left, an experimental on the right
            
            JPanel stdPane=buildLayerPanel(Language.translate("Standard layer"), stdLayer, stdObjectsTable);
            JPanel expPane=buildLayerPanel(Language.translate("Experimental layer"), expLayer, expObjectsTable);
            
            final JSplitPane splitPane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, stdPane, expPane);
            // Re-centres the divider at half the width after every resize; the other three
            // callbacks do nothing.
            addComponentListener(new ComponentListener() {
                public void componentResized(ComponentEvent e) {
                    splitPane.setDividerLocation(0.5);
                }

                public void componentMoved(ComponentEvent e) {
                }

                public void componentShown(ComponentEvent e) {
                }

                public void componentHidden(ComponentEvent e) {
                }
            });
            upperPane.add(splitPane);
            splitPane.setAlignmentX(CENTER_ALIGNMENT);
            
            JButton compareButton=new JButton(Language.translate("Compare"));
            compareButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Children are removed and added between invalidate and validate, and repaint
                    // follows, so the panel is laid out again for its new content.
                    compTextPanel.invalidate();
                    compTextPanel.removeAll();
                    ObjectsTableModel stdTm=(ObjectsTableModel)stdObjectsTable.getModel();
                    ObjectsTableModel expTm=(ObjectsTableModel)expObjectsTable.getModel();
                    MultiSliceObject stdObj=stdTm.getObject(stdObjectsTable.getSelectedRow());
                    MultiSliceObject expObj=expTm.getObject(expObjectsTable.getSelectedRow());
                    // When either object is null the old result has still been removed, so the
                    // comparison area ends up empty.
                    if (stdObj!=null && expObj!=null) {
                        JPanel comp=new VolumeBooleanInfo(stdObj, expObj, myImageWindow).panelFactory();
                        compTextPanel.add(comp);
                    }
                    compTextPanel.validate();
                    compTextPanel.repaint();
                }
            });
            JPanel buttonPane=new JPanel();
            buttonPane.setBorder(new EmptyBorder(5,0,0,0));
            buttonPane.add(compareButton);
            upperPane.add(buttonPane);
            compareButton.setAlignmentX(CENTER_ALIGNMENT);
            
            compTextPanel.setBorder(new TitledBorder(new EtchedBorder(), Language.translate("Comparison")));
            Dimension ds=new Dimension(300,120);
            // A preferred size of 300 by 120 sets the starting height of the comparison area in
            // the vertical split.
            compTextPanel.setPreferredSize(ds);
            compTextPanel.setAlignmentX(CENTER_ALIGNMENT);
            
            mainPane.add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, upperPane, compTextPanel), BorderLayout.CENTER);
            
            pack();
            
        }
        
        /**
         * Besides building the panel, this binds the caller's objectsTable to an ObjectsTableModel
         * of the given layer, which the Compare button depends on.
         */
        private JPanel buildLayerPanel(String title, StudyLayerObjects layer, JTable objectsTable) {
            JPanel layerPane=new JPanel();
            layerPane.setLayout(new BorderLayout());
            layerPane.setBorder(new TitledBorder(new EtchedBorder(), title));
            
            JPanel layerDetailsPane=new JPanel();
            layerDetailsPane.setLayout(new BorderLayout());
            layerDetailsPane.setBorder(new TitledBorder(new EtchedBorder(), Language.translate("Layer details")));
            
            // The upper table lists the layer's own properties with details; the lower one lists
            // the layer's objects so the user can pick one.
            JTable layerDetailsTable=new JTable(new LayersTableModel.LayerInfoTableModel(layer, LayersTableModel.propertiesExtendedWithDetails));
            JScrollPane layerDetailsScroll=new JScrollPane(layerDetailsTable);
            layerDetailsScroll.setPreferredSize(new Dimension(250,100));
            layerDetailsPane.add(layerDetailsScroll, BorderLayout.CENTER);
            
            
            JPanel layerROIPane=new JPanel();
            layerROIPane.setLayout(new BorderLayout());
            layerROIPane.setBorder(BorderFactory.createTitledBorder(new EtchedBorder(), Language.translate("Select a ROI")));
            objectsTable.setModel(new ObjectsTableModel(layer, ObjectsTableModel.propertiesBasic));
            JScrollPane objectsScroll=new JScrollPane(objectsTable);
            objectsScroll.setPreferredSize(new Dimension(250,150));
            layerROIPane.add(objectsScroll, BorderLayout.CENTER);
            
            layerPane.add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, layerDetailsPane, layerROIPane),BorderLayout.CENTER);
            return layerPane;
            
        }
        
    }
    
}
