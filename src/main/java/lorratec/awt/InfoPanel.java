/*
 * Status bar panel with an InfoLine that takes most of the width and a progress bar to its right,
 * both driven by one DefaultProgressModel. A listener on the model moves each change onto the
 * event dispatch thread. It resets the bar to zero once the model reports it has stopped, then
 * copies the model's message into the info line.
 */
package lorratec.awt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.util.DefaultProgressModel;

public class InfoPanel extends JPanel {

    protected InfoLine infoLineOnInfoPanel = new InfoLine();

    private DefaultProgressModel model = new DefaultProgressModel();

    /**
     * Built on the same model, so the bar shows the model's value directly, and setting the bar's
     * value sets the model's value.
     */
    protected JProgressBar progressBar = new JProgressBar(model);

    public InfoPanel() {
        setMinimumSize(new Dimension(100, 20));
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        c.gridheight = 1;
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        // Weights of 2.0 against 0.01 give almost all extra width to the info line. Because its
        // fill is NONE, the bar keeps its 150 by 15 preferred size.
        c.weightx = 2.0;
        c.anchor = GridBagConstraints.WEST;
        infoLineOnInfoPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        setLayout(gbl);
        add(infoLineOnInfoPanel, c);
        infoLineOnInfoPanel.setFont(new Font("Dialog", Font.PLAIN, 13));
        infoLineOnInfoPanel.setMinimumSize(new Dimension(70, 20));
        // The same constraints object is reused, so the bar's cell inherits row 0 and the WEST
        // anchor.
        c.gridx++;

        c.insets = new Insets(1, 3, 1, 3);
        c.fill = GridBagConstraints.NONE;

        progressBar.setMinimumSize(new Dimension(40, 15));
        progressBar.setMaximumSize(new Dimension(150, 15));
        progressBar.setPreferredSize(new Dimension(150, 15));
        c.weightx = 0.01;
        add(progressBar, c);
        progressBar.setValue(0);
        LorratecSwingUtilities.disableFocus(progressBar);

        model.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(final ChangeEvent e) {

                if (!SwingUtilities.isEventDispatchThread()) {
                    // Re-posts the same event to the event dispatch thread, where the else branch
                    // handles it.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            stateChanged(e);
                        }
                    });
                } else {
                    if (model.isStopped() && model.getValue() != 0) {
                        progressBar.setValue(0);
                    }
                    // A delay of -1 sets no hold, so the next message shows immediately.
                    infoLineOnInfoPanel.update(model.getMessage(), InfoLine.getNormalForeground(), null, -1);

                }
            }
        });
    }

    public DefaultProgressModel getModel() {
        return model;
    }
}
