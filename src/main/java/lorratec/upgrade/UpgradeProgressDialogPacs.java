/*
 * Shows a progress window for an upgrade task: one panel lays out an icon, a task title, a
 * progress bar and a message label. The bar is built directly on the shared ProgressModel, so it
 * follows the model's value by itself. A change listener copies the model's message into the label
 * on each change. The dialog is packed, centred and shown during construction, so callers keep the
 * reference only to call close(), which hides and disposes it.
 */
package lorratec.upgrade;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.util.ImageIconManagerCommon;
import lorratec.util.ProgressModel;

public class UpgradeProgressDialogPacs extends JDialog
{

    private static class ProgressPanel extends JPanel
    {

        /**
         * Places the panel's four components: column 0 holds the icon across three rows, and
         * column 1 holds the title, bar and message in rows 0, 1 and 2. It is an inner class so it
         * can read the enclosing panel's fields, and it must be built only after those components
         * exist, because constraints are registered per component instance.
         */
        private class DefaultLayout extends GridBagLayout
        {

            public DefaultLayout()
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 0;
                // The icon spans the three rows used by title, bar and message, with 20-pixel
                // margins on both sides.
                c.gridheight = 3;
                c.insets = new Insets(0, 20, 0, 20);
                setConstraints(iconLabel, c);
                c = new GridBagConstraints();
                c.gridx = 1;
                c.gridy = 1;
                // The bar stretches only in width.
                c.fill = GridBagConstraints.HORIZONTAL;
                c.weightx = 1.0D;
                c.weighty = 1.0D;
                c.insets = new Insets(4, 8, 8, 8);
                setConstraints(progressBar, c);
                c = new GridBagConstraints();
                c.gridx = 1;
                c.gridy = 2;
                c.gridwidth = 2;
                c.fill = GridBagConstraints.BOTH;
                c.weighty = 1.0D;
                c.insets = new Insets(4, 8, 4, 8);
                c.anchor = GridBagConstraints.NORTHWEST;
                setConstraints(messageLabel, c);
                c = new GridBagConstraints();
                c.gridx = 1;
                c.gridy = 0;
                c.gridwidth = 2;
                c.fill = GridBagConstraints.BOTH;
                c.weighty = 1.0D;
                c.insets = new Insets(4, 8, 4, 8);
                setConstraints(titleLabel, c);
            }
        }

        private JLabel titleLabel;
        private JLabel iconLabel;
        private JProgressBar progressBar;
        private JLabel messageLabel;

        /**
         * The components are created and added before the layout is set, because DefaultLayout
         * reads them when it is constructed. The icon is looked up by name through the shared icon
         * manager.
         */
        public ProgressPanel(final ProgressModel progressModel, String title)
        {
            setOpaque(true);
            setMinimumSize(new Dimension(100, 100));
            ImageIcon icon = ImageIconManagerCommon.getInstance()
                    .retrieveIconFromName("lorratecLogoText.gif");
            iconLabel = new JLabel("");
            iconLabel.setIcon(icon);
            iconLabel.setVisible(true);
            add(iconLabel);
            titleLabel = new JLabel(title);
            titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            add(titleLabel);
            progressBar = new JProgressBar(progressModel);
            progressBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 10));
            add(progressBar);
            // A single space is used for empty text here and in the listener, so an empty message
            // is shown the same way from the start.
            messageLabel = new JLabel(" ");
            messageLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            // The fixed preferred size means pack() sizes the message area at 250 by 50 pixels
            // whatever text the label holds at that moment.
            messageLabel.setPreferredSize(new Dimension(250, 50));
            add(messageLabel);
            setLayout(new DefaultLayout());
            progressModel.addChangeListener(new ChangeListener()
            {

                public void stateChanged(ChangeEvent ce)
                {
                    // A null message is treated as empty. The label is updated only when its text
                    // differs, which avoids repeated setText calls on progress ticks that leave
                    // the message unchanged.
                    String msg = progressModel.getMessage();
                    if (msg == null)
                    {
                        msg = "";
                    }
                    if (!msg.equals(messageLabel.getText()))
                    {
                        messageLabel.setText(msg.isEmpty() ? " " : msg);
                    }
                }
            }
            );
        }
    }


    /**
     * titleDialog goes on the window frame and titleTask inside the panel. Passing null to
     * setLocationRelativeTo centres the dialog on the screen rather than over refFrame.
     */
    public UpgradeProgressDialogPacs(Frame refFrame, ProgressModel progressModel, String titleDialog, String titleTask)
    {
        super(refFrame, titleDialog);
        add(new ProgressPanel(progressModel, titleTask));
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * Hides the dialog and then disposes it, which releases its native window resources.
     */
    public void close()
    {
        setVisible(false);
        dispose();
    }
}
