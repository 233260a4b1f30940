package lorratec.entity.tmr.actions.zeroclickcompare;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.actions.oneclickcompare.OneClickCompareTriggerAction;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.enums.ActionAlias;
import lorratec.util.Language;

/**
 * Extend the {@link OneClickCompareTriggerAction} with the only difference on the {@link HangingProtocolData} to open
 *
 */
public class ZeroClickCompareTriggerAction extends OneClickCompareTriggerAction {

    /** The id of the action. */
    public static final String ID = "ZeroClickCompareTrigger";

    /** The Default ZCC HP name used on operating this action */
    public static final String DEFAULT_ZCC_HP_NAME = "ZCC_DEFAULT";

    /**
     * This constructor uses the protected super constructor, which also registers the session
     * event listener.
     */
    public ZeroClickCompareTriggerAction(BorneGUI bg) {
        super(bg, ID, Language.translate("One Click Compare Automatic"), "one-click-compare-auto_32.png");
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        super.actionPerformed(evt);
    }

    @Override
    protected void setActionAliasComplementaryParameters(HangingProtocolData hpToUse) {

        if (LOGGER.isTraceEnabled()) LOGGER.trace("{} is an ONE_CLICK_COMPARE HP Action's alias ", getClass().getSimpleName());
        // This is the only protocol difference from OCC. It applies to presets, default presets
        // and protocols built in code alike.
        hpToUse.setZeroClickCompare(true);
    }

    @Override
    protected ActionAlias getActionAlias() {
        // A non-null alias makes the parent label the run "ZCC" and call
        // setActionAliasComplementaryParameters.
        return ActionAlias.ZERO_CLICK_COMPARE;
    }

    @Override
    protected String getDefaultHP() {
        return DEFAULT_ZCC_HP_NAME;
    }
}
