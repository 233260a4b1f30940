/*
 * Asks whether to take over a shortcut already bound to another action, showing the caller's
 * message and a translated question in an HTML label with focus on OK; input always validates.
 */
package lorratec.awt.accelerators;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JLabel;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.util.Language;

public class AcceleratorsOverrideDialog extends AbstractOkCancelDialog {
  private String message;
  public AcceleratorsOverrideDialog(Frame owner, String title, String message) {
    super(owner, title);
    this.message=message;
  }
  @Override
  protected void initDialog() {
    super.initDialog();
    super.getMainPanel().setLayout(new BorderLayout());
    super.getMainPanel().add(new JLabel("<html>"+message+"<br>"+Language.translate("Do you want to override this parameter ? ")+"</html>"),
        BorderLayout.CENTER);
    pack();
    getOkButton().requestFocusInWindow();
              

  }
  @Override
  protected boolean validateInput() {
    return true;
  }

}
