/*
 * Single-line status label whose updates can hold back later updates for a given number of
 * milliseconds. update applies a change at once when no hold is active. Otherwise a one-shot Swing
 * Timer applies the change when the hold ends. The label itself is always changed on the event
 * dispatch thread, and it never takes keyboard focus.
 */
package lorratec.awt;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

public class InfoLine extends JLabel {

    /**
     * Epoch milliseconds before which update defers its change; the initial 0 lets the first
     * update through.
     */
    private long lastDelayEnd = 0;

    public InfoLine() {
        lorratec.awt.LorratecSwingUtilities.disableFocus(this);
    }

    /**
     * Update the information label status.
     * 
     * @param text
     *            the text to set
     * @param color
     *            the text color to set
     * @param icon
     *            the icon to set
     * @param delay
     *            number of ms during which later updates are postponed
     */
    public void update(final String text, final Color color, final Icon icon, final int delay) {

        long now = Calendar.getInstance().getTime().getTime();

        if (now >= lastDelayEnd) {
            updateNow(text, color, icon, delay);
        } else {
            // The timer waits out the rest of the hold: after an update with delay 2000 at t = 0,
            // an update at t = 500 fires at t = 2000.
            Timer t = new Timer((int) (lastDelayEnd - now), new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    updateNow(text, color, icon, delay);
                }

            });
            t.setRepeats(false);
            t.start();
        }

    }

    private void updateNow(final String text, final Color color, final Icon icon, final int delay) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                setForeground(color);
                // Empty text becomes a single space on the label, while the tooltip keeps the
                // empty string.
                if (text != null && text.isEmpty()) {
                    setText(" ");
                } else {
                    setText(text);
                }
                setToolTipText(text);
                setIcon(icon);

            }
        });

        // The hold starts when updateNow is called, not when the queued label change runs. A
        // negative delay, such as the -1 that InfoPanel passes, ends the hold at once.
        long now = Calendar.getInstance().getTime().getTime();
        lastDelayEnd = now + delay;

    }

    @Override
    public boolean isFocusable() {
        return false;
    }

    /**
     * @see javax.swing.JComponent#isRequestFocusEnabled()
     */
    @Override
    public boolean isRequestFocusEnabled() {
        return false;
    }

    public static Color getNormalForeground() {
        // Both colour getters fall back to black when their UIManager key is not set.
        Color fg = UIManager.getColor("Lorratec.InfoPanal.foreground.normal");
        if (fg == null) {
            fg = Color.BLACK;
        }
        return fg;
    }

    public static Color getWarningForeground() {
        Color fg = UIManager.getColor("Lorratec.InfoPanal.foreground.warning");
        if (fg == null) {
            fg = Color.BLACK;
        }
        return fg;
    }

}
