/*
 * Toolbar toggle that works like the one-click compare switch but marks the hanging protocol it
 * applies as zero-click compare and falls back to the ZCC_DEFAULT protocol. Its on/off state is
 * read from the history comparison manager, not stored by the action.
 */
package lorratec.om.image.zeroclickcompare;

import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.enums.ActionAlias;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.oneclickcompare.HistoryComparisonManager;
import lorratec.om.image.oneclickcompare.OneClickCompareSwitchAction;
import lorratec.util.Language;

public class ZeroClickCompareSwitchAction extends OneClickCompareSwitchAction {

    public static final String ID = "ZeroClickCompareSwitch";
    public static final String DEFAULT_ZCC_HP_NAME = "ZCC_DEFAULT";

    public ZeroClickCompareSwitchAction(ImageSliceViewer viewer) {
        super(viewer, ID, Language.translate("One Click Compare Automatic"), "one-click-compare-auto_32.png");
    }

    @Override
    public String getToolbarButtonName() {
        return Language.translate("1CCA");
    }

    @Override
    public void setValue(boolean newValue) {
        super.setValue(newValue);
    }

    @Override
    public boolean getValue() {
        // The state comes from the shared HistoryComparisonManager singleton, so the button also
        // reflects a comparison activated elsewhere, not only its own clicks.
        return HistoryComparisonManager.getInstance().isHistoryComparisonActivatedWithZCC();
    }

    @Override
    protected void setActionAliasComplementaryParameters(HangingProtocolData hpToUse) {
        if (LOGGER.isTraceEnabled())
            LOGGER.trace("{} is an ONE_CLICK_COMPARE HP Action's alias ", getClass().getSimpleName());

        // Only the zero-click flag is set on the chosen protocol; no other parameter is added
        // here.
        hpToUse.setZeroClickCompare(true);
    }

    @Override
    protected ActionAlias getActionAlias() {
        return ActionAlias.ZERO_CLICK_COMPARE;
    }

    @Override
    protected String getDefaultHP() {
        return DEFAULT_ZCC_HP_NAME;
    }

}
