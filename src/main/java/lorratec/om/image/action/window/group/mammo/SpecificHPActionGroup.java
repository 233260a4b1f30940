/*
 * Builds hanging-protocol shortcuts from the comma-separated hangingProtocolPresets property, one
 * action per preset that HangingProtocolManager resolves for the window. A preset containing
 * "inverted clut" becomes an invert-CLUT action and any other preset becomes a plain one. Each
 * action is given its preset's position as its index.
 */
package lorratec.om.image.action.window.group.mammo;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.actions.ActionGroup;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.window.impl.mammo.SpecificHPAction;
import lorratec.om.image.action.window.impl.mammo.SpecificHPInvertClutAction;
import lorratec.util.Language;

/**
 * A group of specific hanging protocol action
 *
 */
public class SpecificHPActionGroup extends ActionGroup {

  /** Class LOGGER. */
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  public SpecificHPActionGroup(ImageWindow iw) {
    super("SpecificHPActionGroup", null, Language.translate("Specific HP"), "hanging-protocol_32.png", iw);

    String[] result =
        StringUtils.split(thisLorratecApplication.getProperties("hangingProtocolPresets"), ",");

    // A missing property makes StringUtils.split return null, which becomes an empty list, so the
    // loop adds nothing.
    List<String> tokensList = Arrays.asList(Optional
        .ofNullable(result)
        .orElse(new String[0]));
    if (tokensList.size() > 10) {
      LOGGER.info("WARNING: Variable \"hangingProtocolOnShortcuts\" contains more than 10 values. "
          + "Only the first 10 will be used.");
    }

    // Only the first 10 positions are read. A blank or unresolved entry is skipped but still uses
    // up its index, so with "A,,B" the actions get indices 0 and 2.
    for (int i = 0; i < 10 && i < tokensList.size(); i++) {
      String hangingProtocolName = tokensList.get(i);

      if (StringUtils.isNotBlank(hangingProtocolName)) {

        final boolean invertClut = hangingProtocolName.contains("inverted clut");
        // The check above matches "inverted clut" anywhere, but only the form with a leading space
        // is removed. For example, "Screening inverted clut" is looked up as "Screening".
        hangingProtocolName = hangingProtocolName.replace(" inverted clut", "").trim();
        HangingProtocolData hp = HangingProtocolManager
            .getInstance()
            .getHangingProtocol(iw, hangingProtocolName);
        if (hp != null) {
          if (invertClut) {
            this.addAction(new SpecificHPInvertClutAction(iw, hp.getName(), i));
          } else {
            this.addAction(new SpecificHPAction(iw, hp.getName(), i));
          }
        }
      }
    }

  }

  @Override
  public boolean isValid() {
    // Validity depends only on the mammo capability, not on the superclass check or on whether any
    // preset resolved.
    return Capabilities.isMammo();
  }
}
