/*
 * Combo box that picks the interpolation mode of one MPR slice's filter. The three values are
 * stored as integers and shown by name through the renderer. Picking an entry writes the mode into
 * the filter, and each MIP event from the slice's MIP parameters reselects the mode the filter
 * currently has.
 */
package telvetro.om.image.mpr.workspaces;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.events.MipEvent;

public class InterpolationCombo extends JComboBox {

    private MprImageWindowSlice panel;
    
    public InterpolationCombo(final MprImageWindowSlice panel) {
        super();
        this.panel = panel;
        
        // Keeps the selection in step with the filter after MIP changes. JComboBox.setSelectedItem
        // also notifies action listeners, so this path writes the mode back to the filter as well.
        panel.getParam().getFilterParam().getMipParams().getEventProducer().addEventListener(new IEventListener() {
            @Override
            public void eventReceived(Event event) {
                if (event instanceof MipEvent) {
                    setSelectedItem(panel.getParam().getFilterParam().getInterpolationMode());
                }
            }
        });
        
        // The renderer shows 3 as Cubic, 1 as Linear and 0 as Nearest neighbor, in that order in
        // the list.
        this.setModel(new DefaultComboBoxModel(new Object[] { 3, 1, 0 }));
        this.setRenderer(new InterpolationComboRenderer());
        this.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Stores the chosen mode, then passes the same parameter object back through
                // setParam.
                panel.getFilter().getParam().setInterpolationMode((Integer)getSelectedItem());
                panel.getFilter().setParam(panel.getFilter().getParam());
            }
        });
    }
    
    private static class InterpolationComboRenderer extends DefaultListCellRenderer {

        public InterpolationComboRenderer() {
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Any integer outside 0, 1 and 3 is shown as "Unknown".
            Integer val = (Integer)value;
            String newVal = "Unknown"; //$NON-NLS-1$
            switch (val) {
            case 0:
                newVal = "Nearest neighbor"; //$NON-NLS-1$
                break;
            case 3:
                newVal = "Cubic"; //$NON-NLS-1$
                break;
            case 1:
                newVal = "Linear"; //$NON-NLS-1$
                break;
            }
            // Only the displayed text changes; the stored item stays the integer.
            return super.getListCellRendererComponent(list, newVal, index, isSelected, cellHasFocus);
        }

    }

}
