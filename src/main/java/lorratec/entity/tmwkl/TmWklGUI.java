package lorratec.entity.tmwkl;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import lorratec.awt.EntityGUI;
import lorratec.entity.tmrhe.QrChooser;

/**
 * This class represents the view of the tmwkl Entity.
 */

public class TmWklGUI extends EntityGUI {

    /**
     * Constructor
     *
     * @param size_x
     *            Width of the GUI.
     * @param size_y
     *            Height of the GUI.
     * @param pos_x
     *            Horizontal position of the GUI.
     * @param pos_y
     *            Vertical position of the GUI.
     */
    public TmWklGUI(int size_x, int size_y, int pos_x, int pos_y) {
        super(size_x, size_y, pos_x, pos_y);
        buildTheGUI();
    }

    /**
     * The main method of where graphic components are added. Only components
     * and event handlers are declared here, nothing else.
     */
    private void buildTheGUI() {
        // All components go into the extended panel supplied by EntityGUI, and the panel is
        // switched to BorderLayout so the single button can fill the center.
        final JPanel contentPanel = getExtendedPanel();
        contentPanel.setLayout(new BorderLayout());

        final JButton testButton = new JButton("AutoQuery");
        testButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser gets this GUI as its parent and is opened with the flag set to true,
                // so a query can be launched by hand from the entity's view.
                QrChooser qr = new QrChooser(TmWklGUI.this, true);
                qr.setVisible(true);
            }
        });
        contentPanel.add(testButton, BorderLayout.CENTER);
    }
}
