/*
 * Menu action that opens the hanging protocol sequence dialog for the sequence named by an
 * application property; it is offered only when mammography capability is on.
 */
package lorratec.om.hangingprotocol.action;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import org.apache.commons.lang3.StringUtils;

import lorratec.awt.actions.Action;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceData;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceDialog;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceManager;
import lorratec.om.image.Info;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class ManageHangingProtocolSequenceAction extends Action {

  private final Frame owner;

  public ManageHangingProtocolSequenceAction(Frame owner) {
    super("ManageHangingProtocolSequence", Language.translate("Manage hanging protocol sequence"));
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    String sequenceName = thisLorratecApplication.getProperties("mammo.sequence.name");
    // A missing, empty or whitespace-only name stops here with an error dialog parented to the
    // owner frame, and no sequence dialog opens.
    if (StringUtils.isBlank(sequenceName)) {
      LorratecDialog.okDialog(Language.translate("No sequence found"), Language.translate("There is currently no sequence defined.") + "\n" +
          Language.translate("Please contact the support."), owner, LorratecDialog.ICON_ERROR);
      return;
    }
    Info info = HangingProtocolSequenceManager.getInstance().getPreset(sequenceName);
    // The preset found for the name must be sequence data or the cast throws ClassCastException; a
    // null preset passes the cast and reaches the dialog as null.
    HangingProtocolSequenceData hangingProtocolSequenceData = (HangingProtocolSequenceData) info;
    HangingProtocolSequenceDialog dialog = new HangingProtocolSequenceDialog(owner, hangingProtocolSequenceData);
    dialog.setVisible(true);
  }

  @Override
  public boolean isValid() {
    return Capabilities.isMammo();
  }
}
