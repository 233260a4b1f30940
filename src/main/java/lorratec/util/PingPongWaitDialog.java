/*
 * Wait dialog whose only content is an indeterminate progress bar; both constructors just pass the
 * owner and title on to AbstractDialog.
 */
package lorratec.util;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JProgressBar;

import lorratec.awt.AbstractDialog;

/**
 * Wait dialog showing an indeterminate progress bar.
 */
public class PingPongWaitDialog extends AbstractDialog {

    public PingPongWaitDialog(Frame owner, String localizeTitle) {
        super(owner, localizeTitle);
    }

    public PingPongWaitDialog(Dialog owner, String localizeTitle) {
        super(owner, localizeTitle);
    }

    protected void initDialog() {
        JProgressBar jProgressBar = new JProgressBar(0, 100);
        // In indeterminate mode the bar animates without a value, so the 0 to 100 range is not
        // used.
        jProgressBar.setIndeterminate(true);
        add(jProgressBar);
    }
}
