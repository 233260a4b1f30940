/*
 * This is a variant of the read-CD action with its own ID. Its labels depend on the GP variant.
 */
package lorratec.entity.tmr.actions;

import com.lorratec.log.factory.LoggerFactory;

import org.slf4j.Logger;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.util.Language;

@SuppressWarnings("serial")
public class ModifyReadDicomCdAction extends ReadDicomCdAction {

  public static final String ID = "modifyreaddicomcd";
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  public ModifyReadDicomCdAction(BorneGUI bg) {
    // The ternary binds before the +, so only the non-GP long label ends in " ...". On GP the long
    // label is just "Modify CD".
    super(bg, ID, tmr.isTmrGP() ? Language.translate("Modify CD") : Language.translate("Modify DICOM CD") + " ...", tmr.isTmrGP() ? Language.translate("CD") : Language.translate("DICOM CD"));
  }
}
