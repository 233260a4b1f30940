package lorratec.om.image.oneclickcompare;

import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.log.factory.LoggerFactory;

import java.util.List;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.entity.tmr.actions.oneclickcompare.OneClickCompareTriggerAction;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.enums.Action;
import lorratec.om.hangingprotocol.enums.ActionAlias;
import lorratec.om.hangingprotocol.enums.CompareWithHistoryLayout;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.Info;
import lorratec.om.image.action.slice.impl.ImageSliceViewerToggleAction;
import lorratec.util.Language;

/**
 * Switches the one-click compare on or off for the documents of a viewer. Switching it on applies
 * (a copy of) the first applicable hanging protocol whose action is one-click compare, or else the
 * default one of this switch, or else the one that the browser's one-click compare builds.
 */
public class OneClickCompareSwitchAction extends ImageSliceViewerToggleAction {

	protected static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ONE_CLICK_COMPARE);

	public static final String ID = "OneClickCompareSwitch";
	public static final String DEFAULT_OCC_HP_NAME = "OCC_DEFAULT";

	public OneClickCompareSwitchAction(ImageSliceViewer viewer) {
		this(viewer, ID, Language.translate("One Click Compare"), "one-click-compare_32.png");
	}

	public OneClickCompareSwitchAction(ImageSliceViewer viewer, String id, String name, String iconFile) {
		super(viewer, id, name, iconFile);
	}

	@Override
	public String getToolbarButtonName() {
		return Language.translate("1CC");
	}

	/**
	 * @return true while the manual one-click compare is active
	 */
	@Override
	public boolean getValue() {
		HistoryComparisonManager manager = HistoryComparisonManager.getInstance();
		// A compare started with ZCC counts as off for this manual toggle.
		return manager.isHistoryComparisonActivated() && !manager.isHistoryComparisonActivatedWithZCC();
	}

	@Override
	public void setValue(boolean newValue) {
		if (!newValue) {
			// Switching off only deactivates; no protocol is looked up.
			HistoryComparisonManager.getInstance().setHistoryComparisonActivated(false);
			return;
		}
		// The first two sources are copies, so the changes below leave the stored protocols as
		// they are.
		HangingProtocolData hpToUse = findHangingProtocol();
		// Without a history layout the compare would show nothing.
		if (hpToUse.getCompareWithHistoryLayout() == CompareWithHistoryLayout.NONE) {
			hpToUse.setCompareWithHistoryLayout(CompareWithHistoryLayout.VERTICAL);
		}
		if (getActionAlias() != null) {
			// Only a switch with an alias adds parameters.
			setActionAliasComplementaryParameters(hpToUse);
		}
		List<DocMM> docs = getImageSliceViewer().getConcernedDocuments();
		// The current study is the first element of the first document when it is an ElMM, null
		// otherwise.
		ElMM currentStudy = docs != null && !docs.isEmpty() && docs.get(0).getFirstElement() instanceof ElMM ? (ElMM) docs.get(0).getFirstElement() : null;
		HistoryComparisonManager.getInstance().setCurrentStudy(currentStudy);
		HistoryComparisonManager.getInstance().setActiveHangingProtocol(hpToUse);
		// The study is open already: its viewers are registered and the history opened beside them.
		HistoryComparisonManager.getInstance().switchOneClickCompare(currentStudy);
	}

	/**
	 * @return the hanging protocol to apply; when no preset is found, the one that the browser's
	 *         one-click compare builds
	 */
	protected HangingProtocolData findHangingProtocol() {
		HangingProtocolManager hpManager = HangingProtocolManager.getInstance();
		List<DocMM> docs = getImageSliceViewer().getConcernedDocuments();
		if (docs != null && !docs.isEmpty()) {
			// The first applicable protocol with the one-click compare action wins, in the order
			// the manager returns them.
			for (HangingProtocolData hp : hpManager.getAllApplicableHangingProtocol(docs)) {
				if (hp.getAction() == Action.ONE_CLICK_COMPARE) {
					return hp.copy();
				}
			}
		}
		Info preset = hpManager.getPreset(getDefaultHP());
		// A preset of another type is not used. The built protocol gets the document count, 0 when
		// there are no documents.
		return preset instanceof HangingProtocolData ? ((HangingProtocolData) preset).copy()
				: OneClickCompareTriggerAction.createDefaultHangingProtocol(this, getDefaultHP(), getActionAlias(), docs == null ? 0 : docs.size());
	}

	/**
	 * Sets on the hanging protocol what the compare of the alias of this switch needs; called only
	 * for a switch with an alias.
	 */
	protected void setActionAliasComplementaryParameters(HangingProtocolData hpToUse) {
		// A compare started from an alias is manual, so zero-click compare is turned off.
		hpToUse.setZeroClickCompare(false);
	}

	/**
	 * @return the alias of the one-click compare action of the hanging protocols of this switch,
	 *         none for the manual compare
	 */
	protected ActionAlias getActionAlias() {
		// Null means no alias, so setValue skips setActionAliasComplementaryParameters.
		return null;
	}

	/**
	 * @return the name of the hanging protocol applied when no other applies
	 */
	protected String getDefaultHP() {
		// This name is used for both the preset lookup and the built protocol.
		return DEFAULT_OCC_HP_NAME;
	}
}
