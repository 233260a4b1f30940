package lorratec.entity.tmr;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.Timer;

import lorratec.awt.LorratecProgressMonitor;
import lorratec.generic.thisLorratecApplication;
import lorratec.runtime.ExitCode;
import lorratec.util.Language;

public class ServerSearchProgressDialog extends LorratecProgressMonitor {
  /** Number of milliseconds to wait before actually displaying the dialog. */
  private int delayBeforeDisplay = 0;

  /** Timer displaying the dialog when it expires if requested. */
  private Timer timer = null;

  public ServerSearchProgressDialog(Frame parent) {
    super(parent, Language.translate("Searching") + " ...");
    // Animation starts only when a login event arrives or animateProgress(true) is called.
    setAutoStartProgress(false);
    myProgressBar.setBlockWidth(24);
  }

  @Override
  public void setVisible(boolean b) {
    // Check if the visibility of the dialog should be delayed
    if (b && delayBeforeDisplay > 0 && timer == null) {
      timer =
          new Timer(
              delayBeforeDisplay,
              new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                  setVisible(true);
                }
              });
      timer.setRepeats(false);
      timer.start();
      return;
    } else if (!b && timer != null) {
      timer.stop();
      timer = null;
    }
    super.setVisible(b);
  }

  @Override
  protected void initDialog() {
    super.initDialog();
    // The 400-pixel strut keeps a minimum dialog width so long server notes do not squeeze it.
    getMainPanel().add(Box.createHorizontalStrut(400));
  }

  public static void main(String[] args) {
    ServerSearchProgressDialog dlg = new ServerSearchProgressDialog(null);
    dlg.setModal(true);
    dlg.setNote("TEST");
    dlg.setVisible(true);
    System.exit(ExitCode.OK.getExitCode());
  }

  /** Cancels the network operations with doNetworkCancel(false) and closes the dialog. */
  protected void autoOk() {
    // Same as onOk, but cancels with doNetworkCancel(false).
    if (thisLorratecApplication.getReferenceFrame() instanceof BorneGUI)
      ((BorneGUI) thisLorratecApplication.getReferenceFrame()).doNetworkCancel(false);
    super.onOk();
  }

  /** Cancels the network operations and closes the dialog. */
  @Override
  protected void onOk() {
    if (thisLorratecApplication.getReferenceFrame() instanceof BorneGUI)
      ((BorneGUI) thisLorratecApplication.getReferenceFrame()).doNetworkCancel();
    super.onOk();
  }
}
