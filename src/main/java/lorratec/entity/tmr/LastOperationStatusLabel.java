/*
 * Status label that shows the outcome of the last operation as a check, error or warning icon with
 * a message and tooltip, or nothing after setEmpty. A warning also pops up a balloon beside the
 * label with the tooltip text, which closes on its own after three seconds.
 */
package lorratec.entity.tmr;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.Timer;

import lorratec.awt.ImageIconManager;
import lorratec.awt.balloontip.BalloonTip;
import lorratec.awt.balloontip.styles.BalloonTipStyle;
import lorratec.awt.balloontip.styles.RoundedBalloonStyle;

public class LastOperationStatusLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    private ImageIcon iconCheck = null;

    private ImageIcon iconError = null;

    private ImageIcon iconWarning = null;

    /**
     * Icons are looked up once here and reused for every status change.
     */
    public LastOperationStatusLabel() {
        this.iconCheck = ImageIconManager.getInstance().retrieveDefaultIcon("check_16.png");
        this.iconError = ImageIconManager.getInstance().retrieveDefaultIcon("cancel_16.png");
        this.iconWarning = ImageIconManager.getInstance().retrieveDefaultIcon("dialog-warning-orange_16.png");
    }

    public void setSuccess(String message, String tooltip) {
        setInfo(this.iconCheck, message, tooltip);
    }

    public void setError(String message, String tooltip) {
        setInfo(this.iconError, message, tooltip);
    }

    /**
     * Shows the warning and displays the tooltip in a balloon for a few seconds.
     */
    public void setWarning(String message, String tooltip) {
        setInfo(this.iconWarning, message, tooltip);
        validate();
        showBalloonTip(this, tooltip);
    }

    public void setEmpty() {
        setInfo(null, "", "");
    }

    private void setInfo(ImageIcon icon, String text, String tooltip) {
        setText(text);
        setIcon(icon);
        setToolTipText(tooltip);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.JComponent#getToolTipLocation(java.awt.event.MouseEvent)
     */
    @Override
    public Point getToolTipLocation(MouseEvent event) {
        // Places the tooltip one label height above the label's top-left corner, e.g. 16 pixels up
        // for a 16-pixel-high label, instead of the default position.
        return new Point(0, -getHeight());
    }

    private void showBalloonTip(JComponent guiElement, String message) {
        BalloonTipStyle style = new RoundedBalloonStyle(7, 7, BalloonTip.BALLOON_BACKGROUND, BalloonTip.BALLOON_BORDER_COLOR);
        JLabel label = new JLabel(message);
        label.setForeground(BalloonTip.BALLOON_FOREGROUND);
        final BalloonTip balloonTip = new BalloonTip(guiElement, label, style, false);
        balloonTip.addDefaultMouseListener(true);
        balloonTip.setVisible(true);
        // One-shot timer: without setRepeats(false) it would fire every 3000 ms. As a Swing timer
        // it fires on the event thread, so closeBalloon runs there.
        Timer balloonTimer = new Timer(3000, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                balloonTip.closeBalloon();
            }
        });
        balloonTimer.setRepeats(false);
        balloonTimer.start();
    }

}
